/*
 * Shows the two purchase options and keeps their price labels in step with the shared
 * PurchaseManager. Prices arrive asynchronously. queryYearlyDetails and queryLifetimeDetails ask
 * the manager for SkuDetails, and the callback stores the SKU in a field and posts a runnable to
 * handler. That runnable writes either the price or a purchased label, depending on whether the
 * matching purchase is acknowledged. Queries start from onResume and from billingListener, which
 * the manager calls after setup and after purchase changes. Clicks on the options go through small
 * forwarding classes to buyYearly and buyLifetime, which check ownership and the installed key
 * before launching the purchase flow with the stored SKU.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.ss.launcher.utils.LauncherCompat;

/**
 * Screen for buying a yearly subscription or a lifetime in-app product. Prices and purchase state
 * come from PurchaseManager.getInstance, reported back through billingListener.
 */
public class PurchaseActivity extends AppCompatActivity {
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity; every price label update goes through a post to it.
     */
    private Handler handler = new Handler();
    /**
     * Last SKU details reported for each product; null until the first query answers, and while
     * null the matching buy method stops at its last step without launching anything.
     */
    private SkuDetails yearlySku;
    private SkuDetails lifetimeSku;

    /**
     * Registered with the singleton manager in onCreate and removed in onDestroy; as an anonymous
     * inner class it holds this activity, so without the removal the manager would keep a
     * destroyed activity reachable.
     */
    private final PurchaseManager.StateListener billingListener = new PurchaseManager.StateListener() {
        @Override
        public void onPurchasesUpdated(PurchaseManager billing) {

            queryYearlyDetails(billing);
            queryLifetimeDetails(billing);
        }

        @Override
        public void onSetupFinished(PurchaseManager billing) {

            // When isSubscriptionsSupported is false the yearly option is hidden instead of
            // queried; the lifetime product is queried either way.
            if (billing.isSubscriptionsSupported())
                queryYearlyDetails(billing);
            else
                findViewById(R.id.layoutYearly).setVisibility(View.GONE);
            queryLifetimeDetails(billing);
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the action bar's up arrow like back and returns true to mark the event handled.
        onBackPressed();
        return true;
    }

    @SuppressLint("SetTextI18n")
    private void queryYearlyDetails(PurchaseManager billing) {
        billing.querySkuDetailsYearly(sku -> onYearlySkuReceived(billing, sku));
    }

    private void onYearlyPriceUpdate(PurchaseManager billing, SkuDetails sku) {
        TextView price = findViewById(R.id.textYearlyPrice);
        com.android.billingclient.api.Purchase subs = billing.getSubsPurchase();
        // The price with a per-year suffix is shown unless a subscription purchase exists and is
        // acknowledged; an unacknowledged purchase still shows the price.
        if (subs == null || !subs.isAcknowledged())
            price.setText(sku.getPrice() + getString(R.string.per_year));
        else
            price.setText(R.string.purchased);
    }

    private void onYearlySkuUpdate(PurchaseManager billing, SkuDetails sku) {
        // The label update is posted rather than done here, and the posted runnable carries its
        // own copy of billing and sku, so storing yearlySku after the post does not affect it.
        handler.post(new PurchaseFlowRunnable(this, billing, sku));
        this.yearlySku = sku;
    }

    private void buyYearly(View target) {
        PurchaseManager billing = PurchaseManager.getInstance(this);
        // Checks run in a fixed order and the first match ends the method: not ready does nothing,
        // no subscription support shows a message, an acknowledged subscription opens subscription
        // management, an acknowledged lifetime purchase shows lifetime_user, and an installed key
        // shows a notice.
        if (!billing.isReady())
            return;

        if (!billing.isSubscriptionsSupported()) {
            showMessage(R.string.not_supported_item);
            return;
        }

        if (billing.getSubsPurchase() != null && billing.getSubsPurchase().isAcknowledged()) {
            openSubscriptionManagement();
            return;
        }

        if(billing.getInappPurchase() != null && billing.getInappPurchase().isAcknowledged()) {
            showMessage(R.string.lifetime_user);
            return;
        }

        if (AppSettings2.getInstance(getApplicationContext()).isKeyInstalled()) {
            new TitledDialogBuilder(this).setTitle(R.string.l_lk_notice).setMessage(R.string.key_installed).setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        if (yearlySku != null)
            billing.launchPurchaseFlow(this, yearlySku);
    }

    private void openSubscriptionManagement() {
        // Builds a store web address naming the fixed sku "yearly" and this app's package;
        // ACTION_VIEW lets whichever app handles such addresses open it.
        String url = "https://play.google.com/store/account/subscriptions?sku=" + "yearly" + "&package=" + getPackageName();
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(url));
        startActivity(it);
    }

    /**
     * Has the dialog-click signature so the cancel-yearly-first dialog can open subscription
     * management; dlg and which are not used.
     */
    private void openSubscriptionSettings(DialogInterface dlg, int which) {
        openSubscriptionManagement();
    }

    private void showMessage(int resId) {
        // The cast selects this class's showDialog over Activity's showDialog(int, Bundle) for the
        // null argument; with a null listener OK only dismisses the dialog.
        showDialog(resId, (DialogInterface.OnClickListener) null);
    }

    private void showDialog(int resId, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(this).setTitle(R.string.l_lk_notice).setMessage(resId).setPositiveButton(android.R.string.ok, onOk).show();
    }

    private void queryLifetimeDetails(PurchaseManager billing) {
        billing.querySkuDetailsLifetime(sku -> onLifetimeSkuReceived(billing, sku));
    }

    private void onLifetimePriceUpdate(PurchaseManager billing, SkuDetails sku) {
        TextView price = findViewById(R.id.textLifetimePrice);
        com.android.billingclient.api.Purchase inapp = billing.getInappPurchase();
        // Same rule as the yearly label, but the lifetime price gets no suffix.
        if (inapp == null || !inapp.isAcknowledged())
            price.setText(sku.getPrice());
        else
            price.setText(R.string.purchased);
    }

    private void onLifetimeSkuUpdate(PurchaseManager billing, SkuDetails sku) {
        handler.post(new PurchaseRunnable(this, billing, sku));
        this.lifetimeSku = sku;
    }

    private void buyLifetime(View target) {
        // Unlike buyYearly, the installed-key check comes first and readiness is not checked.
        // Next, an acknowledged lifetime purchase shows already_purchased. An acknowledged,
        // auto-renewing subscription shows a dialog whose OK opens subscription management, and
        // the method stops there; a subscription that no longer renews does not block.
        if (AppSettings2.getInstance(getApplicationContext()).isKeyInstalled()) {
            new TitledDialogBuilder(this).setTitle(R.string.l_lk_notice).setMessage(R.string.key_installed).setPositiveButton(android.R.string.ok, null).show();
            return;
        }

        PurchaseManager billing = PurchaseManager.getInstance(this);
        com.android.billingclient.api.Purchase inapp = billing.getInappPurchase();
        if (inapp != null && inapp.isAcknowledged()) {
            showMessage(R.string.already_purchased);
            return;
        }

        com.android.billingclient.api.Purchase subs = billing.getSubsPurchase();
        if (subs != null && subs.isAcknowledged() && subs.isAutoRenewing()) {
            showDialog(R.string.cancel_yearly_first, new PurchaseDialogListener(this));
            return;
        }

        if (lifetimeSku != null)
            billing.launchPurchaseFlow(this, lifetimeSku);
    }


    private void restoreOldKey(View target) {
        LauncherCompat current = LauncherCompat.getInstance();
        Intent it = current.createMarketIntent(this, "com.ss.squarehome.key", true, false);
        CommonUtils.startActivityFromIntent(this, it, null);
    }
    /**
     * The four listener classes below each keep the activity and forward one callback to a public
     * method, which calls the private handler: dialog OK to openSubscriptionSettings, lifetime
     * click to buyLifetime, yearly click to buyYearly, old-key click to restoreOldKey.
     */
    private final class PurchaseDialogListener implements DialogInterface.OnClickListener {
        private final PurchaseActivity activity;
        public PurchaseDialogListener(PurchaseActivity activity) {
            this.activity = activity;

        }
        public void onClick(DialogInterface dlg, int which) {
            activity.onSubscriptionDialogOk(dlg, which);
        }
    }

    private final class PurchaseClickListener2 implements View.OnClickListener {
        private final PurchaseActivity activity;
        public PurchaseClickListener2(PurchaseActivity activity) {
            this.activity = activity;

        }
        public void onClick(View view) {
            activity.onLifetimeClick(view);
        }
    }

    private final class PurchaseClickListener3 implements View.OnClickListener {
        private final PurchaseActivity activity;
        public PurchaseClickListener3(PurchaseActivity activity) {
            this.activity = activity;

        }
        public void onClick(View view) {
            activity.onYearlyClick(view);
        }
    }

    private final class PurchaseClickListener implements View.OnClickListener {
        private final PurchaseActivity activity;
        public PurchaseClickListener(PurchaseActivity activity) {
            this.activity = activity;

        }
        public void onClick(View view) {
            activity.onOldKeyClick(view);
        }
    }

    /**
     * Holds the manager and SKU captured at post time, so the label update uses the values from
     * that callback; this one serves the lifetime label and PurchaseFlowRunnable the yearly one.
     */
    private final class PurchaseRunnable implements Runnable {
        private final PurchaseActivity activity;
        private final PurchaseManager outer1;
        private final SkuDetails outer2;
        public PurchaseRunnable(PurchaseActivity activity, PurchaseManager billing2, SkuDetails sku2) {
            this.activity = activity;

            this.outer1 = billing2;
            this.outer2 = sku2;
        }
        public void run() {
            activity.onLifetimePriceChanged(this.outer1, this.outer2);
        }
    }

    private final class PurchaseFlowRunnable implements Runnable {
        private final PurchaseActivity activity;
        private final PurchaseManager outer1;
        private final SkuDetails outer2;
        public PurchaseFlowRunnable(PurchaseActivity activity, PurchaseManager billing2, SkuDetails sku2) {
            this.activity = activity;

            this.outer1 = billing2;
            this.outer2 = sku2;
        }
        public void run() {
            activity.onYearlyPriceChanged(this.outer1, this.outer2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.setupCustomActionBar(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_purchase);

        PurchaseManager billing = PurchaseManager.getInstance(this);
        billing.addListener(billingListener);

        // Clicks are attached to the whole option layouts, so hiding layoutYearly in
        // onSetupFinished also removes the yearly purchase path.
        findViewById(R.id.layoutYearly).setOnClickListener(new PurchaseClickListener3(this));
        findViewById(R.id.layoutLifetime).setOnClickListener(new PurchaseClickListener2(this));
        findViewById(R.id.textOldKey).setOnClickListener(new PurchaseClickListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PurchaseManager billing = PurchaseManager.getInstance(this);
        billing.removeListener(billingListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PurchaseManager billing = PurchaseManager.getInstance(this);
        // Re-queried on every resume, so coming back from another screen such as the subscription
        // page refreshes both labels.
        queryYearlyDetails(billing);
        queryLifetimeDetails(billing);
    }

    @Override
    protected void onStart() {
        super.onStart();

        TextView label = findViewById(R.id.textOldKey);
        PurchaseManager billing = PurchaseManager.getInstance(this);
        // queryPurchases is started on each start; the label below depends only on the local key
        // setting, not on that query.
        billing.queryPurchases();
        if (AppSettings2.getInstance(this).isKeyInstalled())
            label.setText(R.string.key_installed);
        else
            label.setText(R.string.have_old_key);
    }

    public void onSubscriptionDialogOk(DialogInterface dialog, int which) {
        openSubscriptionSettings(dialog, which);
    }

    public void onYearlyClick(View view) {
        buyYearly(view);
    }


    public void onLifetimeClick(View view) {
        buyLifetime(view);
    }

    public void onOldKeyClick(View view) {
        restoreOldKey(view);
    }

    public void onLifetimePriceChanged(PurchaseManager billing, SkuDetails sku) {
        onLifetimePriceUpdate(billing, sku);
    }

    public void onLifetimeSkuReceived(PurchaseManager billing, SkuDetails sku) {
        onLifetimeSkuUpdate(billing, sku);
    }

    public void onYearlyPriceChanged(PurchaseManager billing, SkuDetails sku) {
        onYearlyPriceUpdate(billing, sku);
    }

    public void onYearlySkuReceived(PurchaseManager billing, SkuDetails sku) {
        onYearlySkuUpdate(billing, sku);
    }
}
