package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' Snapshot: a named saved game opened for reading and writing. */
public class Snapshot {
    private final String name;
    private final SnapshotContents contents;

    public Snapshot(String name, byte[] data) {
        this.name = name;
        this.contents = new SnapshotContents(data);
    }

    public String getName() {
        return name;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
