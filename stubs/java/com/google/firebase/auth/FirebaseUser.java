/*
 * Plain stand-in of Firebase's com.google.firebase.auth.FirebaseUser for this build: the user that
 * the stand-in FirebaseAuth signed in, known by its uid.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
