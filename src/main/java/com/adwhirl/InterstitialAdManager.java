/*
 * Runs a single interstitial ad placement. It builds one adapter per ration of AdPlacementInfo by
 * reflection, keeps one as currentAdapter, preloads through a handler, shows the ad, and forwards
 * click, show and fail events to Optimizer. Optimizer replies become hints that steer the next
 * getNextRation. Local broadcasts rebuild the adapters or pass screen-size changes to the current
 * adapter. Adapters can only be built once setActivity has supplied an Activity. setActivity then
 * schedules a preload and resumes a handler paused before an Activity existed.
 */
package com.adwhirl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.obj.Ration;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.MyHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InterstitialAdManager {
    private final String TAG = "IAD";
    private final String name;

    /**
     * Length of the mute window in minutes, used by getMuteEndsTime.
     */
    public int mutePeriod;

    /**
     * Held weakly so the manager does not keep a finished Activity alive. Each use checks get()
     * for null.
     */
    private WeakReference<Activity> _activity;

    private InterstitialAdapter currentAdapter;
    private long lastShowTime = 0;
    private static InterstitialAdManager instance;
    /**
     * One adapter per ration whose adapter class could be created. selectAdapterForRation matches
     * them by type.
     */
    private final ArrayList<InterstitialAdapter> adaptersList = new ArrayList<>(3);
    private final AdWhirlManager adWhirlManager;
    private AdPlacementInfo adPlacementInfo;

    public OnAdClosed adClosedListener;
    private OnAdShown onInterstitialAdShownListener;

    private final MyHandler mHandler = new MyHandler();
    private final Optimizer optimizer;

    /**
     * Forwards the screen-size intent only to the adapter in use.
     */
    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentAdapter != null) {
                currentAdapter.onScreenDimensionsChanged(intent);
            }
        }
    };
    /**
     * Any configuration change rebuilds all adapters from fresh placement info.
     */
    private final BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConfiguration();
        }
    };

    /**
     * registerReceivers runs updateConfiguration before the optimizer exists. Optimizer replies
     * arrive on its worker thread, and a non-null reply is stored as the next hint.
     */
    private InterstitialAdManager(AdWhirlManager am, String placementName, Context context) {
        adWhirlManager = am;
        name = placementName;
        registerReceivers();
        optimizer = new Optimizer(context);
        optimizer.setOnReadyListener(response -> {
            if (response != null)
                adPlacementInfo.parseHint(response);
        });
    }

    public void setRestrictions(boolean gdprFirebaseRestriction) {
        // Sets a static flag on AdWhirlManager, so it affects every user of it.
        AdWhirlManager.GDPR_FIREBASE_RESTRICTION = gdprFirebaseRestriction;
    }

    private void registerReceivers() {
        AdWhirlManager.getLbm().registerReceiver(screenSizeChangedReceiver, new IntentFilter("com.quameto.solitaires.ScreenSize.changed"));
        AdWhirlManager.getLbm().registerReceiver(configChangeReceiver, new IntentFilter("com.quameto.adwhirl.config.changed"));
        updateConfiguration();
    }

    /**
     * Passing false schedules the preload in 10 s without choosing a new adapter.
     */
    public void setActivity(Activity activity) {
        _activity = new WeakReference<>(activity);
        preloadAdWithNextAdapter(false);
        if (mHandler.isPaused) {
            AdapterLog.d(TAG, "activity is set, initiating resume()");
            resume();
        }
    }

    /**
     * Removing the earlier callback first leaves at most one pending preload.
     */
    private void schedulePreload(int delay) {
        removePreloadCallbacks();
        mHandler.postDelayed(preload, delay);
    }

    public Activity getActivity() {
        return (_activity == null) ? null : _activity.get();
    }

    /**
     * Only the first call creates the manager. Arguments of later calls are ignored.
     */
    public static InterstitialAdManager getInstance(AdWhirlManager am, String placementName, Context context) {
        if (instance == null) {
            instance = new InterstitialAdManager(am, placementName, context);
        }

        return instance;
    }

    public void destroy(boolean all) {
        AdapterLog.d(TAG, "destroy()");

        destroyAdapters(all);
    }

    /**
     * With all = false, adapters whose ad is already loaded survive. The loop runs backwards so
     * removing by index does not skip the next adapter.
     */
    private void destroyAdapters(boolean all) {
        removePreloadCallbacks();
        boolean keepAd = !all;
        for (int i = adaptersList.size() - 1; i >= 0; i--) {
            final InterstitialAdapter adapter = adaptersList.get(i);
            if ((!keepAd || !adapter.isAdLoaded())) {
                AdapterLog.d(TAG, "Destroying adapter with type " + adapter.getType());
                adapter.destroy();
                adaptersList.remove(i);
                // a destroyed adapter is current no more: the next preload picks another
                if (adapter == currentAdapter) currentAdapter = null;
            }
        }
    }

    /**
     * Returns early, keeping the old adapters, when there is no placement info. Without an
     * Activity it still destroys every adapter and leaves the list empty.
     */
    public void updateConfiguration() {
        final AdPlacementInfo adPlacementInfo = adWhirlManager.adPlacementInfo(name);

        if (adPlacementInfo == null) return;

        this.adPlacementInfo = adPlacementInfo;

        destroyAdapters(true);

        Activity activity = _activity != null ? _activity.get() : null;
        if (activity == null) {
            AdapterLog.e(TAG, "selectAdapterForRation. Activity is null");
            return;
        }

        for (Ration ration : adPlacementInfo.getRationsList()) {
            final InterstitialAdapter adapter = getAdapter(activity, ration);
            if (adapter != null) adaptersList.add(adapter);
        }

        AdapterLog.d(TAG, "Configuration Updated");

        // true picks the next adapter now and schedules its preload after 60 s.
        if (!adaptersList.isEmpty()) {
            preloadAdWithNextAdapter(true);
        }
    }

    /**
     * Report if user clicked on an ad, indicating its provider type
     * @param providerType The ad provider type
     */
    public void reportClick(final int providerType)
    {
        // Event code 3 means click. The report goes out on a new thread, and the reply may set a
        // hint.
        if (optimizer != null)
            optimizer.send(3, providerType);
    }

    /**
     * Report if a user failed receiving an ad, indicating its provider type
     * @param providerType The ad provider type
     */
    public void reportFail(final int providerType)
    {
        // Event code 0 means fail. It is also passed to getNextRation so a hint with no matching
        // ration is reported.
        if (optimizer != null)
            optimizer.send(0, providerType);
    }

    /**
     * Report to Optimizer if a user was shown an ad, indicating its provider type
     * @param providerType The ad provider type
     */
    public void reportShow(final int providerType)
    {
        // Event code 1 means show. The shown listener runs on the calling thread.
        if (optimizer != null)
            optimizer.send(1, providerType);

        if (onInterstitialAdShownListener != null) {
            onInterstitialAdShownListener.onInterstitialAdShown();
        }
    }

    /**
     * Report if we can consider an ad to be closed
     */
    public void reportSuccess() {
        if (adClosedListener != null)
            adClosedListener.reportAdClosed();
    }

    public long getSecFromLastAdShown() {
        // Before renewMutePeriod is first called, lastShowTime is 0, so this gives the seconds
        // since the epoch.
        return (System.currentTimeMillis() - lastShowTime) / 1000;
    }

    public long getMuteEndsTime() {
        // With mutePeriod 5, this returns lastShowTime + 300000 ms.
        return lastShowTime + mutePeriod * 60 * 1000;
    }

    public boolean showInterstitialAd() {
        // Succeeds only if the current adapter's show() reports true. Volume and fade transition
        // are applied only then.
        if (currentAdapter != null && currentAdapter.show()) {
            AdapterLog.d(TAG, "AD is ready");
            AdWhirlManager.setSoundVolumeForAds(_activity);
            final Activity activity = _activity.get();
            if (activity != null) activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return true;
        } else {
            AdapterLog.e(TAG, "AD not ready");
            return false;
        }
    }

    private InterstitialAdapter getNetworkAdapter(String adapterClassname, Activity activity, Ration ration) {
        InterstitialAdapter adapter;
        try {
            // The adapter class needs a constructor taking (Activity, Ration,
            // InterstitialAdManager). Any failure is reported and yields null, so that ration gets
            // no adapter.
            adapter = Class
                        .forName(adapterClassname)
                            .asSubclass(InterstitialAdapter.class)
                                .getDeclaredConstructor(Activity.class, Ration.class, InterstitialAdManager.class)
                                                .newInstance(activity, ration, this);
        }
        catch (final Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Unable to create adapter for " + adapterClassname, t);
            adapter = null;
        }
        return adapter;
    }


    private InterstitialAdapter getAdapter(Activity activity, Ration ration) {
        final String className;
        // Maps ration type to adapter class name. Unknown types fall back to the base
        // InterstitialAdapter class.
        switch (ration.type) {
            case 1:
                className = "com.adwhirl.adapters.AdMobInterstitialAdapter";
                break;
            case 24:
                className = "com.adwhirl.adapters.MoPubInterstitialAdapter";
                break;
            case 22:
                // Facebook adapter only when Facebook is allowed
                if (AdWhirlUtil.isFacebookAllowed(AdWhirlManager.getAppContext()))
                    className = "com.adwhirl.adapters.FBInterstitialAdapter";
                else return null;
                break;
            default:
                AdapterLog.e(TAG, "InterstitialAdapter: Warning! Using default adapter for ration.type = " + ration.type);
                className = "com.adwhirl.adapters.InterstitialAdapter";
        }
        return getNetworkAdapter(className, activity, ration);
    }

    private void removePreloadCallbacks() {
        mHandler.removeCallbacks(preload);
    }

    /**
     * Without a current adapter it picks one and reschedules in 60 s. Otherwise it preloads only
     * an unloaded ad and schedules nothing further.
     */
    private final Runnable preload = new Runnable() {
        @Override
        public void run() {
            if (currentAdapter == null) {
                AdapterLog.d(TAG, "preload. Current adapter is null");
                preloadAdWithNextAdapter(true);
            } else {
                if (!currentAdapter.isAdLoaded()) {
                    currentAdapter.preload();
                } else {
                    AdapterLog.d(TAG,"AD is already preloaded");
                }
            }
        }
    };

    public void preloadAdWithNextAdapter(final boolean rebuild) {
        if (rebuild && adPlacementInfo != null) {
            calculateNextAdapter();
        }

        // Times are in milliseconds: 60 s after choosing a new adapter, 10 s otherwise.
        int delay = rebuild ? 60000 : 10000;
        schedulePreload(delay);
    }

    /**
     * Method updates the adapter of a preloadable (currently cached) ad
     */
    private void calculateNextAdapter() {
        try {
            // getNextRation throws on an empty ration list. The catch leaves no current adapter,
            // so the next preload tries again.
            currentAdapter = selectAdapterForRation(adPlacementInfo.getNextRation(this::reportFail));
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("calculateNextAdapter() failed", e);
            currentAdapter = null;
        }
    }

    /**
     * Returns the adapter whose type matches the ration's type, or null if there is none.
     * The adapters list is rebuilt first if it is empty.
     */
    private InterstitialAdapter selectAdapterForRation(Ration ration) {
        // An empty list triggers a full rebuild, which needs a live Activity to produce any
        // adapter.
        if (adaptersList.size() == 0)
            updateConfiguration();

        for (InterstitialAdapter adapter : adaptersList) {
            AdapterLog.d(TAG, "selectAdapterForRation. Found: " + adapter.getType());
            // Returns the first adapter of that type. It gives null when none was built for the
            // type, for example when type 22 is not allowed.
            if (adapter.getType() == ration.type) {
                return adapter;
            }
        }
        return null;
    }

    public void renewMutePeriod() {
        // Starts a new mute window measured from now.
        lastShowTime = System.currentTimeMillis();
    }

    public void pause() {
        mHandler.pause();
        AdapterLog.d(TAG, "pause()");
    }

    public void resume() {
        // Without a live Activity the handler stays paused until setActivity resumes it.
        if (_activity != null && _activity.get() != null) {
            mHandler.resume();
            AdapterLog.d(TAG, "resume()");
        }  else {
            AdapterLog.d(TAG, "resume() postponed until activity is set");
        }
    }

    public AdWhirlManager getAdWhirlManager() {
        return adWhirlManager;
    }

    public interface OnAdClosed {
        void reportAdClosed();
    }

    public interface OnAdShown {
        void onInterstitialAdShown();
    }
}
