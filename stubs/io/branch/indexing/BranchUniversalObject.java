/*
 * Stand-in for the Branch SDK's io.branch.indexing.BranchUniversalObject: makes the link
 * wila://open?$canonical_identifier=<id>&<control parameters> (values URL-encoded), which the
 * Branch stand-in's initSession reads back. No link service is asked, and indexing does nothing.
 */
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Map;

public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE {
        PUBLIC,
        PRIVATE
    }

    private String canonicalIdentifier;
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private CONTENT_INDEX_MODE localIndexMode = CONTENT_INDEX_MODE.PUBLIC;

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject setLocalIndexMode(CONTENT_INDEX_MODE localIndexMode) {
        this.localIndexMode = localIndexMode;
        return this;
    }

    /**
     * Answers on the main looper with the link, or with an error when no canonical identifier is
     * set.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties, final Branch.BranchLinkCreateListener callback) {
        final String url;
        final BranchError error;
        if (canonicalIdentifier == null) {
            url = null;
            error = new BranchError("Trouble creating a URL: the canonical identifier is not set.");
        } else {
            StringBuilder link = new StringBuilder("wila://open?$canonical_identifier=").append(Uri.encode(canonicalIdentifier));
            for (Map.Entry<String, String> param : linkProperties.getControlParams().entrySet()) {
                link.append('&').append(param.getKey()).append('=').append(Uri.encode(param.getValue()));
            }
            url = link.toString();
            error = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, error);
            }
        });
    }
}
