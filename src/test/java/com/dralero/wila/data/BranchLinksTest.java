package com.dralero.wila.data;

import android.net.Uri;
import android.os.Bundle;

import com.dralero.wila.TestSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BranchLinksTest {

    private static final String LIST = "com.dralero.wila.list_id";
    private static final String PLACE = "com.dralero.wila.place_id";

    /** Starts the app's first Branch session with the given link (null: opened without one). */
    private static void firstSession(String link) {
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
            }
        }, link == null ? null : Uri.parse(link), null);
        TestSession.idle();
    }

    @Test
    public void aLaterSessionReadsItsOwnListAndPlace() throws JSONException {
        firstSession("wila://open?$canonical_identifier=-Lkim-oakland");
        JSONObject params = new JSONObject().put("+is_first_session", false)
                .put("$canonical_identifier", "-Lsam-sf-eats/-Lsam-tartine");

        assertTrue(BranchLinks.hasCanonicalIdentifier(params));
        Bundle extras = BranchLinks.toBundle(params);
        assertEquals("-Lsam-sf-eats", extras.getString(LIST));
        assertEquals("-Lsam-tartine", extras.getString(PLACE));
    }

    @Test
    public void aFirstSessionReadsTheInstallLink() throws JSONException {
        firstSession("wila://open?$canonical_identifier=-Lkim-oakland");
        JSONObject params = new JSONObject().put("+is_first_session", true)
                .put("$canonical_identifier", "-Lsam-sf-eats/-Lsam-tartine");

        assertTrue(BranchLinks.hasCanonicalIdentifier(params));
        Bundle extras = BranchLinks.toBundle(params);
        assertEquals("-Lkim-oakland", extras.getString(LIST));
        assertNull(extras.getString(PLACE));
    }

    @Test
    public void anEmptyIdentifierIsNoLink() throws JSONException {
        firstSession(null);

        assertFalse(BranchLinks.hasCanonicalIdentifier(new JSONObject().put("+is_first_session", true)
                .put("$canonical_identifier", "-Lsam-sf-eats")));
        JSONObject later = new JSONObject().put("+is_first_session", false).put("$canonical_identifier", "");
        assertFalse(BranchLinks.hasCanonicalIdentifier(later));
        // The bundle still gets the empty list id; SignInActivity asks hasCanonicalIdentifier first.
        assertEquals("", BranchLinks.toBundle(later).getString(LIST));
        assertFalse(BranchLinks.toBundle(later).containsKey(PLACE));
    }
}
