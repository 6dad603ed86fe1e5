package com.quameto.android.solitaires;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Result screen of a multiplayer game: shows how the game ended. Back closes it.
 */
public class MultiplayFinish extends SolitaireStubActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView result = new TextView(this);
		result.setText(MultiplayerController.getInstance().getModel().getResultDetails());
		setContentView(result);
	}
}
