/*
 * Plain stand-in of Firebase's com.google.firebase.auth.FirebaseAuth for this build: no auth
 * server is contacted, and the user is kept in memory for the process.
 *
 * Custom token format (the code does not define one; the server replacement hands the tokens out):
 * the uid is the token's text after a "uid:" prefix, or the whole token when it has no such prefix
 * ("uid:4711" and "4711" both sign in the user with uid "4711"). An empty uid fails the sign-in.
 *
 * signInWithCustomToken answers a completed com.google.android.gms.tasks.Task<AuthResult> and
 * makes that user the current one. As in the SDK, auth state and id token listeners are called on
 * the main thread (posted to the main looper): once when added, and after each sign-in and
 * sign-out. A listener removed before its call is due is not called.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public interface IdTokenListener {
        void onIdTokenChanged(FirebaseAuth auth);
    }

    private static final String UID_PREFIX = "uid:";

    private static FirebaseAuth instance;

    private final List<AuthStateListener> authStateListeners = new CopyOnWriteArrayList<>();
    private final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        String uid = token.startsWith(UID_PREFIX) ? token.substring(UID_PREFIX.length()) : token;
        if (uid.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The custom token names no uid"));
        }
        final FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        postAuthState(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }

    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
        postIdToken(listener);
    }

    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    private void notifyListeners() {
        for (IdTokenListener listener : idTokenListeners) {
            postIdToken(listener);
        }
        for (AuthStateListener listener : authStateListeners) {
            postAuthState(listener);
        }
    }

    private void postAuthState(final AuthStateListener listener) {
        mainHandler.post(() -> {
            if (authStateListeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private void postIdToken(final IdTokenListener listener) {
        mainHandler.post(() -> {
            if (idTokenListeners.contains(listener)) {
                listener.onIdTokenChanged(this);
            }
        });
    }
}
