package com.quameto.android.solitaires;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.talsaVik.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.quameto.android.solitaire.queenie.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {

	private static boolean _isKeyboardEnabled;

	public int CARDS_COUNT;

	/**
	 * Base deck.<br>
	 * In keyboard mode it is selected first while it is enabled.
	 */
	SolitaireDeckRef baseDeck;

	/**
	 * Opened base deck.<br>
	 * It has to be assigned in every game.
	 */
	SolitaireDeckRef openedBaseDeck;

	/** Gap between two decks in pixels */
	int DECKS_GAP_X;

	public boolean _autoMoveInProgress;

	private boolean _isAutoMoveEnabled;

	public boolean _isPowerSaving;

	int tryCardToHome(SolitaireCardRef srcCard) {
		return 0;
	}

	SolitaireDeckRef[] _allDecks;

	public GameStates gameStates; //move-creation and move-playing class

	/**
	 * Deck selected in keyboard mode:<br>
	 * baseDeck if it is enabled, otherwise openedBaseDeck in stonewall<br>
	 * when it is not empty, otherwise the first deck of dealtDecks.
	 */
	private SolitaireDeckRef currentSelectedDeck = null;

	public boolean isBaseRevertAllowed() {
		return true;
	}

	private boolean acceptingTouches = false;

	private ArrayList<Integer> achievementsList = new ArrayList<>();

	private int scoresToSend = 0;

	public SolitaireImageView clickedView;

	/**
	 * Atomic moves of the move being made.<br>
	 * moveInProgress is treated as one compound move.
	 */
	private ArrayList<SolitaireAtomicMove> moveInProgress = createEmptyMoveInProgress();

	SolitaireDeckRef[] dealtDecks;

	/**
	 * Assigned from the cards created via onCreateAllCards()
	 */
	SolitaireCardRef[] allCards;

	private final Rect rectB = new Rect();

	/**
	 * Creates the game's decks.
	 */
	protected abstract void onCreateDecks();

	protected abstract boolean isGameFinished();

	public boolean _canAnimate = true;

	private boolean _scoreLoop = true;

	boolean _isBackPresent = true;

	private boolean _rndCardBack;

	boolean _isClickMode = false;

	private boolean _isClickHighlight = false;

	boolean _isClickAutoDrop = false;

	final Random random = new Random();

	private String playerID = null;

	private String playerAlias = null;

	private SharedPreferences.Editor editor;

	private CardGameApplication.SolitairePreferences prefs;

	private DemoOverlay demoOverlay;

	final InitialGameState initialGameState = new InitialGameState();

	MyCoordinatorLayout rootLayout;

	private MultiplayBar multiplayBar;

	private MultiplayerController controller;

	private static AdEventReceiver interstitialAdReceiver;

	private UserPurchasesState userPurchasesState;

	private static WeakReference<CardGameActivity> lastKnownGameInstance;

	ArrayList<Integer> calculateAchievement(boolean _isScoringVegas, long points, int _rotationsCount, int _movesCount,
			int secCount) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		// Thresholds are cumulative, and first win is always included. For example, 1200 points in
		// 150 seconds yields fast solution, first win, 1000 and 500.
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
		// Scores are added first so the status bar update inside finaliseMove sees them.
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

		// Only user moves are written here. Auto moves and auto-home moves are not.
		boolean isMake = !_autoMoveInProgress && !isAutoHome;

		if (isMake) {
			gameStates.writeMoves();
		}

		if (CardGameApplication.getSolitaireStat().isGameInProgress()) {
			checkForFinishSilently(false);
		}

		updateStatusBar();

		if (isAutoHome) {
			// Auto-home runs last, after the undo snapshot and status bar reflect this move.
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

			// The source deck never counts. Every visited deck has its _destinationDropIndex
			// overwritten, with -1 meaning no drop.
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
						// From a _deckType 1 source, a type 3 candidate is taken as soon as any
						// candidate counted so far is not type 2.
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

				// More than one _deckType 2 candidate ends the search with the latest candidate.
				// This runs before setDeckState, so that deck and all later ones keep their
				// previous state and drop index.
				if (stackCandidatesCount > 1) {
					return result;
				}
				
				if( _isClickHighlight || _isClickAutoDrop ) {
					destDeck.setDeckState(index == -1 ? 0 : 2 );
				}
			}

			// Otherwise a destination is chosen only when exactly one deck accepts the cards. No
			// candidates or several give null.
			if( candidatesCount == 1 ) {
				return result;
			} else {
				return null;
			}
		} else if( D.freecellGame && _isClickAutoDrop ) {
			// highlight of single acceptable drop deck
			int candidatesCount = 0;
			int servicePrioritySourceCount = 0; 
			int servicePriorityDestonationCount = 0;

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

					if( destDeck._deckType == 3 ) {
						// A non-empty type 3 deck wins once there is an earlier candidate that is
						// not type 4 and no type 2 candidate has been seen.
						if( candidatesCount > 1 && candidatesCount > (0 + servicePriorityDestonationCount) && topCard != null && servicePrioritySourceCount == 0 ) {
							return destDeck;
						}
					}
					
					if( destDeck._deckType == 4 ) {
						servicePriorityDestonationCount++;
					}
					
					// return temp
					result = destDeck;
				}
				if (servicePrioritySourceCount > 1) {
					return result;
				}

				// When there are at least two candidates and all of them are type 4, the last one
				// is returned at the deck whose _index equals the final array position. This
				// relies on _index matching array order.
				if(servicePriorityDestonationCount > 1 && servicePriorityDestonationCount == candidatesCount && destDeck._index == _allDecks.length-1 ) {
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

	public boolean isGameFinishedV2() {
		if( D.MULTIPLAY ) {
			updateMPScoresBar( true );
		}

		boolean result = true;

		try {
			result = isGameFinished();
		} catch (Throwable e) {
			// If isGameFinished throws, result stays true, so a failing check counts as finished.
			AdWhirlUtil.NonFatalError.collectReport("isGameFinished() failed", e);
		}

		return result;
	}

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

		// Runs after every path of the legacy deal, including its early returns.
		applyVerticalDecksOffset();
	}

	private void dealSavedCardsLegacy(boolean restoreFromSaved, boolean doStartNewGame) {
		removeDialogs();
		_isAutoMoveEnabled = prefs.getString("automationType", "autoAll").equals("autoAll"); 

		updateUI();
		
		// The order matters because of short-circuiting. Undo is loaded only after state loads,
		// and neither is read unless restoring.
		boolean isDeckDealt = restoreFromSaved && loadState() && loadUndo(true);

		// In demo mode with no overlay yet, dealing stops here and showDemo runs later on the
		// handler.
		if( gameStates.isDemoMode() && demoOverlay == null )
		{
			getHandler().post( () -> showDemo( false ) );
			return;
		}
			
		// A failed restore sets doStartNewGame, which skips the seed advance below, so the current
		// seed is dealt again instead of the next preset.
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
				// A restored single-player game must hold exactly _movesCount recorded moves. Any
				// mismatch is reported as solution error 108.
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

		// Seeding before the deal makes every draw from random during it depend only on the seed.
		random.setSeed(gameStates.getSeed());

		if( gameStates.isNormalMode() ) {
			editor.putString("queeniesolution", "").apply();
		}

		initialiseNewGame();

		tryToShowHints();
	}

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

		// Animation is switched on only when requested and power saving is off. Otherwise
		// _canAnimate keeps its current value.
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

	private void initialiseNewGame() {
		removeGameFinishedDialog();

		GameStates.normalState.secCount = 0;
		// A Vegas game starts 52 in debt.
		GameStates._score = initialGameState.isVegas ? -52 : 0;
		processGameTimer();
		GameStates._movesCount = 0;
		GameStates._rotationsCount = 0;

		createInitialTableStateForCurrentSeed(true);

		gameStates.clearMovesHistory();
		
		// show Bank
		if (D.klondikeGame && initialGameState.isVegas && gameStates.isNormalMode()) {
			// The stored bank for this score key, or the in-memory bank when none is stored, is
			// charged 52 for the new deal.
			GameStates._bankValueNew = prefs.getInt(gameStates.calculateScoreStr(), GameStates.normalState._bankValue);
			GameStates._score = -52;
			GameStates._bankValueNew -= 52;
		}

		editor.apply();

		// The dealt layout is stored as the first compound move before state, undo and moves are
		// saved. moveInProgress is reset only after writing.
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
			// Stat receives the played count from before this increment.
			int played = prefs.getInt( "queeniePlayed", 0);
			editor.putInt("queeniePlayed", 1 + played);
			// protect from invalid dealBy
			if( gameStates.getDealBy() < 1 ) {
				collectReportWithDecks("Invalid DealBy");
				initialGameState.dealBy = 1;
				initialGameState.storeParams(false);
			}
			SolitaireStat stat = CardGameApplication.getSolitaireStat();
			final int bankValue = GameStates.normalState._bankValue;
			stat.setStateInitialized(
					getGameNameForStat(),
					gameStates.getSeed(),
					gameStates.getDealBy(),
					D.klondikeGame ? initialGameState.isVegas : initialGameState.pyramidSimple,
					bankValue,
					played,
					prefs.getInt( "queenieWon", 0 ),
					playerID,
					playerAlias,
					D.MULTIPLAY,
					_scoreLoop);
			editor.apply();
		}
	}

	void initSelectedDeck() {
		// Keyboard selection is skipped in replay mode. The fallbacks need dealtDecks to be
		// non-empty.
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
		// Outside normal mode no stats are kept, so the game counts as in progress while it is not
		// finished.
		if( isSendStatDisabled() ) {
			return !checkForFinishSilently(true);
		} else {
			return CardGameApplication.getSolitaireStat().isGameInProgress();
		}
	}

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
			// In Vegas mode the bank value is submitted multiplied by a million, as a long. A bank
			// of 3000 becomes 3,000,000,000, which would overflow int arithmetic without the L
			// suffix.
			long points = initialGameState.isVegas ? GameStates._bankValueNew * 1000000L : scoresToSend;
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
			try {
				if( CardGameApplication.isSignedIn )
				{
					// The leaderboard index is dealBy minus one plus the offset, so dealBy 3 in
					// Vegas picks index 6, leaderboardDrawBy3vegas. A dealBy outside 1 to 4 throws
					// here and is only reported.
					Games.getLeaderboardsClient(CardGameActivity.this, account).submitScore(getString(leaderboards[gameStates.getDealBy()-1+indexOffset]), points);

					SaveGame savedGame = SaveGame.getInstance();
					savedGame.init();
					// High scores are synced only after the snapshot load completes, and are then
					// written back.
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

			// Each unlock is tried on its own, so one failing achievement does not stop the rest.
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

	private void initAd() {
		// Billing is initialised before the ad check, so it exists even when ads are disabled.
		if (userPurchasesState == null) {
			initBilling();
		}

		if (isAdDisabled()) {
			return;
		}

		interstitialAdReceiver = AdEventReceiver.getInstance(this);
		interstitialAdReceiver.interstitialAdManager.resume();
	}

	private void restoreSoundVolume() {
		SharedPreferences pref = AdWhirlManager.getPrefs();
		if ( pref != null && pref.contains("adVolume")) {
			SharedPreferences.Editor prefEdit = AdWhirlManager.getPrefsEditor();
			AudioManager audioManager;
			try {
				audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
				// The saved system volume is restored only if the music volume still equals the
				// level stored as adVolume. adVolume is removed either way.
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == pref.getInt("adVolume", 0)) {
					int fadeInAnimationId = android.R.anim.fade_in;
					int fadeOutAnimationId = android.R.anim.fade_out;
					overridePendingTransition(fadeInAnimationId, fadeOutAnimationId);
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

	private void destroyIAd() {
		if( D.MULTIPLAY )
		{
			controller = MultiplayerController.getInstance();
			// The multiplayer model can keep the shared interstitial receiver alive when this
			// activity is destroyed.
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

	@Override
	public boolean mustIgnoreMenuTouchEvent(MotionEvent event) {
		if( event.getAction() != MotionEvent.ACTION_DOWN ) {
			// Only ACTION_DOWN can be filtered. Every other action passes.
			return false;
		}

		int x = Math.round(event.getX());
		int y = Math.round(event.getY());

		View gripButton = rootLayout.findViewById(R.id.gripButton);
		// Touches on the grip button or the button bar are never ignored. rectB is reused for each
		// hit test.
		if( gripButton.getGlobalVisibleRect(rectB) && rectB.contains(x, y)) {
			return false;
		}

		View buttonsFlex = rootLayout.findViewById(R.id.buttonsFlex);
		if( buttonsFlex.getGlobalVisibleRect(rectB) && rectB.contains(x, y)) {
			return false;
		}

		// No touch is ignored until dealtDecks is assigned.
		if( dealtDecks == null ) {
			return false;
		}

		for( SolitaireDeckRef deck : _allDecks )
		{
			deck.getRect( rectB );
			// Deck rects are widened by the deck gap horizontally and by 1 pixel vertically, so
			// touches in the gaps still reach a deck. The first matching deck decides.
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

	private boolean isItWorthTouchingDeck( SolitaireDeckRef deck ) {
		// Outside slide-menu mode, or in click mode, every deck is worth touching.
		if( calculateMenuSlideOption() && !_isClickMode ) {
			if( deck._deckType == 0 && isBaseRevertAllowed() ) {
				// The base deck is worth touching only while it or the opened base deck still
				// holds cards.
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

	public static CardGameActivity getLastKnownGameInstance() {
		return lastKnownGameInstance != null ? lastKnownGameInstance.get() : null;
	}

	public void setLastKnownGameInstance() {
		// This is a weak reference, so the activity can still be collected, after which the getter
		// returns null.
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

	static class AnimatedHashSet extends HashSet<SolitaireCardRef>{
		void beforeAnimations(){
			// The sentinel keeps the set non-empty while cards are collected. It is removed before
			// the cards are started.
			add(D.EMPTY_BASE_REF);
		}

		void afterAnimations(boolean _canAnimate){
			remove(D.EMPTY_BASE_REF);
			for(Iterator<SolitaireCardRef> it = iterator(); it.hasNext();){
				it.next().startCardAnimation(!_canAnimate);
			}
			clear();
		}
	}
}
