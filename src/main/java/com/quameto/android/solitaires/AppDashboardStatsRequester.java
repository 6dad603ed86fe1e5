/*
 * Asks other installed packages for dashboard statistics through their content providers and
 * reports each outcome to one shared listener. sendRequest runs at most once per ten seconds and
 * first reports each package with state 1 (installed) or 0 (not installed). For installed packages
 * it then queries a content URI and passes the first column of the first row to proceedStat.
 * proceedStat parses that text as JSON and reports it again with state 2. The listener and the
 * throttle time are static, so every instance shares them.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.adwhirl.util.AdWhirlUtil;
import com.google.gson.Gson;

public class AppDashboardStatsRequester {

    interface OnStatReceivedListener {
        public void onStatReceived(String packageName, AppDashboardStatsData data);
    }

    /**
     * Because this is static, the listener set last on any instance receives reports from all
     * instances.
     */
    static OnStatReceivedListener mListener;
    public void setStatReceivedListener(OnStatReceivedListener listener) {
        mListener = listener;
    }

    public Uri getContentUri(String packageName, String Id, String statRequestID) {
        return Uri.parse("content://" + packageName)
                .buildUpon()
                .appendPath(Id)
                .appendPath(statRequestID)
                .build();
    }

    /**
     * Time of the last accepted call, shared across instances; it starts at 0, so the first call
     * passes the throttle.
     */
    static long statRequestTime;
	public void sendRequest(Context context, String ... parallelPackagesNames) {
		long curTime = System.currentTimeMillis();
		// Calls within 10000 ms of the last accepted one return without reporting anything, e.g. a
		// call at 15000 after one accepted at 8000 is dropped.
		if (curTime - statRequestTime < 10000) {
            return;
        }
		statRequestTime = curTime;
		for (String packageName : parallelPackagesNames) {
            AppDashboardStatsData statData = new AppDashboardStatsData();
            // 1 - installed, 0 - not installed
            statData.appState = isPackageInstalled(packageName) ? 1 : 0;
            if (mListener != null) {
                mListener.onStatReceived(packageName, statData);
            }
			// Packages that are not installed get only the state-0 report and are never queried.
			if (statData.appState == 0) {
				continue;
			}

            Uri uri = getContentUri(packageName, "com.quameto.android.intercom.request",
                    "{9d393025-a0c2-4be8-85fa-9690f8f503ec}");
			Cursor cursor = context.getContentResolver()
					.query(uri, null, null, null, null);
            if (cursor == null) {
                // not implemented on parallel application side
                continue;
            }
			String message = "";
			if (cursor.moveToFirst()) {
				message = cursor.getString(0);
			}
			cursor.close();
			// An empty cursor leaves message empty, so that package gets no second report.
			if (message.isEmpty()) {
                continue;
            } else {
				proceedStat(packageName, message);
			}
		}
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = CardGameApplication.getAppContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    Gson gson;
    private void proceedStat(String packageName, String messageJSON) {
        // The Gson instance is created on the first parse and reused after that.
        if (gson == null) {
            gson = new Gson();
        }
        try {
            AppDashboardStatsData statData = gson.fromJson(messageJSON, AppDashboardStatsData.class);
            // 2 - installed and statistics received
            statData.appState = 2;
            if (mListener != null) {
                mListener.onStatReceived(packageName, statData);
            }
        }
        catch (Exception e) {
            // Any exception, including one from setting appState on a null parse result, is
            // reported as non-fatal, and no state-2 report is sent.
            AdWhirlUtil.NonFatalError.collectReport("AppShortStat JSON error", e);
        }
    }

}
