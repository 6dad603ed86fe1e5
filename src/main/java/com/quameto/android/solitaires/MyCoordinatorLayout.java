package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.solitaire.queenie.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class MyCoordinatorLayout extends CoordinatorLayout {
	private static final CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
	private final Context ctx;
	private final AtomicInteger pendingGuiUpdates = new AtomicInteger(0);
	private Bitmap currentBitmap;
	private int imageW;
	private int imageH;
	private int backgroundColor;

	public MyCoordinatorLayout(Context ctx) {
		this(ctx, null);
	}

	public MyCoordinatorLayout(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public MyCoordinatorLayout(Context ctx, AttributeSet attrs, int defStyleAttr) {
		super(ctx, attrs, defStyleAttr);
		this.ctx = ctx;
		// A ViewGroup still gets dispatchDraw when willNotDraw is set, which is where the
		// background is painted.
		setWillNotDraw(true);
		setWillNotCacheDrawing(true);
		setDrawingCacheEnabled(false);
	}

	/**
	 * @return true if any GUI update is currently in pend.
	 */
	public boolean isGuiUpdatePending() {
		return pendingGuiUpdates.get() > 0;
	}

	/**
	 * Increments the counter of updates that are in pend.
	 */
	public void startGuiUpdate() {
		// Incremented on the UI thread and decremented on the worker thread, hence atomic; each
		// start must be matched by exactly one finish.
		int i = pendingGuiUpdates.incrementAndGet();
		Log.v("::CoordinatorLayout::", "startGuiUpdate(), count = " + i);
	}

	/**
	 * Decreases the counter of pending updates, invalidates the whole view tree
	 * on the main loop when the counter is back to zero.
	 */
	public void finishGuiUpdate() {
		int i = pendingGuiUpdates.decrementAndGet();
		Log.v("::CoordinatorLayout::", "finishGuiUpdate(), count = " + i);
		if (i > 0)
			return;
		// The invalidation still runs after an underflow, so the view is redrawn anyway.
		AdWhirlUtil.NonFatalError.checkAndReportIf(i < 0, "GUI update counter underflow");
		// This may run on the worker thread, and views may only be invalidated from the main
		// thread.
		DeviceInfoUtils.executeOnMainLoop(() -> invalidateRecursive(this));
	}

	/**
	 * Invalidates the given group together with all its descendants.
	 */
	public void invalidateRecursive(ViewGroup v) {
		int count = v.getChildCount();
		for (int i = count-1; i >= 0; i--) {
			View child = v.getChildAt(i);
			if (child instanceof ViewGroup) {
				invalidateRecursive((ViewGroup)child);
			} else {
				child.invalidate();
			}
		}
		v.invalidate();
	}

	/**
	 * Should be called in the GUI thread, switches to a plain background color
	 * immediately, or loads the background wallpaper asynchronously.
	 */
	public void updateBackground() {
		boolean isPowerSave = prefs.getBoolean("powSave", false);
		boolean showBackground = !isPowerSave && prefs.getBoolean("backgroundOn", true);

		// Black is drawn while a wallpaper is enabled but not loaded yet, and in power save mode.
		backgroundColor = isPowerSave || showBackground ? Color.BLACK :
				prefs.getInt("queeniebackGroundColor", 0xFF007000);

		if (showBackground) {
			CardsParameters params = CardsParameters.cardsParameters;
			// The size is captured here on the UI thread; starting the thread afterwards makes
			// these values visible to the worker.
			imageW = params.getScreenWidth();
			imageH = params.getScreenHeight();
			/* Start another thread to do everything not GUI-related */
			startGuiUpdate();
			// The counter is raised before the worker starts, so dispatchDraw skips frames until
			// the new bitmap is in place.
			new Thread(this::updateBackgroundAsync, "Solitaire.UpdateBackgroundAsync").start();
		} else {
			currentBitmap = null;
			invalidate();
		}
	}

	/**
	 * The routine to be run on the background thread to get a new background wallpaper
	 * from cache or generate it and also save/cache it.
	 */
	private void updateBackgroundAsync() {
		Log.v("::CoordinatorLayout::", "Starting background generation: " + imageW + " x " + imageH);
		// Portrait and landscape screens each keep their own cached file.
		String wallName = imageH > imageW ? "VcustomBackground.jpg" : "customBackground.jpg";
		Bitmap newBitmap = null;
		boolean needToSave = false;
		if (ctx.getFileStreamPath(wallName).exists()) {
			newBitmap = MyBitmap.decodeScaledFile(wallName, imageW, imageH);
		} else {
			// An existing cache that fails to decode is replaced by the default image in memory
			// but is not overwritten.
			needToSave = true;
		}

		if (newBitmap == null)
			newBitmap = fitDefaultBitmap(imageW, imageH);

		if (newBitmap != null)
			currentBitmap = newBitmap;
		// Redraw is released before the JPEG is written, so the screen does not wait for
		// compression.
		finishGuiUpdate();
		if (newBitmap != null && needToSave) {
			Log.v("::CoordinatorLayout::", "Saving generated background");
			try (FileOutputStream fos = ctx.openFileOutput(wallName, Context.MODE_PRIVATE)) {
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} catch (Throwable x) {
				AdWhirlUtil.NonFatalError.collectReport("Unable to save background bitmap cache", x);
			}
		}
		Log.v("::CoordinatorLayout::", "Background generation: finished");
	}

	/**
	 * Fits the default background picture provided by the game into the
	 * screenW x screenH rectangle.
	 * @return the fitted bitmap or null on failure
	 */
	private Bitmap fitDefaultBitmap(float screenW, float screenH) {
		Bitmap res = null;
		try {
			// check image dimension
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// get image size
			BitmapFactory.decodeResource(getResources(), R.drawable.background, options);

			int bitmapW = options.outWidth;
			int bitmapH = options.outHeight;

			float screenRatio = screenW/screenH;
			float imgRatio = (float)bitmapW/bitmapH;
			float inSampleSize;
			// When the screen is relatively narrower than the image, height sets the scale and the
			// sides are cropped; otherwise width sets it. Example: 1080x1920 screen and 2000x1500
			// image give a scale of 1920/1500 = 1.28 and a 1080 wide centered crop.
			if (screenRatio < imgRatio) {
				inSampleSize = (float)bitmapH/screenH;
			} else {
				inSampleSize = (float)bitmapW/screenW;
			}

			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Power-of-two sampling is applied only while the sampled image stays at least as
			// large as the screen on the chosen axis.
			if (inSampleSize >= 8) {
				options.inSampleSize = 8;
			} else if (inSampleSize >= 4) {
				options.inSampleSize = 4;
			} else if (inSampleSize >= 2) {
				options.inSampleSize = 2;
			} else {
				options.inSampleSize = 1;
			}

			Bitmap newBitmap = MyBitmap.decodeResource(getResources(), R.drawable.background, options);
			if (screenRatio < imgRatio) {
				res = MyBitmap.resizeBitmap(newBitmap, screenH,  screenW, screenH/newBitmap.getHeight());
			} else {
				res = MyBitmap.resizeBitmap(newBitmap, screenH,  screenW, screenW/newBitmap.getWidth());
			}
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport("Default background init failed", e);
		}

		return res;
	}

	/**
	 * Kept as a field so that no Rect is allocated on every frame.
	 */
	final Rect outRect = new Rect();

	@Override
	protected void dispatchDraw(Canvas canvas) {
		/* Nothing is drawn while a background update is pending. */
		if (isGuiUpdatePending())
			return;
		// Read once into a local because the worker thread may replace the field at any time.
		Bitmap bitmapSnapshot = currentBitmap;
		if (bitmapSnapshot == null) {
			canvas.drawColor(backgroundColor);
		} else {
			getDrawingRect(outRect);
			canvas.drawBitmap(bitmapSnapshot, null, outRect, null);
		}
		// Children are drawn after the background so they appear on top of it.
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes and repeated identical sizes are skipped, so listeners only get real size
		// changes.
		if (w != 0 && h != 0 && (w != oldw || h != oldh)) {
			broadcastScreenChanged(w, h);
			Utils.dumpWindowMetrics(getContext(), w, h, "CGA LayoutSize");
		}
	}

	private void broadcastScreenChanged(int w, int h) {
		try {
			Intent i = new Intent("com.quameto.solitaires.ScreenSize.changed");
			i.putExtra("width", w);
			i.putExtra("height", h);
			CardGameApplication.getLbm().sendBroadcast(i);
		} catch (Throwable ignored) { }
	}

	/* Accessibility traversal of the children is disabled. */
	@Override
	public void addChildrenForAccessibility(ArrayList<View> outChildren) {
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}
}
