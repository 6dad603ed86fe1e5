/*
 * Serves Facebook Audience Network interstitials to the manager using one ad object at a time.
 * preload requests an ad with this adapter as listener, onAdLoaded sets adLoaded, and show
 * displays the ad only when the SDK and that flag agree and the ad is not invalidated. On
 * dismissal the shown ad is destroyed and replaced by a fresh object for the same key, and the
 * manager is told to preload with its next adapter.
 */
package com.adwhirl.adapters;

import android.app.Activity;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FBInterstitialAdapter extends InterstitialAdapter implements InterstitialAdListener {
  public static final String TAG = "FBIntersitial";

  /**
   * Set by onAdLoaded and cleared on show, dismissal and failed checks; preload refuses to load
   * while it is true.
   */
  boolean adLoaded;
  private final InterstitialAdManager _caller;
  private InterstitialAd interstitialAd;
  private String key;
  private boolean isShowing;

  public FBInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
    super();
    // initAd stores the key that the replacement ad reuses after each dismissal.
    initAd(activity, ration.key);
    this._type = ration.type;
    this._caller = caller;
    this.adLoaded = false;
  }

  @Override
  public void initAd(final Activity activity, final String key) {
    AdapterLog.d(TAG, "initIAD");
    this.key = key;
    interstitialAd = new InterstitialAd(activity, key);
  }

  @Override
  public void onInterstitialDismissed(Ad ad) {
    AdapterLog.d(TAG, "IAD closed");
    isShowing = false;
    adLoaded = false;
    // The shown ad is destroyed and a new one takes its place. Clearing adLoaded lets the next
    // preload() request an ad on it.
    ad.destroy();
    initAd(_caller.getActivity(), key);
    reportSuccess(_caller);
  }

  @Override
  public void onAdClicked(Ad ad) {
    _caller.reportClick(_type);
    AdapterLog.d(TAG, "IAD clicked");
  }

  @Override
  public void onInterstitialDisplayed(Ad ad) {
    // Set only when the SDK reports the ad displayed, so preload is blocked from then until
    // dismissal.
    isShowing = true;
    _caller.reportShow(_type);
    AdapterLog.d(TAG, "IAD displayed");
  }

  @Override
  public void onError(Ad ad, AdError error) {
    AdapterLog.e(TAG, String.format("IAD onError: %s", error.getErrorMessage()));
    reportError(_caller, _type);
  }

  @Override
  public void onAdLoaded(Ad ad) {
    adLoaded = true;
    AdapterLog.d(TAG, "IAD loaded");
  }

  @Override
  public void onLoggingImpression(Ad ad) {
    // Empty
  }

  @Override
  public boolean show() {
    if (interstitialAd == null) {
      AdapterLog.e(TAG, "FB_IAD is null");
      return false;
    }
    if (!interstitialAd.isAdLoaded()) {
      AdapterLog.e(TAG, "FB_IAD not loaded");
      // Clearing the flag on a failed check lets the next preload request a fresh ad.
      adLoaded = false;
      return false;
    }
    if (interstitialAd.isAdInvalidated()) {
      AdapterLog.e(TAG, "FB_IAD expired or invalidated");
      adLoaded = false;
      return false;
    }

    if (adLoaded) {
      try {
        interstitialAd.show();
      } catch (Throwable e) {
        AdWhirlUtil.NonFatalError.collectReport("FB Ad show() failed", e);
        adLoaded = false;
        reportError(_caller, _type);
        return false;
      }
      // Cleared right after show so that a later preload is not refused as already loaded.
      adLoaded = false;
      return true;
    }
    return false;
  }

  @Override
  public boolean isAdLoaded() {
    if (interstitialAd == null) {
      AdapterLog.e(TAG, "FB_IAD is null");
      return false;
    }
    // This is looser than show(): either flag alone counts as loaded, unless the ad is invalidated.
    return (interstitialAd.isAdLoaded() || adLoaded) && !interstitialAd.isAdInvalidated();
  }

  @Override
  public boolean preload() {
    AdapterLog.d(TAG, "preloadIAD");

    if (interstitialAd == null) {
      AdapterLog.e(TAG, "FB_IAD is null");
      return false;
    }
    if (isShowing) {
      AdapterLog.e(TAG, "FB_IAD is showing");
      return false;
    }
    if (adLoaded) {
      AdapterLog.e(TAG, "FB_IAD already loaded");
      return false;
    }

    try {
      // A throw here is only reported; the method still returns true.
      interstitialAd.loadAd(
              interstitialAd.buildLoadAdConfig()
                      .withAdListener(this)
                      .build());
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("loadAd() failed", e);
    }
    return true;
  }

  @Override
  public void destroy() {
    if (interstitialAd != null) {
      // With a null ad, show, isAdLoaded and preload return false until initAd creates a new one.
      interstitialAd.destroy();
    }
    interstitialAd = null;
  }

}
