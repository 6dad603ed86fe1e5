package com.quameto.android.solitaires;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import com.adwhirl.util.AdWhirlUtil;
import com.google.android.material.button.MaterialButton;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {

	private static final float[] baseResolution = new float[] { 320, 480 };

	private int touchState = 0;
	public boolean _canAnimate = true;
	private boolean _scoreLoop = true;
	private boolean _isStatusLineEnabled = true;
	private boolean _isSoundEnabled;

	private boolean _isActive = false;
	boolean _isPaused = false;
	private int _backKeyFunc;
	public boolean _isPowerSaving;
	public boolean _autoMoveInProgress;

	// all decks with all kind of cards: home, table pile and etc
	SolitaireDeckRef _allDecks[];

	//number of decks with dealt card suits(w/o any home decks)
	int DEALT_DECKS;
	// first DEALT_DECKS_COUNT decks is dealing decks
	// with dealt card suits(w/o any home decks)
	SolitaireDeckRef dealtDecks[];

	public int screenWidth, screenHeight;
	public int cardWidth, cardHeight;
	public GameStates gameStates;

	private CardGameApplication.SolitairePreferences prefs;

	private boolean isPortrait;

	boolean menuButtonEnabled;
	private final Rect rectB = new Rect();

	private boolean menuOnTap;
	private float kX;
	float kY;

	private long _presetHash = -1;

	private int timeColor;

	int _scoreColor;

	public SolitaireCardRef _draggingCard;
	SolitaireCardRef _takenCard;
	boolean _isClickMode = false;
	private boolean _isClickHighlight = false;
	boolean _isClickAutoDrop = false;

	final Random random = new Random();

	private boolean _isAutoMoveEnabled;
	private boolean _isAutoPlacementEnabled;
	private boolean _rndCardBack;
	public boolean _isLeftHanded = false;

	final InitialGameState initialGameState = new InitialGameState();

	private boolean _savedAnimation;

	public int _isSqueezingPiles;
	boolean freecellSuperMoveEn;
	MyCoordinatorLayout rootLayout;

	private MaterialButton solutionButtonNext;
	private MaterialButton solutionButtonPrev;
	private LabelView statusTime;
	private LabelView scoreValue;
	private final Runnable secTimer = this::secondTimerTick;
	private final StringBuilder mTimeBuilder = new StringBuilder(16);
	private final StringBuilder mScoresBuilder = new StringBuilder(16);
	private MultiplayBar multiplayBar;

	private MultiplayerController controller;

	private ArrayList<SolitaireAtomicMove> moveInProgress = createEmptyMoveInProgress();

	private static boolean _isKeyboardEnabled;
	private DemoOverlay demoOverlay;

	private void handleDoubleClick() {
		// Double clicks are ignored on deck type 2 and when no game is in progress.
		if (_takenCard == null || _takenCard._deckRef._deckType == 2
				|| !CardGameApplication.getSolitaireStat().isGameInProgress()) {
			return;
		}

		touchState = 3;
		int i;
		final SolitaireDeckRef deckRef = _takenCard._deckRef;

		// Card states of the whole source deck are cleared before dispatch.
		for (i = deckRef._cards.size() - 1; i >= 0; --i) {
			deckRef._cards.get(i).setCardState(0);
		}

		onCardDoubleClick(_takenCard);
		_takenCard = null;
	}

	private SolitaireDeckRef _prevDestinationDeck;

	private void handleDragOver() {
		if (!checkGameInProgress()) {
			return;
		}

		final SolitaireDeckRef destinationDeck = getDestinationDeck(_draggingCard, false);

		int i = _draggingCard._deckRef._cards.indexOf(_draggingCard);
		final int destinationDropIndex = (destinationDeck == null) ? -1
				: destinationDeck._destinationDropIndex;

		if (gameStates.isNormalMode()) {
			for (; i < _draggingCard._deckRef._cards.size(); ++i) {
				if (i >= 0)
					_draggingCard._deckRef._cards.get(i).setCardState(
							(i >= destinationDropIndex) ? (destinationDropIndex < 0 ? 0 : 1) : 2);
			}

			// Deck highlighting changes only when the target deck changes; the old target reverts
			// to 2 in click-highlight mode, otherwise to 0.
			if (_prevDestinationDeck != destinationDeck) {
				if (_prevDestinationDeck != null) {
					_prevDestinationDeck.setDeckState(_isClickHighlight ? 2 : 0);
				}
				if (destinationDropIndex >= 0) {
					destinationDeck.setDeckState(1);
					_prevDestinationDeck = destinationDeck;
				} else {
					_prevDestinationDeck = null;
				}
			}
		}

		i = _draggingCard._deckRef._cards.size() - 1;
		if (destinationDropIndex < 0) {
			return;
		}
		// The target index is clamped to the last card of the source deck, e.g. a drop index of 7
		// on a 5-card deck takes the card at 4.
		final int dropIndex = (destinationDropIndex > i) ? i : destinationDropIndex;
		try {
			_takenCard = _draggingCard._deckRef._cards.get(dropIndex);
		} catch (Throwable e) {
			collectReportWithDecks("handleDragOver Failed. dropIndex: " + dropIndex
					+ ", deck:" + _draggingCard._deckRef);
		}

	}

	void autoHomeMove() {
		autoHomeMove(true);
	}

	//a bit odd function named autoHome but actually done only if autoplacement/move of cards is enabled
	public void autoHomeMove(boolean singleFirstMove) {

		int mode = gameStates.getCurrentMode();
		if (mode != 0) {
			// in demo mode step to the next demo move after a short delay
			if (mode == 2 && !gameStates.isCounterAtEnd()) {
				getHandler().postDelayed(() -> {
					if (demoOverlay != null) {
						demoOverlay.nextButtonListener(false);
					}
				}, 400);
			}
			return;
		}

		if (_autoMoveInProgress) {
			if (singleFirstMove) {
				return;
			}
		}

		// forceAutoPlacement() switches auto move on whatever the preference says.
		if (!_isAutoMoveEnabled && forceAutoPlacement()) {
			_isAutoMoveEnabled = true;
		}

		// Spiderweb and Spiderette go on even with auto placement off.
		if (!_isAutoPlacementEnabled && !D.spiderwebGame && !D.spideretteGame) {
			gameStates.writeMoves();
			return;
		}

		_autoMoveInProgress = true;

		// with animation enabled the first call only marks the auto move as started
		if (singleFirstMove && _canAnimate) {
			return;
		}

		for (final SolitaireDeckRef deck : _allDecks) {
			if (deck._autoHomeEnabled) {
				final SolitaireCardRef topCard = deck.getTopCard();

				if (topCard == null) {
					continue;
				} else if (!topCard._isFacedUp && _isAutoPlacementEnabled) {
					faceUpCard(topCard);
					if (_canAnimate) {
						return;
					}
				}

				// A card sent home ends this call with _autoMoveInProgress still set; only a
				// finished game breaks out to the reset below.
				if (_isAutoMoveEnabled && tryCardToHome(topCard) > 0) {
					if (!CardGameApplication.getSolitaireStat().isGameInProgress()) {
						return;
					} else {
						if (checkForFinishSilently(false))
							break;
						return;
					}
				}
			}
		}
		// Reached when no deck gave a move or the game just finished.
		_autoMoveInProgress = false;
		gameStates.writeMoves();
		updateStatusBar();
	}

	private void initCustomPreferences() {

		final boolean deviceHasTouch = Utils.isDeviceHasTouch(this);

		_isPowerSaving = prefs.getBoolean("powSave", false);
		final String automationType = prefs.getString("automationType", "autoAll");
		_isAutoPlacementEnabled = !automationType.equals("autoNone");
		_isAutoMoveEnabled = automationType.equals("autoAll");
		initAnimation();
		// Super moves need animation, so initAnimation() must run first.
		freecellSuperMoveEn = prefs.getBoolean("queeniesuperMoves", true) && _canAnimate;
		_scoreLoop = prefs.getBoolean("scoreLoopEnabled", true);
		// Power saving forces the status line and sound off.
		_isStatusLineEnabled = !_isPowerSaving && prefs.getBoolean("statusLine", true);

		// The stored value must be a numeric string, or parseInt throws NumberFormatException.
		_backKeyFunc = Integer.parseInt(prefs.getString("BackButFun", "0"));

		_isSoundEnabled = !_isPowerSaving && prefs.getBoolean("soundOn", true);
		// Keyboard mode is never on in mode 2, and defaults to on only for devices without touch.
		_isKeyboardEnabled = (gameStates.getCurrentMode() != 2)
				&& prefs.getBoolean("keybMode", !deviceHasTouch);
		_isClickMode = _isKeyboardEnabled || prefs.getBoolean("tapMode", false);
		_isClickHighlight = _isKeyboardEnabled || prefs.getBoolean("tapModeHighlight", false);
		_isClickAutoDrop = _isClickMode && prefs.getBoolean("queeniesmartTapMode", false);

		_rndCardBack = prefs.getBoolean("rndCardBack", false);

		timeColor = _scoreColor = prefs.getInt("queeniestatusLineColor", -4096);

		_isLeftHanded = prefs.getBoolean("queenieleftHanded", false);

		_isSqueezingPiles = Integer.parseInt(prefs.getString("squeezing", "1"));

		final boolean noDim = !_isPowerSaving && prefs.getBoolean("noDim", false);

		// Because the flag is also given as the mask, passing 0 clears keep-screen-on instead of
		// leaving it set.
		getWindow().setFlags(noDim ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		menuOnTap = prefs.getBoolean("menuCl", false);
		final int forceID = Integer.parseInt(prefs.getString("forceMenuButtonL",
				String.valueOf(1)));

		final boolean hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		// 0 means automatic, with the button shown only if there is no tap menu and no hardware
		// menu key; 1 always shows it, and any other value hides it.
		if (forceID == 0) {
			menuButtonEnabled = !menuOnTap && !hasPermanentMenuKey;
		} else if (forceID == 1) {
			menuButtonEnabled = true;
		} else {
			menuButtonEnabled = false;
		}

	}

	private void initPreferences() {
		_presetHash = prefs.getLong("queeniepresetHash", 0);

		GameStates.normalState._maxTime = Integer.parseInt(prefs.getString("queeniemaxTime",
				String.valueOf(GameStates.normalState._maxTime)));
		// Vegas keeps scoring on whatever the preference says.
		GameStates.normalState._isScoringOn = prefs.getBoolean("queeniescoringOn", true)
				|| initialGameState.isVegas;
		GameStates.normalState._isTimedGame = prefs.getBoolean("queenietimedGame", true);

		prepareLevelStats();
	}

	private void prepareLevelStats() {
		if (this.initialGameState.presetMode == PresetMode.DIFFICULTY) {
			boolean normalMode;
			if (D.klondikeGame) {
				normalMode = initialGameState.isVegas;
			} else {
				normalMode = initialGameState.pyramidSimple;
			}
			String statName = "queenie"
					+ "-" + gameStates.getDealBy() + "-" + (normalMode ? "1" : "0");
			// A missing stat file is unpacked from the bundled asset; any failure falls back to
			// random preset mode.
			if (!getFileStreamPath(statName + ".stat").exists()) {
				try (InputStream asset = getAssets().open("STAT/" +
						statName + ".zip")) {
					Utils.saveUnzippedFilesFromStream(asset);
				} catch (Throwable e) {
					initialGameState.enforceRandomPresetMode();
				}
			}
		}
	}

	private void loadCardset() {
		final CardsetProvider.OnCardsReadyListener listener = (width, height, cards) -> {
			CardsParameters.cardsParameters.setCardsDesign(width, height, cards);
			onCardsetInitialized();
			return true;
		};

		final Runnable onNextFailure = () -> new CardsetProvider.CardsetGenerator(this, isPortrait ?
				5 : 0, result -> {
			// Only this result continues initialization; any other value shows the out-of-memory
			// alert.
			if (result == 0xFFFFFFFF) {
				onCardsetInitialized();
			} else {
				MyBitmap.showNoMemoryAlert(this, true);
			}
		});

		final Runnable runnable = () -> {
			// The first load is at full card size; on failure, cards at most 195 wide, or cardsets
			// 0 and 5, go straight to the generator, others retry at 195x292 first.
			if (cardWidth <= 195) {
				onNextFailure.run();
			} else {
				int selCardset = CardsParameters.cardsParameters.getSelectedCardset();
				if (selCardset == 0 || selCardset == 5) {
					onNextFailure.run();
				} else {
					new CardsetProvider.CardsetLoader(195, 292, listener, onNextFailure);
				}
			}
		};

		rootLayout.startGuiUpdate();
		new CardsetProvider.CardsetLoader(cardWidth, cardHeight, listener, runnable);
	}

	private void setStatusLineVisibility(boolean visible) {
		if (statusTime != null) {
			statusTime.setVisibility(
					visible && GameStates.normalState._isTimedGame ? View.VISIBLE : View.GONE);
		}

		if (scoreValue != null) {
			scoreValue.setVisibility(visible && GameStates.normalState._isScoringOn ? View.VISIBLE
					: View.GONE);
		}
	}

	private void processGameTimer() {
		// Removing before posting leaves at most one pending tick.
		getHandler().removeCallbacks(secTimer);
		if (gameStates.getCurrentMode() == 0
				&& GameStates.normalState._isTimedGame) {
			getHandler().postDelayed(secTimer, 995);
		}
	}

	private void overrideAnimation(boolean newAnimation) {
		// The preference is re-read and saved, so restoreAnimation() returns to the preference,
		// not to an earlier override.
		_savedAnimation = initAnimation();
		_canAnimate = newAnimation;
	}

	private void restoreAnimation() {
		_canAnimate = _savedAnimation;
	}

	private boolean initAnimation() {
		final int animationPref = Integer.parseInt(prefs.getString("newAnimationPref", "2"));
		if (animationPref == 1) {
			D.MOVE_DURATION = 125;
			D.PS_AM_MOVE_DURATION = 50;
			D.AM_MOVE_DURATION = 100;
			D.FREECELL_SUPERMOVE_DURATION = 12;
			D.DEMO_MOVE_DURATION = 25;
		} else {
			D.MOVE_DURATION = 250;
			D.PS_AM_MOVE_DURATION = 100;
			D.AM_MOVE_DURATION = 200;
			D.FREECELL_SUPERMOVE_DURATION = 25;
			D.DEMO_MOVE_DURATION = 50;
		}
		_canAnimate = !_isPowerSaving && animationPref > 0;
		return _canAnimate;
	}

	private void secondTimerTick() {

		if (!_isActive || !checkGameInProgress()) {
			return;
		}

		// While paused the timer is re-armed without counting.
		if (_isPaused) {
			processGameTimer();
			return;
		}

		++GameStates.normalState.secCount;

		// _maxTime 0 means no limit; past the limit the dialog shows and the timer is not
		// re-armed.
		if (GameStates.normalState._maxTime != 0
				&& GameStates.normalState.secCount > GameStates.normalState._maxTime) {
			popupDialog(4);
			return;
		} else {
			// The last 10 seconds are red with a sound, e.g. with _maxTime 300 that is ticks 291
			// to 300.
			if (GameStates.normalState._maxTime != 0
					&& GameStates.normalState.secCount > GameStates.normalState._maxTime - 10) {
				timeColor = Color.RED;
				playSound(5);
			} else
				timeColor = _scoreColor;
		}

		// Timed non-Vegas games lose 2 points every 10 seconds.
		if (GameStates.normalState._isTimedGame && GameStates.normalState.secCount % 10 == 0
				&& !initialGameState.isVegas) {
			addScores(-2);
		}

		updateStatusBar();

		processGameTimer();
	}

	void addScores(int value) {
		if (!GameStates.normalState._isScoringOn) {
			return;
		}

		// Vegas values double while the current time is at most offerEndTime; the default of 1 is
		// always in the past.
		if (initialGameState.isVegas && System.currentTimeMillis() <= prefs.getLong("offerEndTime", 1)) {
			value *= 2;
		}

		GameStates._score += value;

		if (initialGameState.isVegas) {
			GameStates._bankValueNew += value;
		} else {
			// Outside Vegas the score never goes below 0; in Vegas it may go negative and the bank
			// takes the same change.
			if (GameStates._score < 0) {
				GameStates._score = 0;
			}
		}
		updateStatusBar();
	}

	private boolean isHaveOutBoardsCards() {
		for (int i = 0; i < DEALT_DECKS; ++i) {
			dealtDecks[i].getRect(rectB);
			// A deck counts as off-board once its bottom is more than half a card below the
			// screen.
			if (rectB.bottom >= screenHeight + cardHeight * 0.5) {
				return true;
			}
		}

		return false;
	}

	void updateStatusBar() {
		if (!checkGameInProgress()) {
			return;
		} else if (screenWidth == 0 || screenHeight == 0) {
			return;
		}

		LabelView scoreView = _isStatusLineEnabled && GameStates.normalState._isScoringOn
				&& !isSendStatDisabled()
				&& CardGameApplication.getSolitaireStat().isGameValid() ? scoreValue : null;
		LabelView timerView = (_isStatusLineEnabled && GameStates.normalState._isTimedGame || D.MULTIPLAY) && !isSendStatDisabled()
				&& CardGameApplication.getSolitaireStat().isGameValid() ? statusTime : null;

		if (timerView != null) {
			timerView.setIconVisible(true);
			mTimeBuilder.setLength(0);

			if (GameStates.normalState._maxTime == 0) {
				// Elapsed time shows as H:MM:SS or M:SS, e.g. 3725 s gives "1:02:05" and 125 s
				// gives "2:05"; with a limit the remaining seconds show instead, never below 0.
				int hrs = GameStates.normalState.secCount / 3600;
				if (hrs > 0) {
					mTimeBuilder.append(hrs).append(':');
				}
				int mins = GameStates.normalState.secCount % 3600 / 60;
				if (mins < 10 && hrs > 0) {
					mTimeBuilder.append('0');
				}
				mTimeBuilder.append(mins).append(':');
				int secs = GameStates.normalState.secCount % 60;
				if (secs < 10) {
					mTimeBuilder.append('0');
				}
				mTimeBuilder.append(secs);
			} else
				mTimeBuilder
						.append(Math.max(GameStates.normalState._maxTime - GameStates.normalState.secCount, 0));
			timerView.setText(mTimeBuilder.toString());
			timerView.setTextColor(timeColor);
		}

		if (scoreView != null) {
			scoreView.setIconVisible(!initialGameState.isVegas);
			mScoresBuilder.setLength(0);
			if (initialGameState.isVegas) {
				if (GameStates._score < 0)
					mScoresBuilder.append('-');
				// Vegas shows score and bank with the sign before '$', e.g. score -15 and bank 40
				// give "-$15 ($40)".
				mScoresBuilder.append('$').append(Math.abs(GameStates._score)).append(" (");
				if (GameStates._bankValueNew < 0)
					mScoresBuilder.append('-');
				mScoresBuilder.append('$').append(Math.abs(GameStates._bankValueNew)).append(')');
			} else {
				mScoresBuilder.append(GameStates._score);
			}

			scoreView.setText(mScoresBuilder.toString());
			scoreView.setTextColor(initialGameState.isVegas && GameStates._bankValueNew < 0
					? Color.RED : _scoreColor);
		}

		setStatusLineVisibility(_isStatusLineEnabled && gameStates.isNormalMode()
				&& !D.MULTIPLAY);
	}

	private void switchReplayButtonsEnabledState() {
		solutionButtonPrev.setEnabled(gameStates.getCounter() > 1);
		solutionButtonNext.setEnabled(!gameStates.isCounterAtEnd());
	}

	private ArrayList<SolitaireAtomicMove> createEmptyMoveInProgress() {
		// The field is assigned and returned, so the initializer and later resets share one step.
		return moveInProgress = new ArrayList<>();
	}

	private void saveLastMove(ArrayList<SolitaireAtomicMove> atomicMoves, boolean sendMultiplayMove) {
		if (!checkGameInProgress() || !gameStates.isNormalMode())
			return;

		// An empty move is reported and not appended, and moveInProgress is not reset.
		if (atomicMoves.isEmpty()) {
			gameStates.handleSolutionError("Attempt to write empty move (116)", this);
		} else {
			gameStates.appendCompoundMoveToList(atomicMoves);

			if (sendMultiplayMove && D.MULTIPLAY && controller != null) {

				// One leading byte plus 6 bytes per atomic move.
				ByteBuffer bb = ByteBuffer.wrap(new byte[1 + atomicMoves.size() * 6]);
				((Buffer) bb).rewind();
				gameStates.putCompoundMoveToBuffer(bb, atomicMoves);
				controller.sendMove(bb);
				if (multiplayBar != null) {
					multiplayBar.resetLocalTimer(calculateMultiplayScores());
				}
			}
			createEmptyMoveInProgress();
		}
	}

	void saveUndo() {
		if (!gameStates.isNormalMode())
			return;
		// Long moves are only reported; they are still saved.
		if (moveInProgress.size() > 80) {
			AdWhirlUtil.NonFatalError
					.collectReport("Too long atomic move: " + moveInProgress.size());
		}

		saveLastMove(moveInProgress, true);
	}

	private void undoMove() {
		if (checkGameInProgress() && loadUndo()) {
			try {
				createEmptyMoveInProgress();
			} catch (Throwable e) {
				collectReportWithDecks("undoMove() failed");
			}
		}
	}

	boolean loadUndo() {
		return loadUndo(false);
	}

	boolean loadUndo(boolean forEdit) {
		if (isUndoAbsent(forEdit))
			return false;
		try {
			// A normal undo rewinds one move; edit mode rebuilds from the seed instead.
			if (!forEdit) {
				gameStates.rewindMovesBack(this);
			} else {
				if (gameStates.getCurrentMode() != 2)
					AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.getSeed() != CardGameApplication.getSolitaireStat().getSeed(),
							String.format("Not the same preset in SolitaireState: %s instead of %s.",
									CardGameApplication.getSolitaireStat().getSeed(), gameStates.getSeed()));

				// Reseeding before rebuilding the table reproduces the same deal, and the stored
				// moves are then replayed over it.
				random.setSeed(gameStates.getSeed());

				createInitialTableStateForCurrentSeed(false);
				if (!nonInteractiveReplayMovesFromList())
					return false;
			}

			for (final SolitaireDeckRef deck : _allDecks) {
				deck.lineUpCards();
			}

			updateStatusBar();
			wasteCardsAndUpdateDecksSelections();
			clearTempRefs();

			return true;
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("loadUndo() failed", e);
		}

		return false;
	}

	public void saveState() {
		if (!checkGameInProgress()) {
			return;
		}
		gameStates.saveState();
	}

	boolean loadState() {
		// State is loaded only if the moves loaded.
		if (gameStates.loadMoves() && gameStates.loadState()) {
			return true;
		}
		return false;
	}

	private void updateScreenMetrics(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		CardsParameters cardsParameters = CardsParameters.cardsParameters;
		cardsParameters.updateScreenMetrics(width, height);
		isPortrait = cardsParameters.isPortrait();
		final int i = isPortrait ? 0 : 1;
		kX = ((float) screenWidth) / baseResolution[i];
		// Each axis is scaled against a 320x480 base whose orientation follows the screen, e.g.
		// portrait 640x960 gives kX = 640/320 = 2 and kY = 960/480 = 2, while landscape 960x640
		// divides by 480 and 320.
		kY = ((float) screenHeight) / baseResolution[i ^ 1];
	}

}
