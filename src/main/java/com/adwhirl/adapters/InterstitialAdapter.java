/*
 * Base for interstitial adapters: the default methods log an error and report nothing loaded or
 * shown, so each subclass overrides what its network supports. It also holds the network type code
 * and picks a key from a ration's size alternatives to fit the screen. Its helpers report a
 * finished or failed ad to the manager, which then preloads with its next adapter.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InterstitialAdapter {
  public static final String TAG = "InterstitialFakeAdapter";
  protected int _type;

  /**
   * Fallback constructor of the fake adapter. Do not do anything here.
   */
  public InterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
    AdapterLog.e(TAG, "Attempting to init fake adapter");
  }

  public InterstitialAdapter() {
    // Stays -1 until a subclass constructor copies the ration type.
    _type = -1;
  }

  public void initAd(Activity activity, String key) {
    AdapterLog.e(TAG, "Calling initAD() of fake adapter");
  }

  public boolean show() {
    AdapterLog.e(TAG, "Calling show() of fake adapter");
    return false;
  }

  public boolean isAdLoaded() {
    AdapterLog.e(TAG, "Calling isAdLoaded() of fake adapter");
    return false;
  }

  public boolean preload() {
    AdapterLog.e(TAG, "Calling preload() of fake adapter");
    return false;
  }

  public int getType() {
    return _type;
  }

  /**
   * Keeps the last alternative, in list order, that fits within the screen, matches its
   * orientation and is at least as wide and tall as the previous pick. On a 1080x1920 screen,
   * entries 320x480, 768x1024 and 1200x1600 pick the second, since 1200 exceeds 1080. With no
   * match or no alternatives it returns null.
   */
  public String getSuitableKey(Activity activity, Ration ration) {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    boolean isScreenPortrait = dm.heightPixels > dm.widthPixels;
    String suitableKey = null;

    JSONArray alternatives = ration.alternatives;
    if (alternatives == null || alternatives.length() == 0) {
      return suitableKey;
    }

    int greatestWidth = 0;
    int greatestHeight = 0;

    try {
      for (int i = 0; i < ration.alternatives.length(); i++) {
        JSONObject curField = ration.alternatives.getJSONObject(i);
        int curWidth = curField.getInt("width");
        int curHeight = curField.getInt("height");
        boolean isDimensionSuitable = (greatestWidth <= curWidth && curWidth <= dm.widthPixels)
                && (greatestHeight <= curHeight && curHeight <= dm.heightPixels);

        boolean isCurFieldPortrait = curHeight > curWidth;

        if (isScreenPortrait == isCurFieldPortrait && isDimensionSuitable) {
          greatestWidth = curWidth;
          greatestHeight = curHeight;
          suitableKey = curField.getString("key");
          Log.d(TAG, String.format(
                  "Calculating suitable key: ScreenWidth=%d, ScreenHeight=%d, alernativesWidth=%d, alternativesHieght=%d, "
                          + "curWidth=%d, curHeight=%d, key=%s",
                  dm.widthPixels,
                  dm.heightPixels,
                  greatestWidth, greatestHeight,
                  curWidth, curHeight,
                  suitableKey));
        }
      }
    } catch (Throwable e) {
      // A malformed entry ends the scan, and the key chosen before it is still returned.
      AdWhirlUtil.NonFatalError.collectReport("Failed to parse JSON", e);
    }

    return suitableKey;
  }

  void reportError(InterstitialAdManager _caller, int _type) {
    _caller.reportFail(_type);
    _caller.preloadAdWithNextAdapter(true);
  }

  void reportSuccess(InterstitialAdManager _caller) {
    _caller.reportSuccess();
    _caller.preloadAdWithNextAdapter(true);
  }

  public void destroy() {

  }

  public void onScreenDimensionsChanged(Intent intent) {

  }
}
