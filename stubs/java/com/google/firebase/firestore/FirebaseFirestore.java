// Replacement of Firebase's com.google.firebase.firestore.FirebaseFirestore for this build: the
// entry point to a project's documents, kept in memory (one store per project, shared by every
// app instance that names the same project).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> INSTANCES = new HashMap<>();

    final FirestoreStore store;

    private FirebaseFirestore(FirebaseApp app, FirestoreStore store) {
        this.store = store;
    }

    @NonNull
    public static FirebaseFirestore getInstance(@NonNull FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseFirestore firestore = INSTANCES.get(app.getName());
            if (firestore == null) {
                String project = app.getOptions().getProjectId();
                if (project == null) {
                    throw new IllegalArgumentException("FirebaseOptions.getProjectId() cannot be null");
                }
                firestore = new FirebaseFirestore(app, FirestoreStore.forProject(project));
                INSTANCES.put(app.getName(), firestore);
            }
            return firestore;
        }
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(this, FirestoreStore.join("", collectionPath, true));
    }
}
