package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games' SnapshotMetadataChange: the metadata committed with a snapshot (nothing is kept). */
public class SnapshotMetadataChange {
    private SnapshotMetadataChange() {
    }

    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
