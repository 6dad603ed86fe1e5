/*
 * Records each solitaire deal and win, keeps them on disk in shared preferences, and sends them
 * one at a time to a stats server on a background thread. The public setState methods move the
 * current game record through bit-valued states, and setNewState adds a snapshot and the live
 * record to a persisted queue whenever a deal or win request is issued.
 * StatServerCommunicationThread drains that queue, posting each snapshot and parsing the reply
 * into the paired live record, which then moves to the matching response state and tells listeners
 * by broadcast. The dialog strings and ratings refresh read the current record.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quameto.android.solitaire.queenie.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

class SolitaireStat {
	/**
	 * Shared by every instance, and used both to persist the queue and the current record and to
	 * restore them in loadStatData.
	 */
	private static final Gson gson = new Gson();
	// SharedPreferences will be available during whole process lifetime
	private static final SharedPreferences statPreferences = CardGameApplication.getAppContext().getSharedPreferences("com.quameto.android.solitaires.STAT_STORAGE", Context.MODE_PRIVATE);

	/**
	 * Holds one game's stats as strings, so that it can be stored as JSON and sent to the server
	 * unchanged. Every field is an int or a String, so the shallow clone gives a snapshot that
	 * later changes to the live record don't alter.
	 */
	private static class SolitaireStatData implements Cloneable {
		/**
		 * Exactly one of the STAT_STATE_* values at a time.
		 */
		int state = 0;
		/**
		 * The bitwise OR of every state entered since the last reset to NOT_INITIALIZED.
		 * isGameSolved and the error dialog text read it.
		 */
		int stateHistory = 0;
		String preset = "";
		String deal_by = "";
		String vegas = "";
		String bankStart = "";
		String playedTotal = "";
		String WonTotal = "";
		String isGlobalScoresEnabled = "";
		String gameName = "";
		String playerId = "";
		String playerAlias = "";
		String score = "";
		String scoringOn = "";
		String highScore = "";
		String timeToWin = "";
		String moves = "";
		String bankEnd = "";
		String userSolution = "";
		String solutionErrors = "";
		String solutionStartVersion = "?";
		String serverSolution = "";
		String minMoves = "";
		String solved = "";
		String attempts = "";
		String timedGame = "";
		String overrideBank = "";
		String delta_if_lost = "";
		String playerRating = "";
		String presetRating = "";
		String playersTotal = "";
		String playerGlobalPosition = "";
		String returnedPreset = "";
		String playerRatingInc="";
		String presetRatingInc="";
		String bestuxdate="";
		String loseGameString="";
		String playerGlobalPositionRelative = "";

		/**
		 * Used by submitStatData to freeze the values that will be sent, while the original keeps
		 * receiving server results.
		 */
		@Override
		protected SolitaireStatData clone() throws CloneNotSupportedException {
			return (SolitaireStatData) super.clone();
		}
	}

	/**
	 * A deque of up to two (snapshot, live record) pairs, which is why the initial capacity is 4.
	 * Callers lock on the queue itself when they read or change it.
	 */
	private static class SolitaireStatQueue extends ArrayDeque<SolitaireStatData> {
		public SolitaireStatQueue() {
			super(4);
		}

		/**
		 * Locked because checkCommunicationThread calls this while holding the outer object's
		 * lock, not the queue's.
		 */
		@Override
		public boolean isEmpty() {
			synchronized (this) {
				return super.isEmpty();
			}
		}

		/**
		 * Serializes under the queue lock so the JSON is a consistent view, then writes outside
		 * the lock. SharedPreferences.apply commits asynchronously.
		 */
		public void saveQueue() {
			String storedQueue;
			synchronized (this) {
				 storedQueue = gson.toJson(this);
			}
			statPreferences.edit()
					.putString("STAT_STORED_QUEUE", storedQueue)
					.apply();
		}

		// TODO: handle deques with invalid non-paired items
		// The queue holds pairs (copy to send, live object): a 'deal' pair, optionally followed by its 'win' pair
		// Assume queue size can be 0, 2, 4 and this method takes it into account
		// Return pointer to newly added data or NULL if not added
		SolitaireStatData submitStatData(SolitaireStatData newData) {
			// Accepts a record only in two cases: into an empty queue, or as a win behind a
			// pending deal for the same preset, deal_by and vegas. For example, a queue holding
			// [dealSnapshot(state 1), live] takes a win (state 8) and becomes four entries. A full
			// queue, a second deal, or a mismatched game is rejected.
			synchronized (this) {
				int queueSize = size();
				switch (queueSize) {
					case 0: break;
					case 2:
						// getFirst is the snapshot of the pending deal, so its state is still
						// DEAL_REQUEST_SENT even if the live record has moved on.
						final SolitaireStatData queuedData = getFirst();
						if (queuedData.state != STAT_STATE_DEAL_REQUEST_SENT
								|| newData.state != STAT_STATE_WIN_REQUEST_SENT) {
							return null;
						}
						if(!queuedData.preset.equals(newData.preset))
							return null;
						if(!queuedData.deal_by.equals(newData.deal_by))
							return null;
						if(!queuedData.vegas.equals(newData.vegas))
							return null;
						break;
					case 4: return null;
					default:
						AdWhirlUtil.NonFatalError.collectReport("Unexpected queueSize = " + queueSize);
						return null;
				}
				try {
					// The snapshot goes first, because the thread peeks the head to build the
					// request, then removes the snapshot and the live record as a pair.
					add(newData.clone());
					add(newData);
					return newData;
				} catch (Throwable e) {
					AdWhirlUtil.NonFatalError.collectReport(e);
				}
				return null;
			}
		}
	}

	//region Stat and solution sending and parsing. Server communication, parsing server's responses
	static final int STAT_STATE_NOT_INITIALIZED = 0x00;
	/**
	 * Each state is a distinct bit, so stateHistory can OR them together. The numeric order does
	 * not follow the game flow: MULTIPLAY_STARTED (0x02) sits below DEAL_RESPONSE_RECEIVED (0x04).
	 */
	static final int STAT_STATE_DEAL_REQUEST_SENT = 0x01;
	static final int STAT_STATE_DEAL_RESPONSE_RECEIVED = 0x04;
	static final int STAT_STATE_WIN_REQUEST_SENT = 0x08;
	static final int STAT_STATE_WIN_RESPONSE_RECEIVED = 0x20;
	static final int STAT_STATE_MULTIPLAY_STARTED = 0x02;
	static final int STAT_STATE_MULTIPLAY_DEALT = 0x10;
	static final int STAT_STATE_MULTIPLAY_FINISHED = 0x40;
	/**
	 * Sent as the "client" request field: "android" followed by the store name.
	 */
	private final String CLIENT_DETAILS;

	/**
	 * The record of the game now shown. setStateNotInitialized replaces it with a new object, so a
	 * reply may later land on an older record that is still in the queue.
	 */
	private SolitaireStatData solitaireStatData;
	private SolitaireStatQueue solitaireStatQueue;
	/**
	 * The last transfer or parse result code. 0 means success, and each failure path sets its own
	 * bit value, shown to the user by GetParsedStatus.
	 */
	private int lastSendReceiveStatus;
	private String extendedSendReceiveStatus = "";
	/**
	 * Non-null while a sender thread runs. The thread sets it back to null when it exits, so
	 * checkCommunicationThread can start another.
	 */
	private StatServerCommunicationThread communicationThread;
	private final CardGameApplication appInstance;
	private final String deviceIdString;
	/**
	 * Set to "*" while updateRatings waits for the server. It is appended to the user rating line.
	 */
	private String updatePendingSuffix = "";


	SolitaireStat(CardGameApplication appInstance)
	{
		solitaireStatQueue = new SolitaireStatQueue();
		CLIENT_DETAILS = "android" + Utils.getStoreName();
		this.appInstance = appInstance;
		deviceIdString = DeviceInfoUtils.getDeviceId(appInstance);

		// Loads before the receiver is registered, so the queue and current record already exist
		// when the first connectivity broadcast arrives.
		loadStatData();
		final IntentFilter networkChangeIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		appInstance.registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Restarts sending only when a network reaches CONNECTED. Intents without
						// network info, or with other states, are ignored.
						if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
							final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
							if (networkInfo != null) {
								if(networkInfo.getState() != NetworkInfo.State.CONNECTED)
									return;
								else
									checkCommunicationThread();
							}
						}
					}
				},
				networkChangeIntentFilter);
		// Sends whatever queue was restored from storage, without waiting for a connectivity
		// change.
		checkCommunicationThread();
	}

	// Returns the bank value sent by the server, or 0 when none was sent
	int getOverrideBankValue() {
		// Nonzero only after a deal reply carried a "bank" value. A non-numeric string would throw
		// from parseInt.
		int overrideBankValue = 0;
		final String overrideBank = solitaireStatData.overrideBank;
		if(overrideBank != null && !overrideBank.isEmpty())
			overrideBankValue = Integer.parseInt(overrideBank);
		return overrideBankValue;
	}

	void clearOverrideBankValue() {
		solitaireStatData.overrideBank = "";
	}

	/**
	 * Resets stateHistory to 0 through setNewState and persists the blank record as the current
	 * one. Any queued pairs stay, still holding the old objects.
	 */
	synchronized void setStateNotInitialized() {
		setNewState(solitaireStatData = new SolitaireStatData(), STAT_STATE_NOT_INITIALIZED);
	}

	/**
	 * True once a win request was issued for this record, even after the state has moved on to
	 * WIN_RESPONSE_RECEIVED.
	 */
	boolean isGameSolved() { return (solitaireStatData.stateHistory & STAT_STATE_WIN_REQUEST_SENT) != 0; }
	boolean isGameInProgress() {
		final int state = solitaireStatData.state;
		return (state == STAT_STATE_DEAL_REQUEST_SENT)
			|| (state == STAT_STATE_DEAL_RESPONSE_RECEIVED)
			|| (state == STAT_STATE_MULTIPLAY_STARTED)
			|| (state == STAT_STATE_MULTIPLAY_DEALT);
	}
	boolean isGameValid() { return solitaireStatData.state != STAT_STATE_NOT_INITIALIZED; }
	/**
	 * An empty or non-numeric delta_if_lost gives 0, because the parse failure is swallowed.
	 */
	float getDeltaIfLost() {
		float lose=0;
		try {
			lose=Double.valueOf(solitaireStatData.delta_if_lost).floatValue();
		} catch (Throwable e) {}
		return lose;
	}

	public int getState() {
		return solitaireStatData.state;
	}


	/**
	 * Must be called on a freshly reset record; otherwise it throws IllegalStateException. The
	 * single-play path enters DEAL_REQUEST_SENT, which queues a deal request. Multiplay enters
	 * MULTIPLAY_STARTED, which queues nothing.
	 */
	synchronized void setStateInitialized(final String gamePrefix, final long deal, final int dealBy, final boolean vegas,
											 final int bank, final int playedTotal, final int wonTotal,
											 final String playerID, final String playerAlias,
											 boolean multiplay, boolean bGlobalScores) {
		// Writes into the current record, so the object setNewState queues is the live one that
		// getters read.
		SolitaireStatData statObject = solitaireStatData;
		if(statObject.state != STAT_STATE_NOT_INITIALIZED) {
			throw new IllegalStateException("setStateInitialized called from wrong state: " + statObject.state);
		}

		statObject.preset = String.valueOf(deal);
		statObject.deal_by = String.valueOf(dealBy) ;
		statObject.vegas = vegas ? "1":"0";
		statObject.gameName = gamePrefix;
		statObject.bankStart = String.valueOf(bank);
		statObject.playedTotal = String.valueOf(playedTotal);
		statObject.WonTotal = String.valueOf(wonTotal);
		statObject.isGlobalScoresEnabled = bGlobalScores ? "1":"0";
		if(playerID!=null) {
			statObject.playerId = playerID;
		}
		// An alias containing a space is not stored, and the record keeps its empty default, so
		// prepareStageToSend omits "playeralias".
		if(playerAlias!=null && !playerAlias.contains(" ")){
			statObject.playerAlias = playerAlias;
		}
		statObject.solutionStartVersion = String.valueOf(1958);

		setNewState(statObject, multiplay ? STAT_STATE_MULTIPLAY_STARTED : STAT_STATE_DEAL_REQUEST_SENT);
	}

	/**
	 * Allowed only from a deal or multiplay in-progress state; otherwise it throws
	 * IllegalStateException. In single play it enters WIN_REQUEST_SENT, which queues the win after
	 * any pending deal pair.
	 */
	synchronized void setStateGameSolved(final boolean scoringOn, final int score, final int highScore,
											final int moves, final int solveTime, final int bankCurrent, final String solutionString,
											final String solutionError, boolean multiplay) {
		SolitaireStatData statObject = solitaireStatData;
		final int state = statObject.state;
		if(state != STAT_STATE_DEAL_REQUEST_SENT && state != STAT_STATE_DEAL_RESPONSE_RECEIVED
				&& state != STAT_STATE_MULTIPLAY_STARTED && state != STAT_STATE_MULTIPLAY_DEALT

		) {
			throw new IllegalStateException("setStateGameSolved called from wrong state: " + statObject.state);
		}
		statObject.moves = String.valueOf(moves);
		statObject.score = String.valueOf(score);
		statObject.highScore = String.valueOf(highScore);
		statObject.timeToWin = String.valueOf(solveTime);
		statObject.bankEnd = String.valueOf(bankCurrent);
		statObject.userSolution=solutionString;
		statObject.scoringOn= scoringOn?"1":"0";
		statObject.solutionErrors = solutionError;

		// Counts the win locally before the server confirms it. The -2 default turns an empty
		// count into -1, so getStatisticString hides it; for example, "5" becomes "6".
		int solvedPresets = getIntFromData(statObject.solved, -2) + 1;
		statObject.solved = String.valueOf(solvedPresets);
		int attemptedPresets = getIntFromData(statObject.attempts, -2) + 1;
		statObject.attempts = String.valueOf(attemptedPresets);
		setNewState(statObject, multiplay ? STAT_STATE_MULTIPLAY_FINISHED : STAT_STATE_WIN_REQUEST_SENT);

	}

	/**
	 * Repeated calls are allowed: re-entering MULTIPLAY_DEALT leaves the state unchanged but still
	 * saves and checks the sender.
	 */
	synchronized void setMultiplayDealFinishingState() {
		SolitaireStatData statObject = solitaireStatData;
		final int state = statObject.state;
		if((state == STAT_STATE_MULTIPLAY_STARTED) ||
				(state == STAT_STATE_MULTIPLAY_DEALT) ||
				(state == STAT_STATE_MULTIPLAY_FINISHED)
		) {
			setNewState(statObject, STAT_STATE_MULTIPLAY_DEALT);
		}
		else {
			throw new IllegalStateException("setMultiplayDealFinishingState called from wrong state: " + statObject.state);
		}
	}

	/**
	 * Picks the text by state. A win awaiting its reply shows only the greeting, a deal awaiting
	 * its reply shows the no-stats text plus the last transfer status, and any other state shows
	 * an error with state and history. For example, MULTIPLAY_FINISHED shows "(64.…)".
	 */
	String getStringForDialogs(final boolean isGlobalScoreEnabled) {
		final int state = getState();
		String retString;
		switch (state) {
			case STAT_STATE_WIN_REQUEST_SENT:
				retString = getGreetingString(isGlobalScoreEnabled);
			break;
			case STAT_STATE_WIN_RESPONSE_RECEIVED:
				retString = getGreetingString(isGlobalScoreEnabled) +"\n"+getStatisticString(isGlobalScoreEnabled);
			break;
			case STAT_STATE_DEAL_RESPONSE_RECEIVED:
				retString = getStatisticString(isGlobalScoreEnabled);
			break;

			// Appends the transfer status so the user sees why deal stats are missing, for example
			// "…(Code: 512)".
			case STAT_STATE_DEAL_REQUEST_SENT: {
				int preset = getIntFromData(solitaireStatData.preset, 0);
				retString = String.format(appInstance.getString(R.string.nostat), preset) + "\n" + GetParsedStatus();
			}
			break;
			case STAT_STATE_MULTIPLAY_STARTED:
			case STAT_STATE_MULTIPLAY_DEALT: {
				int preset = getIntFromData(solitaireStatData.preset, 0);
				retString = String.format(appInstance.getString(R.string.nostat), preset);
			}
			break;
			default:
				retString = "Data not available: error (" + solitaireStatData.state + "." + solitaireStatData.stateHistory + "). Please contact support";
		}
		return retString;
	}

	/**
	 * Format arguments are, in order: the scores text, the preset string and the score string.
	 */
	synchronized String getScoresString(final String scoresPresentFormat, final String scoresText) {
		return String.format(scoresPresentFormat, scoresText, solitaireStatData.preset, solitaireStatData.score);
	}
	//endregion


	//Supplementary methods, used only internally (including direct post to server)
	private synchronized String getGreetingString(final boolean isGlobalScoreEnabled){
		// Reads highScore, score and moves with Integer.parseInt, so it relies on
		// setStateGameSolved having filled them whenever scoring is on.
		final SolitaireStatData statObjectData = solitaireStatData;
		boolean scoring = "1".equals(statObjectData.scoringOn);
		boolean timed = "1".equals(statObjectData.timedGame);
		boolean vegas = "1".equals(statObjectData.vegas);
		boolean klondike = "klondike".equals(statObjectData.gameName);

		String globalScoresWarning;

		// The warning is shown only with a new high score in a scored, timed game while global
		// scores are enabled.
		if (scoring && timed && isGlobalScoreEnabled) {
			globalScoresWarning = appInstance.getString(R.string.gswarning);
		} else {
			globalScoresWarning = "";
		}
		String greeting = "";
		// Vegas Klondike and unscored games get the plain greeting. Otherwise the score is
		// compared with the previous high score: for example, score 120 against high 100 gives the
		// new-high-score text, and 90 gives greeting plus scores.
		if ((vegas && klondike) || !scoring) {
			greeting = appInstance.getString(R.string.greeting);
		} else {
			//scoring
			int hscore = Integer.parseInt(statObjectData.highScore);
			int score = Integer.parseInt(statObjectData.score);
			int moves = Integer.parseInt(statObjectData.moves);

			if (hscore < score) greeting = String.format(appInstance.getString(R.string.newHighScore), score, moves) + globalScoresWarning;
			else greeting = String.format(appInstance.getString(R.string.greeting) + "\n" + appInstance.getString(R.string.scoresOut), score, hscore, moves);

		}
		return greeting;
	}

	private synchronized String getStatisticString(final boolean isGlobalScoreEnabled) {
		final SolitaireStatData statObjectData = solitaireStatData;
		String retString = "";

		// Defaults of 0 treat missing values as no data. An attempts count of 0, including the 0
		// that the HTTP 400 placeholder reply sets, shows only the no-stats text.
		long presetNumber = getIntFromData(statObjectData.preset, 0);
		int attemptedPresetsCount = getIntFromData(statObjectData.attempts, 0);
		if (attemptedPresetsCount == 0) {
			retString = String.format(appInstance.getString(R.string.nostat),presetNumber);
		} else {
			int solvedPresetsCount = getIntFromData(statObjectData.solved, 0);

			retString += String.format(Locale.US,"%s%d \n", appInstance.getString(R.string.preset), presetNumber);

			// Negative counts, such as the -1 made from an empty count, are skipped line by line
			// instead of printed.
			if (attemptedPresetsCount >= 0)
				retString += String.format(Locale.US,"%s %d\n", appInstance.getString(R.string.attempts), attemptedPresetsCount);
			if (solvedPresetsCount >= 0) {
				// For example, 3 solved of 4 attempts gives 75. 1 of 300 rounds to 0 and is shown
				// as "< 1" so that a real solve never reads as 0%.
				int percent = Math.round(solvedPresetsCount * 100.f / attemptedPresetsCount);
				String percentString = (percent == 0 && solvedPresetsCount > 0) ? "< 1" : String.valueOf(percent);
				retString += String.format(Locale.US,"%s %d (%s%%)\n", appInstance.getString(R.string.solved), solvedPresetsCount, percentString);
			}

			// Without global scores the text stops after the local counts.
			if (!isGlobalScoreEnabled) return retString;

			int gameRtgDelta = getIntFromData(statObjectData.presetRatingInc, 0);
			int userRtgDelta = getIntFromData(statObjectData.playerRatingInc, 0);
			// A default of -1 hides the rating when it is missing, and a zero delta hides the
			// "(+n)" part.
			int gameRating = getIntFromData(statObjectData.presetRating, -1);
			if (gameRating >= 0)
				retString += String.format(Locale.US,"\n%s%d", appInstance.getString(R.string.puzzle_rating), gameRating);
			if (gameRtgDelta != 0)
				retString += String.format(Locale.US,"(%+d)", gameRtgDelta);

			gameRating = getIntFromData(statObjectData.playerRating, -1);
			if (gameRating >= 0)
				retString += String.format(Locale.US,"\n%s%d", appInstance.getString(R.string.user_rating), gameRating) + updatePendingSuffix;
			if (userRtgDelta != 0)
				retString += String.format(Locale.US,"(%+d)", userRtgDelta);

			final String relativeGlobalPosition = statObjectData.playerGlobalPositionRelative;
			if (!relativeGlobalPosition.isEmpty())
				retString += "\n" + String.format(Locale.US, appInstance.getString(R.string.relativeRank), relativeGlobalPosition);
		}
		return retString;
	}


	/**
	 * Empty until a deal reply gives a "solution" value.
	 */
	String getSolutionString() {
		return solitaireStatData.serverSolution;
	}

	private String GetParsedStatus() {
		return extendedSendReceiveStatus + "(Code: " + lastSendReceiveStatus + ")";
	}

	/**
	 * Keeps stateHistory, queues issued requests, persists the current record and makes sure a
	 * sender runs. The queue submission happens only on a real state change, so re-entering
	 * DEAL_REQUEST_SENT or WIN_REQUEST_SENT never queues a duplicate.
	 */
	private synchronized void setNewState(final SolitaireStatData statObject, final int newState) {
		// State 0 starts a new history; every other state adds its bit. For example, states 1, 4
		// and 8 give a history of 0x0D.
		if(newState == 0) {
			statObject.stateHistory = 0;
		} else {
			statObject.stateHistory |= newState;
		}

		final int currentState = statObject.state;
		if( currentState != newState) {
			statObject.state = newState;
			// Add only issued requests when enters the requested state
			if((newState == STAT_STATE_DEAL_REQUEST_SENT) ||
				(newState == STAT_STATE_WIN_REQUEST_SENT)) {
				// The queue is written only when the record was accepted. A rejected record is
				// still saved below as current but is never sent.
				if (null != solitaireStatQueue.submitStatData(statObject)) {
					solitaireStatQueue.saveQueue();
				}
			}
		}
		// Writes only when statObject is the current record, so replies applied to older records
		// don't overwrite newer data.
		saveStatData(statObject);
		checkCommunicationThread();
	}

	/**
	 * Runs from the constructor before any sender starts. Any failure clears the queue and starts
	 * over in NOT_INITIALIZED, so a broken saved state is dropped rather than half restored.
	 */
	private synchronized void loadStatData() {
		try {
			ArrayDeque<SolitaireStatData> loadedQueue = gson.fromJson(statPreferences.getString("STAT_STORED_QUEUE", null),
					new TypeToken<ArrayDeque<SolitaireStatData>>() {}.getType());
			synchronized (solitaireStatQueue) {
				solitaireStatQueue.clear();
				if (null != loadedQueue) {
					solitaireStatQueue.addAll(loadedQueue);
				}
				final int queueSize = solitaireStatQueue.size();
				// Sizes other than 0, 2 or 4 are only reported. They are kept as loaded.
				AdWhirlUtil.NonFatalError.checkAndReportIf((queueSize != 0) && (queueSize != 2) && (queueSize != 4));
				// A record saved under the separate previous-data key is placed at the front as
				// both snapshot and live record, and the key is then removed so this happens only
				// once. For example, a queue of 2 becomes 4.
				if (statPreferences.contains(STAT_STORED_PREV_DATA_KEY)) {
					try {
						final SolitaireStatData prevSolitaireStatData = gson.fromJson(statPreferences.getString(STAT_STORED_PREV_DATA_KEY, null), SolitaireStatData.class);
						if (null != prevSolitaireStatData) {
							solitaireStatQueue.addFirst(prevSolitaireStatData);
							solitaireStatQueue.addFirst(prevSolitaireStatData);
							solitaireStatQueue.saveQueue();
						}
					} catch(Throwable t) {
						AdWhirlUtil.NonFatalError.collectReport(t);
					}
					statPreferences.edit().remove(STAT_STORED_PREV_DATA_KEY).apply();

				}
			}
			// A missing key gives a null string, Gson returns null, and the check below then
			// creates a fresh record.
			solitaireStatData = gson.fromJson(statPreferences.getString(STAT_STORED_DATA_KEY, null), SolitaireStatData.class);
		} catch (Throwable t) {
			// Go to un-initialized state _with cleared local queue_
			AdWhirlUtil.NonFatalError.collectReport("loadStatData unexpected failure", t);
			solitaireStatQueue.clear();
			solitaireStatData = null;
		}
		if(solitaireStatData == null) {
			solitaireStatData = new SolitaireStatData();
			setStateNotInitialized();
		}
	}

	/**
	 * Only the sender thread may call this, and only to enter a response state that differs from
	 * the current one. Listeners are told only when the reply belongs to the record now shown.
	 */
	private void updateStateOnAsyncProgress(SolitaireStatData statObject, int newState) {
		if(newState == statObject.state) {
			throw new IllegalStateException("updateStateOnAsyncProgress called for the same state: " + newState);
		}
		if(newState != STAT_STATE_DEAL_RESPONSE_RECEIVED && newState != STAT_STATE_WIN_RESPONSE_RECEIVED) {
			throw new IllegalStateException("updateStateOnAsyncProgress called for wrong state: " + newState);
		}
		if(Thread.currentThread() != communicationThread) {
			throw new IllegalThreadStateException("updateStateOnAsyncProgress called from wrong thread");
		}
		setNewState(statObject, newState);
		if(statObject == solitaireStatData) {
			notifyListeners();
		}
	}


	// Starts the communication thread if it isn't running and the queue has data to send
	private synchronized void checkCommunicationThread() {
		// Doing nothing while a thread exists keeps the queue to a single consumer.
		if((communicationThread != null) || solitaireStatQueue.isEmpty()) {
			return;
		}
		communicationThread = new StatServerCommunicationThread();
		communicationThread.start();
	}

	private static final String STAT_STORED_DATA_KEY = "STAT_STORED_DATA_KEY";
	private static final String STAT_STORED_PREV_DATA_KEY = "STAT_STORED_PREV_DATA_KEY";
	// Supposed to be called on setNewState()
	private void saveStatData(SolitaireStatData statObject) {
		if(statObject == solitaireStatData) {
			statPreferences.edit().putString(STAT_STORED_DATA_KEY, gson.toJson(statObject)).apply();
		}
	}

	/**
	 * Each loop sends the head snapshot, then removes the pair and applies the reply to the live
	 * record. The first failure ends the loop with the pair still queued, so it is sent again on
	 * the next start.
	 */
	class StatServerCommunicationThread extends Thread {
		StatServerCommunicationThread() {
			super("Solitaire.StatCommunication");
		}

		@Override
		public void run() {
			for(;;) {
				// Stop on errors but not on empty string to prevent sending erroneous data
				String stageString;
				SolitaireStatData statObjectPassedToServer;
				// Only a peek here: the pair stays queued until the server has answered, so a
				// crash or failure never loses it.
				synchronized (solitaireStatQueue) {
					statObjectPassedToServer = solitaireStatQueue.peek();
				}
				if(null == statObjectPassedToServer)
					break;
				stageString = prepareStageToSend(statObjectPassedToServer);
				if(null == stageString)
					break;
				// A null result covers transport failures, the restriction flag and unusable
				// replies. Parsing errors later don't stop the loop.
				String jString = statServerGetPostRequest(stageString, true);
				if(jString == null)
					break;
				// Arrived successfully, we can delete the object and move forward
				SolitaireStatData statObjectLocal;
				synchronized (solitaireStatQueue) {
					// The first removal drops the snapshot; the second gives the live record that
					// receives the reply.
					solitaireStatQueue.removeFirst();
					statObjectLocal = solitaireStatQueue.removeFirst();
					solitaireStatQueue.saveQueue();
				}

				// The choice uses the snapshot's state, because the live record may already have
				// moved from the deal to the win.
				switch(statObjectPassedToServer.state) {
					case STAT_STATE_DEAL_REQUEST_SENT:
						parseDealResponse(statObjectLocal, jString);
						if(!statObjectLocal.overrideBank.isEmpty()) {
							CardGameApplication.getLbm().sendBroadcast(new Intent("OVERRIDE_BANK_REQUEST"));
						}
					break;
					case STAT_STATE_WIN_REQUEST_SENT:
						// When either flag on D is set, the win reply is not parsed, and the live
						// record stays in WIN_REQUEST_SENT.
						if(!D.MULTIPLAY && !D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY) {
							parseWinResponse(statObjectLocal, jString);
						}
					break;
					default: {
						final String errorMessage = "Invalid object state in queue: " + statObjectPassedToServer.state;
						AdWhirlUtil.NonFatalError.collectReport(errorMessage);
					}
				}
				// Reports a mismatch when the preset echoed back differs from the one sent. It
				// also fires when parsing failed and returnedPreset was never filled.
				AdWhirlUtil.NonFatalError.checkAndReportIf(!statObjectPassedToServer.preset.equals(statObjectLocal.returnedPreset),
						"Server returned preset " + statObjectLocal.returnedPreset +
						", but we have sent " + statObjectPassedToServer.preset);
			}
			communicationThread = null;
		}
	}

	/**
	 * Parses the reply and copies the fields that are common to deal, win and getinfo replies into
	 * statObject. It returns null and sets a status code on any failure, so the caller skips the
	 * stage-specific fields.
	 */
	private synchronized JSONObject getJObjectAndParseCommons(final String jString, final SolitaireStatData statObject) {
		JSONObject jObject = null;
		// Cleared first so an old error message doesn't carry over to a successful exchange.
		extendedSendReceiveStatus = "";
		try {
			jObject = new JSONObject(jString);
		} catch (OutOfMemoryError e) {
			lastSendReceiveStatus = 0x2000;
			extendedSendReceiveStatus = "Out of memory (0:0)";
			return null;
		} catch (Exception ee) {
			lastSendReceiveStatus = 0x1000;
			extendedSendReceiveStatus = "Error in server response (1:0)";
			return null;
		}

		try {
			statObject.playerGlobalPosition = getKeyFromJson("rank", jObject);
			statObject.returnedPreset = getKeyFromJson("preset", jObject);
			statObject.playerGlobalPositionRelative = getKeyFromJson("relative-rank", jObject);
			statObject.playersTotal = getKeyFromJson("total_players", jObject);
			statObject.playerRating = getKeyFromJson("player_rating", jObject);
			// A player_rating that is not a number throws NumberFormatException, which lands in
			// the generic Exception branch with status 0x1000.
			CardGameApplication.getAppPrefsEditor().putInt("rating",Integer.parseInt(statObject.playerRating));
			CardGameApplication.getAppPrefsEditor().apply();
			// bestuxdate and puzzle_rating overwrite only when non-empty, and delta_if_lost only
			// when the key exists, so earlier values survive replies that leave them out.
			final String bestUxDate = getKeyFromJson("bestuxdate", jObject);
			if(!bestUxDate.isEmpty()) {
				statObject.bestuxdate = bestUxDate;
			}
			final String puzzleRating = getKeyFromJson("puzzle_rating", jObject);
			if(!puzzleRating.isEmpty()) {
				statObject.presetRating = puzzleRating;
			}
			if(jObject.has("delta_if_lost"))
				statObject.delta_if_lost = getKeyFromJson("delta_if_lost", jObject);
		} catch (JSONException e) {
			e.printStackTrace();
			lastSendReceiveStatus = 0x4000;
			extendedSendReceiveStatus = "Error in server response (0:0)";
			return null;
		} catch (OutOfMemoryError e) {
			lastSendReceiveStatus = 0x2000;
			extendedSendReceiveStatus = "Out of memory (0:0)";
			return null;
		} catch (Exception ee) {
			lastSendReceiveStatus = 0x1000;
			extendedSendReceiveStatus = "Error in server response (1:0)";
			return null;
		}
		return jObject;
	}

	/**
	 * Both a missing key and a JSON null give "", which lets callers test values with isEmpty
	 * alone.
	 */
	private String getKeyFromJson(final String key, final JSONObject object) throws JSONException {
		if (object.isNull(key)) return "";
		return object.getString(key);
	}

	/**
	 * A parse failure is reported and gives the default, so callers choose how missing data shows:
	 * 0 for hidden counts, or -1 or -2 as markers.
	 */
	private int getIntFromData(final String data, final int defaultValue) {
		int result = defaultValue;
		try {
			if(data != null && !data.isEmpty()) {
				result = Integer.parseInt(data);
			}
		}
		catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("Invalid number value to parse: " + data, t);
		}
		return result;
	}

	private synchronized void parseDealResponse(SolitaireStatData statObject, final String body) {
		// A win sent before this reply came shares the object: it keeps its counts one higher
		// than the server's and its state.
		final boolean won = statObject.state == STAT_STATE_WIN_REQUEST_SENT;
		// won must be read before parsing, because updateStateOnAsyncProgress is skipped for a
		// record that has already moved on to the win.
		JSONObject jObject = getJObjectAndParseCommons(body, statObject);
		if (null != jObject)
		{
			try {
				statObject.minMoves = getKeyFromJson("min-moves", jObject);
				statObject.solved = getKeyFromJson("solved", jObject);
				statObject.attempts = getKeyFromJson("attempted", jObject);
				// Re-applies the local win increment on top of the server's counts. For example,
				// the server says attempted 4 and solved 2, and the record shows 5 and 3.
				if (won) {
					statObject.solved = String.valueOf(getIntFromData(statObject.solved, -2) + 1);
					statObject.attempts = String.valueOf(getIntFromData(statObject.attempts, -2) + 1);
				}
				statObject.serverSolution = getKeyFromJson("solution", jObject);
				statObject.overrideBank = getKeyFromJson("bank", jObject);
				lastSendReceiveStatus = 0x0;
			} catch (JSONException ee) {
				ee.printStackTrace();
				lastSendReceiveStatus = 0x4000;
				extendedSendReceiveStatus = "Error in server response (0:1)";
			}
		}
		// Runs even when parsing failed, so the record leaves DEAL_REQUEST_SENT and the dialogs
		// show the status instead of waiting.
		if (!won)
			updateStateOnAsyncProgress(statObject, STAT_STATE_DEAL_RESPONSE_RECEIVED);
	}
	private synchronized void parseWinResponse(SolitaireStatData statObject, final String body){
		// Like the deal path, this always moves to WIN_RESPONSE_RECEIVED, whether or not the reply
		// could be parsed.
		final JSONObject jObject = getJObjectAndParseCommons(body, statObject);
		if (null != jObject) {
			try {
				statObject.presetRatingInc = getKeyFromJson("puzzle_rating_inc", jObject);
				statObject.playerRatingInc = getKeyFromJson("player_rating_inc", jObject);
				// Stores only the sign of the player's rating change: +12 gives 1, 0 gives 0, and
				// -5 gives -1.
				int playerRatingInc = Integer.parseInt(statObject.playerRatingInc);
				CardGameApplication.getAppPrefsEditor().putInt("ratingDelta", Integer.compare(playerRatingInc,0));
				CardGameApplication.getAppPrefsEditor().apply();
				statObject.loseGameString = getKeyFromJson("game", jObject);
				DrivenReviewsModel.drivenReviewsModel.processReviewRequest(jObject);
				lastSendReceiveStatus = 0x0;
			} catch (JSONException | NumberFormatException ee) {
				ee.printStackTrace();
				lastSendReceiveStatus = 0x4000;
				extendedSendReceiveStatus = "Error in server response (0:2)";
			}
		}
		updateStateOnAsyncProgress(statObject, STAT_STATE_WIN_RESPONSE_RECEIVED);
	}

	/**
	 * Builds the request fields from a snapshot. The stage is "win" only for WIN_REQUEST_SENT;
	 * every other state is sent as "deal". A null return stops the sender thread.
	 */
	private synchronized String prepareStageToSend(final SolitaireStatData statObjectData) {
		String stageString;
		if (statObjectData.state == STAT_STATE_WIN_REQUEST_SENT) {
			stageString = "win";
		} else {
			stageString = "deal";
		}

		try {
			List<Pair<String,String>> commands = new ArrayList<Pair<String,String>>(19);

			commands.add(new Pair<String,String>("stage", stageString));
			commands.add(new Pair<String,String>( "client", CLIENT_DETAILS));
			commands.add(new Pair<String,String>( "game", statObjectData.gameName));
			if(statObjectData.isGlobalScoresEnabled != null)
				commands.add(new Pair<String,String>( "globalscores", statObjectData.isGlobalScoresEnabled));
			commands.add(new Pair<String,String>( "code_version", String.valueOf(1958)));
			commands.add(new Pair<String,String>( "version", "4"));
			commands.add(new Pair<String,String>( "id", deviceIdString));
			{
				if(!statObjectData.playerId.isEmpty()) {
					commands.add(new Pair<String,String>( "playerid", statObjectData.playerId));
					commands.add(new Pair<String,String>( "player_domain", "2"));
				}
				if(!statObjectData.playerAlias.isEmpty()) {
					commands.add(new Pair<String,String>( "playeralias", statObjectData.playerAlias));
				}
			}
			commands.add(new Pair<String,String>( "vegas", statObjectData.vegas));
			commands.add(new Pair<String,String>( "dealby", statObjectData.deal_by));
			commands.add(new Pair<String,String>( "preset", statObjectData.preset));
			commands.add(new Pair<String,String>( "store", "1"));

			// Win requests add the move list, errors, time and score on top of the deal fields. An
			// empty solution is left out.
			if (statObjectData.state == STAT_STATE_WIN_REQUEST_SENT) {
				if (!statObjectData.userSolution.isEmpty()) {
					commands.add(new Pair<String,String>("solution", statObjectData.userSolution));
				}
				commands.add(new Pair<String,String>( "moves", statObjectData.moves));
				commands.add(new Pair<String,String>( "serror", statObjectData.solutionErrors));
				commands.add(new Pair<String,String>( "solutionStartVersion", statObjectData.solutionStartVersion));
				commands.add(new Pair<String,String>( "time", statObjectData.timeToWin));
				commands.add(new Pair<String,String>( "scores", statObjectData.score));

			}
			return Utils.pairsToString(commands);
		} catch (Exception e) {
			e.printStackTrace();
			lastSendReceiveStatus = 0x8000;
			extendedSendReceiveStatus = "Unexpected error (" + statObjectData.state+":2)";
		}
		return null;
	}

	private static final String CLIENT_METHOD = "https://";

	private static final String SERVER_ADDRESS = "stats.example/stat";

	/**
	 * Sends data to the fixed stats URL and returns the JSON body, or null on failure with the
	 * status fields set. POST sends data as the form body, while GET appends it to the URL path,
	 * as with the "/getinfo?…" string.
	 */
	private String statServerGetPostRequest(final String data, boolean isPost) {

		// When this flag on D is set, nothing is sent, and the status carries the short
		// restriction text.
		if(D.GDPR_IGC_RESTRICTION) {
			lastSendReceiveStatus = 0x200;
			extendedSendReceiveStatus = CardGameApplication.getAppContext().getString(R.string.action_restricted_short);
			return  null;
		}
		// A one-element array so the lambda can hand back the body.
		String[] jsonString = {null};
		// The lambda gets a timeout used for both connect and read, and returns the failure as a
		// Throwable, or null when a body was obtained.
		AdWhirlUtil.doWithProgressiveTimeoutAttempts((timeout) -> {

			// 0x80 marks "before any response" and 0x100 marks "response code read". The catch
			// below uses them to turn an exception at either stage into 0x200.
			lastSendReceiveStatus = 0x80;
			HttpsURLConnection con = null;
			Throwable throwable = null;
			try {
				final URL url = new URL(isPost ? CLIENT_METHOD + SERVER_ADDRESS : CLIENT_METHOD + SERVER_ADDRESS + data);
				con = (HttpsURLConnection) url.openConnection();
				con.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				con.setRequestMethod(isPost ? "POST" : "GET");
				con.setConnectTimeout(timeout);
				con.setReadTimeout(timeout);
				con.setRequestProperty("User-Agent", AdWhirlUtil.getUserAgent());
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				if (isPost) {
					// send the post request
					con.setDoOutput(true);
					con.setUseCaches(false);
					try (OutputStream os = con.getOutputStream()) {
						os.write(data.getBytes(D.UTF_8));
					}
				}
				final int responseCode = con.getResponseCode();
				lastSendReceiveStatus = 0x100;
				switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						final String contentType = con.getContentType();
						// The content type must match exactly; for example, "application/json;
						// charset=utf-8" is rejected with 0x800.
						if ("application/json".equals(contentType)) {
							String body = AdWhirlUtil.streamToString(con.getInputStream());
							if(!body.isEmpty()) {
								jsonString[0] = body;
							} else {
								lastSendReceiveStatus = 0x1000;
								extendedSendReceiveStatus = "Empty/malformed response";
								throwable = new Exception(extendedSendReceiveStatus);
								break;
							}
						} else {
							lastSendReceiveStatus = 0x800;
							extendedSendReceiveStatus = "Wrong content type: " + contentType;
							throwable = new Exception(extendedSendReceiveStatus);
							break;
						}
					break;
					case HttpURLConnection.HTTP_BAD_REQUEST: {
						// A 400 reply is treated as delivered: placeholder values of -1 or 0 let
						// the queue pair be removed and parsed, instead of being resent forever.
						jsonString[0] = "{\"rank\":-1,\"relative-rank\":-1,\"total_players\":-1,\"player_rating\":-1,\"bestuxdate\":\"?\",\"puzzle_rating\":-1,\"min-moves\":-1,\"solved\":-1,\"attempted\":0,\"solution\":\"\",\"puzzle_rating_inc\":0,\"player_rating_inc\":0,\"game\":-1}";
					}
					break;
					default: {
						lastSendReceiveStatus = 0x400;
						extendedSendReceiveStatus = "Invalid HTTP status: " + responseCode;
						throwable = new Exception(extendedSendReceiveStatus);
					}

				}
			} catch (Throwable t) {
				throwable = t;
				t.printStackTrace();
				// Codes already set by the branches above are kept. Only exceptions during
				// connection or reading become the network code.
				if (lastSendReceiveStatus == 0x80 || lastSendReceiveStatus == 0x100) {
					lastSendReceiveStatus = 0x200; // network error flag
				}
				extendedSendReceiveStatus = t.getLocalizedMessage();
			} finally {
				if(con != null) {
					con.disconnect();
				}
			}
			return throwable;
		});

		// store last request and response
		saveLastRequestAndResponse(data, jsonString[0]);
		return jsonString[0];
	}

	/**
	 * Keeps only the latest exchange. A failed one stores a null response.
	 */
	private void saveLastRequestAndResponse(final String data, final String jsonResponse) {
		CardGameApplication.getAppPrefsEditor()
				.putString("_lastRequest", data)
				.putString("_lastResponse", jsonResponse)
				.apply();
	}

	private void notifyListeners() {
		CardGameApplication.getLbm().sendBroadcast(new Intent("STAT_STATE_CHANGED"));
	}

	// Requests current ratings from the server via getinfo and refreshes the shown values
	public void updateRatings() {
		if(D.MULTIPLAY || D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY) {
			return;
		}

		SolitaireStatData localData = solitaireStatData;
		// Runs only for records past the deal reply: numerically 0x04 and above, which excludes
		// NOT_INITIALIZED, DEAL_REQUEST_SENT and MULTIPLAY_STARTED.
		if (localData.state >= STAT_STATE_DEAL_RESPONSE_RECEIVED) {
			// The "*" marks the user rating as pending. The first broadcast shows it, and it stays
			// if the request fails.
			updatePendingSuffix = "*";
			final String getUserRatingCommandItself = prepareGetInfoCommandToSend(localData);
			notifyListeners();
			// Blocks the calling thread for the whole exchange.
			final String jsonResponse = statServerGetPostRequest(getUserRatingCommandItself, false);
			if(jsonResponse == null)
				return;
			// Parses into whatever record is current when the reply arrives, and clears the
			// pending mark only on success.
			if(null != getJObjectAndParseCommons(jsonResponse, solitaireStatData)) {
				updatePendingSuffix = "";
				notifyListeners();
			}
		}
	}

	/**
	 * For example, "/getinfo?game=klondike&device_id=D&player_id=P&player_domain=2". The player
	 * fields are added only for a non-empty id.
	 */
	private synchronized String prepareGetInfoCommandToSend(final SolitaireStatData statObjectData) {
		StringBuilder getInfoCommand = new StringBuilder();
		getInfoCommand.append("/getinfo");
		getInfoCommand.append("?game=").append(statObjectData.gameName);
		getInfoCommand.append("&device_id=").append(deviceIdString);
		if((statObjectData.playerId) !=null){
			if(!(statObjectData.playerId).isEmpty()){
				getInfoCommand.append("&").append("player_id").append("=")
						.append(statObjectData.playerId);
				getInfoCommand.append("&").append("player_domain").append("=")
						.append("2");
			}
		}
		return getInfoCommand.toString();
	}


	synchronized String getPlayerID(){
		return  solitaireStatData.playerId;
	}
	/**
	 * Expects the preset set by setStateInitialized. On a reset record the empty preset makes
	 * Long.parseLong throw NumberFormatException.
	 */
	synchronized long getSeed(){
		return Long.parseLong(solitaireStatData.preset);
	}

}
