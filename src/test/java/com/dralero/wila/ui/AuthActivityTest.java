package com.dralero.wila.ui;

import android.app.Activity;

import com.dralero.wila.TestSession;
import com.dralero.wila.ui.main.SignInActivity;
import com.facebook.login.LoginManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guard of every signed-in screen, seen through SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    private static void assertSentToSignIn(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        TestSession.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(SignInActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Sent once, though the start and the auth listener both see the signed-out state.
        Thread.sleep(300);
        TestSession.idle();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void aSignedOutUserIsSentToSignIn() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertSentToSignIn(activity);
    }

    @Test
    public void aGoneFacebookTokenSignsOut() throws Exception {
        TestSession.signIn();
        LoginManager.getInstance().logOut();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertSentToSignIn(activity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")).getCurrentUser());
    }
}
