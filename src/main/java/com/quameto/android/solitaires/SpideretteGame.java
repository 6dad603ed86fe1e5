/*
 * Lays out and runs a one-deck solitaire in which full 13-card runs of one suit on seven tableau
 * piles are cleared to four foundations. onCreateDecks positions the stock (type 0), the
 * foundations (type 2) and the tableau (type 3). onCreateAllCards and onDealCards fill the board.
 * onBaseClick deals a row from the stock. onGetBottomCard and onGetDropIndex choose which cards
 * move, and tryCardToHome clears completed runs. Several methods branch on these deck type
 * numbers.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;

public class SpideretteGame extends CardGameActivity {
	
	/**
	 * One 52-card deck: 4 suits of 13 values, 7 tableau piles and 4 foundations. CARDS_COUNT is
	 * later compared with the foundation total to detect a win.
	 */
	public SpideretteGame()	{
		super();
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT*VALUES_COUNT;
		shouldRevertOnClick = true;
	}
	@Override
	public void onCreateDecks() {
		int iRefX, iRefY;
		
		// Splits the leftover width into eight equal gaps, one before each of the seven columns
		// and one after the last. For example, width 1080 and card width 120 give (1080-840)/8 =
		// 30, so columns start 150 apart.
		DECKS_GAP_X = (screenWidth - DEALT_DECKS*cardWidth)/(DEALT_DECKS + 1); 
		DECKS_GAP_Y = (int)(kY * 5.0f);
		iRefX = cardWidth + DECKS_GAP_X;
		iRefY = cardHeight + DECKS_GAP_Y;
		// For left-handed play the tableau starts at screenWidth - (cardWidth + gap), which equals
		// the x of the seventh column, and then steps leftward.
		int iDealtRefX = !_isLeftHanded?DECKS_GAP_X:(screenWidth-iRefX);
		
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		// Base deck
		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		
		// Receives every card from onCreateAllCards. Unlike the other piles, it is not added to
		// allDecks.
		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Home decks
		int iHomeRefX = DECKS_GAP_X + (iRefX*6);
		for(int i=0;i<homeDecks.length;i++) {
			homeDecks[i] = new SolitaireDeckRef(iHomeRefX, DECKS_GAP_Y, 2, this);
			homeDecks[i].setDeckAttribute(17);
			homeDecks[i].setDeckDirections(0, 0, 0.2f, 0.1f);
			homeDecks[i]._deckEnabled = true;
			homeDecks[i]._dragEnabled = false;
			homeDecks[i]._acceptsCards = false;
			homeDecks[i]._autoHomeEnabled = false;
			homeDecks[i].allowLeftHanded();
			iHomeRefX -= iRefX;
		}
		// Added in reverse order so that they appear in allDecks from left to right.
		for(int i=0;i<homeDecks.length;i++) {
			allDecks.add(homeDecks[homeDecks.length-1-i]);
		}
	
		// Dealt decks
		int iAddSign = !_isLeftHanded?1:-1;
		// The tableau row sits at y = cardHeight + 3 gaps, which leaves a gap below the top row.
		iRefY = DECKS_GAP_Y + iRefY + DECKS_GAP_Y;
		for(int i=0;i<DEALT_DECKS;i++) {
			dealtDecks[i] = new SolitaireDeckRef(iDealtRefX, iRefY, 3, this);
			dealtDecks[i].setDeckAttribute(2);
			dealtDecks[i].setDeckDirections(0, 3, 0, 14);
			dealtDecks[i]._deckEnabled = true;
			dealtDecks[i]._dragEnabled = true;
			dealtDecks[i]._acceptsCards = true;
			dealtDecks[i]._autoHomeEnabled = true;
			dealtDecks[i].allowLeftHanded();
			allDecks.add(dealtDecks[i]);
			iDealtRefX += iAddSign*iRefX;
		}
	}
	
	@Override
	public void onCreateAllCards() {
		int iIdx = 0;
		for(int s=0;s<SUITS_COUNT;s++) {
			// Maps the four suit slots onto the getDealBy() count. With 1, every slot becomes suit
			// 0. With 2, slots 0..3 become 0,1,0,1. With 4, they stay 0..3.
			int iSuit = s < gameStates.getDealBy()-1?s:(s&(gameStates.getDealBy()-1));
			for(int v=0;v<VALUES_COUNT;v++) {
				openedBaseDeck.addCard(allCards[iIdx++].initCard(iSuit, v, false));
			}
		}
	}
	
	@Override
	public void onDealCards() {
		// Round i deals one card to each of piles i..6, so pile k ends with k+1 cards (1 to 7, 28
		// in all). Only each pile's top card is then turned face up.
		for(int i=0;i<DEALT_DECKS;i++) {
			for(int j=0;j<DEALT_DECKS-i;j++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				// Places the card just above the top edge of the screen at the pile's x, so its
				// move begins off-screen.
				card.setPosition(dealtDecks[DEALT_DECKS-j-1]._originX, -cardHeight-2);
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS-j-1]);
			}
		}
		for(int i=0;i<DEALT_DECKS;i++) {
			SolitaireCardRef card = dealtDecks[i].getTopCard();
			card.setFacedUp(true, false);
		}
	}
	
	@Override
	public void onBaseClick(SolitaireDeckRef deckRef)  {
		// A stock deal requires every tableau pile to hold a card. Otherwise the empty piles blink
		// red and nothing is dealt.
		for(int i=0;i<DEALT_DECKS;i++) {
			if (dealtDecks[i].getTopCard()==null) {
				emptyDecksRedBlink();
				return ;
			}
		}
		
		// Deals one face-up card to each pile from index 0 upward, stopping early if the stock
		// runs out.
		for(int i=0;i<DEALT_DECKS;i++) {
			SolitaireCardRef card = baseDeck.getTopCard();
			if (card == null) break;
			card.setPosition(dealtDecks[i]._originX, -cardHeight-2);
			baseDeck.moveCard(card, dealtDecks[i]);
			card.setFacedUp(true);
		}
		finaliseMove(false);
	}
	
	private void emptyDecksRedBlink() {
		for(SolitaireDeckRef deckRef: dealtDecks) {
			if (deckRef.getTopCard()==null)
				deckRef.blink(Color.RED);
		}
	}
	
	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef cardRef) {
		SolitaireDeckRef deck = cardRef._deckRef;
		// Only tableau piles pick up runs; on any other pile the touched card alone is returned.
		if (deck._deckType != 3) return cardRef;
		
		int items = deck._cards.size();
		if (items == 1) return cardRef;
		// Walks down from the top index, extending the run while the card beneath is face up, of
		// the same suit and one value higher. An empty pile gives i = -1, which makes cardRef
		// null, and the method then returns null.
		int i = items-1;
		while (true) {
			if (i<0) {
				cardRef = null;
				break;
			}
			if (i==0) break;
			SolitaireCardRef lastCard = deck._cards.get(i-1);
			if (!lastCard._isFacedUp || cardRef._suit !=lastCard._suit || cardRef._value != lastCard._value - 1) {
				break;
			}
			i--;
			cardRef = lastCard;
		}
		
		int iIndex = deck._cards.indexOf(cardRef);
		if (iIndex < 0) return null;
		// Starting from the run's deepest card and moving up, returns the first card that another
		// enabled, accepting deck would take; otherwise it falls back to the top card. Example:
		// for a same-suit run 9,8,7, if some pile shows a 10 or is empty, the 9 is returned;
		// otherwise the 8 is checked; otherwise the 7 is returned without a check.
		for(int k=iIndex;k<items;k++) {
			cardRef = deck._cards.get(k);
			if (items == k+1) break;
			boolean bAddCard = false;
			
			for(SolitaireDeckRef deckRef : _allDecks) {
				if (deckRef != deck && deckRef._acceptsCards && deckRef._deckEnabled) {
					if (isCardAcceptable(deckRef, cardRef)) {
						bAddCard = true;
						break;
					}
				}
			}
			if (bAddCard) break;
		}
		return cardRef;
	}
	
	@Override
	public int onGetDropIndex(SolitaireDeckRef dropDeck, SolitaireDeckRef pickDeck, int iStartIdx) {
		// Returns the first index at or after iStartIdx whose card dropDeck accepts. Returns -1
		// when no card is accepted or the lookup throws; a throw also collects a report with the
		// deck states.
		int items = pickDeck._cards.size();
		try {
			for(int i=iStartIdx;i<items;i++) {
				if (dropDeck.isCardAcceptable(pickDeck._cards.get(i))) {
					return i;
				}
			}	
		} catch (Throwable e) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + iStartIdx + ", src:" + pickDeck + ", dst:" + dropDeck);
		}
		
		return -1;
	}
	
	@Override
	public int tryCardToHome(SolitaireCardRef cardRef) {
		SolitaireDeckRef parentDeck = cardRef._deckRef;
		// Only a value-0 card on a pile of at least 13 cards can complete a run.
		if (cardRef._value != 0 || parentDeck._cards.size() < 13) return 0;
		int iCurrent = 0;
		int iPopulated = parentDeck._cards.size();
		// Counts the same-suit, face-up cards beneath it, each one value higher than the card
		// above it. A count of 12 means values 0..12 are stacked at the top of the pile.
		for(int i=iPopulated-1;i>0;i--) {
			SolitaireCardRef refTmp = parentDeck._cards.get(i-1);
			if (!(cardRef._suit == refTmp._suit && cardRef._value == refTmp._value - 1 && refTmp._isFacedUp)) break;
			iCurrent++;
			cardRef = refTmp;
		}
		
		if (iCurrent < 12)
			return 0;
		
		// Move the completed run to the last empty home deck
		int iHome = 0;
		for(int i=0;i<4;i++) {
			if (homeDecks[i].getTopCard() == null) {
				iHome = i;
			}
		}
		// Moves the top 13 cards one at a time, lining up the foundation after each move.
		for(int j=0;j<13;j++) {
			parentDeck.moveCard(parentDeck.getTopCard(), homeDecks[iHome]);
			homeDecks[iHome].lineUpCards();
		}
		finaliseMove(130, true);
		return 1;
	}
	
	@Override
	public boolean isGameFinished() {
		// The game is won once all 52 cards sit in the four foundations.
		return CARDS_COUNT==
					homeDecks[0]._cards.size()+
					homeDecks[1]._cards.size()+
					homeDecks[2]._cards.size()+
					homeDecks[3]._cards.size();
	}
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef cardRef) {
		SolitaireCardRef topCard = deckRef.getTopCard();
		int cardValue = cardRef._value;
		int topValue = topCard!=null?topCard._value:-1;

		// Foundations never accept dropped cards. An empty tableau pile takes any card; otherwise
		// only a card one value below the top is accepted, regardless of suit.
		if (deckRef._deckType == 2) return false;
		
		if (topCard==null)
			return true;
		
		// Append any card in descending order.
		if (topValue == cardValue + 1) return true;
		return false;
	}
	
	@Override
	public boolean forceAutoPlacement() {
		return true;
	}
}
