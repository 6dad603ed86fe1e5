package com.quameto.android.solitaires;

import android.widget.AbsoluteLayout;

/**
 * The card table. Cards and deck images place themselves through the x and y of their
 * AbsoluteLayout.LayoutParams.
 */
public class MyAbsoluteLayout extends AbsoluteLayout {

	public MyAbsoluteLayout(CardGameActivity activity) {
		super(activity);
	}

	/**
	 * Fills the space it is given. Its children are not measured here: card and deck views take
	 * their size from SolitaireImageView.applyDimensions.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
