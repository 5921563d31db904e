/*
 * Builds the settings screen as a vertical run of inflated rows, and each tagged row routes its
 * clicks through the activity's single onClick by its tag string. The rows cover sign-out, a
 * feedback email, sharing, two web pages, account deletion and an untagged version label. Account
 * deletion clears the user's lists and then the account through the repository, and sign-out
 * follows whether or not those steps fail.
 */
package com.dralero.wila.ui

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import timber.log.Timber
import com.dralero.wila.R
import com.dralero.wila.analytics.CrashlyticsTracker
import com.dralero.wila.analytics.Tracker
import com.dralero.wila.data.Repository
import com.dralero.wila.data.FirebaseRepository
import com.dralero.wila.data.facebook.FacebookUserRepository
import com.dralero.wila.util.ShareUtils

class SettingsActivity : AuthActivity(), View.OnClickListener {

    companion object

    /**
     * Lazy, so the repository, which takes this activity as its context, is built only when the
     * delete flow first uses it, after the activity exists.
     */
    private val repository: Repository by lazy {
        FirebaseRepository(FacebookUserRepository(this))
    }

    private val tracker: Tracker = CrashlyticsTracker()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.settings)

        val context = this@SettingsActivity
        val inflater = LayoutInflater.from(context)
        val parent = findViewById<ViewGroup>(R.id.parent)

        // Rows appear in call order. A tag must match a branch in onClick, or the row is clickable
        // but does nothing.
        addItemByResource(inflater, parent, R.string.sign_out, tag = "sign_out")
        addItemByResource(inflater, parent, R.string.send_feedback, tag = "feedback")
        addItemByResource(inflater, parent, R.string.share, tag = "share")
        addItemByResource(inflater, parent, R.string.tos, tag = "tos")
        addItemByResource(inflater, parent, R.string.privacy_policy, tag = "privacy_policy")
        addItemByResource(inflater, parent, R.string.delete_user, ContextCompat.getColor(context, R.color.delete_red), "delete_user")
        // No tag is passed, so the version row gets no click listener and is not bolded.
        addItem(inflater, parent, "1.0.8")
    }

    private fun addItemByResource(
            inflater: LayoutInflater,
            parent: ViewGroup,
            @StringRes title: Int,
            @ColorInt textColor: Int? = null,
            tag: String? = null
    ) {
        addItem(inflater, parent, getString(title), textColor, tag)
    }

    private fun addItem(
            inflater: LayoutInflater,
            parent: ViewGroup,
            title: String,
            @ColorInt textColor: Int? = null,
            tag: String? = null
    ) {
        // attachToRoot is false so the row can be configured first and added explicitly at the
        // end.
        val view = inflater.inflate(R.layout.item_settings, parent, false)

        tag?.let {
            view.setOnClickListener(this)
            view.tag = it
        }

        view.findViewById<TextView>(R.id.text).apply {
            text = title
            textColor?.let {
                setTextColor(it)
            }

            // Tagged rows are bolded unless they carry their own colour, so delete_user shows red
            // at plain weight while sign_out is bold.
            if (tag != null && textColor == null) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }

        parent.addView(view)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        when (view?.tag) {
            "sign_out" -> signOut()
            "delete_user" -> showDeleteUserDialog()
            "feedback" -> sendFeedback()
            "tos" -> startActivity(WebViewActivity.createIntent(this, R.string.tos, R.string.url_tos))
            "privacy_policy" -> startActivity(WebViewActivity.createIntent(this, R.string.privacy_policy, R.string.url_privacy_policy))
            "share" -> ShareUtils.shareText(this, getString(R.string.share_app_url))
        }
    }

    private fun sendFeedback() {
        // The body starts with the formatted version line. The second line holds MANUFACTURER
        // MODEL RELEASE separated by spaces, and a trailing blank line leaves room for the user's
        // message.
        val feedback = String.format("%s\n%s %s %s\n\n", getString(R.string.version_format, "1.0.8"),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)

        ShareUtils.sendEmail(this,
                getString(R.string.feedback_email),
                getString(R.string.feedback_subject),
                feedback)
    }

    private fun showDeleteUserDialog() {
        AlertDialog.Builder(this).setMessage(R.string.are_you_sure)
                .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()

                    // andThen starts deleteAccount only after deleteAllLists completes. An error
                    // in either step skips the rest, is logged locally and to the tracker, and
                    // still signs the user out.
                    repository.deleteAllLists()
                            .andThen(repository.deleteAccount())
                            .subscribe({ signOut() },
                                    {
                                        Timber.e(it)
                                        tracker.logError(it.message, it)
                                        signOut()
                                    })
                }).show()
    }

}
