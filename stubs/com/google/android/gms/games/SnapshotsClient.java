package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' SnapshotsClient (saved games): keeps in memory, per snapshot name, the
 * bytes committed, and gives them back on the next open.
 */
public class SnapshotsClient {
    private static final Map<String, byte[]> savedData = new HashMap<>();

    SnapshotsClient() {
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] data;
        synchronized (savedData) {
            data = savedData.get(name);
            if (data == null && createIfNotFound) {
                data = new byte[0];
                savedData.put(name, data);
            }
        }
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No snapshot named " + name)));
        }
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(name, data)));
    }

    public void commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        byte[] data = snapshot.getSnapshotContents().close();
        synchronized (savedData) {
            savedData.put(snapshot.getName(), data);
        }
    }

    /** Committed bytes per snapshot name (the live map). */
    public static Map<String, byte[]> getSavedData() {
        return savedData;
    }

    /** The outcome of an open; the stand-in never has conflicts. */
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
