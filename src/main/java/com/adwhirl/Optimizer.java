/*
 * Sends ad events for the interstitial placement to a remote endpoint and passes the reply to a
 * listener. send starts one thread per event. On that thread, connect builds a JSON body with app
 * and device identifiers plus the event, posts it, parses the reply as JSON, and calls the
 * listener. The listener must be set before the first send, since connect calls it
 * unconditionally.
 */
package com.adwhirl;

import android.content.Context;

import com.adwhirl.adapters.AdapterLog;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

class Optimizer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Format 2 matches the format AdPlacementInfo uses for its hint preference key.
     */
    private final int formatId = 2;
    private final String placementName = "Interstitial";
    private final int compat;
    private final int versionCode;
    private String did;

    private OnReadyListener mOnReadyListener;

    Optimizer(Context context) {
        this.compat = AdWhirlUtil.getCompat(context);
        this.versionCode = AdWhirlUtil.getVersion(context);
        this.did = DeviceInfoUtils.getDeviceId(context);
        AdapterLog.d("Optimizer", String.format(Locale.US, "Creating instance Optimizer: aid = %s, versionCode = %s, compat = %s, did = %s, formatId = %d",
                    AdWhirlManager.getAdWhirlKey(), versionCode, compat, did, formatId));
    }

    /**
     * Returns at once. Each call has its own thread, so replies may arrive in any order.
     */
    void send(final int event, final int type) {
        String message = String.format(Locale.US, "Sending report for Optimizer: event = %d, providerId = %d, formatId = %d", event, type, formatId);
        AdapterLog.d("Optimizer", message);
        try {
            new Thread("Solitaire.OptimizerConnect") {
                @Override
                public void run() {
                    connect(event, type);
                }
            }.start();
        } catch (final Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport(t);
        }
    }

    private void connect(int event, int type) {
        // The body has the shape {"versionCode", "aid", "compat", "did", "Event":
        // {"placementName": "Interstitial", "formatId": 2, "providerId": type, "event": event}}.
        JSONObject params = new JSONObject();
        try {
            params.put("versionCode", versionCode);
            params.put("aid", AdWhirlManager.getAdWhirlKey());
            params.put("compat", compat);
            params.put("did", did);

            JSONObject jEvent = new JSONObject();
            jEvent.put("placementName", placementName);
            jEvent.put("formatId", formatId);
            jEvent.put("providerId", type);
            jEvent.put("event", event);

            params.put("Event", jEvent);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Error creating JSON string", e);
            // A null result tells the listener there is no reply. InterstitialAdManager ignores
            // null.
            mOnReadyListener.onReady(null);
            return;
        }
        try {
            String reply = AdWhirlUtil.serverPost("https://optimizer.example/gethint.php", params.toString());
            // A reply that is not a JSON object throws JSONException, an Exception, so no hint is
            // delivered.
            mOnReadyListener.onReady(new JSONObject(reply));
        } catch (Exception e) {
            // exceptions are ignored silently
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Optimizer failed", t);
        }
    }

    void setOnReadyListener(OnReadyListener onReadyListener) {
        mOnReadyListener = onReadyListener;
    }

    public interface OnReadyListener {
        void onReady(JSONObject jObj);
    }
}
