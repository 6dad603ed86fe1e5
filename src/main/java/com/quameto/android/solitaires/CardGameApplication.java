/*
 * Process-wide hub that the rest of the app reaches through static getters. onCreate stores the
 * application context, the Application instance and a LocalBroadcastManager. The heavier globals
 * (ad manager, app config, interstitial manager and statistics) and the default preferences live
 * in two enum singletons that the JVM builds on first access, so onCreate must have run before
 * they are touched. The class also keeps a synchronized bitmask of modified-state flags and an
 * OnlineWorker queue that holds tasks until the device is online and then runs them on a
 * background thread.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.talsaVik.UserPurchasesState;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayDeque;

public class CardGameApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    @SuppressLint("StaticFieldLeak")
    private static CardGameApplication app;
    private FirebaseAnalytics mFirebaseAnalytics;
    private static LocalBroadcastManager lbm;
    /**
     * Set only as the last step of SolitaireLazyGlobals construction.
     */
    private static boolean isFullyInitialized = false;
    public static boolean isSignedIn;

    public static boolean isDemoAvailable()
    {
        return false;
    }

    private static final StateMask modifiedStateMask = new StateMask();

    public static SolitaireStat getSolitaireStat() {
        return SolitaireLazyGlobals.g.solitaireStat;
    }

    /**
     * The flag is checked before SolitaireLazyGlobals.g is touched, so this getter returns null
     * until the globals are built and never forces their construction.
     */
    public static InterstitialAdManager getInterstitialAdManager() {
        return isFullyInitialized ? SolitaireLazyGlobals.g.interstitialAdManager : null;
    }

    /**
     * Touching g runs the enum constructor if it has not run yet, and that constructor reads the
     * static context and app; setContext then only records or corrects the context.
     */
    public static void ensureGlobalsInitialized(Context context){
        SolitaireLazyGlobals.g.setContext(context);
    }

    public static Context getAppContext() {
        return context;
    }

    public static SolitairePreferences getAppPrefs() {
        return SolitaireLazyPrefs.p.appPrefs;
    }

    public static SharedPreferences.Editor getAppPrefsEditor() {
        return SolitaireLazyPrefs.p.appPrefsEditor;
    }

    public static LocalBroadcastManager getLbm() {
        return lbm;
    }

    public static AdWhirlManager getAdWhirlManager() {
        return SolitaireLazyGlobals.g.adWhirlManager;
    }

    public static CardAppConfig getAppConfig() {
        return SolitaireLazyGlobals.g.appConfig;
    }

    /**
     * Creates the analytics instance on first call only when the restriction flag is off and Play
     * services were found; otherwise it returns null every time, so callers must check for null.
     * The field is assigned before setUserProperties runs, so that method's own calls here return
     * at once instead of recursing, and synchronized is reentrant, so those nested calls do not
     * block.
     */
    public synchronized FirebaseAnalytics getFireBaseAnalytics()
    {
        if (mFirebaseAnalytics == null)
        {
            if (!D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS)
            {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                setUserProperties();
            }
        }
        return mFirebaseAnalytics;
    }

    /**
     * Uses the device id as the crash user id, turns collection on, and sends any reports cached
     * while it was off.
     */
    public static void enableCrashlytics()
    {
        final Context context = getAppContext();

        final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setUserId(DeviceInfoUtils.getDeviceId(context));
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        firebaseCrashlytics.sendUnsentReports();
    }
    private void setUserProperties()
    {
        // A value of -1 marks demo progress that was never stored; it is sent as a string because
        // user properties take strings.
        int tourCompleted = getAppPrefs().getInt("demo_progress",-1);
        getFireBaseAnalytics().setUserProperty("tour_completed", String.valueOf(tourCompleted));
        getFireBaseAnalytics().setUserProperty("startup_design_selected", getAppPrefs().getString("legacyStartupV4", "-1"));
    }

    private void checkAppReplacingState() {
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();
        // context, app and lbm must be assigned before anything touches the lazy enums or
        // CardAppConfig, since their constructors read these statics.
        Context applicationContext = getApplicationContext();
        CardGameApplication.context = applicationContext;
        app = this;
        lbm = LocalBroadcastManager.getInstance(applicationContext);
        checkAppReplacingState();
        try {
            // Loads AsyncTask's class, and so runs its static initializer, on the main thread that
            // executes onCreate; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
            // ignored
        }
        turnOffExtraLogging();
    }

    /**
     * ORs bits in without clearing others: for example, value 0b0010 after
     * setModifiedState(0b0100) becomes 0b0110.
     */
    static void setModifiedState(int mask){
        synchronized (modifiedStateMask) {
            modifiedStateMask.value |= mask;
        }
    }

    static int getModifiedState(int mask) {
        return modifiedStateMask.value & mask;
    }

    /**
     * Tests and clears the masked bits under one lock, so when two callers consume the same bit
     * only one sees true. Example: for value 0b0110, consumeModifiedState(0b0010) returns true and
     * leaves 0b0100, and a second call returns false.
     */
    static boolean consumeModifiedState(int mask) {
        synchronized (modifiedStateMask) {
            boolean result = (modifiedStateMask.value & mask) != 0;
            modifiedStateMask.value &= ~mask;
            return result;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trimming is skipped until the globals are fully built, so a memory callback never forces
        // their construction.
        if(getInterstitialAdManager() == null)
            return;
        try {
            // Higher levels mean more memory pressure. At TRIM_MEMORY_COMPLETE or above the
            // manager gets destroy(true), from TRIM_MEMORY_MODERATE up to that level it gets
            // destroy(false), and lower levels do nothing. Failures are reported as non-fatal.
            if (level >= TRIM_MEMORY_COMPLETE) {
                getInterstitialAdManager().destroy(true);
            } else if (level >= TRIM_MEMORY_MODERATE) {
                getInterstitialAdManager().destroy(false);
            }
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
        }

    }

    /**
     * Built on the first getAppPrefs or getAppPrefsEditor call from the static context, so
     * onCreate must run first. appPrefsEditor is a single Editor shared by every caller, so edits
     * from different callers collect in one pending batch until someone commits or applies it.
     */
    private enum SolitaireLazyPrefs{
        p; // lazy initialization of default prefs

        public final SolitairePreferences appPrefs = new SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(context));
        public final SharedPreferences.Editor appPrefsEditor = appPrefs.getRawPrefs().edit();
    }

    public static class SolitairePreferences{
        final SharedPreferences prefs;

        SolitairePreferences(SharedPreferences prefs){
            this.prefs = prefs;
        }

        /**
         * Falls back to defValue when the lookup yields null, so a non-null defValue always gives
         * a non-null result.
         */
        public String getString(String key, String defValue){
            String v = prefs.getString(key, defValue);
            return v != null ? v : defValue;
        }

        public int getInt(String key, int defValue){
            return prefs.getInt(key, defValue);
        }

        public long getLong(String key, long defValue){
            return prefs.getLong(key, defValue);
        }

        public boolean getBoolean(String key, boolean defValue){
            return prefs.getBoolean(key, defValue);
        }

        public boolean contains(String key){
            return prefs.contains(key);
        }

        public SharedPreferences getRawPrefs() {
            return prefs;
        }
    }

    static final class StateMask{
        public int value = 0;
    }

    /**
     * The JVM builds g once, on first access and under class-initialization locking, so the
     * constructor runs only once even when threads race. If the constructor throws, the enum stays
     * unusable for the rest of the process.
     */
    private enum SolitaireLazyGlobals {
        g;

        public final CardAppConfig appConfig;
        public final AdWhirlManager adWhirlManager;
        public final InterstitialAdManager interstitialAdManager;
        public final SolitaireStat solitaireStat;

        SolitaireLazyGlobals()
        {
            // Play services availability is written to both D flags first, because later steps
            // read them, including the purchase-state check below and getFireBaseAnalytics.
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            D.GOOGLE_IAP = D.GOOGLE_GMS = (googleAPI.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);

            // Analytics and crash collection start disabled; getFireBaseAnalytics and
            // enableCrashlytics turn them on later.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.setAnalyticsCollectionEnabled(false);

            final FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.setCrashlyticsCollectionEnabled(false);

            // The ad manager is built before CardAppConfig, and loadDefaultValues runs before
            // start(), so the ad library's preferences already hold the seeded config when it
            // starts. Nothing called from this constructor may use getAdWhirlManager or
            // getAppConfig, because reading g during its own construction yields null.
            adWhirlManager = new AdWhirlManager(context, app.getString(R.string.adwhirlApplicationId));
            appConfig = new CardAppConfig();
            appConfig.loadDefaultValues();

            AudienceNetworkAds.initialize(app);
            adWhirlManager.start();
            ConsentRequestActivity.updatePrivacyConsentFlags();


            solitaireStat = new SolitaireStat(app);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            if (D.GOOGLE_IAP || D.GOOGLE_GMS) {

                UserPurchasesState.getInstance();

            }
            interstitialAdManager = InterstitialAdManager.getInstance(adWhirlManager, "Interstitial", context);
            interstitialAdManager.pause();

            // Set only after the interstitial manager exists, which makes it visible to
            // getInterstitialAdManager.
            isFullyInitialized = true;

        }

        /**
         * Records the first context it is given. A later, different context is reported as
         * non-fatal and replaces the stored one when checkAndReportIf returns true.
         */
        public void setContext(Context context){
            if(CardGameApplication.context == null) {
                CardGameApplication.context = context;
            } else if(AdWhirlUtil.NonFatalError.checkAndReportIf(CardGameApplication.context != context, "Unexpected contexts mismatch")){
                CardGameApplication.context = context;
            }
        }
    }

    private void turnOffExtraLogging()
    {
    }

    /**
     * Enum, which abstracts the online state
     *
     */

    public enum OnlineWorker
    {
        onlineWorker;

        /**
         * Read and written only while locked on networkChangeReceiver, so the receiver is
         * registered at most once at a time.
         */
        private boolean listenerRegistered;

        private final ArrayDeque<Runnable> postponedTasks = new ArrayDeque<Runnable>();
        /**
         * Connectivity broadcasts can arrive while the device is still offline; only a positive
         * online check unregisters the receiver and restarts draining.
         */
        private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(DeviceInfoUtils.isOnline())
                {
                    unregisterOnlineListener();
                    executePostponedTasksAsync();
                }
            }
        };

        private void registerOnlineListener()
        {
            synchronized(networkChangeReceiver)
            {
                if(listenerRegistered)
                    return;

                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                getAppContext().registerReceiver(networkChangeReceiver, filter);
                listenerRegistered = true;
            }
        }

        private void unregisterOnlineListener()
        {
            synchronized(networkChangeReceiver)
            {
                if(!listenerRegistered)
                    return;
                getAppContext().unregisterReceiver(networkChangeReceiver);
                listenerRegistered = false;
            }
        }

        /**
         * Runs the task on the calling thread when online; otherwise it registers the connectivity
         * receiver and returns false so the caller can re-queue the task.
         */
        private boolean executeIfOnline(Runnable runnable)
        {
            if(DeviceInfoUtils.isOnline())
            {
                runnable.run();
                return true;
            }
            registerOnlineListener();
            return false;
        }

        public void postponeTask(Runnable runnable)
        {
            postponeTask(runnable, false);
        }

        /**
         * A task equal to one already queued is dropped, so the same Runnable object queued twice
         * runs once. toFront puts a task ahead of earlier ones. Queuing does not start execution;
         * executePostponedTasksAsync must be called for that.
         */
        public void postponeTask(Runnable runnable, boolean toFront)
        {
            synchronized(postponedTasks)
            {
                if(!postponedTasks.contains(runnable))
                {
                    if(toFront)
                        postponedTasks.addFirst(runnable);
                    else
                        postponedTasks.add(runnable);
                }
            }
        }

        /**
         * Drains the queue in order on a new thread named Solitaire.PostponedTasks. A task polled
         * while the device is offline goes back to the front, keeping its place, and the
         * connectivity receiver later restarts draining. A task that throws has already been
         * polled, so it is lost and the thread ends, leaving the remaining tasks queued.
         */
        public void executePostponedTasksAsync()
        {
            new Thread(() -> {
                Runnable runnable;
                do
                {
                    synchronized(postponedTasks)
                    {
                        // Polling under the lock but running the task outside it lets postponeTask
                        // add tasks while one is running.
                        runnable = postponedTasks.poll();
                    }
                    if(runnable == null)
                        return;

                }while(executeIfOnline(runnable));
                postponeTask(runnable, true);

            }, "Solitaire.PostponedTasks").start();
        }

    }
}
