package com.dralero.wila.util;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

public class PermissionHelper {

    /**
     * True when the permission is among those answered and was granted; a cancelled request has
     * no answers and counts as denied.
     */
    public static boolean wasPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Asks for the permission through the fragment, whose onRequestPermissionsResult gets the
     * answer. With askAgain false nothing is asked once the user has declined before.
     */
    public static void requestPermission(Fragment fragment, int requestCode, String permission, boolean askAgain) {
        if (!askAgain && fragment.shouldShowRequestPermissionRationale(permission)) {
            return;
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }
}
