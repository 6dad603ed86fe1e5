/*
 * Base drawable that skips drawing on empty bounds and otherwise delegates to customDraw.
 * Subclasses supply newInstance, which the lazily created ConstantState uses whenever the
 * framework asks for a new copy. Alpha and colour filters are ignored and the drawable always
 * reports itself as translucent.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

public abstract class CustomDrawable extends Drawable {

    protected final Paint p = new Paint();
    abstract Drawable newInstance();

    @Override
    public void draw(@NonNull Canvas c) {
        Rect b = getBounds();
        // Zero width or height means nothing to draw, so customDraw is never called with empty
        // bounds.
        if (b.width() == 0 || b.height() == 0) return;
        customDraw(c, b);
    }

    abstract void customDraw(Canvas canvas, Rect rect);

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter cf) { }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    private DrawableState drawableState;
    final class DrawableState extends ConstantState {

        @Override
        public Drawable newDrawable() {
            return newInstance();
        }

        @Override
        public int getChangingConfigurations() {
            // Zero means no configuration change requires this state to be rebuilt.
            return 0;
        }
    }

    @NonNull
    @Override
    public ConstantState getConstantState() {
        // One state object is created per drawable and reused on later calls.
        if (drawableState == null) {
            drawableState = new DrawableState();
        }
        return drawableState;
    }
}
