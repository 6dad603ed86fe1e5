/*
 * Runs a two-deck solitaire of 104 cards with five home piles and five dealt piles. Every pile,
 * home or not, takes any card one value above or below its top, wrapping between 0 and 12, with
 * suits ignored. The deal lays eight rows on the dealt piles and turns one starter card onto each
 * home pile. Clicking the stock turns its top card onto the reserve. The game ends when all 104
 * cards are on the five home piles.
 */
package com.quameto.android.solitaires;

public class TwoWaysGame extends CardGameActivity {
	
	@Override
	public void onCreateDecks() {

		// Seven columns with eight equal gaps; e.g. screenWidth 720 and cardWidth 80 give a gap of
		// 20 and a step of 100.
		DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		DECKS_GAP_Y = (int)(kY * 5.0f);

		int horisontalStep = DECKS_GAP_X + cardWidth;
		int verticalStep = DECKS_GAP_Y + cardHeight;


		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckAttribute(16);
		baseDeck.setDeckDirections(0.2f, 0.1f, 0.0f, 0.0f);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		// Home piles run from column 6 leftward (x 620, 520, 420, 320, 220 in the example), so
		// homeDecks[0] is the rightmost.
		int offsetX = DECKS_GAP_X + (horisontalStep * 6);
		int offsetY = DECKS_GAP_Y;
		for(int i = 0; i < homeDecks.length; ++i) {
			SolitaireDeckRef deck = new SolitaireDeckRef(offsetX, offsetY, 2, this);
			deck.setDeckAttribute(17);
			deck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.1f);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;
			offsetX -= horisontalStep;
		}

		for(int i = 0; i < homeDecks.length; ++i) {
			allDecks.add(homeDecks[(homeDecks.length - 1) - i]);
		}

		offsetY = DECKS_GAP_Y * 2 + verticalStep;
		offsetX = DECKS_GAP_X;
		// The reserve sits in column 0 of the second row, beside the dealt piles.
		openedBaseDeck = new SolitaireDeckRef(offsetX, offsetY, 1, this);
		openedBaseDeck.setDeckDirections(0.0f, 0.0f, 0.2f, 0.1f);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);

		// Dealt piles reuse the home piles' x values, one row lower.
		offsetX = DECKS_GAP_X + (horisontalStep * 6);
		for(int i = 0; i < DEALT_DECKS; ++i) {
			SolitaireDeckRef deck = new SolitaireDeckRef(offsetX, offsetY, 3, this);
			deck.setDeckAttribute(2);
			deck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();
			dealtDecks[i] = deck;
			offsetX -= horisontalStep;
		}

		for(int i = 0; i < dealtDecks.length; ++i) {
			allDecks.add(dealtDecks[(dealtDecks.length - 1) - i]);
		}

	}

	@Override
	public void onCreateAllCards() {
		int index = 0;
		// Two passes over every suit and value fill allCards[0..103]; group tells the two decks
		// apart.
		for(int group = 0; group < 2; ++group) {
			for(int suit = 0; suit < SUITS_COUNT; ++suit) {
				for(int val = 0; val < VALUES_COUNT; ++val) {
					SolitaireCardRef card = allCards[index].initCard(suit, val, false, group);
					openedBaseDeck.addCard(card);
					++index;
				}
			}
		}	
	}

	@Override
	public void onDealCards() {
		// Eight rounds across five piles deal 40 cards, and odd rounds are turned face up.
		for(int i = 0; i < 8; ++i) {
			for(int j = 0; j < DEALT_DECKS; ++j) {
				SolitaireCardRef card = baseDeck.getTopCard();
				card.setPosition(dealtDecks[j]._originX, -cardHeight - 2);
				baseDeck.moveCard(card, dealtDecks[j]);
				if(i == 1 || i == 3 || i == 5 || i == 7) {
					SolitaireCardRef dealtCard = dealtDecks[j].getTopCard();
					dealtCard.setFacedUp(true, false);
				}
			}
		}
		// One face-up card is dealt to each home pile as its starting card.
		for(int i = 0; i < HOME_DECKS; ++i) {
			SolitaireCardRef card = baseDeck.getTopCard();
			card.setPosition(homeDecks[i]._originX, -cardHeight - 2);
			baseDeck.moveCard(card, homeDecks[i]);
			SolitaireCardRef home = homeDecks[i].getTopCard();
			home.setFacedUp(true, false);
		}
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deckRef) {
		SolitaireCardRef card = deckRef.getTopCard();
		// The card is moved before it is turned face up, then the reserve is re-laid.
		deckRef.moveCard(card, openedBaseDeck);
		card.setFacedUp(true);
		openedBaseDeck.lineUpCards();
		finaliseMove(false);
	}


	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeckRef, SolitaireDeckRef srcDeckRef, int cardIndex) {
		int result = -1;
		int cardsCount = srcDeckRef._cards.size();
		// Scans from the top down to cardIndex and returns the highest acceptable index; -1 if
		// none, or after a reported failure.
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
		for(int i = 0; i < HOME_DECKS; ++i) {
			if(isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome( homeDecks[i], card);
				autoHomeMove();
				break;
			}
		}
	}
	
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		for (int i = 0; i < HOME_DECKS; ++i) {
			// A home pile holding only its starter card cannot be dragged; once more cards land on
			// it, dragging is enabled again.
			homeDecks[i]._dragEnabled = homeDecks[i]._cards.size() != 1;
		}
		super.wasteCardsAndUpdateDecksSelections();
	}
	
	@Override
	public boolean isGameFinished() {
		// Sums all five home piles, matching HOME_DECKS = 5, against CARDS_COUNT = 104.
		int cardsCount = homeDecks[0]._cards.size() + 
						 homeDecks[1]._cards.size() +
						 homeDecks[2]._cards.size() +
						 homeDecks[3]._cards.size() +
						 homeDecks[4]._cards.size();
		return CARDS_COUNT == cardsCount;
		}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef decRef, SolitaireCardRef cardRef) {
		SolitaireCardRef deckTopCard = decRef.getTopCard();
		int cardValue = cardRef._value;
		int deckTopCardValue = (deckTopCard != null)? deckTopCard._value : -1;
		// An empty pile takes anything; otherwise one up or one down, so a 7 goes on a 6 or an 8,
		// and 0 and 12 join each other.
		if(deckTopCard == null) return true;
		else if(deckTopCardValue == (cardValue + 1)) return true;
		else if(deckTopCardValue == (cardValue - 1)) return true;
		else if(deckTopCardValue == 0 && cardValue == 12) return true;
		else if(deckTopCardValue == 12 && cardValue == 0) return true;
		return false;
	}

	public TwoWaysGame() {
		DEALT_DECKS 		= 5;
		SUITS_COUNT 		= 4;  
		VALUES_COUNT 		= 13;
		HOME_DECKS 			= 5; 
		// Two full decks: 4 * 13 * 2 = 104.
		CARDS_COUNT 		= SUITS_COUNT * VALUES_COUNT * 2;
		shouldRevertOnClick = true;
	}	
}
