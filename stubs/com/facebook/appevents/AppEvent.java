/*
 * Stand-in for the Facebook SDK's appevents AppEvent, under the short name that the project's
 * com/facebook/a/d.java uses: an app event; d.java only passes it along.
 */
package com.facebook.appevents;

class AppEvent {
}
