// Replacement of Firebase's com.google.firebase.firestore.SnapshotMetadata for this build: the
// in-memory store has no pending writes.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean hasPendingWrites;

    SnapshotMetadata(boolean hasPendingWrites, boolean isFromCache) {
        this.hasPendingWrites = hasPendingWrites;
    }

    public boolean hasPendingWrites() {
        return hasPendingWrites;
    }
}
