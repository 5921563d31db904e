package com.dralero.wila.ui

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import c.a.a.a.b_2
import com.dralero.wila.R

class CreateListOnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity shows only this prompt and has no layout of its own.
        b_2.b_3(this)
                .a(resources.getDimension(R.dimen.create_list_onboarding_target_x),
                        resources.getDimension(R.dimen.create_list_onboarding_target_y))
                .f(0)
                .c(R.string.onboarding_create_list_primary)
                .d(R.string.onboarding_create_list_secondary)
                .e(ContextCompat.getColor(this, R.color.colorAccent))
                .a(object : b_2.c_2 {
                    override fun a(prompt: b_2, state: Int) {
                        // Any prompt state of 3 or above closes the activity; lower states keep
                        // the prompt on screen.
                        if (state >= 3) {
                            finish()
                        }
                    }
                })
                .K()
    }

}
