package com.dralero.wila.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.data.FirebaseRepository;
import com.dralero.wila.data.Repository;
import com.dralero.wila.data.facebook.FacebookUserRepository;
import com.dralero.wila.data.lists.MeanderList;
import com.dralero.wila.ui.main.SignInActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private ShadowActivity shadow;
    private ViewGroup rows;

    @Before
    public void setUp() {
        TestSession.signIn();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadow = shadowOf(activity);
        rows = activity.findViewById(R.id.parent);
        TestSession.idle();
    }

    @Test
    public void rowsSendFeedbackShareAndOpenTheTermsAndPrivacy() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Sign out", "Send feedback", "Share", "Terms of Service", "Privacy Policy",
                "Delete account", "1.0.8"), texts);
        assertFalse(rows.getChildAt(6).isClickable());

        rows.getChildAt(1).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("mailto:feedback@app.example"), mail.getData());
        assertEquals("Wila feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version 1.0.8\n"));

        rows.getChildAt(2).performClick();
        Intent shared = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_url), shared.getStringExtra(Intent.EXTRA_TEXT));

        rows.getChildAt(3).performClick();
        assertEquals("https://app.example/tos", shadow.getNextStartedActivity().getStringExtra("url"));
        rows.getChildAt(4).performClick();
        assertEquals("https://app.example/privacy", shadow.getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void signOutEndsBothSessionsAndGoesToSignIn() throws Exception {
        rows.getChildAt(0).performClick();
        TestSession.idleUntil(() -> shadow.peekNextStartedActivity() != null);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")).getCurrentUser());
        assertEquals(SignInActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingTheAccountRemovesItsListsAndRecordThenSignsOut() throws Exception {
        rows.getChildAt(5).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idleUntil(() -> shadow.peekNextStartedActivity() != null);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary")).getCurrentUser());
        assertEquals(SignInActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        Repository repository = new FirebaseRepository(new FacebookUserRepository(activity));
        TestObserver<MeanderList> own = repository.getList("-Lalex-weekend").test();
        TestObserver<MeanderList> friends = repository.getList("-Lsam-sf-eats").test();
        TestObserver<String> record = repository.getFacebookId("uid_1001").test();
        TestSession.idle();
        own.assertComplete().assertNoValues();
        friends.assertValueCount(1);
        record.assertComplete().assertNoValues();
    }
}
