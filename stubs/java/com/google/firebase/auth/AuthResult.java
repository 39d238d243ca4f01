/*
 * Plain stand-in of Firebase's com.google.firebase.auth.AuthResult for this build: the result of a
 * sign-in.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
