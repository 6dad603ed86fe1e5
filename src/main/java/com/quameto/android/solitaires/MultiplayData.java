package com.quameto.android.solitaires;

/**
 * Timing of a multiplayer game for the countdown rows: the time allowed per move and the finish
 * time of each timer (0 = this player, 1 = the opponent), both in milliseconds.
 */
class MultiplayData {
	int timePerMove;
	final long[] timerFinishTime = new long[2];

	int getTimePerMove() {
		return timePerMove;
	}

	long getTimerFinishTime(int timerIndex) {
		return timerFinishTime[timerIndex];
	}

	long getSystemTime() {
		return System.currentTimeMillis();
	}
}
