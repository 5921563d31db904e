/*
 * Checks under Robolectric that UpgradeDialogFragment.showIfOutdated removes an upgrade dialog
 * that is already showing when the remote config's minimum Android version does not mark the app
 * as outdated. The test seeds remote_config.json through TestSession, fetches the config, shows
 * the dialog unconditionally and then calls showIfOutdated. tearDown restores the data so the
 * seeded file does not reach other tests.
 */
package com.dralero.wila.ui;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.dralero.wila.TestSession;
import com.dralero.wila.data.RemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogFragmentTest {

    @After
    public void tearDown() {
        TestSession.restoreData();
    }

    @Test
    public void theMinimumVersionItselfIsCurrentAndClosesAnEarlierDialog() throws Exception {
        TestSession.useData("remote_config.json", "{\"minimum_version_android\": 1000800}");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        RemoteConfig config = new RemoteConfig();
        // Subscribing starts the fetch, and the idle below lets it and the show transaction finish
        // before showIfOutdated reads the config.
        config.fetchConfig(activity).subscribe();
        UpgradeDialogFragment.Companion.show(fragments);
        TestSession.idle();
        // The dialog is shown first so the last assertion proves that showIfOutdated removes it,
        // not just that it shows none.
        assertNotNull(fragments.findFragmentByTag(UpgradeDialogFragment.TAG));

        // A false return means no prompt is needed, and the idle lets the dismissal's fragment
        // transaction run before the tag lookup.
        assertFalse(UpgradeDialogFragment.showIfOutdated(fragments, config));
        TestSession.idle();

        assertNull(fragments.findFragmentByTag(UpgradeDialogFragment.TAG));
    }
}
