/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): one signed-in user per
 * FirebaseApp. A Facebook credential signs in when its token is the current Facebook access token;
 * the user's uid is then "uid_" + that token's Facebook user id. Tasks complete and state
 * listeners are told on the main looper.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final Map<FirebaseApp, FirebaseAuth> instances = new WeakHashMap<>();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    @NonNull
    public static FirebaseAuth getInstance(@NonNull FirebaseApp app) {
        synchronized (instances) {
            FirebaseAuth auth = instances.get(app);
            if (auth == null) {
                auth = new FirebaseAuth();
                instances.put(app, auth);
            }
            return auth;
        }
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    /**
     * The listener is told the current state at once (posted), then on each sign-in and
     * sign-out.
     */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull final AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                String facebookUserId = facebookUserId(credential);
                if (facebookUserId == null) {
                    source.setException(invalidCredential());
                    return;
                }
                FirebaseUser user = new FirebaseUser(FirebaseAuth.this, "uid_" + facebookUserId,
                        credential.provider);
                currentUser = user;
                notifyListeners();
                source.setResult(result(user));
            }
        });
        return source.getTask();
    }

    void deleted(FirebaseUser user) {
        if (currentUser == user) {
            signOut();
        }
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
    }

    private void tell(final AuthStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // A listener removed before its turn is not told.
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    /**
     * The Facebook user id behind a Facebook credential whose token is the current access token,
     * else null.
     */
    static String facebookUserId(AuthCredential credential) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (FacebookAuthProvider.PROVIDER_ID.equals(credential.provider) && token != null
                && token.getToken() != null && token.getToken().equals(credential.accessToken)) {
            return token.getUserId();
        }
        return null;
    }

    static FirebaseAuthException invalidCredential() {
        return new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                "The supplied auth credential is malformed or has expired.");
    }

    static AuthResult result(final FirebaseUser user) {
        return new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        };
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
