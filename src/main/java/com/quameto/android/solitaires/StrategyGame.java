/*
 * Runs a solitaire with no deal: cards stay in a draggable stock, and any stock card may be
 * dropped on any of eight dealt piles. The four home piles take a value-0 card at any time, but
 * build up by suit only once the stock is empty. After that, checkForNoMoves ends play when no
 * dealt top card fits a home pile. isGameFinished needs all CARDS_COUNT cards on the home piles,
 * and undo re-runs the selection update.
 */
package com.quameto.android.solitaires;

public class StrategyGame extends CardGameActivity {
	
	
	@Override
	public void onCreateDecks() {
		// Eight columns with nine equal gaps; e.g. screenWidth 720 and cardWidth 72 give a gap of
		// 16 and a step of 88.
		DECKS_GAP_X = (screenWidth - cardWidth * 8) / 9;
		DECKS_GAP_Y = (int)(kY * 5.0f);

		int horisontalStep = DECKS_GAP_X + cardWidth;
		int verticalStep = DECKS_GAP_Y + cardHeight;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.1f);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = true;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		// The reserve is created disabled and is never added to allDecks.
		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 
								1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Home piles start at the right edge (x 632, 544, 456, 368 in the example), so
		// homeDecks[0] is the rightmost.
		int offsetX = screenWidth - horisontalStep;
		int offsetY = DECKS_GAP_Y;
		for (int i = 0; i < homeDecks.length; ++i) {
			SolitaireDeckRef deck = new SolitaireDeckRef(offsetX,
					offsetY, 2, this);
			deck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
			deck.setDeckAttribute(3);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;
			offsetX -= horisontalStep;
		}

		for (int i = 0; i < homeDecks.length; ++i) {
			allDecks.add(homeDecks[(homeDecks.length - 1) - i]);
		}

		// Dealt piles fill all eight columns on the second row, from x 632 down to 16 in the
		// example.
		offsetX = screenWidth - horisontalStep;
		offsetY = DECKS_GAP_Y * 2 + verticalStep;
		for (int i = 0; i < DEALT_DECKS; ++i) {
			SolitaireDeckRef deck = new SolitaireDeckRef(offsetX, offsetY, 3, this);
			deck.setDeckAttribute(2);
			deck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			dealtDecks[i] = deck;
			offsetX -= horisontalStep;
		}

		// Both loops add piles in reverse so allDecks holds them left to right.
		for (int i = 0; i < dealtDecks.length; ++i) {
			allDecks.add(dealtDecks[(dealtDecks.length - 1) - i]);
		}

	}

	@Override
	public void onDealCards() {
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeckRef, SolitaireDeckRef srcDeckRef, int cardIndex) {
		int result = -1;
		int cardsCount = srcDeckRef._cards.size();
		// Scans from the top down to cardIndex, so the highest acceptable card wins; -1 if none,
		// or after a reported failure.
		for(int i = cardsCount - 1; i >= cardIndex; --i){
			try{
				SolitaireCardRef card = srcDeckRef._cards.get(i);
				if(dstDeckRef.isCardAcceptable(card)){
					result = i;
					break;
				}
			}
			catch(Throwable exc){
				collectReportWithDecks("onGetDropIndex Failed. startIndex: " + cardIndex + ", src:" + srcDeckRef + ", dst:" + dstDeckRef);
				break;
			}
		}
		return result;
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		for (int i = 0; i < HOME_DECKS; ++i) {
			if (isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				break;
			}
		}
	}
	
	@Override
	public boolean loadUndo() {
		// Selections are refreshed after the undo state is restored.
		boolean result = super.loadUndo();
		wasteCardsAndUpdateDecksSelections();
		return result;
	}

	@Override
	protected boolean isGameFinished() {
		int cardsCount = homeDecks[0]._cards.size() + 
						 homeDecks[1]._cards.size() +
						 homeDecks[2]._cards.size() +
						 homeDecks[3]._cards.size();
		return CARDS_COUNT == cardsCount;
	}

	@Override
	public boolean checkForNoMoves() {
		boolean result = false;
		// No moves once the base deck is empty and no dealt
		// top card fits any home deck
		if (baseDeck._cards.size() != 0) {
			return result;
		}
		int count = 0;
		// The outer loop stops at the first dealt pile whose top card fits a home pile; empty
		// dealt piles are skipped.
		for (int i = 0; i < DEALT_DECKS && count == 0; ++i) {
			for (int j = 0; j < HOME_DECKS; ++j) {
				if (dealtDecks[i]._cards.size() == 0) {
					continue;
				}
				if (homeDecks[j].isCardAcceptable(dealtDecks[i].getTopCard())) {
					count++;
					break;
				}
			}
		}
		result = count == 0;
		return result;
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef decRef, SolitaireCardRef cardRef) {
		boolean result = false;

		SolitaireCardRef deckTopCard = decRef.getTopCard();
		int cardValue = cardRef._value;
		int deckTopCardValue = (deckTopCard != null) ? deckTopCard._value : -1;
		int cardSuit = cardRef._suit;
		int deckTopCardSuit = (deckTopCard != null) ? deckTopCard._suit : cardSuit;
		int deckType = decRef._deckType;
		
		// A dealt pile takes any card coming from the stock (type 0) and nothing moved from
		// elsewhere.
		if (deckType == 3) {
			SolitaireDeckRef cardDeck = cardRef._deckRef;
			if(cardDeck._deckType == 0){
				result = true;
			}
		}
		else if(deckType == 2){
			// An empty home pile takes value 0 even while the stock still holds cards.
			if(deckTopCard == null){
				result = cardValue == 0;
			}
			else{
				// Same suit, one higher, only after the stock is empty; e.g. a 4 of suit 2 goes on
				// a 3 of suit 2.
				if(baseDeck._cards.size() == 0 &&
				   cardSuit == deckTopCardSuit &&
				   (deckTopCardValue + 1 == cardValue)){
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef cardRef) {
		// Moves the card to the first home pile that accepts it and returns 1, else 0.
		for (int i = 0; i < HOME_DECKS; ++i) {
			if (isCardAcceptable(homeDecks[i], cardRef)) {
				cardRef.setCardState(0);
				moveCardToHome(homeDecks[i], cardRef);
				return 1;
			}
		}
		return 0;
	}

	public StrategyGame() {
		DEALT_DECKS = 8;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		// Card backs are turned off for this game.
		_isBackPresent = false;
	}
}
