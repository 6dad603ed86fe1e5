/*
 * Rules and layout for a one-deck game with seven dealt columns, one free cell and four home
 * decks. onCreateDecks places the decks and registers them in allDecks. onDealCards deals 24
 * face-up cards and each base click adds one card to every column. Columns build down by value
 * regardless of suit. A same-suit run of 13 faced-up cards leaves for a home deck through
 * tryCardToHome. The game is won when every card is home.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;

public class SpiderWebGame extends CardGameActivity {
	
	private final int FREECELL_DECKS;

	public SpiderWebGame() {
		FREECELL_DECKS = 1;
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}

	@Override
	public void onCreateDecks() {
	    // Equal gaps around seven card widths; e.g. width 1080 and card 140 give (1080 - 980) / 8
	    // = 12.
	    int x = DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		int y = DECKS_GAP_Y = (int)(5 * kY);

        int decksPitchWidth = cardWidth + DECKS_GAP_X;
        int decksPitchHeight = cardHeight + DECKS_GAP_Y;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
		freeCellDecks = new SolitaireDeckRef[FREECELL_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		// deck types: 0 base, 1 opened base, 2 home, 3 dealt, 4 free cell
		baseDeck = new SolitaireDeckRef(x,y,0, this);
		baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		
		openedBaseDeck = new SolitaireDeckRef(x,y,1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Home decks are placed right to left from the seventh column slot.
		x += decksPitchWidth * 6;
		for (int i = 0; i < homeDecks.length; i++) {
		    SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 2, this);
			deck.setDeckDirections(0, 0, 0, 0);
			deck.setDeckAttribute(17);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = false;
			deck._autoHomeEnabled = false;
            deck.allowLeftHanded();
			homeDecks[i] = deck;
			x -= decksPitchWidth;
		}

		// Added in reverse so allDecks lists the home decks from left to right.
		for (int i = 0; i < homeDecks.length; i++) {
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}
		
		x = (int)(decksPitchWidth * 1.5);
		freeCellDecks[0] = new SolitaireDeckRef(x, y, 4, this);
		freeCellDecks[0].setDeckDirections(0, 0, 0.2f, 0.1f);
		freeCellDecks[0].setDeckAttribute(2);
		freeCellDecks[0]._deckEnabled = true;
		freeCellDecks[0]._dragEnabled = true;
		freeCellDecks[0]._acceptsCards = true;
		freeCellDecks[0]._autoHomeEnabled = true;
        freeCellDecks[0].allowLeftHanded();
		allDecks.add(freeCellDecks[0]);

		// The column row starts three gaps plus a card height from the top, one gap below the top
		// row's cards.
		y = 2 * DECKS_GAP_Y + decksPitchHeight;
		x = DECKS_GAP_X;
		for (int i = 0; i < DEALT_DECKS; i++) {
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
			x += decksPitchWidth;
		}
	}
	
	@Override
	public void onDealCards() {
		int index = 0;
		// The break leaves only the inner loop, but it fires in the last round: 7 + 7 + 7 + 3 =
		// 24. Columns 0 to 2 get four cards and columns 3 to 6 get three.
		for (int i = 0; i < 4; i++) {
			for (int d = 0; d < DEALT_DECKS; d++) {
			    SolitaireCardRef c = baseDeck.getTopCard();
				baseDeck.moveCard(c, dealtDecks[d]);
				c.setFacedUp(true, false);
				index++;
				if (index == 24) {
					break;
					
				}
			}
		}
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		// Works only for columns and moves the column's top card, not necessarily the clicked one,
		// to the free cell.
		if (card._deckRef._deckType != 3)
			return;
		
		SolitaireCardRef topDealtCard = card._deckRef.getTopCard();
		topDealtCard._deckRef.moveCard(topDealtCard, freeCellDecks[0]);
		finaliseMove(true);
		super.onCardDoubleClick(card);
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deckRef) {
		// Dealing is refused while any column is empty, and the empty columns blink red instead.
		for (int i = 0; i < DEALT_DECKS; i++) {
			if (dealtDecks[i].getTopCard() == null) {
				emptyDecksRedBlink();
				return;
			}
		}
		
		for (int i = 0; i < DEALT_DECKS; i++) {
		    SolitaireCardRef card = baseDeck.getTopCard();
			if (card == null)
				break;
			// Each card starts just above the screen at its column's x, so it moves in from the
			// top.
			card.setPosition(dealtDecks[i]._originX, - cardHeight - 2);
			baseDeck.moveCard(card, dealtDecks[i]);
			card.setFacedUp(true);
		}

		finaliseMove(true);
	}

	private void emptyDecksRedBlink() {
		for (SolitaireDeckRef deckRef : dealtDecks) {
			if (deckRef.getTopCard() == null)
				deckRef.blink(Color.RED);
		}
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef deck = card._deckRef;
		if (deck._deckType != 3)
			return card;
		int s = deck._cards.size();
		if (s == 1)
			return card;
		
		SolitaireCardRef bottomCard = null;
		// Walks down from the column top while each lower card is faced up, of the same suit and
		// one value higher, to find the run's lowest card.
		for (int i = s - 1; i >= 0; i--) {
			if (i == 0) {
                bottomCard = card;
				break;
			} else {
			    SolitaireCardRef nextCard = deck._cards.get(i - 1);
				if (nextCard._isFacedUp == true &&
					card._suit == nextCard._suit &&
					card._value == nextCard._value - 1)
					card = nextCard;
				else {
					bottomCard = card;
					break;
				}
			}
		}
		
		int index = deck._cards.indexOf(bottomCard);
		if (index < 0)
			return null;
		// From the run's lowest card upward, returns the first card another enabled, accepting
		// deck would take, or the top card. Example run 7,6,5: if no deck takes 7 but one takes 6,
		// the 6 is returned.
		while (true) {
		    SolitaireCardRef bcard = deck._cards.get(index);
			if (s == ++index)
				return bcard;
			
			for (SolitaireDeckRef dstDeck : _allDecks) {
				if (dstDeck != deck && 
					dstDeck._acceptsCards && 
					dstDeck._deckEnabled &&
					isCardAcceptable(dstDeck, bcard))
					return bcard;
			}
		}
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef toDeck, SolitaireDeckRef fromDeck, int index) {
		int len = fromDeck._cards.size();
		try {
			// Returns the first index from index on whose card toDeck accepts, or -1; on an
			// exception the deck states are reported and -1 returned.
			for (int i = index; i < len; i++) {
				if (toDeck.isCardAcceptable(fromDeck._cards.get(i)))
					return i;
			}
		} catch (Throwable e) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + index
					+ ", src:" + fromDeck + ", dst:" + toDeck);
		}
		return -1;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		SolitaireDeckRef deck = card._deckRef;
		// Only a value-0 card on a column of at least 13 cards can start the move home.
		if (card._value != 0)
			return 0;
		if (deck._cards.size() < 13)
			return 0;
		
		int s = deck._cards.size();
		int matchedCount = 0;
		// Counts same-suit, faced-up cards under it, each one value higher; 12 matches mean values
		// 0 to 12 in one run.
		for (int i = s - 1; i > 0; i--) {
				SolitaireCardRef belowCard = deck._cards.get(i - 1);
				if (card._suit == belowCard._suit && card._value == belowCard._value - 1 && belowCard._isFacedUp) {
					matchedCount++;
					card = belowCard;
				}
				else {
					break;
				}
		}
		if (matchedCount < 12)
			return 0;
		
		int lastHome = 0;
		// Picks the highest-index empty home deck.
		for (int i = 0; i < 4; i++) {
			if (homeDecks[i].getTopCard() == null) {
				lastHome = i;
			}
		}
		
		// Moves the 13 top cards one at a time, so the home deck ends with value 12 at the bottom
		// and 0 on top.
		for (int i = 0; i < 13; i++) {
			deck.moveCard(deck.getTopCard(), homeDecks[lastHome]);
			homeDecks[lastHome].lineUpCards();
		}
		
		finaliseMove(130, true);
		
		return 1;
	}

	@Override
	public boolean isGameFinished() {
		// Won when all CARDS_COUNT cards are in the home decks.
		int homes = homeDecks[0]._cards.size() + 
					homeDecks[1]._cards.size() +
					homeDecks[2]._cards.size() +
					homeDecks[3]._cards.size();
		
		return CARDS_COUNT == homes;
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef toDeck, SolitaireCardRef card) {
        SolitaireCardRef topCard = toDeck.getTopCard();
		int toDeckType = toDeck._deckType;
		int cardVal = card._value;
		int topVal = (topCard != null ? topCard._value : -1);
		// The free cell takes only a card that is the top card of its own deck, so runs cannot be
		// dropped there. Home decks never accept drops, and an empty column takes any card.
		// Otherwise the column's top card must be exactly one higher, of any suit: a top card of 7
		// accepts any 6.
		if (toDeckType == 4) {
			                           return card == card._deckRef.getTopCard();
		}
		else if (toDeckType == 2)
			return false;
		else if (topCard == null) 
			return true;
		
		else if (topVal == cardVal + 1)
			return true;
		
		return false;
	}

	@Override
	public boolean forceAutoPlacement() {
		return true;
	}

}
