/*
 * Drives WebViewActivity, opened through createIntent with a title and a URL string resource, and
 * inspects the WebViewClient that the activity installs on its WebView. One test checks the
 * toolbar title, the first loaded URL and that the progress bar follows page start and finish. The
 * other calls shouldOverrideUrlLoading directly to see which links the client takes over and which
 * it leaves to the WebView.
 */
package com.dralero.wila.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralero.wila.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(
                RuntimeEnvironment.getApplication(), R.string.privacy_policy, R.string.url_privacy_policy)).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // The client is read from the shadow so the tests can call its callbacks directly instead
        // of waiting for real page loads.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void showsThePageOfTheIntentWithProgress() {
        assertEquals("Privacy Policy", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://app.example/privacy", shadowOf(webView).getLastLoadedUrl());

        View progress = activity.findViewById(R.id.progress_bar);
        // Page start shows the progress bar and page finish hides it with GONE, which removes it
        // from layout rather than just making it invisible.
        client.onPageStarted(webView, "https://app.example/privacy", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, "https://app.example/privacy");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void onlyFallbackLinksOfTheAppsSiteLoadInPlace() {
        // An intent: link whose browser_fallback_url decodes to a page of the app's own site is
        // consumed, so the call returns true, and that fallback page is loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://open#Intent;scheme=wila;S.browser_fallback_url=https%3A%2F%2Fapp.example%2Flists;end"));
        assertEquals("https://app.example/lists", shadowOf(webView).getLastLoadedUrl());

        // A fallback on another host and a plain https link both return false, which leaves
        // navigation to the WebView, and the last loaded URL is still the fallback loaded above.
        assertFalse(client.shouldOverrideUrlLoading(webView,
                "intent://open#Intent;scheme=wila;S.browser_fallback_url=https%3A%2F%2Fother.example%2F;end"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/tos"));
        assertEquals("https://app.example/lists", shadowOf(webView).getLastLoadedUrl());
    }
}
