/*
 * Implements FreeCell rules on top of CardGameActivity: it lays out four free cells, four home
 * piles and eight tableau columns, deals the pack into the columns, and decides which drops are
 * legal. Moves of several cards are capped at (empty free cells + 1) × 2^(empty columns), halved
 * when the target column is empty. When super moves are enabled, a multi-card drop is first
 * applied directly and then undone. It is then planned again as single-card steps through free
 * cells and empty columns, with each step queued in superMove. The queued steps are replayed one
 * by one through handler-posted runnables, each step posted after the previous card lands.
 */
package com.quameto.android.solitaires;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class FreeCellGame extends CardGameActivity {
    private final int FREECELL_DECKS = 4;
    /**
     * Holds the planned single-card steps in order; moveCardsFromWorkerInternal appends to it and
     * playSuperMove removes one per step, and it must be empty before a new plan starts.
     */
    private final ArrayDeque<ElMove> superMove = new ArrayDeque<>();

    /**
     * One recorded step: which card goes from which deck to which deck.
     */
    static class ElMove {
        final SolitaireDeckRef sourceDeck;
        final SolitaireCardRef card;
        final SolitaireDeckRef destDeck;

        ElMove (SolitaireDeckRef src, SolitaireDeckRef dst, SolitaireCardRef c) {
            sourceDeck = src; card = c; destDeck = dst;
        }
    }

    public FreeCellGame() {
        // true when the two suits have different colours
        suitMap = new boolean[][] {
                {false, true, true, false},
                {true, false, false, true},
                {true, false, false, true},
                {false, true, true, false}
        };
        DEALT_DECKS = 8;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 4;
        // Gives 52 cards; isGameFinished compares the home piles against this total.
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        _isBackPresent = false;
    }

    @Override
    public void onCreateDecks() {
        int w = screenWidth;
        // Splits what is left of the width after eight cards into nine gaps, e.g. width 480 and
        // card width 54 give (480 - 432) / 9 = 5.
        DECKS_GAP_X = (w - cardWidth * 8) / 9;
        DECKS_GAP_Y = (int)(4f * kY);
        int cdx = cardWidth + DECKS_GAP_X;
        int cdy = cardHeight + DECKS_GAP_Y;

        // Centres the row of eight decks: with the numbers above, (480 - 432 - 35) / 2 = 6 pixels
        // of left margin.
        int x = (w - cardWidth * 8 - DECKS_GAP_X * 7) / 2;
        int y = DECKS_GAP_Y / 3;

        // Create decks
        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        freeCellDecks = new SolitaireDeckRef[FREECELL_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        //invisible decks
        baseDeck = new SolitaireDeckRef(x, y, 0, this);
        baseDeck._deckEnabled = false;
        baseDeck._dragEnabled = false;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;

        openedBaseDeck = new SolitaireDeckRef(x, y, 1, this);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;

        // freecells
        for (int i = 0; i < FREECELL_DECKS; i++) {
            SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 4, this);
            deck.setDeckDirections(0, 0, 0, 0);
            deck.setDeckAttribute(2);
            deck._deckEnabled = true;
            deck._dragEnabled = true;
            deck._acceptsCards = true;
            deck._autoHomeEnabled = true;
            deck.allowLeftHanded();
            freeCellDecks[i] = deck;
            x += cdx;
        }

        // home
        for (int i = homeDecks.length - 1; i >= 0; i--) {
            SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 2, this);
            deck.setDeckDirections(0, 0, 0, 0);
            deck.setDeckAttribute(3);
            deck._deckEnabled = true;
            deck._dragEnabled = false;
            deck._acceptsCards = true;
            deck._autoHomeEnabled = false;
            deck.allowLeftHanded();
            homeDecks[i] = deck;
            x += cdx;
        }

        for (SolitaireDeckRef d : homeDecks) allDecks.add(d);
        for (SolitaireDeckRef d : freeCellDecks) allDecks.add(d);

        // dealt
        x = (w - cardWidth * 8 - DECKS_GAP_X * 7) / 2;
        // The tableau row starts one card height plus one gap below the top row.
        y = DECKS_GAP_Y / 3 + cdy;
        for (int i = 0; i < DEALT_DECKS; i++, x+=cdx) {
            SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 3, this);
            deck.setDeckAttribute(2);
            deck.setDeckDirections(0, 3, 0, 14);
            deck._deckEnabled = true;
            deck._dragEnabled = true;
            deck._acceptsCards = true;
            deck._autoHomeEnabled = true;
            deck.allowLeftHanded();
            allDecks.add(deck);
            dealtDecks[i] = deck;
        }
    }	
    
    @Override
    public void onDealCards() {
        // Seven rounds of eight give 56 slots for 52 cards: six full rounds use 48, and the
        // seventh gives one more card to the first four columns (7,7,7,7,6,6,6,6). The null check
        // only stops the inner loop, and later rounds find the pack empty at once.
        for (int round = 0; round < 7; round++) {
            for (int i = 0; i < DEALT_DECKS; i++) {
                SolitaireCardRef card = baseDeck.getTopCard();
                if (card == null) break;
                baseDeck.moveCard(card, dealtDecks[i]);
            }
        }
    }	
    
    @Override
    public void onCardDoubleClick(SolitaireCardRef card) {
        // Double clicks are ignored while the demo plays.
        if (gameStates.isDemoMode()) return;
        //try auto-move card to home
        for (int c = 0; c < HOME_DECKS; c++) {
            if (isCardAcceptable(homeDecks[c], card)) {
                moveCardToHome(homeDecks[c], card);
                // After a card goes home, autoHomeMove may send further cards home.
                autoHomeMove();
                return;
            }
        }

        // auto-move to freecell
        for (int c = 0; c < FREECELL_DECKS; c++) {
            if (isCardAcceptable(freeCellDecks[c], card)) {
                card._deckRef.moveCard(card, freeCellDecks[c]);
                finaliseMove(true);
                super.onCardDoubleClick(card);
                break;
            }
        }
    }

    /**
     * Returns the first empty free cell, or null when all four hold a card.
     */
    private SolitaireDeckRef freeCell () {
        for (int i =0; i < FREECELL_DECKS; i++)
            if (freeCellDecks[i].getTopCard() == null)
                return freeCellDecks[i];
        return null;
    }

    private int freeCellsCount() {
        int fc = 0;
        for (int i =0; i < FREECELL_DECKS; i++)
            if (freeCellDecks[i].getTopCard() == null)
                fc++;
        return fc;
    }

    /**
     * Counts empty columns that may serve as parking space; the column flagged as the current
     * destination during planning is left out.
     */
    private int freeDealtCount() {
        int dcn = 0;
        for (int i =0; i < DEALT_DECKS; i++)
            if (dealtDecks[i].getTopCard() == null && !dealtDecks[i].disableFreecellIntermediateTarget)
                dcn++;
        return dcn;
    }

    private void printDecks() {
    }

    /**
     * For a tableau column, finds the lowest card that can be dragged as one group. It first walks
     * down the top run, then climbs back up to the first card that another column accepts within
     * the run limit. Cards skipped because their run would be too long get state 3. Any other deck
     * type, or a single-card column, returns the clicked card itself.
     */
    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
        SolitaireDeckRef deckRef = card._deckRef;
        int fc = freeCellsCount();
        int dcn = freeDealtCount();
        if (deckRef._deckType != 3)
            return card;
        int cardsCount = deckRef._cards.size();
        if (cardsCount == 1) return card;

        int i = cardsCount - 1;
        // walk down while the cards form an alternating-colour descending sequence
        for (int k = i; ; k--) {
            if (k < 0) {
                card = null;
                break;
            }
            // Reaching the bottom card means the whole column is one run.
            if (k == 0)
                break;
            SolitaireCardRef nextCard = deckRef._cards.get(k - 1);
            // The run continues only while the card below differs in colour and is one higher,
            // e.g. a red 7 on a black 8.
            if (!suitMap[card._suit][nextCard._suit] ||
                    card._value != nextCard._value - 1)
                break;
            card = nextCard;
        }

        int movIndex = deckRef._cards.indexOf(card);
        if (movIndex < 0) return null;

        for (;;movIndex++) {
            card = deckRef._cards.get(movIndex);
            // The top card alone is always a movable group.
            if (cardsCount == movIndex + 1) {
                for (; i < movIndex; i++) {
                    deckRef._cards.get(i).setCardState(3);
                }
                return card;
            }
            int maxRun;
            // Example with 2 empty free cells and 1 empty column: a run of up to 3 × 2 = 6 cards
            // may go onto a non-empty column. Only 3 × 1 = 3 may go into an empty one, since that
            // column cannot also be used for parking.
            for (SolitaireDeckRef deck: _allDecks) {
                if (deck._cards.size() == 0)
                    maxRun = (fc + 1) * (1 << (dcn - 1));
                else
                    maxRun = (fc + 1) * (1 << dcn);
                if (deck != deckRef && deck._deckType == 3 &&
                        deck._acceptsCards && deck._deckEnabled &&
                        isCardAcceptable(deck, card)) {
                    // cardsCount - movIndex - 1 is the number of cards above movIndex, so the run
                    // is movable when its length does not exceed maxRun.
                    if (cardsCount - movIndex - 1 < maxRun) {
                        for (; i < movIndex; i++) {
                            deckRef._cards.get(i).setCardState(3);
                        }
                        return card;
                    }
                    // Remembers where the too-long candidates started, so the state-3 loop marks
                    // them once a shorter run is found.
                    if (i > movIndex) i = movIndex;
                }
            }
        }
    }

    @Override
    protected int onGetDropIndex(SolitaireDeckRef deckRefDest, SolitaireDeckRef deckRefSrc, int index) {
        int fc = 0;
        int dcn = 0;
        // A missing deck or negative index means no drop point.
        if (deckRefDest == null || deckRefSrc == null || index < 0) return -1;
        try {
            fc = freeCellsCount();
            dcn = freeDealtCount();
            int sz = deckRefSrc._cards.size();
            for (int dp = index; dp < sz; dp++) {
                // A home pile takes only the exact card at index, never a card further up.
                if (deckRefDest._deckType == 2 && dp == index &&
                        deckRefDest.isCardAcceptable(deckRefSrc._cards.get(dp)))
                     return dp;
                else if (deckRefDest.isCardAcceptable(deckRefSrc._cards.get(dp))) {
                    // cardsAbove is the number of cards above dp, so the run length cardsAbove + 1
                    // must not exceed maxRun.
                    int cardsAbove = deckRefSrc._cards.size() - 1 - dp;
                    int maxRun;
                    // An empty tableau column halves the limit, as in onGetBottomCard; free cells
                    // are excluded from this rule.
                    if (deckRefDest.getTopCard() == null && deckRefDest._deckType != 4)
                         maxRun = (fc + 1) * (1 << (dcn - 1));
                    else
                         maxRun = (fc + 1) * (1 << dcn);
                    if (cardsAbove < maxRun)
                        return dp;
                }
            }
        } catch (Throwable thr) {
            // Any failure is reported, and the method then answers -1 as if no drop were possible.
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + index + ", src:"+deckRefSrc + ", dst:"+deckRefDest);
        }
        return -1;
    }

    /// Rules here:
    @Override public boolean isGameFinished() {
        // Finished once all 52 cards are on the four home piles.
        return CARDS_COUNT == homeDecks[0]._cards.size()
                +homeDecks[1]._cards.size()
                +homeDecks[2]._cards.size()
                +homeDecks[3]._cards.size();
    }

    @Override public boolean isCardAcceptable(SolitaireDeckRef deckRefDest, SolitaireCardRef cardRefSrc) {
        SolitaireCardRef topCard = deckRefDest.getTopCard();
        // topValue is -1 when the destination is empty.
        int movedValue = cardRefSrc._value;
        int topValue = (topCard != null) ? topCard._value : -1;
        int movedSuit = cardRefSrc._suit;
        // On an empty destination topSuit copies the moved suit, so the suit test cannot reject
        // it.
        int topSuit = (topCard != null) ? topCard._suit : movedSuit;
        int deckType = deckRefDest._deckType;
        // In click auto-drop mode a card is never moved from one free cell to another.
        if (_isClickAutoDrop && cardRefSrc._deckRef._deckType == 4 && deckType == 4)
            return false;
        // Home piles take only the top card of its deck: an ace (value 0) on an empty pile, else
        // the same suit one higher, e.g. value 2 onto value 1. A card that is not on top falls
        // through to false.
        if(deckType == 2) {
            if(cardRefSrc == cardRefSrc._deckRef.getTopCard()) {
                if(topCard == null)
                    return (movedValue == 0);
                else if(movedSuit != topSuit)
                    return false;
                return (topValue+1 == movedValue);
            }
        } else if (topCard == null && deckType == 3) {
            return true;
        } else if (deckType == 4) {
            return (topCard == null && cardRefSrc == cardRefSrc._deckRef.getTopCard());
        } else if (topValue == movedValue + 1)
            return (suitMap[movedSuit][topSuit]);
        return false;
    }

    /**
     * Auto-home rule: an ace or two (values 0 and 1) always goes home. A higher card goes only
     * when at least two other home piles of the other colour show value - 1 or more. For example,
     * a red 5 (value 4) waits until both black piles reach a 4 (value 3). Returns 1 after moving a
     * card and 0 otherwise.
     */
    @Override
    public int tryCardToHome(SolitaireCardRef card) {
        // home deck
        for (int c = 0; c < HOME_DECKS; c++) {
            if (isCardAcceptable(homeDecks[c], card)) {
                int cardValue = card._value;
                if (cardValue > 1) {
                    int cnt = 0;
                    for (int i = 0; i < HOME_DECKS && cnt < 2; i++)
                        if (i != c) {
                            SolitaireCardRef topCard = homeDecks[i].getTopCard();
                            if (topCard != null && suitMap[card._suit][topCard._suit] && cardValue - 1 <= topCard._value)
                                cnt++;
                        }
                    // This pile fails the colour check, so the loop moves on to the next home
                    // pile.
                    if (cnt < 2) continue;
                }
                card.setCardState(0);
                moveCardToHome(homeDecks[c], card);
                return 1;
            }
        }

        return 0;
    }

    @Override
    public boolean dropCards(SolitaireCardRef cardRef) {
        if (!checkGameInProgress()) {
            _draggingCard = null;
            return false;
        }
        try {
            SolitaireDeckRef deckRefSrc = cardRef._deckRef;
            int srcType = deckRefSrc._deckType;

            // A click-mode drop uses the deck the click chose; a drag asks for the deck under the
            // dragged card.
            SolitaireDeckRef deckRefDest = _isClickMode?_clickDestinationDeck:getDestinationDeck(cardRef, true);
            _draggingCard = null;
            if (deckRefDest != null && deckRefSrc != deckRefDest) {
                calcScoresOnDrop(srcType, deckRefDest._deckType);

                int index = deckRefSrc._cards.indexOf(cardRef);
                moveCardsFrom(deckRefSrc, index, deckRefDest);
            }
            else {
                // A drop onto nothing or back onto the same deck just snaps the cards back into
                // place.
                deckRefSrc.lineUpCards();
            }
            // Clears card states on the source deck, including the state-3 marks set by
            // onGetBottomCard.
            int sz = deckRefSrc._cards.size();
            for (int k = 0; k < sz; k++)
                deckRefSrc._cards.get(k).setCardState(0);
        } catch (Throwable thr) {
            collectReportWithDecks("Cards/decks index failure on " + cardRef);
            // A failed move is rolled back through the undo state and the pending steps are
            // dropped.
            restoreStateIfSuperMoveFailed();
        }
        checkForFinishSilently(false);

        return true;
    }

    //Process move directly, no supermove emulation
    private void simpleMove(SolitaireDeckRef deckRefSrc, int startIndex, SolitaireDeckRef deckRefDest, boolean forwardMove)
    {
        try {
            while (startIndex >= 0 && startIndex < deckRefSrc._cards.size() ) {
                deckRefSrc._cards.get(startIndex).setCardState(0);
                deckRefSrc.moveCard(startIndex, deckRefDest, forwardMove);
                if (startIndex >= deckRefSrc._cards.size()) break;
            }
        } catch (Throwable th) {
            collectReportWithDecks("onGetDropIndex Failed. index: " + startIndex + ", src:"+deckRefSrc.toString() + ", dst:"+deckRefDest.toString());
        }
    }

    // first of all, play animation forward to let player plan its moves
    // cancel latest move to sender deck, and play it as simple
    // backward animation
    private void moveCardsFrom(SolitaireDeckRef deckRefSrc, int startIndex, SolitaireDeckRef deckRefDest) {
        // Taken before the move, because the source shrinks once the cards leave it.
        int sz = deckRefSrc._cards.size() - startIndex;
        simpleMove(deckRefSrc, startIndex, deckRefDest, true);
        deckRefSrc.lineUpCards();
        // A single card, or super move turned off, keeps the direct move as final.
        if (sz < 2 || !freecellSuperMoveEn) { // no need super move
            finaliseMove (true);
            return;
        }
        finaliseMove (false);
        _canAnimate = false;
        // The moved cards are the last sz cards of the destination; they go back without animation
        // so planning starts from the original layout.
        simpleMove(deckRefDest, deckRefDest._cards.size() - sz, deckRefSrc , false); // prepare to move backward
        // Leftover steps from an earlier plan would corrupt this one, so the move is rolled back
        // instead.
        if (AdWhirlUtil.NonFatalError.checkAndReportIf(!superMove.isEmpty())) {
            restoreStateIfSuperMoveFailed();
            return; // ... should never happen
        }

        // Planning moves cards for real and records each step in superMove.
        moveCardsFromWorker(deckRefSrc, startIndex, deckRefDest);

        // Planning leaves the cards on the destination; they are returned silently so the replay
        // starts from the source.
        simpleMove(deckRefDest, deckRefDest._cards.size() - sz, deckRefSrc, false); // cancel intermediate move
        _canAnimate = true;
        // Replay starts on the UI thread once this call returns.
        getHandler().post(playSuperMove);
    }

    private void restoreStateIfSuperMoveFailed() {
        superMove.clear();
        loadUndo(true);
    }

    /**
     * Plays one queued step inside its own visual move transaction. When more steps remain, the
     * card's landing posts playSuperMoveDelayed, which posts this runnable again after
     * D.FREECELL_SUPERMOVE_DURATION. After the last step the transaction ends and autoHomeMove
     * runs.
     */
    private final Runnable playSuperMove = () -> {
                if (AdWhirlUtil.NonFatalError.checkAndReportIf(superMove.isEmpty())) { // something went totally wrong
                    restoreStateIfSuperMoveFailed();
                    return;
                }

                ElMove em = superMove.remove();
                if (visualMoveTransaction.inProgress())
                    visualMoveTransaction.end();
                visualMoveTransaction.start();
                boolean noSequentialMove = superMove.isEmpty();
                if (!noSequentialMove) {
                    em.card.executeOnLanding(this.playSuperMoveDelayed);
                }
                try {
                    em.sourceDeck.moveCard(em.card, em.destDeck, false);
                } catch (Exception e) {
                    collectReportWithDecks("Supermove play exception"+e);
                    restoreStateIfSuperMoveFailed();
                }
                if (noSequentialMove) {
                    visualMoveTransaction.end();
                    autoHomeMove();
                }
            };

    private final Runnable playSuperMoveDelayed = () -> getHandler().postDelayed(playSuperMove, D.FREECELL_SUPERMOVE_DURATION);

    /**
     * Flags the destination so freeDealtCount and the empty-column search do not pick it for
     * parking while this move is planned.
     */
    private void moveCardsFromWorker(SolitaireDeckRef deckRefSrc, int startIndex, SolitaireDeckRef deckRefDest) {
        deckRefDest.disableFreecellIntermediateTarget = true;
        moveCardsFromWorkerInternal (deckRefSrc, startIndex, deckRefDest);
        deckRefDest.disableFreecellIntermediateTarget = false;
    }

    /**
     * Recursive planner. One card moves straight to the destination. When the group fits the free
     * cells, the top card is parked in a free cell, the rest is planned recursively, and the
     * parked card follows. Example with 3 cards and 2 free cells: card 3 goes to cell A and card 2
     * to cell B. Card 1 then goes to the destination, followed by card 2 and card 3. Larger groups
     * are split across an empty column.
     */
    private void moveCardsFromWorkerInternal(SolitaireDeckRef deckRefSrc, int startIndex, SolitaireDeckRef deckRefDest) {
        printDecks();
        int sz = deckRefSrc._cards.size() - startIndex;
        int fc = freeCellsCount();
        if(sz == 0 || startIndex >= deckRefSrc._cards.size() ) return;
        SolitaireCardRef cardRef = deckRefSrc.getTopCard();
        if (sz == 1) {
            superMove.add(new ElMove(deckRefSrc, deckRefDest, cardRef));
            cardRef.setCardState(0);
            deckRefSrc.moveCard(cardRef, deckRefDest, false);
            return;
        } else if (sz <= fc + 1) {
            // build the last card -- it can be moved as next card
            SolitaireDeckRef freeDeck = freeCell();
            superMove.add(new ElMove(deckRefSrc, freeDeck, cardRef));
            cardRef.setCardState(0);
            deckRefSrc.moveCard(cardRef, freeDeck, false);

            moveCardsFromWorker(deckRefSrc, startIndex, deckRefDest);

            superMove.add(new ElMove(freeDeck, deckRefDest, cardRef));

            // The step is already recorded and is animated on replay, so it is moved silently
            // here, and animation stays as the planning set it.
            boolean canAnimate = _canAnimate;
            _canAnimate = false;
            freeDeck.moveCard(cardRef, deckRefDest, false);
            _canAnimate = canAnimate;
        }
        else {
            // Keeps the last empty column found that is neither the destination nor flagged.
            SolitaireDeckRef tmpDeck = null;
            for (int i = 0; i < DEALT_DECKS; i++)
                if (dealtDecks[i].getTopCard() == null && dealtDecks[i] != deckRefDest && !dealtDecks[i].disableFreecellIntermediateTarget)
                    tmpDeck = dealtDecks[i];
            // The split point is the lowest card the empty column can take within the run limit.
            int newIndex = onGetDropIndex(tmpDeck, deckRefSrc, startIndex);
            if (newIndex < 0) newIndex = 0;
            // The lower part must hold at least fc + 1 cards, capped at the whole group, so the
            // upper part is never larger than needed.
            if (newIndex - startIndex < fc + 1)
                newIndex = startIndex + Math.min(fc + 1, sz);

            // Remembers the column's size before parking, so the third step moves only the parked
            // cards.
            int dstsz = tmpDeck._cards.size();
            // Three steps: the upper part goes to the empty column, the lower part goes to the
            // destination, and the parked part then follows it.
            moveCardsFromWorker(deckRefSrc, newIndex, tmpDeck);
            moveCardsFromWorker(deckRefSrc, startIndex, deckRefDest);
            moveCardsFromWorker(tmpDeck, dstsz, deckRefDest);
        }
    }

    /// Scoring and achievements
    @Override
    public ArrayList<Integer> calculateAchievement(boolean _isScoringVegas, long _currentPoints, int _rotationsCount, int _movesCount, int secCount) {
        ArrayList<Integer> achArray = new ArrayList<>();

        if (secCount < 3*60)
            achArray.add(R.string.achievementFastSolution);

        if (_movesCount < 100)
            achArray.add(R.string.achievementShortSolution);

        if (_currentPoints >= 10000)
            achArray.add(R.string.achievement10000Points);

        if (_currentPoints >= 5000)
            achArray.add(R.string.achievement5000Points);

        if (_currentPoints >= 2000)
            achArray.add(R.string.achievement2000Points);

        return achArray;
    }
}
