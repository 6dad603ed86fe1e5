package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

@SuppressWarnings("unused")
public class MyBitmap {
	/**
	 * Shared fallback returned by every failed allocation below, so callers may receive this one
	 * 1x1 instance instead of a bitmap of the requested size.
	 */
	public static final Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	/**
	 * Reused by resizeBitmap and reset there before each use, so a scale from an earlier call
	 * never accumulates.
	 */
	private static final Matrix helperMatrix = new Matrix();

	public static void showNoMemoryAlert(final Activity activity, final boolean exit) {
		// Dialogs and toasts have to be shown on the UI thread, so the whole alert is posted there
		// whatever thread reports the failure.
		activity.runOnUiThread(() -> {
            try {
                MyAlertDialogBuilder altDlgBuilder = new MyAlertDialogBuilder(activity, null);
                altDlgBuilder.setMessage(R.string.outOfMem);

                altDlgBuilder.setPositiveButton(activity.getString(R.string.okBut), (dialog, which) -> {
                    // With exit false, OK only dismisses the dialog and the activity keeps
                    // running.
                    if (exit) activity.finish();
                });
                altDlgBuilder.show();
            } catch (Exception ex) {
                activity.finish();
            } catch (java.lang.OutOfMemoryError e) {
                System.gc();
                Toast.makeText(CardGameApplication.getAppContext(), R.string.outOfMem, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        });
	}

	/**
	 * Validates image parameters before they are passed to any
	 * Bitmap.* method that requires those as input and does the
	 * most-likely-right recovery.
	 * @return true if validation failed
	 */
	private static boolean catchInvalidDimensions(int width, int height) {
		// Zero or negative sizes are rejected up front; retrying them would fail the same way
		// every time.
		if (width <= 0 || height <= 0) {
			AdWhirlUtil.NonFatalError.collectReport("Invalid width/height for bitmap, W x H is " + width + " x " + height);
			return true;
		}
		return false;
	}

	/**
	 * Logs a non-fatal report for a failed bitmap allocation.
	 * In any case the function returns a "safe" bitmap - we want
	 * the user to have the app working as normal as possible.
	 * The method is intended for use in Bitmap-allocating methods
	 * which catch a Throwable.
	 * @return application Empty Bitmap
	 */
	private static Bitmap handleBitmapError(int width, int height, Throwable t) {
		// Negative sizes in the report come from the decoders and mark which one failed: -1
		// stream, -2 Uri, -3 resource.
		AdWhirlUtil.NonFatalError.collectReport("Error creating bitmap, returning default. " +
				"Requested W x H is " + width + " x " + height, t);
		return emptyBitmap;
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		if (catchInvalidDimensions(width, height))
			return emptyBitmap;
		// Up to 12 attempts, each failure followed by a GC request; after the 12th the shared
		// empty bitmap is returned instead of throwing.
		for (int count = 0;;) {
			try {
				return Bitmap.createBitmap(source, x, y, width, height, m, filter);
			} catch (Throwable e) {
				System.gc();
				if (count++ > 10)
					return handleBitmapError(width, height, e);
			}
		}
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
		if (catchInvalidDimensions(width, height))
			return emptyBitmap;
		for (int count = 0;;) {
			try {
				return Bitmap.createBitmap(source, x, y, width, height);
			} catch (Throwable e) {
				System.gc();
				if (count++ > 10)
					return handleBitmapError(width, height, e);
			}
		}
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		if (catchInvalidDimensions(width, height))
			return emptyBitmap;
		for (int count = 0;;) {
			try {
				return Bitmap.createBitmap(width, height, config);
			} catch (Throwable e) {
				System.gc();
				if (count++ > 10)
					return handleBitmapError(width, height, e);
			}
		}
	}

	public static Bitmap decodeStream(InputStream is, Rect rect, BitmapFactory.Options options) {
		for (int count = 0;;) {
			try {
                return BitmapFactory.decodeStream(is, rect, options);
			} catch (Throwable e) {
				System.gc();
				if (count++ > 10) {
					// Unlike the createBitmap variants, decoders give up with null rather than the
					// empty bitmap.
					handleBitmapError(-1, -1, e);
					return null;
				}
			}
		}
	}

	/**
	 * Decodes a bitmap from a stream, closes it after decoding
	 * @return Decoded Bitmap or null on any failure
	 */
	static Bitmap decodeFile(Context ctx, String pathName, BitmapFactory.Options options) {
		// The stream is opened here and closed when decoding ends, so each call reads the file
		// from its start.
		try (FileInputStream fis = ctx.openFileInput(pathName)) {
			return decodeStream(fis, null, options);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport("decodeFile failed", t);
			return null;
		}
	}

	static Bitmap decodeFile(Context ctx, String pathName) {
		return decodeFile(ctx, pathName, null);
	}

	/**
	 * Decodes a bitmap from a Uri, closes it after decoding
	 * @return Decoded Bitmap or null on any failure
	 * @throws IOException if non-decodable failure happens
	 */
	@SuppressWarnings("SameParameterValue")
	public static Bitmap decodeUri(Context ctx, Uri uri, BitmapFactory.Options options)
			throws IOException, SecurityException {
		ContentResolver cr = ctx.getContentResolver();
		Throwable t = null;
		for (int count = 0;;) {
			try (InputStream is = cr.openInputStream(uri)) {
                return BitmapFactory.decodeStream(is, null, options);
			} catch (Throwable anyException) {
				t = anyException;
				// fall through
			}
			// I/O and permission failures are not memory related and would recur, so they
			// propagate at once instead of being retried.
			if (t instanceof IOException)
				throw (IOException) t;
			if (t instanceof SecurityException)
				throw (SecurityException) t;
			System.gc();
			if (count++ > 10) {
				handleBitmapError(-2, -2, t);
				return null;
			}
		}
	}

	static Bitmap decodeResource(Resources res, int resId) {
		return decodeResource(res, resId, null);
	}

	static Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options options) {
		for (int count = 0;;) {
			try {
				return BitmapFactory.decodeResource(res, resId, options);
			} catch (Throwable e) {
				System.gc();
				if (count++ > 10) {
					handleBitmapError(-3, -3, e);
					return null;
				}
			}
		}
	}

	/**
	 * Crops the centered part of the bitmap that, once scaled by the scale factor,
	 * covers the resulting rectangle, and scales it by that factor.
	 * @param b Source Bitmap
	 * @param height Height of the resulting rectangle
	 * @param width Width of the resulting rectangle
	 * @param scale Scale factor
	 * @return Cropped and scaled Bitmap
	 */
	static Bitmap resizeBitmap(final Bitmap b, float height, float width, float scale) {
		// Worked example: a 1000x800 source with width=500, height=300, scale=0.5 needs 1000x600
		// before scaling, so dX=0 and dY=200; the crop starts at (0,100), is 1000x600, and scales
		// to 500x300.
		float xFlat = b.getWidth(), yFlat = b.getHeight();

		float dX = xFlat - width / scale;
		float dY = yFlat - height / scale;
		// A source smaller than the target in one direction is not cropped in that direction; it
		// is only scaled and will not fill it.
		if (dX < 0)
			dX = 0;
		if (dY < 0)
			dY = 0;

		int xS = (int)(dX/2), yS = (int)(dY/2);
		int cropW = (int)(xFlat-dX), cropH = (int)(yFlat-dY);

		Matrix m = helperMatrix;
		m.reset();
		m.preScale(scale, scale);

		return createBitmap(b, xS, yS, cropW, cropH, m, true);
	}

	static float getProportionalScale(int srcW, int srcH, int desiredW, int desiredH, float maxPart) {
		// Taking the smaller ratio keeps the whole image inside the area. Example: 200x100 into
		// 1000x1000 with maxPart 0.6 gives min(5,10)*0.6 = 3.
		return Math.min((float) desiredW / srcW, (float) desiredH / srcH) * maxPart;
	}

	/**
	 * Resizes the Rect to maintain ratio of the image specified and this rect, by
	 * keeping the center of the area.
	 * The maxPart parameter sets the limit for the image ratio to the rect ratio
	 * (e.g. maxPart == 0.6 means that image can occupy 0.6 of the length or the height.
	 */
	static void fitDimesionsInRect(int width, int height, Rect out, float maxPart) {
		int areaW = out.width();
		int areaH = out.height();
		float scale = getProportionalScale(width, height, areaW, areaH, maxPart);
		int w = (int)(width * scale);
		int h = (int)(height * scale);
		// Continuing the example: 600x300 is centered, so the rect becomes (200,350)-(800,650).
		out.left += (areaW - w)/2;
		out.top += (areaH - h)/2;
		out.right = out.left + w;
		out.bottom = out.top + h;
	}

	/**
	 * Draws a drawable taken from resource at the center of a bitmap,
	 * ensuring aspect ratio preserval.
	 * @param resId resource ID of the drawable
	 * @param dest Bitmap to draw into
	 * @param part what part of the dest bitmap can be occupied by resource
	 */
	public static void drawDrawableToBitmapCenter(Context ctx, int resId, Bitmap dest, float part) {
		Drawable dr = AppCompatResources.getDrawable(ctx, resId);
		// Throws right away if the resource cannot be loaded as a drawable.
		Objects.requireNonNull(dr);
		Rect fixedBounds = new Rect(0, 0, dest.getWidth(), dest.getHeight());
		Canvas canvas = new Canvas(dest);
		fitDimesionsInRect(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), fixedBounds, part);
		dr.setBounds(fixedBounds);
		dr.draw(canvas);
	}

	private static void setScaleOptions(BitmapFactory.Options options, int width, int height) {
		int iWidth = options.outWidth;
		int iHeight = options.outHeight;
		// Scales along the axis with the smaller source/target ratio, so the other axis ends up at
		// least as large as the target and the result covers it.
		boolean isXMinor = (float) iWidth/width < (float) iHeight/height;
		int targetDensity = isXMinor ? width : height;
		int actualDensity = isXMinor ? iWidth : iHeight;
		int scaleSize = (int) (isXMinor ? (float)iWidth/width : (float)iHeight/height);
		int sampleSize = 1;
		// Sampling only uses powers of two and needs a ratio strictly above 2, 4 or 8; the density
		// ratio below does the rest of the scaling.
		if (scaleSize > 8) {
			sampleSize = 8;
		} else if (scaleSize > 4) {
			sampleSize = 4;
		} else if (scaleSize > 2) {
			sampleSize = 2;
		}
		options.inJustDecodeBounds = false;
		options.inScaled = true;
		options.inSampleSize = sampleSize;
		options.inDensity = actualDensity;
		// Sampling has already shrunk the image by sampleSize, so the target density is raised by
		// the same factor. Example: 4000x3000 into 800x600 gives sampleSize 4 (1000x750), then
		// 2400/3000 = 0.8 gives 800x600.
		options.inTargetDensity = targetDensity * sampleSize;
	}

	/**
	 * Loads a resource into the widthxHeight (in pixels) bitmap, minimizing
	 * the amount of memory allocated in the process
	 * @param resId resource ID of the image
	 * @param width target width
	 * @param height target height
	 */
	static Bitmap decodeScaledResource(int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Context ctx = CardGameApplication.getAppContext();
		Resources resources = ctx.getResources();
		// This first pass only fills outWidth/outHeight, which setScaleOptions needs before the
		// real decode.
		decodeResource(resources, resId, options);
		setScaleOptions(options, width, height);
		return decodeResource(resources, resId, options);
	}

	/**
	 * Loads a file into the widthxHeight (in pixels) bitmap, minimizing
	 * the amount of memory allocated in the process
	 * @param path Name of the app-private file
	 * @param width target width
	 * @param height target height
	 */
	static Bitmap decodeScaledFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Context ctx = CardGameApplication.getAppContext();
		// The file is opened twice because the bounds-only pass consumes the stream.
		decodeFile(ctx, path, options);
		setScaleOptions(options, width, height);
		return decodeFile(ctx, path, options);
	}

	/**
	 * Loads the image a Uri points at into a bitmap covering widthxHeight (in pixels),
	 * minimizing the amount of memory allocated in the process
	 * @param uri the picked image
	 * @param width target width
	 * @param height target height
	 */
	public static Bitmap decodeScaledUri(Context ctx, Uri uri, int width, int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeUri(ctx, uri, options);
		setScaleOptions(options, width, height);
		return decodeUri(ctx, uri, options);
	}

	/**
	 * Rasterizes a VectorDrawable resource into a bitmap of the given size.
	 * @param resId resource ID of the image
	 * @param width target width
	 * @param height target height
	 */
	static Bitmap decodeVectorDrawable(int resId, int width, int height) {
		Drawable dr = null;
		try {
			dr = VectorDrawableCompat.create(CardGameApplication.getAppContext().getResources(), resId, null);
		} catch (Throwable x) {
			AdWhirlUtil.NonFatalError.collectReport("decodeVectorDrawable failed", x);
		}
		if (dr == null)
			return emptyBitmap;

		// Have a drawable, so now create a bitmap
		Bitmap res = createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		dr.draw(canvas);

		return res;
	}
}
