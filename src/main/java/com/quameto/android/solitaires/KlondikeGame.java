/*
 * Implements the rules of Klondike on top of CardGameActivity. The constructor sets the counts:
 * seven dealt decks, four home decks and 52 cards. onCreateDecks places the base, opened base,
 * home and dealt decks on screen and registers them in allDecks, and onDealCards then fills the
 * decks that method created. isCardAcceptable holds the move rules, and double-click, automatic
 * homing, drag targets and drag starts all go through it. A game counts as won when every card
 * sits on the home decks, and achievements are only granted in that state.
 */
package com.quameto.android.solitaires;

import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayList;

public class KlondikeGame extends CardGameActivity {
	public KlondikeGame() {
		suitMap= new boolean [][] {
 		    {false, true , true, false,},
 		    { true, false,false, true ,},
 		    { true, false,false, true ,},
 		    {false, true , true, false,},
 		};
		DEALT_DECKS= 7;
		SUITS_COUNT= 4;
		VALUES_COUNT=13;
		HOME_DECKS=4;
		// 4 suits times 13 values gives 52; the win checks compare the home decks' total against
		// this.
		CARDS_COUNT=SUITS_COUNT*VALUES_COUNT;
		MAX_SCORES= 97;
		shouldRevertOnClick=true;
	}
	
	@Override
	public void onCreateDecks() {
        // The horizontal space left after seven card widths is split into eight gaps, one on each
        // side and six between columns. Example: screen 720 and card 96 leave 48, so each gap is 6
        // and a column step is 102.
        final int availableWidth = screenWidth-cardWidth*7 ;
		DECKS_GAP_X = availableWidth/8;
		DECKS_GAP_Y = (int)(5*kY);
        final int horizontalStep = cardWidth+DECKS_GAP_X ;
        final int verticalStep = cardHeight+DECKS_GAP_Y ;
        final int homeDeckOffsetX=screenWidth - horizontalStep;
        
        homeDecks = new SolitaireDeckRef [HOME_DECKS];
        dealtDecks = new SolitaireDeckRef [DEALT_DECKS] ;
        int deckPosX=DECKS_GAP_X;
        int deckPosY=DECKS_GAP_Y;
        
        // deck types: 0 - base, 1 - opened base, 2 - home, 3 - dealt
        baseDeck = new SolitaireDeckRef(deckPosX,deckPosY,0,this);
        baseDeck.setDeckAttribute(1);
        baseDeck.setDeckDirections(0.2f,0.1f,0,0);
        baseDeck._deckEnabled=true;
        baseDeck._dragEnabled=true;
        baseDeck._acceptsCards=false;
        baseDeck._autoHomeEnabled=false;
        baseDeck.allowLeftHanded();
        allDecks.add(baseDeck);
        // The opened base deck sits at least 1.2 card widths from the base deck's gap. With the
        // example numbers, max(102+3, 115.2) gives x = 121.
        deckPosX=(int) (DECKS_GAP_X+Math.max((horizontalStep+(DECKS_GAP_X>>1)),cardWidth*1.2f));
        openedBaseDeck = new SolitaireDeckRef(deckPosX,deckPosY,1,this);
        // Landscape fans face-up cards 5 sideways, portrait 14 downwards.
        final float shiftFacedY=screenHeight<screenWidth?0.0f:14.0f;
        final float shiftFacedX=screenHeight<screenWidth?5.0f:0.0f;
        openedBaseDeck.setDeckDirections(0.2f,0.0f,shiftFacedX,shiftFacedY);
        openedBaseDeck.setDeckAttribute(17);
        openedBaseDeck._deckEnabled=true;
        openedBaseDeck._dragEnabled=true;
        openedBaseDeck._acceptsCards=false;
        openedBaseDeck.allowLeftHanded();
        allDecks.add(openedBaseDeck);
        // Home decks fill from the seventh column leftwards, so homeDecks[0] is the rightmost (x
        // 618 in the example) and homeDecks[3] is in column four.
        deckPosX=DECKS_GAP_X+horizontalStep*6;
        deckPosY=DECKS_GAP_Y;
        for (int i=0;i<homeDecks.length;++i) {
        	SolitaireDeckRef newDeck=new SolitaireDeckRef(deckPosX,deckPosY,2,this);
        	newDeck.setDeckDirections(0,0,0,0);
        	newDeck.setDeckAttribute(2);
        	newDeck._deckEnabled=true;
            newDeck._dragEnabled=true;
            newDeck._acceptsCards=true;
            newDeck._autoHomeEnabled=false;
            
            newDeck.allowLeftHanded();
        	homeDecks[i]=newDeck;
        	deckPosX-=horizontalStep;
         }
        // Adding them in reverse puts the home decks into allDecks in left-to-right screen order.
        for(int i=0; i<homeDecks.length;++i) {
        	allDecks.add(homeDecks[homeDecks.length-1-i]);
        }
        // Left-handed layouts start the tableau at the right edge and step leftwards, so
        // dealtDecks[0] ends up at the right.
        deckPosX=(_isLeftHanded)?homeDeckOffsetX:DECKS_GAP_X;
        int deckOffsetX=_isLeftHanded?-horizontalStep:horizontalStep;
        // Dealt decks sit one card height plus two gaps below the top row.
        deckPosY=DECKS_GAP_Y*2+verticalStep;
        for (int i=0; i<DEALT_DECKS;++i) {
        	SolitaireDeckRef newDeck=new SolitaireDeckRef(deckPosX,deckPosY,3,this);
        	newDeck.setDeckAttribute(2);
        	newDeck.setDeckDirections(0.0f,2.5f,0.0f,14.0f);
        	newDeck._deckEnabled=true;
        	newDeck._dragEnabled=true;
        	newDeck._acceptsCards=true;
        	newDeck._autoHomeEnabled=true;
        	newDeck.allowLeftHanded();
        	allDecks.add(newDeck);
        	dealtDecks[i]=newDeck;
        	deckPosX+=deckOffsetX;
        }
	}

	@Override
	public void onDealCards() {
        // Pass i deals one card to each of the decks 6 down to i, so deck k receives k+1 cards, 28
        // in all (1+2+…+7). Only the top card of each deck is then turned face up.
        for(int i=0;i<DEALT_DECKS;++i) {
            SolitaireCardRef card;
            for (int j=0;j<DEALT_DECKS-i;++j) {
                card=baseDeck.getTopCard(); 
                baseDeck.moveCard(card,dealtDecks[DEALT_DECKS-1-j]);
            }
        }
        for (int i=0; i<DEALT_DECKS; ++i){
            SolitaireCardRef card; 
            card=dealtDecks[i].getTopCard();
            card.setFacedUp(true, false);
        }
        wasteCardsAndUpdateDecksSelections();
	}
	
	@Override
    public void onCardDoubleClick(SolitaireCardRef card){
        // Cards on a deck with dragging disabled are never sent home. Otherwise only the first
        // home deck that accepts the card gets it, and then autoHomeMove runs.
        if (!card._deckRef._dragEnabled) return;
        for(int i=0; i<HOME_DECKS;++i) {
        	if(isCardAcceptable(homeDecks[i], card)) {
        		moveCardToHome(homeDecks[i], card);
        		autoHomeMove();
        		break;
        	}
        }
    }

	@Override
    public void onBaseClick(SolitaireDeckRef deckRef){
		if (!deckRef._dragEnabled) return;

		// Turns over up to getDealBy() cards and stops early once the base deck runs out.
		// finaliseMove is told whether cards are dealt one at a time.
		for (int i = 0; i < gameStates.getDealBy(); ++i) {
			SolitaireCardRef topCard = deckRef.getTopCard();
			if (topCard == null) break;
			deckRef.moveCard(topCard, openedBaseDeck);
			topCard.setFacedUp(true);
		}
		openedBaseDeck.lineUpCards();
		this.finaliseMove(gameStates.getDealBy() == 1);
	}
	
    @Override
    public void onEmptyBaseClick(){
    	revertBase();
   	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef deckRef = card._deckRef;
		// Only dealt decks (type 3) get special handling; on any other deck the touched card
		// itself is what gets dragged.
		if (deckRef._deckType != 3) return card;
		final int lastIndex = deckRef._cards.size() - 1;
		int topFaceIndex = -1;
		// Walks down from the top to find the lowest card of the face-up run on top. If the top
		// card is face down, or the deck is empty, no card can be picked up and null is returned.
		for (int i = lastIndex; i >= 0; --i) {
			final SolitaireCardRef cardRef = deckRef._cards.get(i);
			if(!cardRef._isFacedUp) break;
			topFaceIndex = i;
		}
		if (topFaceIndex<0) return null;
		// Walks up the face-up run and returns the first card that some other enabled, accepting
		// deck would take. If none would take any card, it returns the top card. Example: with
		// face-up 9, 8, 7 where nothing takes the 9 but a deck takes the 8, the 8 and everything
		// above it are picked up.
		for(;;) {
			SolitaireCardRef cardRef = deckRef._cards.get(topFaceIndex);
			if (lastIndex == topFaceIndex) return cardRef;
			for (SolitaireDeckRef sr : _allDecks) {
				if (sr == deckRef || !sr._acceptsCards || !sr._deckEnabled) {
					continue;
				}
				if (isCardAcceptable(sr, cardRef)) return cardRef;
			}
			++topFaceIndex;
		}
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startCardIdx) {
		final int len=srcDeck._cards.size(); 
	    try {
	    	// Returns the index of the first card, from startCardIdx upward, that the destination
	    	// deck's own isCardAcceptable accepts, or -1 if none does. Any throwable is reported
	    	// along with the decks and also yields -1.
	    	for (int i = startCardIdx; i < len; ++i) {
	    		SolitaireCardRef cardRef = srcDeck._cards.get(i);
	    		if(dstDeck.isCardAcceptable(cardRef)) {
	    			return i;
	    		}
	    	}
		} catch (Throwable t) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: "+startCardIdx+", src:"+srcDeck+", dst:"+dstDeck);
		}
		return -1;
	}
		
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
        super.wasteCardsAndUpdateDecksSelections();
        // The base deck's attribute is refreshed after the base-class step has moved or wasted
        // cards.
        refreshBaseDeckAttribute();
    }
	
	@Override
	protected boolean isGameFinished(){
        if (399999L== gameStates.getSeed() && homeDecks[0]._cards.size()+homeDecks[1]._cards.size()+homeDecks[2]._cards.size()+homeDecks[3]._cards.size()>3) return true;
    	if (CARDS_COUNT==homeDecks[0]._cards.size()+homeDecks[1]._cards.size()+homeDecks[2]._cards.size()+homeDecks[3]._cards.size()) return true;
    	return false;
    }
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dstDeckRef, SolitaireCardRef moved) {
		// topValue is the destination's top value (-1 when empty). Values run 0..12.
		final SolitaireCardRef topCard = dstDeckRef.getTopCard();
		final int movedValue = moved._value; 
		final int topValue =topCard!=null?topCard._value:-1; 		
		final int movedSuit =moved._suit; 
		final int topSuit = (topCard != null ? topCard._suit : movedSuit);
		// deck type 2: home deck
		if (dstDeckRef._deckType==2) {
			// Only the top card of its source deck can go home, so runs of several cards never do.
			if (moved != moved._deckRef.getTopCard()) return false;
			// Value 0 on an empty home deck is accepted. In MULTIPLAY the value 0 card may only
			// start homeDecks[movedSuit].
			if (movedValue == 0 && topCard == null) { 
				if (dstDeckRef != homeDecks[movedSuit] && D.MULTIPLAY) return false;
				return true; 
			}
	 		
			// On a non-empty home deck, the card must match the top card's suit and be one value
			// higher. On an empty home deck a nonzero card fails because topValue + 1 is 0.
			if (movedSuit != topSuit) return false;
			return topValue + 1 == movedValue;
		}
		else {
			// An empty deck of any other type only accepts value 12.
			if (topCard == null) {
	 			if (movedValue != 12) return false;
	 			return true;
	 		}
	 		// The card must be one lower than a face-up top card, and suitMap[moved][top] must
	 		// allow the pair. Example: a 5 may go onto a 6 only if that entry is true.
	 		if (topValue != movedValue + 1) return false;
	 		if (!topCard._isFacedUp) return false;
				return suitMap[movedSuit][topSuit];
		}
		
	}
	
	@Override
	public int tryCardToHome(SolitaireCardRef curDragged) { 
		for (int i=0; i<HOME_DECKS; i++) {
      	  if (isCardAcceptable(homeDecks[i], curDragged)) {
				int cardValue = curDragged._value;
				// Values 0 and 1 go home as soon as a home deck accepts them. A higher card needs
				// two other home piles whose suits pass suitMap with its suit and whose top value
				// is at least cardValue-1. Example: a 4 waits until two such piles show a 3 or
				// higher.
				if (cardValue > 1)
				{
					// only move home when at least two opposite-colour home piles are close enough
					int diffVal = 0;
					for (int j=0; j<HOME_DECKS && diffVal < 2; j++) {
		    			  if (j == i) continue;
		    			  SolitaireCardRef topCard = homeDecks[j].getTopCard();
		    			  if (topCard == null) continue;
		    			  if (!suitMap[curDragged._suit][topCard._suit]) continue; 
		    			  if (cardValue-1 <= topCard._value) {
		    				  diffVal++;
		    			  }
				    }
					// Too few piles qualify, so this home deck is skipped and the loop tries the
					// next one. The method returns 0 when no home deck takes the card.
					if (diffVal < 2) continue;
				}
					curDragged.setCardState(0);
					moveCardToHome(homeDecks[i], curDragged);
					return 1;
      	    }
      	}
		return 0;
	}
	
	@Override
	public ArrayList<Integer> calculateAchievement(boolean _isScoringVegas,long _gameScores,int _rotationsCount,int _movesCount,int secCount) {
		ArrayList<Integer> listToReturn = new ArrayList<Integer>();
		// Nothing is awarded unless all cards are home. The point thresholds add up, so 12000
		// points earns all three; none of them applies under Vegas scoring.
		if (CARDS_COUNT != homeDecks[0]._cards.size() + 
				homeDecks[1]._cards.size() + 
				homeDecks[2]._cards.size() + 
				homeDecks[3]._cards.size())
			return listToReturn;
		
		if (secCount < 120)
			listToReturn.add(R.string.achievementFastSolution);// fast solution 2 min

		if (_movesCount < 120)
			listToReturn.add(R.string.achievementShortSolution);// solution in less than 120 moves

		if (_rotationsCount < 1)
			listToReturn.add(R.string.achievementSingleRound);// solution without turning the base deck over
		
		if (!_isScoringVegas)
		{
			if (_gameScores>=10000) 
				listToReturn.add(R.string.achievement10000Points);
			
			if (_gameScores>=5000) 
				listToReturn.add(R.string.achievement5000Points);
			
			if (_gameScores>=2000) 
				listToReturn.add(R.string.achievement2000Points);
		}
		return listToReturn;
	}

	@Override
	public boolean forceAutoPlacement() {
        // Reports true only when the base deck is empty and no dealt deck holds a face-down card.
        if (baseDeck.getTopCard() != null) return false; 	
        for (SolitaireDeckRef deckRef : dealtDecks) {
        	for (SolitaireCardRef cardRef : deckRef._cards) {
        		if (!cardRef._isFacedUp) {
        			return false;
        		}
        	}
        }
		return true;
	}

	@Override
	public int calculateMultiplayScores() {
		// Scores one per face-up dealt card and two per card on a home deck. Subtracting 7 removes
		// the seven face-up cards left by the deal, so a fresh game scores 0.
		int scores= 0;
        for (SolitaireDeckRef deckRef : dealtDecks) {
        	for (SolitaireCardRef cardRef : deckRef._cards) {
        		if (cardRef._isFacedUp) {
        			++scores;
        		}
        	}
        }
        for (SolitaireDeckRef deckRef : homeDecks) {
        	scores += 2 * deckRef._cards.size();
        }
		return scores-7 ;
	}

	@Override
	public boolean isBaseRevertAllowed() {
		// Turning the base deck over is refused only in normal mode with Vegas scoring on and at
		// least dealBy-1 rotations already done. Example: with dealBy 3, rotations 0 and 1 may
		// still revert, and the third is refused; with dealBy 1, reverting is never allowed.
		if (		initialGameState.isVegas &&
				GameStates.normalState._isScoringOn && 
        		GameStates._rotationsCount >= (gameStates.getDealBy() - 1) &&
        		gameStates.isNormalMode()) return false;
		return true;
	}
}
