package com.dralero.wila;

import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.Arrays;

import standin.GraphServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the Graph API stand-in for the whole run, and a signed-in session made the way
 * SignInActivity makes it (Facebook login, then both Firebase auths with its token).
 */
public final class TestSession {

    private static GraphServer graph;

    private TestSession() {
    }

    public static synchronized void startGraph() {
        if (graph == null) {
            graph = new GraphServer();
            try {
                graph.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("wila.graph.url", graph.url());
        }
    }

    /** Signs in as the stand-ins' user (Facebook id 1001) and returns the app uid. */
    public static String signIn() {
        startGraph();
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "user_friends"));
        String token = AccessToken.getCurrentAccessToken().getToken();
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token));
        FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"))
                .signInWithCredential(FacebookAuthProvider.getCredential(token));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
