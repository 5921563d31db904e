/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookException: the error type of
 * FacebookCallback.onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
