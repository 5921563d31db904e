/*
 * Stand-in for com.google.firebase.FirebaseOptions (Firebase core): the options an app is made
 * with. The stand-ins need no keys, so it carries none.
 */
package com.google.firebase;

public final class FirebaseOptions {

    FirebaseOptions() {
    }
}
