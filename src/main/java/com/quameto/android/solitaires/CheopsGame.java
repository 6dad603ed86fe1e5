/*
 * Runs a pyramid solitaire. onCreateDecks lays out a stock (type 0), a waste pile (type 1), one
 * home pile (type 2) and 28 dealt piles (type 3) in seven rows, and onDealCards puts one stock
 * card on each dealt pile. A card may be dropped on a dealt pile whose top card has an equal or
 * neighbouring value. wasteCards then moves each two-card dealt pile to the home pile for 20
 * points and recomputes which pyramid piles are uncovered. That pass runs through
 * wasteCardsAndUpdateDecksSelections after dealing and after undo, and the game is won when the
 * home pile holds all 52 cards.
 */
package com.quameto.android.solitaires;

public class CheopsGame extends CardGameActivity {

    /**
     * Seven rows in which row r holds r piles, so 1+2+…+7 gives the 28 set in DEALT_DECKS.
     */
    private final int DEALT_DECKS_ROW = 7 , DEALT_DECKS_COLUMN = 7;
    public CheopsGame() {
        DEALT_DECKS = 28;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 1;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        _isBackPresent = false;

        twistAnimationOnClick = true;
    }

    @Override
    public void onCreateDecks() {

        // Fits seven card widths and eight equal gaps across the screen, with the gap capped at a
        // third of a card so wide screens don't spread the piles apart.
        DECKS_GAP_X = (screenWidth - cardWidth * 7)/8;
        if (DECKS_GAP_X > cardWidth/3) DECKS_GAP_X = cardWidth/3;
        // The row step shares the height left after a 60*kY band and one card among seven rows,
        // but it is never more than half a card, so the rows overlap.
        DECKS_GAP_Y = Math.min((int)((screenHeight - 60 * kY - cardHeight) / (double) DEALT_DECKS_ROW), cardHeight / 2);

        int spaceX = cardWidth + DECKS_GAP_X, spaceY = DECKS_GAP_Y, x, y;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        // ------ Base Deck ----------
        x = DECKS_GAP_X;
        baseDeck = new SolitaireDeckRef(x, 1, 0, this);
        baseDeck.setDeckDirections(0.f, 0.f, 0.1f, 0.1f);
        baseDeck.setDeckAttribute(16);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();
        allDecks.add(baseDeck);

        // ------ Opened Base Deck ----------
        x += spaceX;
        openedBaseDeck = new SolitaireDeckRef(x, 1, 1, this);
        openedBaseDeck.setDeckAttribute(17);
        openedBaseDeck._deckEnabled = true;
        openedBaseDeck._dragEnabled = true;
        openedBaseDeck._acceptsCards = true;
        openedBaseDeck._autoHomeEnabled = false;
        openedBaseDeck.allowLeftHanded();
        allDecks.add(openedBaseDeck);

        // ------ Home Decks ----------
        x = screenWidth - cardWidth - DECKS_GAP_X;
        SolitaireDeckRef hDeck = new SolitaireDeckRef(x, 1, 2, this);
        hDeck.setDeckDirections(0, 0, -0.1f, 0.1f);
        hDeck.setDeckAttribute(2);
        hDeck._deckEnabled = true;
        hDeck._dragEnabled = false;
        hDeck._acceptsCards = false;
        hDeck._autoHomeEnabled = false;
        hDeck.allowLeftHanded();
        allDecks.add(hDeck);
        homeDecks[0] = hDeck;

        // ------ Dealt Decks ----------
        final int offsetX = (screenWidth/2) + DECKS_GAP_X/2;
        for(int row = 1; row <= DEALT_DECKS_ROW; row++){
            for(int column = 0; column < DEALT_DECKS_COLUMN; column++){

                if(column == row) break;

                // Example: row 1, column 0 sits half a step left of offsetX, and row 2 spans from
                // a full step left to offsetX, so each pile sits between two piles of the next
                // row.
                x = offsetX - (((cardWidth + DECKS_GAP_X)/2)*row) + ((cardWidth + DECKS_GAP_X) * column);
                y = (spaceY * row) + (spaceY / 3);

                // Row-major triangular index: the earlier rows hold (row-1)*row/2 piles, so row 3,
                // column 2 gives 3+2 = 5 and row 7 covers 21..27.
                int index = ((row - 1)*row/2) + column;

                SolitaireDeckRef dDeck = new SolitaireDeckRef(x, y, 3, this);
                dDeck.setDeckDirections(0.f, 3.f, 0.f, 14.f);
                dDeck._deckEnabled = true;
                dDeck._dragEnabled = true;
                dDeck._acceptsCards = true;
                dDeck._autoHomeEnabled = false;
                allDecks.add(dDeck);
                dealtDecks[index] = dDeck;
            }
        }
    }

    @Override
    public void onDealCards() {

        for(int i = 0; i < DEALT_DECKS; i++){
            SolitaireCardRef card = baseDeck.getTopCard();
            baseDeck.moveCard(card, dealtDecks[i]);

            // i > 20 picks indices 21..27, the bottom row, which no pile covers.
            if(i > (DEALT_DECKS - 8)){
                dealtDecks[i]._dragEnabled = true;
                dealtDecks[i]._acceptsCards = true;
            }
        }
        wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef topCard) {

        // Only the stock reacts, turning its top card onto the waste pile; double clicks anywhere
        // else are ignored.
        if(topCard != null && topCard._deckRef == baseDeck)
        {
            baseDeck.moveCard(topCard, openedBaseDeck);
            openedBaseDeck.lineUpCards();
            finaliseMove(false);
            super.onCardDoubleClick(topCard);
        }
    }

    @Override
    public void onEmptyBaseClick() {
        if(isBaseRevertAllowed())
        {
            // Taking cards one at a time from the waste top back onto the stock reverses them, so
            // the stock is restored to the order it was dealt in.
            for(;;){
                SolitaireCardRef card = openedBaseDeck.getTopCard();
                if(card == null) break;

                openedBaseDeck.moveCard(card, baseDeck);
            }
            super.onEmptyBaseClick();
        }
    }

    @Override
    public boolean isBaseRevertAllowed() {
        return !GameStates.normalState._isScoringOn;
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef info){

        // Picks the card of a dealt pile that a drag starts from; other deck types use the touched
        // card.
        SolitaireDeckRef dRef = info._deckRef;
        if(dRef._deckType != 3) return info;

        int endIndex = dRef._cards.size() - 1;
        // idx ends at the lowest index of the face-up run on top, e.g. [down, up, up] gives 1. A
        // face-down top card leaves -1, and null is returned.
        int idx = -1;
        for(int i = endIndex; i >= 0; i--){
            SolitaireCardRef cRef = dRef._cards.get(i);
            if(cRef._isFacedUp) idx = i;
            else break;
        }

        if(idx < 0) return null;

        // Walking upward, returns the first card that another enabled, accepting deck would take,
        // and otherwise the top card.
        for(int i = idx; i <= endIndex; i++){
            SolitaireCardRef cRef = dRef._cards.get(i);

            if(endIndex == i) return cRef;

            for(SolitaireDeckRef dsRef : _allDecks){

                if(dsRef == dRef) continue; // SAME source & destination
                if(dsRef._acceptsCards == false || dsRef._deckEnabled == false) continue;

                if(isCardAcceptable(dsRef, cRef))
                    return cRef;
            }
        }

        return info;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef destDeck, SolitaireDeckRef srcDeck, int startIndex){

        int endIndex;

        try {
            // Returns the first index from startIndex on whose card destDeck accepts, or -1 when
            // none does or when the scan throws and is reported.
            endIndex = srcDeck._cards.size();
            for(int i = startIndex; i < endIndex; i++){
                if(destDeck.isCardAcceptable(srcDeck._cards.get(i))) return i;
            }
        }
        catch(Throwable th) {
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + srcDeck + ", dst:" + destDeck);
        }
        return -1;
    }

    @Override
    public boolean loadUndo() {
        boolean res = super.loadUndo();
        // Recomputes pyramid locks and pairs for the restored cards.
        wasteCardsAndUpdateDecksSelections();

        return res;
    }

    // Unlocks decks whose lower neighbours are empty and discards pairs until nothing changes
    private void wasteCards(){

        // Repeats because discarding a pair can uncover more piles and change which decks are
        // locked.
        for(;;){

            boolean doCheck = true;

            // Row 7 is skipped: nothing lies below it, so it keeps the state set when dealing.
            for(int row = 1; row <= DEALT_DECKS_ROW - 1; row++){

                for(int column = 0; column < DEALT_DECKS_COLUMN - 1; column++){

                    if(column == row) break;

                    int index = ((row - 1)*row/2) + column;
                    // The pile at index is covered by index+row and index+row+1, e.g. index 0 by
                    // piles 1 and 2, and index 4 (row 3, column 1) by piles 7 and 8.
                    int setIndex = index + row; // Check for left
                    SolitaireDeckRef sDeckRef = dealtDecks[setIndex];
                    if(sDeckRef._cards.size() == 0) {   // setIndex + 1; Check for Right
                        setIndex = setIndex + 1;
                        sDeckRef = dealtDecks[setIndex];
                        if(sDeckRef._cards.size() == 0){

                            SolitaireDeckRef dRef = dealtDecks[index];
                            dRef._dragEnabled = true;
                            dRef._acceptsCards = true;
                            continue;
                        }
                    }

                    // At least one covering pile still has cards, so this pile can neither be
                    // dragged nor receive cards.
                    SolitaireDeckRef dRef = dealtDecks[index];
                    dRef._dragEnabled = false;
                    dRef._acceptsCards = false;
                }
            }

            for(int i = 0; i < DEALT_DECKS; i++){

                SolitaireDeckRef dRef = dealtDecks[i];
                // Two cards on a dealt pile form a pair, and both go to the home pile.
                if(dRef._cards.size() == 2){

                    dRef.moveCard(dRef.getTopCard(), homeDecks[0]);
                    dRef.moveCard(dRef.getTopCard(), homeDecks[0]);

                    addScores(20);

                    // One pair per pass, so the locks are recomputed before the next pair is
                    // looked for.
                    doCheck = true;

                    break;
                }
                // Only a full scan that finds no pair leaves this false and ends the outer loop.
                doCheck = false;
            }

            if(doCheck == false) break;
        }
    }

    @Override
    protected boolean isGameFinished(){
        return (homeDecks[0]._cards.size() == CARDS_COUNT);
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef dRef, SolitaireCardRef cInfo){

        SolitaireCardRef tCard = dRef.getTopCard();

        int value = cInfo._value;
        int topValue = (tCard != null)? tCard._value : -1;

        int deckType = dRef._deckType;

        // Pyramid cards can't go back onto the waste pile.
        if((deckType == 1) && (cInfo._deckRef._deckType == 3)) return false;

        if(deckType == 3){
            // An empty dealt pile takes nothing. Otherwise the value must equal the top card's or
            // differ by one, e.g. a top of 5 takes 4, 5 or 6, but not 7.
            if(tCard == null) return false;
            if(value == (topValue + 1) || value == (topValue - 1) || value == (topValue)) return true;
            return false;
        }

        return true;
    }

    @Override
    public void wasteCardsAndUpdateDecksSelections(){

       // Locks and pairs are settled first, so the superclass selection update and the stock
       // attribute see the final layout.
       wasteCards();
       super.wasteCardsAndUpdateDecksSelections();
       refreshBaseDeckAttribute();
    }

    @Override
    public boolean dropCards(SolitaireCardRef topCard) {

        // With no game running, the drag is dropped, and returning true still marks it as handled.
        if(checkGameInProgress() == false) {
            _draggingCard = null;
            return true;
        }

        SolitaireDeckRef srcDeckRef = topCard._deckRef;
        int srcDeckType = srcDeckRef._deckType;
        // Click mode uses the deck chosen by the click; dragging asks for the deck under the card.
        SolitaireDeckRef dstDeckRef = _isClickMode ? _clickDestinationDeck : getDestinationDeck(topCard, true);
        _draggingCard = null;

        if(dstDeckRef != null && srcDeckRef != dstDeckRef) {

            int srcIndex = srcDeckRef._cards.indexOf(topCard);

            try {
                SolitaireCardRef tRef =  srcDeckRef._cards.get(srcIndex);
                tRef.setCardState(0);

                srcDeckRef.moveCard(srcIndex, dstDeckRef);
            }

           catch (Throwable th) {
                collectReportWithDecks("Cards/decks index failure on " + topCard);
            }

            // The waste pile isn't re-laid out; other source piles close up the gap left by the
            // moved cards.
            if(srcDeckType != 1) srcDeckRef.lineUpCards();

            finaliseMove(srcDeckType, dstDeckRef._deckType, false);

            try {
                for(SolitaireCardRef tRef : srcDeckRef._cards) tRef.setCardState(0);
            }
            catch (Throwable th) {
                collectReportWithDecks("Cards/decks index failure on " + topCard);
            }

            return true; // Drop finished
        }

        // No response - reset decks
        if(srcDeckType == 1) _takenCard.moveTo(_cardOriginX, _cardOriginY);
        else srcDeckRef.lineUpCards();

        return true;
    }
}
