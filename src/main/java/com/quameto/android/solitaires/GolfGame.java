package com.quameto.android.solitaires;

public class GolfGame extends CardGameActivity {

    public GolfGame()
    {
        DEALT_DECKS = 7;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 1;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        _isClickAutoDrop = true;
        twistAnimationOnClick = true;
    }

    @Override
    public void onCreateDecks()
    {
        // One gap per column plus one, so DEALT_DECKS+1 gaps across the width.
        int deckPaddableWidth = screenWidth-DEALT_DECKS*cardWidth;  // padding width
    	DECKS_GAP_X = deckPaddableWidth/(DEALT_DECKS+1);
    	DECKS_GAP_Y = (int) (5*kY);

    	int xInc = cardWidth+DECKS_GAP_X;
    	int yInc = cardHeight+DECKS_GAP_Y;
    	int xHomeStart=DECKS_GAP_X;
    	int yHomePos=DECKS_GAP_Y;

    	homeDecks=new SolitaireDeckRef[HOME_DECKS];
    	dealtDecks=new SolitaireDeckRef[DEALT_DECKS];
    	// Base deck
    	baseDeck = new SolitaireDeckRef(xHomeStart, yHomePos, 0, this);
    	baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
    	baseDeck.setDeckAttribute(16);
    	baseDeck._deckEnabled = true;
    	baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
	    baseDeck.allowLeftHanded();
    	allDecks.add(baseDeck);

    	// Opened base deck is not used in Golf
    	openedBaseDeck = new SolitaireDeckRef(xHomeStart, yHomePos, 1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = false;
    	
		int x=xHomeStart+xInc;

		SolitaireDeckRef home = new SolitaireDeckRef(x, yHomePos, 2, this);
    	home.setDeckDirections(0, 0, 0.1f, 0.1f);
    	home.setDeckAttribute(2);
    	home._deckEnabled = true;
    	home._dragEnabled = false;
		home._acceptsCards = true;
		home._autoHomeEnabled = false;
		home.allowLeftHanded();
    	allDecks.add(home);
		homeDecks[0]=home;
		
    	// Dealt decks, laid out from left to right
    	yHomePos = DECKS_GAP_Y+yInc+DECKS_GAP_Y;
    	x = xHomeStart;
    	for ( int h = 0; h < DEALT_DECKS; h ++)
    	{
        	SolitaireDeckRef dealt = new SolitaireDeckRef(x, yHomePos, 3, this);
        	dealt.setDeckAttribute(2);
        	dealt.setDeckDirections(0f, 3f, 0, 14f);
        	dealt._deckEnabled = true;
        	dealt._dragEnabled = true;
    		dealt._acceptsCards = true;
        	dealt._autoHomeEnabled = true;
        	allDecks.add(dealt);
    		dealtDecks[h]=dealt;
    		x += xInc;
    	}
    }
    // We deal cards Here. 
    @Override
    public void onDealCards()
    {
    	// We deal the cards in middle dealt area
		for ( int j = 0; j < 5; j++)
    	for (int i =0; i < DEALT_DECKS; i++)
		{
			SolitaireCardRef card = baseDeck.getTopCard();
			baseDeck.moveCard(card, dealtDecks[i]);
			card.setFacedUp(true, false);
		}

    	// We move one card to the home deck here. 
    	SolitaireCardRef card = baseDeck.getTopCard();
        baseDeck.moveCard(card,  homeDecks[0]);
        card.setFacedUp(true, false);

    	wasteCardsAndUpdateDecksSelections();
    }
    @Override
    public int onGetDropIndex(SolitaireDeckRef toDeckRef, SolitaireDeckRef fromRef, int index)
    {
    	int selection = -1;
    	int size = fromRef._cards.size();
    	try
    	{
    		// Only the top card can move, one card at a time.
    		selection=size-1;
    		if (!toDeckRef.isCardAcceptable(fromRef._cards.get(selection)))
    		{
				selection=-1;
			}
    	}
    	catch (Throwable e)
    	{
    		collectReportWithDecks("onGetDropIndex Failed. startIndex: "+ index+", src:" + fromRef + ", dst:" + toDeckRef);
    		selection = -1;
    	}
    	return selection;
    }
    // Each drop scores 10 points
    @Override
    public boolean dropCards(SolitaireCardRef startingCard)
    {
    	boolean result = super.dropCards(startingCard);
    	// Ten points are added whatever super.dropCards returns. The finish check follows so a
    	// final drop can end the game.
    	addScores(10);
        checkForFinishSilently(false);
        return result;
    }
    // Refresh deck selections after an undo.
    @Override
    public boolean loadUndo()
    {
    	boolean result = super.loadUndo();
    	wasteCardsAndUpdateDecksSelections();
    	return result;
    }
    // single home deck
    @Override
    protected boolean isGameFinished()
    {
    	return homeDecks[0]._cards.size() == CARDS_COUNT;
    }
    
    // No moves are left only when the base deck is empty and no dealt
    // top card can be moved to the home deck
    @Override
    public boolean checkForNoMoves()
    {
    	// While the base still has cards a move remains, since a base card is always accepted.
    	boolean none = baseDeck._cards.size() == 0;
    	if (!none)
    	{
    		return false;
    	}
        for ( int i=0; i< DEALT_DECKS; i++)
        {
        	if (dealtDecks[i]._dragEnabled && dealtDecks[i].getTopCard() != null)
        	{
        		if (homeDecks[0].isCardAcceptable(dealtDecks[i].getTopCard()))
        		{
        			none = false;
        			break;
        		}
        	}
        }
    	return none;    	
    }
    
    // Simple Golf rules
    @Override
    public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef refCard)
    {
		if (refCard == null)
			return false;
		
    	SolitaireCardRef topCard = deckRef.getTopCard();
    	int cardValue = refCard._value;
    	int topValue = (topCard==null) ? -1 : topCard._value;
    	
    	// Cards from the base deck are accepted anywhere but on the dealt columns
    	if (refCard._deckRef._deckType == 0 && deckRef._deckType != 3)
    		return true;
    	
    	// You can't ever move a single card to some dealt area. No way
    	if (deckRef._deckType == 3)
    		return false;

    	// consecutive card check
    	if (topValue == cardValue+1 || topValue == cardValue-1)
    		return true;
    	// Time mode we apply 'turbo mode' which stands for K Q can be also followed with A
    	// and a empty home deck which can accept anything
    	else if (GameStates.normalState._maxTime != 0 && GameStates.normalState._isTimedGame &&
    		((topValue == 12 && cardValue == 0) || (topValue == 0 && cardValue == 12)))
    		return true;
    	else if (topCard == null)
    		return true;
    	return false;
    }

    // when double click on card
    @Override
    public void onCardDoubleClick(SolitaireCardRef fromRef)
    {
    	if (fromRef == null)
    		return;
    	SolitaireDeckRef deckRef = fromRef._deckRef;
    	if (deckRef._deckType == 3
    		&& isCardAcceptable(homeDecks[0], fromRef)
    		&& deckRef._dragEnabled)
    	{
    		deckRef.moveCard(fromRef, homeDecks[0]);
        	homeDecks[0].lineUpCards();
    		// Scores 10 like a base click, passing true where onBaseClick passes false.
    		finaliseMove(10, true);
    		super.onCardDoubleClick(fromRef);
    	}
    	else
    	{
    		// Cards that cannot go home are handled as a single click.
    		onCardClick(fromRef);
    	}
    }
    // Clicking the base deck moves its top card to the home deck
    @Override
    public void onBaseClick(SolitaireDeckRef baseDeck)
    {
		SolitaireCardRef card = baseDeck.getTopCard();
		if (card == null)
			return;
		baseDeck.moveCard(card, homeDecks[0]);
		card.setFacedUp(true);
    	
		homeDecks[0].lineUpCards();
		finaliseMove(10, false);
    }

    // The card always goes to the home deck
    @Override
    int tryCardToHome(SolitaireCardRef refCard)
    {
        // Moves without checking acceptability, so callers must check first.
        refCard.setCardState(0);
        moveCardToHome(homeDecks[0], refCard);
		return 1;
    }
    @Override
    public void autoHomeMove(boolean shouldAnimate)
    {
    	// Auto-moving starts only when all seven dealt decks are empty.
    	if (
    		dealtDecks[0]._cards.size() == 0 &&
    		dealtDecks[1]._cards.size() == 0 &&
    		dealtDecks[2]._cards.size() == 0 &&
    		dealtDecks[3]._cards.size() == 0 &&
    		dealtDecks[4]._cards.size() == 0 &&
    		dealtDecks[5]._cards.size() == 0 &&
    		dealtDecks[6]._cards.size() == 0 )
    	{
    		_autoMoveInProgress = true;
    		if (shouldAnimate && _canAnimate)
    		{
        		// _autoMoveInProgress stays true on this and the other early returns. It is
        		// cleared only when no card moves.
        		return;
    		}
    		SolitaireCardRef card = _allDecks[0].getTopCard();
    		if (card != null)
    		{
    			// When card is not faced up, for this game.
    			if (!card._isFacedUp)
    			{
					faceUpCard(card);
	    			if (_canAnimate)
	    				return;
    			}
    			
    			int ret = tryCardToHome(card);
    			if (ret > 0)
    			{
					return;
    			}
    		}
    		_autoMoveInProgress = false;
    	}
    }
    //GolfGame can be Classic or Time Mode
    @Override
    public String getGameNameForStat()
    {
    	if (GameStates.normalState._maxTime != 0 && GameStates.normalState._isTimedGame)
    		return "golf.turbo";
    	return "golf.classic";
    }    
}
