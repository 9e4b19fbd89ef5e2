// Stand-in for the Play Billing library's BillingClient. There is no store here: it answers
// unpaid. Its catalogue holds the one-time product "premium", a purchase flow is always
// cancelled, and a purchase exists only when a test's own call adds one (addTestPurchase).
// Answers reach the listeners on the main looper, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.BillingResultListener;
import billing.BillingSetupListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchaseHistoryListener;
import billing.PurchasesResponseListener;
import billing.SkuDetailsListener;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static int nextToken = 1;

    private final PurchaseHistoryListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchaseHistoryListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /** For tests only: the user buys productId outside the app; connected clients are told. */
    public static synchronized Purchase addTestPurchase(String productId, boolean acknowledged) {
        Purchase purchase = new Purchase(productId, "token-" + nextToken++, Purchase.PurchaseState.PURCHASED,
                acknowledged);
        purchases.add(purchase);
        for (BillingClient client : connected) {
            client.post(() -> client.purchasesUpdatedListener.onPurchaseHistoryResponse(ok(),
                    copyPurchases()));
        }
        return purchase;
    }

    /** For tests only: the purchases are refunded and the store forgets its clients. */
    public static synchronized void clearTestPurchases() {
        purchases.clear();
        connected.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchaseHistoryListener listener;

        public Builder setListener(PurchaseHistoryListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingSetupListener listener) {
        synchronized (BillingClient.class) {
            connected.add(this);
        }
        post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void acknowledgePurchase(ConsumeParams params, BillingResultListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code, "");
        post(() -> listener.onBillingResult(result));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> list = copyPurchases();
        post(() -> listener.onPurchasesResponse(ok(), list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, SkuDetailsListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (isInCatalogue(product.productId, product.productType)) {
                list.add(new ProductDetails(49_000_000L, "NOK"));
            }
        }
        post(() -> listener.onSkuDetailsResponse(ok(), list));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, ProductDetailsListener listener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            if (isInCatalogue(sku, params.type)) {
                list.add(new SkuDetails(sku));
            }
        }
        post(() -> listener.onProductDetailsResponse(ok(), list));
    }

    /** Nobody pays here: the flow ends as if the user had cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED, "no store here");
        post(() -> purchasesUpdatedListener.onPurchaseHistoryResponse(cancelled, null));
        return cancelled;
    }

    private static boolean isInCatalogue(String productId, String productType) {
        return "premium".equals(productId) && "inapp".equals(productType);
    }

    private static synchronized List<Purchase> copyPurchases() {
        return new ArrayList<>(purchases);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }
}
