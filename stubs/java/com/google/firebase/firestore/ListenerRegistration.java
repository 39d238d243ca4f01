// Replacement of Firebase's com.google.firebase.firestore.ListenerRegistration for this build.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
