package com.quameto.android.solitaires;

import java.nio.ByteBuffer;

/**
 * Link to a multiplayer game and its model. This app knows no multiplayer server and D.MULTIPLAY
 * is never set, so no connection is ever opened: there is nothing to send moves to, resume,
 * save or disconnect, and the model keeps its initial state.
 */
class MultiplayerController {
	private static final MultiplayerController instance = new MultiplayerController();
	private final MultiplayerModelData model = new MultiplayerModelData();

	static MultiplayerController getInstance() {
		return instance;
	}

	MultiplayerModelData getModel() {
		return model;
	}

	void resumeMultiplayGame() {
	}

	void saveState() {
	}

	void disconnect() {
	}

	void sendMove(ByteBuffer move) {
	}

	void sendUndoMove(int movesCount) {
	}

	void sendGameFinish(boolean resign) {
	}
}
