package b.c.b.a.d.p;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/** Window helpers. */
public class d_2 {

    /** Colours the activity's status bar with the given colour resource. */
    public static void W(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
