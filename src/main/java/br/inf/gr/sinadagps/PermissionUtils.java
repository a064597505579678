package br.inf.gr.sinadagps;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission helper.
 */
public class PermissionUtils {

    /**
     * Asks the user for one permission; the answer arrives in the activity's
     * onRequestPermissionsResult with requestCode. finishActivity is kept for callers and not
     * used here.
     */
    public static void requestPermission(Activity activity, int requestCode, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
