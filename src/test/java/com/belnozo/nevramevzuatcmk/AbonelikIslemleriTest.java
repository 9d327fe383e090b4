/*
 * Robolectric tests that drive the AbonelikIslemleri screen against the in-memory billing service
 * registered in setUp, which lists nm_cmk_abonelik at 29.99 TRY before each test. Each test
 * decides what the store answers by editing the service's listings and owned maps before or after
 * open(). It then acts through views found by id or by visible text and checks the shown panels
 * via assertMember, the latest toast or dialog, and the IsSubCmk int in default shared
 * preferences. The main looper is idled after every step so that queued billing callbacks finish
 * before anything is asserted.
 */
package com.belnozo.nevramevzuatcmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.PlayBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AbonelikIslemleriTest {
    /**
     * Purchase time in milliseconds since the epoch given to owned subscriptions;
     * opensAsSubscriberWithStartDate expects the screen to render it as a day-month-year start
     * date.
     */
    private static final long BOUGHT = 1700000000000L;
    /**
     * Toast prefix that the screen follows with a numeric response code, so ERROR + 1 is compared
     * against the text ending in ":1".
     */
    private static final String ERROR = "İnternet Bağlantınızı kontrol ediniz. (Error Code) :";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new service is registered for every test, so listings and owned start from only what setUp
     * adds.
     */
    private PlayBillingService store;
    private ActivityController<AbonelikIslemleri> controller;
    private AbonelikIslemleri screen;

    @Before
    public void setUp() throws Exception {
        // Registration must come before open(), because the screen binds to the billing service
        // while it starts.
        store = new PlayBillingService().register(app);
        store.list("nm_cmk_abonelik", 29.99, "TRY");
    }

    private void open() {
        // setup() runs create, start and resume; idling afterwards lets the posted billing work,
        // such as the price and purchase queries, complete.
        controller = Robolectric.buildActivity(AbonelikIslemleri.class).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // The text match is a case-insensitive substring match, and the first view found is
        // clicked; when nothing matches, get(0) throws and the test fails.
        screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int flag() {
        // -1 is returned only when the screen never wrote the key, so the tests' 0 and 1 both
        // prove that a write happened.
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("IsSubCmk", -1);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * isShown also requires every ancestor to be visible, so a panel inside a hidden parent counts
     * as hidden.
     */
    private void assertMember(boolean member) {
        assertEquals(member, !screen.findViewById(R.id.lyAboneOl).isShown());
        assertEquals(member, !screen.findViewById(R.id.ly_Hatirla).isShown());
        assertEquals(member, screen.findViewById(R.id.ly_uyeyim).isShown());
    }

    @Test
    public void opensWithPriceAndStoresNotSubscribed() {
        open();
        assertEquals("Abonelik İşlemleri", screen.getSupportActionBar().getTitle());
        assertEquals(0xFF212121, screen.getWindow().getStatusBarColor());
        // The listing's price field is price + " " + currency, that is "29.99 TRY", and the screen
        // wraps it as "1 Yıl  (…)" with two spaces.
        assertEquals("1 Yıl  (29.99 TRY)", text(R.id.lblFiyat));
        assertEquals("Yenilenme iptali ve Ücret İadesi hakkında yardım için tıklayın", text(R.id.textView32));
        assertEquals("Aboneliklerinizi Görüntüleyin", text(R.id.txtAbonelikler));
        assertMember(false);
        // 0, not -1, shows that the startup purchase query ran and found no owned subscription.
        assertEquals(0, flag());
    }

    @Test
    public void withoutListingShowsGenericPrice() {
        // With no listings, the sku-details answer carries an empty list, so the screen falls back
        // to its fixed label.
        store.listings.clear();
        open();
        assertEquals("Yıllık Abone Olun", text(R.id.lblFiyat));
    }

    @Test
    public void opensAsSubscriberWithStartDate() {
        // Owned before open(), so the purchase query made at startup already reports it.
        store.owned.put("nm_cmk_abonelik", BOUGHT);
        open();
        assertMember(true);
        assertEquals("14-November-2023", text(R.id.lbl_AbonelikBaslangici));
        assertEquals(1, flag());
    }

    @Test
    public void subscribeRefusesUnpaidAndForeignSignedResults() {
        open();
        screen.findViewById(R.id.lyAboneOl).performClick();
        assertEquals(32459, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertEquals("nm_cmk_abonelik", shadowOf(app).getNextStartedActivity().getStringExtra("productId"));
        // The purchase screen answers RESULT_CANCELED with response code 1, which the screen shows
        // as ERROR + 1 and which leaves the member panels hidden.
        store.answerPurchase(screen);
        assertEquals(ERROR + 1, ShadowToast.getTextOfLatestToast());
        assertMember(false);
        // A RESULT_OK answer whose data names the product but carries a signature that the screen
        // rejects gives code 102 and no member state, so the flag stays 0.
        screen.onActivityResult(32459, Activity.RESULT_OK, new Intent().putExtra("INAPP_DATA_SIGNATURE", "c2ln")
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"nm_cmk_abonelik\",\"purchaseToken\":\"t\"}"));
        assertEquals(ERROR + 102, ShadowToast.getTextOfLatestToast());
        assertEquals(0, flag());
    }

    @Test
    public void subscribingWhatTheStoreHoldsShowsMemberPanel() {
        open();
        // Owned only after open(), so the click reaches the buy request, which the service answers
        // with ALREADY_OWNED; the screen treats that as membership and writes 1.
        store.owned.put("nm_cmk_abonelik", BOUGHT);
        screen.findViewById(R.id.lyAboneOl).performClick();
        assertMember(true);
        assertEquals(1, flag());
    }

    @Test
    public void restoreStoresWhatItFinds() {
        open();
        click("Geri Yükle");
        assertEquals(0, flag());
        // With nothing owned, restore writes 0 and shows the not-found alert.
        assertEquals("Abonelik Bulunamadı !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Restore also accepts a product id other than nm_cmk_abonelik, here with a trailing 5.
        store.owned.put("nm_cmk_abonelik5", BOUGHT);
        click("Geri Yükle");
        assertEquals(1, flag());
        // Only the not-found dialog from the first restore has ever been shown, so a successful
        // restore opens no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void secondSubscribeButtonStartsFlowForTmk() throws Exception {
        store.list("nm_tmk_abonelik", 19.99, "TRY");
        open();
        // The first view whose text contains "Üye Ol" starts the purchase of nm_tmk_abonelik,
        // which is listed only in this test.
        click("Üye Ol");
        assertEquals("nm_tmk_abonelik", shadowOf(app).getNextStartedActivity().getStringExtra("productId"));
    }

    @Test
    public void detailButtonChangesNothing() {
        open();
        click("Detay");
        assertEquals("1 Yıl  (29.99 TRY)", text(R.id.lblFiyat));
        // Null means no toast has been shown since the test started.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backIconClosesScreen() {
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is its ImageButton child; clicking it must finish the
        // activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void billingErrorResetsPanelsButKeepsFlag() {
        store.owned.put("nm_cmk_abonelik", BOUGHT);
        open();
        // nm_tmk_abonelik is not listed here, so the buy request is refused; the screen toasts
        // code 101 and shows the non-member panels, yet it keeps the 1 written at startup.
        click("Üye Ol");
        assertEquals(ERROR + 101, ShadowToast.getTextOfLatestToast());
        assertMember(false);
        assertEquals(1, flag());
    }

    @Test
    public void leavingReleasesBilling() {
        open();
        controller.destroy();
        // Destroying the activity must unbind the one billing service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void linksOpenTheirAddresses() {
        open();
        Object[][] links = {{R.id.textView32, "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=tr"},
                {R.id.txtAbonelikler, "https://play.google.com/store/account/subscriptions"}};
        for (Object[] link : links) {
            TextView view = screen.findViewById((int) link[0]);
            ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)[0].onClick(view);
            assertEquals(link[1], shadowOf(app).getNextStartedActivity().getDataString());
        }
    }
}
