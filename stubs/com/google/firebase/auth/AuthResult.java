/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth): the result of a sign-in or a
 * link.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
