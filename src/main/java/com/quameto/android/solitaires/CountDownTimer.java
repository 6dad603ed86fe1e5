/*
 * A view for one player's move timer that inflates a layout with a seconds label, an icon and a
 * progress bar, tints all three with the colour for its timer index, and sets the bar's range from
 * the time per move in MultiplayData.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameto.android.solitaire.queenie.R;

public class CountDownTimer extends RelativeLayout {
	private final int color;
	private ProgressBar progress;
	private TextView text;
	private ImageView icon;
	private final int timerIndex;
	private final MultiplayData multiplayData;
	private final View rootView;
	
	public CountDownTimer(Context context, MultiplayData data, int timerIndex){
		super(context);
		this.timerIndex = timerIndex;
		this.multiplayData = data;
		// Only indexes 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
		color = (new int[]{-0xcc00cd, -0xcccd})[timerIndex];// green and red
		rootView = LayoutInflater.from(context).inflate(R.layout.timeprogress, this, true);
		initView();
	}

	private void initView() {
		text = rootView.findViewById(R.id.sec);
		icon = rootView.findViewById(R.id.timerIcon);
		progress = rootView.findViewById(R.id.lineProgress);
		// The bar's maximum equals the time per move, so progress is measured in the same units.
		progress.setMax(multiplayData.getTimePerMove());

		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
		text.setTextColor(color);
		progress.getProgressDrawable().setColorFilter(colorFilter);
		icon.setColorFilter(colorFilter);
	}


	/**
	 * Switches from the icon to the progress bar.
	 */
	public void expand(){
		progress.setVisibility(View.VISIBLE);
		icon.setVisibility(View.GONE);
	}

	/**
	 * Remaining time is the timer's finish time minus the current system time, narrowed to int.
	 */
	private int getValue(){
		return (int) (multiplayData.getTimerFinishTime(timerIndex) - multiplayData.getSystemTime());
	}
}
