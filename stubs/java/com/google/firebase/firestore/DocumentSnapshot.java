// Replacement of Firebase's com.google.firebase.firestore.DocumentSnapshot for this build: a copy
// of one document's fields as they were when the snapshot was taken.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /**
     * A fresh copy of the fields, or null when the document does not exist.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) FirestoreStore.copy(data);
    }

    @NonNull
    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata(false, false);
    }
}
