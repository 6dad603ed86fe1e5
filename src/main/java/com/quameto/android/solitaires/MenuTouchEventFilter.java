package com.quameto.android.solitaires;

import android.view.MotionEvent;

/**
 * Asked by the slide menu whether a touch belongs to the card table and must be left to it.
 */
public interface MenuTouchEventFilter {
	boolean mustIgnoreMenuTouchEvent(MotionEvent event);
}
