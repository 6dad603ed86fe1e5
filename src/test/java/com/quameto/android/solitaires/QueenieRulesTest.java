/*
 * Checks what QueenieGame.isCardAcceptable, onGetBottomCard and onGetDropIndex decide, using piles
 * built without views. deck() makes a pile of a given type holding face-up cards parsed from names
 * such as "10♦". accepts() lays the card alone on a type 3 pile before asking the target. Type 2
 * is used as a home pile, 3 as a playing pile and 0 as the stock.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Queenie's piles accept, on piles of cards without views. */
@RunWith(RobolectricTestRunner.class)
public class QueenieRulesTest {
    /**
     * One game per test object, and JUnit makes a new object for each test; every pile below
     * belongs to it.
     */
    private final QueenieGame game = new QueenieGame();

    @Test
    public void aHomePileTakesAnAceThenTheNextCardOfItsSuitAndOnlyFromTheTopOfAPile() {
        SolitaireDeckRef home = deck(2);
        // An empty home takes only an ace; after A♥ it takes 2♥ but not 2♦ (another suit) or 3♥ (a
        // skipped rank).
        assertFalse(accepts(home, "2♥"));
        assertTrue(accepts(home, "A♥"));

        home = deck(2, "A♥");
        assertTrue(accepts(home, "2♥"));
        assertFalse(accepts(home, "2♦"));
        assertFalse(accepts(home, "3♥"));
        // 2♥ under 5♣ is not free
        assertFalse(game.isCardAcceptable(home, deck(3, "2♥", "5♣")._cards.get(0)));
    }

    @Test
    public void aPileTakesOneLowerOfASuitTheMapPairsAndAnEmptyPileOnlyAKing() {
        SolitaireDeckRef red = deck(3, "6♦");
        // Both black fives go on 6♦; the red fives, a rank two lower and a rank higher do not.
        assertTrue(accepts(red, "5♣"));
        assertTrue(accepts(red, "5♠"));
        assertFalse(accepts(red, "5♥"));
        assertFalse(accepts(red, "5♦"));
        assertFalse(accepts(red, "4♣"));
        assertFalse(accepts(red, "7♣"));

        SolitaireDeckRef black = deck(3, "6♠");
        // On the black 6♠ the red 5♥ goes but 5♣ does not.
        assertTrue(accepts(black, "5♥"));
        assertFalse(accepts(black, "5♣"));

        // Once the top card is face down, the pile refuses the 5♣ it took a moment ago.
        red.getTopCard().setFacedUp(false);
        assertFalse(accepts(red, "5♣"));

        // An empty playing pile takes a king but not a queen.
        assertTrue(accepts(deck(3), "K♥"));
        assertFalse(accepts(deck(3), "Q♣"));
        // the stock, when empty, takes nothing
        assertFalse(accepts(deck(0), "K♥"));
    }

    @Test
    public void aRunGoesFromItsLowestCardThatFitsAndADropMovesTheFewestCards() {
        // Pile from bottom to top: K♣, 8♥, 2♠, 7♠. All three piles go into _allDecks so the run
        // and drop lookups can see them.
        SolitaireDeckRef pile = deck(3, "K♣", "8♥", "2♠", "7♠");
        SolitaireDeckRef nine = deck(3, "9♠");
        SolitaireDeckRef eight = deck(3, "8♦");
        game._allDecks = new SolitaireDeckRef[] {pile, nine, eight};

        // Starting from the top 7♠, the run's bottom card is 8♥.
        assertEquals("8♥", game.onGetBottomCard(pile.getTopCard()).toString());
        // From the pile with argument 1, the drop onto 9♠ gives index 1 and onto 8♦ gives 3; with
        // argument 2 there is no drop onto 9♠ (-1).
        assertEquals(1, game.onGetDropIndex(nine, pile, 1));
        assertEquals(3, game.onGetDropIndex(eight, pile, 1));
        assertEquals(-1, game.onGetDropIndex(nine, pile, 2));
    }

    // --- piles of cards without views ---

    private SolitaireDeckRef deck(int type, String... cards) {
        SolitaireDeckRef deck = new SolitaireDeckRef(0, 0, type, game);
        // Starts from an empty list so the pile holds just the named cards, in order with the
        // first at the bottom.
        deck._cards = new ArrayList<>();
        for (String card : cards) deck.addCard(card(card));
        return deck;
    }

    /** A face-up card named as the game shows it, e.g. "10♦". */
    private SolitaireCardRef card(String name) {
        // Suit is the index of the last character in "♣♦♥♠" and value the index of the rest in
        // A..K, so "10♦" gives suit 1, value 9.
        int suit = "♣♦♥♠".indexOf(name.charAt(name.length() - 1));
        int value = java.util.Arrays.asList("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
                .indexOf(name.substring(0, name.length() - 1));
        return new SolitaireCardRef(suit, value, true, game, false);
    }

    /** Whether the target takes the card, lying alone on another pile. */
    private boolean accepts(SolitaireDeckRef target, String card) {
        return game.isCardAcceptable(target, deck(3, card).getTopCard());
    }
}
