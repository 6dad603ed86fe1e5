package com.quameto.android.solitaires;

public class GladiatorGame extends CardGameActivity {
    public GladiatorGame()
    {
        // A card can go on a card whose suit pair is true here: suits 0 and 3 accept each other, 1
        // and 2 accept each other, and every suit accepts its own.
        suitMap = new boolean[][]{
        		{true, false, false,  true},
        		{false, true,  true, false},
        		{false, true,  true, false},
        		{true, false, false,  true}
        };

        DEALT_DECKS = 7;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 4;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
    }    
    @Override
	public void onCreateDecks()
    {
    	// Seven card columns share the width with eight gaps, one at each edge and one between
    	// each pair. For example, 480 wide with 60-wide cards leaves 60, so each gap is 7.
    	int deckPaddableWidth = screenWidth-7*cardWidth;  // padding width
    	DECKS_GAP_X = deckPaddableWidth/8;
    	DECKS_GAP_Y = (int) (5*kY);
    	int xInc = cardWidth+DECKS_GAP_X;
    	int yInc = cardHeight+DECKS_GAP_Y;
    	
    	// This is the x of column 6, the rightmost column. The homes fill columns 6, 5, 4 and 3.
    	int xHomeStart = DECKS_GAP_X + xInc*(6);
    	int yHomePos   = DECKS_GAP_Y;
    	int yStart=yHomePos + yInc;
    	
    	homeDecks=new SolitaireDeckRef[HOME_DECKS];
    	dealtDecks=new SolitaireDeckRef[DEALT_DECKS];
    	// Base deck
    	baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
    	baseDeck.setDeckAttribute(1);
    	baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
    	baseDeck._deckEnabled = true;
    	baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
    	allDecks.add(baseDeck);

    	// Sits in column 1, shifted right by an extra half gap.
    	int baseAreaGap = DECKS_GAP_X + xInc + DECKS_GAP_X/2;
    	// Opened base deck, receives the cards dealt from the baseDeck
    	openedBaseDeck = new SolitaireDeckRef(baseAreaGap, DECKS_GAP_Y, 1, this);
    	openedBaseDeck.setDeckDirections(0.2f, 0f, 5, 0);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();
    	allDecks.add(openedBaseDeck);

		int x=xHomeStart;
		// The four home decks, created from right to left
		for (int h =0; h < homeDecks.length; h++)
		{
        	SolitaireDeckRef home = new SolitaireDeckRef(x, yHomePos, 2, this);
        	home.setDeckDirections(0, 0, 0, 0);
        	home.setDeckAttribute(2);
        	home._deckEnabled = true;
        	home._dragEnabled = true;
    		home._acceptsCards =  true;
    		home._autoHomeEnabled = false;
    		home.allowLeftHanded();
        	x -= xInc;
			homeDecks[h]=home;
		}
		
		
    	// Added in reverse of creation order, so allDecks lists the homes left to right while
    	// homeDecks[0] is the rightmost.
    	for (int c = 0; c < homeDecks.length; c++)
    	{
        	allDecks.add(homeDecks[homeDecks.length-1 - c]);
    	}

    	// Dealt decks, laid out from the right edge when left-handed
    	int dealtX = DECKS_GAP_X;
    	int j=1;
    	if (_isLeftHanded)
    	{
    		// Left-handed layout starts in the rightmost column and steps left.
    		dealtX = screenWidth - xInc;
    		j=-1;
    	}
    	// Adds an extra gap between the home row and the dealt row.
    	yStart += DECKS_GAP_Y;
    	for ( int h = 0; h < DEALT_DECKS; h ++)
    	{
        	SolitaireDeckRef dealt = new SolitaireDeckRef(dealtX, yStart, 3, this);
        	dealt.setDeckAttribute(2);
        	dealt.setDeckDirections(0f, 3f, 0, 14f);
        	dealt._deckEnabled = true;
        	dealt._dragEnabled = true;
    		dealt._acceptsCards = true;
        	dealt._autoHomeEnabled = true;
    		dealt.allowLeftHanded();
        	allDecks.add(dealt);
    		dealtDecks[h]=dealt;
    		dealtX += (j*xInc);
    	}
    }
    
	// Deals face-up cards from the base deck so that dealt deck n gets n+1 cards.
    @Override
    public void onDealCards()
    {
		// Each pass fills decks 6 down to i, so 28 cards are dealt in total. The base deck must
		// hold at least 28 cards, or get(t-1) throws.
		for (int i =0; i < DEALT_DECKS; i++)
		{
			for(int x=0; x < DEALT_DECKS-i; x++)
			{
				// Take the top card of the baseDeck
				int t = baseDeck._cards.size();
				SolitaireCardRef card = baseDeck._cards.get(t-1);
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS-x-1]);
				card.setFacedUp(true, false);
			}
		}
    	wasteCardsAndUpdateDecksSelections();
    }
    
    @Override
    public void onCardDoubleClick(SolitaireCardRef fromRef)
    {
    	int i;
    	// We try dropping this card to home area. if done, then we autoHome and end
    	// the search (return)
    	for ( i = 0; i < HOME_DECKS; i++)
    	{
    		if (isCardAcceptable(homeDecks[i], fromRef))
    		{
    			moveCardToHome(homeDecks[i], fromRef);
    			autoHomeMove();
    			return;
    		}
    	}
    }
    // This is called when user clicks on baseDeck of Gladiator
    // We deal up to 'gameStates.getDealBy()' cards, then call finaliseMove
    @Override
    public void onBaseClick(SolitaireDeckRef baseDeck)
    {
    	// Stops early when the base runs out, so fewer than getDealBy() cards may move.
    	for (int i =0; i < gameStates.getDealBy(); i++)
    	{
    		SolitaireCardRef nextCard = baseDeck.getTopCard();
    		
    		if (nextCard == null)
    			break;
    		
    		// moving cards to openedBaseDeck with faced up
    		baseDeck.moveCard(nextCard, openedBaseDeck);
    		nextCard.setFacedUp(true);
    	}
    	openedBaseDeck.lineUpCards();
		finaliseMove(gameStates.getDealBy() == 1);
    }
    // Called when the empty base deck is clicked
    @Override
    public void onEmptyBaseClick()
    {
    	revertBase();
    }
    
    // We try to get the bottomCard when we drag something
    // Bottom Card means, when we see a card which can be dropped to home area or another deck in
    // middle area, we stop.
    // This is the checking for a card in dealt area, for baseDeck - openedBaseDeck and
    // and home decks, the base class handles everything.
    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef refCard)
    {
    	SolitaireDeckRef ref  = refCard._deckRef;
    	int deckType = ref._deckType;

    	// These are managed on base class, not needed to handle explicitly
    	if (deckType != 3)
    		return refCard;
    	
    	int cardsInDeckCount = ref._cards.size();
    	
    	// We immediately return, when it's one card only.
    	if (cardsInDeckCount == 1)
    		return refCard;
    	
    	// Walks down from the top while each card below has the same suit and a value one higher.
    	int index = cardsInDeckCount-1;
    	SolitaireCardRef tempCard = refCard;
    	while (true)
    	{
    		if (index < 0)
    		{
    			tempCard = null;
    			break;
    		}
    		// Reaching the bottom card ends the run there.
    		if (index == 0)
    			break;
    		SolitaireCardRef lastCard = ref._cards.get(index-1);
    		
    		// We stop, if the card below is not the same suit or not one value higher
    		if (tempCard._suit != lastCard._suit || (tempCard._value!=(lastCard._value-1)))
    			break;
    		index--;
    		tempCard=lastCard;
    	}
    	// Index where we found the card index, we start searching for a drop target next to this
    	index = ref._cards.indexOf(tempCard);
    	
    	// A null run start gives -1 from indexOf and ends the search.
    	if (index < 0)
    		return null;
    	
    	SolitaireCardRef nextCard;
    	while (true)
    	{
    		nextCard = ref._cards.get(index);
    		
    		// The end, last one defaulted here before.
    		if (cardsInDeckCount == ++index)
    			break;
    		
    		// Stop at the first card that can be dropped on another deck
    		for (SolitaireDeckRef otherDeck : _allDecks)
    		{
    			if (otherDeck != ref && otherDeck._acceptsCards && otherDeck._deckEnabled
    					&& isCardAcceptable(otherDeck, nextCard))
    			{
    				return nextCard;
    			}
    		}
    	}
    	return nextCard;
    }
    
    // We loop to get the dragging card for gladiator
    @Override
    public int onGetDropIndex(SolitaireDeckRef toDeckRef, SolitaireDeckRef fromRef, int index)
    {
    	int selection = -1;
    	int size = fromRef._cards.size();
    	// Scans from the top down to index and keeps the highest card the target accepts. The
    	// result is -1 when none fits.
    	for (int i = size-1; i >= index; i--)
    	{
    		try
    		{
    			if (toDeckRef.isCardAcceptable(fromRef._cards.get(i)))
    			{
    				selection=i;
    				break;
    			}
    		}
    		catch (Throwable e)
    		{
    			collectReportWithDecks("onGetDropIndex Failed. startIndex: "+ index+", src:" + fromRef + ", dst:" + toDeckRef);
    			break;
    		}
    	}
    	return selection;
    }
    
    // Also refreshes the base deck attribute
    @Override
    public void wasteCardsAndUpdateDecksSelections()
    {
    	super.wasteCardsAndUpdateDecksSelections();
    	refreshBaseDeckAttribute();
    }
    
    @Override
    public boolean isBaseRevertAllowed()
    {
    	// Reverts are unlimited when scoring is off or outside normal mode. Otherwise only
    	// getDealBy()-1 are allowed: dealing by 3 allows 2, dealing by 1 allows none.
    	return !GameStates.normalState._isScoringOn || (GameStates._rotationsCount < gameStates.getDealBy()-1) || !gameStates.isNormalMode();
    }
    
    // total cards must be in the home decks
    @Override
    protected boolean isGameFinished()
    {
    	// This sum assumes exactly four home decks.
    	return CARDS_COUNT == homeDecks[0]._cards.size()+
    							homeDecks[1]._cards.size()+
								homeDecks[2]._cards.size()+
								homeDecks[3]._cards.size();
    }
    
	// Gladiator rule. Color mapping on SuitMap. suit card values in home decks
    @Override
    public boolean isCardAcceptable(SolitaireDeckRef dropDeck, SolitaireCardRef movedCard)
    {
    	// An empty deck makes topSuit equal the moved card's own suit.
    	SolitaireCardRef topCard = dropDeck.getTopCard();
    	int cardValue = movedCard._value;
    	int topValue = (topCard==null) ? -1 : topCard._value;
    	int cardSuit = movedCard._suit;
    	int topSuit = (topCard==null) ? cardSuit : topCard._suit;
    	int deckType = dropDeck._deckType;
 
    	// We found home deck. Here's the code
    	if (deckType == 2)
    	{
    		// only the top card here
    		if (movedCard != movedCard._deckRef.getTopCard())
    			return false;
    		
    		if (topCard==null)
    			return cardValue == 0;

    		// suit here must always match
    		if (cardSuit != topSuit)
    			return false;
    		
    		return topValue+1 == cardValue;
    	}
    	else if (topCard==null && deckType == 3)
    	{
    		// An empty dealt deck takes only value 12.
    		return cardValue == 12;
    	}
    	// An empty non-home, non-dealt deck gives -1 here, so the test fails before topCard is
    	// dereferenced.
    	if(topValue == cardValue+1 && topCard._isFacedUp)
    	{
    		return suitMap[cardSuit][topSuit];
    	}
    	return false;
    }

    // We try to move the card to home only
    @Override
    public int tryCardToHome(SolitaireCardRef refCard)
    {
    	// Returns 1 after a move, 0 when no home took the card.
    	int flag = 0;
    	
    	for ( int h = 0; h < HOME_DECKS; h++)
    	{
    		// not all decks allows, not all gets chance
    		if (!isCardAcceptable(homeDecks[h], refCard))
            	continue;

    		int value = refCard._value;
    		
    		// Cards above value 1 only go home when another home deck already holds
    		// a card of a mapped suit with at least value-1.
    		if (value > 1)
    		{
    			// For example, value 5 needs another home whose top card has a mapped suit and a
    			// value of at least 4. The scan stops at the first match.
    			int count = 0;
    			for ( int j = 0; j < HOME_DECKS && count < 1; j++)
    			{
    				if (j == h)
    					continue;
    				
    				SolitaireCardRef topCard = homeDecks[j].getTopCard();
    				
					// When there is nothing, no rights.
    	    		if (topCard == null)
    	    			continue;
    	    		
    	    		int topCardValue = topCard._value;
    	    		boolean pairedSuit = suitMap[refCard._suit][topCard._suit];
    				if (pairedSuit && (value-1) <= topCardValue)
    				{
    					count++;
    				}
    			}
    			if (count < 1)
    				continue;
    		}

    		// Move the card to this home deck.
    		refCard.setCardState(0);
    		moveCardToHome(homeDecks[h], refCard);
    		flag=1;
    		break;
    	}
    	return flag;
    }    
}
