/*
 * Shows the yearly subscription screen and keeps a stored subscription flag in step with Google
 * Play billing. onCreate sets up the toolbar and help links, then builds a BillingProcessor whose
 * handler callbacks drive the screen. When billing initializes, the handler shows the price, loads
 * owned purchases and passes each active subscription to updateSubscriptionView. That method
 * switches the layout to the subscribed state, writes 1 under "IsSubCmk" in the default
 * SharedPreferences and shows the purchase date. Purchase results come back through
 * onActivityResult, which must hand them to the processor, and onDestroy releases the processor.
 */
package com.belnozo.nevramevzuatcmk;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.belnozo.nevramevzuatcmk.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class AbonelikIslemleri extends AppCompatActivity {

    /**
     * Play license key handed to the BillingProcessor constructor in onCreate.
     */
    public String publicKey = "YOUR_PLAY_LICENSE_KEY";

    // In-app billing code
    public BillingProcessor billingProcessor;
    /**
     * Set true only inside onBillingInitialized; the shown code never reads it.
     */
    public boolean billingReady;

    /**
     * Default shared preferences, assigned in onCreate; saveSubscriptionFlag dereferences it, so
     * it must be set before any billing callback can run.
     */
    public SharedPreferences prefs;
    /**
     * Replaced with a fresh editor on every saveSubscriptionFlag call.
     */
    public SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uyelik);


        Toolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationIcon(R.drawable.ic_chevron_left);
        setSupportActionBar(tb);
        getSupportActionBar().setTitle("Abonelik İşlemleri");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.grey_900);
        tb.setNavigationOnClickListener(v -> onBackPressed());


        // Assigned before the BillingProcessor is built, so the billing callbacks always find
        // prefs ready.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        TextView txtUyeolurkenDikkat = findViewById(R.id.textView32);
        // LinkMovementMethod makes the anchor produced by Html.fromHtml clickable; without it the
        // link text would not respond to taps.
        txtUyeolurkenDikkat.setMovementMethod(LinkMovementMethod.getInstance());
        txtUyeolurkenDikkat.setText(Html.fromHtml("<a href=https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=tr>Yenilenme iptali ve Ücret İadesi hakkında yardım için tıklayın</a>"));
        TextView txtalabonelik = findViewById(R.id.txtAbonelikler);
        txtalabonelik.setMovementMethod(LinkMovementMethod.getInstance());
        txtalabonelik.setText(Html.fromHtml("<a href=https://play.google.com/store/account/subscriptions>Aboneliklerinizi Görüntüleyin</a>"));

        // The processor is still constructed below even when the billing service is unavailable.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            hideLoading();
        }
        billingProcessor = new BillingProcessor(this, publicKey, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                hideLoading();
                updateSubscriptionView(productId);
            }

            @Override
            public void onPurchaseHistoryRestored() {
                hideLoading();
                // Each owned subscription that isSubscribed confirms switches the screen. If none
                // is active, both the view and the stored flag stay as they were.
                for (String sku : billingProcessor.listOwnedSubscriptions()) {
                    if (billingProcessor.isSubscribed(sku)) {
                        Log.d("CMKKanunu", "Owned Subscription: " + sku);
                        updateSubscriptionView(sku);
                    }
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable throwable) {
                Toast.makeText(AbonelikIslemleri.this, "İnternet Bağlantınızı kontrol ediniz. (Error Code) :" + errorCode, Toast.LENGTH_LONG).show();
                // The empty product string selects the unsubscribed layout, so a billing error
                // always shows the subscribe option again.
                updateSubscriptionView("");
            }

            @Override
            public void onBillingInitialized() {
                hideLoading();
                AbonelikIslemleri.this.billingReady = true;

                SkuDetails skuDetails = billingProcessor.getSubscriptionListingDetails("nm_cmk_abonelik");
                TextView lblFiyat = findViewById(R.id.lblFiyat);
                // For example, priceValue 99.99 and currency TRY give "1 Yıl  (99.99 TRY)". When
                // the listing details are null, the generic yearly label is shown instead.
                String fiyat = (skuDetails != null ? "1 Yıl  (" + skuDetails.priceValue + " " + skuDetails.currency + ")" : "Yıllık Abone Olun");
                lblFiyat.setText(fiyat);

                // The flag is reconciled only when loading owned purchases succeeds. If the load
                // fails, the previously stored flag value is kept.
                if (billingProcessor.loadOwnedPurchasesFromGoogle()) {
                    hideLoading();

                    // Check if subscription is currently active or not
                    boolean subscriptionActive = false;
                    for (String sku : billingProcessor.listOwnedSubscriptions()) {
                        if (billingProcessor.isSubscribed(sku)) {
                            Log.d("CMKKanunu", "Owned Subscription: " + sku);
                            updateSubscriptionView(sku);

                            subscriptionActive = true;
                        }
                    }

                    // The flag is cleared only after a successful load finds no active
                    // subscription.
                    if (!subscriptionActive) {
                        saveSubscriptionFlag(0);
                    }
                }
            }
        });

        LinearLayout lyAboneOl = findViewById(R.id.lyAboneOl);
        lyAboneOl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the Play purchase flow. Its outcome arrives in onActivityResult and then
                // in onProductPurchased or onBillingError.
                billingProcessor.subscribe(AbonelikIslemleri.this, "nm_cmk_abonelik");
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releasing here, before super.onDestroy, disconnects the processor from the billing
        // service as the activity goes away.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Button click handlers
    public void onButUyeOlClicked1(View view) {
        // The result of this purchase flow is also delivered through onActivityResult.
        billingProcessor.subscribe(this, "nm_tmk_abonelik");
        Log.d("CMKKanunu", "Launching purchase flow for infinite gas subscription.");
    }

    public void onButDetailClicked(View view) {
        billingProcessor.getSubscriptionListingDetails("nm_cmk_abonelik");

        hideLoading();
    }

    public void onButRestoreClicked(View view) {
        // Restore subscription flag
        billingProcessor.loadOwnedPurchasesFromGoogle();
        // Product ids are tried in this fixed order, and the first one that isSubscribed confirms
        // stores 1. Only when all four fail is 0 stored and the "not found" dialog shown.
        if (billingProcessor.isSubscribed("nm_cmk_abonelik7")) {
            saveSubscriptionFlag(1);
        } else {
            if (billingProcessor.isSubscribed("nm_cmk_abonelik5")) {
                saveSubscriptionFlag(1);
            } else {
                if (billingProcessor.isSubscribed("nm_cmk_abonelik3")) {
                    saveSubscriptionFlag(1);
                } else {
                    if (billingProcessor.isSubscribed("nm_cmk_abonelik")) {
                        saveSubscriptionFlag(1);
                    } else {
                        saveSubscriptionFlag(0);
                        AlertDialog.Builder alert = new AlertDialog.Builder(AbonelikIslemleri.this);
                        alert.setTitle(getResources().getString(R.string.app_name));
                        alert.setIcon(R.drawable.nevramevzuatlogo);
                        alert.setMessage("Abonelik Bulunamadı !");
                        alert.setNeutralButton("OK", null);
                        alert.create().show();
                    }

                }
            }
        }
        hideLoading();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to a billing request. Only
        // results it does not consume reach the default activity handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Helpers for subscription flag
    public void saveSubscriptionFlag(int flag) {
        prefsEditor = prefs.edit();
        prefsEditor.putInt("IsSubCmk", flag);
        // commit writes synchronously, so "IsSubCmk" is stored before this method returns.
        prefsEditor.commit();
    }

    // UI helpers
    public void updateSubscriptionView(String product) {
        LinearLayout ly_Hatirla = findViewById(R.id.ly_Hatirla);
        LinearLayout lyAboneOl = findViewById(R.id.lyAboneOl);
        LinearLayout ly_uyeyim = findViewById(R.id.ly_uyeyim);

        // An empty product means the subscribe and reminder panels are shown and the subscribed
        // panel is hidden.
        if (product == "") {
            lyAboneOl.setVisibility(View.VISIBLE);
            ly_Hatirla.setVisibility(View.VISIBLE);
            ly_uyeyim.setVisibility(View.GONE);
        } else {
            // Any non-empty product stores 1 before the layout changes, so the stored flag follows
            // every subscribed view.
            saveSubscriptionFlag(1);
            lyAboneOl.setVisibility(View.GONE);
            ly_Hatirla.setVisibility(View.GONE);
            ly_uyeyim.setVisibility(View.VISIBLE);

            // The purchase time is formatted as two-digit day, full month name and four-digit
            // year. The UTC zone makes the date the same on every device.
            TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(product);
            TextView lbl_AbonelikBaslangici = findViewById(R.id.lbl_AbonelikBaslangici);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            lbl_AbonelikBaslangici.setText(sdf.format(details.purchaseTime));
        }
    }


    public void hideLoading() {
        // Intentionally empty
    }


}
