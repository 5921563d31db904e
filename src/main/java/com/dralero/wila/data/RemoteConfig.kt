/*
 * Wraps the Firebase Remote Config singleton. initialize applies settings, fetchConfig downloads
 * and activates values as a Single, and the getters read whatever is currently active, so fetched
 * values reach getMinimumVersion only after activation.
 */
package com.dralero.wila.data

import android.app.Activity
import timber.log.Timber
import com.dralero.wila.MeanderApplication
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import io.reactivex.Single

class RemoteConfig {

    companion object {
        private val cacheExpirationSeconds = 3600L

        @JvmStatic
        fun initialize() {
            val settings = FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build()
            FirebaseRemoteConfig.getInstance().setConfigSettings(settings)
        }
    }

    /**
     * Values younger than cacheExpirationSeconds come from cache instead of the network. The
     * listener is scoped to the activity, and values are activated only after a successful fetch,
     * just before success is emitted.
     */
    fun fetchConfig(activity: Activity): Single<Unit> = Single.create { emitter ->
        FirebaseRemoteConfig.getInstance()
                .fetch(cacheExpirationSeconds)
                .addOnCompleteListener(activity) { task ->
                    if (!task.isSuccessful) {
                        Timber.e(task.exception!!)
                        MeanderApplication.logException(task.exception!!)
                        emitter.onError(task.exception!!)
                    } else {
                        FirebaseRemoteConfig.getInstance().activateFetched()
                        emitter.onSuccess(Unit)
                    }
                }
    }

    fun getMinimumVersion(): Long {
        return FirebaseRemoteConfig.getInstance().getLong("minimum_version_android")
    }

    fun getAppVersionCode(): Long {
        return 1000800L
    }
}
