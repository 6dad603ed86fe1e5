package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.material.button.MaterialButton;
import com.quameto.android.solitaire.queenie.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {
	private AlertDialog gameFinishDialog;
	private AlertDialog statisticDialog;
	private LabelView statusTime;
	private TextView counter;
	private CardGameApplication.SolitairePreferences prefs;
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
    SolitaireDeckRef baseDeck;
    SolitaireDeckRef openedBaseDeck;
	SolitaireDeckRef[] _allDecks;
	private ImageView danceView;
    public boolean _autoMoveInProgress;
	private DemoOverlay demoOverlay;

	private UserPurchasesState userPurchasesState;
	private CardAppConfig.LocalNotificationsConfig localNotificationsConfig;
	private NotificationPublisher notificationPublisher;
	private MultiplayerController controller;

	private long _lastClickTime;
	private int _clickPointX;
	private int _clickPointY;
	private SolitaireCardRef _lastCard;
	SolitaireCardRef _takenCard;

	boolean freecellSuperMoveEn;
	
	public int screenWidth;
	public int screenHeight;
	public int cardWidth;
	public int cardHeight;

	int _cardOriginX;
	int _cardOriginY;
	public int _dragPointX;
	public int _dragPointY;
	public int _dragShiftsX;
	public int _dragShiftsY;

	private float kX;
    float kY;

    boolean _dragStarted;
    private boolean _dragDisabled;
    public SolitaireCardRef _draggingCard;
	boolean shouldRevertOnClick;
	boolean twistAnimationOnClick;
	private boolean _rndCardBack;
    public int _isSqueezingPiles;
	public boolean _isInteractionDisabled;
    private boolean _isAutoMoveEnabled;
    private boolean _isAutoPlacementEnabled;
	boolean menuButtonEnabled;
	private boolean menuOnTap;
	private boolean _savedAnimation;
	public boolean _isPowerSaving;
	private int _backKeyFunc;
	private boolean isPortrait;
	private Uri avatarURI;
	private Canvas canvas;
	private double phase;
	private int t;

    private final Rect cardRect = new Rect();
	private final Rect rectB = new Rect();
	private final Rect rectResult = new Rect();
    private ArrayList<SolitaireAtomicMove> moveInProgress = createEmptyMoveInProgress();
    final ActivityX.TransactionHelper visualMoveTransaction = new ActivityX.TransactionHelper(3000L);
    private int touchState = 0;
    public int _animationsCount = 0;
	final ArrayList<SolitaireDeckRef> allDecks = new ArrayList<>(32);
    AnimatedHashSet cardsToAnimate = new AnimatedHashSet();
	boolean[][] suitMap;

    public GameStates gameStates;

	private static AdEventReceiver interstitialAdReceiver;
	private static boolean restartOrdered;
	private static boolean newGameOrdered;
	private static boolean newGameDialogShown;
	private static boolean hintsShown;
	private static boolean _isKeyboardEnabled;
	private static boolean multiplayEnabled;
    private static WeakReference<CardGameActivity> lastKnownGameInstance;

	private static String[] hints;

	/**
	 * Collects the cards whose animations are started together once a batch of moves has been laid
	 * out.
	 */
	static class AnimatedHashSet extends java.util.HashSet<SolitaireCardRef> {
		void beforeAnimations() {
            // The marker keeps the set non-empty while a batch is being collected; afterAnimations
            // removes it before any card is started.
            add(D.EMPTY_BASE_REF);
        }
		void afterAnimations(boolean animationsEnabled) {
            remove(D.EMPTY_BASE_REF);
            // Each card gets the inverse of animationsEnabled, and the set is cleared afterwards,
            // so a card is started at most once per batch.
            for (SolitaireCardRef card: this) {
                card.startCardAnimation(!animationsEnabled);
            }
			clear();
		}
	}

	SolitaireCardRef[] allCards;
	int DEALT_DECKS;
	int HOME_DECKS;

	int DECKS_GAP_X;
	int DECKS_GAP_Y;

    SolitaireDeckRef[] dealtDecks;
	SolitaireDeckRef[] homeDecks;
	SolitaireDeckRef[] freeCellDecks;
	
	int _scoreColor;
	private int timeColor;
	int MAX_SCORES;

	int VALUES_COUNT;
	int SUITS_COUNT;
	public int CARDS_COUNT;

	private SolitaireDeckRef _clickSourceDeck;
	SolitaireDeckRef _clickDestinationDeck;
	boolean _isClickMode;
	private boolean _isClickHighlight;
	boolean _isClickAutoDrop;

	private SolitaireDeckRef _prevDestinationDeck;
	final Random random = new Random();
	public boolean _isLeftHanded;
	private int hintIndex = 1;
	private SolitaireDeckRef currentSelectedDeck;
	private String playerID = null;
	private String playerAlias = null;

	private boolean acceptingTouches;
	public SolitaireImageView clickedView;
	private boolean onWinReqNeed;
	private boolean multiplayBarCollapsed = false;
	private ArrayList<Integer> achievementsList = new ArrayList<>();
	private int scoresToSend = 0;

	private final Runnable initAdRunnable = new Runnable() {
		@Override
		public void run() {
			if (CardGameApplication.getAppConfig() == null) {
				return;
			}
			boolean networkAvailable = DeviceInfoUtils.isOnline();
			if (!networkAvailable || AdWhirlUtil.isRunningTest()) {
				// While offline or under test, the check is repeated every 10 s and initAd is not
				// called. Without a config the chain stops for good.
				getHandler().postDelayed(initAdRunnable, 10000L);
			} else {
				initAd();
			}
		}
	};
	public final ActivityX.HandlerX cardHandler = new ActivityX.HandlerX();
	final InitialGameState initialGameState = new InitialGameState();

	private int dancingDeck;
	private SolitaireCardRef dancingCard;
	private boolean dancing = false;
	private SolitaireDeckRef[] danceDecks;
	private int danceDecksCount;
	private int dancingY;
	private double dancingHeightY;
	private int dancingStep;
	private double dancingRation;
	private int glueThreshold;
	private double dancingX;
	private double dancingStepX;
	private Rect dancingDst;
	final private Runnable MSDance = this::danceStep;

	private SharedPreferences.Editor editor;
	private long multiplaySeed;
	private int multiplayDealBy;
	private MultiplayBar multiplayBar;
	private MenuWithCommunicationTubePanel gameMenu;

	private final Runnable _atGameFinish = this::onGameFinishTimer;
	private final String TAG;

    private static final float[] baseResolution = {320, 480};

	private static final int[] orientationByRotation = {10, 6, 7, -1};

	private int hiScore;

	private long _presetHash = -1;

	protected CardGameActivity() {
		super();
        TAG = "::" + this.getClass().getSimpleName() + "::";
    }

	private void applyApplicationConfiguration() {
		CardAppConfig cfg = CardGameApplication.getAppConfig();
		if (cfg == null) {
			return;
		}
		// Multiplay is switched off every time the configuration is applied.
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

	private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is set before the update cycle runs, so this run already sees the size
			// change.
			CardGameApplication.setModifiedState(256);
			pendingUpdatesCycle.run();
		}
	};

	private final Runnable pendingUpdatesCycle = this::runPendingUpdates;
	private int lastOrientationSetting = -1;

	private final Runnable halfSecTimer = new Runnable() {
		@Override
		public void run() {
			// Once paused, the chain ends and must be posted again to resume. postDelayedUnique
			// keeps only one copy pending.
			if (_isPaused) {
				return;
			}
			chooseMenuButtons();
			getHandler().postDelayedUnique(halfSecTimer, 500L);
		}
	};

	private final Runnable secTimer = this::secondTick;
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
			// Dialogs that are open get fresh statistics; closed ones are skipped.
			if (gameFinishDialog != null) {
				gameFinishDialog.setMessage(CardGameApplication.getSolitaireStat().getStringForDialogs(_scoreLoop));
			}
			if (statisticDialog != null) {
				updateStatisticDialog(null, statisticDialog);
			}
		}
	};

	private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignored unless multiplay is on. A missing result ends multiplay; only resign,
			// claimed victory and draw open the result screen.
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
			// Menu buttons are refreshed after every handled event, including ones not listed.
			chooseMenuButtons();
		}
	};

	private final Runnable showNewGameDialogRunnable = new Runnable() {

		@Override
		public void run() {
			// Retried every second until the activity is no longer paused.
			if (!_isPaused) {
				CardGameActivity.this.showNewGameDialog();
			} else {
				getHandler().postDelayed(showNewGameDialogRunnable, 1_000L);
			}
		}
		
	};

	private final Runnable cardAnimationEnds = new Runnable() {
		@Override
		public void run() {
			visualMoveTransaction.end();
			// The counter is advanced before saveState, so the saved state already includes the
			// finished move.
			gameStates.addToCounter(1);
			updateMoveNumber();
			if (gameStates.isReplayMode()) {
				gameStates.setReplayCounter(gameStates.getCounter());
			}
			saveState();
			updateStatusBar();
			// The demo stops when the counter reaches the replay counter; the overlay is told 400
			// ms later.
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
			// Clearing the pending repeat before posting keeps a single chained step.
			cardHandler.removeCallbacks(delayedNextButtonRepeat);
			// An animated tour chains the next step at once at demo speed; otherwise the tables
			// cross-fade after 400 ms.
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

	private final Runnable _replayPrevMove = new Runnable() {
		
		@Override
		public void run() {
			// A previous move is never taken back while an auto-move or another visual move is
			// still running.
			if (_autoMoveInProgress || visualMoveTransaction.inProgress()) {
				return;
			}
			// An animation still counted here is only reported; the undo goes on.
			AdWhirlUtil.NonFatalError.checkAndReportIf(_animationsCount > 0, "PrevMove during active animation");

			if (D.GDPR_TRIAL_PERIOD && gameStates.isNormalMode()) {
				Toast.makeText(CardGameApplication.getAppContext(), getString(R.string.action_restricted), Toast.LENGTH_LONG).show();
				return;
			}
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
				// Every return before the transaction starts leaves no transaction open, so only a
				// non-empty move reaches visualMoveTransaction.start().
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
				boolean isPairMode = (D.cheopsGame || D.doubletsGame || D.pyramidGame);
				// size of the destination pile before the first card is taken back
				int destPileSize = -1;
				// Atomic moves are undone last-first; the step at index 0 is undone last, so its
				// card carries postReplayPrevMove and the follow-up runs once.
				for (moveIndex = count - 1; moveIndex >= 0; moveIndex--) {
					SolitaireAtomicMove m = atomicMoves.get(moveIndex);
					int s = m._sourceDeckIndex;
					boolean facedSource = m._facedSource;
					int d = m._destDeckIndex;
					int destCardIndex = m._destCardIndex;
					SolitaireDeckRef sourceDeck = _allDecks[s];
					SolitaireDeckRef destDeck = _allDecks[d];
					if (sourceDeck != destDeck && sourceDeck._deckType == 3 && destDeck._deckType == 3 && !isPairMode) {
						if (destPileSize < 0) {
							destPileSize = destDeck._cards.size();
						}
						// The index stays the same on every pass, because each card taken back
						// leaves the pile and the next one drops into its place. With 10 cards on
						// the pile and 3 atomic moves, index 7 is taken three times.
						int cardIndex = destPileSize - count;
						SolitaireCardRef ref = destDeck._cards.get(cardIndex);
						ref.setFacedUp(facedSource, false);
						if (moveIndex == 0) {
							ref.executeOnLanding(postReplayPrevMove);
						}
						destDeck.moveCard(cardIndex, sourceDeck, false);
					} else {
						if (D.stonewallGame && sourceDeck == destDeck && sourceDeck._deckType == 1) {
							// Takes the card at index 0 and moves it within openedBaseDeck, size -
							// 1 times, lining the pile up after each move. With 4 cards that is
							// three moves.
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
								// In these games, outside mode 2, this runnable is also set as a
								// landing action. Once the flip is undone, the move before it is
								// taken back as well.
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
				// Outside normal mode a broken sequence ends the replay. moveIndex is -1 in the
				// log if the failure came before the loop.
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
	 * In replay mode both counters go back together. In demo mode only the replay counter moves.
	 * In normal mode this becomes an ordinary undo.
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
				// Any pending repeat is removed first, so at most one step is queued.
				cardHandler.removeCallbacks(delayedPrevButtonRepeat);
				D.MOVE_DURATION = D.DEMO_MOVE_DURATION;
				cardHandler.post(delayedPrevButtonRepeat);
			} else {
				undoMove();
			}
		}
	};

    private final Runnable _thenFinishRevert = () -> onRevertFinished();

	void revertBase() {
		if (openedBaseDeck.getTopCard() == null) {
			return;
		}
		// An empty opened base is a no-op. Past the revert limit only a toast is shown and no
		// transaction is started.
		if (!isBaseRevertAllowed()) {
			Toast.makeText(CardGameApplication.getAppContext(), R.string.noMoreReverts, Toast.LENGTH_LONG).show();
			return;
		}
		visualMoveTransaction.start();
		playSound(1);
		doRevertStage(true, _thenFinishRevert);
	}

    private void doRevertStage(boolean clone, Runnable endAction) {
		// Cards are moved from the top down. The card at index 0 moves last and carries endAction,
		// so endAction runs once after the whole pile lands.
		for (int i = openedBaseDeck._cards.size() - 1; i >= 0; i--) {
			SolitaireCardRef c = openedBaseDeck._cards.get(i);
			// Clearing the time shift makes all cards leave together rather than staggered.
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

    private final Runnable _thenMovePileToBase = () -> onPileMovedToBase();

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

	private final Runnable screenShot = this::takeScreenShot;

    private boolean _isSoundEnabled = true;

	private final Runnable showSolution = new Runnable() {
		@Override
		public void run() {
			// Polls until user touches are enabled. The solution is then shown only if a game is
			// still in progress.
			if (!userTouchesEnabled()) {
				getHandler().postUnique(showSolution);
			} else  {
				if (CardGameApplication.getSolitaireStat().isGameInProgress()) {
					showSolution();
				}
			}
		}
	};

}
