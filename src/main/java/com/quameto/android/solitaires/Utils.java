/*
 * Static helpers shared by the game screens: turning a drawable into a bitmap, a
 * gzip-then-URL-safe-Base64 round trip, building a `key=value&` string that reports bad pairs,
 * deleting or unpacking files in the app's private files directory, small device and intent
 * helpers, an installer-based suffix, and a debug log of window metrics. Several helpers reach
 * `CardGameApplication.getAppContext()`, so they depend on that application context already being
 * available. `gzipThenEncodeBase64` and `decodeBase64ThenUngzip` are inverses that rely on the
 * same Base64 flags. The nested error class turns a throwable into a localized toast.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    /**
     * Returns the drawable's own backing bitmap when it has one, so no new bitmap is made in that
     * case. Otherwise it renders the drawable into a new ARGB_8888 bitmap of its intrinsic size.
     */
    @NonNull
    static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // If the drawable has no intrinsic size, fall back to a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Stretches the drawable over the whole bitmap; with the 1x1 fallback it is squeezed into
        // a single pixel. This call replaces any bounds the caller had set on the drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Inverse of `gzipBytes`, using the compressed length as the read buffer size. Input without a
     * gzip header fails with an IOException. An empty array fails earlier with
     * IllegalArgumentException, because the buffer size would be zero.
     */
    @NonNull
    private static byte[] ungzipBytes(@NonNull byte[] bytes) throws IOException {
        try (GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(bytes), bytes.length)) {
            return AdWhirlUtil.streamToByteArray(stream);
        }
    }

    /**
     * Uses the input length as the deflater buffer size, so an empty array throws
     * IllegalArgumentException here.
     */
    @NonNull
    private static byte[] gzipBytes(@NonNull byte[] bytes) throws IOException {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            try (GZIPOutputStream stream = new GZIPOutputStream(outputStream, bytes.length)) {
                stream.write(bytes);
                // `finish()` writes the gzip trailer before the buffer is read. The return value
                // is computed before the streams close, so without this the trailer would be
                // missing from the result.
                stream.finish();
                return outputStream.toByteArray();
            }
        }
    }


    /**
     * Compresses data with gzip and encodes it as URL-safe Base64 without line wraps.
     *
     * @param input - original data array
     * @return compressed Base64-encoded string
     * @throws IOException if compression fails
     */
    @NonNull
    static String gzipThenEncodeBase64(@NonNull byte[] input) throws IOException {
        // URL_SAFE swaps `+` and `/` for `-` and `_`, and NO_WRAP drops newlines, so the result
        // can sit in a URL query value. The decoder must use the same URL_SAFE flag.
        return Base64.encodeToString(gzipBytes(input), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Decodes URL-safe Base64 and un-gzips the result.
     *
     * @param input - Base64-encoded compressed data
     * @return original data array
     * @throws IOException if decompression fails
     */
    @NonNull
    static byte[] decodeBase64ThenUngzip(@NonNull String input) throws IOException {
        // A malformed Base64 string throws IllegalArgumentException from the decode step, before
        // any IOException can arise.
        return ungzipBytes(Base64.decode(input, Base64.URL_SAFE));
    }

    /**
     * Joins pairs as `key=value` with `&`, URL-encoding only the values; keys are appended as
     * given. Pairs with a null key or value are dropped, and the whole list is then reported once.
     * Example: `("a","x y")`, `("b",null)`, `("c","1")` gives `a=x+y&c=1` and reports `a=x y;
     * b=NULL; c=1; `.
     */
    @NonNull
    static String pairsToString(@NonNull List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        boolean hasNulls = false;
        for (Pair<String, String> pair : params) {
            if (pair.second == null || pair.first == null) {
                hasNulls = true;
                continue;
            }
            // The flag tracks whether any pair has been written yet, so dropped pairs at the start
            // never leave a leading `&`.
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(pair.first);
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }
        if (hasNulls) {
            StringBuilder sb = new StringBuilder(128);
            for (Pair<String, String> pair : params) {
                sb.append(pair.first == null ? "NULL" : pair.first);
                sb.append("=");
                sb.append(pair.second == null ? "NULL" : pair.second);
                sb.append("; ");
            }
            AdWhirlUtil.NonFatalError.collectReport("pairsToString failed",
                    new IllegalArgumentException("List of pairs: " + sb));
        }
        return result.toString();
    }

    /**
     * Catches every Throwable and ignores the result of `delete()`, so a failed deletion leaves no
     * trace.
     */
    public static void deleteExistentFileSilently(File f) {
        try {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Each name is resolved inside the app's private files directory through `getFileStreamPath`.
     */
    public static void deleteSilently(String... filenames) {
        for (String filename : filenames) {
            deleteSilently(CardGameApplication.getAppContext().getFileStreamPath(filename));
        }
    }

    /**
     * A null or empty array returns at once, and files that do not exist are skipped. A null
     * element would throw at `exists()`.
     */
    public static void deleteSilently(File... files) {
        if (files == null || files.length == 0)
            return;
        for (File f : files) {
            if (f.exists())
                deleteExistentFileSilently(f);
        }
    }

    /**
     * `matches()` requires the pattern to cover the whole name: for example `save_\d+\.dat`
     * deletes `save_3.dat` but not `old_save_3.dat`. Only direct children of the files directory
     * are listed. If listing fails, `listFiles` returns null, which `deleteSilently` ignores. A
     * bad pattern throws PatternSyntaxException.
     */
    public static void deleteFilesByMatch(String regex) {
        final Pattern pattern = Pattern.compile(regex);
        FilenameFilter filter = (dir, name) -> pattern.matcher(name).matches();
        deleteSilently(CardGameApplication.getAppContext().getFilesDir().listFiles(filter));
    }

    /**
     * Writes each entry into the private files directory under its entry name. The
     * try-with-resources also closes the caller's stream.
     */
    public static void saveUnzippedFilesFromStream(InputStream is) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(is)) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filename = zipEntry.getName();

                // Skipping with `continue` before `closeEntry` is enough, because `getNextEntry`
                // skips the unread rest of the current entry.
                if (filename.startsWith("__")) {
                    // skip entries whose names start with "__"
                    continue;
                }

                AdWhirlUtil.streamToFile(zipInputStream,
                        CardGameApplication.getAppContext().getFileStreamPath(filename));
                zipInputStream.closeEntry();
            }
        }
    }


    /**
     * Only finger or stylus screens count; a no-touch or undefined setting yields false.
     */
    static boolean isDeviceHasTouch(@NonNull Activity a) {
        Configuration conf = a.getResources().getConfiguration();
        return conf.touchscreen == Configuration.TOUCHSCREEN_FINGER || conf.touchscreen == Configuration.TOUCHSCREEN_STYLUS;
    }

    /**
     * On API 24 and later the legacy mode keeps the same parsing as the single-argument call used
     * on older versions.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtmlCompat(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Any failure to start the market intent, such as no app handling its scheme, falls back to
     * opening `fallbackUrl` with `safe` set. That final attempt therefore ends in a toast, not an
     * exception, and it carries none of these flags.
     */
    public static void openMarketWithAlternativeUrl(Activity activity, String marketUrl, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            startExternalIntentByUrl(activity, fallbackUrl, true);
        }
    }

    /**
     * With `safe` false the error propagates to the caller; with `safe` true the user sees the
     * `noApplication` toast instead. The rethrow needs no throws clause, since the try block can
     * throw only unchecked exceptions.
     */
    public static void startExternalIntentByUrl(Activity activity, String url, boolean safe) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            if (!safe) {
                throw t;
            }
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.noApplication);
        }
    }

    /**
     * Three exact installer package names and one prefix map to four dotted suffixes. Any other
     * installer, or none recorded (for example a sideloaded install), yields an empty string.
     * Because the prefix branch uses `startsWith`, every installer name beginning with it gets the
     * same suffix.
     */
    @NonNull
    public static String getStoreName() {
        Context context = CardGameApplication.getAppContext();
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        if (installer == null) {
            return "";
        }
        if ("com.android.vending".equals(installer)) {
            return ".gplay";
        }
        if (installer.startsWith("com.amazon")) {
            return ".amzn";
        }
        if ("com.huawei.appmarket".equals(installer)) {
            return ".huaw";
        }
        if ("com.sec.android.app.samsungapps".equals(installer)) {
            return ".smng";
        }
        return "";
    }

    /**
     * Logs the size the caller received next to the resource display metrics and the default
     * display metrics, so mismatches between the three can be compared in one debug line.
     */
    public static void dumpWindowMetrics(Context context, int width, int height, String who) {
        DisplayMetrics defaultMetrics = new DisplayMetrics();
        DisplayMetrics cm = context.getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(defaultMetrics);
        Log.d("::DEBUG-METRICS::", who +
                ": got [" + width + "x" + height + "], " +
                "Context: (" + cm.widthPixels + "x" + cm.heightPixels + ", scale " + cm.density + "), " +
                "Display: (" + defaultMetrics.widthPixels + "x" + defaultMetrics.heightPixels +
                ", scale " + defaultMetrics.density + ")");
    }

    /**
     * Builds a message starting with the localized `error` string and shows it as a long toast.
     */
    public static class SolitaireNonFatalError {

        static void toastThrowable(@NonNull Throwable error, @Nullable String msg) {
            Context appContext = CardGameApplication.getAppContext();
            StringBuilder sb = new StringBuilder(64);
            sb.append(appContext.getText(R.string.error));
            // With a context message the text reads `<error> msg (detail)`, otherwise `<error>
            // detail`. For example, msg `Saving` and detail `disk full` gives `<error> Saving
            // (disk full)`. A null detail is appended as the text `null`.
            if (msg != null && !msg.isEmpty()) {
                sb.append(" ").append(msg).append(" (").append(error.getLocalizedMessage()).append(")");
            } else {
                sb.append(" ").append(error.getLocalizedMessage());
            }
            AdWhirlUtil.NonFatalError.showLongUIToast(sb.toString());
        }

        public static void toastThrowable(@NonNull Throwable error) {
            toastThrowable(error, null);
        }
    }

}
