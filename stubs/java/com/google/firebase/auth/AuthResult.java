// Stand-in for Firebase Auth's AuthResult (com.google.firebase.auth), written from this app's callers.
package com.google.firebase.auth;

/**
 * The outcome of a sign-in.
 */
public interface AuthResult {
}
