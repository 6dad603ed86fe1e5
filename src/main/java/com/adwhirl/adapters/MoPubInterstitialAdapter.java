/*
 * Serves MoPub interstitials to the manager, choosing the ad unit key that best fits the screen.
 * The static isInitialized flag is shared by all instances: before it is set, the constructor
 * starts SDK initialization and defers initAd to its completion listener; after it is set, initAd
 * runs at once. Until initAd has run, interstitialAd is null, and show, isAdLoaded and preload
 * return false.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.os.Build;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public final class MoPubInterstitialAdapter extends InterstitialAdapter implements MoPubInterstitial.InterstitialAdListener {
  public static final String TAG = "MoPubIntersitial";
  private final InterstitialAdManager _caller;
  boolean adLoaded;
  private MoPubInterstitial interstitialAd;
  private boolean isShowing;

  public MoPubInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
    super();
    this._caller = caller;
    String key = ration.key;
    // A fitting size alternative replaces ration.key; with none, ration.key is used.
    String suitableKey = super.getSuitableKey(activity, ration);
    if (suitableKey != null) {
      key = suitableKey;
    }
    this._type = ration.type;
    this.adLoaded = false;
    // The SDK is initialized with the same key the ad is created with.
    if (!isInitialized) {
      SdkConfiguration.Builder builder = new SdkConfiguration.Builder(key);
      builder.withLogLevel(MoPubLog.LogLevel.INFO);

      MoPub.initializeSdk(activity, builder.build(), initSdkListener(activity, key));
    } else {
      initAd(activity, key);
    }
  }

  /**
   * Static, so one completed initialization lets later adapters go straight to initAd; destroy
   * clears it.
   */
  private static boolean isInitialized = false;
  private SdkInitializationListener initSdkListener(final Activity activity, final String key) {
    return () -> {
      initAd(activity, key);
      isInitialized = true;
    };
  }

  @Override
  public void initAd(Activity activity, String key) {
    AdapterLog.d(TAG, "initIAD");
    // With no key no ad is created, so the other methods keep returning false.
    if (key == null) {
      AdapterLog.e(TAG, "Key is missing");
      return;
    }
    // An existing ad is kept, and only its listener is rebound to this adapter.
    if (this.interstitialAd == null) {
      interstitialAd = new MoPubInterstitial(activity, key);
    }
    interstitialAd.setInterstitialAdListener(this);
  }

  @Override
  public boolean show() {
    if (interstitialAd == null) {
      AdapterLog.e(TAG, "IAD is null");
      return false;
    }
    if (interstitialAd.isReady()) {
      try {
        interstitialAd.show();
      } catch (Throwable e) {
        AdWhirlUtil.NonFatalError.collectReport("Mopub Ad show() failed", e);
        adLoaded = false;
        reportError(_caller, _type);
        return false;
      }
      adLoaded = false;
      return true;
    }
    AdapterLog.e(TAG, "IAD not ready");
    return false;
  }

  @Override
  public boolean isAdLoaded() {
    if (interstitialAd == null) {
      AdapterLog.e(TAG, "IAD is null");
      return false;
    }
    return interstitialAd.isReady();
  }

  @Override
  public boolean preload() {
    AdapterLog.d(TAG, "preloadIAD");

    if (interstitialAd == null) {
      AdapterLog.e(TAG, "IAD is null");
      return false;
    }
    // Devices older than Jelly Bean never load.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      AdapterLog.e(TAG, "OS version too old");
      return false;
    }
    // isShowing is set by onInterstitialShown and cleared by onInterstitialDismissed, blocking
    // loads between the two.
    if (isShowing) {
      AdapterLog.e(TAG, "IAD is showing");
      return false;
    }
    if (adLoaded) {
      AdapterLog.e(TAG, "IAD already loaded");
      return false;
    }


    try {
      // A throw here is only reported; the method still returns true.
      interstitialAd.load();
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("Ad load() failed", e);
    }
    return true;
  }

  @Override
  public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
    AdapterLog.d(TAG, "IAD loaded");
  }

  @Override
  public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
    AdapterLog.e(TAG, String.format("IAD onError: %s", errorCode.toString()));
    // A failed load hands preloading to the next adapter.
    reportError(_caller, _type);
  }

  @Override
  public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
    isShowing = true;
    _caller.reportShow(_type);
    AdapterLog.d(TAG, "IAD displayed");
  }

  @Override
  public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
    _caller.reportClick(_type);
    AdapterLog.d(TAG, "IAD clicked");
  }

  @Override
  public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
    AdapterLog.d(TAG, "IAD closed");
    isShowing = false;
    reportSuccess(_caller);
  }

  @Override
  public void destroy() {
    if (interstitialAd != null) {
      interstitialAd.destroy();
    }
    interstitialAd = null;
    // Clearing the shared flag makes the next adapter run SDK initialization again.
    isInitialized = false;
  }
}
