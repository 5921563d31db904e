/*
 * Turns Branch deep links into navigation data and back. The companion functions read the
 * canonical identifier from the referring params, switching to the Branch singleton's first
 * referring params on a first session. They then either test that identifier for emptiness or
 * split it into list and place ids in a Bundle. createDeepLink goes the other way: it sets a list
 * key as the identifier of a publicly indexed universal object and emits the generated short URL
 * through a Single.
 */
package com.dralero.wila.data

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import timber.log.Timber
import com.dralero.wila.MeanderApplication
import com.dralero.wila.data.lists.MeanderList
import io.branch.referral.Branch
import io.reactivex.Single
import org.json.JSONObject

class BranchLinks {

    companion object {
        private var baseUrl = "https://app.example"

        // The canonical identifier has the form "listId/placeId"; the place id is optional.
        @JvmStatic
        fun toBundle(branchReferringParams: JSONObject): Bundle {
            return Bundle().apply {
                // On a first session the passed params are used only for the flag, and the
                // identifier comes from Branch's stored first referring params.
                val canonicalIdentifier =
                        if (branchReferringParams.optBoolean("+is_first_session")) {
                            Branch.getInstance().firstReferringParams.optString("\$canonical_identifier")
                        } else {
                            branchReferringParams.optString("\$canonical_identifier")
                        }

                // Example: "abc/def/ghi" gives list_id "abc" and place_id "def", and later
                // segments are dropped, while "abc" alone gives only list_id.
                canonicalIdentifier.split('/')
                        .takeIf { it.isNotEmpty() }
                        ?.let {
                            putString("com.dralero.wila.list_id", it[0])

                            if (it.size > 1) {
                                putString("com.dralero.wila.place_id", it[1])
                            }
                        }
            }
        }

        @JvmStatic
        fun hasCanonicalIdentifier(branchReferringParams: JSONObject): Boolean {
            // Uses the same first-session switch as toBundle, so both functions read the
            // identifier from the same params.
            return if (branchReferringParams.optBoolean("+is_first_session")) {
                val firstParams = Branch.getInstance().firstReferringParams
                Timber.d(firstParams.toString(4))
                !TextUtils.isEmpty(firstParams.optString("\$canonical_identifier"))
            } else {
                Timber.d("latestRefferingParams: %s", Branch.getInstance().latestReferringParams.toString(4))
                Timber.d(branchReferringParams.toString(4))
                !TextUtils.isEmpty(branchReferringParams.optString("\$canonical_identifier"))
            }
        }

    }

    fun createDeepLink(context: Context, meanderList: MeanderList): Single<String> {
        return Single.create<String> { emitter ->
            val universalObject = io.branch.indexing.BranchUniversalObject()
                    .setCanonicalIdentifier(meanderList.key)
                    .setContentIndexingMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                    .setLocalIndexMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)

            // The callback reports either an error or a url. An error is logged and emitted as a
            // RuntimeException carrying only its message; otherwise the url is emitted.
            // Single.create runs this block for each subscriber, so each subscription requests a
            // new link.
            universalObject.generateShortUrl(context, io.branch.referral.util.LinkProperties().addControlParameter("\$desktop_url", baseUrl)) { url, error ->

                error?.let {
                    Timber.e(it.message)
                    MeanderApplication.logError(it.message, RuntimeException(it.message))
                    emitter.onError(RuntimeException(it.message))
                } ?: run {
                    Timber.d(url)
                    emitter.onSuccess(url)
                }

            }
        }
    }
}
