package com.quameto.android.solitaires;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import com.adwhirl.util.AdWhirlUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.Random;

/**
 * Base activity for a card game. It turns touches into drag or click moves, scores those moves,
 * detects the end of a game and plays the bouncing-cards animation over a screenshot.
 */
public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter {
    SolitaireDeckRef[] _allDecks;
    public SolitaireCardRef _draggingCard;
    SolitaireCardRef _takenCard;

    int HOME_DECKS;
    int DEALT_DECKS;
    SolitaireDeckRef baseDeck;
    SolitaireDeckRef[] homeDecks;
    SolitaireDeckRef[] dealtDecks;

    private int hiScore;

    private   int _clickPointX, _clickPointY;
    private   CardGameApplication.SolitairePreferences prefs;
    private   SharedPreferences.Editor editor;
    
    private   boolean acceptingTouches = false;
    private   int scoresToSend = 0;

    public final ActivityX.HandlerX cardHandler = new ActivityX.HandlerX();

    final ActivityX.TransactionHelper visualMoveTransaction = new ActivityX.TransactionHelper(3000L);

    private boolean onWinReqNeed = false;

    AnimatedHashSet cardsToAnimate = new AnimatedHashSet();

    private final Rect cardRect = new Rect();
    private final Rect rectB = new Rect();
    private final Rect rectResult = new Rect();

    public GameStates gameStates;
    MyCoordinatorLayout rootLayout;

    private void onRevertLanded() {

        // Outside Vegas scoring, a revert is free until the rotation count reaches dealBy - 1. The
        // count rises after the check, so with dealBy 3 the first two reverts are free and each
        // later one costs 20. With dealBy 1 every revert costs 100.
        if ((!initialGameState.isVegas || !GameStates.normalState._isScoringOn) && GameStates._rotationsCount >= gameStates.getDealBy() - 1) {
            addScores(gameStates.getDealBy() == 1 ? -100 : -20);

        }
        GameStates._rotationsCount++;

        finaliseMove(false);
        visualMoveTransaction.end();
        if (gameStates.isDemoMode())
            autoHomeMove();
    }

    boolean _isPaused = false;

    boolean _dragStarted;

    public int _dragShiftsX;
    public int _dragShiftsY;
    int _cardOriginX;
    int _cardOriginY;

    private SolitaireDeckRef _prevDestinationDeck;

    private static boolean _isKeyboardEnabled = false;

    private boolean _dragDisabled;

    boolean _isClickMode = false;
    boolean _isClickAutoDrop = false;
    private SolitaireDeckRef _clickSourceDeck = null;
    SolitaireDeckRef _clickDestinationDeck = null;

    final InitialGameState initialGameState = new InitialGameState();

    public boolean _canAnimate = true;

    private boolean _scoreLoop = true;

    private long _presetHash = -1L;

    private final Runnable _thenFinishRevert = () -> onRevertLanded();


    // Game finish dance
    private boolean dancing = false;
    private ImageView danceView;
    private final Runnable MSDance = () -> danceStep();
    private double dancingHeightY;
    private double dancingStepX;
    private double dancingX;
    private double phase;
    private int dancingY;
    public int screenWidth;
    public int screenHeight ;
    public int cardWidth;
    public int cardHeight;

    private int dancingStep;
    private SolitaireCardRef dancingCard;
    private Rect dancingDst;
    private int dancingDeck;
    private SolitaireDeckRef[] danceDecks;
    private int danceDecksCount;

    private int t;
    private Canvas canvas;

    final Random random = new Random();
    public boolean _isLeftHanded = false;

    private double dancingRation;
    private   final Runnable _atGameFinish = () -> showGameFinish();

    private final Runnable screenShot = () -> startDance();


    private void revertStageAgain() {
        doRevertStage(false, _thenFinishRevert);
    }

    /**
     * Returns the deck the dragged card overlaps most, ignoring the card's own deck. With check
     * set, only decks that accept the card can be chosen. Returns null when nothing qualifies.
     */
    SolitaireDeckRef getDestinationDeck(SolitaireCardRef startingCard, boolean check) {
        int destinationPenalty = 0;
        SolitaireCardRef draggingCard = (_draggingCard == null) ? startingCard : _draggingCard;

        SolitaireCardRef topCard = draggingCard._deckRef.getTopCard();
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
                    int investigated = rectResult.width() * rectResult.height();
                    if (result)
                        investigated += screenHeight * screenWidth; // accepting decks always outweigh the rest
                    // The <= lets a later deck win an exact tie. For example, a 40x50 overlap on
                    // an accepting deck on a 1080x1920 screen weighs 2000 + 2073600, which beats
                    // any overlap with a deck that refuses the card.
                    if (destinationPenalty <= investigated && (!check || result) ) {
                        destinationDeck = deck;
                        destinationPenalty = investigated;
                    }
                }
            }
        }
        return destinationDeck;
    }

    /**
     * Returns false only when no game is in progress. A drop that lands nowhere still returns true
     * after the cards are lined up again in their source deck.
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
                // If the card is not in the deck, indexOf gives -1 and get(-1) throws, which lands
                // in the catch below. The do-while always moves at least one card.
                int startCardIndex = sourceDeck._cards.indexOf(startingCard);

                // each moved card shrinks the source deck, so the same index walks through the rest
                do {
                    sourceDeck._cards.get(startCardIndex).setCardState(0);
                    sourceDeck.moveCard(startCardIndex, destinationDeck);
                } while (startCardIndex < sourceDeck._cards.size());
            } catch (Throwable t) {
                collectReportWithDecks("Cards/decks index failure on " + startingCard);
            }

            if (sourceDeckType != 1) {
                sourceDeck.lineUpCards();
            }

            finaliseMove(sourceDeckType, destinationDeck._deckType, true);

            if (D.MULTIPLAY && isHaveOutBoardsCards() && prefs.getInt("mpBarState", 0) == 0)
                collapseMultiplayBar();

        } else {
            // A card taken from a type-1 deck is put back at the position recorded when the finger
            // went down.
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

    void dropCardsAnimated(SolitaireCardRef startingCard) {
        cardsToAnimate.beforeAnimations();
        dropCards(startingCard);
        cardsToAnimate.afterAnimations(_canAnimate);
    }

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

    void calcScoresOnDrop(int sourceDeckType, int destinationDeckType) {
        // Vegas scoring uses +5/-5. Otherwise the deltas are +10, +5 and -15.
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

    private void submitScore() {
        if (D.GOOGLE_GMS && !D.GDPR_GPS_RESTRICTION && _scoreLoop) {
            if ( (GameStates.normalState._isTimedGame || initialGameState.isVegas) && GameStates.normalState._isScoringOn) {

                // Non-Vegas scores outside 0..800000 are reset to 0 before sending. Vegas scores
                // are left as they are and do not update scoresToSend.
                if ((GameStates._score < 0 || GameStates._score > 800000) && !initialGameState.isVegas)
                    GameStates._score = 0;

                if (!initialGameState.isVegas)
                    scoresToSend = GameStates._score;
                if (CardGameApplication.isSignedIn)
                    sendScoresToGPS();
            }
        }
    }

    boolean checkForFinishSilently(boolean silent) {
        if (!gameStates.isNormalMode())
            return false;

        // A game already recorded as solved returns true before any bonus, counter or stat is
        // applied again.
        if (!isSendStatDisabled() && CardGameApplication.getSolitaireStat().isGameSolved())
            return true;

        if (!isGameFinishedV2()) {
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

        boolean hiScoreRulesApplocable = false;

        // time bonus for a finished timed game
        if (GameStates.normalState._isTimedGame && !initialGameState.isVegas && GameStates.normalState.secCount > 0) {

            hiScoreRulesApplocable = true;
            // Integer division. For example, 350 seconds gives a bonus of 2000. The secCount > 0
            // guard keeps this from dividing by zero.
            addScores(700000 / GameStates.normalState.secCount);
        }

        // bonus for the difficulty level
        if (initialGameState.presetMode == PresetMode.DIFFICULTY && hiScoreRulesApplocable) {
            // Applies only when the time bonus was given. Level 1 adds nothing and level 4 adds
            // 3000.
            addScores((initialGameState.difficultyLevel - 1) * 1000);
        }

        if (!D.FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY && !D.MULTIPLAY) {
            int wonGamesCount = prefs.getInt("queenieWon", 0) + 1;
            // Nothing is written here. The value is stored by the apply() call on the same editor
            // below.
            editor.putInt("queenieWon", wonGamesCount);
        }


        onWinReqNeed = true;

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
            hiScore = prefs.getInt(gameStates.calculateScoreStr(), 0);

            // The stored high score only ever rises.
            if (hiScore < GameStates._score) {
                hiScore = GameStates._score;
                editor.putInt(gameStates.calculateScoreStr(), hiScore).apply();
            }
        }

        updateStatusBar();

        // A mismatch between recorded moves and the move count, or an empty move list, is
        // reported, but the finish still goes ahead.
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

        overrideAnimation(false);

        // The dance starts 500 ms later, from a screenshot of the finished layout.
        cardHandler.postDelayed(screenShot, 500L);

        submitScore();

        return true;
    }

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
        // While paused, the step returns without scheduling another one, so the dance stops.
        if (_isPaused)
            return;

        dancingStep--;

        if (dancingStep <= 0 || !dancing) {
            // The previous dancing card is removed so that getTopCard yields the next one. Decks
            // are visited from the last index down, wrapping around. The dance ends only when a
            // wrap finds deck 0 empty. While dancing is false, this loop keeps consuming cards
            // until that happens.
            do {
                if (dancingCard != null)
                    dancingCard._deckRef._cards.remove(dancingCard);

                try {
                    // The index is post-decremented, so deck 0 is read before dancingDeck drops to
                    // -1. An out-of-range read is reported and treated as an empty deck.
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

            // Steps range over 50..199, so t ranges over 2..7.
            dancingStep = random.nextInt(150) + 50;
            dancingRation = 1.0 / dancingStep;
            t = dancingStep / 25;
            // With a 18000-in-50000 chance, or 36%, the card leaves past the right edge and
            // otherwise past the left. Left-handed mode flips this. The step is per frame, so the
            // card is off screen after dancingStep frames.
            dancingStepX = ((random.nextInt(50000) < 18000 ^ _isLeftHanded) ? (screenWidth + dancingWidth) : -dancingWidth) - params.x;
            dancingStepX *= dancingRation;

            dancingHeightY = (screenHeight - dancingHeight) - params.y;
            dancingX = params.x;
            dancingY = params.y;
            phase = 0;
        }

        // Phase reaches t*pi on the last frame, which makes t bounces. The exp term damps them, so
        // at the end e^-pi, about 0.043, leaves the card within roughly 4% of the drop height
        // above the floor. Phase 0 gives an offset of 0, so the card starts where it lay.
        phase += t * 3.1415926 * dancingRation;
        dancingX += dancingStepX;
        double dancingOffsetY = (1.0 - Math.abs(Math.cos(phase) * Math.exp(-phase / t))) * dancingHeightY;

        // Adding 0.5 rounds these values, which are expected to be positive.
        dancingDst.offsetTo((int) (dancingX + 0.5), dancingY + (int) (dancingOffsetY + 0.5));
        // The card is drawn onto the screenshot bitmap, which is never cleared, so earlier frames
        // stay visible. Only the card's rect is invalidated.
        dancingCard._imageView.drawFacedUpCardToCanvas(canvas, dancingDst, null);
        danceView.invalidate(dancingDst);

        scheduleDanceStep();

    }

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

    private void startDance() {

        if (_isPaused)
            return;

        dancing = true;

        danceView = new ImageView(this);
        danceView.setContentDescription("danceWindow");
        Bitmap mBmp = getScreenShot();

        // Without a bitmap the dance is skipped and the finish dialog is shown directly.
        if (mBmp == null) {
            endDancing();
            getHandler().post( _atGameFinish );
            return;
        }

        danceView.setImageBitmap(mBmp);
        danceView.setOnClickListener(v -> endDanceOnClick(v));

        dancingDst = new Rect(0, 0, cardWidth, cardHeight);

        dancingCard = null;
        dancingStep = 0;

        danceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        danceView.setKeepScreenOn(true);
        setContentView(danceView);


        // The dance uses the home decks, or the dealt decks when the game has none.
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

    private void scheduleDanceStep() {
        // 50 ms per step gives about 20 frames a second.
        if (D.DANCE_DELAY_ENABLE)
            getHandler().postDelayed(MSDance, 50L);
        else
            getHandler().post(MSDance);
    }

    void faceUpCard(SolitaireCardRef card) {

        if (gameStates.isDemoMode())
            card.executeOnLanding(this::autoHomeMove);

        playSound(0);
        card.setFacedUp(true);

        finaliseMove(initialGameState.isVegas ? 0 : 5, false);
    }

    void moveCardToHome(final SolitaireDeckRef destination, final SolitaireCardRef card) {
        card._deckRef.moveCard(card, destination);
        playSound(0);

        finaliseMove(initialGameState.isVegas ? 5 : 10, false);
    }

    void resetSelection() {
        if (_allDecks == null)
            return;

        // In mode 2, card and deck states are left untouched and only the click source is cleared.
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

    private void handleFingerDown(SolitaireCardRef card) {
        if (card == null || !checkGameInProgress())
            return;

        _draggingCard = null;
        changeDragCardState(false);
        // A tap on the empty base also disables dragging for the rest of this touch.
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
        // Dragging is refused when the deck does not allow it, or when its top card is face down
        // on a type 0 or type 3 deck.
        _dragDisabled = (!sourceDeck._dragEnabled) || (!_takenCard._isFacedUp && (sourceDeckType == 0 || sourceDeckType == 3));

        if (_dragDisabled) {
            if (_isClickMode)
                resetSelection();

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

                // Tapping the selected source deck a second time clears the selection.
                if (_clickSourceDeck == newSourceDeck) {
                    playSound(0);
                    resetSelection();
                } else {
                    if (_clickSourceDeck != null)
                        selectSourceDeck(_clickSourceDeck, 0, false);
                    _clickSourceDeck = newSourceDeck;

                    // The selection starts at the bottom card of the run that can move, not at the
                    // tapped top card.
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
                AbsoluteLayout.LayoutParams params1 = ((SolitaireImageView) _takenCard._imageView)._params;
                _cardOriginX = params1.x;
                _cardOriginY = params1.y;
                // The drag itself only begins on the first finger move.
                _draggingCard = onGetBottomCard(_takenCard);
            }
    }

    private void handleFingerUp() {
        if (_prevDestinationDeck != null) {
            _prevDestinationDeck.setDeckState(0);
            _prevDestinationDeck = null;
        }

        SolitaireCardRef draggingCard = _draggingCard;
        // Cleared first so that a touch without a drag leaves no dragging card. It is restored
        // before dropping because getDestinationDeck reads it.
        _draggingCard = null;

        if (_takenCard != null && checkGameInProgress()) {
            _dragDisabled = false;

            if (_dragStarted) {
                changeDragCardState(false);
                _draggingCard = draggingCard;
                playSound(0);
                dropCardsAnimated(_takenCard);
            }

            if (_takenCard == null)
                return;

            SolitaireDeckRef sourceDeck = _takenCard._deckRef;
            int size = sourceDeck._cards.size();
            _takenCard = null;

            // In demo mode, card states are left as they are.
            if (gameStates.isDemoMode())
                return;

            for ( int i = size - 1; i >= 0; i-- )
                sourceDeck._cards.get(i).setCardState(0);
        }
    }

        private void handleFingerMove() {
        if (_takenCard != null && _draggingCard != null && (!_dragDisabled) && checkGameInProgress()) {
            SolitaireCardRef draggingCard = _draggingCard;
            AbsoluteLayout.LayoutParams params = ((SolitaireImageView) draggingCard._imageView)._params;
            int currentX = params.x;
            int currentY = params.y;

            SolitaireDeckRef sourceDeck = draggingCard._deckRef;

            // On the first move only, the cards are lifted, destinations are marked and the
            // finger's offset from the card corner is fixed, so the card keeps that offset while
            // dragged.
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
}
