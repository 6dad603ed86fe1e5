package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar over the card table in a multiplayer game: the player's scores out of the maximum and a
 * countdown row per player (this one green, the opponent red). Collapsed, the rows show only
 * their icons. The activity rebuilds it when it shows it and when a multiplayer game resumes.
 */
@SuppressLint("ViewConstructor")
class MultiplayBar extends LinearLayout {
	private final boolean collapsed;
	private final int maxScores;
	private final TextView scoresView;
	private final CountDownTimer[] timers = new CountDownTimer[2];
	private final MultiplayData data = MultiplayerController.getInstance().getModel().getMultiplayData();

	MultiplayBar(CardGameActivity activity, boolean collapsed, int maxScores) {
		super(activity);
		this.collapsed = collapsed;
		this.maxScores = maxScores;
		setOrientation(VERTICAL);
		scoresView = new TextView(activity);
		addView(scoresView);
	}

	/** Rebuilds the countdown rows from the model; animated ones fade in. */
	void update(boolean animated) {
		removeMpTimers();
		for (int i = 0; i < timers.length; i++) {
			CountDownTimer timer = new CountDownTimer(getContext(), data, i);
			if (!collapsed) timer.expand();
			if (animated) {
				timer.setAlpha(0f);
				timer.animate().alpha(1f).setDuration(D.MOVE_DURATION);
			}
			addView(timer);
			timers[i] = timer;
		}
	}

	/** This player has moved: the local timer starts a full move time again. */
	void resetLocalTimer(int scores) {
		data.timerFinishTime[0] = data.getSystemTime() + data.getTimePerMove();
		setPlayerScores(scores, false);
	}

	void removeMpTimers() {
		for (int i = 0; i < timers.length; i++) {
			View timer = timers[i];
			if (timer != null) removeView(timer);
			timers[i] = null;
		}
	}

	void unregisterReciever() {
	}

	void setPlayerScores(int scores, boolean playSound) {
		scoresView.setText(scores + " / " + maxScores);
		if (playSound) SoundManager.playSound(0);
	}
}
