package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for Play Games' AchievementsClient: keeps unlocked achievement ids in memory and gives an Intent for the achievements screen. */
public class AchievementsClient {
    /** Action of the Intent getAchievementsIntent() gives. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Set<String> unlocked = new LinkedHashSet<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        synchronized (unlocked) {
            unlocked.add(id);
        }
    }

    /** The achievement ids unlocked so far, in order of first unlock (the live set). */
    public static Set<String> getUnlocked() {
        return unlocked;
    }
}
