/*
 * Stand-in for the Branch SDK's io.branch.referral.Branch: a session reads its params from the
 * link the activity was started with (wila://open?$canonical_identifier=<id>&$desktop_url=<url>,
 * as BranchUniversalObject makes them) and answers on the main looper. No link service is asked.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static Branch instance;

    private final Context context;
    private boolean sessionStarted;
    private JSONObject firstReferringParams = new JSONObject();
    private JSONObject latestReferringParams = new JSONObject();

    private Branch(Context context) {
        this.context = context;
    }

    /**
     * Called once by the application on start. A new Application (as in each Robolectric test)
     * gets a new instance, so its first session is a first session again.
     */
    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Branch(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch(null);
        }
        return instance;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    /**
     * Starts a session for data (may be null) and returns true; callback gets the session's params
     * on the main looper. The first session's params also become the first referring params.
     */
    public boolean initSession(final BranchReferralInitListener callback, final Uri data, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject params;
                try {
                    params = readLink(data);
                    params.put("+is_first_session", !sessionStarted);
                } catch (JSONException e) {
                    callback.onInitFinished(new JSONObject(), new BranchError(e.getMessage()));
                    return;
                }
                if (!sessionStarted) {
                    firstReferringParams = params;
                    sessionStarted = true;
                }
                latestReferringParams = params;
                callback.onInitFinished(params, null);
            }
        });
        return true;
    }

    public JSONObject getFirstReferringParams() {
        return firstReferringParams;
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    /**
     * The query parameters of a wila://open link plus "+clicked_branch_link": true; for any other
     * data just "+clicked_branch_link": false. Names such as $canonical_identifier are read
     * literally, values are URL-decoded.
     */
    private static JSONObject readLink(Uri data) throws JSONException {
        JSONObject params = new JSONObject();
        boolean isLink = data != null && "wila".equals(data.getScheme()) && "open".equals(data.getHost());
        if (isLink && data.getEncodedQuery() != null) {
            for (String pair : data.getEncodedQuery().split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(Uri.decode(pair.substring(0, equals)), Uri.decode(pair.substring(equals + 1)));
                }
            }
        }
        params.put("+clicked_branch_link", isLink);
        return params;
    }
}
