/*
 * Stand-in for the Branch SDK's io.branch.referral.util.LinkProperties: the control parameters
 * (such as $desktop_url) that a generated link carries.
 */
package io.branch.referral.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LinkProperties {

    private final HashMap<String, String> controlParams = new LinkedHashMap<>();

    public LinkProperties addControlParameter(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }
}
