/*
 * Keeps high scores and play counts in a Google Play Games saved-game snapshot, holding them as
 * JSON under a "HiScores" key. loadFromSnapshotAsyncThen opens the named snapshot, keeps it in a
 * static field and parses its bytes into gameJSON. syncHiScores merges those values with the
 * device preferences, and writeSnapshot serialises gameJSON back into the kept snapshot and
 * commits it. A write therefore needs a completed load first, and every public step does nothing
 * unless CardGameApplication.isSignedIn is true.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGame {

  /**
   * Parsed snapshot contents; null until a non-empty snapshot is loaded or syncHiScores creates
   * it.
   */
  private JSONObject gameJSON;
  private final String TAG = "SaveGame";
  private String mCurrentSaveName;
  /**
   * Static snapshot shared between the load callback and writeSnapshot; it stays null until an
   * open succeeds.
   */
  private static Snapshot snapshot;
    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static SaveGame S_mInstance = null;
    public static SaveGame getInstance() {
        if(S_mInstance == null)
            S_mInstance = new SaveGame();
        return S_mInstance ;
    }
    private byte[] mSaveGameData;

  /**
   * Each entry is a JSON key inside "HiScores"; the preference key is the same name prefixed with
   * "queenie".
   */
  private final String gameTypes[] =  {
            "HiScoreVegasBy1Timed",
            "HiScoreVegasBy2Timed",
            "HiScoreVegasBy3Timed",
            "HiScoreVegasBy4Timed",
            "HiScoreVegasBy1",
            "HiScoreVegasBy2",
            "HiScoreVegasBy3",
            "HiScoreVegasBy4",
            "HiScoreStandardBy1Timed",
            "HiScoreStandardBy2Timed",
            "HiScoreStandardBy3Timed",
            "HiScoreStandardBy4Timed",
            "HiScoreStandardBy1",
            "HiScoreStandardBy2",
            "HiScoreStandardBy3",
            "HiScoreStandardBy4",
            "HiScoreSimpleBy1Timed",
            "HiScoreSimpleBy2Timed",
            "HiScoreSimpleBy3Timed",
            "HiScoreSimpleBy4Timed",
            "Played",
            "Won",
    };

    public void init(){
        // Must run before loadFromSnapshotAsyncThen, because the open uses this name.
        mCurrentSaveName = "queenieHighScores2";
    }

    void syncHiScores(){
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor edit = CardGameApplication.getAppPrefsEditor();

        // Returns before any JSON change when signed out, so the preferences are left untouched.
        if(!CardGameApplication.isSignedIn) return;
        Log.d(TAG, "Syncing HighScores Snapshot");
        JSONObject jsonHiScores = new JSONObject();
        // If "HiScores" exists but cannot be read as an object, the empty object is used instead.
        if(gameJSON == null) gameJSON = new JSONObject();
        if(!gameJSON.has("HiScores")) {
            jsonHiScores = new JSONObject();
        } else {
            try {
                jsonHiScores = gameJSON.getJSONObject("HiScores");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            for (String gameType : gameTypes
            ) {
                String key = "queenie" + gameType;
                int deviceScore;
                deviceScore =  prefs.getInt(key, 0);
                // Non-Vegas device values outside 0 to 800000 count as 0. Vegas values skip this
                // range check, so they may be negative.
                if((deviceScore < 0 || deviceScore > 800000) && !gameType.contains("Vegas")) deviceScore = 0;
                if(jsonHiScores.has(gameType)){
                    int savedScore = jsonHiScores.getInt(gameType);
                    // For Vegas, played and won counters, the device value wins whenever the key
                    // exists on the device. The cloud value is copied to the device only when the
                    // device has none.
                    if(gameType.contains("Vegas") || gameType.contains("Played") || gameType.contains("Won")){
                        if (!prefs.contains(key)){
                            edit.putInt(key, savedScore);
                        }else{
                            jsonHiScores.put(gameType, deviceScore);
                        }
                    }else{
                        // Other scores keep the larger of the two on both sides. For example,
                        // cloud 1200 and device 900 leave 1200 in both places.
                        deviceScore = Math.max(savedScore, deviceScore);
                        jsonHiScores.put(gameType, deviceScore);
                        edit.putInt(key, deviceScore);
                    }
                }else{
                    // Types missing from the cloud are added only when the device actually stores
                    // a value.
                    if (prefs.contains(key)){
                        jsonHiScores.put(gameType, deviceScore);
                    }
                }
            }
            // The queued preference edits are applied once, after the loop.
            edit.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The merged object is stored back, but the snapshot is only updated by a later
            // writeSnapshot call.
            gameJSON.put("HiScores", jsonHiScores);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void writeSnapshot() {

        writeSnapshot(false);
    }

    void writeSnapshot(boolean delete){
        if(!CardGameApplication.isSignedIn) return;
        try {
            // Deleting replaces gameJSON with an empty object and writes zero bytes. Otherwise the
            // current JSON text is encoded with D.UTF_8.
            if(delete){
                gameJSON = new JSONObject();
                mSaveGameData = new byte[0];
            }
            else
                mSaveGameData = gameJSON.toString().getBytes(D.UTF_8);

            // Any exception, including a missing snapshot or gameJSON, is printed and dropped.
            writeSnapshot(snapshot, mSaveGameData);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void writeSnapshot(Snapshot snapshot, byte[] data){
        Context ctx = CardGameApplication.getAppContext();
            // Replaces the snapshot contents, then commits them with the description "HiScores"
            // through the last signed-in account. The commit task's result is not observed.
            snapshot.getSnapshotContents().writeBytes(data);
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription("HiScores")
                    .build();

            SnapshotsClient snapshotsClient =
                    Games.getSnapshotsClient(ctx, GoogleSignIn.getLastSignedInAccount(ctx));
            snapshotsClient.commitAndClose(snapshot, metadataChange);
    }

    public void loadFromSnapshotAsyncThen(final Runnable task) {
        if(!CardGameApplication.isSignedIn) return;
        Context ctx = CardGameApplication.getAppContext();
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(ctx);
        // Also returns silently when no account is signed in, and then the task is never run.
        if(googleSignInAccount == null) return;
        SnapshotsClient snapshotsClient =
            Games.getSnapshotsClient(ctx, googleSignInAccount);

        // The true argument makes the open create the snapshot when it does not exist yet.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> snapshotTask = snapshotsClient.open(mCurrentSaveName, true, 3);
        snapshotTask.continueWith(openTask -> {
            Snapshot loadedSnapshot = openTask.getResult().getData();
            // The opened snapshot is kept for later writes before its contents are read.
            snapshot = loadedSnapshot;
            try {
                // Extract the raw data from the snapshot.
                mSaveGameData = loadedSnapshot.getSnapshotContents().readFully();

                Log.d(TAG, "Loading snaphot");
                // Empty contents leave gameJSON as it was.
                if (mSaveGameData.length > 0) {
                    gameJSON = new JSONObject(new String(mSaveGameData, D.UTF_8));
                }
                // The continuation's value is the raw bytes, read a second time; null is returned
                // after a read or parse error.
                return loadedSnapshot.getSnapshotContents().readFully();
            } catch (IOException e) {
                Log.e(TAG, "Error while reading Snapshot.", e);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        });
        snapshotTask.addOnFailureListener(e -> Log.e(TAG, "Error while opening Snapshot", e));

        // The runnable is attached to the open task, so it runs once the open completes, whether
        // it succeeded or failed.
        if(task != null) snapshotTask.addOnCompleteListener(completedTask -> task.run());
    }

}
