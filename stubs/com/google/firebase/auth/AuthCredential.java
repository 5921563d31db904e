/*
 * Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth): a provider's credential,
 * made by FacebookAuthProvider.getCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String accessToken;

    AuthCredential(String provider, String accessToken) {
        this.provider = provider;
        this.accessToken = accessToken;
    }
}
