// Replacement of Firebase's com.google.firebase.firestore.DocumentReference for this build: one
// document of the project's in-memory store. set replaces its fields; snapshot listeners get the
// document as it is when added and again after every change, on the main looper.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(firestore, FirestoreStore.join(path, collectionPath, true));
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return path;
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return firestore.store.listen(this, listener);
    }

    /**
     * Replaces the document's fields with those of the map.
     */
    @NonNull
    public Task<Void> set(@NonNull Object data) {
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps can be written to this in-memory Firestore, not "
                    + data.getClass().getName());
        }
        firestore.store.set(this, (Map<?, ?>) data);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    @NonNull
    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        source.setResult(firestore.store.snapshot(this));
        return source.getTask();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).firestore == firestore
                && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
