/*
 * Shows a colour-picker dialog for a ColorPreference: a ring of hues drawn by ColorPickerView, a
 * centre circle showing the result, and a seek bar for brightness. Touching the ring sets
 * curColor, the seek bar sets seek, and each change recomputes brColor = brightSet(curColor,
 * seek). resolveColor works in reverse, splitting a stored colour into a full-brightness hue and a
 * seek value. The layout's OK and reset buttons save brColor through the preference's change
 * listener, and reset loads the colour passed to newInstance.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragment;

import com.quameto.android.solitaire.queenie.R;

public class ColorPreferenceDialogFragmentCompat extends PreferenceDialogFragment implements SeekBar.OnSeekBarChangeListener {


    private int mInitialColor;
    /**
     * Static, so the most recent newInstance call sets the reset colour for every instance.
     */
    private static int defColor;

    private SeekBar mSeekBar;
    private ColorPickerView mColorPicker;

    private class ColorPickerView extends View {

        private Paint mPaint;
        private Paint mCenterPaint;
        private final int[] mColors;
        private final RectF _rectF = new RectF();
        private boolean mTrackingCenter;
        private int centerRadius;
        private int center;
        private int brColor, curColor, seek;

        ColorPickerView(Context c, int color) {
            super(c);

            mColors = new int[] {
                    0xFF00FF00, 0xFFFFFF00, 0xFFFF0000, 0xFFFF00FF,
                    0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFF000000,
                    0xFFFFFFFF, 0xFF00FF00
            };
            // Centred at the origin because onDraw translates the canvas to the view centre.
            Shader s = new SweepGradient(0, 0, mColors, null);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            // Stroke style makes drawOval paint a ring, whose width onMeasure sets.
            mPaint.setStyle(Paint.Style.STROKE);

            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                                         int width = getMeasuredWidth(), height = getMeasuredHeight();
            if (width > 0 && height > 0) {
                        // The view is made square. Width 500 gives center 250, centerRadius 80,
                        // stroke 144 and radius 178, so the ring's outer edge meets the border and
                        // its inner edge at 106 clears the centre circle.
                        width = Math.min(width, height);
                        height = width;
                        setMeasuredDimension(width, height);

                    center = width / 2;
                centerRadius = (width * 4) / 25;

                float strokeWidth = centerRadius * 1.8f;
                float radius = center - strokeWidth * 0.5f;

                mPaint.setStrokeWidth(strokeWidth);

                _rectF.set(-radius, -radius, radius, radius);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {

            canvas.translate(center, center);

            canvas.drawOval(_rectF, mPaint);
            canvas.drawCircle(0, 0, centerRadius, mCenterPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            float x = event.getX() - center;
            float y = event.getY() - center;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press inside the centre circle is only tracked. A press on the ring falls
                    // through to ACTION_MOVE and picks a colour at once.
                    mTrackingCenter = x * x + y * y <= centerRadius * centerRadius;
                    if (mTrackingCenter) break;
                case MotionEvent.ACTION_MOVE:

                    if (!mTrackingCenter) {

                        // atan2 returns -π..π; dividing by 2π and wrapping negatives gives 0..1
                        // around the ring. Example: a point straight below the centre (screen y
                        // grows downward) gives π/2 and unit 0.25.
                        float fAngle = (float) Math.atan2(y, x);
                        double unit = (fAngle / (2 * Math.PI));
                        if (unit < 0) unit += 1;

                        curColor = interpColor(mColors, unit);
                        brColor = brightSet(curColor, seek);

                        mCenterPaint.setColor(brColor);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mTrackingCenter = false;
                    break;
            }
            return true;
        }
    }

    private int brightSet(int color, int progress) {

        int a = (color >> 24) & 0xff, r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff, b = color & 0xff;

        // Grey shades are picked as white dimmed by the seek bar
        if(r == g && r == b) {
            b = 255;
            r = 255;
            g = 255;
        }

        // Each channel is scaled by progress/255 with integer division, e.g. (255, 128, 0) at 128
        // becomes (128, 64, 0); alpha is kept.
        return Color.argb(a, r * progress / 255, g * progress / 255, b * progress / 255);
    }

    private int interpColor(int colors[], double unit) {
        if (unit <= 0) return colors[0];
        if (unit >= 1) return colors[colors.length - 1];

        // Maps unit onto the stops, e.g. 0.25 with 10 colours gives p 2.25, which is 25% of the
        // way from colors[2] to colors[3]. The unit >= 1 check keeps index+1 inside the array.
        double p = unit * (colors.length - 1);
        int index = (int) p;
        p -= index;

        int startColor = colors[index], endColor = colors[index + 1];
        int a = ave(Color.alpha(startColor), Color.alpha(endColor), p);
        int r = ave(Color.red(startColor), Color.red(endColor), p);
        int g = ave(Color.green(startColor), Color.green(endColor), p);
        int b = ave(Color.blue(startColor), Color.blue(endColor), p);
        return Color.argb(a, r, g, b);
    }

    private int ave(int s, int d, double p) {
        // Linear blend of one channel, rounded to the nearest int.
        return s + Math.round((float) p * (d - s));
    }

    private void resolveColor() {

        int a = (mInitialColor >> 24) & 0xff, r = (mInitialColor >> 16) & 0xff;
        int g = (mInitialColor >> 8) & 0xff, b = mInitialColor & 0xff;
        // The largest channel becomes the seek value, and all channels are scaled so that it
        // reaches 255. Example: (0, 120, 240) gives hue (0, 127, 255) and progress 240, and
        // brightSet then yields (0, 119, 240).
        int max = r;
        max = max < g? g : max;
        max = max < b? b : max;

        // For black, max is 0 and coeff is infinite; 0 times it is NaN, and the narrowing *= turns
        // that into 0. brightSet later treats that hue as grey, giving white at progress 0, which
        // is black.
        float coeff = 255.f/max;
        r *= coeff; g *= coeff; b *= coeff;
        mColorPicker.curColor = Color.argb(a, r, g, b);

        mSeekBar.setProgress(max);
        // setProgress skips the listener when the value is unchanged, e.g. 0 for black.
        onProgressChanged(mSeekBar, max, false);
    }

    /**
     * Nothing happens on close; saving is done by the OK and reset buttons.
     */
    @Override
    public void onDialogClosed(boolean wasPositiveResult) {

    }

    public static ColorPreferenceDialogFragmentCompat newInstance(String key, int color) {

        defColor = color;
        ColorPreferenceDialogFragmentCompat fragment = new ColorPreferenceDialogFragmentCompat();

        // The key goes under the argument name that PreferenceDialogFragment reads to look up its
        // preference.
        Bundle b = new Bundle(1);
               b.putString("key", key);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        FrameLayout frameLayout     = view.findViewById(R.id.ring);
                    mSeekBar        = view.findViewById(R.id.seek);
                    mSeekBar.setOnSeekBarChangeListener(this);

        DialogPreference pref = getPreference();
        // Any preference other than a ColorPreference starts from 0.
        mInitialColor = (pref instanceof ColorPreference)?((ColorPreference) pref).getColor():0;
        mColorPicker = new ColorPickerView(view.getContext(), mInitialColor);
        frameLayout.addView(mColorPicker);
        // Must follow the assignment of mSeekBar and mColorPicker, since resolveColor writes to
        // both.
        resolveColor();

        Button okBtn = view.findViewById(R.id.ok);
        Button defBtn = view.findViewById(R.id.reset);
               okBtn.setOnClickListener(v -> {
                   saveColor();
                   dismiss();
               });
                // Reset saves the default colour but leaves the dialog open.
                defBtn.setOnClickListener(v -> {
                    mInitialColor = defColor;
                    resolveColor();
                    mColorPicker.brColor = brightSet(mColorPicker.curColor, mColorPicker.seek);
                    mColorPicker.mCenterPaint.setColor(mColorPicker.brColor);
                    mColorPicker.invalidate();
                    saveColor();
                });
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Clears the builder's buttons; the layout's own OK and reset buttons stand in for them.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Moving the seek bar keeps the hue and only rescales its brightness.
        mColorPicker.seek = progress;
        mColorPicker.brColor = brightSet(mColorPicker.curColor, mColorPicker.seek);
        mColorPicker.mCenterPaint.setColor(mColorPicker.brColor);
        mColorPicker.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void saveColor() {

        DialogPreference pref = getPreference();
        if (pref instanceof ColorPreference) {
            ColorPreference colorPref = ((ColorPreference) pref);
            // The preference's listener may veto the value; if it is accepted, setColor persists
            // it.
            if (colorPref.callChangeListener(mColorPicker.brColor)) {
                colorPref.setColor(mColorPicker.brColor);
            }
        }
    }
}
