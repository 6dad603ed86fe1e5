/*
 * Models one playing card: its suit, value and face state, plus, for visible cards, an image view
 * and a reusable move animation. Card highlighting, face flips and position changes update the
 * view and, where needed, start the animation, whose duration depends on the activity's auto-move,
 * power-saving, drag and animation flags. Face flips can also append a move that keeps the card in
 * place to the activity's move in progress. Actions queued with executeOnLanding are chained and
 * posted to the view once the card settles. Cards built as not visible keep only their data and
 * skip all view work.
 */
package com.quameto.android.solitaires;

import android.graphics.Point;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

import com.adwhirl.util.AdWhirlUtil;

/**
 * Card instance across the game is represented by this reference prototype.
 * Additionally, it contains reference to specific UI component responsible for visual
 * and contextual parts shown to the owner.
 */
public class SolitaireCardRef
{
	private static final LinearInterpolator linearInterpolator = new LinearInterpolator();
	/**
	 * Indexed directly by _value, so toString and toDescription need _value in 0..12.
	 */
	private static final String[] values = new String[] { "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
	/**
	 * This array, suitsFacedDown and suitsDesc are parallel by suit index, so _suit must be in
	 * 0..3.
	 */
	private static final String[] suitsFacedUp = new String[] { "\u2663", "\u2666",
															"\u2665", "\u2660" };
	private static final String[] suitsFacedDown = new String[] { "\u2667", "\u2662",
															"\u2661", "\u2664" };
	private static final String[] suitsDesc = new String[] { "c", "d", "h", "s" };

	public int _value, _suit;
	private int _state;
    /**
     * Appended to the description only when above zero; for example suit 2, value 0, copy 1 gives
     * "h.A.1".
     */
    private int copy;
    public boolean _isFacedUp;
	/**
	 * What the view currently shows; it can lag behind _isFacedUp until applyFacedParams catches
	 * up.
	 */
	boolean _shownFacedUp;
	/**
	 * Start offset of the next animation; setFacedUp sets it back to zero after each flip.
	 */
	private long _animationTimeShift;
	private CardAnimation _cardAnimation;
	transient public SolitaireDeckRef _deckRef;
	transient CardGameActivity _activity;
	/** Whether the card has a visual representation on screen */
	public boolean _visible;
	/** Indicates some subsequent action in animation chain */
	private Runnable _landingAction;
	/** Visual part of the card */
	SolitaireImageView _imageView;

	public SolitaireCardRef()
	{
        copy = 0;
	}

	public SolitaireCardRef(final CardGameActivity activity)
	{
		this(0, 0, false, activity);
	}

	private SolitaireCardRef(final int suit, final int value, final boolean isFacedUp,
							 final CardGameActivity activity)
	{
		this(suit,value,isFacedUp,activity,true);
	}

	public SolitaireCardRef(final int suit, final int value, final boolean isFacedUp,
							 final CardGameActivity activity, boolean isVisible)
	{
        copy = 0;
		_activity = activity;
		_visible = isVisible;
		initCard(suit, value, isFacedUp);

		// Invisible cards get no image view or animation, which is why the view-touching methods
		// check _visible first.
		if(!_visible) return;

		SolitaireImageView imageView = new SolitaireImageView(this, null, activity);
		imageView.setVisibility(View.GONE);

		_imageView = imageView;
		_cardAnimation = new CardAnimation(this);
		_cardAnimation.setDuration(D.MOVE_DURATION);
		_cardAnimation.setInterpolator(linearInterpolator);
	}

	public SolitaireCardRef initCard(final int suit, final int value, final boolean isFacedUp, int copy)
    {
        this.copy = copy;
        return initCard(suit,  value,  isFacedUp);
    }

    public SolitaireCardRef initCard(final int suit, final int value, final boolean isFacedUp)
	{
		_suit = suit;
		_value = value;
		// Both flags are set together, so a freshly initialised card has no pending visual flip.
		_shownFacedUp = isFacedUp;
		_isFacedUp = isFacedUp;

		View imageView;
		if(null != (imageView = _imageView))
		{
			imageView.setContentDescription(toDescription());
		}

		/* advances the shared random sequence */
		_activity.random.nextInt(1000);
		_activity.random.nextInt(1000);

		return this;
	}

	public void setCardState(final int state)
	{
        int oldState = _state;
		// Returning early on an unchanged state skips the invalidate, so repeated calls cost
		// nothing.
		if (oldState == state)
		{
			return;
		}

		_state = state;

		if(!_visible) return;

		SolitaireImageView solitaireImageView = _imageView;

		switch (state)
		{
			case 3:
				solitaireImageView.highlightImageView(0x7fff0000);
				_imageView.setInactive(false);
				break;

			case 2:
				solitaireImageView.setInactive(true);

				// Only a change from state 1 clears the highlight; coming from other states, the
				// existing highlight stays.
				if (oldState == 1)
				{
					_imageView.highlightImageView(0);
				}

				break;

			case 4:
				solitaireImageView.highlightImageView(0x4f00ff00);
				_imageView.setInactive(false);
				break;

			case 1:
				_imageView.highlightImageView(0x7fffc700);
				_imageView.setInactive(false);
				break;

			case 0:
				_imageView.setInactive(false);
				_imageView.highlightImageView(0);
		}

		_imageView.invalidate();
	}

	/** Correct visual display of this card being faced up or aside */
	void applyFacedParams()
	{
		boolean facedUp = _shownFacedUp, faceIsUp = _isFacedUp;
		if (facedUp != faceIsUp && _visible)
		{
			_shownFacedUp = faceIsUp;
			_imageView.invalidate();
		}
	}

	public void setFacedUp(final boolean facedUp)
	{
		setFacedUp(facedUp, true);
	}

	public void setFacedUp(final boolean facedUp, final boolean updateMoveInProgress)
	{
		if (facedUp == _isFacedUp)
		{
			return;
		}

		_isFacedUp = facedUp;

		if(!_visible) return;

		// The move uses the same deck and card index for source and destination, so it records
		// only the face change, from !facedUp to facedUp.
		if (updateMoveInProgress)
		{
			final SolitaireDeckRef deckRef = _deckRef;
			final CardGameActivity activity = _activity;
			int deckIndex = deckRef.getIndex(), cardIndex = deckRef._cards.indexOf(this);

			activity.getMoveInProgress().add(
					new SolitaireAtomicMove(deckIndex, cardIndex, !facedUp, deckIndex, cardIndex, facedUp));
		}

		final CardGameActivity activity = _activity;
		if (activity._canAnimate)
		{
			startCardAnimation(false);
		}
		else
		{
			applyFacedParams(); /* immediate visual transition */
			executeLandingAction();
		}

		setAnimationTimeShift(0);
	}

	void setAnimationTimeShift(final long animationTimeShift)
	{
		_animationTimeShift = animationTimeShift;
	}

	void startCardAnimation(final boolean forceFastAnimation)
	{
		// A forced fast animation on a deck of type 1 skips animating and runs the landing action
		// at once.
		if (forceFastAnimation && _deckRef._deckType == 1)
		{
			executeLandingAction();
			return;
		}

		final CardGameActivity activity = _activity;
		long base;

		// For example, with no auto-move, animation allowed and no drag, base is MOVE_DURATION,
		// halved below when forced fast; base is 0 when neither auto-move nor animation applies.
		if (activity._autoMoveInProgress)
		{
			base = activity._isPowerSaving ? D.PS_AM_MOVE_DURATION : D.AM_MOVE_DURATION;
		}
		else if (activity._canAnimate && !activity._dragStarted)
		{
			base = D.MOVE_DURATION;
		}
		else
		{
			base = 0;
		}

		if (forceFastAnimation)
		{
			base >>= 1;
		}

		_cardAnimation.setDuration(base);
		_cardAnimation.setStartOffset(_animationTimeShift);

		_imageView.startAnimation(_cardAnimation);
	}

	/**
	 * Moves card to specified position (if not yet there), animating the transition.
	 *
	 * @param x    New position
	 * @param y    New position
	 */
	void moveTo(final int x, final int y)
	{
		final AbsoluteLayout.LayoutParams curPos = _imageView._params;

		final int oldX = curPos.x, oldY = curPos.y;
		// With an empty cardsToAnimate the card is not added and counts as first; otherwise it is
		// appended and the add result decides.
		boolean isFirstMovingCard = _activity.cardsToAnimate.size() > 0
				? _activity.cardsToAnimate.add(this) : true;

		if (!setPosition(x, y))
		{
			return;
		}

		// The animation starts from the old coordinates, because setPosition has already written
		// the new ones into the layout params.
		if (isFirstMovingCard && (!_cardAnimation.hasStarted() || _cardAnimation.hasEnded()
				|| _activity._draggingCard == null))
		{
			_cardAnimation._fromX = oldX;
			_cardAnimation._fromY = oldY;
			// When the activity cannot animate, the forced fast path halves the duration or skips
			// straight to the landing action.
			startCardAnimation(!_activity._canAnimate);
		}
	}

	/**
	 * Explicitly set desired card position on screen.
	 * @param x coordinates of top-left card corner relative to its parent
	 * @param y
	 */
	public boolean setPosition(final int x, final int y)
	{
		if(!_visible) return false;
		AbsoluteLayout.LayoutParams curPos = _imageView._params;

		if (x == curPos.x && y == curPos.y)
		{
			return false;
		}

		curPos.x = x;
		curPos.y = y;
		_imageView.requestLayout();

		return true;
	}

	public AbsoluteLayout.LayoutParams getScreenPosition()
	{
		return _imageView._params;
	}

	/** Sets delayed action bound to this card, chained after any previously set one.
	 * @param landingAction scheduled action
	 */
	void executeOnLanding(Runnable landingAction)
	{
		// The earlier action runs before the new one, so actions fire in the order they were
		// queued.
		Runnable prev = _landingAction;
		_landingAction = prev != null ? () -> {
			prev.run();
			landingAction.run();
		} : landingAction;
	}

	/** Removes previously set landing action if any */
	void clearLandingAction()
	{
		_landingAction = null;
	}

	void executeLandingAction()
	{
		Runnable ref = _landingAction;

		if (ref == null)
		{
			return;
		}

		// The report does not stop the action; it is still posted below.
		AdWhirlUtil.NonFatalError.checkAndReportIf(_activity._animationsCount > 0,
				"landingAction during active animation");

		// Posting defers the action to the view's message queue, and clearing the field afterwards
		// makes it run only once.
		_imageView.post(ref);
		_landingAction = null;
	}

	public void highlightImageView(final int color)
	{
		_imageView.highlightImageView(color);
	}

	public void resetViewAppearance()
	{
		_imageView.resetViewAppearance();
	}

	public void getVisualHintPointTo(Point outPts)
	{
		AbsoluteLayout.LayoutParams screenPosition = _imageView._params;
		// The point is centred horizontally at three quarters of the height; x=10, width=80, y=20,
		// height=120 gives (50, 110).
		outPts.set(screenPosition.x + screenPosition.width / 2,
				   screenPosition.y + (screenPosition.height * 3) / 4);
	}

	@Override
	public String toString()
	{
		return values[_value] + (_isFacedUp ? suitsFacedUp[_suit] : suitsFacedDown[_suit]);
	}

	public String toDescription()
	{
		return suitsDesc[_suit] + "." + values[_value] + (copy > 0 ? "." + copy : "");
	}

}
