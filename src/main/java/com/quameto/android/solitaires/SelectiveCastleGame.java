/*
 * Sets up and plays an eight-column patience with four foundations and no cells. onCreateDecks
 * lays out the decks and onDealCards spreads the pack over the columns. Foundations build upward
 * in suit and wrap from 12 to 0, starting from one shared value kept in rang.
 * wasteCardsAndUpdateDecksSelections re-derives rang from the foundations after each waste update
 * and after undo, and isCardAcceptable uses it for empty foundations. Columns take a card one
 * lower than their top card, in any suit.
 */
package com.quameto.android.solitaires;

@SuppressWarnings({"RedundantArrayCreation", "BooleanMethodIsAlwaysInverted"})
public class SelectiveCastleGame extends CardGameActivity {

  private int rang = 15; /* 15 - any value on an empty home deck, else the value of the first home card */

  public SelectiveCastleGame() {
    DEALT_DECKS = 8;
    SUITS_COUNT = 4;
    VALUES_COUNT = 13;
    HOME_DECKS = 4;
    CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
    _isBackPresent=false;
  }

  @Override
  public void onCreateDecks() {
    // Eight card widths plus nine equal gaps fill the width, with integer division.
    DECKS_GAP_X = (screenWidth - cardWidth * 8) / 9;
    DECKS_GAP_Y = (int) (5.0f * kY);
    int def_dx = cardWidth + DECKS_GAP_X;

    // The stock, the opened stock and the first foundation share the top-row position over column
    // 2. The foundations then step right across columns 2 to 5.
    int x = DECKS_GAP_X + def_dx * 2, y = DECKS_GAP_Y;
    homeDecks = new SolitaireDeckRef[HOME_DECKS];
    dealtDecks = new SolitaireDeckRef[DEALT_DECKS];


    baseDeck = new SolitaireDeckRef(x, y, 0, this);
    baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
    baseDeck._deckEnabled = false;
    baseDeck._dragEnabled = false;
    baseDeck._acceptsCards = false;
    baseDeck._autoHomeEnabled = false;

    openedBaseDeck = new SolitaireDeckRef(x, y, 1, this);
    openedBaseDeck._deckEnabled = false;
    openedBaseDeck._dragEnabled = false;
    openedBaseDeck._acceptsCards = false;

    for (int i = 0; i < homeDecks.length; i++) {
      homeDecks[i] = new SolitaireDeckRef(x, y, 2, this);
      homeDecks[i].setDeckDirections(0, 0, 0, 0);
      homeDecks[i].setDeckAttribute(1);
      homeDecks[i]._deckEnabled = true;
      homeDecks[i]._dragEnabled = false;
      homeDecks[i]._acceptsCards = true;
      homeDecks[i]._autoHomeEnabled = false;
      allDecks.add(homeDecks[i]);

      x += def_dx;
    }

    x = DECKS_GAP_X;
    // Columns start one card height plus two vertical gaps below the top row.
    y += 2 * DECKS_GAP_Y + cardHeight;

    for (int i = 0; i < DEALT_DECKS; i++) {
      dealtDecks[i] = new SolitaireDeckRef(x, y, 3, this);
      dealtDecks[i].setDeckAttribute(2);
      dealtDecks[i].setDeckDirections(0, 3, 0, 14);
      dealtDecks[i]._deckEnabled = true;
      dealtDecks[i]._dragEnabled = true;
      dealtDecks[i]._acceptsCards = true;
      dealtDecks[i]._autoHomeEnabled = true;
      allDecks.add(dealtDecks[i]);

      x += def_dx;
    }

  }

  @Override
  public void onDealCards() {
    // The seven rounds could place 56 cards, but the pack holds 52. The seventh round runs dry
    // after four cards, so columns 0 to 3 end with 7 cards and columns 4 to 7 with 6.
    for (int j = 0; j < 7; j++)
      for (int i = 0; i < DEALT_DECKS; i++) {
        SolitaireCardRef card = baseDeck.getTopCard();
        if (card == null)
          break;
        baseDeck.moveCard(card, dealtDecks[i]);
      }
  }

  @Override
  public void onBaseClick(SolitaireDeckRef deck) {
    SolitaireCardRef card = deck.getTopCard();
    // Turns the stock's top card face up onto the opened stock and lines that deck up.
    deck.moveCard(card, openedBaseDeck);
    card.setFacedUp(true);
    openedBaseDeck.lineUpCards();
    finaliseMove(false);
  }

  @Override
  public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int topCardIndex) {
    int endCardIndex = srcDeck._cards.size() - 1;
    try {
      for (int i = endCardIndex; i >= topCardIndex; i--)
        if (dstDeck.isCardAcceptable(srcDeck._cards.get(i)))
          return i;
    } catch (Throwable e) {
      collectReportWithDecks("onGetDropIndex Failed. startIndex: " + topCardIndex + ", src:" + srcDeck + ", dst:" + dstDeck);
      return -1;
    }

    return -1;
  }

  @Override
  public void onCardDoubleClick(SolitaireCardRef card) {
    // Only foundations are tried; autoHomeMove runs after a successful move.
    for (int i = 0; i < HOME_DECKS; i++)
      if (isCardAcceptable(homeDecks[i], card)) {
        moveCardToHome(homeDecks[i], card);
        autoHomeMove();
        break;
      }
  }

  @Override
  public boolean loadUndo() {
    // Undo can change which foundations hold cards, so rang and the foundation attributes are
    // recomputed.
    boolean res = super.loadUndo();
    wasteCardsAndUpdateDecksSelections();
    return res;
  }

  @Override
  public void wasteCardsAndUpdateDecksSelections() {
    super.wasteCardsAndUpdateDecksSelections();

    int cardsCount =
        homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size()
            + homeDecks[3]._cards.size();

    if (cardsCount > 0) {
      for (int i = 0; i < HOME_DECKS; i++) {
        if (homeDecks[i]._cards.size() != 0) {
          // rang becomes the bottom card value of the first non-empty foundation in array order.
          // Every foundation then gets attribute rang + 3; for example, a first card of value 7
          // gives rang 7 and attribute 10.
          rang = homeDecks[i]._cards.get(0)._value;
          for (int j = 0; j < HOME_DECKS; j++)
            homeDecks[j].setDeckAttribute(rang + 3);
          break;
        }
      }
    }
    // With all foundations empty, any starting value is allowed again.
    if(cardsCount == 0) {
      for(int i = 0; i < HOME_DECKS;i++) {
        homeDecks[i].setDeckAttribute(17);
        rang = 15;
      }
    }


  }

  @Override
  protected boolean isGameFinished() {
    return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size()
        + homeDecks[3]._cards.size();
  }

  @Override
  public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card) {
    SolitaireCardRef lastCard = deck.getTopCard();
    int value = card._value;
    int lastValue = lastCard != null ? lastCard._value : -1;
    int suit = card._suit;
    int lastSuit = lastCard != null ? lastCard._suit : suit;

    switch (deck._deckType) {
      case 2:
        // A foundation is full at 13 cards.
        if (deck._cards.size() > 12)
          return false;
        // On an empty foundation lastSuit equals the card's suit, so this test passes.
        if( (suit != lastSuit) ) return false;
        if(lastCard != null){
          if (lastValue + 1 == value)
            return true;
        }
        // Values 0 and 12 also count as adjacent, which lets a sequence run 7, 8, ..., 12, 0, ...,
        // 6. With an empty deck lastValue is -1, so this test cannot match.
        if((lastValue == 0 && value == 12) || (lastValue == 12 && value == 0)) return true;

          // An empty foundation accepts only the value rang, or any value while rang is 15.
          return  (lastCard == null) && ((value == rang) || (rang == 15));

      case 3:
        // Columns ignore suit and face-up state: a card one lower than the top card fits, and an
        // empty column takes anything.
        if (lastValue == value + 1)
          return true;
        if (lastCard == null)
          return true;

        // A 12 on a 0, or a 0 on a 12, is also accepted.
        return lastValue == 0 && value == 12
            || (lastValue == 12 && value == 0);

      default:
        // Stock and opened-stock decks never accept cards.
        return false;

    }
  }
}
