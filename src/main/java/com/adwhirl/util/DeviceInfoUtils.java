/*
 * Provides device helpers: a random per-install ID kept in private shared preferences, main-thread
 * dispatch and checks built on the main Looper, and a network probe. The ID method reads the
 * stored value first and creates one only when none exists. The thread helpers share one Handler
 * bound to the main Looper.
 */
package com.adwhirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.adwhirl.AdWhirlManager;

import java.util.UUID;

public class DeviceInfoUtils {

    /**
     * The first call stores a random UUID with apply(), which updates the in-memory preferences at
     * once and writes to disk later, so every later call returns the same ID. The class-level lock
     * keeps two first-time callers from each creating a different ID.
     */
    public static synchronized String getDeviceId(final Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        String id = pref.getString("PREF_UNIQUE_ID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("PREF_UNIQUE_ID", id).apply();
        }
        return id;
    }

    private static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /**
     * On the main thread r runs inline, before this method returns. From any other thread it is
     * queued behind messages already pending on the main Looper.
     */
    public static void executeOnMainLoop(final Runnable r) {
        if (isUIThread()) {
            r.run();
        } else {
            mainThreadHandler.post(r);
        }
    }

    public static boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertUIThread() {
        if (!isUIThread())
            throw new IllegalThreadStateException("Thread assertion failed: UI thread expected");
    }

    /**
     * The active network is checked first, then Wi-Fi and mobile one at a time. Any Throwable is
     * reported as non-fatal and counts as offline.
     */
    public static boolean isOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) AdWhirlManager.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
        }
        return false;
    }
}
