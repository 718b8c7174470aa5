/*
 * Keeps one shared connection to the Play Billing client and tracks whether the app is purchased,
 * either through a subscription or a one-time in-app item. Callers register a StateListener with
 * addListener, which creates and connects the client; a successful setup triggers queryPurchases
 * and onSetupFinished for every listener. Purchase updates from the store are acknowledged in
 * handlePurchase, and a successful acknowledgment re-queries and fires onPurchasesUpdated.
 * refreshPurchaseState folds the two query results into one boolean and stores it in AppSettings,
 * so a value is available while the client is not ready; removing the last listener closes the
 * connection.
 */
package com.android.cts.squarehomepro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseManager {
    @SuppressLint("StaticFieldLeak")
    private static PurchaseManager instance;

    /**
     * Null until addListener builds it, and set back to null by disconnect and when removeListener
     * drops the last listener; methods other than isReady and refreshPurchaseState use it
     * directly, so they need a prior addListener.
     */
    private com.android.billingclient.api.BillingClient billingClient;
    /**
     * These listener classes are static and reach the manager through the static instance field,
     * so their callbacks act on whichever instance is current and do nothing once it is null.
     */
    private com.android.billingclient.api.PurchasesUpdatedListener purchaseListener = new PurchaseUpdateListener();
    private com.android.billingclient.api.AcknowledgePurchaseResponseListener billingSetupListener = new BillingSetupListener();
    private com.android.billingclient.api.BillingClientStateListener serviceListener = new ServiceListener();

    private ArrayList<StateListener> listeners;
    /**
     * A null holder means the last query for that type failed or has not answered yet; a holder
     * with a null purchase means the query succeeded and found nothing.
     */
    private PurchaseHolder inappPurchase;
    private PurchaseHolder subsPurchase;
    private PurchaseManager(Context context) {
        this.context = context;
        listeners = new ArrayList<>(10);
    }

    private Context context;

    /**
     * Replaces the shared manager when the caller's application context is a different object from
     * the stored one: the old client connection is ended first, so the new instance starts with no
     * client and no listeners.
     */
    public static PurchaseManager getInstance(Context context) {
        if(instance != null) {
            if (instance.context != context.getApplicationContext()) {
                instance.disconnect();
                instance = null;
            }
        }
        if(instance == null) {
            instance = new PurchaseManager(context.getApplicationContext());
        }

        return instance;
    }

    private void handlePurchase(Purchase purchase) {
        // Only purchases in state 1 (PURCHASED in the billing library) that are not yet
        // acknowledged get acknowledged; pending or already acknowledged ones are left alone, and
        // the answer arrives in BillingSetupListener.
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                com.android.billingclient.api.AcknowledgePurchaseParams ackPurchase = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(ackPurchase, billingSetupListener);
            }
        }
    }

    // Passes only the first SKU details entry of the result to the callback.
    static void deliverFirstSkuDetails(SkuDetailsCallback callback, com.android.billingclient.api.BillingResult result, List list) {
        // A null or empty list calls the callback zero times; the billing result is not inspected.
        if (list != null && list.size() > 0) {
            callback.onSkuDetails((SkuDetails) list.get(0));
        }
    }

    // Passes every SKU details entry of the result to the callback.
    static void deliverAllSkuDetails(SkuDetailsCallback callback, com.android.billingclient.api.BillingResult result, List list) {
        // With three entries the callback is called three times, in list order; a null list calls
        // it zero times.
        if (list != null) {
            for (SkuDetails details : (List<SkuDetails>) list) {
                callback.onSkuDetails(details);
            }
        }
    }

    private static class PurchaseUpdateListener implements com.android.billingclient.api.PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
            // Response code 0 is OK in the billing library; any other code, or a null list, leaves
            // the purchases unhandled.
            if (result.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    if(instance != null) {
                        instance.handlePurchase(purchase);
                    }
                }
            }
        }

    }
    private static class BillingSetupListener implements com.android.billingclient.api.AcknowledgePurchaseResponseListener {

        @Override
        public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
            // After a successful acknowledgment the purchases are re-queried and listeners are
            // told; the re-query is asynchronous, so listeners run before its results arrive,
            // while both holders are still null.
            if (result.getResponseCode() == 0) {
                if(instance != null) {
                    instance.queryPurchases();
                    Iterator<StateListener> iterator = instance.listeners.iterator();
                    while (iterator.hasNext()) {
                        StateListener listener = iterator.next();
                        listener.onPurchasesUpdated(instance);
                    }
                }
            }
        }
    }
    private void disconnect() {
        if (billingClient != null) {
            // Any exception from endConnection is ignored so the field is still cleared and a
            // later addListener builds a fresh client.
            try {
                billingClient.endConnection();
            } catch (Exception ignored) {
            }
            billingClient = null;
        }
    }
    private static class ServiceListener implements com.android.billingclient.api.BillingClientStateListener {
        /**
         * Nothing reconnects here; a later addListener calls startConnection again when the client
         * exists but is not ready.
         */
        @Override
        public void onBillingServiceDisconnected() {

        }

        @Override
        public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
            // Only a successful setup queries purchases and notifies listeners; a failed setup
            // notifies nobody.
            if (result.getResponseCode() == 0) {
                if(instance != null) {
                    instance.queryPurchases();
                    Iterator<StateListener> iterator = instance.listeners.iterator();
                    while (iterator.hasNext()) {
                        StateListener listener = iterator.next();
                        listener.onSetupFinished(instance);
                    }
                }
            }
        }
    }

    public interface StateListener {
        void onPurchasesUpdated(PurchaseManager manager);
        void onSetupFinished(PurchaseManager manager);
    }

    public interface SkuDetailsCallback {
        void onSkuDetails(SkuDetails skuDetails);
    }
    /**
     * With no client it builds one and starts connecting; with a ready client it calls
     * onSetupFinished at once for this listener only; otherwise it restarts the connection, whose
     * completion notifies every listener. Adding the same listener twice stores it twice.
     */
    public void addListener(StateListener listener) {
        synchronized (this) {
            listeners.add(listener);
            if (billingClient == null) {
                billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(purchaseListener).enablePendingPurchases().build();
                billingClient.startConnection(serviceListener);
            } else {
                if (billingClient.isReady()) {
                    listener.onSetupFinished(this);
                } else {
                    billingClient.startConnection(serviceListener);
                }
            }
        }
    }

    /**
     * Clears both holders before querying, so refreshPurchaseState falls back to the saved value
     * until both asynchronous answers are in; each answer calls refreshPurchaseState(null), and a
     * comparison and save happen only once both holders are set.
     */
    public void queryPurchases() {
        inappPurchase = null;
        subsPurchase = null;

        billingClient.queryPurchasesAsync("subs", new com.android.billingclient.api.PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List<Purchase> list) {
                if(result.getResponseCode()==0) {
                    subsPurchase = new PurchaseHolder();
                    // Only the first returned purchase of each type is kept; an empty list leaves
                    // the holder with no purchase, which counts as not purchased.
                    if(list.size()>0) {
                        subsPurchase.purchase = list.get(0);
                    }
                } else {
                    subsPurchase = null;
                }
                // Keeps the stored result (AppSettings2.isPurchased) in step with the store.
                refreshPurchaseState(null);
            }
        });
        billingClient.queryPurchasesAsync("inapp", new com.android.billingclient.api.PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result, List<Purchase> list) {
                if(result.getResponseCode()==0) {
                    inappPurchase = new PurchaseHolder();
                    if(list.size()>0) {
                        inappPurchase.purchase = list.get(0);
                    }
                } else {
                    inappPurchase = null;
                }
                // Keeps the stored result (AppSettings2.isPurchased) in step with the store.
                refreshPurchaseState(null);
            }
        });
    }

    public Purchase getInappPurchase() {
        return inappPurchase != null ? inappPurchase.purchase : null;
    }
    public Purchase getSubsPurchase() {
        return subsPurchase != null ? subsPurchase.purchase : null;
    }
    /**
     * True if either stored purchase is acknowledged. Example: the subscription query found
     * nothing, the in-app query found an acknowledged purchase, saved value false, so true is
     * saved and onStateChanged runs; a second call finds saved true and runs nothing. The callback
     * runs only on a change and may be null.
     */
    public boolean refreshPurchaseState(Runnable onStateChanged) {
        if(isReady() && subsPurchase!= null && inappPurchase != null) {
            boolean purchased = ((subsPurchase.purchase != null && subsPurchase.purchase.isAcknowledged()) || (inappPurchase.purchase != null && inappPurchase.purchase.isAcknowledged()));
            boolean lastResult = AppSettings.getBoolean(context, "PurchaseManager.savedResult", false);
            if(lastResult != purchased) {
                AppSettings.setBoolean(context, "PurchaseManager.savedResult", purchased);
                if(onStateChanged != null) {
                    onStateChanged.run();
                }
            }

            return purchased;
        }
        // Before the client is ready, or while either result is missing, the last saved value is
        // returned, defaulting to false.
        return AppSettings.getBoolean(context, "PurchaseManager.savedResult", false);
    }
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    public boolean isSubscriptionsSupported() {
        // Needs a built client; code 0 means the subscriptions feature is supported.
        return billingClient.isFeatureSupported("subscriptions").getResponseCode() == 0;
    }

    /**
     * The outcome of the purchase screen comes back through PurchaseUpdateListener, which was set
     * on the client, not through this method.
     */
    public void launchPurchaseFlow(Activity activity, SkuDetails details) {
        com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(details).build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    public void querySkuDetailsLifetime(SkuDetailsCallback callback) {
        // When the client is not ready the query is skipped and the callback is never called.
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<String>();
            skuList.add("lifetime");
            com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), new PurchasesUpdateForwarder(callback));
        }
    }
    public void querySkuDetailsYearly(SkuDetailsCallback callback) {
        // Same readiness rule as the lifetime query, here for the subs product "yearly".
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<String>();
            skuList.add("yearly");
            com.android.billingclient.api.SkuDetailsParams.Builder params = com.android.billingclient.api.SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("subs");
            billingClient.querySkuDetailsAsync(params.build(), new PurchasesUpdatedForwarder(callback));
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (this) {
            // Removes one occurrence, and an unknown listener changes nothing; when the list
            // becomes empty the connection is ended and the client dropped, so the next
            // addListener reconnects.
            if (listeners.remove(listener)) {
                if (listeners.size() == 0) {
                    billingClient.endConnection();
                    billingClient = null;
                }
            }
        }
    }
    private static class PurchaseHolder {
        Purchase purchase;
    }

}
