/*
 * Stand-in for the Facebook SDK's com.facebook.Profile: the profile of the user signed in by the
 * LoginManager stand-in. The current profile is kept per Application (see FacebookSdk).
 */
package com.facebook;

import android.content.Context;
import android.net.Uri;

public final class Profile {

    private static Profile currentProfile;
    private static Context currentContext;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.linkUri = linkUri;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentContext == FacebookSdk.getApplicationContext() ? currentProfile : null;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
        currentContext = FacebookSdk.getApplicationContext();
    }

    public String getId() {
        return id;
    }
}
