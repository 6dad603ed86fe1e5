package com.quameto.android.solitaires;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

/**
 * Slides a card view from its previous place (_fromX, _fromY) to the place its layout params
 * hold now, turning the face over halfway when a flip is pending. Running card animations are
 * counted in CardGameActivity._animationsCount.
 */
class CardAnimation extends Animation implements Animation.AnimationListener {
	private final SolitaireCardRef _card;
	int _fromX, _fromY;
	/** A restarted run is counted only once. */
	private boolean _counted;
	/** Set when the face shown differs from the real one at the start of the run. */
	private boolean _flip;
	private float _halfWidth;

	CardAnimation(SolitaireCardRef card) {
		_card = card;
		setAnimationListener(this);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		_flip = _card._shownFacedUp != _card._isFacedUp;
		_halfWidth = width / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The view is already laid out at its new place, so the offset shrinks from (old - new)
		// to 0.
		AbsoluteLayout.LayoutParams pos = _card._imageView._params;
		float rest = 1f - interpolatedTime;
		t.getMatrix().setTranslate((_fromX - pos.x) * rest, (_fromY - pos.y) * rest);
		if (_flip) {
			// The card narrows to its middle, shows the other face and widens again.
			t.getMatrix().preScale(Math.abs(1f - 2f * interpolatedTime), 1f, _halfWidth, 0f);
			if (interpolatedTime >= 0.5f) {
				_card.applyFacedParams();
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (!_counted) {
			_counted = true;
			_card._activity._animationsCount++;
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (_counted) {
			_counted = false;
			_card._activity._animationsCount--;
		}
		// A later run without a move (a flip only) starts from where the card landed.
		AbsoluteLayout.LayoutParams pos = _card._imageView._params;
		_fromX = pos.x;
		_fromY = pos.y;
		_card.applyFacedParams();
		// The count is already down, so the landing action sees this animation as finished.
		_card.executeLandingAction();
		// An auto move goes on with its next card once every running card has landed.
		CardGameActivity activity = _card._activity;
		if (activity._animationsCount == 0 && activity._autoMoveInProgress) {
			activity.autoHomeMove(false);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
