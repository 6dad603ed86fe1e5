package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Server-driven review requests. The stats server's win reply may ask for a review; user actions
 * and feedback are queued in app preferences ("reviews_pending") and posted to the reviews
 * server, and whatever fails to send stays queued for the next sendPendingStatus.
 */
public enum DrivenReviewsModel {
    drivenReviewsModel;

    private static final String REVIEWS_URL = "https://cardgames.example/reviews";

    private final Gson gson = new Gson();
    /**
     * Guarded by its own monitor.
     */
    private final ArrayList<status> pending = new ArrayList<>();

    @Keep
    static class status {
        String type;
        int action;
        String message;
        long time;
    }

    @Keep
    static class request {
        final String game = "queenie";
        final String platform = "android";
        final String device_id = DeviceInfoUtils.getDeviceId(CardGameApplication.getAppContext());
        final boolean dnt = D.GDPR_IGC_RESTRICTION;
        final int code_version = 1958;
        final List<status> statuses;

        request(List<status> statuses) {
            this.statuses = statuses;
        }
    }

    DrivenReviewsModel() {
        List<status> saved = gson.fromJson(CardGameApplication.getAppPrefs().getString("reviews_pending", null),
                new TypeToken<ArrayList<status>>() { }.getType());
        if (saved != null) pending.addAll(saved);
    }

    /**
     * True while a review request from the server is waiting to be shown.
     */
    public boolean getReviewRequestVisibility() {
        return CardGameApplication.getAppPrefs().getBoolean("reviewRequestVisible", false);
    }

    /**
     * The user's setting "queeniereviewRequestEnable", on by default.
     */
    public boolean isReviewRequestAllowed() {
        return CardGameApplication.getAppPrefs().getBoolean("queeniereviewRequestEnable", true);
    }

    /**
     * Reads "review_request" (boolean) from the win reply. A request is kept only while the user
     * allows them; a reply without the key changes nothing.
     */
    public void processReviewRequest(JSONObject winReply) {
        if (!winReply.has("review_request")) return;
        boolean requested = winReply.optBoolean("review_request", false);
        CardGameApplication.getAppPrefsEditor()
                .putBoolean("reviewRequestVisible", requested && isReviewRequestAllowed())
                .apply();
    }

    public void reportUserAction(Activity activity, int action) {
        status entry = new status();
        entry.type = "action";
        entry.action = action;
        queue(entry);
    }

    public void reportFeedback(Context context, String message) {
        status entry = new status();
        entry.type = "feedback";
        entry.message = message;
        queue(entry);
    }

    private void queue(status entry) {
        entry.time = System.currentTimeMillis();
        synchronized (pending) {
            pending.add(entry);
        }
        savePending();
        sendPendingStatus();
    }

    /**
     * Sends the queue on a worker thread once the device is online.
     */
    public void sendPendingStatus() {
        CardGameApplication.OnlineWorker.onlineWorker.postponeTask(sendRunnable);
        CardGameApplication.OnlineWorker.onlineWorker.executePostponedTasksAsync();
    }

    /**
     * Entries appended while the post runs are not in it and stay queued; only the entries posted
     * leave the queue.
     */
    private final Runnable sendRunnable = () -> {
        ArrayList<status> toSend;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            toSend = new ArrayList<>(pending);
        }
        try {
            AdWhirlUtil.serverPost(REVIEWS_URL, gson.toJson(new request(toSend)));
        } catch (IOException e) {
            // network or server failure: the queue stays for the next call
            return;
        } catch (Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("Reviews status not sent; kept for later", t);
            return;
        }
        synchronized (pending) {
            pending.removeAll(toSend);
        }
        savePending();
    };

    private void savePending() {
        String pendingString;
        synchronized (pending) {
            pendingString = gson.toJson(pending);
        }
        CardGameApplication.getAppPrefsEditor().putString("reviews_pending", pendingString).apply();
    }
}
