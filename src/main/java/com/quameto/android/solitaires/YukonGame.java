/*
 * Sets up Yukon solitaire on top of `CardGameActivity`: 52 cards, seven tableau columns and four
 * home piles. `onCreateDecks` builds and positions the decks, and `onDealCards` then empties the
 * base deck into the tableau. `isCardAcceptable` holds the move rules used by drag-and-drop,
 * double-click, the bottom-card search and automatic homing. The rules rest on the `suitMap` table
 * and on the deck type numbers set in `onCreateDecks`: 0 base, 1 opened base, 2 home, 3 tableau.
 */
package com.quameto.android.solitaires;

public class YukonGame extends CardGameActivity {

    public YukonGame() {
        // `suitMap[cardSuit][topSuit]` decides whether a card may go on a tableau card of that
        // suit. Only the pairs 0–1, 0–2, 1–3 and 2–3 are allowed, and the diagonal is false, so a
        // card never stacks on its own suit.
        suitMap = new boolean[][]{
                {false, true, true, false},
                {true, false, false, true},
                {true, false, false, true},
                {false, true, true, false}
        };

        DEALT_DECKS = 7;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 4;
        CARDS_COUNT = VALUES_COUNT * SUITS_COUNT;

        shouldRevertOnClick = true;

    }

    @Override
    public void onCreateDecks() {
        // The spare width is split into eight equal gaps around the seven columns. Example: width
        // 800 with card width 100 gives gap (800−700)/8 = 12 and a column step of 112.
        DECKS_GAP_X = (screenWidth - cardWidth * DEALT_DECKS) / (DEALT_DECKS + 1);
        DECKS_GAP_Y = (int) (5 * kY);

        int baseLeftPos = DECKS_GAP_X;
        int topPos = DECKS_GAP_Y;
        int leftPos = baseLeftPos;

        int horizontalStep = cardWidth + DECKS_GAP_X;
        int verticalStep = cardHeight + DECKS_GAP_Y;


        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        // The right-most column's x when counted from the right edge; with the example numbers,
        // 800−112 = 688.
        int foundationLeft = screenWidth - horizontalStep;

        // Base deck
        baseDeck = new SolitaireDeckRef(leftPos, topPos, 0, this);
        // Base and opened-base decks share the top-left slot and are fully disabled. The deal
        // moves every card out of the base deck, so neither takes part in play afterwards.
        baseDeck.setDeckDirections(.2f, .1f, 0, 0);
        baseDeck._deckEnabled = false;
        baseDeck._dragEnabled = false;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;


        // Opened base deck
        openedBaseDeck = new SolitaireDeckRef(leftPos, topPos, 1, this);
        openedBaseDeck.setDeckDirections(0, 0, .2f, .1f);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;

        // Home decks
        leftPos = baseLeftPos + horizontalStep * 6;
        // Home piles fill columns 6, 5, 4 and 3 from right to left; with the example numbers their
        // x values are 684, 572, 460 and 348.
        for (int i = 0; i < homeDecks.length; i++) {
            SolitaireDeckRef homeDeck = new SolitaireDeckRef(leftPos, topPos, 2, this);

            homeDeck.setDeckDirections(0, 0, 0, 0);
            homeDeck.setDeckAttribute(2);

            homeDeck._deckEnabled = true;
            homeDeck._dragEnabled = true;
            homeDeck._acceptsCards = true;
            homeDeck._autoHomeEnabled = false;

            homeDeck.allowLeftHanded();

            homeDecks[i] = homeDeck;

            leftPos += -horizontalStep;
        }
        // Adds the home piles in reverse so that `allDecks` lists them left to right, before any
        // tableau deck.
        for (int i = 0; i < homeDecks.length; i++) {
            allDecks.add(homeDecks[homeDecks.length - 1 - i]);
        }

        // Left-handed play mirrors the tableau: it starts at the right edge and steps left, so
        // `dealtDecks[0]` becomes the right-most column.
        leftPos = _isLeftHanded ? foundationLeft : baseLeftPos;
        int dir = _isLeftHanded ? -1 : 1;


        // The tableau row starts three gaps plus one card height below the top of the screen.
        topPos = DECKS_GAP_Y * 2 + verticalStep;

        for (int i = 0; i < DEALT_DECKS; i++) {
            SolitaireDeckRef deck = new SolitaireDeckRef(leftPos, topPos, 3, this);
            deck.setDeckAttribute(2);
            deck.setDeckDirections(0, 3, 0, 14);
            deck._deckEnabled = true;
            deck._dragEnabled = true;
            deck._acceptsCards = true;
            // Only tableau decks have auto-home enabled; home piles have it off.
            deck._autoHomeEnabled = true;

            deck.allowLeftHanded();

            allDecks.add(deck);
            dealtDecks[i] = deck;
            leftPos += dir * horizontalStep;
        }

    }

    @Override
    public void onDealCards() {
        SolitaireCardRef card = null;

        // Round i deals one card to each column from 6 down to i, so column k receives k+1 cards
        // and 28 cards go out in total. Each card starts just above the screen at its column's x
        // before the move.
        for (int i = 0; i < DEALT_DECKS; i++) {
            for (int j = 0; j < DEALT_DECKS - i; j++) {
                card = baseDeck.getTopCard();
                card.setPosition(dealtDecks[DEALT_DECKS - j - 1]._originX, -cardHeight - 2);
                baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - j - 1]);
            }
        }

        // Turns up the last card dealt to each column, leaving k face-down cards in column k.
        for (int j = 0; j < DEALT_DECKS; j++) {
            card = dealtDecks[j].getTopCard();
            card.setFacedUp(true, false);
        }

        // Four more face-up cards go to each of columns 1–6, which is 24 cards, so 52 are dealt
        // and the base deck ends empty. The null check stops only the inner loop.
        for (int i = 0; i < 4; i++)
            for (int j = 1; j < DEALT_DECKS; j++) {
                card = baseDeck.getTopCard();
                if (card == null)
                    break;
                card.setPosition(dealtDecks[j]._originX, -cardHeight - 2);
                baseDeck.moveCard(card, dealtDecks[j]);

                card = dealtDecks[j].getTopCard();
                card.setFacedUp(true, false);
            }
    }

    /**
     * Moves the card to the first home pile that accepts it, then lets `autoHomeMove` continue
     * from there.
     */
    @Override
    public void onCardDoubleClick(SolitaireCardRef cardRef) {
        for (int i = 0; i < HOME_DECKS; i++) {
            if (isCardAcceptable(homeDecks[i], cardRef)) {
                moveCardToHome(homeDecks[i], cardRef);
                autoHomeMove();
                break;
            }
        }
    }

    /**
     * Non-tableau decks return the given card itself. On a tableau, the first loop finds the
     * lowest card of the face-up run on top; if the top card is face down, the result is null. The
     * second loop climbs from there and returns the first card that some other enabled, accepting
     * deck would take, or the top card if none qualifies. Home piles accept only a deck's top
     * card, so lower cards can match only tableau decks.
     */
    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef cardRef) {
        SolitaireDeckRef deck = cardRef._deckRef;
        SolitaireCardRef bottomCard = cardRef;

        if (deck._deckType != 3)
            return bottomCard;

        int firstOpenedCard = -1;
        int lastCard = deck._cards.size() - 1;
        int currentCard = lastCard;

        while (currentCard >= 0) {
            bottomCard = deck._cards.get(currentCard);
            if (bottomCard._isFacedUp)
                firstOpenedCard = currentCard;
            else
                break;
            --currentCard;
        }


        if (firstOpenedCard < 0) {
            bottomCard = null;
        } else {
            while (true) {
                bottomCard = deck._cards.get(firstOpenedCard);
                if (lastCard == firstOpenedCard)
                    break;

                boolean found = false;
                for (SolitaireDeckRef deckRef : _allDecks) {
                    if (deckRef == deck || !deckRef._acceptsCards || !deckRef._deckEnabled)
                        continue;
                    if (isCardAcceptable(deckRef, bottomCard)) {
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
                ++firstOpenedCard;
            }
        }
        return bottomCard;
    }

    /**
     * Scans from the source deck's top down to `cardIndex` and returns the highest index the
     * destination accepts. It returns −1 when none fits or when a check throws, and a throw is
     * also reported with both decks.
     */
    @Override
    public int onGetDropIndex(SolitaireDeckRef destDeckRef, SolitaireDeckRef srcDeckRef, int cardIndex) {
        for (int i = srcDeckRef._cards.size() - 1; i >= cardIndex; i--) {
            try {
                if (destDeckRef.isCardAcceptable(srcDeckRef._cards.get(i)))
                    return i;
            } catch (Throwable e) {
                collectReportWithDecks("onGetDropIndex Failed. " +
                        "startIndex: " + cardIndex +
                        ", src:" + srcDeckRef + ", dst:" + destDeckRef);
                break;
            }
        }
        return -1;
    }

    /**
     * The game is won once all 52 cards sit on the four home piles.
     */
    @Override
    public boolean isGameFinished() {
        return CARDS_COUNT == (homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size());
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef cardRef) {
        boolean result = false;
        SolitaireCardRef topCard = deckRef.getTopCard();

        int cardValue = cardRef._value;
        int topCardValue = -1;

        int cardSuit = cardRef._suit;
        int topCardSuit = topCard != null ? topCard._suit : cardSuit;

        if (topCard != null) {
            topCardValue = topCard._value;
        }

        // Home piles take only the top card of its own deck: value 0 on an empty pile, otherwise
        // the same suit and exactly one higher.
        if (deckRef._deckType == 2) {
            if (cardRef != cardRef._deckRef.getTopCard())
                return result = false;
            else {
                if (topCard == null) {
                    if (!(result = (cardValue == 0)))
                        return result;
                } else {
                    if (cardSuit != topCardSuit)
                        return result = false;
                    return result = (topCardValue + 1 == cardValue);
                }
            }
        } else {
            // An empty tableau takes only value 12. On other empty decks `topCardValue` is −1, so
            // the value test fails first and `topCard` is never dereferenced. Otherwise the top
            // card must be face up, one value higher, and of a suit `suitMap` allows.
            if (topCard == null && deckRef._deckType == 3)
                result = cardValue == 12;
            else if (topCardValue == cardValue + 1 && topCard._isFacedUp)
                result = suitMap[cardSuit][topCardSuit];
        }
        return result;
    }

    /**
     * Returns 1 after moving the card to an accepting home pile, otherwise 0. A value 0 card
     * always moves. A higher card moves only once two other home piles with `suitMap`-compatible
     * suits have reached at least one below its value.
     */
    @Override
    public int tryCardToHome(SolitaireCardRef cardRef) {
        int result = 0;

        for (int j = 0; j < HOME_DECKS; j++) {

            // check is acceptable
            if (isCardAcceptable(homeDecks[j], cardRef)) {

                int count = 0;
                int cardValue = cardRef._value;
                if (cardValue > 0) {
                    for (int i = 0; i < HOME_DECKS && count < 2; i++) {
                        if (i != j) {
                            SolitaireCardRef anotherRef = homeDecks[i].getTopCard();
                            if (anotherRef != null) {
                                // Example: a suit-0 card of value 5 needs home tops of suits 1 and
                                // 2 at value 4 or more. Those are the only suits compatible with
                                // 0, so both must qualify before `count` reaches 2.
                                if (suitMap[cardRef._suit][anotherRef._suit] && cardValue - 1 <= anotherRef._value)
                                    count++;
                            }
                        }
                    }

                    if (count < 2)
                        continue;
                }

                cardRef.setCardState(0);
                moveCardToHome(homeDecks[j], cardRef);
                result = 1;
                break;
            }
        }
        return result;
    }
}
