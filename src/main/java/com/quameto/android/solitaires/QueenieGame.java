/*
 * Runs a Queenie-style solitaire with a stock, seven face-up tableau piles in a triangle of 1 to 7
 * cards, and four home piles built up by suit from value 0. Suit pairs that may stack on the
 * tableau come from the suitMap table, which the constructor fills. isCardAcceptable is the single
 * rule check. onGetBottomCard, onGetDropIndex, onCardDoubleClick and tryCardToHome all use it to
 * decide where cards may go. tryCardToHome also holds a card back from auto-moving home until two
 * suitMap-matched home piles have caught up.
 */
package com.quameto.android.solitaires;

public class QueenieGame extends CardGameActivity {

    public QueenieGame()
    {
        super();

        // queenie specific
        // suits mapping
        suitMap = new boolean [][] { { false, true, true, false }, { true, false, false, true }, { true, false, false, true }, { false, true, true, false } };

        DEALT_DECKS = 7;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 4;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
    }


    @Override
    public void onCreateDecks() {
        //calculate game parameters
        DECKS_GAP_X = ((screenWidth) - (cardWidth * 7)) / 8;
        DECKS_GAP_Y = (int)(kY * 5.0F);

        int stepX = cardWidth+DECKS_GAP_X;

        int originX = DECKS_GAP_X;
        int originY = DECKS_GAP_Y;

        int oposOriginX = screenWidth - stepX;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        baseDeck = new SolitaireDeckRef(originX, originY, 0, this);
        baseDeck.setDeckDirections(0.2F, 0.1F, 0, 0);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();

        allDecks.add(baseDeck);

        openedBaseDeck  = new SolitaireDeckRef(originX, originY, 1, this);
        openedBaseDeck.setDeckDirections(0, 0, 0.2F, 0.1F);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;
        openedBaseDeck.allowLeftHanded();

        allDecks.add(openedBaseDeck);

        // Home piles start at column 6 and step left, so homeDecks[0] is the rightmost and
        // homeDecks[3] sits at column 3.
        originX = DECKS_GAP_X + stepX * 6;

        for (int i = 0; i < homeDecks.length; i++)
        {
            SolitaireDeckRef newHomeDeck = new SolitaireDeckRef(originX, originY, 2, this);
            newHomeDeck.setDeckDirections(0, 0, 0, 0);
            newHomeDeck.setDeckAttribute(2);
            newHomeDeck._deckEnabled = true;
            newHomeDeck._dragEnabled = true;
            newHomeDeck._acceptsCards = true;
            newHomeDeck._autoHomeEnabled = false;
            newHomeDeck.allowLeftHanded();

            homeDecks[i] = newHomeDeck;
            originX -= stepX;
        }

        for (int i = 0; i < homeDecks.length; i++) {
            // Adding them in reverse puts the home piles into allDecks left to right.
            allDecks.add(homeDecks[homeDecks.length - 1 - i]);
        }

        if (_isLeftHanded) {
            // Left-handed layout starts at the right edge and steps leftward.
            originX = oposOriginX;
        } else {
            originX = DECKS_GAP_X;
        }

        // Tableau row sits one card height plus three vertical gaps from the top.
        originY = (cardHeight + DECKS_GAP_Y) + (DECKS_GAP_Y * 2);

        int step = 1;
        if (_isLeftHanded)
            step = -1;

        for (int i = 0; i < DEALT_DECKS; i++)
        {
            SolitaireDeckRef deck = new SolitaireDeckRef(originX, originY, 3, this);
            deck.setDeckAttribute(2);
            deck.setDeckDirections(0, 3.0F, 0, 14.0F);
            deck._deckEnabled = true;
            deck._dragEnabled = true;
            deck._acceptsCards = true;
            deck._autoHomeEnabled = true;
            deck.allowLeftHanded();

            allDecks.add(deck);
            dealtDecks[i] = deck;

            originX += step * stepX;
        }
    }

    @Override
    public void onDealCards()
    {
        // deal top of the pile cards
        SolitaireCardRef card;
        int a, b;
        for (a = 0; a < DEALT_DECKS; a++)
        {
            // Round a fills piles 6 down to a, one card each. Pile k therefore gets k+1 cards:
            // pile 0 gets 1 and pile 6 gets 7, for 28 in total.
            for (b = 0; b < DEALT_DECKS - a; b++)
            {
                card = baseDeck.getTopCard();
                baseDeck.moveCard( card, dealtDecks[DEALT_DECKS - b - 1] );
                card.setFacedUp( true, false );
            }
        }
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef card)
    {
        //try to put to home
        for (int i = 0; i < HOME_DECKS; i++) {
            // Tries home piles in index order and sends the card to the first that accepts it,
            // then runs the automatic home moves. If none accepts it, nothing happens.
            if (isCardAcceptable(homeDecks[i], card)) {
                moveCardToHome(homeDecks[i], card);
                autoHomeMove();
                return;
            }
        }
    }

    @Override
    public void onBaseClick(SolitaireDeckRef deck)
    {
        SolitaireCardRef card = null;

        for (int i = 0; i < DEALT_DECKS; i++)
        {
            // Deals one card per tableau pile in order, stopping early when the stock runs out.
            card = baseDeck.getTopCard();
            if (card == null)
                break;

            // Each card starts just above the top screen edge at its pile's x before being moved
            // there.
            card.setPosition(dealtDecks[i]._originX, -cardHeight - 2 );
            baseDeck.moveCard( card, dealtDecks[i] );
            card.setFacedUp( true );
        }

        finaliseMove(true);
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef onFlingCard )
    {
        SolitaireDeckRef deckRef = onFlingCard._deckRef;
        SolitaireCardRef ref = onFlingCard;
        if (deckRef._deckType != 3)
            return onFlingCard;

        // Scans from the bottom card upward. It returns the first card that any other enabled,
        // accepting pile would take, or the top card. An empty pile yields null.
        int iLast = deckRef._cards.size();
        for (int i = 0; i < iLast; i++)
        {
            ref = deckRef._cards.get(i);
            boolean canDrop;
            if (iLast == i + 1)
                return ref;
            for (SolitaireDeckRef deck : _allDecks) {
                if (deck != deckRef && deck._acceptsCards && deck._deckEnabled) {
                    canDrop = isCardAcceptable(deck, ref);
                    if (canDrop)
                        return ref;
                }
            }
        }

        return null;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef targetDeck, SolitaireDeckRef deckRef, int startingIndex )
    {
        int topCardPos = deckRef._cards.size()-1;

        try {
            // Scans downward from the top to startingIndex, so it returns the highest acceptable
            // index, or -1. Exceptions are reported with pile states.
            for (int i = topCardPos; i >= startingIndex; i--) {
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
    public boolean isGameFinished()
    {
        return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size();
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef targetDeck, SolitaireCardRef bottomDeckCard) {
        SolitaireCardRef topDeckCard = targetDeck.getTopCard();

        int bottomCardValue = bottomDeckCard._value, topCardValue = -1;
        // The top suit defaults to the moving card's own suit, but it is only read when a top card
        // exists.
        int bottomCardSuit = bottomDeckCard._suit, topCardSuit = bottomCardSuit;
        if (topDeckCard != null) {
            topCardValue = topDeckCard._value;
            topCardSuit = topDeckCard._suit;
        }

        int targetDeckType = targetDeck._deckType;
        boolean allowDrop = false;

        if (targetDeckType == 2) {
            // Only a pile's top card may go home. An empty home takes value 0, otherwise it takes
            // the same suit one higher. For example, a home top of 4 in suit 2 takes a 5 of suit
            // 2.
            if (bottomDeckCard == bottomDeckCard._deckRef.getTopCard()) {
                if (topDeckCard == null) {
                    // only ace should be on the home deck top
                    allowDrop = (bottomCardValue == 0);
                } else {
                    if (bottomCardSuit == topCardSuit && topCardValue + 1 == bottomCardValue)
                        allowDrop = true;
                }
            }
        } else {
            if (topDeckCard != null) {
                // The target's top must be face up and one higher than the moving card, with suits
                // allowed by suitMap. For example, top 7 takes a 6 of a matching suit.
                if ((topCardValue == bottomCardValue + 1) && topDeckCard._isFacedUp)
                    allowDrop = suitMap[bottomCardSuit][topCardSuit];
            } else if (targetDeckType == 3) {
                // An empty tableau pile takes only value 12, and an empty non-tableau pile takes
                // nothing.
                allowDrop = (bottomCardValue == 12);
            }
        }

        return allowDrop;
    }

    @Override
    public int tryCardToHome(SolitaireCardRef card) {
        for (int i = 0; i < HOME_DECKS; i++) {
            if (isCardAcceptable(homeDecks[i], card)) {
                int cardVal = card._value;
                // Value 0 goes home at once. For higher values, at least two other home piles
                // whose suits suitMap pairs with this card must already hold value cardVal-1 or
                // more. For example, a card of value 4 needs two such home tops of 3 or higher.
                if (cardVal > 0) {
                    //check if 2 away cards opened
                    int away2CardCount = 0;
                    for (int j = 0; j < HOME_DECKS; j++) {
                        if (j == i) continue;
                        if (away2CardCount == 2) break;
                        SolitaireCardRef topCard = homeDecks[j].getTopCard();
                        if (topCard != null) {
                            if (suitMap[card._suit][topCard._suit]) {
                                if (cardVal - 1 <= topCard._value) {
                                    away2CardCount++;
                                }
                            }
                        }
                    }
                    if (away2CardCount < 2) {
                        // Too few matched piles means this home pile is skipped. The loop then
                        // tries the next, and 0 is returned if none qualifies.
                        continue;
                    }
                }
                card.setCardState(0);
                moveCardToHome(homeDecks[i], card);

                return 1;
            }
        }
        return 0;
    }
}
