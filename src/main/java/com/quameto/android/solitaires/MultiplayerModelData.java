package com.quameto.android.solitaires;

/**
 * State of a multiplayer game as MultiplayerController keeps it. The activity listens for
 * "com.quameto.solitaires.MultiplayerModelData.changed"; game state 103 means finished.
 */
class MultiplayerModelData {
	private int currentGameState;
	private boolean doNotDestroyAD;
	private String resultDetails;
	private final MultiplayData multiplayData = new MultiplayData();

	int getCurrentGameState() {
		return currentGameState;
	}

	/** Keeps the interstitial ad alive while the result screen is shown. */
	void setDoNotDestroyAD(boolean doNotDestroyAD) {
		this.doNotDestroyAD = doNotDestroyAD;
	}

	boolean getDoNotDestroyAD() {
		return doNotDestroyAD;
	}

	/** One slot per home deck for the opponent's top cards; nothing reads them, so they are not kept. */
	void setContestantGhosts(SolitaireCardRef[] contestantGhosts) {
	}

	/** How the game ended, e.g. "PlayerResigned", "VictoryClaimed" or "Draw"; null if unknown. */
	String getResultDetails() {
		return resultDetails;
	}

	MultiplayData getMultiplayData() {
		return multiplayData;
	}
}
