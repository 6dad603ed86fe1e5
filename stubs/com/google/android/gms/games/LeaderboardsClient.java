package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Play Games' LeaderboardsClient: keeps submitted scores per leaderboard id in memory and gives an Intent for the leaderboards screen. */
public class LeaderboardsClient {
    /** Action of the Intent getAllLeaderboardsIntent() gives. */
    public static final String ACTION_SHOW_ALL_LEADERBOARDS = "com.google.android.gms.games.SHOW_ALL_LEADERBOARDS";

    private static final Map<String, List<Long>> submittedScores = new LinkedHashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ALL_LEADERBOARDS));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (submittedScores) {
            submittedScores.computeIfAbsent(leaderboardId, k -> new ArrayList<>()).add(score);
        }
    }

    /** Scores submitted so far, per leaderboard id, in order of submission (the live map). */
    public static Map<String, List<Long>> getSubmittedScores() {
        return submittedScores;
    }
}
