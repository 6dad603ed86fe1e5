/*
 * Serves AdMob interstitials to the manager, keeping one ad object per screen size and making the
 * one for the current dimensions active. setInterstitialForCurrentScreen picks or creates the ad
 * for the current size, and setActiveInterstitial moves the listener and any pending load to it.
 * Each listener drops callbacks unless its ad is still active, so ads left in the map stay silent.
 * isShowing is set by show and cleared on close, and while it is set preloads and size switches
 * are held off.
 */
package com.adwhirl.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;
import java.util.Map;

public final class AdMobInterstitialAdapter extends InterstitialAdapter {
  public static final String TAG = "AdMobInterstitial";
  private final InterstitialAdManager _caller;
  private final String key;
  private InterstitialAd activeInterstitial;
  private boolean isShowing;
  private Context fixedContext;

  /**
   * Last screen-dimensions intent; its width and height extras take precedence over the system
   * display metrics.
   */
  Intent lastScreenIntent;

  /**
   * Ad objects keyed by screen id; only destroy clears this map.
   */
  final Map<Integer, InterstitialAd> loadedInterstitials = new HashMap<>();

  public AdMobInterstitialAdapter(Activity activity, Ration ration, InterstitialAdManager caller) {
    super();
    this._type = ration.type;
    this._caller = caller;
    // The application context outlives the activity and is used for every ad created later.
    this.fixedContext = activity.getApplicationContext();
    this.key = ration.key;
    // Runs after key and _caller are set, because it creates and activates the first ad.
    initAd(activity, key);
  }

  public void setInterstitialForCurrentScreen() {
    int width = 0;
    int height = 0;
    if (lastScreenIntent != null) {
      width = lastScreenIntent.getIntExtra("width", 0);
      height = lastScreenIntent.getIntExtra("height", 0);
    }
    // With no intent yet or a zero extra, the whole-screen metrics are used; if those throw, both
    // stay 0 and the id is 0.
    if (width == 0 || height == 0) {
      try {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
      } catch (Throwable t) {
      }
    }

    // One interstitial per screen size, keyed by height in the upper bits and width in the lower bits
    int id = (height << 16) + width;
    // For example 1080x1920 gives 1920 * 65536 + 1080 = 125830200; ids stay distinct while width
    // is below 65536.
    InterstitialAd iad = loadedInterstitials.get(id);
    if (iad == null) {
      iad = createNewInterstitial();
      AdapterLog.d(TAG, "creating new iad for screen id: " + id);
      loadedInterstitials.put(id, iad);
    } else {
      AdapterLog.d(TAG, "reusing iad for screen id: " + id );
    }
    setActiveInterstitial(iad);
  }

  private InterstitialAd createNewInterstitial() {
    InterstitialAd iad = new InterstitialAd(fixedContext);
    iad.setAdUnitId(key);
    return iad;
  }

  private void setActiveInterstitial(final InterstitialAd iad) {
    // Re-activating the current ad leaves its listener and load state untouched.
    if (iad == activeInterstitial) return;

    // Each callback first checks that iad is still active, so a replaced ad whose request is still
    // in flight cannot report to the manager.
    iad.setAdListener(new AdListener() {
      @Override
      public void onAdLeftApplication() {
        if (activeInterstitial != iad) {
          return;
        }

        _caller.reportClick(_type);
        AdapterLog.d(TAG, "IAD clicked");
      }

      @Override
      public void onAdClosed() {
        if (activeInterstitial != iad) {
          return;
        }

        AdapterLog.d(TAG, "IAD closed");
        isShowing = false;
        reportSuccess(_caller);
        // a screen size change while the ad was on screen takes effect now
        setInterstitialForCurrentScreen();
      }

      @Override
      public void onAdFailedToLoad(LoadAdError error) {
        if (activeInterstitial != iad) {
          return;
        }
        error.getDomain();
        AdapterLog.e(TAG, "IAD filed to load:" + error.toString());
        // A failed load counts as a fail for this type and hands preloading to the next adapter.
        reportError(_caller, _type);
      }

      @Override
      public void onAdLoaded() {
        if (activeInterstitial != iad) {
          return;
        }
        AdapterLog.d(TAG, "IAD loaded");
      }

      @Override
      public void onAdOpened() {
        if (activeInterstitial != iad) {
          return;
        }

        _caller.reportShow(_type);
        AdapterLog.d(TAG, "IAD opened");
      }
    });

    boolean preloadNeeded = false;
    if (activeInterstitial != null) {
      // Detaching the old listener keeps its callbacks out even before activeInterstitial changes
      // below.
      activeInterstitial.setAdListener(null);
      // A load done or in progress on the old ad is carried over: if the new ad is not loaded yet,
      // it gets its own request.
      if (!iad.isLoaded() && (activeInterstitial.isLoaded() || activeInterstitial.isLoading())) {
        preloadNeeded = true;
      }
    }

    // Assigned before preload, which always loads the active ad.
    activeInterstitial = iad;
    if (preloadNeeded) {
      preload();
    }
  }

  @Override
  public void initAd(Activity activity, String key) {
    AdapterLog.d(TAG, "initIAD");
    setInterstitialForCurrentScreen();
  }

  @Override
  public boolean show() {
    if (activeInterstitial == null) {
      AdapterLog.e(TAG, "AdmobIAD is null");
      return false;
    }
    if (activeInterstitial.isLoaded()) {
      // Set before show so that a size change during display does not swap the active ad; reset if
      // show throws.
      isShowing = true;
      try {
        activeInterstitial.show();
      } catch (Throwable e) {
        isShowing = false;
        AdWhirlUtil.NonFatalError.collectReport("Admob Ad show() failed", e);
        reportError(_caller, _type);
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean isAdLoaded() {
    if (activeInterstitial == null) {
      AdapterLog.e(TAG, "AdmobIAD is null");
      return false;
    }
    return activeInterstitial.isLoaded();
  }

  @Override
  public boolean preload() {
    AdapterLog.d(TAG, "preloadIAD");

    if (activeInterstitial == null) {
      AdapterLog.e(TAG, "AdmobIAD is null");
      return false;
    }
    // While an ad is displayed no request is made; onAdClosed reports success and the manager
    // decides what loads next.
    if (isShowing) {
      AdapterLog.e(TAG, "AdmobIAD is showing");
      return false;
    }
    Bundle extras = new Bundle();
    _caller.getAdWhirlManager();
    AdapterLog.d(TAG, "AdmobIAD building New Request");
    AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
            .build();
    try {
      activeInterstitial.loadAd(adRequest);
      return true;
    } catch (NoClassDefFoundError e) {
      AdWhirlUtil.NonFatalError.collectReport("Critical error on Admob Interstitial AD load", e);
      AdWhirlUtil.showCriticalAlert(_caller.getActivity(), e);
      return false;
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("AdmobIAD internal error", e);
      return false;
    }
  }

  @Override
  public void onScreenDimensionsChanged(Intent intent) {
    super.onScreenDimensionsChanged(intent);
    // Stored so that setInterstitialForCurrentScreen reads this intent's width and height extras.
    this.lastScreenIntent = intent;
    AdapterLog.d(TAG, "Screen dimensions change detected");
    // The ad on screen stays active until it closes, so its close callback still arrives.
    if (!isShowing) setInterstitialForCurrentScreen();
  }

  @Override
  public void destroy() {
    // Cached ads are dropped, and only the active one has its listener removed, so it can no
    // longer report to the manager.
    this.loadedInterstitials.clear();
    if (this.activeInterstitial == null) {
      return;
    }
    activeInterstitial.setAdListener(null);
    this.activeInterstitial = null;
  }

}
