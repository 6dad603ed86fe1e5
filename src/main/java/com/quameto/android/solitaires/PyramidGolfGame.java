/*
 * Runs a pyramid-shaped golf solitaire: a face-down stock, one home pile and 28 single-card piles
 * laid out as a seven-row pyramid. onCreateDecks builds and positions every pile, then onDealCards
 * puts one face-up card on each pyramid pile and the first stock card on the home pile. A card may
 * go home when its value is one above or below the home top, wrapping between 12 and 0.
 * wasteCardsAndUpdateDecksSelections keeps each pile's _dragEnabled flag in step with whether the
 * two piles below it are empty. It runs after dealing and after undo, and checkForNoMoves,
 * onCardDoubleClick and onGetBottomCard all read those flags.
 */
package com.quameto.android.solitaires;

public class PyramidGolfGame extends CardGameActivity
{

    private final int DEALT_DECKS_ROW;
    private final int DEALT_DECKS_COLUMN;

    public PyramidGolfGame()
    {
        super();

        DEALT_DECKS_ROW = 7;
        DEALT_DECKS_COLUMN = 7;
        // 28 is the pyramid's 1+2+...+7 piles.
        DEALT_DECKS = 28;

        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 1;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;

        _isClickAutoDrop = true;
        twistAnimationOnClick = true;


    }
    @Override
    public void onCreateDecks() {

        //calculate game parameters
        DECKS_GAP_X = ((screenWidth) - (cardWidth * DEALT_DECKS_COLUMN)) / (DEALT_DECKS_COLUMN + 1);
        if (DECKS_GAP_X > (cardWidth / 3))
            DECKS_GAP_X = (cardWidth / 3);
        // Splits the height left after a 60*kY band and one card over the seven rows, capped at
        // half a card height so rows overlap.
        DECKS_GAP_Y = Math.min((int)((screenHeight - kY * 60.0F - cardHeight) / (double)(DEALT_DECKS_ROW)), cardHeight / 2);

        int stepX = cardWidth+DECKS_GAP_X;

        int originX = DECKS_GAP_X;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        baseDeck = new SolitaireDeckRef(originX, 1, 0, this);
        baseDeck.setDeckDirections(0.1F, 0.1F, 0, 0);
        baseDeck.setDeckAttribute(16);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();

        allDecks.add(baseDeck);

        // The opened stock pile shares the stock's position and is never added to allDecks.
        openedBaseDeck  = new SolitaireDeckRef(originX, 1, 1, this);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;
        openedBaseDeck._autoHomeEnabled = false;

        originX += stepX;

        SolitaireDeckRef newHomeDeck = new SolitaireDeckRef(originX, 1, 2, this);
        newHomeDeck.setDeckDirections(0, 0, 0.1F, 0.1F);
        newHomeDeck.setDeckAttribute(2);
        newHomeDeck._deckEnabled = true;
        newHomeDeck._dragEnabled = false;
        newHomeDeck._acceptsCards = true;
        newHomeDeck._autoHomeEnabled = false;
        newHomeDeck.allowLeftHanded();

        allDecks.add(newHomeDeck);
        homeDecks[0] = newHomeDeck;

        int deckNumber = 0;

        // row i of the pyramid holds the decks 0 .. i-1
        for (int i = 1; i <= DEALT_DECKS_ROW; i++)
        {
            for (int j = 0; j < DEALT_DECKS_COLUMN; j++)
            {
                if (j == i)
                    break;
                // Centres row i on the screen: its left edge starts half a row width left of
                // centre and each column adds one step. For example, row 1 holds one pile at
                // screenWidth/2 + gap/2 - step/2, which is about centre minus half a card.
                originX = (this.screenWidth/2)+(DECKS_GAP_X/2)-((cardWidth+DECKS_GAP_X)/2)*i+(cardWidth+DECKS_GAP_X)*j;

                // Row i sits i vertical gaps down, plus a third of a gap.
                int originY = ((DECKS_GAP_Y * i)+ DECKS_GAP_Y/3);

                // Rows are stored one after another: row i starts at the triangular number
                // (i-1)*i/2. For example, row 3 starts at index 3, and row 7 covers indices 21 to
                // 27.
                deckNumber = ((i-1)*i)/2 + j;
                SolitaireDeckRef deck = new SolitaireDeckRef(originX, originY, 3, this);
                deck.setDeckDirections(0, 3.0F, 0, 14.0F);
                deck._deckEnabled = true;
                deck._dragEnabled = true;
                deck._acceptsCards = false;
                deck._autoHomeEnabled = false;

                allDecks.add(deck);
                dealtDecks[deckNumber] = deck;
            }
        }
    }

    @Override
    public void onDealCards()
    {
        // deal top of the pile cards
        SolitaireCardRef card;
        for (int j = 0; j < DEALT_DECKS; j++)
        {
            card = baseDeck.getTopCard();
            card.setFacedUp( true, false );
            // Each pile gets one card, so dealtDecks[j] holds exactly one card after the deal.
            baseDeck.moveCard( card, dealtDecks[j] );
            //enable drag for the bottom row
            if (j > 20)
                dealtDecks[j]._dragEnabled = true;
        }

        //put first card to home deck
        card = baseDeck.getTopCard();
        baseDeck.moveCard(card, homeDecks[0]);
        card.setFacedUp(true, false);

        // Recomputes the drag flags for rows 1 to 6 from the new layout.
        wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef onFlingCard )
    {
        // For a pyramid pile the result depends on the pile, not on the passed card. Other pile
        // types just return the card itself.
        SolitaireDeckRef deckRef = onFlingCard._deckRef;
        SolitaireCardRef ref = onFlingCard;
        if (deckRef._deckType != 3)
            return onFlingCard;

        int firstFaceUpCardPos = -1;
        int topCardPos = deckRef._cards.size() - 1;
        // Walks down from the top to find where the unbroken run of face-up cards begins. If the
        // top card is face down, or the pile is empty, the result is null.
        for (int i = topCardPos; i >= 0; i--) {
            if (deckRef._cards.get(i)._isFacedUp) {
                firstFaceUpCardPos = i;
            } else {
                break;
            }
        }

        if (firstFaceUpCardPos < 0)
            return null;

        // From the bottom of that run upward, returns the first card that some other enabled,
        // accepting pile would take. The top card is returned even if nothing takes it.
        for (int i = firstFaceUpCardPos; i <= topCardPos; i++) {
            ref = deckRef._cards.get(i);
            boolean canDrop;
            if (topCardPos == i)
                return ref;
            for (SolitaireDeckRef deck : _allDecks) {
                if (deck != deckRef && deck._acceptsCards && deck._deckEnabled) {
                    canDrop = isCardAcceptable(deck, ref);
                    if (canDrop) {
                        return ref;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef targetDeck, SolitaireDeckRef deckRef, int startingIndex )
    {
        int cardsCount = deckRef._cards.size();
        try {
            // Scans upward from startingIndex and returns the lowest index the target accepts, or
            // -1. Any exception is reported with the pile states, and -1 is returned.
            for (int i = startingIndex; i < cardsCount; i++) {
                boolean canDrop = targetDeck.isCardAcceptable(deckRef._cards.get(i));
                if (canDrop)
                    return i;
            }
        } catch (Throwable t) {
            String err = "onGetDropIndex Failed. startIndex: " + startingIndex + ", src:" + deckRef + ", dst:" + targetDeck;
            collectReportWithDecks(err);
        }
        return -1;
    }

    @Override
    public boolean dropCards(SolitaireCardRef card) {
        boolean ret = super.dropCards(card);
        // Each drop is followed by a silent finish check.
        this.checkForFinishSilently(false);
        return ret;
    }

    @Override
    public boolean loadUndo() {
        boolean success = super.loadUndo();
        // Restoring an undo snapshot can uncover or re-cover piles, so the drag flags are rebuilt.
        wasteCardsAndUpdateDecksSelections();
        return success;
    }

    @Override
    public void wasteCardsAndUpdateDecksSelections() {
        // lets find cards that can be clicked
        int deckNumber;
        // Covers rows 1 to 6 only; row 7 keeps the flag set during the deal.
        for (int i = 1; i <= DEALT_DECKS_ROW -1; i++)
        {
            for (int j = 0; j < DEALT_DECKS_COLUMN -1; j++)
            {
                if (j == i)
                    break;

                deckNumber = ((i-1)*i)/2 + j;

                SolitaireDeckRef deck = dealtDecks[deckNumber];
                // Pile (i, j) is covered by (i+1, j) and (i+1, j+1), at indices deckNumber+i and
                // deckNumber+i+1. For example, pile 1 (row 2, column 0) is freed only when piles 3
                // and 4 are both empty.
                boolean drag =
                        dealtDecks[deckNumber+i]._cards.size()==0 && dealtDecks[deckNumber+i+1]._cards.size()==0;
                deck._dragEnabled = drag;
            }
        }
        // then proceed with normal routine code to set special rules and stuff
        super.wasteCardsAndUpdateDecksSelections();
    }

    @Override
    protected boolean isGameFinished()
    {
        return homeDecks[0]._cards.size() == CARDS_COUNT;
    }

    @Override
    public boolean checkForNoMoves()
    {
        // While the stock still has cards, a move remains: the player can turn one over.
        if (baseDeck._cards.size()!=0){
            return false;
        }

        SolitaireCardRef card;
        card = homeDecks[0].getTopCard();

        boolean yesMoves = false;
        for (int j = 0; j < DEALT_DECKS; j++)
        {
            // Only draggable, non-empty pyramid piles count, and each is asked whether it accepts
            // the current home top card.
            if (dealtDecks[j]._dragEnabled && dealtDecks[j].getTopCard()!=null && dealtDecks[j].isCardAcceptable(card)){
                yesMoves = true;
                break;
            }
        }
        return !yesMoves;
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef targetDeck, SolitaireCardRef bottomDeckCard)
    {
        SolitaireCardRef topDeckCard = targetDeck.getTopCard();

        int bottomCardValue = bottomDeckCard._value, topCardValue = -1;
        if (topDeckCard != null)
            topCardValue = topDeckCard._value;

        int sourceDeckType = bottomDeckCard._deckRef._deckType;

        // Cards from the stock (type 0) are always accepted, so onBaseClick's move never depends
        // on value.
        if (sourceDeckType == 0)
            return true;

        // one value up or down, wrapping between king and ace
        boolean allowDrop = ((topCardValue - bottomCardValue == 1) ||
                (topCardValue - bottomCardValue == -1) ||
                (topCardValue == 12 && bottomCardValue == 0) ||
                (topCardValue == 0 && bottomCardValue == 12));
        if (allowDrop)
            return true;
        // An empty target accepts any card.
        if (topDeckCard == null)
            return true;

        return false;
    }


    @Override
    public void onCardDoubleClick(SolitaireCardRef card)
    {
        if (card == null)
            return;

        SolitaireDeckRef oldDeck = card._deckRef;
        int oldDeckType = oldDeck._deckType;
        // A pyramid card goes home only if its value fits and nothing covers its pile. Every other
        // case falls back to a single-click handler.
        if (oldDeckType == 3 && isCardAcceptable(homeDecks[0], card) && oldDeck._dragEnabled)
        {
            oldDeck.moveCard(card, homeDecks[0]);
            homeDecks[0].lineUpCards();
            // If the card cannot go home, control falls through to onCardClick.
            finaliseMove(10, true);
            super.onCardDoubleClick(card);
            return;
        }
        onCardClick(card);
    }

    @Override
    public void onBaseClick(SolitaireDeckRef deck)
    {
        SolitaireCardRef card = deck.getTopCard();
        if (card == null)
            return;

        // An empty stock makes this a no-op. Otherwise the top card goes straight onto the home
        // pile, face up.
        deck.moveCard(card, homeDecks[0]);

        card.setFacedUp( true );
        homeDecks[0].lineUpCards();

        finaliseMove(false);
    }

    @Override
    int tryCardToHome(SolitaireCardRef card)
    {
        // No value check: the card is always sent home and 1 is returned.
        card.setCardState( 0 );

        moveCardToHome(homeDecks[0], card);

        return 1;
    }

    @Override
    public void autoHomeMove(boolean shouldAnimate)
    {
        //check if top row empty only
        if (dealtDecks[0]._cards.size()!=0){
            return;
        }

        _autoMoveInProgress = true;

        // When animating, the method returns with _autoMoveInProgress still set.
        if (shouldAnimate && _canAnimate)
        {
            return;
        }

        // Works on the first entry of _allDecks. After a face-down card is turned up, an animating
        // run stops there, and the move continues on a later call.
        SolitaireCardRef card = _allDecks[0].getTopCard();
        if (card != null)
        {
            if (!card._isFacedUp)
            {
                faceUpCard(card);
                if (_canAnimate)
                    return;
            }

            if (tryCardToHome(card) > 0)
                return;
        }

        // The flag is cleared only when that pile had no card.
        _autoMoveInProgress = false;
    }
}
