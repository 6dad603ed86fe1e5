/*
 * Keeps one pile of solitaire cards and works out where each card is drawn from the pile's origin,
 * per-card shifts, a vertical offset and an optional left-handed mirror. setDeckDirections turns
 * relative shift values into pixels. lineUpCards then walks the card list bottom to top, placing
 * each card and advancing by the face-up or face-down shift. Card moves go through moveCard, which
 * can record an undo step with the activity, relinks the card to its new deck and re-lays out the
 * destination. The deck also drives highlighting of its top view, or of its placeholder view when
 * it holds no cards.
 */
package com.quameto.android.solitaires;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class SolitaireDeckRef {
	int _originY;
	int _leftOriginX;
	int _rightOriginX;
	int _originX;
	/**
	 * Pixel shifts between successive cards; the left and right variants hold mirrored copies that
	 * setLeftHanded swaps in.
	 */
	private float _shiftFacedX;
	float _shiftFacedY;
	/**
	 * Unsqueezed face-up vertical shift; correctShiftFacedY starts from it and may only lower
	 * _shiftFacedY.
	 */
	float _defaultShiftFacedY;
	private float _leftShiftX;
	private float _leftShiftFacedX;
	private float _rightShiftX;
	private float _rightShiftFacedX;
	private float _shiftX;
	private float _shiftY;

	/**
	 * When set, the card after one with the matching shift has its position floored to a multiple
	 * of 4 pixels.
	 */
	private boolean gridAlignFacedX;
	private boolean gridAlignFacedY;
	private boolean gridAlignX;
	private boolean gridAlignY;

	public ArrayList<SolitaireCardRef> _cards;
	private final transient CardGameActivity _activity;
	int _index;
	public final int _deckType;
	public int _destinationDropIndex; 
	
	private int currentAttribute = -1;
	/**
	 * Highlight state; toString labels 1 as ACTIVE and 2 as DEST.
	 */
	private int _state = 0;
	private int yOffset = 0;
	public boolean disableFreecellIntermediateTarget = false;

	private boolean _isLeftHandSupported = false;
	public boolean _deckEnabled = true;
	public boolean _savedDragEnabled;
	public boolean _dragEnabled = true;
	public boolean _savedAcceptsCards;
	public boolean _acceptsCards = true;
	public boolean _autoHomeEnabled = false;
	public SolitaireImageView _attributeImage;

	public SolitaireDeckRef(int pointX, int pointY, int deckType, 
					 CardGameActivity activity) {
		this._activity = activity;
		this._originX = pointX;
		this._originY = pointY;
		this._deckType = deckType;
		_rightOriginX = pointX;
	}

	/**
	 * Uses the mirrored geometry only if allowLeftHanded has run; otherwise it restores the
	 * right-handed values. The placeholder view is then moved to the new origin.
	 */
	void setLeftHanded(boolean leftHanded) {
		if (leftHanded && _isLeftHandSupported) {
			_originX = _leftOriginX;
			_shiftX = _leftShiftX;
			_shiftFacedX = _leftShiftFacedX;
		}
		else {
			_originX = _rightOriginX;
			_shiftX = _rightShiftX;
			_shiftFacedX = _rightShiftFacedX;
		}
		if (_attributeImage != null) {
			final AbsoluteLayout.LayoutParams params = _attributeImage._params;
			params.x = _originX;
			params.y = _originY + yOffset;
			_attributeImage.requestLayout();
		}
	}

	/**
	 * Captures the current geometry as right-handed, so it must run after setDeckDirections. The
	 * origin is mirrored across the screen: screen 1080, card 150 and origin 30 give 1080 - 30 -
	 * 150 = 900.
	 */
	public void allowLeftHanded() {
		_rightOriginX = _originX;
		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;
		_leftOriginX = _activity.screenWidth - _originX - _activity.cardWidth;
		_leftShiftX = - _shiftX;
		_leftShiftFacedX = - _shiftFacedX;
		_isLeftHandSupported = true;
	}

	/**
	 * moveToY runs before yOffset is updated, so it compares the new position against the old
	 * offset.
	 */
	void setYOffset(int offset) {
		moveToY(_originY + offset);
		yOffset = offset;
		lineUpCards();
	}

	/**
	 * With cards, right and bottom come from the top card's screen rect while left and top are
	 * forced to the deck origin, so the rect spans the whole pile. An empty deck gets a single
	 * card-sized rect.
	 */
	void getRect(final Rect rect) {
		final int count = _cards.size();
		if (count > 0) {
			final SolitaireCardRef top = _cards.get(count - 1);
			top._imageView.getScreenRect(rect);
		}
		rect.left = _originX;
		rect.top = _originY + yOffset;
		if (count == 0) {
			rect.right = rect.left + _activity.cardWidth;
			rect.bottom = rect.top + _activity.cardHeight;
		}
	}

	/**
	 * Shifts are given relative to a 50x75 card. For example, shiftY 10 with card height 150 gives
	 * 10*150/75 = 20 pixels. Values strictly between 0 and 2 also turn on grid snapping for that
	 * direction.
	 */
	public void setDeckDirections(float shiftX, float shiftY, float shiftFacedX, float shiftFacedY) {
		int cw = _activity.cardWidth;
		int ch = _activity.cardHeight;
		
		gridAlignX = false;
		gridAlignY = false;
		gridAlignFacedX = false;
		gridAlignFacedY = false;

		if (shiftX > 0 && shiftX < 2)
			gridAlignX = true;
		if (shiftY > 0 && shiftY < 2)
			gridAlignY = true;
		if (shiftFacedX > 0 && shiftFacedX < 2)
			gridAlignFacedX = true;
		if (shiftFacedY > 0 && shiftFacedY < 2)
			gridAlignFacedY = true;
		_shiftX = (shiftX * cw) / 50.0f;
		_shiftY = (shiftY * ch) / 75.0f;
		// Pixel shifts above 1 are rounded to whole pixels; smaller ones keep their fraction.
		if (_shiftX > 1.0f)
			_shiftX = (int) (_shiftX + 0.5f);
		if (_shiftY > 1.0f)
			_shiftY = (int) (_shiftY + 0.5f);
		// Face-up shifts above 1 are not scaled but taken from the card-width tables below.
		if (shiftFacedX <= 1)
			_shiftFacedX = (shiftFacedX * cw) / 50.0f;
		else
			_shiftFacedX = calcShiftFacedX();
		if (shiftFacedY <= 1)
			_shiftFacedY = (shiftFacedY * ch) / 75.0f;
		else {
			_shiftFacedY = calcShiftFacedY();
			_shiftFacedY = (int) (_shiftFacedY + 0.5f);
		}
		_defaultShiftFacedY = _shiftFacedY;

		_rightShiftX = _shiftX;
		_rightShiftFacedX = _shiftFacedX;

	}

	/**
	 * Card widths not listed fall back to 23.
	 */
	private int calcShiftFacedX() {
		switch (_activity.cardWidth) {
			case 300 : return 75;
			case 250 : return 64;
			case 195 : return 49;
			case 180 : return 45;
			case 150 : return 38;
			case 120 :
			case 112 : return 30;
			case 60 :
			case 56 : return 14;
			case 40: 
			case 37 : return 11;
			default:
				return 23;
		}
	}
	/**
	 * In portrait the value is multiplied by 2.5. Card width 150 gives 37 * 2.5 = 92.5, which the
	 * caller rounds to 93.
	 */
	private float calcShiftFacedY() {
		float div = _activity.screenHeight > _activity.screenWidth ? 2.5f : 1;
		float y = 0;
		switch (_activity.cardWidth) {
			case 300 : y = 74.0f; break;
			case 250 : y = 64.0f; break;
			case 195 : y = 48.0f; break;
			case 180 : y = 44.0f; break;
			case 150 : y = 37.0f; break;
			case 120 :
			case 112 : y = 29.0f; break;
			case 60 :
			case 56 : y = 14.0f; break;
			case 40:
			case 37 : y = 10.0f; break;
			default : y = 21.0f; break;
		}
		return y * div;
	}

	/**
	 * Shrinks the face-up vertical shift so a tall pile stays inside the screen. It acts only when
	 * squeezing is built in, enabled and the top card is face up.
	 */
	private void correctShiftFacedY() {
		if (!BuildConfig.IsSqueezingPiles || _defaultShiftFacedY <= 1) {
			return;
		}
		_shiftFacedY = _defaultShiftFacedY;
		if (_activity._isSqueezingPiles == 0) {
			return;
		}
		final int count = _cards == null ? 0 : _cards.size();
		if (count <= 1 || !getTopCard()._isFacedUp) {
			return;
		}
		// Starting at -1 makes this the number of gaps between face-up cards rather than their
		// count.
		int facedCount = -1;
		for (SolitaireCardRef card : _cards)
			if (card._isFacedUp)
				facedCount++;

		if (facedCount < 1)
			return;

		// count - facedCount - 1 equals the number of face-down cards, so this is the height they
		// take up.
		final int hiddenTopCardLength = (int) ((count - facedCount - 1) * _shiftY);
		final int limit = _activity.screenHeight - _originY - 
						(_activity._isSqueezingPiles == 1 ? _activity.cardHeight / 2 : _activity.cardHeight);
		// Example: screen 1000, origin 200, card 150 at full-height mode gives limit 650. With 20
		// cards, 5 face down and shiftY 10, this is (650 - 50) / 14 = 42 in integer division. That
		// replaces a default of 93.
		final float newShift = (limit - hiddenTopCardLength) / (facedCount);

		if (newShift < _shiftFacedY)
			_shiftFacedY = newShift;
	}

	void addDeckSelectionFilter() {
		addImageFilter(0x7F0000FF);
	}

	private void addImageFilter(int color) {
		final SolitaireImageView imageView = getTopDeckView();
		if (imageView == null) {
			return;
		}
		imageView.setFocusable(true);
		imageView.requestFocus();
		imageView.highlightImageView(color);
	}
	
	public void blink(final int color) {
		final SolitaireImageView imageView = getTopDeckView();
		if (imageView == null) {
			return;
		}
		imageView.overlayHighlight.blink(color);
	}

	void restoreDeckFilter() {
		setDeckState(_state, true);
	}

	int getDeckState() {
		return _state;
	}

	public void setDeckState(int activationState) {
		setDeckState(activationState, false);
	}

	/**
	 * Repeating the same state is skipped unless isFocused is set; restoreDeckFilter uses that
	 * flag to reapply the highlight. An empty deck uses a stronger green than a deck with cards.
	 */
	public void setDeckState(int activationState, boolean isFocused) {
		if (this._state == activationState && !isFocused) {
			return;
		}
		this._state = activationState;
		final SolitaireCardRef top = getTopCard();
		final SolitaireImageView imageView = top == null ? _attributeImage : top._imageView;
		if (imageView == null) {
			return;
		}
		if (isFocused) {
			imageView.setFocusable(false);
			imageView.clearFocus();
		}
		if (activationState == 1) {
			imageView.highlightImageView(0x7FFFC800); 
		} else if (activationState == 2) {
			imageView.highlightImageView(top == null ? 0x7F00FF00
			: 0x4F00FF00);
		} else {
			imageView.highlightImageView(0);
		}
	}
	
	/**
	 * Only visible cards trigger re-squeezing for type 3 decks and are raised above the other
	 * views.
	 */
	public void addCard(SolitaireCardRef card) {
		_cards.add(card);
		card._deckRef = this;
		final boolean visible = card._visible;
		if (visible) {
			if (_deckType == 3) {
				correctShiftFacedY();
			}
			card._imageView.bringToFront();
		}
	}
	
	public void invalidateDeck() {
		final View topView = getTopDeckView();
		if (topView != null) {
			topView.invalidate();
		}		
	}
	
	private SolitaireImageView getTopDeckView() {
		SolitaireCardRef topCard = getTopCard();
		return topCard == null ? _attributeImage : topCard._imageView;
	}
	
	
	private void removeCard(int index) {
		final SolitaireCardRef card = _cards.remove(index);
		card._deckRef = null;
		if (_deckType == 3) {
			correctShiftFacedY();
		}
	}
	
	public SolitaireCardRef getTopCard() {
		final int cardCount = _cards.size();
		return cardCount > 0 ? _cards.get(cardCount - 1) : null;
	}
	
	public void clear() {
		_cards.clear();
		invalidateDeck();
	}

	public int getIndex() {
		return _index;
	}
	
	public void setIndex(int index) {
		_index = index;
	}
	

	/**
	 * The undo step is recorded before the removal, so it holds the card's original index. The
	 * destination index is read before the add, so it equals the position the card lands on.
	 */
	public SolitaireCardRef moveCard(int cardIndex, SolitaireDeckRef dstDeck, boolean trackState) {
		final SolitaireCardRef card = _cards.get(cardIndex);
		if (trackState) {
			final boolean isFaceUp = card._isFacedUp;
			_activity.getMoveInProgress().add(
					new SolitaireAtomicMove(
							_index,           /* source deck                  	*/
							cardIndex,        /* source deck card position    	*/
							isFaceUp,         /* was face up in source        	*/
							dstDeck.getIndex(),        /* destination deck				*/
							dstDeck._cards.size(), /* card is put on top of deck   	*/
							isFaceUp)         /* should be face up in destination	*/
							);
		}

		removeCard(cardIndex);
		dstDeck.addCard(card);

		// Layout is skipped only when a type 1 deck moves a card onto itself.
		if (this != dstDeck || _deckType != 1)
			dstDeck.lineUpCards();

		return card;
	}

	public SolitaireCardRef moveCard(int cardIndex, SolitaireDeckRef dstDeck) {
		return moveCard(cardIndex, dstDeck, true);
	}

	/**
	 * The card must be in this deck; indexOf returns -1 otherwise, and the get in moveCard then
	 * fails.
	 */
	public SolitaireCardRef moveCard(SolitaireCardRef card,
									 SolitaireDeckRef dstDeck, boolean trackState) {
		return moveCard(_cards.indexOf(card), dstDeck, trackState);
	}

	public SolitaireCardRef moveCard(SolitaireCardRef card,
									 SolitaireDeckRef dstDeck) {
		return moveCard(_cards.indexOf(card), dstDeck, true);
	}

	/**
	 * Raises fromCard and every card above it, in order, so a picked-up run draws over everything
	 * else. fromCard must be in the deck. For type 3 the squeezed shift is reset to its default
	 * first.
	 */
	void takeCards(SolitaireCardRef fromCard) {
		if (_deckType == 3) {
			_shiftFacedY = _defaultShiftFacedY;
		}
		int count = _cards.size();
		int pos = _cards.indexOf(fromCard);
		for (;;) {
			_cards.get(pos)._imageView.bringToFront();
			if (++pos == count) {
				break;
			}
		}
	}

	public boolean isCardAcceptable(SolitaireCardRef card) {
		return _activity.isCardAcceptable(this, card);
	}
	
	public void lineUpCards() {
		lineUpCards(true);
	}

	/**
	 * Pass false to keep the current squeezed shift, for example while cards are being dragged.
	 */
	public void lineUpCards(boolean redrawSqueezing) {
		if (_deckType == 3 && redrawSqueezing) {
			correctShiftFacedY();
		}
		final int count = _cards.size();
		float x = _originX;
		float y = _originY + yOffset;
		final SolitaireCardRef dragging = _activity._draggingCard;
		final float dragX = _activity._dragPointX;
		final float dragY = _activity._dragPointY;
		final float dragShiftX = _activity._dragShiftsX;
		final float dragShiftY = _activity._dragShiftsY;
		final int dealingCount = _activity.gameStates.getDealBy();
		final float shiftX = _shiftX;
		final float shiftFacedX = _shiftFacedX;
		final float shiftY = _shiftY;
		final float shiftFacedY = _shiftFacedY;
		boolean snapX = false;
		boolean snapY = false;
		for (int i = 0; i < count; i++) {
			SolitaireCardRef card = _cards.get(i);

			// Positions from here on restart at the pointer minus the grab offset, so the rest of
			// the run stays stacked under the finger.
			if (card == dragging) {
				// the dragged card and the cards above it follow the pointer
				x = dragX - dragShiftX;
				y = dragY - dragShiftY;
			}

			// Snapping applies to the card after one whose shift has grid alignment enabled; the
			// flags were set on the previous iteration.
			final int cardX = snapX ? ((int)(x/4)) * 4 : (int)x;
			final int cardY = snapY ? ((int)(y/4)) * 4 : (int)y;

			card.moveTo(cardX, cardY);

			if (i != count - 1) {
				boolean isFaceUp = card._isFacedUp;

				// In a type 1 deck only the top dealBy cards fan out with the face-up shift. With
				// 10 cards and dealBy 3, cards 0 to 6 use the face-down shift.
				if ((_deckType == 1) && (i < count - dealingCount)) isFaceUp = false;

				if (isFaceUp) {
					x += shiftFacedX;
					y += shiftFacedY;
					snapX = gridAlignFacedX;
					snapY = gridAlignFacedY;
				} else {
					x += shiftX;
					y += shiftY;
					snapX = gridAlignX;
					snapY = gridAlignY;
				}
			} else {
				snapX = false;
				snapY = false;
			}
		}
	}
	
	
	/**
	 * Does nothing until setDeckAttribute has set an attribute. Type 0 decks get the empty-base
	 * card as their placeholder.
	 */
	public void initDeckView(ViewGroup parent) {
		if (currentAttribute == -1) {
			return;
		}
		SolitaireCardRef baseRef = _deckType == 0 ?
		D.EMPTY_BASE_REF : null;
		SolitaireImageView imageView = new SolitaireImageView(baseRef, this, _activity);
		imageView.setContentDescription(_deckType + "." + _index);
		parent.addView(imageView);
		_attributeImage = imageView;
	}
	
	public void setDeckAttribute(int attribute) {
		if (attribute != currentAttribute) {
			currentAttribute = attribute;
			updateDeckBitmap();
		}
	}
	
	public void requestDeckLayout() {
		if (_attributeImage != null) {
			final AbsoluteLayout.LayoutParams params = _attributeImage._params;
			params.x = _originX;
			params.y = _originY + yOffset;
			_attributeImage.requestLayout();
		}
		lineUpCards();
	}
	
	public void updateDeckBitmap() {
		if (_attributeImage != null) {
			_attributeImage.setUnfacedBitmap(RoundedBitmap.roundedBitmap.getRoundedGBBitmap(currentAttribute));
			_attributeImage.invalidate();
		}
	}
	
	/**
	 * The view is laid out at the new y but first translated back by the difference. It is then
	 * animated to zero, so it slides from its old spot.
	 */
	private void moveToY(final int newY) {
		if (_originY + yOffset != newY && _attributeImage != null) {
			AbsoluteLayout.LayoutParams params = _attributeImage._params;
			int oldY = params.y;
			params.y = newY;
			if (_activity._canAnimate) {
				_attributeImage.setTranslationY(oldY - newY);
				_attributeImage.animate().translationY(0).
					setDuration(D.MOVE_DURATION).start();
			}
			_attributeImage.requestLayout();
		}
	}

	/**
	 * Copies position and shift fields only. Grid-align flags, left-hand support, cards and state
	 * are left unchanged.
	 */
	public void injectVisualAttributesTo(SolitaireDeckRef deckTo) {
		deckTo._originY = _originY;
		deckTo._leftOriginX = _leftOriginX;
		deckTo._rightOriginX = _rightOriginX;
		deckTo._originX = _originX;
		deckTo._shiftFacedX = _shiftFacedX;
		deckTo._shiftFacedY = _shiftFacedY;
		deckTo._defaultShiftFacedY = _defaultShiftFacedY;
		deckTo._leftShiftX = _leftShiftX;
		deckTo._leftShiftFacedX = _leftShiftFacedX;
		deckTo._rightShiftX = _rightShiftX;
		deckTo._rightShiftFacedX = _rightShiftFacedX;
		deckTo._shiftX = _shiftX;
		deckTo._shiftY = _shiftY;
		deckTo.yOffset = yOffset;
	}

	public void highlightImageView(int color) {
		if (_attributeImage != null)
			_attributeImage.highlightImageView(color);
	}

	public void resetViewAppearance() {
		if (_attributeImage != null) {
			_attributeImage.resetViewAppearance();
		}
	}

	/**
	 * Aims at the horizontal centre of the deck's first card slot, three quarters of the way down.
	 */
	public void getVisualHintPointTo(Point to) {
		int x = _originX + _activity.cardWidth / 2;
		int y = _originY + yOffset + _activity.cardHeight*3/4;
		to.set(x, y);
	}

	@Override
	public String toString() {
		String states[] = {"", "-ACTIVE", "-DEST"};
		String types[] = {"FAKE", "BASE", "WASTE", "HOME", "DEALT", "CELL"};
		StringBuilder sb = new StringBuilder(128);
		sb.append("[");
		sb.append(_deckEnabled ? "\u2713" : "x");
		sb.append(_acceptsCards ? "Y" : "N");
		sb.append(_dragEnabled ? "D" : ".");
		sb.append(_autoHomeEnabled ? "A:" : ".:");
		sb.append(_index);
		sb.append(":");
		// The 1 + offset lets deck type -1 map to FAKE; _state indexes the states array directly.
		sb.append(types[1 + _deckType]);
		sb.append(states[_state]);
		sb.append(":");
		sb.append("<");
		for (SolitaireCardRef card : _cards)
			sb.append(card.toString());
		sb.append(">]\t\t\u2211");
		sb.append(_cards.size());
		return sb.toString();
	}

	public boolean isLeftHandleEnabled() {
		return _isLeftHandSupported;
	}

	/**
	 * Pairs with restoreDeckState, which puts back only the drag and accept flags saved here.
	 */
	public void saveDeckState() {
		_savedDragEnabled = _dragEnabled;
		_savedAcceptsCards = _acceptsCards;
	}

	public void restoreDeckState() {
		_dragEnabled = _savedDragEnabled;
		_acceptsCards = _savedAcceptsCards;
	}
}
