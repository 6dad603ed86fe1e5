/*
 * Runs a pairing solitaire on top of CardGameActivity. Fifty-two cards are dealt four to a pile
 * into twelve piles, laid out in two rows of six, with a single home pile beside them. A card may
 * be dropped only on a face-up top card of equal value in a type-3 pile. dropCards records the
 * destination pile as the pair to remove and the source pile as the one to turn over. wastePairs
 * consumes that record the next time wasteCardsAndUpdateDecksSelections runs. It sends both
 * matched cards home, scores 20, and turns up or refills both piles. The game ends once all 52
 * cards are home.
 */
package com.quameto.android.solitaires;

public class DoubletsGame extends CardGameActivity {

	private  SolitaireDeckRef deckToRemove = null;
	private SolitaireDeckRef deckToRotate = null;

	public DoubletsGame() {
		DEALT_DECKS = 12;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 1;

		// 4 × 13 = 52; onDealCards deals 12 × 4 = 48 of them, so a base deck that starts with all
		// 52 keeps 4 for refilling emptied piles.
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}

	@Override
	public void onCreateDecks() {
		// Seven card widths plus eight gaps fill the screen width, e.g. (1080 − 7 × 140) / 8 = 12.
		DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		// A third of the screen height minus a card, capped at half a card: with height 1800 and
		// card 200, min(400, 100) = 100.
		DECKS_GAP_Y = Math.min((screenHeight / 3) - cardHeight, cardHeight / 2);

		final int spaceXbetweenDecks = cardWidth + DECKS_GAP_X;
		// Half a gap, so the left column holding the base and home piles sits half a gap from the
		// edge.
		final int offset = DECKS_GAP_X / 2;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		// Create base deck - the one to which we deal cards from.
		baseDeck = new SolitaireDeckRef(offset, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
		// The base deck is a source only: it cannot be dragged, cannot accept drops and never
		// auto-homes.
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		// no "opened base" deck here!
		openedBaseDeck = new SolitaireDeckRef(offset, DECKS_GAP_Y,
				1, this);
		// It occupies the base deck's position and is fully inert.
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		{
			// The home pile sits in the base deck's column, one row lower.
			final int x = DECKS_GAP_X / 2;
			final int y = DECKS_GAP_Y * 2 + cardHeight;
			SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 2,
					this);
			deck.setDeckDirections(0, 1.5f, 0.1f, 0.1f);
			deck.setDeckAttribute(2);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			allDecks.add(deck);
			homeDecks[0] = deck;
		}

		// top
		{
			// The top row starts at the rightmost column and steps left, so dealtDecks[0] is the
			// right-hand pile and dealtDecks[5] the left-hand pile.
			int x = screenWidth - spaceXbetweenDecks;
			final int y = DECKS_GAP_Y;
			for (int i = 0; i < 6; ++i) {
				SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 3,
						this);
				deck.setDeckAttribute(17);
				deck.setDeckDirections(0, 1.5f, 0.1f, 14);

				deck._deckEnabled = true;
				deck._dragEnabled = true;
				deck._acceptsCards = true;
				// Top-row piles do not auto-home; bottom-row piles below do.
				deck._autoHomeEnabled = false;
				deck.allowLeftHanded();
				dealtDecks[i] = deck;
				x -= spaceXbetweenDecks;
			}
		}
		// Piles are added from index 5 down to 0, so allDecks receives the top row from left to
		// right.
		for (int i = 0; i < 6; ++i) {
			allDecks.add(dealtDecks[5 - i]);
		}

		// bottom
		{
			int x = screenWidth - spaceXbetweenDecks;
			int y = DECKS_GAP_Y * 2 + cardHeight;
			for (int i = 6; i < DEALT_DECKS; ++i) {
				SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 3,
						this);
				deck.setDeckAttribute(17);
				deck.setDeckDirections(0, 2, 0, 14);

				deck._deckEnabled = true;
				deck._dragEnabled = true;
				deck._acceptsCards = true;
				deck._autoHomeEnabled = true;
				deck.allowLeftHanded();
				dealtDecks[i] = deck;
				x -= spaceXbetweenDecks;
			}
		}
		// The same reversal for indices 11 to 6 adds the bottom row from left to right.
		for (int i = 0; i < 6; ++i) {
			allDecks.add(dealtDecks[DEALT_DECKS - 1 - i]);
		}
	}

	@Override
	public void onDealCards() {
		for (int i = 0; i < DEALT_DECKS; i++) {
			// Each pile receives four consecutive cards from the base top, pile 0 first, for 48
			// moves in all.
			for (int j = 0; j < 4; j++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[i]);
			}
		}
		//turn cards up
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireCardRef topCard = dealtDecks[i].getTopCard();
			topCard.setFacedUp(true, false);
		}

		// wastePairs acts only when both pending piles are set, and after a deal they normally are
		// not.
		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef toDeck, SolitaireDeckRef fromDeck, int startingIndex) {
		try {
			// Only the source's top card is tested, and startingIndex is used only in the report.
			// An empty source gives get(-1), which throws; the catch reports it and the method
			// returns -1.
			int cardInd = fromDeck._cards.size() - 1;
			return toDeck.isCardAcceptable(fromDeck._cards.get(cardInd)) ? cardInd : -1;
		} catch (Throwable e) {
			//#collect the emerged NFE struct
			String info = "onGetDropIndex Failed. startIndex: " + startingIndex
					+ ", src:" + fromDeck
					+ ", dst:" + toDeck;
			collectReportWithDecks(info);
		}
		return -1;
	}

	@Override
	public boolean dropCards(SolitaireCardRef card) {
		// Outside a running game the drop is discarded: dragging is cleared and nothing moves.
		if (!checkGameInProgress()) {
			_draggingCard = null;
			return true;
		}

		SolitaireDeckRef srcDeck = card._deckRef;
		int srcDeckType = srcDeck._deckType;

		SolitaireDeckRef destDeck = null;
		// A click move uses the destination chosen earlier; a drag asks for the pile under the
		// card.
		if (_isClickMode) {
			destDeck = _clickDestinationDeck;
		} else {
			destDeck = getDestinationDeck(card, true);
		}

		_draggingCard = null;

		// If move was done
		if (destDeck != null && srcDeck != destDeck) {
			int cardIdx = srcDeck._cards.indexOf(card);
			SolitaireCardRef currCard = srcDeck._cards.get(cardIdx);
			// Clears the card's state before it leaves its pile.
			currCard.setCardState(0);

			srcDeck.moveCard(cardIdx, destDeck);
			// Execute different logic after move (dropping from waste is
			// special)
			boolean doubleMove = false;
			// A type-1 source is not relaid out here.
			if (srcDeckType != 1) {
				srcDeck.lineUpCards();
			}

			// The destination now holds the matched pair on top, and the source has a new top card
			// to turn up. Both piles are handled by wastePairs.
			deckToRemove = destDeck;
			deckToRotate = srcDeck;

			// doubleMove is always false in this game.
			finaliseMove(srcDeckType, destDeck._deckType, doubleMove);

			int size = srcDeck._cards.size();
			// Clears the state of every card still in the source pile.
			for (int i = 0; i < size; ++i) {
				SolitaireCardRef remainingCard = srcDeck._cards.get(i);
				remainingCard.setCardState(0);
			}
			return true;
		} else {
			// On a failed drop, a card from a type-1 pile snaps back to where the drag started;
			// any other pile is simply relaid out.
			if (srcDeckType == 1) {
				_takenCard.moveTo(_cardOriginX, _cardOriginY);
			} else {
				srcDeck.lineUpCards();
			}
		}
		// Every path returns true, including drops that change nothing.
		return true;
	}

	@Override
	public boolean checkForNoMoves() {
		boolean noMoves = false;

		int pairsFound = 0;
		// Tests every unordered pair of non-empty piles, asking whether the pile at dst accepts
		// the top card of the pile at src. The outer condition and the inner break stop the scan
		// at the first match, e.g. two face-up sevens in piles 0 and 7.
		for (int dst = 0; dst < DEALT_DECKS - 1 && pairsFound == 0; dst++) {
			for (int src = dst + 1; src < DEALT_DECKS; ++src) {
				if (dealtDecks[src]._cards.size() == 0
						|| dealtDecks[dst]._cards.size() == 0) {
					continue;
				}

				SolitaireCardRef card = dealtDecks[src].getTopCard();
				boolean dstAccept = dealtDecks[dst].isCardAcceptable(card);

				if (dstAccept) {
					pairsFound++;
					break;
				}
			}
		}

		if (pairsFound == 0) {
			noMoves = true;
		}
		return noMoves;
	}

	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		wastePairs();
		super.wasteCardsAndUpdateDecksSelections();
	}

	@Override
	protected boolean isGameFinished() {
		// True only when the single home pile holds all 52 cards.
		return CARDS_COUNT == homeDecks[0]._cards.size();
	}

	private void wastePairs() {
		// Runs only after dropCards has recorded a pair; both fields are cleared afterwards so the
		// same pair is never wasted twice.
		if (deckToRemove != null && deckToRotate != null) {
			SolitaireCardRef topCard1 = deckToRemove.getTopCard();
			// The top two cards of the destination are the dropped card and its match, and both go
			// home.
			deckToRemove.moveCard(topCard1, homeDecks[0]);
			topCard1 = deckToRemove.getTopCard();
			deckToRemove.moveCard(topCard1, homeDecks[0]);
			addScores(20);

			// The source is handled before the destination. If only one base card is left and both
			// piles are empty, the source gets it and the destination stays empty.
			if (deckToRotate._cards.size() == 0) {
				if (baseDeck._cards.size() != 0) {
					SolitaireCardRef topCard = baseDeck.getTopCard();
					baseDeck.moveCard(topCard, deckToRotate);
					topCard = deckToRotate.getTopCard();
					topCard.setFacedUp(true);
				}
			} else {
				SolitaireCardRef topCard = deckToRotate.getTopCard();
				topCard.setFacedUp(true);
			}
			deckToRotate = null;

			// An emptied destination is refilled from the base deck, if possible, and its new top
			// card is turned face up.
			if (deckToRemove._cards.size() == 0) {
				if (baseDeck._cards.size() != 0) {
					SolitaireCardRef topCard = baseDeck.getTopCard();
					baseDeck.moveCard(topCard, deckToRemove);
					topCard = deckToRemove.getTopCard();
					topCard.setFacedUp(true);
				}
			} else {
				SolitaireCardRef topCard = deckToRemove.getTopCard();
				topCard.setFacedUp(true);
			}
			deckToRemove = null;
		}
	}

	/************************************************************
	 * 
	 * @see CardGameActivity
	 * @param deckRef
	 * @param movedCard
	 * @return Returns true, if card is acceptable in this deck, otherwise -
	 *         false
	 ***********************************************************/
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef,
			SolitaireCardRef movedCard) {
		SolitaireCardRef lastCard = deckRef.getTopCard();

		int movedVal = movedCard._value;
		int lastVal = lastCard != null ? lastCard._value : -1;

		// An empty pile accepts nothing, so piles are refilled only by wastePairs drawing from the
		// base deck.
		if (lastCard == null) {
			return false;
		}

		if (!lastCard._isFacedUp) {
			return false;
		}

		// Suit is ignored, so a seven of hearts matches a face-up seven of spades. Only type-3
		// piles accept drops; the type-2 home pile never does.
		return deckRef._deckType == 3 && lastVal == movedVal;
	}
}
