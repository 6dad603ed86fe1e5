package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** Stand-in for Play Games' SnapshotContents: the bytes of an open snapshot; commitAndClose closes them. */
public class SnapshotContents {
    private byte[] data;
    private boolean closed;

    SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public synchronized byte[] readFully() throws IOException {
        if (closed) {
            throw new IOException("Snapshot contents already closed");
        }
        return data.clone();
    }

    public synchronized void writeBytes(byte[] content) {
        if (closed) {
            throw new IllegalStateException("Snapshot contents already closed");
        }
        data = content.clone();
    }

    /** Closes the contents and gives the bytes to commit. */
    public synchronized byte[] close() {
        if (closed) {
            throw new IllegalStateException("Snapshot contents already closed");
        }
        closed = true;
        return data.clone();
    }
}
