/*
 * Holds one Graph API user record, filled from a JSON object by fromJson. Users are identified by
 * id in equals and hashCode, sorted by name with null names last, and counted as unchanged for
 * list diffing when their names match. isStale treats a record as out of date once lastUpdated is
 * more than a day old.
 */
package com.dralero.wila.data.facebook;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.dralero.wila.adapter.ListDiffCallback;

import org.json.JSONObject;

public class FacebookUser implements ListDiffCallback.DiffItem, Comparable {
    public String id;

    public String about;

    public String birthday;

    public String email;

    public String firstName;

    public String gender;

    public String lastName;

    public String link;

    public String location;

    public String middleName;

    public String name;

    public String nameFormat;

    public String pictureUrl;

    public String summary;

    public String website;

    public boolean isFriend;

    public long lastUpdated;

    public FacebookUser() {
    }

    public FacebookUser(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // A user with a null id equals nothing, not even itself, so lookups and contains checks
        // need a set id.
        return obj instanceof FacebookUser &&
                id != null &&
                ((FacebookUser) obj).id != null ?
                id.equals(((FacebookUser) obj).id) : false;
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int compareTo(Object obj) {
        return compareByName((FacebookUser) obj);
    }

    public int compareByName(FacebookUser right) {
        // Null names sort after every non-null name: "Ann" against null gives -1, and two nulls
        // give 0.
        return name == null && right.name == null ? 0
                : name == null ? 1
                : right.name == null ? -1
                : name.compareTo(right.name);
    }

    @Override
    public boolean areContentsTheSame(Object obj) {
        // Two null names count as the same.
        return obj instanceof FacebookUser &&
                TextUtils.equals(name, ((FacebookUser) obj).name);
    }

    public boolean isStale() {
        // A lastUpdated of 0, the default when it was never set, is always stale.
        return lastUpdated < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
    }

    public static FacebookUser fromJson(JSONObject json) {
        final FacebookUser user = new FacebookUser();
        // optString yields an empty string rather than null for a missing key, so absent fields
        // end up as "". pictureUrl, isFriend and lastUpdated are left for the caller to set.
        user.id = json.optString("id");
        user.about = json.optString("about");
        user.birthday = json.optString("birthday");
        user.email = json.optString("email");
        user.firstName = json.optString("first_name");
        user.gender = json.optString("gender");
        user.lastName = json.optString("last_name");
        user.link = json.optString("link");
        user.location = json.optString("location");
        user.middleName = json.optString("middle_name");
        user.name = json.optString("name");
        user.nameFormat = json.optString("name_format");
        user.website = json.optString("website");
        return user;
    }
}
