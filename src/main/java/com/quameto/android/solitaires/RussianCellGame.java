/*
 * Sets up and plays a seven-column patience. onCreateDecks lays out a stock that holds the pack
 * before the deal, four foundations, two single-card cells and seven tableau columns, and
 * onDealCards then deals the whole pack into the columns. Placement rules live in
 * isCardAcceptable, keyed by deck type (2 foundation, 3 column, 4 cell). The double-click,
 * foundation, drop-index and bottom-card methods all decide through it. Columns build downward in
 * one suit, and the game ends when all 52 cards sit on the foundations.
 */
package com.quameto.android.solitaires;

@SuppressWarnings({"RedundantArrayCreation", "ConstantConditions", "BooleanMethodIsAlwaysInverted"})
public class RussianCellGame extends CardGameActivity {

	// The layout puts both cells in the top row, and the double-click handler tries them in index
	// order.
	private final int		FREECELL_DECKS = 2;

	public RussianCellGame() {
		// suitMap[suit][lastSuit] is true only where the two suits match, so a card can join a
		// column only on a card of its own suit.
		suitMap = new boolean[][] {
				{ true, false, false, false },
				{ false, true, false, false },
				{ false, false, true, false },
				{ false, false, false, true } };
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}

	@Override
	public void onCreateDecks() {
		// Seven card widths plus eight equal gaps fill the width. For example, a 1080-pixel screen
		// with 140-pixel cards gives (1080 - 980) / 8 = 12 pixels, because integer division drops
		// the remainder.
		DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		DECKS_GAP_Y = (int) (5.0f * kY);
		int def_dx = cardWidth + DECKS_GAP_X;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		freeCellDecks = new SolitaireDeckRef[FREECELL_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 1, this);
		openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.1f);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Foundations fill columns 6 down to 3 from right to left, so homeDecks[0] is the
		// rightmost. The next loop adds them to allDecks in reverse, so allDecks lists them left
		// to right.
		int startx = DECKS_GAP_X + def_dx * 6;
		int y = DECKS_GAP_Y;
		for (int i = 0; i < homeDecks.length; i++) {
			homeDecks[i] = new SolitaireDeckRef(startx, y, 2, this);
			homeDecks[i].setDeckDirections(0, 0, 0, 0);
			homeDecks[i].setDeckAttribute(3);
			homeDecks[i]._deckEnabled = true;
			homeDecks[i]._dragEnabled = false;
			homeDecks[i]._acceptsCards = true;
			homeDecks[i]._autoHomeEnabled = false;
			homeDecks[i].allowLeftHanded();
			startx -= def_dx;
		}
		for (int i = 0; i < homeDecks.length; i++) {
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}

		// The first cell starts half a card width right of the first column's edge. Each step adds
		// one column pitch plus an extra gap.
		int center_x = DECKS_GAP_X + cardWidth / 2;
		y = DECKS_GAP_Y;
		for (int i = 0; i < FREECELL_DECKS; i++) {
			freeCellDecks[i] = new SolitaireDeckRef(center_x, y, 4, this);
			freeCellDecks[i].setDeckDirections(0, 0, 0, 0);
			freeCellDecks[i].setDeckAttribute(2);
			freeCellDecks[i]._deckEnabled = true;
			freeCellDecks[i]._dragEnabled = true;
			freeCellDecks[i]._acceptsCards = true;
			freeCellDecks[i]._autoHomeEnabled = true;
			freeCellDecks[i].allowLeftHanded();
			allDecks.add(freeCellDecks[i]);
			center_x += DECKS_GAP_X + def_dx;
		}

		int x = DECKS_GAP_X, dealt_starty = cardHeight + DECKS_GAP_Y * 2;
		for (int i = 0; i < DEALT_DECKS; i++) {
			dealtDecks[i] = new SolitaireDeckRef(x, dealt_starty, 3, this);
			dealtDecks[i].setDeckAttribute(2);
			dealtDecks[i].setDeckDirections(0, 3, 0, 14);
			dealtDecks[i]._deckEnabled = true;
			dealtDecks[i]._dragEnabled = true;
			dealtDecks[i]._acceptsCards = true;
			dealtDecks[i]._autoHomeEnabled = true;
			dealtDecks[i].allowLeftHanded();
			allDecks.add(dealtDecks[i]);
			x += def_dx;
		}
	}

	@Override
	public void onDealCards() {
		// Round i deals one card to each of columns 6 down to i. Column k therefore gets k+1
		// cards, and the seven rounds use 7+6+...+1 = 28 cards.
		for (int i = 0; i < DEALT_DECKS; i++) {
			for (int m = 0; m < DEALT_DECKS - i; m++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - 1 - m]);
			}
		}
		// Only the last card dealt to each column is turned face up.
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireCardRef card = dealtDecks[i].getTopCard();
			card.setFacedUp(true, false);
		}
		// Four more rounds give one face-up card to each of columns 1 to 6, using the remaining 24
		// cards. Column 0 keeps its single card and column 6 ends with 11. The null check leaves
		// only the inner loop.
		for (int m = 0; m < 4; m++)
			for (int i = 1; i < DEALT_DECKS; i++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				if (card == null)
					break;
				// Each card starts fully above the top screen edge, at its column's x, before it
				// is moved.
				card.setPosition(dealtDecks[i]._originX, -cardHeight - 2);
				baseDeck.moveCard(card, dealtDecks[i]);
				dealtDecks[i].getTopCard().setFacedUp(true, false);
			}
	}

	@Override
    public void onCardDoubleClick(SolitaireCardRef card) {
        // Foundations are tried before cells. A foundation move is followed by autoHomeMove so
        // that further cards can follow it.
        for (int i = 0; i < HOME_DECKS; i++)
            if (isCardAcceptable(homeDecks[i], card)) {
                moveCardToHome(homeDecks[i], card);
                autoHomeMove();
                return;
            }

        for (int i = 0; i < FREECELL_DECKS; i++)
            if (isCardAcceptable(freeCellDecks[i], card)) {
                card._deckRef.moveCard(card, freeCellDecks[i]);
                finaliseMove(true);
                super.onCardDoubleClick(card);
                break;
            }
    }

	  @Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
	    SolitaireDeckRef deck = card._deckRef;
	    // Only columns hold runs; for any other deck type the clicked card itself is returned.
	    if (deck._deckType != 3)
	      return card;
	    int size = deck._cards.size();
	    // The downward scan finds the lowest index of the trailing face-up run. A face-down top
	    // card leaves last_faced_up at -1, so null is returned.
	    int last_faced_up = -1, last = size - 1;
	    for (int i = last; i >= 0; i--) {
	      if (deck._cards.get(i)._isFacedUp)
	    	  last_faced_up = i;
	      else
	        break;
	    }
	    if (last_faced_up < 0)
	      return null;
	    // Walking up from the start of the run, this returns the first card that another enabled,
	    // accepting deck would take, or the top card if none does. With a run at indexes 3 to 6
	    // where only card 5 fits elsewhere, card 5 is returned.
	    for (int i = last_faced_up; i < size; i++) {
	      card = deck._cards.get(i);
	      if (last == i)
	        return card;
	      boolean noDeckAccepts = true;
	      for (SolitaireDeckRef target_deck : _allDecks) {
	        if (target_deck == deck || !target_deck._acceptsCards ||
	            !target_deck._deckEnabled)
	          continue;
	        if (isCardAcceptable(target_deck, card)) {
	          noDeckAccepts = false;
	          break;
	        }
	      }
	      if (!noDeckAccepts)
	        break;
	    }

	    return card;
	  }

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int topCardIndex) {
		// Scans from the source's top card down to topCardIndex and returns the highest index
		// whose card the destination accepts. It returns -1 when nothing fits or the scan throws,
		// and in that case a report with the deck state is collected.
		int endCardIndex = srcDeck._cards.size() - 1;
		try {
			for (int i = endCardIndex; i >= topCardIndex; i--)
				if (dstDeck.isCardAcceptable(srcDeck._cards.get(i)))
					return i;
		} catch (Throwable e) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + topCardIndex + ", src:" + srcDeck + ", dst:" + dstDeck);
		}
		return -1;
	}

	@Override
	public boolean isGameFinished() {
		return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size()
				+ homeDecks[3]._cards.size();
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card) {
		SolitaireCardRef lastCard = deck.getTopCard();
		int value = card._value;
		// With no top card, lastValue is -1 and lastSuit is the card's own suit.
		int lastValue = lastCard != null ? lastCard._value : -1;
		int suit = card._suit;
		int lastSuit = lastCard != null ? lastCard._suit : suit;
		boolean result = false;
		switch (deck._deckType) {
		case 2:
			// A foundation takes only the top card of its source deck: value 0 when empty,
			// otherwise the next value of the same suit, such as value 4 on value 3.
			result = card == card._deckRef.getTopCard() && (lastCard == null ? value == 0 : suit == lastSuit && lastValue + 1 == value);
			break;
		case 3:
			// An empty column accepts only value 12.
			if (lastCard == null) {
				result = value == 12;
				return result;
			}
			// Otherwise the card must be one lower than a face-up top card of the same suit.
			result = lastValue == value + 1 && lastCard._isFacedUp && suitMap[suit][lastSuit];
			break;
		case 4:
			// A cell holds one card and takes only the top card of its source deck.
			result = lastCard == null && card == card._deckRef.getTopCard();
			break;
		default:
			// lastValue is -1 without a top card, so the top card is never null past the first check
			result = lastValue == value + 1 && lastCard._isFacedUp && suitMap[suit][lastSuit];
			break;
		}
		return result;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
	    for (int i = 0; i < HOME_DECKS; i++)
	      if (isCardAcceptable(homeDecks[i], card)) {
	        // Sets the card's state to 0, then moves it to the first foundation that accepts it.
	        // Returns 1 when it moves and 0 when no foundation takes it.
	        card.setCardState(0);
	        moveCardToHome(homeDecks[i], card);
	        return 1;
	      }

	    return 0;
	  }
}
