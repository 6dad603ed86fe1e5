/*
 * Solitaire in which 52 cards are dealt four each into 13 piles, six in an upper row and seven in
 * a lower row, with one home pile. A card is accepted only on the home pile, and only when its
 * value is one above or below the home top card, with values 0 and 12 counting as adjacent.
 * onCreateDecks lays out the piles, onDealCards fills them, and isCardAcceptable drives
 * checkForNoMoves, onGetDropIndex and the double-click move. The game is won when all CARDS_COUNT
 * cards are on the home pile.
 */
package com.quameto.android.solitaires;

public class AllInRowGame extends CardGameActivity
{
    public AllInRowGame()
    {
        // Set before onCreateDecks runs. CARDS_COUNT = 13 × 4 = 52, which equals 13 dealt piles ×
        // 4 cards.
        DEALT_DECKS = 13;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 1;
        CARDS_COUNT = VALUES_COUNT * SUITS_COUNT;
        _isBackPresent = false;
        _isClickAutoDrop = true;
    }

    @Override
    public void onCreateDecks ()
    {
        // Fits seven card widths and eight gaps across the screen; for example, width 1080 and
        // cardWidth 140 give (1080 − 980) / 8 = 12.
        DECKS_GAP_X = (this.screenWidth - cardWidth * 7) / 8;
        DECKS_GAP_Y = (int) (kY * 5.0f);

        // Определим координату "сдвинутой" карты
        int offset_x = cardWidth + DECKS_GAP_X;
        int offset_y = DECKS_GAP_Y;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        // стопка сдачи
        baseDeck = new SolitaireDeckRef (0, 0, 0, this);
        baseDeck.setDeckDirections (0.2f, 0.1f, 0, 0);
        baseDeck._deckEnabled = false;
        baseDeck._dragEnabled = false;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;

        // стопка открытой сдачи
        openedBaseDeck = new SolitaireDeckRef (0, 0, 1, this);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;

        // стопка сформированных мастей
        SolitaireDeckRef currentDeck = new SolitaireDeckRef (DECKS_GAP_X, offset_y, 2, this);
        currentDeck.setDeckDirections (0, 0, 0.2f, 0.1f);
        currentDeck.setDeckAttribute (2);
        currentDeck._deckEnabled = true;
        currentDeck._dragEnabled = false;
        currentDeck._acceptsCards = true;
        currentDeck._autoHomeEnabled = false;
        currentDeck.allowLeftHanded ();
        allDecks.add (currentDeck);
        homeDecks[0] = currentDeck;

        // базовые стопки первого ряда (6 стопок)
        int curr_x = screenWidth - offset_x, deckAttribute = 17;
        // Laid out right to left, stepping 0.95 × offset_x so the piles slightly overlap. The
        // compound assignment truncates to int: 928 − 144.4 becomes 783.
        for( int deckN = 0; deckN < 6; ++deckN, curr_x -= offset_x * 0.95 )
        {
            currentDeck = new SolitaireDeckRef (curr_x, offset_y, 3, this);
            currentDeck.setDeckAttribute (deckAttribute);
            currentDeck.setDeckDirections (0, 3, 0, 14);
            currentDeck._deckEnabled = true;
            currentDeck._dragEnabled = true;
            currentDeck._acceptsCards = true;
            currentDeck._autoHomeEnabled = true;
            currentDeck.allowLeftHanded ();
            dealtDecks[deckN] = currentDeck;
        }
        // Added in reverse order, so allDecks lists this row's piles left to right.
        for( int deckN = 0; deckN < 6; deckN++ )
        {
            allDecks.add (dealtDecks[5 - deckN]);
        }

        // базовые стопки второго ряда (7 стопок)
        curr_x = screenWidth - offset_x;
        deckAttribute = 17;
        // In portrait a larger kh leaves room for the first row's fanned cards; for example, gap
        // 10, cardHeight 200 and kY 1 give 20 + 200 + 105 = 325.
        float kh = screenHeight > screenWidth ? 35.0f : 14.0f;
        int row_y = (int) (DECKS_GAP_Y * 2 + cardHeight + kh * 3.0f * kY);
        for( int deckN = 6; deckN < DEALT_DECKS; ++deckN, curr_x -= offset_x * 0.95 )
        {
            currentDeck = new SolitaireDeckRef (curr_x, row_y, 3, this);
            currentDeck.setDeckAttribute (deckAttribute);
            currentDeck.setDeckDirections (0, 3, 0, 10);
            currentDeck._deckEnabled = true;
            currentDeck._dragEnabled = true;
            currentDeck._acceptsCards = true;
            currentDeck._autoHomeEnabled = true;
            currentDeck.allowLeftHanded ();
            dealtDecks[deckN] = currentDeck;
        }

        // Indices 12 down to 6, so the second row is also added left to right.
        for( int deckN = 0; deckN < 7; deckN++ )
        {
            allDecks.add (dealtDecks[12 - deckN]);
        }
    }

    @Override
    public void onDealCards ()
    {
        SolitaireCardRef card;

        for( int deckN = 0; deckN < DEALT_DECKS; ++deckN )
        {
            for( int cardN = 0; cardN < 4; ++cardN )
            {
                // Deals from the top of the stock, four cards per pile in pile order.
                card = baseDeck.getTopCard ();
                baseDeck.moveCard (card, dealtDecks[deckN]);
            }
        }

        wasteCardsAndUpdateDecksSelections ();
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int srcIndex)
    {
        try
        {
            // Scans from the top card down to srcIndex and returns the highest acceptable index.
            // It returns −1 when none fits or when an error is reported.
            for( int i = src._cards.size() - 1; i >= srcIndex; --i )
            {
                if( dst.isCardAcceptable( src._cards.get (i) ) )
                    return i;
            }
        } catch (Throwable e)
        {
            collectReportWithDecks ("onGetDropIndex Failed. startIndex: " + srcIndex + ", src:" + src + ", dst:" + dst);
        }

        return -1;
    }

    @Override
    public boolean checkForNoMoves ()
    {
        SolitaireCardRef card;
        for( int deckN = 0; deckN < DEALT_DECKS; ++deckN )
        {
            card = dealtDecks[deckN].getTopCard ();
            // Only top cards are checked, and only against the home pile.
            if( card != null && homeDecks[0].isCardAcceptable (card) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isGameFinished ()
    {
        return CARDS_COUNT == homeDecks[0]._cards.size ();
    }

    @Override
    public boolean isCardAcceptable (SolitaireDeckRef currentDeck, SolitaireCardRef currentCard)
    {
        SolitaireCardRef previousCard = currentDeck.getTopCard ();
        final int topValue = previousCard != null ? previousCard._value : -1;
        final int cardValue = currentCard._value;
        if( currentDeck._deckType == 2 )
        {
            // With top 5, values 4 and 6 are accepted; with top 12, values 11 and 0. An empty home
            // pile takes any card through the null check below.
            if( topValue == cardValue + 1 || topValue == cardValue - 1 || (topValue == 12 && cardValue == 0) || (topValue == 0 && cardValue == 12) )
            {
                return true;
            }
            return previousCard == null;
        }
        else
        {
            // Every non-home pile rejects drops, so cards only ever leave the dealt piles for
            // home.
            return false;
        }
    }

    @Override
    public void onCardDoubleClick (SolitaireCardRef card)
    {
        if( card == null )
            return;

        // проверка возможности перемещения карты
        SolitaireDeckRef currentDeck = card._deckRef;
        // Moves to home only from a draggable dealt pile when the rule allows; otherwise the
        // gesture is handled as a single click.
        if( currentDeck._deckType == 3 && isCardAcceptable (homeDecks[0], card) && currentDeck._dragEnabled )
        {
            currentDeck.moveCard (card, homeDecks[0]);
            homeDecks[0].lineUpCards ();
            finaliseMove (10, true);
            super.onCardDoubleClick(card);
        }
        else
        {
            onCardClick (card);
        }
    }
}
