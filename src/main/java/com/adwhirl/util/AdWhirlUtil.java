package com.adwhirl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.adapters.AdapterLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stream and HTTPS helpers, device queries and the non-fatal error reporting of the adwhirl code.
 */
public class AdWhirlUtil {
    private static final String TAG = "AdWhirlUtil";

    /**
     * Timeouts of the successive attempts, in ms.
     */
    private static final int[] ATTEMPT_TIMEOUTS = {5000, 10000, 20000};
    private static final int HTTP_TIMEOUT = 15000;

    private static String userAgent;
    private static Boolean isRunningTest;

    /**
     * One attempt with the given connect and read timeout. Returns null on success, or the
     * failure.
     */
    public interface TimeoutAttempt {
        Throwable run(int timeoutMs);
    }

    /**
     * Repeats the attempt with growing timeouts until it returns null or the timeouts run out.
     */
    public static void doWithProgressiveTimeoutAttempts(TimeoutAttempt attempt) {
        for (int timeout : ATTEMPT_TIMEOUTS) {
            if (attempt.run(timeout) == null) return;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String streamToString(InputStream is) throws IOException {
        try (InputStream in = is) {
            return new String(streamToByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the stream to its end. The stream is left open.
     */
    public static byte[] streamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toByteArray();
    }

    /**
     * Writes the rest of the stream to the file. The stream is left open, so a ZipInputStream can
     * go on to its next entry.
     */
    public static void streamToFile(InputStream is, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            copy(is, out);
        }
    }

    private static void copy(InputStream is, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * GET over HTTPS. Returns the body; a status other than 200 throws IOException.
     */
    public static String serverGet(String url, String accept) throws IOException {
        HttpsURLConnection con = openConnection(url);
        try {
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", accept);
            return readResponse(con);
        } finally {
            con.disconnect();
        }
    }

    /**
     * POSTs a JSON body over HTTPS. Returns the reply body; a status other than 200 throws
     * IOException.
     */
    public static String serverPost(String url, String body) throws IOException {
        HttpsURLConnection con = openConnection(url);
        try {
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setDoOutput(true);
            con.setUseCaches(false);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return readResponse(con);
        } finally {
            con.disconnect();
        }
    }

    private static HttpsURLConnection openConnection(String url) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        con.setConnectTimeout(HTTP_TIMEOUT);
        con.setReadTimeout(HTTP_TIMEOUT);
        con.setRequestProperty("User-Agent", getUserAgent());
        return con;
    }

    private static String readResponse(HttpsURLConnection con) throws IOException {
        final int responseCode = con.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Invalid HTTP status: " + responseCode);
        }
        return streamToString(con.getInputStream());
    }

    /**
     * "package/versionName (Android release; model)", built once.
     */
    public static synchronized String getUserAgent() {
        if (userAgent == null) {
            Context context = AdWhirlManager.getAppContext();
            String versionName = "?";
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Throwable t) {
                NonFatalError.collectReport(t);
            }
            userAgent = context.getPackageName() + "/" + versionName
                    + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return userAgent;
    }

    /**
     * True when an Espresso UI test drives the app.
     */
    public static synchronized boolean isRunningTest() {
        if (isRunningTest == null) {
            boolean found;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                found = true;
            } catch (ClassNotFoundException e) {
                found = false;
            }
            isRunningTest = found;
        }
        return isRunningTest;
    }

    /**
     * Audience Network serves ads only where the Facebook app is installed.
     */
    public static boolean isFacebookAllowed(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The API level the app targets.
     */
    public static int getCompat(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * The app's versionCode, or 0 if it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Throwable t) {
            NonFatalError.collectReport(t);
            return 0;
        }
    }

    /**
     * Android's navigation mode: 0 three buttons, 1 two buttons, 2 gestures. 0 where the setting
     * is absent.
     */
    public static int getNavigationMethod(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode", 0);
    }

    public static void showCriticalAlert(Activity activity, Throwable t) {
        showCriticalAlert(activity, t, TAG, t.toString());
    }

    /**
     * Logs the error and, if the activity is still usable, shows it in an alert on its UI thread.
     */
    public static void showCriticalAlert(final Activity activity, Throwable t, String tag, final String message) {
        AdapterLog.e(tag, message, t);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    /**
     * Non-fatal reports, logged and handed to Crashlytics.
     */
    public static class NonFatalError {

        public static void collectReport(String message, Throwable t) {
            AdapterLog.e(TAG, message, t);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(message);
            crashlytics.recordException(t);
        }

        public static void collectReport(Throwable t) {
            AdapterLog.e(TAG, "Non-fatal error", t);
            FirebaseCrashlytics.getInstance().recordException(t);
        }

        public static void collectReport(String message) {
            collectReport(new Exception(message));
        }

        /**
         * Reports when c is true. Returns c.
         */
        public static boolean checkAndReportIf(boolean c) {
            if (c) collectReport(new Exception("Unexpected condition"));
            return c;
        }

        public static boolean checkAndReportIf(boolean c, String message) {
            if (c) collectReport(new Exception(message));
            return c;
        }

        /**
         * Reports when c is false. Returns c.
         */
        public static boolean checkAndReportIfNot(boolean c) {
            if (!c) collectReport(new Exception("Expected condition failed"));
            return c;
        }

        public static void reportedNull() {
            collectReport(new NullPointerException("Unexpected null value"));
        }

        /**
         * Adds a line to the log sent with the next report.
         */
        public static void fabricLog(String key, String value) {
            FirebaseCrashlytics.getInstance().log(key + ": " + value);
        }

        public static void showLongUIToast(final int resId) {
            DeviceInfoUtils.getMainThreadHandler().post(() ->
                    Toast.makeText(AdWhirlManager.getAppContext(), resId, Toast.LENGTH_LONG).show());
        }

        public static void showLongUIToast(final String text) {
            DeviceInfoUtils.getMainThreadHandler().post(() ->
                    Toast.makeText(AdWhirlManager.getAppContext(), text, Toast.LENGTH_LONG).show());
        }
    }
}
