/*
 * Shows a single web page whose title and URL arrive as intent extras, with a progress bar visible
 * while each page loads. createIntent resolves the string resources at launch, so the activity
 * reads plain strings. The private client toggles the progress bar and sends intent-scheme links
 * that carry an allowed fallback URL back into the same WebView.
 */
package com.dralero.wila.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import timber.log.Timber
import com.dralero.wila.R
import java.net.URISyntaxException

class WebViewActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, @StringRes titleId: Int, @StringRes urlId: Int): Intent {
            // The extra keys "title" and "url" must match the getStringExtra calls in onCreate.
            return Intent(context, WebViewActivity::class.java).apply {
                putExtra("title", context.getString(titleId))
                putExtra("url", context.getString(urlId))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val webView = findViewById<WebView>(R.id.web_view)
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // The client is set before loadUrl, so the first page already toggles the progress bar.
        webView.webViewClient = ProgressWebViewClient(progressBar)

        val pageTitle = intent.getStringExtra("title")
        val pageUrl = intent.getStringExtra("url")

        title = pageTitle
        webView.loadUrl(pageUrl)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private class ProgressWebViewClient(private val progressBar: ProgressBar) : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Timber.d("onPageStarted $url")
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            progressBar.visibility = View.GONE
        }

        // Intent links carrying a fallback URL on the app's own site are opened in this WebView.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Timber.d("shouldOverrideUrlLoading $url")

            try {
                // Parses the link as an intent URI. An ordinary http link parses to an intent with
                // no extras, so the fallback lookup is null and the WebView loads the link itself.
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url").let {
                    // Only fallbacks under the app's own site prefix are loaded here. Returning
                    // true keeps the WebView from also handling the original intent link.
                    if (it != null && it.startsWith("https://app.example/")) {
                        view?.loadUrl(it)
                        return true
                    }
                }
            } catch (e: URISyntaxException) {
                // A link that cannot be parsed as an intent URI is left for the WebView to load.
                return false
            }

            return false
        }
    }

}
