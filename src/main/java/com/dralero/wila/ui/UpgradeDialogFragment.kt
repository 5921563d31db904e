/*
 * Shows a non-cancelable upgrade prompt whose single button opens the store page, and decides from
 * remote config whether that prompt should be on screen. showIfOutdated compares the app's version
 * code with the configured minimum, then either shows the dialog through show or removes an
 * existing one through dismissIfShowing. All three helpers find the dialog in the fragment manager
 * by TAG, so they must keep using that same tag.
 */
package com.dralero.wila.ui

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import timber.log.Timber
import com.dralero.wila.R
import com.dralero.wila.data.RemoteConfig
import com.dralero.wila.util.ShareUtils

class UpgradeDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps do not close the dialog. It closes only through its button
        // or through dismissIfShowing.
        isCancelable = false
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.upgrade_title)
            .setMessage(R.string.upgrade_message)
            .setPositiveButton(
                R.string.upgrade
            ) { _, _ -> ShareUtils.openStorePage(context) }
        return builder.create()
    }

    companion object {

        @JvmField
        val TAG = "javaClass"

        fun show(fragmentManager: FragmentManager) {
            // The tag lookup keeps repeated calls from adding a second dialog on top of one
            // already attached.
            if (!UpgradeDialogFragment.isShowing(fragmentManager)) {
                UpgradeDialogFragment().show(fragmentManager, UpgradeDialogFragment.TAG)
            }
        }

        @JvmStatic
        fun showIfOutdated(
            fragmentManager: FragmentManager,
            configManager: RemoteConfig
        ): Boolean {
            Timber.d(
                "minimum version: %d",
                configManager.getMinimumVersion()
            )
            // Shows the dialog when appVersionCode is below minimumVersion; equal values
            // count as current. Returns true only when the dialog is shown.
            if (configManager.getAppVersionCode() < configManager.getMinimumVersion()) {
                UpgradeDialogFragment.show(fragmentManager)
                return true
            } else {
                // When the app is current, a dialog still attached from an earlier check is
                // removed, so the screen also follows a lowered minimum.
                UpgradeDialogFragment.dismissIfShowing(
                    fragmentManager
                )
                return false
            }
        }

        fun isShowing(fragmentManager: FragmentManager): Boolean {
            return fragmentManager.findFragmentByTag(UpgradeDialogFragment.TAG) != null
        }

        fun dismissIfShowing(fragmentManager: FragmentManager) {
            val fragment = fragmentManager.findFragmentByTag(UpgradeDialogFragment.TAG)
            // The type check leaves alone any fragment of another class that was added under the
            // same tag.
            if (fragment is UpgradeDialogFragment) {
                fragment.dismiss()
            }
        }
    }
}
