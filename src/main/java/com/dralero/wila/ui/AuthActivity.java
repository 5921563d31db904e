/*
 * Base activity that keeps a screen tied to a signed-in session. While it is started, it listens
 * to the primary FirebaseAuth and sends the user to SignInActivity once no Firebase user remains.
 * If a Firebase user is present but there is no Facebook access token, it calls signOut. The
 * primary sign-out in signOut fires the listener again, and that call leads to the redirect. The
 * redirect first clears the local data store, and only after that logs out of Facebook, finishes
 * this activity and those below it with the same affinity, and starts sign-in.
 */
package com.dralero.wila.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.friends.PlaceDataSource;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.ui.main.SignInActivity;
import com.dralero.wila.util.AppConfig;
import com.dralero.wila.util.OnboardingPrefs;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.functions.Action;

public class AuthActivity extends AppCompatActivity
        implements FirebaseAuth.AuthStateListener {
    private AppConfig settings;
    private PlaceDataSource dataStore;
    private FirebaseAuth auth;
    private FirebaseAuth secondaryAuth;
    /**
     * Set when a redirect starts and never cleared in this class, so one instance redirects at
     * most once.
     */
    private boolean redirecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppConfig(getApplicationContext());
        dataStore = new FacebookUserRepository(getApplicationContext());
        auth = FirebaseRepository.getAuth();
        secondaryAuth = FirebaseRepository.getSecondaryAuth();
    }

    @Override
    public void onStart() {
        super.onStart();
        auth.addAuthStateListener(this);
        // Checking at once covers a session that ended while this activity was stopped.
        onAuthStateChanged(auth);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, auth changes are not handled; the next onStart checks them again.
        auth.removeAuthStateListener(this);
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // A null from auth goes to sign-in. Otherwise, a null from
        // AccessToken.getCurrentAccessToken() calls signOut.
        if (firebaseAuth.getCurrentUser() == null) {
            redirectToSignIn();
        } else if (com.facebook.AccessToken.getCurrentAccessToken() == null) {
            signOut();
        }
    }

    /**
     * The secondary session survives only when settings.isSecondarySessionKept() is true. The
     * primary sign-out comes last, so the listener then sees no user and redirects.
     */
    public void signOut() {
        OnboardingPrefs.clear(this);
        if (!settings.isSecondarySessionKept()) {
            secondaryAuth.signOut();
        }
        auth.signOut();
    }

    private void redirectToSignIn() {
        // The check in onStart and the listener's first call both see the same signed-out state;
        // only the first redirects.
        if (redirecting) return;
        redirecting = true;
        // The Facebook logout, finishing and navigation run only after clear() completes.
        dataStore.clear().subscribe(new Action() {
            @Override
            public void run() {
                LoginManager.getInstance().logOut();
                finishAffinity();
                startActivity(new Intent(AuthActivity.this, SignInActivity.class));

            }
        });
    }
}
