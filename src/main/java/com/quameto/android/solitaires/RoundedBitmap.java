/*
 * Renders card images with rounded corners and a border, either into a slot of a caller's canvas
 * or into new card-sized bitmaps. drawRoundBorderedBitmap does the drawing: it cuts one cell from
 * a sheet laid out as a grid, clips it to a rounded rectangle and strokes the border. Two
 * RoundedIndexedBitmap caches, one for vector symbol drawables and one for card backs, decode
 * resources at the current card size. They keep the bordered results per index until the card size
 * or border colour changes. Because the enum has a single constant, all callers share the same
 * caches and scratch Paint and Rect objects, so drawing calls must not overlap.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.quameto.android.solitaire.queenie.R;

enum RoundedBitmap {
  roundedBitmap;

    private final int[] backs = new int[] {R.drawable.back0, R.drawable.back1, R.drawable.back2,
            R.drawable.back3, R.drawable.back4, R.drawable.back5, R.drawable.back6, R.drawable.back7,
            R.drawable.back8, R.drawable.back9, R.drawable.back10
    };

    /**
     * Index 0 and index 17 both refer to symbol17_1, so both produce the same image.
     */
    private final int[] symbols = new int[] {
            R.drawable.symbol17_1,
            R.drawable.symbol1_1, R.drawable.symbol2_1, R.drawable.symbol3_1, R.drawable.symbol4_1,
            R.drawable.symbol5_1, R.drawable.symbol6_1, R.drawable.symbol7_1, R.drawable.symbol8_1, 
            R.drawable.symbol9_1, R.drawable.symbol10_1, R.drawable.symbol11_1, R.drawable.symbol12_1, 
            R.drawable.symbol13_1, R.drawable.symbol14_1, R.drawable.symbol15_1, R.drawable.symbol16_1,
            R.drawable.symbol17_1,
    };

    private final RoundedIndexedBitmap roundedDecks = new RoundedIndexedBitmap(symbols, true, true);
    /**
     * Built only when BuildConfig.IsCardBackPresent is true and otherwise null, so getRoundedBack
     * may be called only in builds with that flag set.
     */
    private final RoundedIndexedBitmap roundedBacks = BuildConfig.IsCardBackPresent ? new RoundedIndexedBitmap(backs, false, false) : null;

    /**
     * Scratch objects reused by every draw call instead of being allocated each time; their
     * contents mean nothing outside a single call.
     */
    private final RectF roundRect = new RectF();
    private final Paint roundPaint = new Paint();
    private final PorterDuffXfermode roundXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    private final Rect sheetRect = new Rect(), dstRect = new Rect();

    private Bitmap getRoundBorderedBitmap(final Bitmap source, final int border, final int border_color, final boolean invert) {
        // draw the given bitmap into a new card-sized bitmap with rounded corners and border
        final CardsParameters cp = CardsParameters.cardsParameters;
        final int card_w = cp.getCardWidth(), card_h = cp.getCardHeight();
        final Bitmap bitmap = MyBitmap.createBitmap(card_w, card_h, Bitmap.Config.ARGB_8888);
        final Canvas dst = new Canvas(bitmap);
        dstRect.set(0, 0, card_w, card_h);
        // A 1x1 grid at cell 0,0 makes sheetRect the whole source, so the entire bitmap is scaled
        // into the card.
        drawRoundBorderedBitmap(dst, dstRect, source, 1, 1, 0, 0, border, cp.getRoundingRadius(), border_color, invert);
        return bitmap;
    }

    public Bitmap getRoundBorderedCustomBack(final Bitmap source) {
        // Border width follows the card height, as for the built-in backs.
        return getRoundBorderedBitmap(source, getBorderWidth(CardsParameters.cardsParameters.getCardHeight()), CardsParameters.cardsParameters.getBorderColor(), false);
    }

    Bitmap getRoundedBack(int deck) {
        // deck must be a valid index into backs, 0 to 10.
        return roundedBacks.getRoundBorderedBitmapFromSheetByIndex(deck);
    }

    Bitmap getRoundedGBBitmap(int deck) {
        // deck must be a valid index into symbols, 0 to 17; the result is cached and is null if
        // decoding fails.
        return roundedDecks.getRoundBorderedBitmapFromSheetByIndex(deck);
    }

    public void drawRoundBorderedBitmap(Canvas dst, Rect dstRect, Bitmap source, int cards_horizontal, int cards_vertical, int x, int y, int border, float radius, int border_color, boolean invert) {
        // Cells are cut by integer division, so when the sheet size is not a multiple of the grid
        // the cell edges are truncated: a 401 px wide sheet with 4 columns gives cell 1 from 100
        // to 200.
        final int sheet_w = source.getWidth(), sheet_h = source.getHeight();

        // draw dest rect with rounded corners and with source bitmap
        sheetRect.set(x * sheet_w / cards_horizontal, y * sheet_h / cards_vertical, (x + 1) * sheet_w / cards_horizontal, (y + 1) * sheet_h / cards_vertical);
        roundPaint.setFilterBitmap(true);
        roundPaint.setAntiAlias(false);
        // The opaque white fill acts as a mask. Under SRC_IN the bitmap keeps pixels only where
        // this shape has alpha, which needs the slot to be transparent everywhere else.
        roundPaint.setColor(0xFFFFFFFF);
        roundPaint.setStyle(Paint.Style.FILL);
        roundRect.set(dstRect);
        // The fill is inset 0.75 px from the slot edge, so the bitmap ends up clipped slightly
        // inside the slot.
        roundRect.inset(0.75f, 0.75f);
        dst.drawRoundRect(roundRect, radius, radius, roundPaint);

        // SRC_IN makes the drawn bitmap take the rounded shape
        roundPaint.setXfermode(roundXfermode);

        // Finally render the bitmap
        if (invert)
            roundPaint.setColorFilter(CardsParameters.cardsParameters.getDeckBorderColorFilter());
        dst.drawBitmap(source, sheetRect, dstRect, roundPaint);
        // The Xfermode and colour filter are cleared before the border so the strokes draw
        // normally, and so the shared Paint starts clean on the next call.
        roundPaint.setXfermode(null);
        if (invert)
            roundPaint.setColorFilter(null);

        // draw border around card
        roundPaint.setColor(border_color);
        roundPaint.setStyle(Paint.Style.STROKE);
        if (border > 0) {
            // Moves back out to 0.5 px inside the slot and strokes a hairline there for any border
            // of at least 1.
            roundRect.inset(-0.25f, -0.25f);
            roundPaint.setStrokeWidth(0.95f);
            dst.drawRoundRect(roundRect, radius, radius, roundPaint);
        }
        if (border > 1) {
            // draw internal corners (by edges)
            roundRect.inset(1, 0);
            // These three strokes move the rect to a 1.5/0.5 px horizontal/vertical inset, then to
            // 0.5/1.5, then back to 0.5/0.5.
            dst.drawRoundRect(roundRect, radius, radius, roundPaint);
            roundRect.inset(-1, 1);
            dst.drawRoundRect(roundRect, radius, radius, roundPaint);
            roundRect.inset(0, -1);
            dst.drawRoundRect(roundRect, radius, radius, roundPaint);
            // draw other rounded border
            roundPaint.setAntiAlias(true);
            // Anti-aliasing stays on after this call; the next call turns it off again at its
            // start.
            roundPaint.setStrokeWidth(border);
            // -0.5f provides to draw lines in center of given pixel, not edge
            final float borderDC = -0.5f + (border / 2.0f);
            roundRect.inset(borderDC,borderDC);
            dst.drawRoundRect(roundRect, radius, radius, roundPaint);
        }
    }

    public int getBorderWidth(int card_h) {
        // A height of 450 or more gives 3, 270 to 449 gives 2, and anything smaller, including 0
        // or negative, gives 1.
        if (card_h >= 450) {
            return 3;
        } else if (card_h >= 270) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Caches bordered bitmaps per resource index; tinted selects the deck colour filter and a
     * height-proportional border, and vector selects vector decoding.
     */
    private class RoundedIndexedBitmap {
        private final int[] resourceArray;
        private final boolean vector;
        final boolean tinted;
        /**
         * Starting at 0 means the first call with a real card size takes the size-change branch
         * and records both size and colour.
         */
        private int cachedCard_w = 0, cachedCard_h = 0, cachedBorderColor = 0;
        private final SparseArray<Bitmap> cachedBitmaps = new SparseArray<>();

        private void clearCache() {
            cachedBitmaps.clear();
        }

        RoundedIndexedBitmap(int[] resourceArray, boolean tinted, boolean vector) {
            this.vector = vector;
            this.resourceArray = resourceArray;
            this.tinted = tinted;
        }

        Bitmap getRoundBorderedBitmapFromSheetByIndex(final int index) {
            final CardsParameters cp = CardsParameters.cardsParameters;
            final int borderColor = cp.getBorderColor();
            final int card_w = cp.getCardWidth(), card_h = cp.getCardHeight();
            // A size change discards every cached bitmap even if the colour is unchanged, and a
            // colour change alone also discards them all; the cache is consulted only when both
            // match.
            if (cachedCard_h != card_h || cachedCard_w != card_w) {
                cachedCard_h = card_h;
                cachedCard_w = card_w;
                cachedBorderColor = borderColor; // store
                this.clearCache();
                Log.v("::RoundIndexedBitmap::", "Cache cleared since size/color changed");
            } else if (borderColor != cachedBorderColor) {
                cachedBorderColor = borderColor; // store, reset cache
                Log.v("::RoundIndexedBitmap::", "Cache cleared since color changed");
                this.clearCache();
            } else {
                final Bitmap cachedResult = cachedBitmaps.get(index);
                if (cachedResult != null)
                    return cachedResult;
            }

            Log.v("::RoundIndexedBitmap::", "Symbols collection cache miss, decoding #" + index);
            final Bitmap decoded;
            if (vector) {
                decoded = MyBitmap.decodeVectorDrawable(resourceArray[index], card_w, card_h);
            } else {
                decoded = MyBitmap.decodeScaledResource(resourceArray[index], card_w, card_h);
            }
            if (decoded == null) {
                // Failures are not cached, so the next request for this index decodes again.
                return null;
            } else {
                // The tinted border grows with height: 150 px cards give 1 + 150/80 = 2 and 450 px
                // cards give 1 + 5 = 6, while untinted bitmaps use getBorderWidth (1 to 3).
                final int border_w = tinted ? (1 + card_h / 80) : getBorderWidth(card_h);
                final Bitmap cacheBitmap = getRoundBorderedBitmap(decoded, border_w, borderColor, tinted);
                // Later hits return this same Bitmap instance, so callers share it and must not
                // modify or recycle it.
                cachedBitmaps.put(index, cacheBitmap);
                return cacheBitmap;
            }
        }
    }
}
