/*
 * Draws one card, or a bitmap given through setUnfacedBitmap, as a View placed by absolute layout
 * params, and animates its dimming and colour highlight. onDraw chooses in order: the unfaced
 * bitmap, then the card face cut from a shared sheet bitmap, then the shared back bitmap. Size and
 * position live in _params, which onMeasure and getScreenRect read back. Two ValueAnimator
 * subclasses pass each frame's value to applyAlpha and applyHighlightFilter, which store it so the
 * next animation starts from the value on screen. When the activity cannot animate, the target
 * value is applied at once.
 */
package com.quameto.android.solitaires;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

@SuppressLint("ViewConstructor")
public class SolitaireImageView extends View {

    /**
     * Source area of the card inside its sheet, filled by getSheetIndexAndRect. It is static, so
     * every instance shares it and overwrites it on each face draw.
     */
    private static final Rect facedSheetRect = new Rect();

    final SolitaireCardRef _cardRef;
    final SolitaireDeckRef _deckOnlyRef;
    final transient CardGameActivity _activity;
    final AbsoluteLayout.LayoutParams _params;

    /**
     * When non-null this takes priority over the card in onDraw.
     */
    private Bitmap unfacedBitmap = null;
    final Paint _paint = new Paint();

    /**
     * Destination rect from 0,0 to the view size, kept in step with the size by applyDimensions.
     */
    private final Rect viewableRect = new Rect();

    final AnimatedAlpha animatedAlpha = new AnimatedAlpha(animation -> applyAlpha((Float)animation.getAnimatedValue()));
    final AnimatedHighlight overlayHighlight = new AnimatedHighlight(animation -> applyHighlightFilter((Integer)animation.getAnimatedValue()));

    static class AnimatedAlpha extends ValueAnimator {

        /**
         * Last applied alpha; animateTo starts from it, so an interrupted fade continues from
         * where it stopped.
         */
        private float alpha = 1;

        static FloatEvaluator alphaEvaluator = new FloatEvaluator();

        AnimatedAlpha(AnimatorUpdateListener onAnimationUpdate) {
            super();
            addUpdateListener(onAnimationUpdate);
        }

        void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        float getAlpha() { return alpha;}

        /**
         * Runs once from the stored alpha to newValue; a call during a running fade restarts from
         * the latest frame's value.
         */
        void animateTo(float newValue, long timeMs) {
            setObjectValues(alpha, newValue);
            setEvaluator(alphaEvaluator);
            setDuration(timeMs);
            setRepeatCount(0);
            start();
        }
    }


    static class AnimatedHighlight extends ValueAnimator {

        /**
         * Current overlay colour; 0 means no colour filter.
         */
        private int argb = 0;

        // color filters cached by argb color
        final static SparseArray<PorterDuffColorFilter> cachedFilters = new SparseArray<>(512);

        static class SimpleArgbEvaluator extends ArgbEvaluator {

            static final Integer argbTransparent = 0;

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                // ArgbEvaluator blends each channel on its own, so any zero-alpha colour is
                // swapped for 0. For example, from 0x00FF0000 to 0xFF00FF00 the start becomes 0,
                // the red channel stays 0 and no red tint shows midway.
                return super.evaluate(fraction,
                        // colors with zero alpha are treated as fully transparent
                        (((Integer)startValue) & 0xFF000000) == 0 ? argbTransparent : startValue,
                        (((Integer)endValue) & 0xFF000000) == 0 ? argbTransparent : endValue);
            }
        };

        final static SimpleArgbEvaluator highlightAnimationEvaluator = new SimpleArgbEvaluator();

        AnimatedHighlight(AnimatorUpdateListener onAnimationUpdate) {
            super();
            // With REVERSE, a repeat plays the second cycle backwards, so blink reaches the new
            // colour and returns to the start colour.
            setRepeatMode(ValueAnimator.REVERSE);
            addUpdateListener(onAnimationUpdate);
        }

        void setColor(int color)
        {
            argb = color;
        }

        int getColor()
        {
            return argb;
        }

        /**
         * Colour 0 gives null, which removes the filter. Other colours get one SRC_ATOP filter,
         * which tints only the drawn pixels. It is cached per colour, so the same colour always
         * yields the same object and applyHighlightFilter can compare by reference.
         */
        PorterDuffColorFilter getFilterByColor(int argb) {

            if (argb == 0)
                return null;

            PorterDuffColorFilter filter = cachedFilters.get(argb);
            if (filter == null) {
                filter = new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
                cachedFilters.put(argb, filter);
            }
            return filter;
        }

        void animateTo(int newArgb, long timeMs) {
            animateTo(newArgb, timeMs,0);
        }

        void blink(int newArgb) {
            animateTo(newArgb, D.MOVE_DURATION,1);
        }

        void animateTo(int newArgb, long timeMs, int repeatCount) {
            setObjectValues(argb, newArgb);
            setEvaluator(highlightAnimationEvaluator);
            // setDuration applies to each cycle. With repeatCount 1, as blink uses, each leg lasts
            // 2 × timeMs and the whole blink lasts 4 × timeMs.
            setDuration(timeMs *  (repeatCount + 1));
            setRepeatCount(repeatCount);
            start();
        }
    }

    /**
     * Layout params start at zero size and position; applyDimensions then sizes the view to the
     * activity's card size.
     */
    public SolitaireImageView(SolitaireCardRef cardRef, SolitaireDeckRef deckRef, CardGameActivity activity) {
        super(CardGameApplication.getAppContext());
        _cardRef = cardRef;
        _deckOnlyRef = deckRef;
        _activity = activity;

        _params = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        this.setLayoutParams(_params);

        this.setDrawingCacheEnabled(false);

        this.setWillNotCacheDrawing(true);

        applyDimensions(activity.cardWidth, activity.cardHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the image view measurements are defined via width and height layout arguments
        setMeasuredDimension(_params.width, _params.height);
    }

    /**
     * Sets the measured size at once and also stores it in _params, so later onMeasure passes
     * report the same size. It then updates the draw rect and requests a new layout.
     */
    public void applyDimensions(int measuredWidth, int measuredHeight) {
        setMeasuredDimension(measuredWidth,measuredHeight);
        _params.width = measuredWidth;
        _params.height = measuredHeight;
        viewableRect.set(0,0, measuredWidth, measuredHeight);
        requestLayout();
    }

    public void setUnfacedBitmap(Bitmap value) {
        unfacedBitmap = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn while the root layout reports a pending GUI update, so the view is
        // blank for that frame.
        if (_activity.rootLayout.isGuiUpdatePending()) {
            return;
        }

        if (unfacedBitmap != null) {
            // Drawn at its own size at the origin, not scaled into viewableRect as the face is.
            canvas.drawBitmap(unfacedBitmap,0, 0,_paint);
        }
        else if (_cardRef != null && _cardRef._visible) {
            if (_cardRef._shownFacedUp) {
                drawFacedUpCardToCanvas(canvas,viewableRect, _paint);
            }
            else {
                Bitmap bitmap = CardsParameters.cardsParameters.getBackBitmap();
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap,0, 0,_paint);
                }
            }
        }
    }

    /**
     * getSheetIndexAndRect returns which sheet holds the card and writes its area to
     * facedSheetRect. That area is scaled into rect with the given paint, so the highlight filter
     * applies. Nothing is drawn if the sheet bitmap is null.
     */
    public void drawFacedUpCardToCanvas(final Canvas canvas, final Rect rect, final Paint paint) {
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        int sheetIndex = cardsParameters.getSheetIndexAndRect(facedSheetRect, _cardRef._suit, _cardRef._value);
        Bitmap b = cardsParameters.getSheetByIndex(sheetIndex);
        if (b != null) {
            canvas.drawBitmap(b, facedSheetRect, rect, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While interaction is disabled or a move animation runs, the event is consumed and
        // ignored.
        if (_activity._isInteractionDisabled
                || _activity.visualMoveTransaction.inProgress()) {
            return true;
        }
        // Only the first touched view is kept; false lets the event go on past this view.
        if (_activity.clickedView == null)
            _activity.clickedView = this;
        return false;
    }

    /**
     * Built from the layout params, not the drawn position. For example, x 10, y 20, width 50,
     * height 70 give 10,20,60,90.
     */
    public void getScreenRect(final Rect rectInto) {
        rectInto.left = _params.x;
        rectInto.top =_params.y;
        rectInto.right = rectInto.left + _params.width;
        rectInto.bottom = rectInto.top + _params.height;
    }

    private void applyAlpha(float alpha) {
        animatedAlpha.setAlpha(alpha);
        setAlpha(alpha);
    }

    private void applyHighlightFilter(int color) {
        overlayHighlight.setColor(color);
        PorterDuffColorFilter filter = overlayHighlight.getFilterByColor(color);
        // Reference comparison works because filters are cached per colour; the view is redrawn
        // only when the filter changes.
        if (filter != _paint.getColorFilter()) {
            _paint.setColorFilter(filter);
            invalidate();
        }
    }

    public void highlightImageView(int color) {

        // Returns only when the colour is already set and nothing is running; a running animation
        // is always replaced or settled.
        if (overlayHighlight.getColor() == color && !overlayHighlight.isStarted())
            return;

        if (!_activity._canAnimate) {
            if (overlayHighlight.isStarted()) {
                // end() jumps to the final value and fires a last update; the requested colour is
                // then applied directly.
                overlayHighlight.end();
            }
            applyHighlightFilter(color);
        }
        else {
            overlayHighlight.animateTo(color, D.MOVE_DURATION);
        }
    }

    public void setInactive(boolean isInactive) {
        float alpha = isInactive ? 0.37647F : 1;

        // Exact float comparison: the early return happens only once the stored value equals the
        // chosen target and no fade is running.
        if (animatedAlpha.getAlpha() == alpha && !animatedAlpha.isStarted())
            return;

        if (!_activity._canAnimate) {
            if (animatedAlpha.isStarted()) {
                animatedAlpha.end();
            }
            applyAlpha(alpha);
        }
        else {
            animatedAlpha.animateTo(alpha, D.MOVE_DURATION);
        }
    }

    public void resetViewAppearance() {
        // Clears the highlight, animated if allowed, and shows the view; the alpha is left as it
        // is.
        this.highlightImageView(Color.TRANSPARENT);
        this.setVisibility(View.VISIBLE);
    }
}
