/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager: the LoginManager stand-in
 * answers at once instead of through an activity result, so no result is ever pending here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns whether the result belonged to a Facebook request; with the stand-in none does.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
