/*
 * Runs the subscription screen once as a JUnit test and prints what it shows, with the listed
 * nm_cmk_abonelik price and currency taken from the system properties "price" and "currency",
 * which default to 29.99 and TRY. It prints the title, the price label, whether each of the three
 * panels is shown, and the stored IsSubCmk value.
 */
package com.belnozo.nevramevzuatcmk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: runs the app with the billing stand-in listing nm_cmk_abonelik, and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A price property that is not a number makes parseDouble throw, so the run fails before
        // the screen opens.
        new PlayBillingService().register(RuntimeEnvironment.getApplication()).list("nm_cmk_abonelik",
                Double.parseDouble(System.getProperty("price", "29.99")), System.getProperty("currency", "TRY"));
        AbonelikIslemleri screen = Robolectric.buildActivity(AbonelikIslemleri.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(screen.getSupportActionBar().getTitle() + "\nlblFiyat: " + ((TextView) screen.findViewById(R.id.lblFiyat)).getText());
        for (int id : new int[] {R.id.lyAboneOl, R.id.ly_Hatirla, R.id.ly_uyeyim}) {
            // getResourceEntryName prints each id by its resource name, such as lyAboneOl.
            System.out.println(screen.getResources().getResourceEntryName(id) + (screen.findViewById(id).isShown() ? " shown" : " hidden"));
        }
        // -1 printed here means the screen never wrote the flag.
        System.out.println("IsSubCmk: " + PreferenceManager.getDefaultSharedPreferences(screen).getInt("IsSubCmk", -1));
    }
}
