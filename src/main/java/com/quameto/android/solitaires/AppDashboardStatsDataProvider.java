/*
 * Exposes the game's play statistics as JSON through a content provider query. The query answers
 * only when the first URI path segment is a fixed request marker and the second is a fixed
 * identifier; it then returns a one-row, one-column cursor. prepareJsonString reads the counters
 * from shared preferences and serialises them with Gson. Every other provider operation does
 * nothing.
 */
package com.quameto.android.solitaires;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

/** Поставщик данных статистики для AppDashboard в формате Json.
 * */
@Keep
public class AppDashboardStatsDataProvider extends ContentProvider {
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Context context = getContext();
        if( context == null )
            return null;

        SharedPreferences sp = context.getSharedPreferences(
                "com.quameto.android.solitaire.queenie_preferences",
                Context.MODE_PRIVATE);

        if( sp == null )
            return null;

        // Expects at least one path segment, and at least two for the identifier check; with
        // fewer, get() throws IndexOutOfBoundsException.
        String segment0 = uri.getPathSegments().get(0);
        if ("com.quameto.android.intercom.request".equals(segment0)) {

            if ("{9d393025-a0c2-4be8-85fa-9690f8f503ec}".equals(uri.getPathSegments().get(1))) {
                // The single column is named after the first path segment.
                MatrixCursor answer = new MatrixCursor(new String[]{segment0});
                answer.newRow().add(prepareJsonString(sp));
                return answer;
            }
        }

        return null;
    }

    private String prepareJsonString(SharedPreferences sp) {
        Gson gson = new Gson();

        AppDashboardStatsData data = new AppDashboardStatsData();

        // Rating data is treated as enabled unless the preference is explicitly false.
        boolean scoreLoopNotEnabled = !sp.getBoolean("scoreLoopEnabled", true);

        int won = sp.getInt ("queenieWon", -1);
        int played = sp.getInt("queeniePlayed", 0);
        // When disabled, the rating is Integer.MIN_VALUE and the trend is 0.
        int rating = scoreLoopNotEnabled ? Integer.MIN_VALUE : sp.getInt ("rating", Integer.MIN_VALUE);
        int ratingDelta = scoreLoopNotEnabled ? 0 :sp.getInt ("ratingDelta", 0);

        // Сыгранных не меньше, чем выигранных
        played = Math.max (played - 1, won);

        data.totalPlayed = played;
        data.totalSolved = won;
        data.rating = rating;
        data.ratingTrend = ratingDelta;

        return gson.toJson(data);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {return null;}

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {return null;}

    /**
     * Returns true with nothing to set up; preferences are read on each query.
     */
    @Override
    public boolean onCreate() {return true;}

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {return 0;}

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {return 0;}
}
