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

    private com.android.billingclient.api.c_2 billingClient;
    private com.android.billingclient.api.i purchaseListener = new PurchaseUpdateListener();
    private com.android.billingclient.api.b_2 billingSetupListener = new BillingSetupListener();
    private com.android.billingclient.api.e serviceListener = new ServiceListener();

    private ArrayList<StateListener> listeners;
    private PurchaseHolder inappPurchase;
    private PurchaseHolder subsPurchase;
    private PurchaseManager(Context context) {
        this.context = context;
        listeners = new ArrayList<>(10);
    }

    private Context context;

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
        if (purchase.b() == 1) {
            if (!purchase.e()) {
                com.android.billingclient.api.a_2 ackPurchase = com.android.billingclient.api.a_2.b().b(purchase.c()).a();
                billingClient.a(ackPurchase, billingSetupListener);
            }
        }
    }

    // Passes only the first SKU details entry of the result to the callback.
    static void deliverFirstSkuDetails(SkuDetailsCallback callback, com.android.billingclient.api.g result, List list) {
        if (list != null && list.size() > 0) {
            callback.onSkuDetails((SkuDetails) list.get(0));
        }
    }

    // Passes every SKU details entry of the result to the callback.
    static void deliverAllSkuDetails(SkuDetailsCallback callback, com.android.billingclient.api.g result, List list) {
        if (list != null) {
            for (SkuDetails details : (List<SkuDetails>) list) {
                callback.onSkuDetails(details);
            }
        }
    }

    private static class PurchaseUpdateListener implements com.android.billingclient.api.i {
        @Override
        public void a(com.android.billingclient.api.g result, List<Purchase> purchases) {
            if (result.a() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    if(instance != null) {
                        instance.handlePurchase(purchase);
                    }
                }
            }
        }

    }
    private static class BillingSetupListener implements com.android.billingclient.api.b_2 {

        @Override
        public void a(com.android.billingclient.api.g result) {
            if (result.a() == 0) {
                if(instance != null) {
                    instance.queryPurchases();
                    Iterator<StateListener> iterator = instance.listeners.iterator();
                    while (iterator.hasNext()) {
                        StateListener listener = iterator.next();
                        listener.onReady(instance);
                    }
                }
            }
        }
    }
    private void disconnect() {
        if (billingClient != null) {
            try {
                billingClient.b();
            } catch (Exception ignored) {
            }
            billingClient = null;
        }
    }
    private static class ServiceListener implements com.android.billingclient.api.e {
        @Override
        public void a() {

        }

        @Override
        public void b(com.android.billingclient.api.g result) {
            if (result.a() == 0) {
                if(instance != null) {
                    instance.queryPurchases();
                    Iterator<StateListener> iterator = instance.listeners.iterator();
                    while (iterator.hasNext()) {
                        StateListener listener = iterator.next();
                        listener.onFailed(instance);
                    }
                }
            }
        }
    }

    public interface StateListener {
        void onReady(PurchaseManager manager);
        void onFailed(PurchaseManager manager);
    }

    public interface SkuDetailsCallback {
        void onSkuDetails(SkuDetails skuDetails);
    }
    public void addListener(StateListener listener) {
        synchronized (this) {
            listeners.add(listener);
            if (billingClient == null) {
                billingClient = com.android.billingclient.api.c_2.f(context).c(purchaseListener).b().a();
                billingClient.i(serviceListener);
            } else {
                if (billingClient.d()) {
                    listener.onFailed(this);
                } else {
                    billingClient.i(serviceListener);
                }
            }
        }
    }

    public void queryPurchases() {
        inappPurchase = null;
        subsPurchase = null;

        billingClient.g("subs", new com.android.billingclient.api.h() {
            @Override
            public void a(com.android.billingclient.api.g result, List<Purchase> list) {
                if(result.a()==0) {
                    subsPurchase = new PurchaseHolder();
                    if(list.size()>0) {
                        subsPurchase.purchase = list.get(0);
                    }
                } else {
                    subsPurchase = null;
                }
            }
        });
        billingClient.g("inapp", new com.android.billingclient.api.h() {
            @Override
            public void a(com.android.billingclient.api.g result, List<Purchase> list) {
                if(result.a()==0) {
                    inappPurchase = new PurchaseHolder();
                    if(list.size()>0) {
                        inappPurchase.purchase = list.get(0);
                    }
                } else {
                    inappPurchase = null;
                }
            }
        });
    }

    public Purchase getInappPurchase() {
        return inappPurchase != null ? inappPurchase.purchase : null;
    }
    public Purchase getSubsPurchase() {
        return subsPurchase != null ? subsPurchase.purchase : null;
    }
    public boolean refreshPurchaseState(Runnable onStateChanged) {
        if(isReady() && subsPurchase!= null && inappPurchase != null) {
            boolean purchased = ((subsPurchase.purchase != null && subsPurchase.purchase.e()) || (inappPurchase.purchase != null && inappPurchase.purchase.e()));
            boolean lastResult = PrefUtils.getBoolean(context, "PurchaseManager.savedResult", false);
            if(lastResult != purchased) {
                PrefUtils.putBoolean(context, "PurchaseManager.savedResult", purchased);
                if(onStateChanged != null) {
                    onStateChanged.run();
                }
            }

            return purchased;
        }
        return PrefUtils.getBoolean(context, "PurchaseManager.savedResult", false);
    }
    public boolean isReady() {
        return billingClient != null && billingClient.d();
    }

    public boolean isSubscriptionsSupported() {
        return billingClient.c("subscriptions").a() == 0;
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails details) {
        com.android.billingclient.api.f billingFlowParams = com.android.billingclient.api.f.b().b(details).a();
        billingClient.e(activity, billingFlowParams);
    }

    public void querySkuDetailsLifetime(SkuDetailsCallback callback) {
        if (billingClient.d()) {
            List<String> skuList = new ArrayList<String>();
            skuList.add("lifetime");
            com.android.billingclient.api.j.a_2 params = com.android.billingclient.api.j.c();
            params.b(skuList).c("inapp");
            billingClient.h(params.a(), new PurchasesUpdateForwarder(callback));
        }
    }
    public void querySkuDetailsYearly(SkuDetailsCallback callback) {
        if (billingClient.d()) {
            List<String> skuList = new ArrayList<String>();
            skuList.add("yearly");
            com.android.billingclient.api.j.a_2 params = com.android.billingclient.api.j.c();
            params.b(skuList).c("subs");
            billingClient.h(params.a(), new PurchasesUpdatedForwarder(callback));
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (this) {
            if (listeners.remove(listener)) {
                if (listeners.size() == 0) {
                    billingClient.b();
                    billingClient = null;
                }
            }
        }
    }
    private static class PurchaseHolder {
        Purchase purchase;
    }

}
