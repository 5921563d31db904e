/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEvent: an app event; the project's
 * com/facebook/appevents/AppEventCollection.java only passes it along.
 */
package com.facebook.appevents;

class AppEvent {
}
