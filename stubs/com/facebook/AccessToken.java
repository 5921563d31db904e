/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of a login made by the
 * LoginManager stand-in. The current token is kept per Application (see FacebookSdk).
 */
package com.facebook;

import android.content.Context;

public final class AccessToken {

    private static AccessToken currentAccessToken;
    private static Context currentContext;

    private final String token;
    private final String userId;

    public AccessToken(String accessToken, String userId) {
        this.token = accessToken;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentContext == FacebookSdk.getApplicationContext() ? currentAccessToken : null;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        currentContext = FacebookSdk.getApplicationContext();
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
