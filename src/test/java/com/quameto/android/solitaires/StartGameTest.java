/*
 * Checks a fresh deal: pile i of the seven dealt decks holds i + 1 face-up cards, and the stock
 * keeps 24, so 1 + 2 + … + 7 = 28 plus 24 gives 52 cards.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
    @Test
    public void playDealsSevenPilesOfOneToSevenFaceUpCardsAndLeavesTwentyFourInTheStock() {
        QueenieGame game = new GameFlow().playNewDeal();

        for (int i = 0; i < 7; i++) {
            SolitaireDeckRef pile = game.dealtDecks[i];
            assertEquals(i + 1, pile._cards.size());
            for (SolitaireCardRef card : pile._cards) assertTrue(card._isFacedUp);
        }
        assertEquals(24, game.baseDeck._cards.size());
    }
}
