/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager: a login succeeds at once as the
 * user named "me" in stubs/data/facebook.json, with a fresh token each time; the registered
 * callbacks hear of it on the main looper. Logout clears the current token and profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.StubData;

public class LoginManager {

    private static LoginManager instance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();
    private Context callbacksContext;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks().put(callbackManager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        callbacks().remove(callbackManager);
    }

    /**
     * The permissions are granted as asked; the activity is not needed, as no login screen shows.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        JSONObject data = StubData.json("facebook.json");
        String id = data.optString("me");
        JSONObject user = data.optJSONObject("users").optJSONObject(id);
        AccessToken token = new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), id);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(id, user.optString("first_name", null), user.optString("middle_name", null),
                user.optString("last_name", null), user.optString("name", null), null));

        final LoginResult result = new LoginResult(token);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Callbacks unregistered before this runs are not told.
                ArrayList<FacebookCallback<LoginResult>> targets;
                synchronized (LoginManager.this) {
                    targets = new ArrayList<>(callbacks().values());
                }
                for (FacebookCallback<LoginResult> callback : targets) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    /**
     * Callbacks belong to the Application that registered them, like the token (see FacebookSdk).
     */
    private Map<CallbackManager, FacebookCallback<LoginResult>> callbacks() {
        if (callbacksContext != FacebookSdk.getApplicationContext()) {
            callbacks.clear();
            callbacksContext = FacebookSdk.getApplicationContext();
        }
        return callbacks;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
