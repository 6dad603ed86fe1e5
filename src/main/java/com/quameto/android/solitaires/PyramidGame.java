/*
 * Runs a pyramid solitaire on top of CardGameActivity. onCreateDecks lays out a base deck, an
 * opened base deck, one home deck and 28 dealt decks in a seven-row triangle, and onDealCards
 * fills the triangle from the base deck. After each deal, draw or drop,
 * wasteCardsAndUpdateDecksSelections sends kings and pairs whose values sum to 11 to the home
 * deck, and updateDeckEnabledStates lets a pyramid deck be dragged or accept cards only when both
 * decks covering it are empty. A hints panel beside the home deck briefly highlights the group of
 * values that was removed. The opened base deck can be turned back onto the base deck only while
 * GameStates._rotationsCount is below 2.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayList;

public class PyramidGame extends CardGameActivity {

    private static final Handler mHandler = new Handler();
    /**
     * Row r holds r decks, so 7 rows give the 1+2+…+7 = 28 dealt decks.
     */
    private final int DEALT_DECKS_ROW = 7;
    private final int DEALT_DECKS_COLUMN = 7;
    /**
     * Holds fourteen labels: indices 0–6 are the normal labels (0 for kings, 1–6 for the value
     * pairs selectHint maps), and 7–13 are their highlight copies from the overlay layout.
     */
    private TextView[] hintsArray;
    /**
     * Only one clear is ever pending, because highlightHint removes this runnable from mHandler
     * before posting it again.
     */
    private final Runnable clearHints = this::unHighlightHints;
    private View hintFrame, hintOverlay;

    {
        DEALT_DECKS = 28;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 1;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        _isBackPresent = false;
    }

    {
        twistAnimationOnClick = true;
    }

    @Override
    public void onCreateDecks() {
        //Define spaces between decks by X
        DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
        if (DECKS_GAP_X > cardWidth / 3) {
            DECKS_GAP_X = cardWidth / 3;
        }
        //Define spaces between decks by Y
        DECKS_GAP_Y = (int) ((screenHeight - kY * 60.0F - cardHeight) / 7.0);
        if (DECKS_GAP_Y > cardHeight / 2) {
            DECKS_GAP_Y = cardHeight / 2;
        }
        int width = cardWidth + DECKS_GAP_X;
        int x = DECKS_GAP_X;
        //Initialise decks array for solitaire with multideck
        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
        //Create base deck
        baseDeck = new SolitaireDeckRef(x, 1, 0, this);
        baseDeck.setDeckDirections(0.0F, 0.0F, 0.1F, 0.1F);
        baseDeck.setDeckAttribute(1);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();
        allDecks.add(baseDeck);
        //Create opened base deck right to base
        double gap = DECKS_GAP_X * 1.2;
        // With cardWidth 120 and a gap of 30, this is 36 + 150 = 186, just right of the base deck.
        int openedX = (int)(gap + width);
        openedBaseDeck = new SolitaireDeckRef(openedX, 1, 1, this);
        openedBaseDeck.setDeckAttribute(2);
        openedBaseDeck._deckEnabled = true;
        openedBaseDeck._dragEnabled = true;
        openedBaseDeck._acceptsCards = true;
        openedBaseDeck._autoHomeEnabled = false;
        openedBaseDeck.allowLeftHanded();
        allDecks.add(openedBaseDeck);
        //Create home deck at the right edge
        int homeDeckX = screenWidth - cardWidth - DECKS_GAP_X;
        SolitaireDeckRef deckRef = new SolitaireDeckRef(homeDeckX, 1, 2, this);
        deckRef.setDeckDirections(0.0F, 0.0F, -0.1F, 0.1F);
        deckRef.setDeckAttribute(17);
        deckRef._deckEnabled = true;
        deckRef._dragEnabled = false;
        deckRef._acceptsCards = false;
        deckRef._autoHomeEnabled = false;
        deckRef.allowLeftHanded();
        allDecks.add(deckRef);
        homeDecks[0] = deckRef;

        int deckIndex = 1;
        for (int row = 1; row <= DEALT_DECKS_ROW; row++) {

            for (int col = 0; col < DEALT_DECKS_COLUMN; col++) {

                // Stopping at col == row gives row r exactly r decks.
                if (col == row) break;

                // This centres each row. For screenWidth 1080, cardWidth 120 and gap 30, row 1
                // starts at 540 + 15 - 75 = 480, so the card spans 480–600 around the centre 540.
                // Row 2 starts at 405 and 555.
                x = screenWidth / 2 + DECKS_GAP_X / 2 - ((cardWidth + DECKS_GAP_X) / 2) * row +
                        ((cardWidth + DECKS_GAP_X) * col);
                int y = (DECKS_GAP_Y * (row)) + DECKS_GAP_Y / 3;
                // Row-major triangle index: row 1 gives 0, row 2 gives 1–2, row 3 gives 3–5, and
                // so on up to row 7, which gives 21–27.
                deckIndex = (row - 1) * row / 2 + col;
                deckRef = new SolitaireDeckRef(x, y, 3, this);
                deckRef.setDeckDirections(0.0F, 3.0F, 0.0F, 14.0F);
                deckRef._deckEnabled = true;
                deckRef._dragEnabled = true;
                deckRef._acceptsCards = true;
                deckRef._autoHomeEnabled = false;
                allDecks.add(deckRef);
                dealtDecks[deckIndex] = deckRef;
            }

        }
    }

    @Override
    public void onDealCards() {

        //Initialize deal dealtDecks with cards
        for (int cur = 0; cur < DEALT_DECKS; cur++) {
            SolitaireCardRef card = baseDeck.getTopCard();
            baseDeck.moveCard(card, dealtDecks[cur]);
            /* Enable movable decks */
            if (cur > 20) {
                dealtDecks[cur]._dragEnabled = true;
                dealtDecks[cur]._acceptsCards = true;
            }
        }
        //Update cards and dealtDecks
        wasteCardsAndUpdateDecksSelections();

    }

    @Override
    public void onEmptyBaseClick() {

        // This is the same limit isBaseRevertAllowed reports: two returns of the opened cards to
        // the base deck in total.
        if (GameStates._rotationsCount < 2) {
            if (openedBaseDeck._cards.size() == 0) return; //Opened base deck is already empty
            // Count the rotation
            ++GameStates._rotationsCount;
            // Clean up all cards and move to base
            while (true) {
                SolitaireCardRef card = openedBaseDeck.getTopCard();
                if (card == null) break;
                openedBaseDeck.moveCard(card, baseDeck);
            }

            finaliseMove(false);

            super.onEmptyBaseClick();
        }
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef ref) {

        SolitaireDeckRef startingDeck = ref._deckRef;
        // Only pyramid decks search for a card. On any other deck, the touched card itself is
        // used.
        if (startingDeck._deckType != 3) {
            return ref;
        }

        int latestCardIdx = startingDeck._cards.size() - 1;
        int firstIdx = -1;
        // The scan goes down from the top while cards are face up, so firstIdx ends at the lowest
        // card of the face-up run on top. For [down, up, up], it ends at 1.
        for (int ii = latestCardIdx; ii >= 0; ii--) {
            if (!startingDeck._cards.get(ii)._isFacedUp) break;
            firstIdx = ii;
        }
        // A null result means the top card is face down, so no card is taken.
        if (firstIdx < 0) return null;
        int startIdx = firstIdx;

        // The search climbs from firstIdx and returns the first card that some other enabled,
        // accepting deck would take. If none does, it returns the top card once startIdx reaches
        // it, which ends the loop.
        while (true) {
            SolitaireCardRef card = startingDeck._cards.get(startIdx);
            if (latestCardIdx == startIdx) return card;
            for (SolitaireDeckRef destinationDeckRef : _allDecks) {
                if (destinationDeckRef == startingDeck || !destinationDeckRef._acceptsCards)
                    continue;
                if (!destinationDeckRef._deckEnabled) continue;
                if (isCardAcceptable(destinationDeckRef, card)) return card;
            }
            startIdx++;
        }
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef destination, SolitaireDeckRef source, int startingIndex) {
        //initialise the auxiliary variables
        int endIndex;
        int sourceSize = source._cards.size();

        try {
            // The result is the first source index at or after startingIndex whose card the
            // destination accepts.
            for (endIndex = startingIndex; endIndex < sourceSize; endIndex++) {
                if (destination.isCardAcceptable(source._cards.get(endIndex))) {
                    return endIndex;
                }
            }
        } catch (Throwable t) {
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startingIndex + ", src:" + source + ", dst:" + destination);
        }
        // -1 covers both no acceptable card and a failure caught above.
        return -1;
    }

    @Override
    public void applyVerticalDecksOffset() {
        super.applyVerticalDecksOffset();
        // The hints panel is positioned from the home deck's rect, so it is rebuilt after the
        // decks shift.
        createHintsLayout();
    }

    private void updateDeckEnabledStates() {

        int deckIndex = 0;
        // Only rows 1–6 are updated. Bottom-row decks keep the enabled state set at creation and
        // during dealing.
        for (int row = 1; row <= DEALT_DECKS_ROW - 1; row++) {

            for (int col = 0; col < DEALT_DECKS_COLUMN - 1; col++) {

                if (col == row) break;
                // The deck at index i in row r is covered by i + r and i + r + 1. For example,
                // deck 1 (row 2) is covered by decks 3 and 4.
                deckIndex = (row - 1) * row / 2 + col;
                if ((dealtDecks[deckIndex + row]._cards.size() == 0) && (dealtDecks[deckIndex + 1 + row]._cards.size() == 0)) {
                    /* If both covering decks in the next row are empty, enable this one for movement */
                    dealtDecks[deckIndex]._dragEnabled = true;
                    dealtDecks[deckIndex]._acceptsCards = true;
                    dealtDecks[deckIndex].invalidateDeck();
                } else {
                    dealtDecks[deckIndex]._dragEnabled = false;
                    dealtDecks[deckIndex]._acceptsCards = false;
                }
            }
        }
    }

    private void wastePairsAndKings() {
        boolean areCandidates = true;
        while (areCandidates) {
            // States are recomputed on each pass, because the previous removal may have uncovered
            // decks.
            updateDeckEnabledStates();
            areCandidates = false;
            for (SolitaireDeckRef deck : _allDecks) {
                if (deck._deckType != 2) {//Skip the home deck
                    // Any non-home deck with a draggable king on top qualifies, including the base
                    // and opened base decks.
                    if ((deck.getTopCard() != null) && (deck.getTopCard()._value == 12) && deck._dragEnabled) {
                        highlightHint(0);
                        deck.moveCard(deck.getTopCard(), homeDecks[0]);
                        areCandidates = true;
                        addScores(10);
                        // Each removal restarts the scan from the first deck with fresh enabled
                        // states.
                        break;
                    } else if ((deck._deckType == 3) && (deck._cards.size() == 2)) {
                        //Waste two cards on the same deck
                        selectHint(deck.getTopCard());
                        deck.moveCard(deck.getTopCard(), homeDecks[0]);
                        deck.moveCard(deck.getTopCard(), homeDecks[0]);
                        addScores(20);
                        areCandidates = true;
                        break;
                    }
                }
            }
            //Check opened_base_deck
            if (openedBaseDeck._cards.size() >= 2) {
                int v = openedBaseDeck.getTopCard()._value;
                v += openedBaseDeck._cards.get(openedBaseDeck._cards.size() - 2)._value;
                // For example, values 4 and 7 give 11, so both top cards go home for 20 points.
                if (v == 11) {
                    selectHint(openedBaseDeck.getTopCard());
                    openedBaseDeck.moveCard(openedBaseDeck.getTopCard(), homeDecks[0]);
                    openedBaseDeck.moveCard(openedBaseDeck.getTopCard(), homeDecks[0]);
                    addScores(20);
                    areCandidates = true;
                    // The next pass looks again, as after any other removal.
                    continue;
                }
            }
        }
    }

    @Override
    public void wasteCardsAndUpdateDecksSelections() {
        refreshBaseDeckAttribute();
        wastePairsAndKings();
        super.wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public boolean isBaseRevertAllowed() {
        // Once two rotations have been used, the base deck can no longer be turned back.
        return GameStates._rotationsCount != 2;
    }

    @Override
    public boolean isGameFinished() {
        int onHomeCount = 0;
        // In the full game, all 52 cards must reach home. In the simple variant, the cards left in
        // the base and opened decks also count, so the game ends once the pyramid is cleared.
        if (!initialGameState.pyramidSimple) {
            onHomeCount += homeDecks[0]._cards.size();
        } else {
            onHomeCount += homeDecks[0]._cards.size() + openedBaseDeck._cards.size() + baseDeck._cards.size();
        }
        return onHomeCount == CARDS_COUNT;
    }

    private void selectHint(SolitaireCardRef card) {

        // The values of each case pair sum to 11, and each pair lights its own hint, 1 to 6. Other
        // values light none.
        switch (card._value) {

            case 0:
            case 11:
                highlightHint(1);
                break;
            case 1:
            case 10:
                highlightHint(2);
                break;
            case 2:
            case 9:
                highlightHint(3);
                break;
            case 3:
            case 8:
                highlightHint(4);
                break;
            case 4:
            case 7:
                highlightHint(5);
                break;
            case 5:
            case 6:
                highlightHint(6);
                break;
        }
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef destinationDeck, SolitaireCardRef card) {
        //Acceptance game specific rules
        SolitaireCardRef topCardInDestinationDeck = destinationDeck.getTopCard();
        // The -1 for an empty destination lets a king (value 12) from a pyramid deck go onto an
        // empty opened base deck, because -1 + 12 == 11.
        int topValue = -1;
        int cardValue = card._value;
        if (topCardInDestinationDeck != null) {
            topValue = topCardInDestinationDeck._value;
        }

        // A pyramid deck takes a card only to form a pair. It never accepts onto an empty deck.
        if (destinationDeck._deckType == 3) {//Accept only if card makes a pair summing to 11 with the top card
            if (topCardInDestinationDeck == null) {
                return false;
            }
            if (topValue + cardValue != 11) {
                return false;
            }
        }
        //A card from a dealt deck goes onto the opened base deck only if it makes a pair summing to 11
        return destinationDeck._deckType != 1 || card._deckRef._deckType != 3 ||
                cardValue + topValue == 11;

    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef card) {
        if (card == null) return;
        SolitaireDeckRef deckRef = card._deckRef;
        // A double click has an effect only on a base deck card, which is drawn onto the opened
        // base deck.
        if (deckRef == baseDeck) {
            //move top card to opened base deck
            baseDeck.moveCard(card, openedBaseDeck);
            // Pairs and kings are cleared before the opened deck is lined up, so the layout
            // reflects what remains.
            wasteCardsAndUpdateDecksSelections();
            openedBaseDeck.lineUpCards();
            finaliseMove(false);
            super.onCardDoubleClick(card);
        }
    }

    @Override
    public boolean dropCards(SolitaireCardRef startingCard) {
        // When no game is in progress, the drag is cancelled and the drop is treated as handled.
        if (!checkGameInProgress()) {
            _draggingCard = null;
            return true;
        }
        SolitaireDeckRef sourceDeckRef = startingCard._deckRef;
        final int sourceDeckType = sourceDeckRef._deckType;

        SolitaireDeckRef destinationDeckRef;
        // In click mode, the destination was already chosen by the click. Otherwise, it is found
        // from the dragged card's position.
        if (_isClickMode) {
            destinationDeckRef = _clickDestinationDeck;
        } else {
            destinationDeckRef = getDestinationDeck(startingCard, true);
        }
        _draggingCard = null; //Recreate drag & drop cards mode

        // A drop with no target, or back onto its own deck, restores the layout and moves nothing.
        if ((destinationDeckRef == null) || (sourceDeckRef == destinationDeckRef)) {  //User dropped the card or cards at its original position
            //Put the cards back to initial position
            if (sourceDeckType == 1) {
                _takenCard.moveTo(_cardOriginX, _cardOriginY);
            } else { //Line up card(s)
                sourceDeckRef.lineUpCards();
            }
            return true;
        }

        // The cards are moved by their index in the source deck.
        int startingCardIdx = sourceDeckRef._cards.indexOf(startingCard);
        try {
            // Index failures are reported through collectReportWithDecks instead of being thrown.
            sourceDeckRef._cards.get(startingCardIdx).setCardState(0);
            sourceDeckRef.moveCard(startingCardIdx, destinationDeckRef);
        } catch (Throwable t) {
            collectReportWithDecks("Cards/decks index failure on " + startingCard);
        }
        //Line up pack base on type of move
        if (sourceDeckType != 1) {
            sourceDeckRef.lineUpCards();
        }
        finaliseMove(sourceDeckType, destinationDeckRef._deckType, false);
        try {
            // Every card left on the source deck is reset to state 0 after the move.
            for (SolitaireCardRef card : sourceDeckRef._cards) {
                card.setCardState(0);
            }
        } catch (Throwable t) {
            collectReportWithDecks("Cards/decks index failure on " + startingCard);
        }

        return true;
    }

    private void createHintsLayout() {
        //Hint
        LayoutInflater layoutInflater;
        ViewGroup.MarginLayoutParams params;
        int textSize;
        int width;
        int left;
        int fontColor = _scoreColor;
        int fontHighlightColor = Color.WHITE;

        // Text scales with the card: cardHeight 180 gives 30 px text, and cardWidth 120 gives a
        // 168 px wide panel.
        textSize = cardHeight / 6;
        int height = cardHeight + DECKS_GAP_Y;

        width = (int) (cardWidth * 1.4);
        // The panel sits just outside the home deck, to its left in right-handed mode and to its
        // right in left-handed mode.
        if (_isLeftHanded) {
            left = homeDecks[0]._originX + cardWidth + DECKS_GAP_X;
        } else {
            left = homeDecks[0]._originX - width - DECKS_GAP_X;
        }

        Rect rect = new Rect();
        homeDecks[0].getRect(rect);
        int top = rect.top;

        params = new CoordinatorLayout.LayoutParams(width, height);
        params.setMargins(left, top, 0, 0);

        // The views are inflated and added only on the first call. Later calls only move and
        // resize them.
        if (hintFrame == null) {
            layoutInflater = getLayoutInflater();
            hintFrame = layoutInflater.inflate(R.layout.hint_layout, null);
            hintOverlay = layoutInflater.inflate(R.layout.hint_overlay_layout, null);
            // Both views go in at index 0. The frame, added last, ends up first and is drawn
            // beneath the overlay.
            rootLayout.addView(hintOverlay, 0, params);
            rootLayout.addView(hintFrame, 0, params);
            hintsArray = new TextView[14];
            hintsArray[0] = findViewById(R.id.K);
            hintsArray[1] = findViewById(R.id.A);
            hintsArray[2] = findViewById(R.id.R2);
            hintsArray[3] = findViewById(R.id.R3);
            hintsArray[4] = findViewById(R.id.R4);
            hintsArray[5] = findViewById(R.id.R5);
            hintsArray[6] = findViewById(R.id.R6);
            hintsArray[7] = findViewById(R.id.Ko);
            hintsArray[8] = findViewById(R.id.Ao);
            hintsArray[9] = findViewById(R.id.R2o);
            hintsArray[10] = findViewById(R.id.R3o);
            hintsArray[11] = findViewById(R.id.R4o);
            hintsArray[12] = findViewById(R.id.R5o);
            hintsArray[13] = findViewById(R.id.R6o);
        } else {
            hintFrame.setLayoutParams(params);
            hintOverlay.setLayoutParams(params);
        }

        // Each normal label and its highlight copy get the same size. Highlights are white with a
        // white glow and start hidden.
        for (int idx = 0; idx < 7; idx++) {
            hintsArray[idx].setTextColor(fontColor);
            hintsArray[7 + idx].setTextColor(fontHighlightColor);
            hintsArray[7 + idx].setVisibility(View.INVISIBLE);
            hintsArray[7 + idx].setShadowLayer(2, 0, 0, fontHighlightColor);
            hintsArray[idx].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            hintsArray[7 + idx].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    private void highlightHint(int hintIdx) {
        // Adds 7 to map a hint group to its overlay copy.
        hintIdx += 7;
        setAnimationHighlight(hintsArray[hintIdx]);
        if (hintsArray[hintIdx] != null) {
            hintsArray[hintIdx].setVisibility(View.VISIBLE);
        }
        // Reposting makes the hints clear twice MOVE_DURATION after the latest highlight.
        mHandler.removeCallbacks(clearHints);
        mHandler.postDelayed(clearHints, D.MOVE_DURATION * 2L);
    }

    private void unHighlightHints() {
        // Only visible overlay labels are faded out and hidden.
        for (int ii = 7; ii < 14; ii++) {
            if (hintsArray[ii].getVisibility() == View.VISIBLE) {
                setAnimationUnHighlight(hintsArray[ii]);
                hintsArray[ii].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setAnimationHighlight(TextView highlightedHint) {
        // The fade lasts as long as the clear delay in highlightHint.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(D.MOVE_DURATION * 2L);
        highlightedHint.setAnimation(animation);
    }

    private void setAnimationUnHighlight(TextView highlightedHint) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(D.MOVE_DURATION * 2L);
        highlightedHint.setAnimation(animation);
    }

    @Override
    public ArrayList<Integer> calculateAchievement(boolean _isScoringVegas, long score, int _rotationsCount, int _movesCount, int secCount) {
        ArrayList<Integer> achievements = new ArrayList<>();

        // Each achievement is tested on its own, so one game can earn several.
        if (secCount < 60) {
            achievements.add(R.string.achievementFastSolution);
        }
        if (1 > _rotationsCount) {
            achievements.add(R.string.achievementSingleRound);
        }

        // Point thresholds stack: a score of 10000 earns all three point achievements.
        if (score >= 10000) {
            achievements.add(R.string.achievement10000Points);
        }
        if (score >= 5000) {
            achievements.add(R.string.achievement5000Points);
        }
        if (score >= 2000) {
            achievements.add(R.string.achievement2000Points);
        }

        return achievements;
    }

}
