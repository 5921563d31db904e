/*
 * Shows a one-shot tap-target prompt aimed at a fixed screen position taken from dimension
 * resources, then closes itself. The activity sets no layout of its own, so only the prompt is
 * drawn.
 */
package com.dralero.wila.ui

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import com.dralero.wila.R

class CreateListOnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MaterialTapTargetPrompt.Builder(this)
                .setTarget(resources.getDimension(R.dimen.create_list_onboarding_target_x),
                        resources.getDimension(R.dimen.create_list_onboarding_target_y))
                .setFocalColour(Color.TRANSPARENT)
                .setPrimaryText(R.string.onboarding_create_list_primary)
                .setSecondaryText(R.string.onboarding_create_list_secondary)
                .setBackgroundColour(ContextCompat.getColor(this, R.color.colorAccent))
                .setPromptStateChangeListener(object : MaterialTapTargetPrompt.PromptStateChangeListener {
                    override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                        // In the library's numbering, the reveal states sit below
                        // STATE_FOCAL_PRESSED and the press, finish and dismiss states sit at or
                        // above it. The activity therefore stays open while the prompt animates in
                        // and finishes on the first interaction.
                        if (state >= MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            finish()
                        }
                    }
                })
                .show()
    }

}
