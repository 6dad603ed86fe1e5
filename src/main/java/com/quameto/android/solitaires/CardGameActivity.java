/*
 * Base activity for a family of solitaire games. Subclasses create the decks, deal the cards, and
 * decide which drops are legal and when a game is won. This class handles touch, tap-mode and
 * keyboard input, records each move as a list of atomic moves for undo and replay, and keeps score
 * and time. It also runs the replay and demo modes, the win animation, the dialogs, ads, reminders
 * and optional multiplayer. Display changes arrive as bit flags on CardGameApplication and are
 * applied by runPendingUpdatesCycle until none remain; only then are touches accepted and the
 * clock started. Animated steps are chained through card landing callbacks, and
 * visualMoveTransaction keeps moves from overlapping.
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.queenie.R;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must set CARDS_COUNT, SUITS_COUNT and VALUES_COUNT before onCreate runs, because
 * onCreate sizes allCards from CARDS_COUNT. onCreateDecks must fill allDecks and assign the named
 * deck fields.
 */
public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {
	/**
	 * Kept while shown so statChangeReceiver can rewrite its message when the statistics change.
	 */
	private AlertDialog gameFinishDialog;
	/**
	 * Held for the same reason as gameFinishDialog: statChangeReceiver refreshes it in place
	 * through updateStatisticDialog.
	 */
	private AlertDialog statisticDialog;
	private LabelView statusTime;
	private TextView counter;
	private CardGameApplication.SolitairePreferences prefs;
	/**
	 * Display density. It sets the drag threshold in onCreate, and a density below 1 forces
	 * landscape in applyRotation.
	 */
	private float screenDensity;

	MyCoordinatorLayout rootLayout;
	public MyAbsoluteLayout mainLayout;
	private MaterialButton solutionButtonPrev;
	private MaterialButton solutionButtonNext;
	private MaterialButton solutionButtonClose;
	private View solutionNavigationPanel;
	private ProgressBar startProgress;
	private ViewStub upperPanelStub;
	private ViewStub menuStub;
	private LabelView scoreValue;
    /**
     * onCreateAllCards first places every card in openedBaseDeck, and shuffleCards then moves them
     * one by one into baseDeck, so both decks must exist before any deal.
     */
    SolitaireDeckRef baseDeck;
    SolitaireDeckRef openedBaseDeck;
	/**
	 * Fixed-order array of every deck. Atomic moves refer to decks by their index in this array,
	 * so the order set in createOrReuseDecks must stay stable for saved games and replays to stay
	 * valid.
	 */
	SolitaireDeckRef[] _allDecks;
	private ImageView danceView;
    /**
     * While set, userTouchesEnabled refuses input and the undo runnable does nothing. autoHomeMove
     * clears it only when a pass ends without returning early.
     */
    public boolean _autoMoveInProgress;
	private DemoOverlay demoOverlay;

	private UserPurchasesState userPurchasesState;
	private CardAppConfig.LocalNotificationsConfig localNotificationsConfig;
	private NotificationPublisher notificationPublisher;
	private MultiplayerController controller;

	/**
	 * Uptime of the latest down event. A second down on the same card within 500 ms is treated as
	 * a double click.
	 */
	private long _lastClickTime;
	private int _clickPointX;
	private int _clickPointY;
	/**
	 * Card under the previous down event, compared with the new one to detect a double click.
	 */
	private SolitaireCardRef _lastCard;
	/**
	 * Card picked up by the current gesture. handleDragOver can move it to the first card of the
	 * run that will actually be dropped.
	 */
	SolitaireCardRef _takenCard;

	/**
	 * Stays false whenever animations are off, because initAnimation runs before this preference
	 * is read.
	 */
	boolean freecellSuperMoveEn;
	
	public int screenWidth;
	public int screenHeight;
	public int cardWidth;
	public int cardHeight;

	/**
	 * Position the taken card started from. dropCards moves a type-1 deck's card back here when no
	 * destination accepts it.
	 */
	int _cardOriginX;
	int _cardOriginY;
	/**
	 * Latest finger position during a drag, updated before each call to handleFingerMove.
	 */
	public int _dragPointX;
	public int _dragPointY;
	/**
	 * Offset from the card's corner to the touch point, taken on the first drag move, so the card
	 * keeps the same grip under the finger.
	 */
	public int _dragShiftsX;
	public int _dragShiftsY;

	/**
	 * Scale factors against the 320x480 base resolution. updateScreenMetrics swaps the axes in
	 * landscape, and updateLabelsSize uses the smaller factor.
	 */
	private float kX;
    float kY;

    /**
     * True once the finger has moved past glueThreshold and the cards were lifted off their deck.
     * handleFingerUp drops only when it is set.
     */
    boolean _dragStarted;
    private boolean _dragDisabled;
    public SolitaireCardRef _draggingCard;
	boolean shouldRevertOnClick;
	boolean twistAnimationOnClick;
	private boolean _rndCardBack;
    /**
     * Parsed from the "squeezing" preference as an integer, with a default of 1.
     */
    public int _isSqueezingPiles;
	public boolean _isInteractionDisabled;
    private boolean _isAutoMoveEnabled;
    private boolean _isAutoPlacementEnabled;
	boolean menuButtonEnabled;
	private boolean menuOnTap;
	/**
	 * Animation setting saved by overrideAnimation and put back by restoreAnimation around batches
	 * that must not animate.
	 */
	private boolean _savedAnimation;
	public boolean _isPowerSaving;
	/**
	 * Back key mode from the "BackButFun" preference: 1 undoes the last move, 2 opens the menu,
	 * and any other value leaves the key to the system.
	 */
	private int _backKeyFunc;
	private boolean isPortrait;
	private Uri avatarURI;
	private Canvas canvas;
	/**
	 * Angle that drives the bounce of the card currently falling in the win animation, reset to 0
	 * for each new card.
	 */
	private double phase;
	private int dancingBounces;

    /**
     * Scratch rectangles reused by hit tests and drag handling so that touch events allocate
     * nothing.
     */
    private final Rect cardRect = new Rect();
	private final Rect rectB = new Rect();
	private final Rect rectResult = new Rect();
	/**
	 * Atomic moves of the move being made.<br>
	 * moveInProgress is treated as one compound move.
	 */
    private ArrayList<SolitaireAtomicMove> moveInProgress = createEmptyMoveInProgress();
    /**
     * Opened before an animated move or replay step and closed by that step's landing callback.
     * While open, input and further replay steps are refused.
     */
    final ActivityX.TransactionHelper visualMoveTransaction = new ActivityX.TransactionHelper(3000L);
    /**
     * Touch gesture state: 0 idle, 1 finger down, 2 dragging past the threshold, 3 consumed, where
     * the remaining events only end the gesture.
     */
    private int touchState = 0;
    public int _animationsCount = 0;
	/**
	 * Filled by onCreateDecks. createOrReuseDecks copies it into _allDecks, or reads visual
	 * attributes from it, and then clears it.
	 */
	final ArrayList<SolitaireDeckRef> allDecks = new ArrayList<>(32);
    /**
     * Cards whose animations should start together. Callers add the moved cards between
     * beforeAnimations and afterAnimations.
     */
    AnimatedHashSet cardsToAnimate = new AnimatedHashSet();
	boolean[][] suitMap;

    /**
     * Move history, replay counters and the current mode: 0 normal, 1 replay, 2 demo.
     */
    public GameStates gameStates;

	/**
	 * Static so the ad receiver outlives a recreated activity. destroyIAd releases it unless a
	 * multiplayer result screen asked to keep it.
	 */
	private static AdEventReceiver interstitialAdReceiver;
	/**
	 * Set from the new-game dialog result and read on the next initializeGameplay, which clears it
	 * again.
	 */
	private static boolean restartOrdered;
	private static boolean newGameOrdered;
	/**
	 * Blocks a second new-game dialog. It is cleared when the dialog returns, in onStop, and when
	 * the app is opened from a notification.
	 */
	private static boolean newGameDialogShown;
	private static boolean hintsShown;
	private static boolean _isKeyboardEnabled;
	private static boolean multiplayEnabled;
    private static WeakReference<CardGameActivity> lastKnownGameInstance;

	/**
	 * Built lazily in showHints. Entry 0 and the last entry are null, and the "hint_v46"
	 * preference walks the entries in between starting at 1.
	 */
	private static String[] hints;

	/**
	 * Batches card animations. EMPTY_BASE_REF is in the set only between beforeAnimations and
	 * afterAnimations, and it is removed before the loop so it never gets an animation.
	 */
	static class AnimatedHashSet extends java.util.HashSet<SolitaireCardRef> {
		void beforeAnimations() {
            add(D.EMPTY_BASE_REF);
        }
		/**
		 * Starts each collected card's animation, passing true to skip the motion when animations
		 * are off, and then empties the set for the next batch.
		 */
		void afterAnimations(boolean animationsEnabled) {
            remove(D.EMPTY_BASE_REF);
            for (SolitaireCardRef card: this) {
                card.startCardAnimation(!animationsEnabled);
            }
			clear();
		}
	}

	SolitaireCardRef[] allCards;
	/**
	 * Number of dealt piles. The win animation uses these piles when HOME_DECKS is 0.
	 */
	int DEALT_DECKS;
	int HOME_DECKS;

	/**
	 * Horizontal margin added on each side of a deck's rectangle when mustIgnoreMenuTouchEvent
	 * decides whether a touch belongs to a deck.
	 */
	int DECKS_GAP_X;
	int DECKS_GAP_Y;

    SolitaireDeckRef[] dealtDecks;
	SolitaireDeckRef[] homeDecks;
	SolitaireDeckRef[] freeCellDecks;
	
	int _scoreColor;
	private int timeColor;
	/**
	 * Passed to MultiplayBar as its score limit.
	 */
	int MAX_SCORES;

	int VALUES_COUNT;
	int SUITS_COUNT;
	public int CARDS_COUNT;

	/**
	 * Deck chosen as the source in tap mode. The next tap on an accepting deck drops its selected
	 * cards there.
	 */
	private SolitaireDeckRef _clickSourceDeck;
	/**
	 * Destination set by dropOnClick just before dropCardsAnimated, so dropCards skips the overlap
	 * search. It is cleared again right after.
	 */
	SolitaireDeckRef _clickDestinationDeck;
	boolean _isClickMode;
	private boolean _isClickHighlight;
	/**
	 * Tap mode with smart drop: when markAvailableDestinations settles on a single deck, the cards
	 * go there on the first tap.
	 */
	boolean _isClickAutoDrop;

	/**
	 * Deck highlighted as the drop target during a drag. It is cleared on finger up or when the
	 * target changes.
	 */
	private SolitaireDeckRef _prevDestinationDeck;
	/**
	 * Reseeded with the game seed before each deal, so the same seed always gives the same
	 * shuffle. getRandomPreset reseeds it from uptime to pick new seeds.
	 */
	final Random random = new Random();
	public boolean _isLeftHanded;
	private int hintIndex = 1;
	/**
	 * Deck under the keyboard cursor, moved by the direction keys and marked with a selection
	 * filter.
	 */
	private SolitaireDeckRef currentSelectedDeck;
	private String playerID = null;
	private String playerAlias = null;

	/**
	 * False while display updates are pending or the demo overlay blocks input. onTouchEvent
	 * swallows every event while it is false.
	 */
	private boolean acceptingTouches;
	/**
	 * View the current touch landed on. onTouchEvent treats a non-null value as a touch on a card
	 * or deck, and processUpEvent clears it.
	 */
	public SolitaireImageView clickedView;
	/**
	 * Set when a game is won, so endDancing also runs the ad receiver's win hook.
	 */
	private boolean onWinReqNeed;
	private boolean multiplayBarCollapsed = false;
	private ArrayList<Integer> achievementsList = new ArrayList<>();
	/**
	 * Score kept for the leaderboard in non-Vegas games. Vegas games submit the bank value
	 * instead.
	 */
	private int scoresToSend = 0;

	/**
	 * Starts ads once the app config exists. While the device is offline or running a test, it
	 * retries every 10 seconds instead.
	 */
	private final Runnable initAdRunnable = new Runnable() {
		@Override
		public void run() {
			if (CardGameApplication.getAppConfig() == null) {
				return;
			}
			boolean networkAvailable = DeviceInfoUtils.isOnline();
			if (!networkAvailable || AdWhirlUtil.isRunningTest()) {
				getHandler().postDelayed(initAdRunnable, 10000L);
			} else {
				initAd();
			}
		}
	};
	public final ActivityX.HandlerX cardHandler = new ActivityX.HandlerX();
	final InitialGameState initialGameState = new InitialGameState();

	// Game finish dance
	private int dancingDeck;
	private SolitaireCardRef dancingCard;
	private boolean dancing = false;
	private SolitaireDeckRef[] danceDecks;
	private int danceDecksCount;
	private int dancingY;
	private double dancingHeightY;
	private int dancingStep;
	private double dancingRatio;
	/**
	 * Squared pixel distance the finger must travel before a drag starts, density squared times
	 * 200. At density 2 this is 800, about 28 px of movement.
	 */
	private int glueThreshold;
	private double dancingX;
	private double dancingStepX;
	private Rect dancingDst;
	/**
	 * danceStep through a method reference, so that scheduleDanceStep can post the same Runnable
	 * every frame.
	 */
	final private Runnable MSDance = this::danceStep;

	private SharedPreferences.Editor editor;
	private long multiplaySeed;
	private int multiplayDealBy;
	private MultiplayBar multiplayBar;
	private MenuWithCommunicationTubePanel gameMenu;

	private final Runnable _atGameFinish = () -> showGameFinish();
	private final String TAG;

    /**
     * Base width and height that kX and kY are measured against.
     */
    private static final float[] baseResolution = {320, 480};

	/**
	 * Indexed by the "queeniescreenOrientation" preference: 0 any sensor orientation, 1 landscape,
	 * 2 portrait, 3 unspecified. Other values fall into the catch in applyRotation.
	 */
	private static final int[] orientationByRotation = {ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};

	private int hiScore;

	/**
	 * Value derived from the seed of the last won game and kept in preferences under
	 * "queeniepresetHash".
	 */
	private long _presetHash = -1;

	protected CardGameActivity() {
		super();
        TAG = "::" + this.getClass().getSimpleName() + "::";
    }

	/**
	 * Runs again on every config broadcast and resume. It always switches multiplayer invitations
	 * off and reloads the reminder settings.
	 */
	private void applyApplicationConfiguration() {
		CardAppConfig cfg = CardGameApplication.getAppConfig();
		if (cfg == null) {
			return;
		}
		multiplayEnabled = false;
		localNotificationsConfig = cfg.getLocalNotificationsConfig();
		cfg.getCardGameActivityConfig();
	}

	private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyApplicationConfiguration();
			if (interstitialAdReceiver != null) {
				interstitialAdReceiver.updateConfiguration();
			}
		}
	};

	/**
	 * Marks the screen-size flag and runs the update cycle at once, which re-measures the table
	 * and rebuilds the card sizes and decks when the size changed.
	 */
	private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CardGameApplication.setModifiedState(256);
			pendingUpdatesCycle.run();
		}
	};

	private final Runnable pendingUpdatesCycle = () -> runPendingUpdatesCycle();
	private int lastOrientationSetting = -1;

	/**
	 * Reposts itself every 500 ms to refresh the menu buttons while the activity is visible.
	 * restoreMultiplayState starts it, and a pause stops it.
	 */
	private final Runnable halfSecTimer = new Runnable() {
		@Override
		public void run() {
			if (_isPaused) {
				return;
			}
			chooseMenuButtons();
			getHandler().postDelayedUnique(halfSecTimer, 500L);
		}
	};

	private final Runnable secTimer = this::secondTimerTick;
	/**
	 * Reused buffers for the clock and score text, so updateStatusBar builds strings without new
	 * allocations each second.
	 */
	private final StringBuilder mTimeBuilder = new StringBuilder(16);
	private final StringBuilder mScoresBuilder = new StringBuilder(16);

	private final BroadcastReceiver overrideBankReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			overrideBankValue();
		}
	};

	private final BroadcastReceiver statChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (gameFinishDialog != null) {
				gameFinishDialog.setMessage(CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop));
			}
			if (statisticDialog != null) {
				updateStatisticDialog(null, statisticDialog);
			}
		}
	};

	/**
	 * Reacts to multiplayer model events. A normal finish opens the result screen only for
	 * resignation, a claimed win or a draw. A null result, an abnormal finish or a lost peer ends
	 * multiplayer, and every event refreshes the menu buttons.
	 */
	private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!D.MULTIPLAY) {
			    return;
			}
			String event = intent.getStringExtra("event"); 
			switch (event) {
			case "game Finished Normal":
				String result =  controller.getModel().getResultDetails();
                if (result == null) {
                    CardGameActivity.this.terminateMultiplay();
                    break;
                }
				if (result.equals("PlayerResigned")
						|| result.equals("VictoryClaimed")
						|| result.equals("Draw")) {
					showMultiplayResultActivity();
				}
				break;
			case "game Finished Abnormal":
			case "NoPeer":
				terminateMultiplay();
				break;
			}
			chooseMenuButtons();
		}
	};

	/**
	 * Shows the new-game dialog, or retries every second while the activity is paused, because
	 * showNewGameDialog does nothing when paused.
	 */
	private final Runnable showNewGameDialogRunnable = new Runnable() {

		@Override
		public void run() {
			if (!_isPaused) {
				CardGameActivity.this.showNewGameDialog();
			} else {
				getHandler().postDelayed(showNewGameDialogRunnable, 1_000L);
			}
		}
		
	};

	/**
	 * Landing callback of the last atomic move of a forward replay or demo step. It closes the
	 * transaction, advances and saves the counter, and then chooses how to continue. A demo that
	 * reached its target notifies the overlay, replay mode only refreshes the buttons, an animated
	 * tour posts the next step, and otherwise the table cross-fades.
	 */
	private final Runnable cardAnimationEnds = new Runnable() {
		@Override
		public void run() {
			visualMoveTransaction.end();
			gameStates.addToCounter(1);
			updateMoveNumber();
			if (gameStates.isReplayMode()) {
				gameStates.setReplayCounter(gameStates.getCounter());
			}
			saveState();
			updateStatusBar();
			if (gameStates.isDemoMode() && gameStates.isCounterEqualsReplayCounter()) {
				getHandler().postDelayed(() -> {
					if (demoOverlay != null) {
						demoOverlay.onMovesFinished();
					}
				}, 400L);
				return;
			}
			if (gameStates.isReplayMode()) {
				switchReplayButtonsEnabledState();
				return;
			}
			// Removes any queued repeat first, so at most one next-step repeat is pending.
			cardHandler.removeCallbacks(delayedNextButtonRepeat);
			if (gameStates.getIsTourMoveAnimated()) {
				D.MOVE_DURATION = D.DEMO_MOVE_DURATION;
				cardHandler.post(delayedNextButtonRepeat);
			} else {
				getHandler().postDelayed(() -> crossFadeGameTables(), 400L);
			}
		}
	};

	private final Runnable delayedNextButtonRepeat = () -> nextButtonListener();
	private final Runnable delayedPrevButtonRepeat = () -> prevButtonListener();

	/**
	 * Takes back the last compound move, or steps one move back in replay and demo. It undoes the
	 * atomic moves from last to first. The landing of the final card runs postReplayPrevMove,
	 * which updates counters or history for the whole compound move at once.
	 */
	private final Runnable _replayPrevMove = new Runnable() {
		
		@Override
		public void run() {
			if (_autoMoveInProgress || visualMoveTransaction.inProgress()) {
				return;
			}
			// Only reports. The undo still runs even when animations are active.
			AdWhirlUtil.NonFatalError.checkAndReportIf(_animationsCount > 0, "PrevMove during active animation");

			if (D.GDPR_TRIAL_PERIOD && gameStates.isNormalMode()) {
				Toast.makeText(CardGameApplication.getAppContext(), getString(R.string.action_restricted), Toast.LENGTH_LONG).show();
				return;
			}
			// In normal mode undo needs at least two entries in the current move list and a game
			// in progress. Replay and demo never stop here.
			if (isUndoAbsent(false)) {
				Toast.makeText(CardGameActivity.this, getString(R.string.noUndo), Toast.LENGTH_SHORT).show();
				return;
			}
			if (D.MULTIPLAY && controller != null) {
				controller.sendUndoMove(1);
			}
			ArrayList<SolitaireAtomicMove> atomicMoves = null;
			int moveIndex = -1;
			try {
				if (gameStates.getCurrentMovesList().size() < 1) {
					return;
				}
				atomicMoves = gameStates.getPrevMove();
				if (atomicMoves == null) {
					return;
				}
				int count = atomicMoves.size();
				if (count == 0) {
					return;
				}
				visualMoveTransaction.start();
				// In pair games a compound move takes cards from different piles, so the
				// pile-to-pile index arithmetic below does not apply.
				boolean isPairMode = (D.cheopsGame || D.doubletsGame || D.pyramidGame);
				// size of the destination pile before the first card is taken back
				int destPileSize = -1;
				for (moveIndex = count - 1; moveIndex >= 0; moveIndex--) {
					SolitaireAtomicMove m = atomicMoves.get(moveIndex);
					int s = m._sourceDeckIndex;
					boolean facedSource = m._facedSource;
					int d = m._destDeckIndex;
					int destCardIndex = m._destCardIndex;
					SolitaireDeckRef sourceDeck = _allDecks[s];
					SolitaireDeckRef destDeck = _allDecks[d];
					// Pile to pile outside pair mode: the moved run sits on top of the destination
					// pile. For a pile of 10 cards after a 3-card move, index 7 is taken back
					// three times; each move shifts the next card down, so the run returns bottom
					// card first.
					if (sourceDeck != destDeck && sourceDeck._deckType == 3 && destDeck._deckType == 3 && !isPairMode) {
						// Pile size is read once, before any card leaves, so the index stays the
						// same for every atomic move of this compound move.
						if (destPileSize < 0) {
							destPileSize = destDeck._cards.size();
						}
						int cardIndex = destPileSize - count;
						SolitaireCardRef ref = destDeck._cards.get(cardIndex);
						ref.setFacedUp(facedSource, false);
						// moveIndex 0 is undone last, so only its card carries the callback that
						// finishes the whole undo.
						if (moveIndex == 0) {
							ref.executeOnLanding(postReplayPrevMove);
						}
						destDeck.moveCard(cardIndex, sourceDeck, false);
					} else {
						// A stonewall base move to itself is undone by moving the first card to
						// the top size-1 times. With ABCD this gives BCDA, then CDAB, then DABC,
						// which brings the last card back to the front.
						if (D.stonewallGame && sourceDeck == destDeck && sourceDeck._deckType == 1) {
							for (int i = openedBaseDeck._cards.size() - 2; i >= 0; i--) {
								SolitaireCardRef ref = openedBaseDeck._cards.get(0);
								if (moveIndex == 0 && i == 0) {
									ref.executeOnLanding(postReplayPrevMove);
								}
								openedBaseDeck.moveCard(ref, openedBaseDeck, false);
								openedBaseDeck.lineUpCards();
							}
						} else {
							SolitaireCardRef ref = destDeck._cards.get(destCardIndex);
							if (moveIndex == 0) {
								ref.executeOnLanding(postReplayPrevMove);
							}
							// a move within one pile only flips the card
							if (sourceDeck == destDeck) {
								if (moveIndex == 0 && destDeck._deckType == 3
										&& (D.klondikeGame || D.stonewallGame || D.easthavenGame || D.russiancellGame || D.spideretteGame || D.twowaysGame || D.yukonGame)
										&& gameStates.getCurrentMode() != 2) {
									ref.executeOnLanding(this);
								}
								ref.setFacedUp(facedSource, false);
							} else {
								destDeck.moveCard(destCardIndex, sourceDeck, false);
							}
						}
					}
				}
			} catch (Throwable ex) {
				if (!gameStates.isNormalMode()) {
					Toast.makeText(CardGameActivity.this, "Error in solution sequence", Toast.LENGTH_LONG).show();
					exitReplayMode();
				}
				if (atomicMoves != null) {
					AdWhirlUtil.NonFatalError.fabricLog("atomicMoves", "Failure on " + moveIndex + ", size: " + atomicMoves.size() + ". " + atomicMoves.toString());
				}
				collectReportWithDecks("_replayPrevMove failed", ex);
			}
		}
	};

	/**
	 * Runs once after the last card of an undo lands. Normal mode drops the move from history
	 * through undoMove. Replay moves the counter back, and demo moves the replay counter back,
	 * before deciding whether to keep stepping backward.
	 */
	private final Runnable postReplayPrevMove = new Runnable() {
		@Override
		public void run() {
			visualMoveTransaction.end();
			if (!gameStates.isNormalMode()) {
				if (gameStates.isReplayMode()) {
					gameStates.addToCounter(-1);
					gameStates.setReplayCounter(gameStates.getCounter());
				} else if (gameStates.isDemoMode()) {
					gameStates.addToReplayCounter(-1);
				}
				updateMoveNumber();
				saveState();
				updateStatusBar();
				if (gameStates.isDemoMode() && gameStates.isCounterEqualsReplayCounter()) {
					restoreAnimation();
					demoOverlay.onMovesFinished();
					return;
				}
				if (gameStates.isReplayMode()) {
					switchReplayButtonsEnabledState();
					return;
				}
				// Repeats the backward step at demo speed, keeping at most one repeat in the
				// queue.
				cardHandler.removeCallbacks(delayedPrevButtonRepeat);
				D.MOVE_DURATION = D.DEMO_MOVE_DURATION;
				cardHandler.post(delayedPrevButtonRepeat);
			} else {
				undoMove();
			}
		}
	};

    private final Runnable _thenFinishRevert = () -> onRevertLanded();

	/**
	 * Turns the opened base cards face down and moves them back to the base deck, if the game
	 * allows another pass and there is anything to move.
	 */
	void revertBase() {
		if (openedBaseDeck.getTopCard() == null) {
			return;
		}
		if (!isBaseRevertAllowed()) {
			Toast.makeText(CardGameApplication.getAppContext(), R.string.noMoreReverts, Toast.LENGTH_LONG).show();
			return;
		}
		visualMoveTransaction.start();
		playSound(1);
		doRevertStage(true, _thenFinishRevert);
	}

    /**
     * Moves the opened base cards from top to bottom, so the order reverses as when a pile is
     * flipped over. Every time shift is cleared so the cards fly together, and only the card moved
     * last carries endAction.
     */
    private void doRevertStage(boolean clone, Runnable endAction) {
		for (int i = openedBaseDeck._cards.size() - 1; i >= 0; i--) {
			SolitaireCardRef c = openedBaseDeck._cards.get(i);
			c.setAnimationTimeShift(0L);
			if (i == 0) {
				c.executeOnLanding(endAction);
			}
			c.setFacedUp(false);
			openedBaseDeck.moveCard(c, baseDeck);
		}
	}

	private boolean _isActive;
    boolean _isPaused;
    public boolean _canAnimate = true;
    private boolean _scoreLoop = true;
    private boolean _isStatusLineEnabled = true;

	boolean _isBackPresent = true;

	private final Runnable onNewGame = new Runnable() {
		@Override
		public void run() {
			SolitaireLog.d(TAG, "Calling IAD.onNewGame");
			if (interstitialAdReceiver != null && !isAdDisabled()) {
				interstitialAdReceiver.onNewGame();
			}
		}
	};

	private final Runnable onWinGame = new Runnable() {
		@Override
		public void run() {
			SolitaireLog.d(TAG, "Calling IAD.onWinGame");
			if (interstitialAdReceiver != null && !isAdDisabled()) {
				interstitialAdReceiver.onWinGame();
			}
		}
	};

	private final Runnable screenShot = () -> startDance();

    private boolean _isSoundEnabled = true;

	private final Runnable showSolution = new Runnable() {
		@Override
		public void run() {
			if (!userTouchesEnabled()) {
				getHandler().postUnique(showSolution);
			} else  {
				if (CardGameApplication.getSolitaireStat().isGameInProgress()) {
					showSolution();
				}
			}
		}
	};

    /**
     * Charges a base pass once the free passes are used up: dealBy-1 passes are free. With dealBy
     * 3 the third pass and later cost 20 points; with dealBy 1 every pass costs 100. The condition
     * excludes Vegas games with scoring on.
     */
    private void onRevertLanded() {

        if ((!initialGameState.isVegas || !GameStates.normalState._isScoringOn) && GameStates._rotationsCount >= gameStates.getDealBy() - 1) {
            addScores(gameStates.getDealBy() == 1 ? -100 : -20);

        }
        GameStates._rotationsCount++;

        // The pass is stored as its own compound move, so it can be undone and replayed like any
        // other move.
        finaliseMove(false);
        visualMoveTransaction.end();
        if (gameStates.isDemoMode())
            autoHomeMove();
    }

    private void revertStageAgain() {
        doRevertStage(false, _thenFinishRevert);
    }

    /**
     * Finds the deck the dragged run overlaps most. Any accepting deck gets the screen area added
     * to its weight, so it beats every non-accepting deck. With check set, non-accepting decks are
     * never returned, and on equal weight the deck that comes later in _allDecks wins.
     */
    SolitaireDeckRef getDestinationDeck(SolitaireCardRef startingCard, boolean check) {
        int destinationWeight = 0;
        SolitaireCardRef draggingCard = (_draggingCard == null) ? startingCard : _draggingCard;

        SolitaireCardRef topCard = draggingCard._deckRef.getTopCard();
        // The rectangle keeps the size of the top card but starts at the dragged card's position,
        // so it spans the whole run being dragged.
        topCard._imageView.getScreenRect(cardRect);
        if (topCard != draggingCard) {
            AbsoluteLayout.LayoutParams params = draggingCard.getScreenPosition();
            cardRect.left = params.x;
            cardRect.top = params.y;
        }

        // search for most overlapping destination deck
        SolitaireDeckRef destinationDeck = null;
        for (SolitaireDeckRef deck : _allDecks) {
            if (deck._acceptsCards && deck != draggingCard._deckRef) {
                deck.getRect(rectB);

                if (rectResult.setIntersect(cardRect, rectB)) {

                    boolean result = deck.isCardAcceptable(startingCard);
                    int weight = rectResult.width() * rectResult.height();
                    if (result)
                        weight += screenHeight * screenWidth; // accepting decks always outweigh the rest
                    if (destinationWeight <= weight && (!check || result) ) {
                        destinationDeck = deck;
                        destinationWeight = weight;
                    }
                }
            }
        }
        return destinationDeck;
    }

    /**
     * Moves startingCard and every card above it to the chosen destination, scores the move and
     * stores it. Returns false only when no game is in progress; a failed drop puts the cards back
     * in place.
     */
    boolean dropCards(SolitaireCardRef startingCard) {
        if (!checkGameInProgress()) {
            _draggingCard = null;
            return false;
        }

        SolitaireDeckRef sourceDeck = startingCard._deckRef;
        int sourceDeckType = sourceDeck._deckType;

        SolitaireDeckRef destinationDeck = _isClickMode ? _clickDestinationDeck : getDestinationDeck(startingCard, true);
        _draggingCard = null;

        if (destinationDeck != null && sourceDeck != destinationDeck) {

            try {
                // Each moveCard shrinks the source, so the same index walks through the run. A
                // source of 8 cards with start 5 moves indexes 5, 6 and 7 and stops when the size
                // falls back to 5.
                int startCardIndex = sourceDeck._cards.indexOf(startingCard);

                // each moved card shrinks the source deck, so the same index walks through the rest
                do {
                    sourceDeck._cards.get(startCardIndex).setCardState(0);
                    sourceDeck.moveCard(startCardIndex, destinationDeck);
                } while (startCardIndex < sourceDeck._cards.size());
            } catch (Throwable t) {
                collectReportWithDecks("Cards/decks index failure on " + startingCard);
            }

            // Decks of type 1 are not lined up again after losing cards.
            if (sourceDeckType != 1) {
                sourceDeck.lineUpCards();
            }

            finaliseMove(sourceDeckType, destinationDeck._deckType, true);

            if (D.MULTIPLAY && isHaveOutBoardsCards() && prefs.getInt("mpBarState", 0) == 0)
                collapseMultiplayBar();

        } else {
            // A card lifted from a type-1 deck is sent back to its recorded origin, because lining
            // up the deck does not move it there.
            if (sourceDeckType == 1) {
                _takenCard.moveTo(_cardOriginX, _cardOriginY);
            }
            sourceDeck.lineUpCards();
        }

        final int size = sourceDeck._cards.size();
        for (int i = 0; i < size; i++ )
            sourceDeck._cards.get(i).setCardState(0);

        checkForFinishSilently(false);

        return true;
    }

    /**
     * Wraps dropCards in an animation batch, so every card moved by the drop starts its flight
     * together.
     */
    void dropCardsAnimated(SolitaireCardRef startingCard) {
        cardsToAnimate.beforeAnimations();
        dropCards(startingCard);
        cardsToAnimate.afterAnimations(_canAnimate);
    }

    /**
     * Logs an analytics event only when gameStates hands back a bundle for this move and analytics
     * are allowed.
     */
    void incrementUserMoves() {
        Bundle bundle = gameStates.incrementUserMoves();
        if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS && (bundle != null) ) {
            FirebaseAnalytics fa = ((CardGameApplication)getApplication()).getFireBaseAnalytics();
            if (fa != null) {
                fa.setCurrentScreen(this, "GameStates", null);
                addScreenOrientationMetric(bundle);
                fa.logEvent("GameStates", bundle);
            }
        }
    }

    /**
     * Score table by deck type. Vegas gives +5 for type 3 or 1 to type 2, and -5 for type 2 back
     * to type 3. The normal rules give +10 to type 2, +5 from type 1 to type 3, and -15 from type
     * 2 back to type 3.
     */
    void calcScoresOnDrop(int sourceDeckType, int destinationDeckType) {
        if (initialGameState.isVegas && GameStates.normalState._isScoringOn) {
            if (( (sourceDeckType == 3 || sourceDeckType == 1) && destinationDeckType == 2 ))
                addScores(5);
            else if (sourceDeckType == 2 && destinationDeckType == 3)
                addScores(-5);
        } else
        {
            if (( (sourceDeckType == 3 || sourceDeckType == 1) && destinationDeckType == 2 ))
                addScores(10);
            else if (sourceDeckType == 1 && destinationDeckType == 3)
                addScores(5);
            else if (sourceDeckType == 2 && destinationDeckType == 3)
                addScores(-15);
        }
    }

    /**
     * Sends scores only for timed or Vegas games with scoring on. A non-Vegas score outside 0 to
     * 800000 is reset to 0 before being sent.
     */
    private void submitScore() {
        if (D.GOOGLE_GMS && !D.GDPR_GPS_RESTRICTION && _scoreLoop) {
            if ( (GameStates.normalState._isTimedGame || initialGameState.isVegas) && GameStates.normalState._isScoringOn) {

                if ((GameStates._score < 0 || GameStates._score > 800000) && !initialGameState.isVegas)
                    GameStates._score = 0;

                if (!initialGameState.isVegas)
                    scoresToSend = GameStates._score;
                if (CardGameApplication.isSignedIn)
                    sendScoresToGPS();
            }
        }
    }

    /**
     * Returns true when the game is won. With silent set it only reports that. Otherwise it plays
     * the win sequence: bonuses, counters, hi-score, statistics, the delayed win animation and
     * leaderboard submission. It returns false in replay and demo modes, and shows the no-moves
     * dialog when the game is stuck.
     */
    boolean checkForFinishSilently(boolean silent) {
        if (!gameStates.isNormalMode())
            return false;

        // A game already marked as solved counts as finished without running the win sequence
        // again.
        if (!isSendStatDisabled() && CardGameApplication.getSolitaireStat().isGameSolved())
            return true;

        if (!isGameFinishedV2()) {
            // The old game-over dialog is removed before a new one is shown, so at most one is on
            // screen.
            if (checkForNoMoves()) {
                removeDialog(3);
                playSound(7);
                popupDialog(3);
            }
            return false;

        } else if (silent) {
            return true;
        }

        playSound(3);

        boolean hiScoreRulesApplicable = false;

        // time bonus for a finished timed game
        if (GameStates.normalState._isTimedGame && !initialGameState.isVegas && GameStates.normalState.secCount > 0) {

            hiScoreRulesApplicable = true;
            addScores(700000 / GameStates.normalState.secCount);
        }

        // bonus for the difficulty level
        if (initialGameState.presetMode == PresetMode.DIFFICULTY && hiScoreRulesApplicable) {
            addScores((initialGameState.difficultyLevel - 1) * 1000);
        }

        if (!D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY && !D.MULTIPLAY) {
            // Win count is only put into the editor here and written out by the apply below.
            int wonGamesCount = prefs.getInt("queenieWon", 0) + 1;
            editor.putInt("queenieWon", wonGamesCount);
        }


        onWinReqNeed = true;

        // Stored so the next start can read which seed was won last.
        _presetHash = gameStates.getSeed() + 1L;
        _presetHash ^= 0xffffffffc6d96ef8L;

        editor.putLong("queeniepresetHash", _presetHash).apply();

        if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
            FirebaseAnalytics fa = ((CardGameApplication)getApplication()).getFireBaseAnalytics();
            if (fa != null) {
                String deckName = getClass().getSimpleName();
                fa.setCurrentScreen(this, deckName, null);

                Bundle bundle = new Bundle();

                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Game");
                bundle.putString(FirebaseAnalytics.Param.SCORE, Integer.toString(GameStates._score));

                if (!D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY && !D.MULTIPLAY)
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GameWon");
                else
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GameMultiplayWon");

                addScreenOrientationMetric(bundle);
                fa.logEvent(deckName, bundle);
            }
        }

        if (GameStates.normalState._isScoringOn && !initialGameState.isVegas) {
            // Best score is kept per key from calculateScoreStr and written only when beaten.
            hiScore = prefs.getInt(gameStates.calculateScoreStr(), 0);

            if (hiScore < GameStates._score) {
                hiScore = GameStates._score;
                editor.putInt(gameStates.calculateScoreStr(), hiScore).apply();
            }
        }

        updateStatusBar();

        // The recorded move list must match the move counter. A mismatch, or an empty list, is
        // reported as a solution error.
        if (gameStates.getAllMovesListSize() != GameStates._movesCount) {
            gameStates.handleSolutionError("109: " + gameStates.getAllMovesListSize() + " / " + GameStates._movesCount, this);
        }

        if (gameStates.getAllMovesListSize() == 0) {
            gameStates.handleSolutionError("110", this);
        }

        if (!isSendStatDisabled()) {
            SolitaireStat solitaireStat = CardGameApplication.getSolitaireStat();
            solitaireStat.setStateGameSolved(GameStates.normalState._isScoringOn, GameStates._score, hiScore, GameStates._movesCount, GameStates.normalState.secCount, GameStates._bankValueNew, gameStates.encodeSolution(gameStates.exportMoves()), GameStates.normalState.errorSolutionCodes, D.MULTIPLAY);
        }

        // Animations stay off during the win animation; showGameFinish restores them.
        overrideAnimation(false);

        // The win animation starts half a second later, after the last card has landed.
        cardHandler.postDelayed(screenShot, 500L);

        submitScore();

        return true;
    }

    /**
     * Draws the whole root layout into a new bitmap and keeps its canvas, because danceStep draws
     * the falling cards onto this same bitmap. Returns null when the bitmap cannot be created.
     */
    private Bitmap getScreenShot() {
        Bitmap bitmap;

        try {
            bitmap = MyBitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Screenshot create failed", e);
            bitmap = null;
        }

        if (bitmap == null)
            return null;

        canvas = new Canvas(bitmap);
        rootLayout.draw(canvas);

        return bitmap;
    }

    // one step of the bouncing cards animation on game finish
    private void danceStep() {
        if (_isPaused)
            return;

        dancingStep--;

        if (dancingStep <= 0 || !dancing) {
            do {
                // The card that just finished its flight leaves its deck, so the next getTopCard
                // returns a new card.
                if (dancingCard != null)
                    dancingCard._deckRef._cards.remove(dancingCard);

                try {
                    dancingCard = danceDecks[dancingDeck--].getTopCard();
                } catch (Throwable e) {
                    collectReportWithDecks("Cards/decks index failure on dancing");
                    dancingCard = null;
                }

                if (dancingDeck < 0) {
                    if (dancingCard == null) {
                        endDancing();
                        return;
                    }

                    dancingDeck = danceDecksCount - 1;
                }
            } while ( dancingCard == null || !dancing);

            AbsoluteLayout.LayoutParams params = dancingCard.getScreenPosition();

            int dancingWidth = cardWidth;
            int dancingHeight = cardHeight;

            // Steps range over 50..199, so dancingBounces ranges over 2..7.
            dancingStep = random.nextInt(150) + 50;
            dancingRatio = 1.0 / dancingStep;
            dancingBounces = dancingStep / 25;
            // About 36 percent of cards (18000 in 50000) fly right and the rest fly left;
            // left-handed mode swaps this. The target lies a card width past the screen edge, so
            // the card leaves the screen. From x 100 on a 480 px screen with 60 px cards, 440 px
            // over 100 steps gives 4.4 px per step.
            dancingStepX = ((random.nextInt(50000) < 18000 ^ _isLeftHanded) ? (screenWidth + dancingWidth) : -dancingWidth) - params.x;
            dancingStepX *= dancingRatio;

            // Drop height: the distance from the card's start to where its bottom edge meets the
            // bottom of the screen.
            dancingHeightY = (screenHeight - dancingHeight) - params.y;
            dancingX = params.x;
            dancingY = params.y;
            phase = 0;
        }

        // Phase reaches dancingBounces*pi on the last frame, which makes that many bounces. The exp
        // term damps them, so at the end e^-pi, about 0.043, leaves the card within roughly 4% of
        // the drop height above the floor. Phase 0 gives an offset of 0, so the card starts where
        // it lay.
        phase += dancingBounces * 3.1415926 * dancingRatio;
        dancingX += dancingStepX;
        double dancingOffsetY = (1.0 - Math.abs(Math.cos(phase) * Math.exp(-phase / dancingBounces))) * dancingHeightY;

        // Rounded to the nearest pixel. The card is drawn onto the screenshot without erasing, so
        // its earlier positions stay visible as a trail, and only the touched rectangle is
        // redrawn.
        dancingDst.offsetTo((int) (dancingX + 0.5), dancingY + (int) (dancingOffsetY + 0.5));
        dancingCard._imageView.drawFacedUpCardToCanvas(canvas, dancingDst, null);
        danceView.invalidate(dancingDst);

        scheduleDanceStep();

    }

    /**
     * Shows the result dialog, or the multiplayer result screen, only while touches are accepted.
     * It always turns animations back on afterwards.
     */
    private   void showGameFinish() {
        try {
            if (acceptingTouches) {
                if (D.MULTIPLAY)
                    showMultiplayResultActivity();
                else
                    popupDialog(2);
            }
        } catch (OutOfMemoryError oome) {
            MyBitmap.showNoMemoryAlert(this, true);
            AdWhirlUtil.NonFatalError.collectReport(oome);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Game finish dialog creating failed", e);
        }

        restoreAnimation();
    }

    /**
     * Replaces the content view with a screenshot of the table and starts the card animation on
     * it. A tap ends it early. If no screenshot can be made it goes straight to the result dialog.
     * Home decks supply the cards unless the game has none, in which case the dealt piles do.
     */
    private void startDance() {

        if (_isPaused)
            return;

        dancing = true;

        danceView = new ImageView(this);
        danceView.setContentDescription("danceWindow");
        Bitmap bitmap = getScreenShot();

        if (bitmap == null) {
            endDancing();
            getHandler().post( _atGameFinish );
            return;
        }

        danceView.setImageBitmap(bitmap);
        danceView.setOnClickListener(v -> endDanceOnClick(v));

        dancingDst = new Rect(0, 0, cardWidth, cardHeight);

        dancingCard = null;
        // A step count of 0 makes the first danceStep pick a card at once.
        dancingStep = 0;

        danceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        danceView.setKeepScreenOn(true);
        setContentView(danceView);


        if (HOME_DECKS == 0) {
            danceDecksCount = DEALT_DECKS;
            danceDecks = dealtDecks;
        } else {
            danceDecksCount = HOME_DECKS;
            danceDecks = homeDecks;
        }

        dancingDeck = danceDecksCount - 1;

        scheduleDanceStep();
    }

    private void endDanceOnClick(View view) {
        endDancing();
    }

    /**
     * With the delay enabled, frames run every 50 ms, about 20 per second; otherwise each frame is
     * posted as soon as possible.
     */
    private void scheduleDanceStep() {
        if (D.DANCE_DELAY_ENABLE)
            getHandler().postDelayed(MSDance, 50L);
        else
            getHandler().post(MSDance);
    }

    /**
     * Turns a card face up and stores that as a move worth 5 points outside Vegas. In demo mode
     * the automatic moves continue once the card lands.
     */
    void faceUpCard(SolitaireCardRef card) {

        if (gameStates.isDemoMode())
            card.executeOnLanding(this::autoHomeMove);

        playSound(0);
        card.setFacedUp(true);

        finaliseMove(initialGameState.isVegas ? 0 : 5, false);
    }

    /**
     * Sends a card to a home deck and stores the move, worth 10 points or 5 in Vegas.
     */
    void moveCardToHome(final SolitaireDeckRef destination, final SolitaireCardRef card) {
        card._deckRef.moveCard(card, destination);
        playSound(0);

        finaliseMove(initialGameState.isVegas ? 5 : 10, false);
    }

    /**
     * Clears card and deck highlights everywhere except in demo mode. The tap-mode source is
     * always forgotten.
     */
    void resetSelection() {
        if (_allDecks == null)
            return;

        if (gameStates.getCurrentMode() != 2)
            for (SolitaireDeckRef deck : _allDecks) {
                for (SolitaireCardRef card : deck._cards)
                    card.setCardState(0);

                deck.setDeckState(0, _isKeyboardEnabled);
        }

        _clickSourceDeck = null;
    }

    private void selectSourceDeck(final SolitaireDeckRef deck, final int fromIndex, final boolean state) {
        final int size = deck._cards.size();
        for (int i = fromIndex; i < size; i++) {
            deck._cards.get(i).setCardState(state ? 1 : 0);
        }
    }

    /**
     * Handles a finger down or keyboard press on a card. A tap on the empty base placeholder, or
     * on a deck that cannot be dragged, becomes a click. In tap mode it selects or deselects a
     * source and its destinations. Otherwise it records where the card came from so
     * handleFingerMove can start the drag.
     */
    private void handleFingerDown(SolitaireCardRef card) {
        if (card == null || !checkGameInProgress())
            return;

        _draggingCard = null;
        changeDragCardState(false);
        if (card == D.EMPTY_BASE_REF && baseDeck._cards.size() == 0) {
            _dragDisabled = true;
            onEmptyBaseClick();
            return;
        }

        SolitaireDeckRef sourceDeck = card._deckRef;
        if (sourceDeck == null)
            return;

        int sourceDeckType = sourceDeck._deckType;
        _takenCard = sourceDeck.getTopCard();
        if (_takenCard == null)
            return;

        _draggingCard = null;
        // Dragging is off for decks that forbid it, and for a face-down top card on type 0 or type
        // 3 decks, so those touches act as clicks.
        _dragDisabled = (!sourceDeck._dragEnabled) || (!_takenCard._isFacedUp && (sourceDeckType == 0 || sourceDeckType == 3));

        if (_dragDisabled) {
            if (_isClickMode)
                resetSelection();

            // A tap on a type-0 deck runs the game's base click as one animation batch, so all
            // dealt cards fly together.
            if (sourceDeckType == 0) {
                playSound(4);
                cardsToAnimate.beforeAnimations();
                onBaseClick(sourceDeck);
                cardsToAnimate.afterAnimations(_canAnimate);
            } else
                onCardClick(_takenCard);
        } else
            if (_isClickMode) {
                SolitaireDeckRef newSourceDeck = _takenCard._deckRef;

                if (_clickSourceDeck == newSourceDeck) {
                    playSound(0);
                    resetSelection();
                } else {
                    if (_clickSourceDeck != null)
                        selectSourceDeck(_clickSourceDeck, 0, false);
                    _clickSourceDeck = newSourceDeck;

                    // The subclass can extend the selection down the pile through onGetBottomCard.
                    // Every card from that one up is highlighted, and the possible destinations
                    // are marked.
                    SolitaireCardRef bottomCard = onGetBottomCard(_takenCard);
                    int pos = newSourceDeck._cards.indexOf(bottomCard);
                    selectSourceDeck(newSourceDeck, pos, true);
                    playSound(4);

                    SolitaireDeckRef destinationDeck = markAvailableDestinations(newSourceDeck, pos);
                    if (destinationDeck != null && _isClickAutoDrop) { // auto drop on click
                        dropOnClick(destinationDeck);
                    }
                }
            } else {
                // No cards move yet: the drag starts in handleFingerMove only after the finger
                // passes glueThreshold.
                AbsoluteLayout.LayoutParams params = _takenCard._imageView._params;
                _cardOriginX = params.x;
                _cardOriginY = params.y;
                _draggingCard = onGetBottomCard(_takenCard);
            }
    }

    /**
     * Ends a gesture: clears the target highlight, drops a started drag, and clears the card
     * highlights of the source deck unless in demo mode.
     */
    private void handleFingerUp() {
        if (_prevDestinationDeck != null) {
            _prevDestinationDeck.setDeckState(0);
            _prevDestinationDeck = null;
        }

        SolitaireCardRef draggingCard = _draggingCard;
        _draggingCard = null;

        if (_takenCard != null && checkGameInProgress()) {
            _dragDisabled = false;

            if (_dragStarted) {
                changeDragCardState(false);
                // The dragged card is put back for the drop, so getDestinationDeck measures
                // overlap from its current position.
                _draggingCard = draggingCard;
                playSound(0);
                dropCardsAnimated(_takenCard);
            }

            if (_takenCard == null)
                return;

            SolitaireDeckRef sourceDeck = _takenCard._deckRef;
            int size = sourceDeck._cards.size();
            _takenCard = null;

            if (gameStates.isDemoMode())
                return;

            for ( int i = size - 1; i >= 0; i-- )
                sourceDeck._cards.get(i).setCardState(0);
        }
    }

        /**
         * On the first move past the threshold it lifts the run off its deck, stores the grip
         * offset and marks legal destinations. Every move then lines up the lifted cards and
         * updates the target highlight.
         */
        private void handleFingerMove() {
        if (_takenCard != null && _draggingCard != null && (!_dragDisabled) && checkGameInProgress()) {
            SolitaireCardRef draggingCard = _draggingCard;
            AbsoluteLayout.LayoutParams params = draggingCard._imageView._params;
            int currentX = params.x;
            int currentY = params.y;

            SolitaireDeckRef sourceDeck = draggingCard._deckRef;

            if (!_dragStarted) {
                sourceDeck.takeCards(draggingCard);
                playSound(4);
                _dragShiftsX = _clickPointX - currentX;
                _dragShiftsY = _clickPointY - currentY;
                markAvailableDestinations(_draggingCard._deckRef, _draggingCard._deckRef._cards.indexOf(_draggingCard));
                _draggingCard.moveTo(currentX, currentY);
            }

            sourceDeck.lineUpCards(false);

            if (!_dragStarted)
            	changeDragCardState(true);

            handleDragOver();
        }
    }

	/**
	 * Ignored on type-2 decks and without a game in progress. touchState 3 makes the rest of the
	 * gesture only end it, so the double click cannot also start a drag.
	 */
	private void handleDoubleClick() {
		if (_takenCard == null || _takenCard._deckRef._deckType == 2
				|| !CardGameApplication.getSolitaireStat().isGameInProgress()) {
			return;
		}

		touchState = 3;
		int i;
		final SolitaireDeckRef deckRef = _takenCard._deckRef;

		for (i = deckRef._cards.size() - 1; i >= 0; --i) {
			deckRef._cards.get(i).setCardState(0);
		}

		onCardDoubleClick(_takenCard);
		_takenCard = null;
	}

	/**
	 * Marks the lifted cards and the target deck while dragging. _destinationDropIndex is the
	 * index in the source deck of the first card the target would take. Dragging cards 4 to 7 onto
	 * a deck that takes from 6 marks cards 4 and 5 with state 2 and cards 6 and 7 with state 1,
	 * and makes card 6 the taken card.
	 */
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
		// The drop index is clamped to the last card of the run, so get never reads past the end.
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

		// Only normal mode runs automatic moves. In demo mode, when moves remain, the next demo
		// step is asked for after 400 ms.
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

		// A pass already in progress blocks a new first call, so automatic moves never nest.
		if (_autoMoveInProgress) {
			if (singleFirstMove) {
				return;
			}
		}

		if (!_isAutoMoveEnabled && forceAutoPlacement()) {
			_isAutoMoveEnabled = true;
		}

		// With placement off, only the moves are persisted; spider games skip this exit.
		if (!_isAutoPlacementEnabled && !D.spiderwebGame && !D.spideretteGame) {
			gameStates.writeMoves();
			return;
		}

		_autoMoveInProgress = true;

		// with animation enabled the first call only marks the auto move as started
		if (singleFirstMove && _canAnimate) {
			return;
		}

		// Each deck with auto-home enabled is tried in order. With animation on, one flip or one
		// move ends the pass, and the flag stays set. A finish found after a move breaks out so
		// the flag is cleared below.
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
		_autoMoveInProgress = false;
		gameStates.writeMoves();
		updateStatusBar();
	}

	/**
	 * Loads the display and input preferences into fields. It runs in onCreate and again whenever
	 * the preferences flag is set during an update cycle.
	 */
	private void initCustomPreferences() {

		final boolean deviceHasTouch = Utils.isDeviceHasTouch(this);

		_isPowerSaving = prefs.getBoolean("powSave", false);
		// "autoNone" turns off both placement and moves, "autoAll" turns on both, and any other
		// value enables placement only.
		final String automationType = prefs.getString("automationType", "autoAll");
		_isAutoPlacementEnabled = !automationType.equals("autoNone");
		_isAutoMoveEnabled = automationType.equals("autoAll");
		initAnimation();
		freecellSuperMoveEn = prefs.getBoolean("queeniesuperMoves", true) && _canAnimate;
		_scoreLoop = prefs.getBoolean("scoreLoopEnabled", true);
		_isStatusLineEnabled = !_isPowerSaving && prefs.getBoolean("statusLine", true);

		_backKeyFunc = Integer.parseInt(prefs.getString("BackButFun", "0"));

		_isSoundEnabled = !_isPowerSaving && prefs.getBoolean("soundOn", true);
		// Keyboard mode is never on in demo mode. By default it is on only for devices without a
		// touch screen, and it also turns on tap mode and tap highlighting.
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

		// Using the flag as the mask clears it when noDim is false, so an earlier keep-screen-on
		// does not linger.
		getWindow().setFlags(noDim ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		menuOnTap = prefs.getBoolean("menuCl", false);
		// "forceMenuButtonL" value 0 shows the menu button only when menu-on-tap is off and there
		// is no hardware menu key; 1, the default, always shows it; any other value hides it.
		final int forceID = Integer.parseInt(prefs.getString("forceMenuButtonL",
				String.valueOf(1)));

		final boolean hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		if (forceID == 0) {
			menuButtonEnabled = !menuOnTap && !hasPermanentMenuKey;
		} else if (forceID == 1) {
			menuButtonEnabled = true;
		} else {
			menuButtonEnabled = false;
		}

	}

	/**
	 * Reads the per-game settings before a deal. Vegas forces scoring on whatever the preference
	 * says.
	 */
	private void initPreferences() {
		_presetHash = prefs.getLong("queeniepresetHash", 0);

		GameStates.normalState._maxTime = Integer.parseInt(prefs.getString("queeniemaxTime",
				String.valueOf(GameStates.normalState._maxTime)));
		GameStates.normalState._isScoringOn = prefs.getBoolean("queeniescoringOn", true)
				|| initialGameState.isVegas;
		GameStates.normalState._isTimedGame = prefs.getBoolean("queenietimedGame", true);

		prepareLevelStats();
	}

	/**
	 * Difficulty mode needs a ".stat" file for the current draw count and mode, for example
	 * "queenie-3-0.stat". It is unpacked from the assets zip when missing; failure switches the
	 * game to random presets.
	 */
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

	/**
	 * Loads the card images at the current card size. If that fails, small cards (195 px wide or
	 * less) and cardsets 0 and 5 are generated instead. Other cardsets first try the 195x292
	 * images and fall back to generation. A generator result other than its success value shows
	 * the low-memory alert.
	 */
	private void loadCardset() {
		final CardsetProvider.OnCardsReadyListener listener = (width, height, cards) -> {
			CardsParameters.cardsParameters.setCardsDesign(width, height, cards);
			onCardsetInitialized();
			return true;
		};

		final Runnable onNextFailure = () -> new CardsetProvider.CardsetGenerator(this, isPortrait ?
				5 : 0, result -> {
			if (result == 0xFFFFFFFF) {
				onCardsetInitialized();
			} else {
				MyBitmap.showNoMemoryAlert(this, true);
			}
		});

		final Runnable runnable = () -> {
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

		// Paired with finishGuiUpdate in onCardsetInitialized, which every success path calls.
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

	/**
	 * Removes any pending tick before posting, so only one clock tick is ever queued. The clock
	 * runs only in normal mode for timed games.
	 */
	private void processGameTimer() {
		getHandler().removeCallbacks(secTimer);
		if (gameStates.getCurrentMode() == 0
				&& GameStates.normalState._isTimedGame) {
			getHandler().postDelayed(secTimer, 995);
		}
	}

	/**
	 * initAnimation recomputes the preferred setting and durations, and the result is saved before
	 * the forced value is applied, so restoreAnimation returns to the user's choice.
	 */
	private void overrideAnimation(boolean newAnimation) {
		_savedAnimation = initAnimation();
		_canAnimate = newAnimation;
	}

	private void restoreAnimation() {
		_canAnimate = _savedAnimation;
	}

	/**
	 * Animation preference "1" uses the fast durations and "0" turns animation off; the default
	 * "2" and other values use the normal durations. Power saving turns animation off in every
	 * case.
	 */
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

	/**
	 * Counts one second of play. While paused it only reschedules itself. Past the time limit it
	 * shows the time-up dialog and stops. With a 300 second limit the clock turns red with a tick
	 * sound from second 291, and time is up at 301.
	 */
	private void secondTimerTick() {

		if (!_isActive || !checkGameInProgress()) {
			return;
		}

		if (_isPaused) {
			processGameTimer();
			return;
		}

		++GameStates.normalState.secCount;

		if (GameStates.normalState._maxTime != 0
				&& GameStates.normalState.secCount > GameStates.normalState._maxTime) {
			popupDialog(4);
			return;
		} else {
			if (GameStates.normalState._maxTime != 0
					&& GameStates.normalState.secCount > GameStates.normalState._maxTime - 10) {
				timeColor = Color.RED;
				playSound(5);
			} else
				timeColor = _scoreColor;
		}

		// Timed non-Vegas games lose 2 points every tenth second.
		if (GameStates.normalState._isTimedGame && GameStates.normalState.secCount % 10 == 0
				&& !initialGameState.isVegas) {
			addScores(-2);
		}

		updateStatusBar();

		processGameTimer();
	}

	/**
	 * Adds points only when scoring is on. During a Vegas offer window the value is doubled. Vegas
	 * moves score and bank together and both may go negative; other games never fall below 0.
	 */
	void addScores(int value) {
		if (!GameStates.normalState._isScoringOn) {
			return;
		}

		if (initialGameState.isVegas && System.currentTimeMillis() <= prefs.getLong("offerEndTime", 1)) {
			value *= 2;
		}

		GameStates._score += value;

		if (initialGameState.isVegas) {
			GameStates._bankValueNew += value;
		} else {
			if (GameStates._score < 0) {
				GameStates._score = 0;
			}
		}
		updateStatusBar();
	}

	/**
	 * True if any dealt pile reaches more than half a card height below the screen. dropCards uses
	 * it to collapse the multiplayer bar.
	 */
	private boolean isHaveOutBoardsCards() {
		for (int i = 0; i < DEALT_DECKS; ++i) {
			dealtDecks[i].getRect(rectB);
			if (rectB.bottom >= screenHeight + cardHeight * 0.5) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Redraws the clock and score labels. Each label is skipped, by setting its local to null,
	 * when the status line, its setting, normal mode or a valid game is missing. Untimed clocks
	 * count up: 125 seconds shows "2:05" and 3725 shows "1:02:05". A time limit shows the seconds
	 * left, never below 0.
	 */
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
			// Vegas shows score and bank with signs before the dollar: a score of -52 with a bank
			// of 448 reads "-$52 ($448)", and a negative bank turns the text red.
			if (initialGameState.isVegas) {
				if (GameStates._score < 0)
					mScoresBuilder.append('-');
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

	/**
	 * Back is enabled only after the first counter position, and forward until the counter reaches
	 * the end.
	 */
	private void switchReplayButtonsEnabledState() {
		solutionButtonPrev.setEnabled(gameStates.getCounter() > 1);
		solutionButtonNext.setEnabled(!gameStates.isCounterAtEnd());
	}

	/**
	 * Assigns the field as well as returning it, so it also serves as the field's initializer.
	 */
	private ArrayList<SolitaireAtomicMove> createEmptyMoveInProgress() {
		return moveInProgress = new ArrayList<>();
	}

	/**
	 * Stores a finished compound move and then starts a new empty list for the next one. Empty
	 * moves are reported instead of stored. In multiplayer the move is packed as 1 byte plus 6 per
	 * atomic move, so 3 atomic moves take 19 bytes, and sent to the peer.
	 */
	private void saveLastMove(ArrayList<SolitaireAtomicMove> atomicMoves, boolean sendMultiplayMove) {
		if (!checkGameInProgress() || !gameStates.isNormalMode())
			return;

		if (atomicMoves.isEmpty()) {
			gameStates.handleSolutionError("Attempt to write empty move (116)", this);
		} else {
			gameStates.appendCompoundMoveToList(atomicMoves);

			if (sendMultiplayMove && D.MULTIPLAY && controller != null) {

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

	/**
	 * A move longer than 80 atomic steps is reported but still stored.
	 */
	void saveUndo() {
		if (!gameStates.isNormalMode())
			return;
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

	/**
	 * Without forEdit it rewinds the last move in gameStates. With forEdit it rebuilds the table
	 * from the seed and replays the whole list without animation, which is how a saved game is
	 * restored. Either way the decks are lined up and the selections reset.
	 */
	boolean loadUndo(boolean forEdit) {
		if (isUndoAbsent(forEdit))
			return false;
		try {
			if (!forEdit) {
				gameStates.rewindMovesBack(this);
			} else {
				if (gameStates.getCurrentMode() != 2)
					AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.getSeed() != CardGameApplication.getSolitaireStat().getSeed(),
							String.format("Not the same preset in SolitaireState: %s instead of %s.",
									CardGameApplication.getSolitaireStat().getSeed(), gameStates.getSeed()));

				// Reseeding with the game seed repeats the original shuffle exactly, so the
				// replayed moves find their cards where they were.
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
		// Moves are loaded before the state, and the state is not loaded when the moves fail.
		if (gameStates.loadMoves() && gameStates.loadState()) {
			return true;
		}
		return false;
	}

	/**
	 * With 1080x1920 in portrait, kX is 1080/320=3.375 and kY is 1920/480=4. In landscape
	 * 1920x1080 the base axes swap, giving kX 1920/480=4 and kY 1080/320=3.375.
	 */
	private void updateScreenMetrics(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		CardsParameters cardsParameters = CardsParameters.cardsParameters;
		cardsParameters.updateScreenMetrics(width, height);
		isPortrait = cardsParameters.isPortrait();
		final int i = isPortrait ? 0 : 1;
		kX = ((float) screenWidth) / baseResolution[i];
		kY = ((float) screenHeight) / baseResolution[i ^ 1];
	}

	private boolean isGestureNavigation() {
		int method = AdWhirlUtil.getNavigationMethod(this);
		return method >= 2;
	}

	/**
	 * One pass over the pending-change flags: 1 background, 2 cardset, 4 card size, 8 decorations,
	 * 16 card back, 32 decks, 64 preferences, 128 game state, 256 screen size, 512 demo overlay,
	 * 1024 menu. Handlers set flags that are checked later in the same pass, so the order of the
	 * checks matters. It always returns false.
	 */
	private boolean doUpdateThenRepeat() {
		if (CardGameApplication.consumeModifiedState(64)) // preferences
			initCustomPreferences();

		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();
		// The layout is not measured yet, so the screen-size flag is set again and the caller
		// posts another cycle.
		if (width == 0 || height == 0) {
			/* OK, need to run later, wait for measures */
			CardGameApplication.setModifiedState(256); // screen size
			return false;
		}

		if (CardGameApplication.consumeModifiedState(1024)) // menu
			applyMenuAppearance();

		if (CardGameApplication.consumeModifiedState(256)) { // screen size
			if (width != screenWidth || height != screenHeight) {
				boolean prevIsPortrait = isPortrait;
				updateScreenMetrics(width, height);
				initLabels();

				// An orientation change also needs a new background and cardset (3 = 1 + 2). Any
				// size change needs new card sizes and decks (36 = 32 + 4).
				if (prevIsPortrait != isPortrait)
					CardGameApplication.setModifiedState(3); // background and cardset

				CardGameApplication.setModifiedState(36); // card size and decks
			}
		}

		if (CardGameApplication.consumeModifiedState(4)) { // card size
			CardsParameters cardsParameters = CardsParameters.cardsParameters;
			cardsParameters.updateCardsMetrics();
			CardGameApplication.setModifiedState(32); // decks

			if (cardWidth != cardsParameters.getCardWidth()
					|| cardHeight != cardsParameters.getCardHeight()) {
				resizeCardsAndDeckViews();
				// New card dimensions need the cardset and decorations redone (10 = 8 + 2).
				CardGameApplication.setModifiedState(10); // cardset and decorations
			}
		}

		if (CardGameApplication.consumeModifiedState(2)) // cardset
			loadCardset();

		if (CardGameApplication.consumeModifiedState(1)) // background
			rootLayout.updateBackground();

		if (CardGameApplication.consumeModifiedState(32)) { // decks
			// Decks are rebuilt without animation so cards jump to their new places.
			_canAnimate = false;
			createOrReuseDecks();
			restoreAnimation();
			if (demoOverlay != null)
				CardGameApplication.setModifiedState(512); // demo overlay
		}

		if (CardGameApplication.consumeModifiedState(8)) { // decorations
			CardsParameters.cardsParameters.updateCardsDecorations();
			for (SolitaireDeckRef deck : _allDecks)
				deck.updateDeckBitmap();
			CardGameApplication.setModifiedState(16); // card back
		}

		if (CardGameApplication.consumeModifiedState(16)
				&& _isBackPresent)
			initCardsBack();

		if (CardGameApplication.consumeModifiedState(128)) // game state
			initializeGameplay();

		if (CardGameApplication.consumeModifiedState(512)
				&& demoOverlay != null) {
			/* stop replay animations */
			cardHandler.removeCallbacks(delayedNextButtonRepeat);
			cardHandler.removeCallbacks(delayedPrevButtonRepeat);
			demoOverlay.onScreenSizeChanged();
		}

		// Every flag set above is handled later in the same pass, so anything left was not
		// expected. It is reported and dropped.
		int missedModifiers = CardGameApplication.getModifiedState(-1);
		if (missedModifiers != 0) {
			AdWhirlUtil.NonFatalError.collectReport(
					"unexpected non-zero modified state = " + missedModifiers);
			CardGameApplication.consumeModifiedState(-1);
		}
		return false;
	}

	private void applyMenuAppearance() {
		gameMenu.setGripButtonEnlarged(
				prefs.getBoolean("enlargeMenuButton", false));
		gameMenu.setGripButtonEnabled(menuButtonEnabled);
		gameMenu.setLeftHandled(_isLeftHanded);
		gameMenu.setFullScreenSlide(calculateMenuSlideOption());
	}

	/**
	 * The "menuFullScreenSlide" preference: "0" never, "1" always, and "2" or any other value only
	 * under gesture navigation.
	 */
	private boolean calculateMenuSlideOption()  {
		/* never use full-screen slide mode for menu-on-tap */
		if (menuOnTap)
			return false;
		final String USE_ALWAYS_OPTION = "1";
		final String NEVER_USE_OPTION = "0";
		final String ONLY_GESTURE_NAVIGATION_OPTION = "2";

		String pref = prefs.getString("menuFullScreenSlide",
				ONLY_GESTURE_NAVIGATION_OPTION);
		switch (pref) {
		case NEVER_USE_OPTION:
			return false;
		case USE_ALWAYS_OPTION:
			return true;
		case ONLY_GESTURE_NAVIGATION_OPTION:
		default:
			return isGestureNavigation();
		}
	}

	/** Applies pending modifications until none is left, then marks the activity active. */
	private void runPendingUpdatesCycle() {
		DeviceInfoUtils.assertUIThread();
		do {
			boolean wasActive = _isActive;
			boolean noPendingUpdates = CardGameApplication.getModifiedState(-1) == 0;
			// Touches and the active state follow whether anything is pending, and the clock
			// starts only on the change from inactive to active.
			acceptingTouches = noPendingUpdates;
			_isActive = noPendingUpdates;
			if (noPendingUpdates && !wasActive)
				processGameTimer();
			if (_isActive) {
				getHandler().removeCallbacks(pendingUpdatesCycle);
				removeStartProgress();
				return;
			}
		} while (!doUpdateThenRepeat() && CardGameApplication.getModifiedState(-1) == 0);
		getHandler().post(pendingUpdatesCycle);
	}

	/**
	 * Density below 1 forces landscape; otherwise the preference picks the orientation.
	 * setRequestedOrientation is called only for a specific orientation, or to undo one set
	 * earlier, so the default is otherwise left alone.
	 */
	private void applyRotation() {
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (screenDensity < 1) {
			/* force landscape orientation */
			screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		else {
			try {
				int idx = Integer.parseInt(prefs.getString("queeniescreenOrientation", "0"));
				screenOrientation = orientationByRotation[idx];
			} catch (Throwable t) {
				/* already set the screen orientation default value */
			}
		}

		if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				|| lastOrientationSetting != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			setRequestedOrientation(screenOrientation);
			lastOrientationSetting = screenOrientation;
		}
	}

	private void removeStartProgress() {
		if (startProgress != null) {
			rootLayout.removeView(startProgress);
			startProgress = null;
		}
	}

	/**
	 * Builds the layers: the absolute layout that holds the cards, stubs for the upper panel and
	 * the menu, and a centered spinner removed when the first update cycle completes. State saving
	 * is off on every view; the game restores itself from gameStates instead.
	 */
	private MyCoordinatorLayout createRootLayout() {
		MyCoordinatorLayout result = new MyCoordinatorLayout(this);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		result.setSaveEnabled(false);

		mainLayout = new MyAbsoluteLayout(this);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setSaveEnabled(false);
		result.addView(mainLayout);

		upperPanelStub = new ViewStub(this, R.layout.upper_panel);
		upperPanelStub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		upperPanelStub.setSaveEnabled(false);
		result.addView(upperPanelStub);

		menuStub = new ViewStub(this, R.layout.menu_main);
		menuStub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menuStub.setSaveEnabled(false);
		result.addView(menuStub);

		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		startProgress = new ProgressBar(new ContextThemeWrapper(this,
				com.mopub.mobileads.base.R.style.Widget_AppCompat_ProgressBar));
		startProgress.setSaveEnabled(false);
		startProgress.setIndeterminate(true);
		result.addView(startProgress, params);
		return result;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenDensity = getResources().getDisplayMetrics().density;
		// At density 2 this gives 800, a radius of about 28 px.
		glueThreshold = (int) (screenDensity * screenDensity * 200);
		// Called before super.onCreate, so the requested orientation is in place before the window
		// is created. It reads the orientation preference.
		prefs = CardGameApplication.getAppPrefs();
		applyRotation();
		super.onCreate(savedInstanceState);
		rootLayout = createRootLayout();

		setContentView(rootLayout);
		initialGameState.loadParams();
		gameStates = new GameStates(initialGameState);
		prefs = CardGameApplication.getAppPrefs();
		editor = CardGameApplication.getAppPrefsEditor();
		applyApplicationConfiguration();
		SoundManager.initSounds();
		try {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		} catch (Throwable ignored) {}

		// CARDS_COUNT must already be set by the subclass; this only creates the card objects, and
		// each view is added to the layout below.
		allCards = new SolitaireCardRef[CARDS_COUNT];
		for (int i = 0; i < allCards.length; i++)
			allCards[i] = new SolitaireCardRef(this);

		/* screen size, game state, preferences and background */
		CardGameApplication.setModifiedState(449);

		for (SolitaireCardRef c : allCards)
			mainLayout.addView(c._imageView);
		gameMenu = new MenuWithCommunicationTubePanel(this, rootLayout, this);

		LocalBroadcastManager manager = CardGameApplication.getLbm();
		manager.registerReceiver(configChangeReceiver,
				new IntentFilter("com.quameto.solitaires.config.changed"));
		manager.registerReceiver(modelChangeReceiver,
				new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
		manager.registerReceiver(statChangeReceiver,
				new IntentFilter("STAT_STATE_CHANGED"));
		manager.registerReceiver(overrideBankReceiver,
				new IntentFilter("OVERRIDE_BANK_REQUEST"));
		manager.registerReceiver(screenSizeChangedReceiver,
				new IntentFilter("com.quameto.solitaires.ScreenSize.changed"));
		// The preferences flag is cleared here because initCustomPreferences runs right away.
		CardGameApplication.consumeModifiedState(64); // preferences
		initCustomPreferences();
	}

	/** Shows pop-up windows from notifications. */
	private void processExtras() {
		Intent intent = getIntent();
		intent.getStringExtra("invite");
		if (intent.getBooleanExtra("NewGameDialogRequest", false))
			showNewGameDialog();
		if (intent.getBooleanExtra("StartFromNotification", false)) {
			intent.removeExtra("StartFromNotification");
			String option = intent.getStringExtra("Option");
			int index = intent.getIntExtra("Index", 0);
			if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
				CardGameApplication app = (CardGameApplication) getApplication();
				FirebaseAnalytics firebaseAnalytics = app.getFireBaseAnalytics();
				if (firebaseAnalytics != null) {
					String screenClass = getClass().getSimpleName();
					firebaseAnalytics.setCurrentScreen(this, screenClass, null);
					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Game");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "StartedFromNotification");
					params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, Integer.toString(index));
					addScreenOrientationMetric(params);
					firebaseAnalytics.logEvent(screenClass, params);
				}
			}

			if (option != null && option.equals("VegasOffer")) {
				long time = System.currentTimeMillis() + 24 * 3600 * 1000;
				editor.putLong("offerEndTime", time).apply();
			}
			
			newGameDialogShown = false;
		}
	}

	/**
	 * Builds the replay controls. Back and forward repeat while held, and close asks for
	 * confirmation unless the user has turned that question off.
	 */
	private void initSolutionNavigationPanel() {
		AdWhirlUtil.NonFatalError.checkAndReportIf(solutionNavigationPanel != null
				|| solutionButtonPrev != null || solutionButtonNext != null
				|| solutionButtonClose != null);
		solutionNavigationPanel =  LayoutInflater.from(this)
				.inflate(R.layout.buttons_v2, rootLayout, false);
		solutionButtonPrev = solutionNavigationPanel.findViewById(com.mopub.mobileads.base.R.id.prev);
		solutionButtonNext = solutionNavigationPanel.findViewById(com.mopub.mobileads.base.R.id.next);
		solutionButtonClose = solutionNavigationPanel.findViewById(R.id.exit);

		View bg = solutionNavigationPanel.findViewById(R.id.panelBackground);
		bg.setBackgroundDrawable(new SolutionControlsBackground());
		rootLayout.addView(solutionNavigationPanel);
		solutionNavigationPanel.setVisibility(View.VISIBLE);
		// set on-click listeners to the navigation buttons
		solutionButtonPrev.setOnClickListener(v -> prevButtonListener());
		solutionButtonPrev.setOnTouchListener(new AutoRepeatTouchListener());
		solutionButtonNext.setOnClickListener(v -> nextButtonListener());
		solutionButtonNext.setOnTouchListener(new AutoRepeatTouchListener());
		solutionButtonClose.setOnClickListener(v -> {
			if (prefs.getBoolean("queenieexitReplayQuestionDisable",
					false)) {
				exitReplayMode();
			} else {
				popupDialog(8);
			}
		});
		switchReplayButtonsEnabledState();
	}

	private void removeNavigationPanel() {
		AdWhirlUtil.NonFatalError.checkAndReportIf(solutionNavigationPanel == null
				|| solutionButtonPrev == null || solutionButtonNext == null
				|| solutionButtonClose == null);
		rootLayout.removeView(solutionNavigationPanel);
		solutionNavigationPanel = null;
		solutionButtonClose = solutionButtonNext = solutionButtonPrev = null;
	}

	/** Initialize time and score labels on top of the screen. */
	private void initLabels() {
		updateLabelsSize(kX, kY);
		/* update score and time value, best value and labels */
		updateStatusBar();
	}

	/**
	 * The labels live in the upper panel, which may not be inflated yet. They stay null until
	 * prepareMenuIfAbsent inflates it and calls initLabels again.
	 */
	void updateLabelsSize(float kX, float kY) {
		float minScale = Math.min(kX, kY);

		statusTime = rootLayout.findViewById(R.id.timeLabelView);
		scoreValue = rootLayout.findViewById(R.id.scoresLabelView);
		if (statusTime != null)
			statusTime.initLabelView(minScale, R.drawable.ic_status_time);
		if (scoreValue != null)
			scoreValue.initLabelView(minScale, R.drawable.ic_status_score);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Player id, first name and photo come from the last Google account signed in on the
		// device, if any.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account != null) {
			playerID = account.getId();
			playerAlias = account.getGivenName();
			avatarURI = account.getPhotoUrl();
		}
	}

	/**
	 * Order on resume: config, orientation, reminders, launch extras, then the update cycle that
	 * may rebuild the table, then ads, volume and multiplayer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		applyApplicationConfiguration();
		applyRotation();
		putNotification(CardGameApplication.getAppContext(), true);
		processExtras();
		
		_isPaused = false;
		pendingUpdatesCycle.run();

		if (BuildConfig.IsAdware && interstitialAdReceiver != null) {
			resumeAdAdapters();
			if (!isAdDisabled()) {
				interstitialAdReceiver.onStartApp();
			}
		}
		restoreSoundVolume();
		if (D.MULTIPLAY) {
			restoreMultiplayState();
		}
	}

	/**
	 * Ads are off when purchase state is 0, or when billing is absent and the build carries no
	 * ads. It also copies the personal-ad restriction into the trial flag and may show dialog 12.
	 */
	private boolean isAdDisabled() {
		UserPurchasesState userPurchaseState = this.userPurchasesState;
		if (userPurchaseState == null) {
			return !BuildConfig.IsAdware;
		}
		int purchaseState = userPurchaseState.getPurchasesState();
		if (purchaseState == 0) {
			return true;
		}
		D.GDPR_TRIAL_PERIOD = D.GDPR_PERSONAL_AD_RESTRICTION;
		if (!D.GDPR_TRIAL_PERIOD && purchaseState != 3) {
			popupDialog(12);
		}
		return false;
	}

	/**
	 * Game state 103 opens the result screen; otherwise the bar is refreshed, and the half-second
	 * timer is started either way.
	 */
	private void restoreMultiplayState() {
		controller = MultiplayerController.getInstance();
		controller.resumeMultiplayGame();

		if (controller.getModel().getCurrentGameState() == 103) {
			showMultiplayResultActivity();
		} else if (multiplayBar != null) {
			multiplayBar.update(false);
		}
		getHandler().post(halfSecTimer);
	}

	private void saveGameState() {
		if(controller != null){
			controller.saveState();
		}
	}

	/**
	 * Hides every card and empties all decks, because the won table is not used again. It restores
	 * the game layout, runs the win hook, and then shows the result dialog.
	 */
	private void endDancing() {
		if (!dancing)
			return;
		
		for (SolitaireCardRef cardRef : allCards)
			cardRef._imageView.setVisibility(View.GONE);

		silentlyCleanDecks();
		
		if (danceView != null) {
			ViewGroup parent = (ViewGroup)danceView.getParent();
			if (parent != null) {
				parent.removeView(danceView);
				parent.invalidate();
			}
			danceView = null;
		}
		
		if (canvas != null) {
			canvas = null;
		}
		
		dancing = false;
		setContentView(rootLayout);
		if (onWinReqNeed)
			getHandler().postDelayed(onWinGame, 10);
		mainLayout.post(_atGameFinish);
	}

	/**
	 * A gesture cut off by a pause is finished as if the finger had been lifted.
	 */
	private void cancelPendingTouchEvents() {
		if (touchState != 0)
			processUpEvent();
	}

	@Override
	public void onPause() {
		cancelPendingTouchEvents();
		_isPaused = true;
		super.onPause();
	}

	private void disconnectWebSocket() {
		if (controller == null) {
			controller = MultiplayerController.getInstance();
		}
		controller.disconnect();
		controller = null;
	}

	/**
	 * Schedules the inactivity reminder and saves the game, except while a game-state rebuild is
	 * pending, when the table may not hold the real game.
	 */
	@Override
	protected void onStop() {
		try {
			putNotification(CardGameApplication.getAppContext(), false);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("putNotification failed", t);
		}
		newGameDialogShown = false;
		super.onStop();
		_isActive = false;

		/* save only when the game state is not waiting to be reloaded */
		if (CardGameApplication.getModifiedState(128) == 0) {
			saveGameState();
			saveState();
		}

		if (BuildConfig.IsAdware) {
			pauseAdAdapters();
		}
	}

	@Override
	protected final void onDestroy() {
		SoundManager.cleanup();
		if(BuildConfig.IsAdware)
			destroyIAd();

		LocalBroadcastManager manager = CardGameApplication.getLbm();
		try {
			manager.unregisterReceiver(configChangeReceiver);
			manager.unregisterReceiver(modelChangeReceiver);
			manager.unregisterReceiver(statChangeReceiver);
			manager.unregisterReceiver(overrideBankReceiver);
			manager.unregisterReceiver(screenSizeChangedReceiver);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", t);
		}

		super.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private void clearTempRefs() {
		_takenCard = null;
		_draggingCard = null;
		_clickSourceDeck = null;
		_clickDestinationDeck = null;
		_prevDestinationDeck = null;
	}

    /**
     * On resume it cancels any pending reminder and schedules the restart one. On stop it stores a
     * summary of the game for the reminder text and schedules it after the configured days of
     * inactivity.
     */
    private void putNotification(Context context, boolean restart) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        // When the configured flag differs from the stored one, the new value is written. While
        // notifications are off, the method returns before any publisher is created or any
        // notification is cancelled.
        if (localNotificationsConfig != null && localNotificationsConfig.enabled != prefs.getBoolean("localNotificationsConfig", false)) {
            editor.putBoolean("localNotificationsConfig", localNotificationsConfig.enabled);
            if(!localNotificationsConfig.enabled) {
                editor.apply();
                return;
            }
        }
        if (localNotificationsConfig != null && !localNotificationsConfig.enabled)
            return;

        try {
            if (notificationPublisher == null)
                notificationPublisher = new NotificationPublisher(multiplayEnabled);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
            return;
        }

        notificationPublisher.cancelCurrentNotification(context);
        if(restart) {
            notificationPublisher.scheduleNotification(context, true);
            notificationPublisher.storeNotificationTime(CardGameApplication.getAppPrefs().getRawPrefs(), -1L);
        } else {
            editor.putBoolean("Klondike", D.klondikeGame);
            editor.putBoolean("Vegas", D.klondikeGame ? initialGameState.isVegas : initialGameState.pyramidSimple);
            editor.putInt("HiScore", prefs.getInt(gameStates.calculateScoreStr(), 0));
            editor.putInt("BankValue", GameStates.normalState._bankValue);
            // Applied here: the publisher reads these back to pick the reminder's text.
            editor.putInt("Moves", GameStates._movesCount).apply();

            // 604,800,000 ms fits in an int.
            long notificationInterval = 1000*60*60*24*7;
            try {
                // This multiplication is done in long: 86,400,000 ms per day times
                // daysOfInactivity, so a month fits too. If the config is null, the dereference
                // throws, the error is reported, and the 7-day value set above is kept.
                notificationInterval = 1000L * 60 * 60 * 24 * localNotificationsConfig.daysOfInactivity; // 7 days of inactivity as default
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
            }
            notificationPublisher.storeNotificationTime(CardGameApplication.getAppPrefs().getRawPrefs(), System.currentTimeMillis() + notificationInterval, notificationInterval);
            try {
                notificationPublisher.scheduleNotification(context, false);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("Error in Notification Publisher", t);
            }
        }
    }

    /**
     * Moves the keyboard cursor to the next deck by index, wrapping at both ends. With a tap-mode
     * source selected it stops only on highlighted decks. Otherwise it skips empty decks other
     * than the base and stops on draggable ones. Going all the way round ends the search on the
     * start deck.
     */
    private boolean handleDirectionKeyToRight(boolean toRight) {
        if (!_isKeyboardEnabled || gameMenu.isActive())
            return false;

        if(gameStates.isReplayMode()) {
            if(toRight) {
                nextButtonListener();
            } else {
                prevButtonListener();
            }
            return true;
        }

        // Left-handed layouts mirror non-pile decks that support it, so left and right are swapped
        // to keep the cursor moving in the same direction on screen.
        if (_isLeftHanded
                && currentSelectedDeck._deckType != 3
                && currentSelectedDeck.isLeftHandleEnabled()) {
            toRight = !toRight;
        }

        int deckIndex = currentSelectedDeck._index;
        int searchIndex = deckIndex;
        int step = toRight ? 1 : -1;
        for (int deckI = 0; deckI < _allDecks.length; deckI++) {
            if (currentSelectedDeck != _clickSourceDeck) {
                currentSelectedDeck.restoreDeckFilter();
            }
            searchIndex += step;
            if (searchIndex < 0)
                searchIndex = _allDecks.length - 1;
            else if (searchIndex == _allDecks.length)
                searchIndex = 0;

            if (searchIndex == deckIndex) {
                wasteCardsAndUpdateDecksSelections();
                break;
            }

            SolitaireDeckRef targetDeck = _allDecks[searchIndex];
            currentSelectedDeck = targetDeck;
            if (_clickSourceDeck != null) {
                if (targetDeck.getDeckState() == 0) {
                    continue;
                }
                break;
            } else if (targetDeck._cards.size() == 0 && currentSelectedDeck != baseDeck) {
                continue;
            }

            if (currentSelectedDeck._dragEnabled) {
                break;
            }
        }
        if (currentSelectedDeck != _clickSourceDeck) {
            currentSelectedDeck.addDeckSelectionFilter();
        }
        return true;
    }

    /**
     * Picks the nearest deck by squared distance that lies strictly below, or above, the current
     * one, with the same filters as the horizontal search. Moving down when no deck lies below
     * only removes the cursor mark.
     */
    private boolean handleDirectionKeyToDown(boolean toDown) {
        if (!_isKeyboardEnabled || gameStates.isReplayMode())
            return false;

        int x = currentSelectedDeck._originX;
        int y = currentSelectedDeck._originY;
        int minimumDistance = Integer.MAX_VALUE;
        int targetDeck_index = currentSelectedDeck._index;
        boolean isUpperDeckExists = toDown;

        for (int deckI = 0; deckI < _allDecks.length; deckI++) {
            SolitaireDeckRef testDeck = _allDecks[deckI];
            try {
                if (deckI == currentSelectedDeck._index) {
                    continue;
                } else if (_clickSourceDeck != null) {
                    if (testDeck.getDeckState() == 0) {
                        continue;
                    }
                } else if (testDeck._cards.size() == 0 && testDeck != baseDeck || !testDeck._dragEnabled) {
                    continue;
                }
            } catch (Throwable t) {
                collectReportWithDecks("Cards/decks index failure on testDeck:" + testDeck);
            }

            //get distance + check direction
            int tx = testDeck._originX;
            int ty = testDeck._originY;

            int directedDistance_x = (x - tx) * (x - tx);
            int directedDistance_y = (y - ty) * (y - ty);

            int distance = directedDistance_x + directedDistance_y;

            if (ty > y)
                isUpperDeckExists = false;

            boolean isRightDirection = toDown
                    ? (ty > y)
                    : (ty < y);

            if (distance < minimumDistance
                    && isRightDirection) {
                minimumDistance = distance;
                targetDeck_index = deckI;
            }
        }

        if (isUpperDeckExists) {
            currentSelectedDeck.restoreDeckFilter();
            return true;
        }

        if (currentSelectedDeck != _clickSourceDeck) {
            currentSelectedDeck.restoreDeckFilter();
        }

        currentSelectedDeck = _allDecks[targetDeck_index];
        if (currentSelectedDeck != _clickSourceDeck) {
            currentSelectedDeck.addDeckSelectionFilter();
        }

        return true;
    }

    /**
     * Back leaves replay and demo first. Then input must be allowed, and a running win animation
     * ends on any key. After that, back can undo or open the menu, the arrows move the cursor, and
     * Enter acts on the selected deck.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !gameStates.isNormalMode()) {
            onBackPressed();
            return true;
        }

        if (!userTouchesEnabled(true)) return true;

        if (dancing) {
            endDancing();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && _backKeyFunc == 1 && gameStates.isNormalMode()){
            if (visualMoveTransaction.inProgress() || _isInteractionDisabled || dancing)
                return true;

            _replayPrevMove.run();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU
                || (keyCode == KeyEvent.KEYCODE_BACK && _backKeyFunc == 2)) {
            // The menu opens 20 ms later rather than inside the key event.
            getHandler().postDelayed(this::doMenu, 20);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return handleDirectionKeyToRight(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            return handleDirectionKeyToRight(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return handleDirectionKeyToDown(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return handleDirectionKeyToDown(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (!_isKeyboardEnabled) return false;

            if (gameStates.isReplayMode()) {
                exitReplayMode();
                return true;
            }

            if (currentSelectedDeck == null) return false;

            // Enter on an empty base acts like a tap on the empty base placeholder.
            if (currentSelectedDeck == baseDeck && baseDeck._cards.size() == 0) {
                onEmptyBaseClick();
                initSelectedDeck();
                return true;
            } else if (_clickSourceDeck != null
                    && _clickSourceDeck == currentSelectedDeck) {
                if (currentSelectedDeck == openedBaseDeck
                        && openedBaseDeck._cards.size() != 0
                        && D.stonewallGame) {
                    onCardDoubleClick(currentSelectedDeck.getTopCard());
                } else {
                    resetSelection();
                    touchState = 0;
                    currentSelectedDeck.addDeckSelectionFilter();
                }
                return true;
            } else if (_clickSourceDeck != null) {
                for (SolitaireDeckRef deck : _allDecks) {
                    if (currentSelectedDeck == deck) {
                        dropOnClick(deck);
                        touchState = 3;
                        return true;
                    }
                }
            }

            // With no selection, Enter acts like a finger down on the deck's top card.
            try {
                _lastCard = currentSelectedDeck.getTopCard();
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport(t);
                return false;
            }

            handleFingerDown(_lastCard);
            touchState = 1;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A deck accepts the tap only if it has a drop index and it is the deck under the tapped view,
     * either through its card or through a deck-only view.
     */
    private boolean acceptClickDestination(SolitaireDeckRef d) {

        if (d._destinationDropIndex < 0) {
            return false;
        } else {
            if (clickedView._cardRef != null) {
                if (d == clickedView._cardRef._deckRef) {
                    return true;
                }
            } else {
                if (d == clickedView._deckOnlyRef)
                    return true;
            }
        }
        return false;
    }

    /**
     * Drops the tap-mode selection onto dest. The drop index points into the source deck; if it is
     * out of range the source's top card is dropped instead.
     */
    private void dropOnClick(final SolitaireDeckRef dest) {

        if (dest._destinationDropIndex == -1)
            return;

        SolitaireCardRef viewCard;
        try {
            viewCard = _clickSourceDeck._cards.get(dest._destinationDropIndex);
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("dropOnClick unexpected failure", t);
            if (_clickSourceDeck._cards.size() > 0) {
                viewCard = _clickSourceDeck._cards.get(_clickSourceDeck._cards.size() - 1);
            } else {
                return;
            }
        }
        resetSelection();
        _clickDestinationDeck = dest;
        dropCardsAnimated(viewCard);
        playSound(0);
        _clickDestinationDeck = null;
    }

    /**
     * Handles a down event. In tap mode with a source selected, a tap on an accepting deck drops
     * there. A second down on the same card within 500 ms is a double click; a negative difference
     * is rejected as well. Otherwise the touch starts as a finger down.
     */
    private void processDownEvent(MotionEvent event) {
        _clickPointX = (int) (event.getX() + .5f);
        _clickPointY = (int) (event.getY() + .5f);

        if (_isClickMode && _clickSourceDeck != null) {
            for (SolitaireDeckRef deck : _allDecks) {
                if (acceptClickDestination(deck)) {
                    dropOnClick(deck);
                    touchState = 3;
                    return;
                }
            }
        }

        long clickTime = SystemClock.uptimeMillis();
        if (_lastCard != clickedView._cardRef) {
            _lastCard = clickedView._cardRef;
        } else if (clickTime - _lastClickTime < 500
                && clickTime - _lastClickTime >= 0
                && _lastCard != null
                && _lastCard._deckRef != null) {
            if (_isClickMode) {
                resetSelection();
            }
            _takenCard = _lastCard;
            handleDoubleClick();
            return;
        }
        _lastClickTime = clickTime;
        handleFingerDown(_lastCard);
        touchState = 1;
    }

    /**
     * In tap mode any movement ends the gesture. Otherwise movement within glueThreshold, compared
     * as a squared distance, is ignored, and beyond it the drag begins.
     */
    private void processMoveEvent(MotionEvent event) {
        if (_isClickMode) {
            touchState = 3;
        } else {
            int x = (int) (event.getX() + 0.5f);
            int y = (int) (event.getY() + 0.5f);

            if (touchState == 1) {
                int dx = _clickPointX - x;
                int dy = _clickPointY - y;
                if (dx * dx + dy * dy < glueThreshold) {
                    return;
                }
                touchState = 2;
            }
            _dragPointX = x;
            _dragPointY = y;

            handleFingerMove();
        }
    }

    /**
     * Ends a gesture. In drag mode, outside Klondike and spiderweb, a touch released within 500 ms
     * of its down event with no drag counts as a double click. The time is measured from the
     * latest down.
     */
    public void processUpEvent() {
        if (!_isClickMode) {

            if (_isClickHighlight) {
                resetSelection();
            }

            if (!_dragStarted) {
                if (userTouchesEnabled()
                        && _takenCard != null
                        && !D.klondikeGame
                        && !D.spiderwebGame) {
                    long clickTime = SystemClock.uptimeMillis();
                    if (clickTime - _lastClickTime < 500 && clickTime - _lastClickTime >= 0) {
                        _draggingCard = null;
                        handleDoubleClick();
                    }
                }
            }

            handleFingerUp();
        }

        touchState = 0;
        clickedView = null;
    }

    /**
     * Input is refused while paused, during automatic or animated moves, while interaction is
     * disabled or updates are pending, and in replay mode unless told to ignore replay.
     */
    private boolean userTouchesEnabled(boolean ignoreReplayStateAnalyse) {
        return !_isPaused &&
                (gameStates.getCurrentMode() != 1 || ignoreReplayStateAnalyse) &&
                !_autoMoveInProgress &&
                !_isInteractionDisabled &&
                acceptingTouches &&
                !visualMoveTransaction.inProgress();
    }

    private boolean userTouchesEnabled() {
        return userTouchesEnabled(false);
    }

    /**
     * Gesture state machine. A down on a card or deck starts a gesture, and a down elsewhere
     * closes or opens the menu. Moves go on only in states 1 and 2. Any other down, up, cancel or
     * move ends the gesture through processUpEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!acceptingTouches) return true;

        int action = event.getAction();
        if (touchState == 0 && action == MotionEvent.ACTION_DOWN && userTouchesEnabled()) {
            if (clickedView != null) {
                gameMenu.hide();
                processDownEvent(event);
            } else {
                if (gameMenu.isActive()) {
                    gameMenu.hide();
                } else if (menuOnTap) {
                    doMenu();
                }
            }
            return true;
        } else if ((touchState == 1 || touchState == 2) && action == MotionEvent.ACTION_MOVE) {
            processMoveEvent(event);
            return true;
        } else if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_MOVE) {
            processUpEvent();
            return true;
        }

        return super.onTouchEvent(event);
    }

    private void startPrefs() {
        Intent intent = new Intent(this, SettingsActivityV2.class);
        startActivityForResult(intent, 15083);
    }

    private void removeMenu() {
        gameMenu.setEnabled(false);
    }

    /**
     * The menu opens only in normal mode.
     */
    private void doMenu() {
        if (gameStates.getCurrentMode() == 0 && isMenuAllowedToShow()) {
            if (!gameMenu.isEnabled()) {
                gameMenu.setEnabled(true);
            }
            gameMenu.toggle();
        }
    }

    /**
     * Has a side effect: a running win animation ends here, and the menu stays closed for this
     * request.
     */
    private boolean isMenuAllowedToShow() {
        if (_autoMoveInProgress || _isInteractionDisabled) {
            return false;
        }
        if (dancing) {
            endDancing();
            return false;
        }
        return true;
    }

    /**
     * Dims the table until the started screen returns; onActivityResult removes the tint.
     */
    public void startActivityActionFromMenu(final Runnable action) {
        playSound(5);
        mainLayout.setBackgroundColor(0xb0000000);
        gameMenu.hideAndThen(action);
    }

    @Override
    public void onBackPressed() {
        if (gameMenu.isActive()) {
            gameMenu.hide();
        } else {
            super.onBackPressed();
        }
    }

    public void onFirstButtonClick(View view) {
        startActivityActionFromMenu(() -> {
            if (!D.MULTIPLAY) {
                showNewGameDialog();
            } else {
                if (controller.getModel().getCurrentGameState() == 103) {
                    showMultiplayResultActivity();
                }
                terminateMultiplay();
            }
        });
    }

    public void onSecondButtonClick(View view) {
        if (_isInteractionDisabled || dancing) return;
        playSound(5);
        if (isMenuAllowedToShow()) {
            _replayPrevMove.run();
        }
    }

    public void onThirdButtonClick(View view) {
        playSound(5);
        gameMenu.hide();
        showHints();
    }

    public void onFourthButtonClick(View view) {
        startActivityActionFromMenu(this::startPrefs);
    }

    public void onFifthButtonClick(View view) {
        playSound(5);
        // Ratings are refreshed on a separate thread while the menu closes.
        new Thread(() -> CardGameApplication.getSolitaireStat().updateRatings()).start();
        gameMenu.hideAndThen(() -> popupDialog(6));
    }

    public void onSixthButtonClick(View view) {
        if (D.GDPR_IGC_RESTRICTION) {
            playSound(5);
            gameMenu.hide();
            popupDialog(11);
        } else {
            startActivityActionFromMenu(this::openStatisticScreen);
        }
    }

    public void onExitButtonClick(View view) {
        if (userTouchesEnabled()) {
            finishAffinity();
        }
    }

    /**
     * Opens the online statistics page in the in-app browser. The player id is added only when not
     * empty, and the alias only when known from the signed-in account.
     */
    private void openStatisticScreen() {
        Uri.Builder builder = Uri.parse("https://cardgames.example/viewStat/?").buildUpon();
        String playerId = CardGameApplication.getSolitaireStat().getPlayerID();
        if (playerId != null && !playerId.isEmpty()) {
            builder = builder.appendQueryParameter("player_id", playerId)
                    .appendQueryParameter("player_domain", "2");
        }
        if (playerAlias != null) {
            builder = builder.appendQueryParameter("player_alias", playerAlias);
        }
        builder = builder.appendQueryParameter("lang", getResources().getConfiguration().locale.getISO3Language())
                .appendQueryParameter("device_id", DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext()))
                .appendQueryParameter("game", getGameNameForStat());

        builder.build();
        Intent intent = new Intent(this, Browser.class);
        intent.putExtra("title", R.string.statistic);
        intent.putExtra("url",  builder.toString());
        startActivityForResult(intent, 65261);
    }

    /**
     * Shows the hint dialog at the stored index. An index pointing at a null entry, or past the
     * end, is caught and reset to 1.
     */
    private void showHints() {
        if (hints == null) {
            hints = new String[]{
                    null,
                    getString(R.string.hint1),
                    D.klondikeGame ? getString(R.string.hint2) : getString(R.string.hint6),
                    getString(R.string.hint3),
                    getString(R.string.hint4),
                    getString(R.string.hint5),
                    getString(R.string.hint6),
                    getString(R.string.hint7),
                    getString(R.string.hint8),
                    getString(R.string.hint9),
                    getString(R.string.hint10),
                    null
            };
        }

        try {
            if (!hints[prefs.getInt("hint_v46", 1)].isEmpty()) {
                popupDialog(5);
            }
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("showHints failure", t);
            editor.putInt("hint_v46", 1).apply();
        }
    }

    /**
     * Request 15085 returns from sharing and opens the new-game dialog. Request 15084 is the
     * new-game dialog: result 15086 deals a new game, rebuilding decks when the draw count
     * changed, and 15085 restarts. Any other result keeps a valid game or else re-deals. Flag 128
     * makes the next update cycle act on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mainLayout.setBackgroundDrawable(null);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 15085) {
            getHandler().post(showNewGameDialogRunnable);
        } else if (requestCode == 15084) {
            newGameDialogShown = false;
            int prevDealBy = initialGameState.dealBy;
            initialGameState.loadParams();
            if (resultCode == 15086) {
                if (prevDealBy != initialGameState.dealBy) {
                    CardGameApplication.setModifiedState(32);
                }
                newGameOrdered = true;
                onNewGameRequest();
            } else if (resultCode == 15085) {
                restartOrdered = true;
            } else if (resultCode == 15087) {
                throw new IllegalStateException("Unsupported legacy code");
            } else {
                if (CardGameApplication.getSolitaireStat().isGameValid()) return;
            }
            CardGameApplication.setModifiedState(128);
        } else if (requestCode == 15088) {
            throw new IllegalStateException("Unsupported legacy code");
        } else if (requestCode == 15089) {
            throw new IllegalStateException("Unsupported legacy code");
        }
    }

    private void setMultiplayDealFinishingState() {
        CardGameApplication.getSolitaireStat().setMultiplayDealFinishingState();
    }

    private void onNewGameRequest() {
        getHandler().postDelayed(onNewGame, 10);
    }

    private void terminateMultiplay() {
        runOnUiThread(this::endMultiplayMode);
    }

    /**
     * Fills either a builder or a shown dialog with the current statistics. It adds the solution
     * button only when a solution string exists.
     */
    private void updateStatisticDialog(final MyAlertDialogBuilder builder, final AlertDialog dialog) {
        String buffer = CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop);

        final boolean solutionPresent = !CardGameApplication.getSolitaireStat().getSolutionString().isEmpty();
        String solutionLabel = null;
        DialogInterface.OnClickListener solutionListener = null;

        if (solutionPresent) {
            solutionLabel = getString(R.string.solution);
            solutionListener = (dialogInterface, which) -> {
                if (D.MULTIPLAY)
                    endMultiplayMode();

                getHandler().postUnique(showSolution);
            };
        }

        if (builder != null) {
            builder.setMessage(buffer);
            if (solutionPresent)
                builder.setNeutralButton(solutionLabel, solutionListener);
        }

        if (dialog != null) {
            dialog.setMessage(buffer);
            if (solutionPresent)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, solutionLabel,
                        solutionListener);
        }

    }

    /**
     * A value of 0 means no override is pending; otherwise it is applied once and cleared.
     */
    private void overrideBankValue() {
        int overrideBankValue = CardGameApplication.getSolitaireStat().getOverrideBankValue();
        if (overrideBankValue == 0)
            return;

        gameStates.overrideBankValue(overrideBankValue);
        CardGameApplication.getSolitaireStat().clearOverrideBankValue();
    }

    private void showMultiplayResultActivity() {
        controller = MultiplayerController.getInstance();
        controller.getModel().setDoNotDestroyAD(true);

        Intent i = new Intent(this, MultiplayFinish.class);
        startActivityForResult(i, 15089);
    }

    private void showMultiplayBar() {
        if (CardGameApplication.isSignedIn)
            showMultiplayBar(-1);
    }

    /**
     * Index -1 appends the bar without animation; any other index puts it back at that child
     * position with a fade. A tap toggles collapsed and stores "mpBarState" (1 collapsed, 2
     * expanded). While the state is still 0, dropCards collapses the bar when piles run off
     * screen.
     */
    private void showMultiplayBar(int pos) {
        initContestantGhosts();

        multiplayBar = new MultiplayBar(this, multiplayBarCollapsed, MAX_SCORES);
        multiplayBar.setOnClickListener(view -> {
            if (multiplayBarCollapsed)
                expandMultiplayBar();
            else
                collapseMultiplayBar();
            editor.putInt("mpBarState", multiplayBarCollapsed ? 1 : 2).apply();
        });

        if (multiplayBar.getParent() != null)
            mainLayout.removeView(multiplayBar);

        FrameLayout.LayoutParams paramsAlb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);

        multiplayBar.setVisibility(View.VISIBLE);
        updateMPScoresBar(false);
        if (pos == -1) {
            mainLayout.addView(multiplayBar, paramsAlb);
            updateMPScoresBar(false);
        } else {
            mainLayout.addView(multiplayBar, pos, paramsAlb);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            animation.setDuration(D.MOVE_DURATION);
            multiplayBar.startAnimation(animation);
        }

        applyVerticalDecksOffset();
        multiplayBar.bringToFront();
        multiplayBar.update(pos != -1);
    }

    private void expandMultiplayBar() {
        if (multiplayBarCollapsed && multiplayBar != null) {
            multiplayBarCollapsed = false;
            animatedChangeMultiplayBar();
        }
    }

    private void collapseMultiplayBar() {
        if (!multiplayBarCollapsed && multiplayBar != null) {
            multiplayBarCollapsed = true;
            animatedChangeMultiplayBar();
        }
    }

    private void initContestantGhosts() {
        controller.getModel().setContestantGhosts(new SolitaireCardRef[HOME_DECKS]);
    }

    /**
     * Rebuilds the bar with its new collapsed state at the same child index, after stopping the
     * old bar's timers.
     */
    private void animatedChangeMultiplayBar() {
        if (multiplayBar == null)
            return;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setDuration(D.MOVE_DURATION);
        multiplayBar.startAnimation(animation);

        int pos = mainLayout.indexOfChild(multiplayBar);
        mainLayout.removeView(multiplayBar);
        multiplayBar.removeMpTimers();

        showMultiplayBar(pos);
    }

    /**
     * Pushes decks below the multiplayer bar. In portrait it also clears 1.1 times the status bar
     * height, so a 24 px bar gives 26 px. Klondike piles with a draw count of 3 move down a
     * further 2 face-up shifts, so a 30 px shift adds 60.
     */
    void applyVerticalDecksOffset() {
        int topOffset = 0;
        if (multiplayBar != null) {
            multiplayBar.measure(0, 0);
            multiplayBar.bringToFront();
            topOffset = multiplayBar.getMeasuredHeight();
        }

        // Offset for decks of type 3; may include the dealt-cards shift
        int rowDeckOffset = topOffset;
        if (isPortrait) {
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                topOffset += (int) (getResources().getDimensionPixelSize(resourceId) * 1.1f);

            rowDeckOffset = topOffset;
            int dealBy = gameStates.getDealBy();
            if (dealBy >= 2 && D.klondikeGame)
                rowDeckOffset += (int) ((dealBy - 1) * dealtDecks[0]._shiftFacedY + 0.5f);
        }

        for (SolitaireDeckRef ref : _allDecks) {
            ref.setYOffset(ref._deckType == 3 ? rowDeckOffset : topOffset);
        }
    }

    private void hideMultiplayBar() {
        if (multiplayBar == null)
            return;

        multiplayBar.unregisterReciever();
        mainLayout.removeView(multiplayBar);
        multiplayBar = null;

        applyVerticalDecksOffset();
    }

    /**
     * Opens the new-game screen unless paused or already showing. Vegas games submit their score
     * every time this is asked for, and the menu is disabled when no game is in progress.
     */
    private void showNewGameDialog() {
        if (_isPaused)
            return;

        if (initialGameState.isVegas)
            submitScore();

        if (newGameDialogShown)
            return;

        newGameDialogShown = true;

        if (!CardGameApplication.getSolitaireStat().isGameInProgress())
            removeMenu();

        Intent intent = new Intent(this, NewGameV3Dialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("curScore", GameStates._score);
        intent.putExtra("multien", multiplayEnabled);
        startActivityForResult(intent, 15084);

        if (D.disableActivityTransitions)
            overridePendingTransition(0, 0);
    }

    void confirmGameFinished() {
        removeGameFinishedDialog();
        if (!isSendStatDisabled())
            CardGameApplication.getSolitaireStat().setStateNotInitialized();

        showNewGameDialog();
    }

    /**
     * Builds and shows dialog id: 2 game finished, 3 no moves left, 4 time up, 5 hint, 6
     * statistics, 8 leave replay, 10 resign, 11 action restricted, 12 order verification. Other
     * ids show nothing.
     */
    void popupDialog(int id) {
        AlertDialog dialog = null;

        switch (id) {
            case 11: { // action restricted
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.action_restricted_short);
                builder.setPositiveButton(R.string.okBut, null);
                dialog = builder.create();
                break;
            }

            case 5: { // hints
                if (hints == null)
                    return;
                hintIndex = prefs.getInt("hint_v46", 1);

                try {
                    final String hint = hints[hintIndex];
                    // The following entry decides where the hints continue. Null or empty wraps
                    // back to 1; otherwise the stored index moves on.
                    final String next = hints[hintIndex + 1];

                    AlertDialog.Builder builder = new MyAlertDialogBuilder(this, "queeniehintsDisabled_v46");
                    builder.setMessage(hint);
                    builder.setTitle(R.string.doYouKnow);
                    builder.setNegativeButton(R.string.close, (dialogInterface, which) -> {
                        removeDialog(5);
                        if (next == null || next.isEmpty()) {
                            editor.putInt("hint_v46", 1).apply();
                        } else {
                            editor.putInt("hint_v46", ++hintIndex).apply();
                        }
                    });
                    builder.setPositiveButton(R.string.butNext, (dialogInterface, which) -> {
                        removeDialog(5);
                        if (next == null || next.isEmpty()) {
                            editor.putInt("hint_v46", 1).apply();
                        } else {
                            editor.putInt("hint_v46", ++hintIndex).apply();
                            popupDialog(5);
                        }
                    });
                    dialog = builder.create();
                } catch (Throwable th) {
                    AdWhirlUtil.NonFatalError.collectReport("showHints failure", th);
                    editor.putInt("hint_v46", 1).apply();
                    return;
                }
                break;
            }

            case 3: { // game over
                if (homeDecks == null)
                    return;
                int cardsHome = 0;
                for (SolitaireDeckRef homeDeck : homeDecks)
                    cardsHome += homeDeck._cards.size();

                // Cards left outside the home decks, for example 52 minus 40 at home gives 12.
                String buffer = String.format(getString(R.string.gameOver), (CARDS_COUNT - cardsHome));
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);

                builder.setPositiveButton(R.string.new_g,
                        (dialogInterface, which) -> {
                            if (!isSendStatDisabled())
                                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                            showNewGameDialog();
                        });
                builder.setNegativeButton(getString(R.string.undo), null);
                builder.setMessage(buffer);

                dialog = builder.create();
                break;
            }

            case 6: { // statistic
                MyAlertDialogBuilder builder = new MyAlertDialogBuilder(this, null);
                builder.setTitle(R.string.statistic);
                builder.setNegativeButton(R.string.rules, (dialogInterface, which) -> Browser.showHelp(this));
                builder.setPositiveButton(R.string.okBut, null);
                // Replaced by updateStatisticDialog when a solution is present
                builder.setNeutralButton(R.string.solution, (dialogInterface, which) -> Toast.makeText(this, R.string.noSolutionPresent,
                        Toast.LENGTH_LONG).show());

                updateStatisticDialog(builder, null);
                dialog = builder.create();
                statisticDialog = dialog;

                break;
            }

            case 4: { // time up
                if (homeDecks == null)
                    return;
                int cardsHome = 0;
                for (SolitaireDeckRef homeDeck : homeDecks)
                    cardsHome += homeDeck._cards.size();

                String buffer = String.format(getString(R.string.timeUp) + " ", CARDS_COUNT - cardsHome);

                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setMessage(buffer);
                builder.setPositiveButton(R.string.new_g,
                        (dialogInterface, which) -> {
                            if (!isSendStatDisabled())
                                CardGameApplication.getSolitaireStat().setStateNotInitialized();
                            showNewGameDialog();
                        }
                );

                dialog = builder.create();
                break;
            }

            case 10: { // resign confirmation
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);

                builder.setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                    removeDialog(10);
                    if (controller != null) {
                        controller.sendGameFinish(true);
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.setMessage(R.string.resign_confirm);
                dialog = builder.create();
                break;
            }

            case 12: { // order verification problem
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setPositiveButton(R.string.okBut, (dialogInterface, which) -> {
                    if (userPurchasesState != null) {
                        userPurchasesState.removeLocalCache();
                    }
                    removeDialog(12);
                });
                builder.setMessage(R.string.orderVerifyProblem);
                dialog = builder.create();
                break;
            }

            case 8: { // exit replay question
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, "queenieexitReplayQuestionDisable");
                builder.setMessage(R.string.exitReplay);
                builder.setNegativeButton(R.string.no, null);
                builder.setPositiveButton(R.string.yes, (dialogInterface, which) -> exitReplayMode());

                dialog = builder.create();
                break;
            }

            case 2: { // game finished, with share
                AlertDialog.Builder builder = new MyAlertDialogBuilder(this, null);
                builder.setPositiveButton(R.string.okBut, (dialogInterface, which) -> confirmGameFinished());
                builder.setNeutralButton(getString(R.string.share), (dialogInterface, which) -> {
                    removeGameFinishedDialog();
                    sendShare();
                });
                builder.setOnCancelListener(dialogInterface -> confirmGameFinished());
                builder.setMessage(CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop));

                dialog = builder.create();
                gameFinishDialog = dialog;
                break;
            }
        }

        if (dialog != null)
            dialog.show();
    }

    /**
     * Returns an empty string when the label cannot be read.
     */
    private String getAppLabel() {
        PackageManager packageManager = getPackageManager();
        try {
            ComponentName componentName = getComponentName();
            return packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager).toString();
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport(th);
            return "";
        }
    }

    private String compileShareString() {
        DateFormat format = DateFormat.getDateTimeInstance();
        Calendar calendar = Calendar.getInstance();
        return format.format(calendar.getTime()) + "\n" +
                CardGameApplication.getSolitaireStat().getScoresString(getString(R.string.shareStr), getAppLabel()) +
                CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop) +
                "\n\n" + "http://share.example/facebook?id=" + getPackageName();
    }

    private void removeGameFinishedDialog() {
        removeDialog(2);
        gameFinishDialog = null;
    }

    /**
     * Leaves multiplayer: marks a running deal as finishing in single player, disconnects, removes
     * the bar, and reloads the timed-game setting from preferences.
     */
    private void endMultiplayMode() {
        if (D.MULTIPLAY)
            setMultiplayDealFinishingState();

        D.MULTIPLAY = false;
        disconnectWebSocket();
        hideMultiplayBar();
        GameStates.normalState._isTimedGame = prefs.getBoolean("queenietimedGame", true);
    }

    void showSolution() {
        if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
            FirebaseAnalytics fireBaseAnalytics = ((CardGameApplication) getApplication()).getFireBaseAnalytics();
            if (fireBaseAnalytics != null) {
                String className = this.getClass().getSimpleName();
                fireBaseAnalytics.setCurrentScreen(this, className, null);
                final Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Game");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GameReplay");
                addScreenOrientationMetric(bundle);
                fireBaseAnalytics.logEvent(className, bundle);
            }
        }
        replay();
    }

    private void addScreenOrientationMetric(Bundle bundle) {
        bundle.putString("screen_orientation", isPortrait ? "portrait" : "landscape");
    }

    /**
     * Enters replay mode and restores the current game's table. If the mode switch fails it
     * returns to normal play.
     */
    private void replay() {
        // mode 1: replay
        boolean transactionResult = gameStates.switchMode(1);
        if (!transactionResult) {
            exitReplayMode();
            return;
        }
        dealCardsRestoreCurrentGame();
        switchReplayButtonsEnabledState();
    }

    /**
     * Saves the game, then enters demo mode. If the switch fails it records the demo as shown so
     * startup does not try it again. fromBegin resets the move states. The overlay is created once
     * and controls input through acceptingTouches.
     */
    private void showDemo(final boolean fromBegin) {
        SolitaireLog.d(TAG, "ShowDemo()");

        saveState();

        // mode 2: demo
        boolean transactionResult = gameStates.switchMode(2);
        if (!transactionResult) {
            editor.putInt("demo_already_shown", 1);
            editor.apply();
            exitReplayMode();
            return;
        }

        if (fromBegin)
            gameStates.initGameStates();

        if (demoOverlay == null) {
            demoOverlay = new DemoOverlay(this, rootLayout, _allDecks, gameStates);
            demoOverlay.setOnBlockInteractionsListener(aBoolean -> acceptingTouches = !aBoolean);
            demoOverlay.setOnAnimatedFFListener(this::nextButtonListener);
            demoOverlay.setOnAnimatedRewindBackListener(this::prevButtonListener);
            demoOverlay.setOnExitReplayModeListener(this::exitReplayMode);
            demoOverlay.setOnQuickChangeTableListener(this::crossFadeGameTables);
        }

        dealCardsRestoreCurrentGame();
        demoOverlay.go();
        updateStatusBar();
        updateMoveNumber();
    }

    /**
     * Sets up the controls for the current mode: normal play gets the menu back and drops the
     * replay panel, replay gets the panel, and demo hides the menu.
     */
    private void updateUI() {
        switch (gameStates.getCurrentMode()) {
            case 0: // normal
                if (!gameMenu.isEnabled())
                    gameMenu.setEnabled(true);
                if (solutionNavigationPanel != null) {
                    removeNavigationPanel();
                }
                prepareMenuIfAbsent();
                timeColor = _scoreColor;
                break;
            case 1: // replay
                if (solutionNavigationPanel == null)
                    initSolutionNavigationPanel();

                // hide menu
                removeMenu();
                break;
            case 2: // demo
                // hide menu
                removeMenu();
                break;
            default:
                break;
        }

    }

    /**
     * Inflates the menu a second later. The inflated state is checked again when the delayed task
     * runs, so inflation happens once.
     */
    void prepareMenuIfAbsent() {
        if (gameMenu.isNotInflated()) {
            getHandler().postDelayedUnique(() -> {
                if (gameMenu.isNotInflated()) {
                    gameMenu.inflateMenu(upperPanelStub, menuStub);
                    applyMenuAppearance();
                    initLabels();
                }
            }, 1000);
        }
    }

    /**
     * Never used in normal mode, where the call is reported and ignored. At the end of the list
     * the demo overlay is told the moves are done.
     */
    private void nextButtonListener() {
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.isNormalMode()))
            return;

        if (visualMoveTransaction.inProgress())
            return;

        if (!gameStates.isCounterAtEnd()) {
            interactiveReplayMoveFromList(true);
        } else if (demoOverlay != null) {
            demoOverlay.onMovesFinished();
        }
    }

    private void prevButtonListener() {
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.isNormalMode()))
            return;

        if (visualMoveTransaction.inProgress())
            return;

        if (gameStates.isNotFirstMove())
            _replayPrevMove.run();
        else if (demoOverlay != null) {
            demoOverlay.onMovesFinished();
        }
    }

    /**
     * Switches the table to the current counter position without animating the moves. Without a
     * screenshot the table fades out, is rebuilt and fades in. With one, the snapshot covers the
     * rebuilt table and fades away.
     */
    private void crossFadeGameTables() {
        Bitmap bmp = getScreenShot();
        if (null == bmp) {
            mainLayout.animate().setDuration(800).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainLayout.setVisibility(View.GONE);
                    dealCardsRestoreCurrentGame();
                    updateMoveNumber();
                    if (demoOverlay != null)
                        demoOverlay.onMovesFinished();
                    mainLayout.animate().setDuration(800).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mainLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } else {
            mainLayout.setLayoutTransition(null);
            final ImageView imgFadingTable = new ImageView(this);
            imgFadingTable.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgFadingTable.setImageBitmap(bmp);
            ViewGroup parentLayout = (ViewGroup) mainLayout.getParent();
            mainLayout.setLayoutAnimation(null);

            //show old and hidden layers

            mainLayout.setVisibility(View.INVISIBLE);
            parentLayout.addView(imgFadingTable);
            dealCardsRestoreCurrentGame();
            if (demoOverlay != null)
                demoOverlay.onMovesFinished();
            mainLayout.setVisibility(View.VISIBLE);
            updateMoveNumber();

            imgFadingTable.bringToFront();
            imgFadingTable.animate().setDuration(800).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    imgFadingTable.setImageBitmap(null);
                    parentLayout.removeView(imgFadingTable);
                }
            });
        }
    }

    // returns true from this method does not smth bad happens
    private boolean nonInteractiveReplayMovesFromList() {
        // Replays stored moves from counter 1 without animation until the end or the replay
        // counter. A move inside one deck is a flip, except on a stonewall type-1 deck. A missing
        // move ends early with true; an error reports and returns false.
        mainLayout.setAlpha(0);
        mainLayout.animate().alpha(1).setDuration(600).start();

        overrideAnimation(false);
        gameStates.setCounter(1);
        boolean ok = true;
        // NOTE. vvv variable CHANGED during the loop vvv
        while(!gameStates.isCounterAtEnd() && !gameStates.isCounterEqualsReplayCounter() && ok) {
            ArrayList<SolitaireAtomicMove> movesList = gameStates.getMoveByCounter();
            if (movesList == null) {
                restoreAnimation();
                return true;
            }

            try {
                for (SolitaireAtomicMove amove : movesList) {
                    int sourceDeckIndex = amove._sourceDeckIndex;
                    int sourceCardIndex = amove._sourceCardIndex;
                    int destDeckIndex = amove._destDeckIndex;
                    boolean facedDest = amove._facedDest;

                    SolitaireDeckRef sourceDeck = _allDecks[sourceDeckIndex];
                    SolitaireDeckRef destDeck = _allDecks[destDeckIndex];

                    if (sourceDeckIndex == destDeckIndex
                            && !(D.stonewallGame && (sourceDeck._deckType == 1))) {
                        SolitaireCardRef sourceCard = sourceDeck._cards.get(sourceCardIndex);
                        sourceCard.setFacedUp(facedDest, false);
                    } else {
                        sourceDeck.moveCard(sourceCardIndex, destDeck, false);
                    }
                }
                gameStates.addToCounter(1);
                updateMoveNumber();
            } catch (Throwable e) {
                gameStates.handleSolutionError("115, move " + gameStates.getCounter(), this);
                ok = false;
            }
        } //while

        restoreAnimation();
        return ok;
    }

    /**
     * Plays the move at the counter with animation. In pair games the first card moves alone and
     * its landing calls this again with firstCall false to move the rest from index 1. The last
     * atomic move's landing runs cardAnimationEnds.
     */
    private void interactiveReplayMoveFromList(boolean firstCall) {
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.isCounterAtEnd()))
            return;
        if (firstCall && visualMoveTransaction.inProgress())
            return;
        AdWhirlUtil.NonFatalError.checkAndReportIf(_animationsCount > 0, "ReplayMove during active animation");

        try {
            ArrayList<SolitaireAtomicMove> movesList = gameStates.getMoveByCounter();
            if (movesList == null)
                return;

            boolean isPairMode = D.cheopsGame | D.doubletsGame | D.pyramidGame;
            int moveCount = movesList.size();

            for (int i = firstCall ? 0 : 1; i < moveCount; ++i) {
                // The transaction opens only on the first card, so the second call in pair mode
                // stays inside it.
                if (i == 0) {
                    visualMoveTransaction.start();
                }

                SolitaireAtomicMove amove = movesList.get(i);
                int sourceDeckIndex = amove._sourceDeckIndex;
                int sourceCardIndex = amove._sourceCardIndex;
                int destDeckIndex = amove._destDeckIndex;
                boolean facedDest = amove._facedDest;

                SolitaireDeckRef sourceDeck = _allDecks[sourceDeckIndex];
                SolitaireDeckRef destDeck = _allDecks[destDeckIndex];
                SolitaireCardRef sourceCard = sourceDeck._cards.get(sourceCardIndex);

                if (sourceDeck == destDeck
                        && !(D.stonewallGame && (sourceDeck._deckType == 1))) {
                    if (i == moveCount - 1) {
                        sourceCard.executeOnLanding(cardAnimationEnds);
                    }
                    sourceCard.setFacedUp(facedDest, false);
                } else {
                    if (moveCount > 1 && firstCall && isPairMode) {
                        sourceCard.setFacedUp(facedDest, false);
                        sourceCard.executeOnLanding(() -> interactiveReplayMoveFromList(false));
                        sourceDeck.moveCard(sourceCardIndex, destDeck, false);
                        break;
                    } else {
                        // only one path left to work right -- handle stonewall move here
                        if (D.stonewallGame && (sourceDeck == destDeck) && (sourceDeck._deckType == 1)) {
                            for (int k = openedBaseDeck._cards.size() - 2; k >= 0; k--) {
                                SolitaireCardRef card = openedBaseDeck._cards.get(0);
                                if (i == 0 && k == 0) {
                                    card.executeOnLanding(cardAnimationEnds);
                                }
                                openedBaseDeck.moveCard(card, openedBaseDeck, false);
                                openedBaseDeck.lineUpCards();
                            }
                        } else {
                            if (i == moveCount - 1) {
                                sourceCard.executeOnLanding(cardAnimationEnds);
                            }

                            sourceDeck.moveCard(sourceCardIndex, destDeck, false);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            gameStates.handleSolutionError("115", this);
        }
    }

    /**
     * Only normal mode can run out of undo. It needs 1 stored entry when firstCall is true,
     * otherwise 2, and a game in progress.
     */
    private boolean isUndoAbsent(boolean firstCall) {
        boolean res = false;
        if (gameStates.isNormalMode()) {
            int extraMoves = firstCall ? 1 : 2;
            res = (gameStates.getCurrentMovesList().size() < extraMoves)
                    || !checkGameInProgress();
        }
        return res;
    }

    /**
     * Stops every pending replay step and clears all landing actions, so no callback from replay
     * fires after the switch. It returns to normal mode and restores the game, or offers a new
     * one.
     */
    private void exitReplayMode() {
        getHandler().removeCallbacks(_replayPrevMove);
        cardHandler.removeCallbacks(delayedPrevButtonRepeat);
        cardHandler.removeCallbacks(delayedNextButtonRepeat);

        // clean all refs to cards locally.
        for (SolitaireCardRef card : allCards) {
            card.clearLandingAction();
        }
        if (visualMoveTransaction.inProgress()) {
            visualMoveTransaction.end();
        }

        if (gameStates.isDemoMode()) {
            if (demoOverlay != null) {
                demoOverlay.removeDemoViews();
                demoOverlay = null;
            }
        }
        gameStates.switchMode(0);
        restoreAnimation();
        if (null != counter) {
            rootLayout.removeView(counter);
            counter = null;
        }
        if (checkGameInProgress()) {
            dealCardsRestoreCurrentGame();
            processGameTimer();
        } else {
            getHandler().post(showNewGameDialogRunnable);
        }
        if (interstitialAdReceiver != null && !isAdDisabled()) {
            interstitialAdReceiver.onShowSolution();
        }
    }

    private void sendShare() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.shareSubj), getAppLabel()));
        intent.putExtra(Intent.EXTRA_TEXT, compileShareString());
        intent.setType("text/plain");
        startActivityForResult(Intent.createChooser(intent, null), 15085);
    }

    /**
     * Reseeds from uptime, so each new random seed differs from the one before.
     */
    long getRandomPreset() {
        random.setSeed(SystemClock.elapsedRealtime());
        return getNextRandomPreset();
    }

    long getNextRandomPreset() {
        // Seeds fall in 1 to 199999.
        return Math.abs(random.nextLong()) % 199999L + 1L;
    }

    /**
     * Picks presets at random until one of the requested difficulty is found,
     * looking it up in the ".stat" file of the current deal mode.
     */
    long iteratePresetsForDifficulty(long current, int difficultyLevel) {
        if (difficultyLevel < 1 || difficultyLevel > 5) {
            AdWhirlUtil.NonFatalError.collectReport("Wrong difficulty level " + difficultyLevel + ", using default",
                    new IllegalArgumentException());
            difficultyLevel = 3;
        }
        String statFileName = "queenie-" + gameStates.getDealBy() + '-'
                + (!D.klondikeGame && initialGameState.pyramidSimple ? '1' : '0') + ".stat";
        try (RandomAccessFile file = new RandomAccessFile(getFileStreamPath(statFileName), "r")) {
            while (true) {
                file.seek(current - 1L);
                // each byte holds the difficulty digit of the preset with that number
                if (file.read() - '0' == difficultyLevel)
                    break;
                current = getNextRandomPreset();
            }
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(".stat failure", e);
        }
        return current;
    }

    /**
     * Chooses the next game's seed. Seed 399999 and custom mode keep the current seed, and Vegas
     * always picks at random. Incremental mode counts up and wraps from 200000 to 1. Difficulty
     * mode searches for a random seed of the chosen level.
     */
    long getNextPreset() {
        long seed = gameStates.getSeed();
        if (seed == 399999L) {
            return seed;
        }
        PresetMode presetMode = initialGameState.presetMode;
        if (initialGameState.isVegas) {
            presetMode = PresetMode.RANDOM;
        }
        if (presetMode == PresetMode.CUSTOM) {
            return seed;
        }
        if (presetMode == PresetMode.INCREMENTAL) {
            long nextSeed = seed + 1L;
            return nextSeed <= 200000L ? nextSeed : 1L;
        }
        long randomPreset = getRandomPreset();
        if (presetMode == PresetMode.RANDOM) {
            return randomPreset;
        }
        if (presetMode == PresetMode.DIFFICULTY) {
            return iteratePresetsForDifficulty(randomPreset, initialGameState.difficultyLevel);
        }
        AdWhirlUtil.NonFatalError.collectReport("Unhandled preset mode, fallback to random");
        return randomPreset;
    }

    /**
     * The demo overlay is told when the user drags a card during a demo.
     */
    void changeDragCardState(boolean val) {
        _dragStarted = val;

        if (gameStates.isDemoMode() && demoOverlay != null) {
            demoOverlay.onUserDragsCard(val);
        }
    }

    /**
     * Loads the card back bitmap in a background thread.
     */
    private void initCardsBack() {
        rootLayout.startGuiUpdate();
        Thread thread = new Thread(() -> {
            Bitmap bitmap = null;

            if (!_rndCardBack) {
                CardsParameters cardParameters = CardsParameters.cardsParameters;
                String customCardsBackFileName = cardParameters.customCardsBackFileName;
                File customCardsBackFile = getFileStreamPath(customCardsBackFileName);
                if (customCardsBackFile.exists()) {
                    bitmap = MyBitmap.decodeScaledFile(customCardsBackFileName,
                            cardParameters.getCardWidth(), cardParameters.getCardHeight());
                    if (null != bitmap) {
                        bitmap = RoundedBitmap.roundedBitmap.getRoundBorderedCustomBack(bitmap);
                    }
                }
            }

            if (null == bitmap) {
                int i = _rndCardBack ? ThreadLocalRandom.current().nextInt(11) :
                        CardsParameters.cardsParameters.getCardBackIndex();
                bitmap = RoundedBitmap.roundedBitmap.getRoundedBack(i);
            }

            CardsParameters.cardsParameters.setBackBitmap(bitmap);
            rootLayout.finishGuiUpdate();
        });
        thread.start();
    }

    private void playSound(int value) {
        if (_isSoundEnabled) SoundManager.playSound(value);
    }

    private void onCardsetInitialized() {
        rootLayout.finishGuiUpdate();
        mainLayout.requestFocus();
    }

    /**
     * Sets up play after a state change. A first start on a touch device shows the demo. Otherwise
     * it honours a pending new game or restart, shows the result of a solved game, or restores the
     * saved one. With no game in progress the new-game dialog follows.
     */
    private void initializeGameplay() {
        if (BuildConfig.IsAdware) {
            getHandler().postDelayed(initAdRunnable, 500);
        }

        if (D.MULTIPLAY && multiplayDealBy > 0 && multiplaySeed >= 0) {
            throw new IllegalStateException("Unsupported legacy code");
        } else {
            if (CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(CardGameActivity.this)) {
                int demoAlreadyShown = prefs.getInt("demo_already_shown", 0);
                if (demoAlreadyShown == 0) {
                    showDemo(true);
                    return;
                }
            }

            // 'New Game' dialog start game
            if (newGameOrdered) {
                newGameOrdered = false;
                if (!isSendStatDisabled())
                    CardGameApplication.getSolitaireStat().setStateNotInitialized();

                dealCardsStartNewGame();
            } else if (restartOrdered) {
                restartOrdered = false;
                if (!isSendStatDisabled())
                    CardGameApplication.getSolitaireStat().setStateNotInitialized();

                dealCardsRestartCurrentGame();
            } else if (CardGameApplication.getSolitaireStat().isGameSolved()) {
                popupDialog(2);
            } else {
                if (checkGameInProgress())
                    dealCardsRestoreCurrentGame();

                if (!checkGameInProgress()) {
                    removeGameFinishedDialog();
                    getHandler().post(showNewGameDialogRunnable);
                }
            }
        }

        // Cards are sent home automatically from the opened base only in one-card draw.
        if (openedBaseDeck != null)
            openedBaseDeck._autoHomeEnabled = gameStates.getDealBy() == 1;

        updateStatusBar();
    }

    /**
     * Shows Hints once per run if they are not disabled and the app
     * was installed at least a day ago.
     */
    private void tryToShowHints() {
        boolean hintsDisabled = prefs.getBoolean("queeniehintsDisabled_v46",false);
        if (!hintsDisabled && !hintsShown) {
            StartupV2.queryApkTimes(this);
            long days = 0;
            if (null != D.apkInstallTime) {
                long diff = System.currentTimeMillis() - D.apkInstallTime.getTime();
                days = TimeUnit.MILLISECONDS.toDays(diff);
            }
            if (days > 0) {
                showHints();
                hintsShown = true;
            }
        }
    }

    // applies the current card size to all card views

    private void resizeCardsAndDeckViews() {
        CardsParameters params = CardsParameters.cardsParameters;
        cardWidth = params.getCardWidth();
        cardHeight = params.getCardHeight();

        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            View item = mainLayout.getChildAt(i);
            if (item.getClass() == SolitaireImageView.class) {
                SolitaireImageView v = (SolitaireImageView) item;
                v.applyDimensions(cardWidth, cardHeight);
            }
        }
    }

// Creates the decks on first call; later calls create them anew only to copy their visual attributes
// into the existing decks. allDecks list is filled by onCreateDecks().

    private void createOrReuseDecks() {
        // screenWidth holds the deck area width only while onCreateDecks lays out decks; the full
        // width is put back below.
        screenWidth = CardsParameters.cardsParameters.getDecksAreaScreenWidth();

        SolitaireDeckRef tmpBase = null;
        SolitaireDeckRef tmpOpenedBase = null;
        SolitaireDeckRef[] tmpHomeDecks = null;
        SolitaireDeckRef[] tmpDealtDecks = null;
        SolitaireDeckRef[] tmpFreeCellDecks = null;
        if (_allDecks == null) {
            onCreateDecks(); // This event handler must contains only creating of decks.
            _allDecks = new SolitaireDeckRef[allDecks.size()];
            _allDecks = allDecks.toArray(_allDecks);

            for (int i = 0; i < _allDecks.length; i++) {
                _allDecks[i]._cards = new ArrayList<>();
                _allDecks[i].setIndex(i); // numbering decks, should not clobbered later, state saved relying on it.
                _allDecks[i].initDeckView(mainLayout);
            }
            if (baseDeck._cards == null) baseDeck._cards = new ArrayList<>();
            if (openedBaseDeck._cards == null) openedBaseDeck._cards = new ArrayList<>();
        } else {
            //save decks
            tmpBase = baseDeck;
            tmpOpenedBase = openedBaseDeck;
            tmpHomeDecks = homeDecks;
            tmpDealtDecks = dealtDecks;
            tmpFreeCellDecks = freeCellDecks;

            onCreateDecks();
            //restore deck
            baseDeck = tmpBase;
            openedBaseDeck = tmpOpenedBase;
            homeDecks = tmpHomeDecks;
            dealtDecks = tmpDealtDecks;
            freeCellDecks = tmpFreeCellDecks;

            for (int i = 0; i < _allDecks.length; i++) {
                SolitaireDeckRef srcDeck = allDecks.get(i);
                srcDeck.injectVisualAttributesTo(_allDecks[i]);
            }
        }
        allDecks.clear();

        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        screenWidth = cardsParameters.getScreenWidth();
        // Centres the deck area: a 1080 px screen with a 960 px deck area shifts every deck 60 px
        // right.
        int shiftX = (screenWidth - cardsParameters.getDecksAreaScreenWidth()) / 2;
        for (SolitaireDeckRef item : _allDecks) {
            item._leftOriginX += shiftX;
            item._rightOriginX += shiftX;
            item.setLeftHanded(_isLeftHanded);
            item.requestDeckLayout();
        }
        applyVerticalDecksOffset();
        setLastKnownGameInstance();
    }

    /**
     * Cleans cards on all decks. To be called before every deal or restoration.
     * Reports if the cards count found on the decks is wrong.
     */
    private void cleanDecks() {
        int allCardsCount = 0;
        for (SolitaireDeckRef item : _allDecks) {
            allCardsCount += item._cards.size();
        }
        if (allCardsCount != CARDS_COUNT && allCardsCount != 0) {
            collectReportWithDecks("Invalid cards count: " + allCardsCount + "decks: " + _allDecks.length);
        }

        allCardsCount = silentlyCleanDecks();
        AdWhirlUtil.NonFatalError.checkAndReportIfNot(allCardsCount == CARDS_COUNT || allCardsCount == 0);
    }

    private int silentlyCleanDecks() {
        int allCardsCount = 0;
        for (SolitaireDeckRef item : _allDecks) {
            allCardsCount += item._cards.size();
            item.clear();
        }
        return allCardsCount;
    }

    /**
     * game-agnostic. shuffles cards
     */
    private void shuffleCards() {
        boolean demoMode = gameStates.isDemoMode();

        int limit = openedBaseDeck._cards.size();
        do {
            // Assume-rule: Assume that idle deck always contains all cards.
            SolitaireCardRef currentCard = openedBaseDeck.moveCard(random.nextInt(limit), baseDeck);
            if (demoMode) { // cards are hidden in demo mode
                currentCard._imageView.setVisibility(View.GONE);
            }
        } while (--limit != 0);
    }

    /**
     * card-specific. instantiates card views.
     */
    void onCreateAllCards() {
        int cardIndex = 0;
        for (int suit = 0; suit < SUITS_COUNT; suit++) {
            for (int value = 0; value < VALUES_COUNT; value++) {
                openedBaseDeck.addCard(allCards[cardIndex].initCard(
                        suit, value,
                        !_isBackPresent
                ));
                cardIndex++;
            }
        }
    }

    void onCardDoubleClick(SolitaireCardRef cardViewSender) {
        playSound(0);
    }

    void onEmptyBaseClick() {
        playSound(1);
    }

    void onCardClick(SolitaireCardRef card) {
        if (shouldRevertOnClick && !card._isFacedUp)
            faceUpCard(card);
        if (twistAnimationOnClick) {
            RotateAnimation animation = new RotateAnimation(-10f, 10f, cardWidth >> 1, 0);
            animation.setInterpolator(new WaveInterpolator());
            animation.setDuration(200);
            animation.setFillAfter(false);
            animation.setFillBefore(false);
            card._imageView.startAnimation(animation);
            playSound(5);
        }
    }

	int tryCardToHome(SolitaireCardRef srcCard) {
		return 0;
	}

	public boolean isBaseRevertAllowed() {
		return true;
	}

	/**
	 * Creates the game's decks.
	 */
	protected abstract void onCreateDecks();

	protected abstract boolean isGameFinished();

	/**
	 * Every win earns the first-win achievement. Point thresholds stack, so 6000 points earns the
	 * 5000, 1000 and 500 ones. Games under 180 seconds earn the fast one.
	 */
	ArrayList<Integer> calculateAchievement(boolean _isScoringVegas, long points, int _rotationsCount, int _movesCount,
			int secCount) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (secCount < 180) {
			result.add(R.string.achievementFastSolution);
		}
		result.add(R.string.achievementFirstWin);
		if (points >= 5000) {
			result.add(R.string.achievement5000Points);
		}

		if (points >= 1000) {
			result.add(R.string.achievement1000Points);
		}

		if (points >= 500) {
			result.add(R.string.achievement500Points);
		}
		return result;
	}

	/**
	 * Variant of finaliseMove() that adds scores first.<br>
	 */
	public void finaliseMove( int aScores, boolean isAutoHome ) {
		CardGameActivity.this.addScores(aScores);
		finaliseMove( isAutoHome );
	}

	/**
	 * Call this function after finishing processing a compound move.
	 */
	public void finaliseMove(boolean isAutoHome) {
		incrementUserMoves();
		wasteCardsAndUpdateDecksSelections();
		saveUndo();

		boolean isMake = !_autoMoveInProgress && !isAutoHome;

		if (isMake) {
			gameStates.writeMoves();
		}

		if (CardGameApplication.getSolitaireStat().isGameInProgress()) {
			checkForFinishSilently(false);
		}

		updateStatusBar();

		if (isAutoHome) {
			autoHomeMove();
		}
	}

	/*
	 * Actually its just a helper over finaliseMove()
	 * */
	public void finaliseMove( int drawFrom, int drawTo, boolean isAutoHome) {
		calcScoresOnDrop(drawFrom, drawTo);
		finaliseMove( isAutoHome );
	}

	int calculateMultiplayScores() {
		return 0;
	}

	/**
	 * Marks the decks that can accept the cards of srcDeck starting at curCardIndex.<br>
	 * Returns the destination deck if it can be determined, otherwise null.
	 */
	private SolitaireDeckRef markAvailableDestinations(SolitaireDeckRef srcDeck, int curCardIndex) {
		SolitaireDeckRef result = null;
		if( D.klondikeGame && _isClickAutoDrop ) {
			int candidatesCount = 0;
			int stackCandidatesCount = 0; 
			int emptyCandidatesCount = 0;

			SolitaireCardRef stackCardRef = null;

			for(SolitaireDeckRef destDeck : _allDecks) {
				int index;
				if (destDeck == srcDeck) {
					index = -1;
				} else if (destDeck._acceptsCards) {
					index = onGetDropIndex(destDeck, srcDeck, curCardIndex);
				} else {
					index = -1;
				}
				destDeck._destinationDropIndex = index;
				
				if( index != -1 ) {
					candidatesCount++;
					SolitaireCardRef topCard = destDeck.getTopCard();
					
					if( destDeck._deckType == 2 ) {
						stackCandidatesCount++;
					}
					
					if( destDeck._deckType == 3 ) {
						// From a type-1 source the first accepting type-3 pile is returned at
						// once; the current deck counts as a candidate and is not type 2, so the
						// count test holds here.
						if( srcDeck._deckType == 1 && (candidatesCount > stackCandidatesCount) && _isClickAutoDrop ) {
							return destDeck;
						} else if( candidatesCount > 1 && (candidatesCount > emptyCandidatesCount) && stackCardRef != null && topCard != null && (stackCardRef._value == topCard._value) && stackCandidatesCount == 0 ) {
							return destDeck;
						} else if( candidatesCount > 1 && stackCardRef == null && topCard == null && stackCandidatesCount == 0 ) {
							emptyCandidatesCount++;
						}
						stackCardRef = destDeck.getTopCard();
					}
					
					result = destDeck;
				}

				// More than one accepting type-2 deck ends the search with the latest one found.
				if (stackCandidatesCount > 1) {
					return result;
				}
				
				if( _isClickHighlight || _isClickAutoDrop ) {
					destDeck.setDeckState(index == -1 ? 0 : 2 );
				}
			}

			if( candidatesCount == 1 ) {
				return result;
			} else {
				return null;
			}
		} else if( D.freecellGame && _isClickAutoDrop ) {
			// highlight of single acceptable drop deck
			int candidatesCount = 0;
			int servicePrioritySourceCount = 0; 
			int servicePriorityDestinationCount = 0;

			for(SolitaireDeckRef destDeck : _allDecks) {
				int index;
				if (destDeck == srcDeck) {
					index = -1; // disallow drop into itself
				} else if (destDeck._acceptsCards) {
					index = onGetDropIndex(destDeck, srcDeck, curCardIndex);
				} else {
					index = -1;
				}
				destDeck._destinationDropIndex = index;
				
				if( index != -1 ) {
					candidatesCount++;
					SolitaireCardRef topCard = destDeck.getTopCard();

					if( destDeck._deckType == 2 ) {
						servicePrioritySourceCount++;
					}

					// A later accepting type-3 deck with a top card wins when no type-2 deck
					// accepts and not all candidates so far are type 4.
					if( destDeck._deckType == 3 ) {
						if( candidatesCount > 1 && candidatesCount > (0 + servicePriorityDestinationCount) && topCard != null && servicePrioritySourceCount == 0 ) {
							return destDeck;
						}
					}
					
					if( destDeck._deckType == 4 ) {
						servicePriorityDestinationCount++;
					}
					
					// return temp
					result = destDeck;
				}
				if (servicePrioritySourceCount > 1) {
					return result;
				}

				// When the last deck is reached and every candidate is type 4, the last one found
				// is returned.
				if(servicePriorityDestinationCount > 1 && servicePriorityDestinationCount == candidatesCount && destDeck._index == _allDecks.length-1 ) {
					return result;
				}

				if( _isClickHighlight || _isClickAutoDrop ) {
					destDeck.setDeckState(index == -1 ? 0 : 2 );
				}
			}

			if( candidatesCount == 1 ) {
				return result;
			} else {
				return null;
			}
		} else {
			int candidatesCount = 0;

			for(SolitaireDeckRef destDeck : _allDecks) {
				int index;
				if (destDeck == srcDeck) {
					index = -1; // disallow drop into itself
				} else if (destDeck._acceptsCards) {
					index = onGetDropIndex(destDeck, srcDeck, curCardIndex);
				} else {
					index = -1;
				}
				destDeck._destinationDropIndex = index;
				
				if( index != -1 ) {
					candidatesCount++;
					result = destDeck;
				}

				if( _isClickHighlight ) {
					destDeck.setDeckState(index == -1 ? 0 : 2 );
				}
			}

			if( candidatesCount == 1 ) {
				return result;
			} else {
				return null;
			}
		}
	}

	private void updateMPScoresBar( boolean playSound ) {
		if (multiplayBar == null) return;

		int score = calculateMultiplayScores();
		multiplayBar.setPlayerScores( score, playSound );
	}

	/**
	 * A failing subclass check is reported and counts as finished.
	 */
	public boolean isGameFinishedV2() {
		if( D.MULTIPLAY ) {
			updateMPScoresBar( true );
		}

		boolean result = true;

		try {
			result = isGameFinished();
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("isGameFinished() failed", e);
		}

		return result;
	}

	/**
	 * The three entry points map to dealSavedCardsLegacy flags. A second argument of true keeps
	 * the current seed, so a restart deals the same game again.
	 */
	private void dealCardsStartNewGame() {
		dealSavedCards(false, false);
	}

	private void dealCardsRestartCurrentGame() {
		dealSavedCards(false, true);
	}

	private void dealCardsRestoreCurrentGame() {
		dealSavedCards(true, false);
	}

	private void dealSavedCards(boolean restoreFromSaved, boolean doStartNewGame) {
		dealSavedCardsLegacy(restoreFromSaved, doStartNewGame);

		applyVerticalDecksOffset();
	}

	private void dealSavedCardsLegacy(boolean restoreFromSaved, boolean doStartNewGame) {
		removeDialogs();
		_isAutoMoveEnabled = prefs.getString("automationType", "autoAll").equals("autoAll"); 

		updateUI();
		
		// Restoring needs the saved state, the saved moves, and a successful replay of every move.
		boolean isDeckDealt = restoreFromSaved && loadState() && loadUndo(true);

		// Demo mode without an overlay is handed to showDemo on the next loop.
		if( gameStates.isDemoMode() && demoOverlay == null )
		{
			getHandler().post( () -> showDemo( false ) );
			return;
		}
			
		// A failed restore deals the current seed again from scratch.
		if (restoreFromSaved && !isDeckDealt) {
			CardGameApplication.getSolitaireStat().setStateNotInitialized();
			doStartNewGame = true;
		}

		if (isDeckDealt) {
			updateStatusBar();
			acceptingTouches = true;

			checkForFinishSilently(false);
			if ( D.MULTIPLAY ) {
				showMultiplayBar();  
			} else {
				// Move list and counter agree, so the restored game is used as is; a mismatch is
				// reported first.
				if( gameStates.getAllMovesListSize() == GameStates._movesCount || D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY ) {
					return;
				}
				gameStates.handleSolutionError("108: " + gameStates.getAllMovesListSize() + " / " + GameStates._movesCount, this);
			}

			return;
		}

		if( !D.MULTIPLAY ) {
			initPreferences();
		}

		// a new game (not a restart) gets the next seed
		if ( !doStartNewGame && gameStates.isNormalMode()) {
			initialGameState.seed = getNextPreset();
			initialGameState.storeParams(true);
		}

		if( _isBackPresent && _rndCardBack )
		{
			initCardsBack();
		}

		playSound( 1 );

		random.setSeed(gameStates.getSeed());

		// The stored solution is cleared because the table is dealt fresh.
		if( gameStates.isNormalMode() ) {
			editor.putString("queeniesolution", "").apply();
		}

		initialiseNewGame();

		tryToShowHints();
	}

	/**
	 * Builds the starting table from the seed: all cards go into the opened base in suit order,
	 * are shuffled with the seeded generator, and are dealt by the subclass. Only the deal may
	 * animate, and only when asked and not power saving.
	 */
	private void createInitialTableStateForCurrentSeed(boolean animated) {
		overrideAnimation(false);
		cleanDecks();
		openedBaseDeck._cards.ensureCapacity( CARDS_COUNT );
		baseDeck._cards.ensureCapacity( CARDS_COUNT );

		onCreateAllCards();
		for (SolitaireCardRef c : allCards) {
			c._imageView.setVisibility(View.VISIBLE);
		}

		shuffleCards();

		if (animated && !_isPowerSaving) {
			_canAnimate = true;
		}
		onDealCards();

		createEmptyMoveInProgress();
		restoreAnimation();
	}

	public void wasteCardsAndUpdateDecksSelections() {
		resetSelection();
		initSelectedDeck();
	}

	/**
	 * Resets clock, score and counters, deals, and stores the deal as the first saved state. Vegas
	 * Klondike takes the bank from preferences and charges 52 up front, so a bank of 500 starts
	 * the game at -52 with 448 left. In normal play the statistics are then set up for the new
	 * game.
	 */
	private void initialiseNewGame() {
		removeGameFinishedDialog();

		GameStates.normalState.secCount = 0;
		GameStates._score = initialGameState.isVegas ? -52 : 0;
		processGameTimer();
		GameStates._movesCount = 0;
		GameStates._rotationsCount = 0;

		createInitialTableStateForCurrentSeed(true);

		gameStates.clearMovesHistory();
		
		// show Bank
		if (D.klondikeGame && initialGameState.isVegas && gameStates.isNormalMode()) {
			GameStates._bankValueNew = prefs.getInt(gameStates.calculateScoreStr(), GameStates.normalState._bankValue);
			GameStates._score = -52;
			GameStates._bankValueNew -= 52;
		}

		editor.apply();

		gameStates.appendCompoundMoveToList(moveInProgress);

		gameStates.saveState();
		saveUndo();
		gameStates.writeMoves();
		createEmptyMoveInProgress();
		isGameFinishedV2();
		acceptingTouches = true;
		wasteCardsAndUpdateDecksSelections();

		if( D.MULTIPLAY )
		{
			controller = MultiplayerController.getInstance();
			controller.getModel().setDoNotDestroyAD( false );
		}

		if (!isSendStatDisabled()) {
			int played = prefs.getInt( "queeniePlayed", 0);
			editor.putInt("queeniePlayed", 1 + played);
			// protect from invalid dealBy
			if( gameStates.getDealBy() < 1 ) {
				collectReportWithDecks("Invalid DealBy");
				initialGameState.dealBy = 1;
				initialGameState.storeParams(false);
			}
			SolitaireStat stat = CardGameApplication.getSolitaireStat();
			stat.setStateInitialized(
					getGameNameForStat(),
					gameStates.getSeed(),
					gameStates.getDealBy(),
					D.klondikeGame ? initialGameState.isVegas : initialGameState.pyramidSimple,
					GameStates.normalState._bankValue,
					played,
					prefs.getInt( "queenieWon", 0 ),
					playerID,
					playerAlias,
					D.MULTIPLAY,
					_scoreLoop);
			editor.apply();
		}
	}

	/**
	 * In keyboard mode the cursor starts on the base deck when it is enabled. Stonewall starts on
	 * the opened base while it holds cards; every other case starts on the first dealt pile.
	 */
	void initSelectedDeck() {
		if (_isKeyboardEnabled && !gameStates.isReplayMode()) {
			if( baseDeck._deckEnabled ) {
				currentSelectedDeck = baseDeck;
			} else if( D.stonewallGame ) {
				if( openedBaseDeck._cards.size() != 0 ) {
					currentSelectedDeck = openedBaseDeck;
				} else  {
					currentSelectedDeck = dealtDecks[0];
				}
			} else {
				currentSelectedDeck = dealtDecks[0];
			}
			currentSelectedDeck.addDeckSelectionFilter();
		}
	}

	String getGameNameForStat() {
		return "queenie";
	}

	private boolean isSendStatDisabled() {
		return	  !gameStates.isNormalMode();
	}

	/** Returns true if game is pending(was initialized before)
	 * and false otherwise */
	boolean checkGameInProgress() {
		if( isSendStatDisabled() ) {
			return !checkForFinishSilently(true);
		} else {
			return CardGameApplication.getSolitaireStat().isGameInProgress();
		}
	}

	/**
	 * Leaderboard index is draw count minus 1, plus 4 for Vegas or simple mode, so Vegas with 3
	 * cards uses index 6. Vegas submits the bank times 1,000,000, so a bank of 148 sends
	 * 148,000,000. The hi-score snapshot is synced after submitting, and achievements are unlocked
	 * one by one.
	 */
	private void sendScoresToGPS() {
		try {
			int[] leaderboards = new int[] { 
					R.string.leaderboardDrawBy1,
					R.string.leaderboardDrawBy2,
					R.string.leaderboardDrawBy3,
					R.string.leaderboardDrawBy4,	
					R.string.leaderboardDrawBy1vegas,
					R.string.leaderboardDrawBy2vegas,
					R.string.leaderboardDrawBy3vegas,
					R.string.leaderboardDrawBy4vegas};	

			int indexOffset = 0;
			if (D.klondikeGame) {
				if (initialGameState.isVegas) {
					indexOffset = 4;
				} 
			} else {
				if (initialGameState.pyramidSimple) {
					indexOffset = 4;
				}
			}
			long points = initialGameState.isVegas ? GameStates._bankValueNew * 1000000L : scoresToSend;
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
			try {
				if( CardGameApplication.isSignedIn )
				{
					Games.getLeaderboardsClient(CardGameActivity.this, account).submitScore(getString(leaderboards[gameStates.getDealBy()-1+indexOffset]), points);

					SaveGame savedGame = SaveGame.getInstance();
					savedGame.init();
					savedGame.loadFromSnapshotAsyncThen( () ->
					{
						savedGame.syncHiScores();
						savedGame.writeSnapshot();
					} );
				}
			} catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport("Sign In exception", e);
			}

			achievementsList.clear();
			achievementsList = calculateAchievement(
					D.klondikeGame ? initialGameState.isVegas : initialGameState.pyramidSimple,
							points, 
							GameStates._rotationsCount, 
							GameStates._movesCount, 
							GameStates.normalState.secCount);

			if (achievementsList.size() > 0) {
				for (int i = 0; i < achievementsList.size(); i++) {
					try {
						int resId = achievementsList.get(i);
						if (resId != 0) {
							Games.getAchievementsClient( this, account ).unlock(getString(resId));
						}
					} catch (Throwable e) {
						AdWhirlUtil.NonFatalError.collectReport(e);
					}
				}
			}
		} catch (Throwable e){
			AdWhirlUtil.NonFatalError.collectReport("Error submitting scores", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		endDancing();
	}

	/**
	 * Billing state is fetched first, because isAdDisabled reads it.
	 */
	private void initAd() {
		if (userPurchasesState == null) {
			initBilling();
		}

		if (isAdDisabled()) {
			return;
		}

		interstitialAdReceiver = AdEventReceiver.getInstance(this);
		interstitialAdReceiver.interstitialAdManager.resume();
	}

	/**
	 * If the music volume still equals the one saved under "adVolume", the volume saved under
	 * "sysVolume" is put back. "adVolume" is removed whether or not it matched.
	 */
	private void restoreSoundVolume() {
		SharedPreferences pref = AdWhirlManager.getPrefs();
		if ( pref != null && pref.contains("adVolume")) {
			SharedPreferences.Editor prefEdit = AdWhirlManager.getPrefsEditor();
			AudioManager audioManager;
			try {
				audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == pref.getInt("adVolume", 0)) {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					if (pref.contains("sysVolume")) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pref.getInt("sysVolume", 0), 0);
						prefEdit.remove("sysVolume");
					}
				}
			} catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport("Possible SFA-165", e);
			}
			prefEdit.remove("adVolume").apply();
		}
	}

	public ArrayList<SolitaireAtomicMove> getMoveInProgress() {
		return moveInProgress;
	}

	private void pauseAdAdapters() {
		if (interstitialAdReceiver != null) {
			interstitialAdReceiver.pause();
		}
	}

	private void resumeAdAdapters() {
		if (interstitialAdReceiver != null) {
			interstitialAdReceiver.resume();
		}
	}

	/**
	 * In multiplayer, ads survive when the result screen asked to keep them.
	 */
	private void destroyIAd() {
		if( D.MULTIPLAY )
		{
			controller = MultiplayerController.getInstance();
			if( controller.getModel().getDoNotDestroyAD())
			{
				return;
			}
		}

		if (interstitialAdReceiver != null) {
			interstitialAdReceiver.destroy();
		}
		interstitialAdReceiver = null;
	}

	private void initBilling() {
		if (!D.GOOGLE_IAP && !D.GOOGLE_GMS) {
			return;
		}
		userPurchasesState = UserPurchasesState.getInstance();
	}

	/**
	 * Tells the menu which down events belong to the game. The grip and button area stay with the
	 * menu. A deck's rectangle, widened by DECKS_GAP_X sideways and 1 px vertically, goes to the
	 * game when isItWorthTouchingDeck agrees. When a deck is hit but not worth touching, the
	 * pending clicked view is cleared.
	 */
	@Override
	public boolean mustIgnoreMenuTouchEvent(MotionEvent event) {
		if( event.getAction() != MotionEvent.ACTION_DOWN ) {
			return false;
		}

		int x = Math.round(event.getX());
		int y = Math.round(event.getY());

		View gripButton = rootLayout.findViewById(R.id.gripButton);
		if( gripButton.getGlobalVisibleRect(rectB) && rectB.contains(x, y)) {
			return false;
		}

		View buttonsFlex = rootLayout.findViewById(R.id.buttonsFlex);
		if( buttonsFlex.getGlobalVisibleRect(rectB) && rectB.contains(x, y)) {
			return false;
		}

		if( dealtDecks == null ) {
			return false;
		}

		for( SolitaireDeckRef deck : _allDecks )
		{
			deck.getRect( rectB );
			rectB.inset( -DECKS_GAP_X, -1 );
			if( rectB.contains( x, y) ) {
				if( isItWorthTouchingDeck( deck ) ) {
					return true;
				} else {
					clickedView = null;
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Filters only in full-screen slide mode without tap mode. A type-0 deck is worth a touch when
	 * a pass is allowed and either base deck has cards. A non-empty enabled deck is worth one when
	 * it is draggable or type 3.
	 */
	private boolean isItWorthTouchingDeck( SolitaireDeckRef deck ) {
		if( calculateMenuSlideOption() && !_isClickMode ) {
			if( deck._deckType == 0 && isBaseRevertAllowed() ) {
				if( !baseDeck._cards.isEmpty() || !openedBaseDeck._cards.isEmpty() ) {
					return true;
				}
			}
			if( deck._deckEnabled ) {
				if( !deck._cards.isEmpty() ) {
					if( deck._dragEnabled ||  deck._deckType == 3 ) return true;
				}
			}
			return false;
		}
		return true;
	}

	public void refreshBaseDeckAttribute() {
		if( isBaseRevertAllowed() ) {
			baseDeck.setDeckAttribute( 1 );
		} else {
			baseDeck.setDeckAttribute( 16 );
		}
	}

	/**
	 * Logs the game state and every deck before the report, so index failures can be traced to the
	 * exact table.
	 */
	protected void collectReportWithDecks(String reportMessage, Throwable e) {
		AdWhirlUtil.NonFatalError.fabricLog("States", gameStates.toJson());
		for( SolitaireDeckRef deck : _allDecks) {
			AdWhirlUtil.NonFatalError.fabricLog("_allDecks", deck.toString());
		}
		AdWhirlUtil.NonFatalError.collectReport(reportMessage, e);
	}

	protected void collectReportWithDecks(String reportMessage) {
		collectReportWithDecks(reportMessage, null);
	}

	/**
	 * Weak reference, so this static does not keep a finished activity in memory;
	 * createOrReuseDecks sets it once decks exist.
	 */
	public static CardGameActivity getLastKnownGameInstance() {
		return lastKnownGameInstance != null ? lastKnownGameInstance.get() : null;
	}

	public void setLastKnownGameInstance() {
		lastKnownGameInstance = new WeakReference<CardGameActivity>(this);
	}

	/**
	 * Game-specific handling of a click on the base deck.<br>
	 * Does nothing by default.
	 */
	void onBaseClick(SolitaireDeckRef deck) {
	}

	public abstract boolean isCardAcceptable(SolitaireDeckRef destDeck, SolitaireCardRef dragCard);

	protected abstract int onGetDropIndex(SolitaireDeckRef destDeck, SolitaireDeckRef srcDeck, int curCardIndex);

	protected abstract void onDealCards();

	private void removeDialogs() {
		// empty
	}

	SolitaireCardRef onGetBottomCard(SolitaireCardRef bottom) {
		return bottom;
	}

	private void chooseMenuButtons(){
		// empty
	}

	boolean checkForNoMoves(){
		return false;
	}

	boolean forceAutoPlacement(){
		return false;
	}

	private void updateMoveNumber(){
		// empty
	}

}
