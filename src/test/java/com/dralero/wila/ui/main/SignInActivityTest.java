package com.dralero.wila.ui.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dralero.wila.R;
import com.dralero.wila.TestSession;
import com.dralero.wila.ui.UpgradeDialogFragment;
import com.dralero.wila.ui.WebViewActivity;
import com.dralero.wila.ui.list.ListActivity;
import com.dralero.wila.ui.list.PlaceFragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Before
    public void setUp() {
        TestSession.startGraph();
    }

    @After
    public void tearDown() {
        TestSession.restoreData();
    }

    @Test
    public void agreeingToTheTermsSignsInAndOpensMain() {
        assertAgreeingSignsInAndOpensMain();
    }

    @Test
    public void aFacebookTokenLeftWithoutAnAccountStillSignsIn() {
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "user_friends"));
        TestSession.idle();
        assertAgreeingSignsInAndOpensMain();
    }

    private static void assertAgreeingSignsInAndOpensMain() {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = controller.get();
        TestSession.idle();

        View login = activity.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();

        assertEquals("uid_1001", FirebaseAuth.getInstance().getCurrentUser().getUid());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedFirebaseSignInShowsTheErrorAndTheButtonAgain() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        TestSession.idle();

        activity.findViewById(R.id.login_button).performClick();
        // The token changes once the login is done, before Firebase sees the login's token.
        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken.setCurrentAccessToken(new AccessToken("other", "1001"));
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();

        assertEquals(activity.getString(R.string.error_authentication), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void outdatedVersionShowsTheUpgradeDialogAndStopsSignIn() throws Exception {
        TestSession.useData("remote_config.json", "{\"minimum_version_android\": 1000801}");
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = controller.get();
        TestSession.idle();
        // Coming back to the screen checks again without stacking a second dialog.
        controller.pause().stop().start().resume();
        TestSession.idle();

        DialogFragment upgrade = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(UpgradeDialogFragment.TAG);
        assertFalse(upgrade.isCancelable());
        int dialogs = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UpgradeDialogFragment) dialogs++;
        }
        assertEquals(1, dialogs);
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());

        ((AlertDialog) upgrade.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();
        assertEquals(Uri.parse("market://details?id=com.dralero.wila"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void branchLinkOpensItsListAndPlaceAfterSignIn() {
        TestSession.signIn();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("wila://open?$canonical_identifier=-Lsam-sf-eats/-Lsam-tartine"));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, link).setup().get();
        TestSession.idle();

        Intent main = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TestSession.idle();

        Intent list = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("-Lsam-sf-eats", list.getStringExtra("com.dralero.wila.list_id"));
        assertEquals("-Lsam-tartine", list.getStringExtra("com.dralero.wila.place_id"));
        assertTrue(list.getBooleanExtra("com.dralero.wila.is_deep_link", false));

        ActivityController<ListActivity> listController = Robolectric.buildActivity(ListActivity.class, list).setup();
        TestSession.idle();
        // Coming back to the list loads it again without tracking the link again.
        listController.pause().resume();
        TestSession.idle();
        ListActivity listActivity = listController.get();
        assertTrue(listActivity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof PlaceFragment);
        int tracked = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            if (item.msg.startsWith("open_deep_link {list_id=-Lsam-sf-eats")) tracked++;
        }
        assertEquals(1, tracked);
    }

    @Test
    public void viewLinksOpenTheTermsAndThePrivacyPage() {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wila://view/tos")));
        Intent tos = activity.getNextStartedActivity();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wila://view/privacy")));
        Intent privacy = activity.getNextStartedActivity();

        assertEquals(WebViewActivity.class.getName(), tos.getComponent().getClassName());
        assertEquals("https://app.example/tos", tos.getStringExtra("url"));
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://app.example/privacy", privacy.getStringExtra("url"));
    }

    @Test
    public void sharedTextReachesMain() {
        TestSession.signIn();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Try Tartine Bakery");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, share).setup().get();
        TestSession.idle();

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Try Tartine Bakery", main.getStringExtra(Intent.EXTRA_TEXT));
    }
}
