/*
 * Draws a button background: a white circle, a full-width black rounded bar with a white outline
 * across its middle, and a smaller black circle on top. All sizes scale with the bounds height in
 * eightieths.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SolutionControlsBackground extends CustomDrawable {

    private final RectF rectF = new RectF();

    @Override
    Drawable newInstance() {
        return new SolutionControlsBackground();
    }

    @Override
    public void customDraw(Canvas c, Rect b) {

        // Example with height 80: radius 40, stroke 3, bar half height 28, corner radius 25.
        // Integer division truncates, so height 50 gives stroke 150/80 = 1.
        final int h = b.height();
        final int radius = h / 2;
        final int centerX = b.left + b.width() / 2;
        final int centerY =  b.top + radius;
        final int strokeWidth = h * 3/80;
        final float halfStrokeWidth = strokeWidth / 2.0F;
        final int boxHalfHeight = h * 28/80;
        final float cornerRadius = h * 25 / 80;

        final int[] colors = {0xFF000000, 0xFFFFFFFF};
        final Paint.Style[] style = {Paint.Style.FILL_AND_STROKE, Paint.Style.STROKE};
        p.reset();
        p.setStrokeWidth(strokeWidth);
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        c.drawCircle(centerX, centerY, radius, p);

        // The first pass fills the bar in black; the second strokes the same rect in white as its
        // outline.
        for (int i = 0; i < 2; i++) {
            p.setColor(colors[i]);
            p.setStyle(style[i]);
            // inset the rect by half the stroke width
            rectF.set(
                    b.left + halfStrokeWidth,
                    centerY - boxHalfHeight + halfStrokeWidth,
                    b.right - halfStrokeWidth,
                    centerY + boxHalfHeight - halfStrokeWidth);
            // A stroke is centred on the path, so the half-stroke inset keeps the outline inside
            // the bounds.
            c.drawRoundRect(rectF, cornerRadius, cornerRadius, p);
        }

        p.setColor(0xFF000000);
        p.setStyle(Paint.Style.FILL);
        // Radius minus one stroke leaves a thin white ring from the first circle around the inner
        // black disc.
        c.drawCircle(centerX, centerY, radius - strokeWidth, p);
    }
}
