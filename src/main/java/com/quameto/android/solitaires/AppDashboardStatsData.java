package com.quameto.android.solitaires;

import androidx.annotation.Keep;

/**
 * Short statistics one app hands to its sister apps as Gson JSON through
 * AppDashboardStatsDataProvider. The field names are the wire format.
 */
@Keep
public class AppDashboardStatsData {
    public int totalPlayed;
    public int totalSolved;
    /**
     * Integer.MIN_VALUE when there is no rating.
     */
    public int rating;
    /**
     * Sign of the last rating change: -1, 0 or 1.
     */
    public int ratingTrend;
    /**
     * Set on the requesting side: 0 not installed, 1 installed, 2 statistics received.
     */
    public int appState;
}
