package com.quameto.android.solitaires;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {

    public final ActivityX.HandlerX cardHandler = new HandlerX();
    final TransactionHelper visualMoveTransaction = new TransactionHelper(3000);
    boolean        shouldRevertOnClick;
    boolean        twistAnimationOnClick;
    public MyAbsoluteLayout mainLayout;
    MyCoordinatorLayout rootLayout;
    public GameStates gameStates;

    boolean _isBackPresent = true;
    public int _animationsCount = 0;
    public int cardWidth;
    public int cardHeight;
    public int screenWidth;
    /** Ordered list of all decks; the position of a deck is its index. */
    SolitaireDeckRef[] _allDecks;
    private TextView counter;
    boolean _dragStarted;
    private DemoOverlay demoOverlay;

    final ArrayList<SolitaireDeckRef> allDecks = new ArrayList<>(32);
    final Random random = new Random();
    SolitaireDeckRef baseDeck;
    SolitaireDeckRef openedBaseDeck;
    SolitaireDeckRef[] homeDecks;
    SolitaireDeckRef[] dealtDecks;
    SolitaireDeckRef[] freeCellDecks;
    int VALUES_COUNT;
    int SUITS_COUNT;
    public int CARDS_COUNT;
    public boolean _isLeftHanded = false;
    private boolean _isSoundEnabled;
    // initial game state
    final InitialGameState initialGameState = new InitialGameState();
    private int          multiplayDealBy;
    private long         multiplaySeed;
    SolitaireCardRef[] allCards;

    /**
     * If set to true forces CardGameActivity to create new deal
     * when the gameplay is initialized.
     */
    private static boolean newGameOrdered;
    private static boolean restartOrdered;

    // Preferences of the game.
    private CardGameApplication.SolitairePreferences prefs;

    /** Set to true once the Hints dialog has been shown. */
    private static boolean hintsShown;
    private boolean _rndCardBack;

    private static AdEventReceiver interstitialAdReceiver;

    private final Runnable delayedNextButtonRepeat;
    private final Runnable delayedPrevButtonRepeat;
    private final Runnable _replayPrevMove;
    private final Runnable initAdRunnable;

    /**
     * Without a screenshot, the table fades out over 800 ms, is restored, then fades back in. With
     * one, an image of the old table is laid on top and faded out over the already restored table.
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
            // Layout transitions are disabled so redealing the cards does not animate under the
            // overlay.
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

            // Brought to the front so the old image covers the redealt table until the fade ends.
            imgFadingTable.bringToFront();
            imgFadingTable.animate().setDuration(800).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bitmap is detached before the view is removed.
                    imgFadingTable.setImageBitmap(null);
                    parentLayout.removeView(imgFadingTable);
                }
            });
        }
    }

    // returns true from this method does not smth bad happens
    private boolean nonInteractiveReplayMovesFromList() {
        mainLayout.setAlpha(0);
        mainLayout.animate().alpha(1).setDuration(600).start();

        // Animations are off so every move is applied at once. They are restored after the loop.
        overrideAnimation(false);
        // Replay starts from move 1 and stops at the end, at the replay counter, or at the first
        // failing move.
        gameStates.setCounter(1);
        boolean ok = true;
        // NOTE. vvv variable CHANGED during the loop vvv
        while(!gameStates.isCounterAtEnd() && !gameStates.isCounterEqualsReplayCounter() && ok) {
            ArrayList<SolitaireAtomicMove> movesList = gameStates.getMoveByCounter();
            if (movesList == null)
                return true;

            try {
                for (SolitaireAtomicMove amove : movesList) {
                    int sourceDeckIndex = amove._sourceDeckIndex;
                    int sourceCardIndex = amove._sourceCardIndex;
                    int destDeckIndex = amove._destDeckIndex;
                    boolean facedDest = amove._facedDest;

                    SolitaireDeckRef sourceDeck = _allDecks[sourceDeckIndex];
                    SolitaireDeckRef destDeck = _allDecks[destDeckIndex];

                    // Same source and destination means the card is only flipped in place. The
                    // exception is a type-1 deck in Stonewall, where the card really moves within
                    // the deck.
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

    private void interactiveReplayMoveFromList(boolean firstCall) {
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(gameStates.isCounterAtEnd()))
            return;
        // A new first call is ignored while a visual move is still running.
        if (firstCall && visualMoveTransaction.inProgress())
            return;
        AdWhirlUtil.NonFatalError.checkAndReportIf(_animationsCount > 0, "ReplayMove during active animation");

        try {
            ArrayList<SolitaireAtomicMove> movesList = gameStates.getMoveByCounter();
            if (movesList == null)
                return;

            boolean cheengeCards = D.cheopsGame | D.doubletsGame | D.pyramidGame;
            int moveCount = movesList.size();

            // A continuation call starts at index 1 because its first call already animated atomic
            // move 0.
            for (int i = firstCall ? 0 : 1; i < moveCount; ++i) {
                // Only a first call reaches i == 0, so the transaction is started once per
                // replayed move.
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
                    // The end callback is attached only to the last atomic move, so it fires once
                    // per replayed move.
                    if (i == moveCount - 1) {
                        sourceCard.executeOnLanding(cardAnimationEnds);
                    }
                    sourceCard.setFacedUp(facedDest, false);
                } else {
                    // In Cheops, Doublets and Pyramid, a multi-card move animates its first card
                    // alone. Its landing then replays the remaining atomic moves.
                    if (moveCount > 1 && firstCall && cheengeCards) {
                        sourceCard.setFacedUp(facedDest, false);
                        sourceCard.executeOnLanding(() -> interactiveReplayMoveFromList(false));
                        sourceDeck.moveCard(sourceCardIndex, destDeck, false);
                        break;
                    } else {
                        // only one path left to work right -- handle stonewall move here
                        if (D.stonewallGame && (sourceDeck == destDeck) && (sourceDeck._deckType == 1)) {
                            for (int k = openedBaseDeck._cards.size() - 2; k >= 0; k--) {
                                SolitaireCardRef card = openedBaseDeck._cards.get(0);
                                // The landing callback goes on the deck's first card, on the last
                                // pass of the first atomic move.
                                if (i == 0 && k == 0) {
                                    card.executeOnLanding(cardAnimationEnds);
                                }
                                openedBaseDeck.moveCard(sourceCard, openedBaseDeck, false);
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

    private boolean isUndoAbsent(boolean firstCall) {
        boolean res = false;
        if (gameStates.isNormalMode()) {
            // On the first call one recorded move is enough; later calls need two. With exactly
            // one move, the first call gives false and later calls give true.
            int extraMoves = firstCall ? 1 : 2;
            res = (gameStates.getCurrentMovesList().size() < extraMoves)
                    || !checkGameInProgress();
        }
        return res;
    }

    private void exitReplayMode() {
        // Pending replay steps and button repeats are cancelled first, so none of them runs after
        // the mode switch.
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
        // A game still in progress is redealt and its timer resumed. Otherwise the New Game dialog
        // is posted.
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
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", String.format(getString(R.string.shareSubj), getAppLabel()));
        intent.putExtra("android.intent.extra.TEXT", compileShareString());
        intent.setType("text/plain");
        startActivityForResult(Intent.createChooser(intent, null), 15085);
    }

    long getRandomPreset() {
        // Reseeds from the boot clock. Later getNextRandomPreset calls continue this sequence
        // instead of reseeding.
        random.setSeed(SystemClock.elapsedRealtime());
        return getNextRandomPreset();
    }

    long getNextRandomPreset() {
        // Maps the random long onto a preset number from 1 up to 199999. For example, 400000 %
        // 199999 = 2, plus 1 gives preset 3.
        return Math.abs(random.nextLong()) % 199999L + 1L;
    }

    /**
     * Picks presets at random until one of the requested difficulty is found,
     * looking it up in the ".stat" file of the current deal mode.
     */
    long iteratePresetsForDifficulty(long current, int difficultyLevel) {
        // Levels outside 1..5 are reported and replaced by level 3.
        if (difficultyLevel < 1 || difficultyLevel > 5) {
            AdWhirlUtil.NonFatalError.collectReport("Wrong difficulty level " + difficultyLevel + ", using default",
                    new IllegalArgumentException());
            difficultyLevel = 3;
        }
        // With dealBy 3 and a simple pyramid in a non-Klondike game, this reads
        // "queenie-3-1.stat".
        String statFileName = "queenie-" + gameStates.getDealBy() + '-'
                + (!D.klondikeGame && initialGameState.pyramidSimple ? '1' : '0') + ".stat";
        try (RandomAccessFile file = new RandomAccessFile(getFileStreamPath(statFileName), "r")) {
            while (true) {
                // Presets are numbered from 1, so preset N is stored at byte offset N - 1. Past
                // the end of the file, read() gives -1, which never equals a level from 1 to 5, so
                // another random preset is tried.
                file.seek(current - 1L);
                // each byte holds the difficulty digit of the preset with that number
                if (file.read() - '0' == difficultyLevel)
                    break;
                current = getNextRandomPreset();
            }
        } catch (Throwable e) {
            // On any failure, the last preset tried is returned even if its difficulty does not
            // match.
            AdWhirlUtil.NonFatalError.collectReport(".stat failure", e);
        }
        return current;
    }

    long getNextPreset() {
        long seed = gameStates.getSeed();
        // A seed of 399999 is returned unchanged, whatever the preset mode.
        if (seed == 399999L) {
            return seed;
        }
        PresetMode presetMode = initialGameState.presetMode;
        // Vegas scoring always deals a random preset, overriding the stored mode.
        if (initialGameState.isVegas) {
            presetMode = PresetMode.RANDOM;
        }
        if (presetMode == PresetMode.CUSTOM) {
            return seed;
        }
        if (presetMode == PresetMode.INCREMENTAL) {
            long nextSeed = seed + 1L;
            // Incremental mode wraps around after 200000. For example, 200000 gives 200001, which
            // is past the limit, so it becomes 1.
            return nextSeed <= 200000L ? nextSeed : 1L;
        }
        // Computed before the mode checks because RANDOM, DIFFICULTY and the fallback all start
        // from it.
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
        // Paired with the finishGuiUpdate call at the end of the worker thread.
        rootLayout.startGuiUpdate();
        Thread thread = new Thread(() -> {
            Bitmap bitmap = null;

            // A custom back is only used when backs are not random. If it is missing or cannot be
            // decoded, a built-in back is used instead.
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
                // Built-in back index from 0 to 10. This uses the thread's own generator, leaving
                // the activity's seeded random untouched.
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

    private void initializeGameplay() {
        if (BuildConfig.IsAdware) {
            getHandler().postDelayed(initAdRunnable, 500);
        }

        if (D.MULTIPLAY && multiplayDealBy > 0 && multiplaySeed >= 0) {
            // Multiplay with a set deal size and seed is not supported here.
            throw new IllegalStateException("Unsupported legacy code");
        } else {
            if (CardGameApplication.isDemoAvailable() && Utils.isDeviceHasTouch(CardGameActivity.this)) {
                int demoAlreadyShown = prefs.getInt("demo_already_shown", 0);
                if (demoAlreadyShown == 0) {
                    // The first demo run returns early, skipping the status bar update below.
                    showDemo(true);
                    return;
                }
            }

            // 'New Game' dialog start game
            if (newGameOrdered) {
                // The order flags are static and cleared before dealing, so each order acts once
                // across activity instances.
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

                // Checked again after the restore, so a game that is not in progress still gets
                // the New Game dialog.
                if (!checkGameInProgress()) {
                    removeGameFinishedDialog();
                    getHandler().post(showNewGameDialogRunnable);
                }
            }
        }

        if (openedBaseDeck != null)
            openedBaseDeck._autoHomeEnabled = gameStates.getDealBy() == 1;

        updateStatusBar();
    }

    private final Runnable showNewGameDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, the dialog is retried every second.
            if (!_isPaused) {
                showNewGameDialog();
            } else {
                getHandler().postDelayed(showNewGameDialogRunnable, 1000);
            }
        }
    };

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
            // At least one full day must have passed since install. An unknown install time keeps
            // days at 0, so no hints are shown. hintsShown is static, so hints show at most once
            // per process.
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
            // Only exact SolitaireImageView instances are resized; subclasses are skipped.
            if (item.getClass() == SolitaireImageView.class) {
                SolitaireImageView v = (SolitaireImageView) item;
                v.applyDimensions(cardWidth, cardHeight);
            }
        }
    }

// Creates the decks on first call; later calls create them anew only to copy their visual attributes
// into the existing decks. allDecks list is filled by onCreateDecks().

    private void createOrReuseDecks() {
        // Set to the decks area width while onCreateDecks runs, then to the full screen width
        // below.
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
                // The array index is the deck number, and saved games rely on it.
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

            // Assumes onCreateDecks produces the same decks in the same order as on the first
            // call.
            for (int i = 0; i < _allDecks.length; i++) {
                SolitaireDeckRef srcDeck = allDecks.get(i);
                srcDeck.injectVisualAttributesTo(_allDecks[i]);
            }
        }
        allDecks.clear();

        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        screenWidth = cardsParameters.getScreenWidth();
        // Centres the decks area. For example, a 1080 px screen with a 960 px decks area shifts
        // every deck by 60 px.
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
        // A count of 0 is accepted, since nothing is dealt before the first deal.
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

        // All cards must be on the opened base deck, so limit starts positive. Each pass moves one
        // random remaining card to the base deck, n passes in all.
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
                // Card index is suit * VALUES_COUNT + value. With 13 values, suit 2 and value 4
                // give index 30. Cards start face up only when there is no back.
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
            // Swings from -10 to 10 degrees around the top centre of the card. For example, a 100
            // px wide card pivots at x = 50.
            RotateAnimation animation = new RotateAnimation(-10f, 10f, cardWidth >> 1, 0);
            animation.setInterpolator(new WaveInterpolator());
            animation.setDuration(200);
            animation.setFillAfter(false);
            animation.setFillBefore(false);
            card._imageView.startAnimation(animation);
            playSound(5);
        }
    }
}
