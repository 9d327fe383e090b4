/*
 * Resolves a colour resource id through ContextCompat and paints the given activity window's
 * status bar with the result, so callers pass a resource id rather than a colour value.
 */
package com.belnozo.nevramevzuatcmk.utils;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/** Window helpers. */
public class Tools {

    /** Colours the activity's status bar with the given colour resource. */
    public static void setSystemBarColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
