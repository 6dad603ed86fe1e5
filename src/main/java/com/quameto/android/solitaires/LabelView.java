/*
 * Draws a single line of text with a black outline, optionally preceded by a square icon tinted a
 * darker shade of the text colour. Measuring derives width and height from the paint metrics,
 * paddings, shadow shift and the icon margin. It also records the ascent that onDraw uses for the
 * baseline, so drawing relies on a prior measure. The icon bitmap exists only while the icon is
 * shown, and it is rebuilt when the colour changes.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class LabelView extends View {
    private final Context mContext;
    private Bitmap mBitmap;
    private int mIconResourceId;
    private String mText;
    private Paint mTextPaint;
    private int mAscent;
    private int mColor;
    private boolean mIconVisible;
    private int mShadowShift;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The first initialisation uses density 1 and icon resource 0. initLabelView may be called
        // again with the real density and icon id.
        initLabelView(1.0f, 0);
    }

    final void initLabelView(float density, int iconResId) {
        mIconResourceId = iconResId;
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(22 * density);
        mIconVisible = false;
        // Icon visibility is cleared first, so resetting the colour here never builds an icon.
        setTextColor(Color.TRANSPARENT);

        mText = "";
        // A density above 1 uses a 2-pixel shadow; otherwise the shadow is 1 pixel. The shadow
        // widens the measured size and sets the outline stroke width.
        mShadowShift =( density > 1.0f)?2:1;
    }

    public void setText(String text) {
        mText = text;
        // The text width feeds measureWidth, so a new layout is requested as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        // The icon tint is derived from mColor, so the icon bitmap is regenerated only when the
        // colour actually changes while the icon is visible.
        if (mColor != color) {
            mColor = color;
        	if (mIconVisible) {
                updateIcon();
        	}
        }
    }

    public void setIconVisible(boolean visible) {
    	if (!visible) {
    		if (mBitmap != null) {
    			mBitmap.recycle();
    			mBitmap = null;
    		}
    	}
    	else if (!mIconVisible) {
            updateIcon();
        }
        // mIconVisible is updated last so the checks above still see the old state. Layout depends
        // on mBitmap through getTextMargin.
        if (mIconVisible != visible) {
            requestLayout();
            invalidate();
            mIconVisible = visible;
        }
    }

    private void updateIcon() {
        final Resources res = mContext.getResources();
    	final Drawable drawable = VectorDrawableCompat.create(res, mIconResourceId, mContext.getTheme());
        // If the drawable can't be created, any previous bitmap stays as it is.
        if (drawable == null) return;

        // The icon is a square 60% of the text height, for example 24 px when the height is 40.
        final int h = (getTextHeight() * 60) / 100;
        if (mBitmap != null) mBitmap.recycle();
    	mBitmap = MyBitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);

    	Canvas canvas = new Canvas(mBitmap);
    	float [] hsl=new float [3];
    	ColorUtils.RGBToHSL(Color.red(mColor), Color.green(mColor), Color.blue(mColor), hsl);
    	// Lightness is cut to 75%, giving a darker shade of the text colour. SRC_ATOP then paints
    	// that shade over the drawable's opaque pixels only.
    	hsl[2]=(75*hsl[2])/100;
    	if (hsl[2] > 1.0f) hsl[2] = 1.0f;
    	int iconColor=ColorUtils.HSLToColor(hsl);
		drawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP));
        drawable.setBounds(0, 0, h, h);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int getTextMargin() {
        if (mBitmap == null) return 0;
        final int h = (getTextHeight() * 60) / 100;
        // Reserves the icon width plus 15% of it before the text, for example 24 + 3 = 27 px.
        // Without an icon bitmap it reserves 0.
        final int marginRight = (h * 15) / 100;
    	return h + marginRight;
    }
    
    private int getTextWidth() {
        // Text width plus paddings and shadow, rounded by the +0.5, with the icon margin added
        // before the int cast.
        return (int) (
        			(mTextPaint.measureText(mText) + 

		    		getPaddingLeft() +
		            getPaddingRight() +
		            mShadowShift +
		    		0.5) +
		    		getTextMargin());
    }
    
    private int getTextHeight() {
        // The ascent is negative, so negating it and adding the descent gives the glyph height;
        // paddings and the shadow are added and the result is rounded.
        return (int) (
        			(
			        	-mTextPaint.ascent() +
			            mTextPaint.descent() +
			            getPaddingTop() +
			            getPaddingBottom() +
			            mShadowShift +
	                    0.5));
    }
    
    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = getTextWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // onDraw places the baseline from this value, so it stays 0 until the first measure.
        mAscent = (int) mTextPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = getTextHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            int h = getTextHeight();
        	// Centres the 60% icon vertically, for example (40 - 24) / 2 = 8.
        	int offsetY = ((h - (h * 60) / 100)/2);
        	int offsetX = (0 * h) / 100;
        	canvas.drawBitmap(mBitmap, getPaddingLeft() + offsetX, getPaddingTop() + offsetY, null);
        }
        // The text is drawn twice at the same spot: first black with fill and a stroke of twice
        // the shadow shift as an outline, then filled in mColor on top. The paint is shared, so
        // style and colour are reset on every draw.
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(2*mShadowShift);

        canvas.drawText(mText,
                getPaddingLeft() + getTextMargin(),
                getPaddingTop() - mAscent, mTextPaint);
        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setColor(mColor);
        canvas.drawText(mText,
                getPaddingLeft() + getTextMargin(),
                getPaddingTop() - mAscent, mTextPaint);
    }

}
