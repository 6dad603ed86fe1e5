package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.Objects;

/** Stand-in for Play Games' Games entry point (v1 API): the games scope and the clients, which serve a signed-in account only. */
public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope(Scopes.GAMES_LITE);

    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        Objects.requireNonNull(account, "account");
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        Objects.requireNonNull(account, "account");
        return new LeaderboardsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account) {
        Objects.requireNonNull(account, "account");
        return new SnapshotsClient();
    }
}
