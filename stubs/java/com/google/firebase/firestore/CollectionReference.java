// Replacement of Firebase's com.google.firebase.firestore.CollectionReference for this build: a
// collection path from which document references are made.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(firestore, FirestoreStore.join(path, documentPath, false));
    }
}
