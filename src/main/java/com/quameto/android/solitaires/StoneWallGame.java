/*
 * Sets up and runs a solitaire with a face-down stock, a face-up reserve laid over the stock's
 * spot, four home piles and six dealt piles. onCreateDecks lays the piles out and registers them
 * in allDecks, and onDealCards fills them from baseDeck. isCardAcceptable is the single move rule
 * used by double-click, drag drop and auto-home. Home piles build up by suit from value 0, and
 * dealt piles build down on a face-up card of a suit that suitMap pairs with it. The game is won
 * when all CARDS_COUNT cards sit on the four home piles.
 */
package com.quameto.android.solitaires;

public class StoneWallGame extends CardGameActivity {

	@Override
	public void onCreateDecks() {

		// Seven card columns with eight equal gaps; e.g. screenWidth 720 and cardWidth 80 give
		// (720-560)/8 = 20, so horisontalStep is 100.
		DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		DECKS_GAP_Y = (int)(kY * 5.0f);

		int horisontalStep = DECKS_GAP_X + cardWidth;
		int verticalStep = DECKS_GAP_Y + cardHeight;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		// The stock and the reserve share column 0; the stock is disabled and only feeds
		// onDealCards.
		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckAttribute(16);
		baseDeck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 1, this);
		openedBaseDeck.setDeckDirections(0.0f, 14.0f, 0.0f, 14.0f);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = true;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);

		// Home piles fill columns 6 down to 3 (x 620, 520, 420, 320 in the example), so
		// homeDecks[0] is the rightmost.
		int offsetX = DECKS_GAP_X + horisontalStep * 6;
		int offsetY = DECKS_GAP_Y;
		for(int i = 0; i < homeDecks.length; ++i){
			SolitaireDeckRef deck = new SolitaireDeckRef(offsetX, offsetY, 2, this);
			deck.setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
			deck.setDeckAttribute(2);
			deck._deckEnabled = true;
			deck._dragEnabled = true; 
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;
			offsetX -= horisontalStep;
		}

		// Added in reverse so allDecks holds the home piles left to right.
		for(int i = 0; i < homeDecks.length; ++i){
			allDecks.add(homeDecks[(homeDecks.length - 1) - i]);
		}

		// Dealt piles take columns 1 to 6 on the second row, left to right, below the top row plus
		// one extra gap.
		offsetX = DECKS_GAP_X + horisontalStep;
		offsetY = DECKS_GAP_Y * 2 + verticalStep;
		for(int i = 0; i < DEALT_DECKS; ++i) {
			SolitaireDeckRef deck = new SolitaireDeckRef(offsetX, offsetY, 3, this);
			deck.setDeckAttribute(2);
			deck.setDeckDirections(0.0f, 3.0f, 0.0f, 14.0f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();
			allDecks.add(deck);
			dealtDecks[i] = deck;
			offsetX += horisontalStep;
		}

	}


	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		// On the reserve (type 1), a pile of fewer than two cards is left as it is; otherwise the
		// card at index 0 is moved onto the same pile once for each card but one, then the pile is
		// re-laid and the move finalised.
		if(card._deckRef._deckType == 1){
			if(openedBaseDeck._cards.size() < 2){
				return;
			}
			for(int i = 0; i < openedBaseDeck._cards.size() - 1; ++i) {
				openedBaseDeck.moveCard(0, openedBaseDeck);
			}
			openedBaseDeck.lineUpCards();
			finaliseMove(true);
			super.onCardDoubleClick(card);
		}
		else{ 
			// Any other card goes to the first home pile that accepts it, followed by the chained
			// auto-home moves.
			for(int i = 0; i < HOME_DECKS; ++i){
				if(isCardAcceptable(homeDecks[i], card)){
					moveCardToHome(homeDecks[i], card);
					autoHomeMove();
					break;
				}
			}
		}
		
	}


	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef cardRef) {
		SolitaireDeckRef deckRef = cardRef._deckRef;
		// Only dealt piles (type 3) with more than one card can yield a run; anything else drags
		// just the touched card.
		if(deckRef._deckType != 3){
			return cardRef;
		}
		int cardsCount = deckRef._cards.size();
		if(cardsCount == 1){
			return cardRef;
		}
		// Walk down the face-up run that builds on the clicked card
		SolitaireCardRef selected = cardRef;
		// The loop counts down from the top of the pile; e.g. a face-up 9 of suit 1 under an 8 of
		// suit 0 joins the run, since suitMap[0][1] is true and 8 == 9-1.
		for(int i = cardsCount - 1; i >= 0; --i){
			if(i == 0){
				break;
			}
			SolitaireCardRef belowCard = deckRef._cards.get(i - 1);
			if(belowCard._isFacedUp &&
			   suitMap[selected._suit][belowCard._suit] == true &&
			   selected._value == (belowCard._value - 1))
			{
				selected = belowCard;
			}
			else{
				break;
			}
		}
		// A null return means the run's start card is not in its own pile.
		int startCard = deckRef._cards.indexOf(selected);
		if(startCard < 0){
			return null;
		}
		// First card of the run that another deck accepts, or the top card
		SolitaireCardRef result = null;
		// Checks from the run's start upward; the first card some other enabled, accepting pile
		// would take is returned, else the top card.
		for(int i = startCard; i < cardsCount; i++){
			SolitaireCardRef c = deckRef._cards.get(i);
			result = c;
			if(i == (cardsCount - 1)){
				break;
			}
			boolean isAble = false;
			for(SolitaireDeckRef dstDeckRef : _allDecks){
				if(dstDeckRef != deckRef &&
				   dstDeckRef._acceptsCards &&
				   dstDeckRef._deckEnabled &&
				   isCardAcceptable(dstDeckRef, c))
				{
					isAble = true;
					break;
				}
			}
			if(isAble){
				break;
			}
		}
		return result;
	}


	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeckRef, SolitaireDeckRef srcDeckRef, int cardIndex) {
		// Scans upward from cardIndex and returns the first card the target accepts, or -1; any
		// failure is reported and also yields -1.
		int result = -1;
		int cardsCount = srcDeckRef._cards.size();
		for(int i = cardIndex; i < cardsCount; ++i){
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
	public boolean isGameFinished() {
		// Indexes 0 to 3 match HOME_DECKS = 4.
		int cardsCount = homeDecks[0]._cards.size() + 
						 homeDecks[1]._cards.size() +
						 homeDecks[2]._cards.size() +
						 homeDecks[3]._cards.size();
		return CARDS_COUNT == cardsCount;
	}
	
	@Override
	public void onDealCards() {
		// Six rounds across six piles deal 36 cards; odd rounds are turned face up, so each pile
		// alternates down/up with a face-up top.
		for(int i = 0; i < 6; ++i) {
			for(int j = 0; j < DEALT_DECKS; ++j) {
				SolitaireCardRef card = baseDeck.getTopCard();
				// Each card starts just above the top edge of the screen, in its target column.
				card.setPosition(dealtDecks[j]._originX, -cardHeight - 2);
				baseDeck.moveCard(card, dealtDecks[j]);
				if(i == 1 || i == 3 || i == 5) {
					SolitaireCardRef dealtCard = dealtDecks[j].getTopCard();
					dealtCard.setFacedUp(true, false);
				}
			}
		}
		// The other 16 of the 52 cards go face up to the reserve.
		for(int i = 0; i < 16; ++i) {
			SolitaireCardRef card = baseDeck.getTopCard();
			card.setFacedUp(true, false);
			baseDeck.moveCard(card, openedBaseDeck);
		}
	}
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef decRef, SolitaireCardRef cardRef){
		boolean result = false;
		
		SolitaireCardRef deckTopCard = decRef.getTopCard();
		int cardValue = cardRef._value;
		int deckTopCardValue = (deckTopCard != null)? deckTopCard._value : -1;
		int cardSuit = cardRef._suit;
		int deckTopCardSuit = (deckTopCard != null)? deckTopCard._suit : cardSuit;
		int deckType = decRef._deckType;
		
		// A home pile takes only the top card of its source pile: value 0 when empty, else the
		// same suit one higher.
		if(deckType == 2){
			SolitaireCardRef lastCard = cardRef._deckRef.getTopCard();
			if(cardRef != lastCard){
				return false;
			}
			if(deckTopCard == null){
				return cardValue == 0;
			}
			else{
				if(cardSuit != deckTopCardSuit){
					return false;
				}
				return deckTopCardValue + 1 == cardValue;
			}
		}
		// add for branch deck 
		if(deckTopCard == null){
			if(deckType == 3){
				result = true;
			}
		}
		else{
			// A non-empty pile needs a face-up top one higher than the card with a
			// suitMap-compatible suit; e.g. a 7 of suit 3 goes on an 8 of suit 1 or 2.
			if(deckTopCardValue == cardValue + 1){
				if(deckTopCard._isFacedUp){
					result = suitMap[cardSuit][deckTopCardSuit];
				}
			}
		}

		return result;
	}

	
	@Override
	public int tryCardToHome(SolitaireCardRef cardRef) {
		int result = 0;
		
		for(int i = 0; i < HOME_DECKS; ++i){
			if(isCardAcceptable(homeDecks[i], cardRef)){
				int cardValue = cardRef._value;
				// Values 0 and 1 go home at once; higher cards wait until two other home piles of
				// a compatible suit have reached at least value-1.
				if(cardValue > 1){
					int cnt = 0;
					for(int j = 0; j < HOME_DECKS; ++j){
						// Two matching piles are enough, so the count stops there.
						if(cnt >= 2){
							break;
						}
						if(j != i){
							SolitaireCardRef c = homeDecks[j].getTopCard();
							if(c != null){
								// E.g. a 5 of suit 0 needs two other home tops of suit 1 or 2 with
								// value 4 or more.
								if(suitMap[cardRef._suit][c._suit] == true &&
								   (cardValue - 1) <= c._value)
								{
									cnt++;
								}
							}
						}
					}
					// Too few matching piles: this home pile is skipped and the next one tried.
					if(cnt < 2){
						continue;
					}
				}
				// Returns 1 once a card is moved home, or 0 if no home pile takes it.
				cardRef.setCardState(0);
				moveCardToHome(homeDecks[i], cardRef);
				result = 1;
				break;
			}
		}
		
		return result;
	}

	public StoneWallGame() {
		// Rows and columns are suits; true marks the pairs 0-1, 0-2, 3-1 and 3-2 as able to stack
		// on each other.
		suitMap = new boolean[][]{ {false, true, true, false},
							       {true, false, false, true},
							       {true, false, false, true},
							       {false, true, true, false} };
		DEALT_DECKS	 		= 6;
		SUITS_COUNT 		= 4;  
		VALUES_COUNT 		= 13;
		HOME_DECKS 			= 4; 
		CARDS_COUNT 		= SUITS_COUNT * VALUES_COUNT;
		shouldRevertOnClick	= true;
	}
}
