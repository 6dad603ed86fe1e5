package com.quameto.android.solitaires;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaire.queenie.R;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {
	private static AdEventReceiver interstitialAdReceiver;
	/**
	 * Indexed by the "queeniescreenOrientation" preference. A non-numeric or out-of-range value
	 * falls back to unspecified in applyRotation.
	 */
	static private final int[] orientationByRotation = {
			ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
			ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
	};
	private boolean acceptingTouches = false; // regardless of whether the menu is on-screen
	
	public final HandlerX cardHandler = new HandlerX();

	public int CARDS_COUNT; /*int for using with for-loop*/

	/**
	 * Currently dragged card.
	 */
	public SolitaireCardRef _draggingCard;
	SolitaireCardRef _takenCard;
	/**
	 * Array of all available cards.
	 */
	SolitaireCardRef[] allCards;
	/**
	 * Array of all available decks.
	 */
	SolitaireDeckRef[] _allDecks;
	private SolitaireDeckRef _prevDestinationDeck;
	public int screenWidth;
	public int screenHeight;
	private float screenDensity;
	public int cardWidth;
	public int cardHeight;
	float kY; //for status bar
	public MyAbsoluteLayout mainLayout;
	MyCoordinatorLayout rootLayout;
	private ImageView danceView;
	private int touchState = 0;
	private boolean _isActive = false;
	boolean _isPaused = false;
	public GameStates gameStates;
	public boolean _canAnimate = true;
	boolean _isBackPresent = true;
	private SharedPreferences.Editor editor;
	private CardGameApplication.SolitairePreferences prefs;
	private boolean isPortrait;
	private float kX;
	private LabelView statusTime;
	private LabelView scoreValue;
	private SolitaireDeckRef _clickSourceDeck = null;
	SolitaireDeckRef _clickDestinationDeck = null;
	public boolean _isLeftHanded = false;
	boolean menuButtonEnabled;
	private boolean menuOnTap;
	private DemoOverlay demoOverlay;
	private ProgressBar startProgress;
	private View solutionNavigationPanel;
	private MaterialButton solutionButtonPrev;
	private MaterialButton solutionButtonNext;
	private MaterialButton solutionButtonClose;
	private ViewStub upperPanelStub;
	private ViewStub menuStub;
	private MenuWithCommunicationTubePanel gameMenu;
	private UserPurchasesState userPurchasesState;

	private MultiplayerController controller;
	private MultiplayBar multiplayBar;
	private static boolean newGameDialogShown;
	private String playerID = null;
	private String playerAlias = null;
	private Uri avatarURI;

	private boolean isGestureNavigation() {
		int method = AdWhirlUtil.getNavigationMethod(this);
		return method >= 2;
	}

	private Canvas canvas;
		
	final InitialGameState initialGameState = new InitialGameState();
	
	private boolean onWinReqNeed = false;

	private boolean dancing = false;

	private int lastOrientationSetting = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private final Runnable delayedNextButtonRepeat;
	private final Runnable delayedPrevButtonRepeat;
	private final Runnable onWinGame;

	/** Refreshes the menu buttons every half second while the activity is not paused. */
	private final Runnable halfSecTimer = new Runnable() {
		@Override
		public void run() {
			CardGameActivity activity = CardGameActivity.this;
			if (activity._isPaused)
				return;
			activity.chooseMenuButtons();
			// postDelayedUnique keeps at most one pending tick. The timer stops once paused and is
			// restarted from restoreMultiplayState.
			CardGameActivity.this.getHandler().postDelayedUnique(CardGameActivity.this.halfSecTimer, 500L);
		}
	};

	private final Runnable pendingUpdatesCycle = () -> runPendingUpdatesCycle();
	
	private boolean doUpdateThenRepeat() {
		// Preferences are applied before the size check so they take effect even while layout is
		// pending.
		if (CardGameApplication.consumeModifiedState(64)) // preferences
			initCustomPreferences();

		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();
		// Before the first layout the view has no size, so the screen-size flag is raised again
		// and the pass stops. The caller sees a pending flag and posts a retry.
		if (width == 0 || height == 0) {
			/* OK, need to run later, wait for measures */
			CardGameApplication.setModifiedState(256); // screen size
			return false;
		}

		if (CardGameApplication.consumeModifiedState(1024)) // menu
			applyMenuAppearance();

		// Steps run in this order because each may raise flags for later ones in the same pass:
		// screen size raises 1, 2, 4 and 32; card size raises 32, 2 and 8; decks raise 512;
		// decorations raise 16.
		if (CardGameApplication.consumeModifiedState(256)) { // screen size
			if (width != screenWidth || height != screenHeight) {
				boolean prevIsPortrait = isPortrait;
				updateScreenMetrics(width, height);
				initLabels();

				// A portrait/landscape switch needs a new background and cardset, not just resized
				// cards.
				if (prevIsPortrait != isPortrait)
					CardGameApplication.setModifiedState(3); // background and cardset

				CardGameApplication.setModifiedState(36); // card size and decks
			}
		}

		if (CardGameApplication.consumeModifiedState(4)) { // card size
			CardsParameters cardsParameters = CardsParameters.cardsParameters;
			cardsParameters.updateCardsMetrics();
			CardGameApplication.setModifiedState(32); // decks

			// Card and deck views are resized and the cardset redrawn only when the size really
			// changed. Decks are rebuilt either way.
			if (cardWidth != cardsParameters.getCardWidth()
					|| cardHeight != cardsParameters.getCardHeight()) {
				resizeCardsAndDeckViews();
				CardGameApplication.setModifiedState(10); // cardset and decorations
			}
		}

		if (CardGameApplication.consumeModifiedState(2)) // cardset
			loadCardset();

		if (CardGameApplication.consumeModifiedState(1)) // background
			rootLayout.updateBackground();

		if (CardGameApplication.consumeModifiedState(32)) { // decks
			// Animation is off while decks are created or reused; restoreAnimation follows.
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

		// The flag is consumed before _isBackPresent is checked, so it is cleared even when no
		// card back is drawn.
		if (CardGameApplication.consumeModifiedState(16)
				&& _isBackPresent)
			initCardsBack();

		if (CardGameApplication.consumeModifiedState(128)) // game state
			initializeGameplay();

		// As with the card back, this flag is cleared even when there is no demo overlay.
		if (CardGameApplication.consumeModifiedState(512)
				&& demoOverlay != null) {
			/* stop replay animations */
			cardHandler.removeCallbacks(delayedNextButtonRepeat);
			cardHandler.removeCallbacks(delayedPrevButtonRepeat);
			demoOverlay.onScreenSizeChanged();
		}

		// A mask of -1 reads every bit. Anything left here had no handler above; it is reported
		// and cleared so the cycle can finish.
		int missedModifiers = CardGameApplication.getModifiedState(-1);
		if (missedModifiers != 0) {
			AdWhirlUtil.NonFatalError.collectReport(
					"unexpected non-zero modified state = " + missedModifiers);
			CardGameApplication.consumeModifiedState(-1);
		}
		// Always false. runPendingUpdatesCycle relies on the remaining flags to decide whether to
		// loop, post or stop.
		return false;
	}

	private void applyMenuAppearance() {
		gameMenu.setGripButtonEnlarged(
				prefs.getBoolean("enlargeMenuButton", false));
		gameMenu.setGripButtonEnabled(menuButtonEnabled);
		gameMenu.setLeftHandled(_isLeftHanded);
		gameMenu.setFullScreenSlide(calculateMenuSlideOption());
	}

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
		// Unknown preference values behave like the gesture-navigation option.
		default:
			return isGestureNavigation();
		}
	}

	/** Applies pending modifications until none is left, then marks the activity active. */
	private void runPendingUpdatesCycle() {
		DeviceInfoUtils.assertUIThread();
		// Touches are refused and the activity stays inactive while any flag is pending. The game
		// timer is processed only on the switch from inactive to active.
		do {
			boolean wasActive = _isActive;
			boolean noPendingUpdates = CardGameApplication.getModifiedState(-1) == 0;
			acceptingTouches = noPendingUpdates;
			_isActive = noPendingUpdates;
			if (noPendingUpdates && !wasActive)
				processGameTimer();
			if (_isActive) {
				// Drops any retry still queued, so the cycle does not run again once everything is
				// applied.
				getHandler().removeCallbacks(pendingUpdatesCycle);
				removeStartProgress();
				return;
			}
		} while (!doUpdateThenRepeat() && CardGameApplication.getModifiedState(-1) == 0);
		getHandler().post(pendingUpdatesCycle);
	}

	private void applyRotation() {
		int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		// Screens with density below 1 are always locked to landscape, whatever the preference
		// says.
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

		// setRequestedOrientation is skipped only while both the new and the last value are
		// unspecified. Once a fixed orientation was set, a later switch back to unspecified is
		// still applied.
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

	private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyApplicationConfiguration();
			if (interstitialAdReceiver != null)
				interstitialAdReceiver.updateConfiguration();
		}
	};
	private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CardGameApplication.setModifiedState(256); // screen size
			// Runs the cycle at once instead of posting it, so the new size is applied before the
			// next frame when the layout is already measured.
			pendingUpdatesCycle.run();
		}
	};

	private final BroadcastReceiver overrideBankReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			overrideBankValue();
		}
	};

	private int glueThreshold;

	private MyCoordinatorLayout createRootLayout() {
		MyCoordinatorLayout result = new MyCoordinatorLayout(this);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Views here do not save state through the framework. The game restores its own state from
		// initialGameState and GameStates.
		result.setSaveEnabled(false);

		mainLayout = new MyAbsoluteLayout(this);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setSaveEnabled(false);
		// Children are added bottom to top: card area, upper panel, menu, then the start spinner
		// over everything until the first update cycle completes.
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
		// Grows with the square of the density, e.g. density 2 gives 2 * 2 * 200 = 800.
		glueThreshold = (int) (screenDensity * screenDensity * 200);
		// Called before super.onCreate, so the requested orientation is in place before the window
		// is created.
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

		// Subclasses must set CARDS_COUNT before this point. With 0 no card views are created.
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
		// The preferences flag set just above is consumed here and applied directly, so the first
		// update pass does not apply it again.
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
			// The extra is removed so a later onResume with the same intent does not repeat the
			// analytics event or the offer.
			intent.removeExtra("StartFromNotification");
			String option = intent.getStringExtra("Option");
			int index = intent.getIntExtra("Index", 0);
			if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
				CardGameApplication app = (CardGameApplication) getApplication();
				FirebaseAnalytics mFirebaseAnalytics = app.getFireBaseAnalytics();
				if (mFirebaseAnalytics != null) {
					String screenClass = getClass().getSimpleName();
					mFirebaseAnalytics.setCurrentScreen(this, screenClass, null);
					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Game");
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "StartedFromNotification");
					params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, Integer.toString(index));
					addScreenOrientationMetric(params);
					mFirebaseAnalytics.logEvent(screenClass, params);
				}
			}

			if (option != null && option.equals("VegasOffer")) {
				// 24 * 3600 * 1000 = 86,400,000 ms, one day. This fits in an int before it is
				// added to the long time.
				long time = System.currentTimeMillis() + 24 * 3600 * 1000;
				editor.putLong("offerEndTime", time).apply();
			}
			
			// Lets the new game dialog be shown again after a start from a notification.
			newGameDialogShown = false;
		}
	}
	
	private void initSolutionNavigationPanel() {
		// Reported as non-fatal if a panel already exists. removeNavigationPanel reports the
		// opposite case.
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
			// When the confirmation is disabled by preference, replay mode is left at once without
			// dialog 8.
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

	void updateLabelsSize(float kX, float kY) {
		// The smaller of the two scales keeps the labels within both screen dimensions.
		float minScale = Math.min(kX, kY);

		statusTime = rootLayout.findViewById(R.id.timeLabelView);
		scoreValue = rootLayout.findViewById(R.id.scoresLabelView);
		// Label views may be absent from the hierarchy; they are then skipped.
		if (statusTime != null)
			statusTime.initLabelView(minScale, R.drawable.ic_status_time);
		if (scoreValue != null)
			scoreValue.initLabelView(minScale, R.drawable.ic_status_score);
	}
		
	@Override
	public void onStart() {
		super.onStart();
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account != null) {
			playerID = account.getId();
			playerAlias = account.getGivenName();
			avatarURI = account.getPhotoUrl();
		}
	}

	private final Runnable _atGameFinish = this::atGameFinish;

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

	private boolean isAdDisabled() {
		UserPurchasesState userPurchaseState = this.userPurchasesState;
		// With no purchase state yet, ads count as disabled only in non-adware builds. State 0
		// disables them; other states may show dialog 12 unless the trial flag or state 3 applies.
		if (userPurchaseState == null) {
			return !BuildConfig.IsAdware;
		}
		int purchaseState = userPurchaseState.getPurchasesState();
		if (purchaseState == 0) {
			return true;
		}
		// Side effect: each check copies the personal-ad restriction into the trial flag.
		D.GDPR_TRIAL_PERIOD = D.GDPR_PERSONAL_AD_RESTRICTION;
		if (!D.GDPR_TRIAL_PERIOD && purchaseState != 3) {
			popupDialog(12);
		}
		return false;
	}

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

	private void endDancing() {
		// Does nothing unless a win animation is running, so repeated calls are harmless.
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
		// Brings back the game layout after the win animation, then runs the win handler if one is
		// requested and atGameFinish once the layout has been posted.
		setContentView(rootLayout);
		if (onWinReqNeed)
			getHandler().postDelayed(onWinGame, 10);
		mainLayout.post(_atGameFinish);
	}
	
	private void cancelPendingTouchEvents() {
		if (touchState != 0)
			processUpEvent();
	}

	@Override
	public void onPause() {
		// A drag still in progress is finished as an up event before pausing, so no card is left
		// held.
		cancelPendingTouchEvents();
		_isPaused = true;
		super.onPause();
	}

	private void disconnectWebSocket() {
		// Works even when no game was resumed; the controller is fetched, disconnected, and the
		// field cleared.
		if (controller == null) {
			controller = MultiplayerController.getInstance();
		}
		controller.disconnect();
		controller = null;
	}

	@Override
	protected void onStop() {
		try {
			putNotification(CardGameApplication.getAppContext(), false);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("putNotification failed", t);
		}
		// Static, so it is reset for all instances when the activity leaves the screen.
		newGameDialogShown = false;
		super.onStop();
		// Set after super.onStop, so the next update cycle sees the inactive-to-active transition
		// and processes the game timer again.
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
		// Receivers registered in onCreate are released here. A failure is reported as non-fatal
		// and does not stop onDestroy.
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
}
