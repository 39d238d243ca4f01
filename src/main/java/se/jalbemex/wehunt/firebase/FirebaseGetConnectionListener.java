/*
 * Declares a single no-argument callback signalling that a Firebase connection is available.
 */
package se.jalbemex.wehunt.firebase;

public interface FirebaseGetConnectionListener {
    void onFirebaseConnectionAvailable();
}
