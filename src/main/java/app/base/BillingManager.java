/*
 * Connects to Google Play Billing for one in-app product and reports its state to a MainActivity.
 * attach stores the activity and calls connect, which builds the BillingClient. When setup
 * finishes, connect queries owned in-app purchases and then requests the formatted price of
 * "premium". Purchase query results reach onPurchasesResponse, which acknowledges unacknowledged
 * purchases and passes a premium flag to the activity. purchase looks up SKU details and launches
 * the billing flow. billingClient is null until connect runs, so attach must come before
 * restorePurchases, fetchPremiumPrice, purchase or acknowledge.
 */
package app.base;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.dravitro.auroranotifier.MainActivity;

import billing.BillingResultListener;
import billing.BillingSetupListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchaseHistoryListener;
import billing.PurchasesResponseListener;
import billing.SkuDetailsListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingManager  implements
        PurchaseHistoryListener,
        PurchasesResponseListener,
        BillingResultListener
{

    /**
     * Null until attach. The callbacks skip it while it is null, but connect and purchase hand it
     * to the billing library directly.
     */
    private MainActivity activity = null;
    /**
     * Set true only by a setup callback that reports OK, and set back to false on disconnect;
     * connect skips rebuilding the client while it is true.
     */
    public boolean connected = false;
    public String premiumPrice = null;
    private BillingClient billingClient;


    /**
     * Walks the purchase history and, for each record in PURCHASED state, acknowledges it if
     * needed and calls onPremiumPurchased, so two purchased records notify the activity twice.
     * Product IDs are not checked, and a non-OK result or a null list does nothing.
     */
    @Override
    public void onPurchaseHistoryResponse (
        BillingResult billingResult,
        List purchaseHistoryRecords
    ) {
        Purchase purchase;
        String purchaseToken;
        int purchaseState;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
            purchaseHistoryRecords != null
        ) {
            Iterator<Purchase> iterator = purchaseHistoryRecords.iterator();
            while (iterator.hasNext()) {
                purchase = iterator.next();
                purchaseToken = purchase.getPurchaseToken();
                purchaseState = purchase.getPurchaseState();
                if (
                    purchaseState == Purchase.PurchaseState.PURCHASED
                ) {
                    if (!purchase.isAcknowledged()) {
                        acknowledge(purchaseToken);
                    }
                    if(activity != null) {
                        activity.onPremiumPurchased();
                    }
                }
            }
        }
    }

    /**
     * Receives the results of acknowledge, which passes this object as the listener; the body
     * leaves them unhandled.
     */
    @Override
    public void onBillingResult(
        BillingResult billingResult
    ) {

    }


    /**
     * Handles owned-purchase queries from restorePurchases and the setup callback. gotPremium
     * starts false and changes only on a "premium" product ID, so a non-OK result, a null list or
     * a list without that ID all report false to the activity. For example, one purchase with SKUs
     * ["premium"] gives setPremiumStatus(true).
     */
    @Override
    public void onPurchasesResponse(
        BillingResult billingResult,
        List list
    ){
        boolean gotPremium = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            Purchase purchase;
            String purchaseToken;
            Iterator<Purchase> iterator = list.iterator();

            while(iterator.hasNext()) {
                purchase = iterator.next();
                // Only entries that are purchased and not yet acknowledged get acknowledged;
                // pending purchases are left as they are.
                if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                    !purchase.isAcknowledged()
                ) {
                    this.acknowledge(purchase.getPurchaseToken());
                }

                purchaseToken = purchase.getPurchaseToken();
                // A purchase counts as premium when any string in purchase.getSkus() equals "premium".
                // Its purchase state is not checked here.
                Iterator<String> iter = purchase.getSkus().iterator();
                while (iter.hasNext()) {
                     if(iter.next().equals("premium")) {
                        gotPremium = true;
                    }
                }
            }
        }

        if (this.activity != null) {
            this.activity.setPremiumStatus(gotPremium);

        }
    }


    /**
     * The outcome arrives in onBillingResult, and billingClient must already have been built by
     * connect.
     */
    public void acknowledge (
        String purchaseToken
    ) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(consumeParams, this);
    }


    /**
     * The answer arrives in onPurchasesResponse and updates the activity's premium status.
     */
    public void restorePurchases () {
        this.billingClient.queryPurchasesAsync("inapp", this);
    }

    /**
     * Always returns true, since setup finishes later in the callback. While connected is false,
     * each call builds a new client with this object as the purchases listener and replaces
     * billingClient.
     */
    public boolean connect () {
        if (!this.connected) {
            this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
            this.billingClient.startConnection(new BillingSetupListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connected = true;
                        billingClient.queryPurchasesAsync("inapp", BillingManager.this);
                    }
                    // Runs after both successful and failed setup, so a price query goes out even
                    // when the response code was not OK.
                    fetchPremiumPrice("premium");
                }
                @Override
                public void onBillingServiceDisconnected() {
                    connected = false;
                }
            });
        }
        return true;
    }

    /**
     * Queries details for a single in-app product ID, stores its formatted one-time price in
     * premiumPrice and shows that price through the activity. A non-OK result or a null list
     * leaves premiumPrice untouched and shows nothing.
     */
    public void fetchPremiumPrice (String productId) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        this.billingClient.queryProductDetailsAsync(params, new SkuDetailsListener() {
            @Override
            public void onSkuDetailsResponse(
                BillingResult billingResult,
                List list
            ) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    Iterator<ProductDetails> productDetailsIterator = list.iterator();
                    ProductDetails productDetails;
                    while (productDetailsIterator.hasNext()) {
                        productDetails = productDetailsIterator.next();
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                        // When several entries arrive, the last one wins. An empty list leaves
                        // premiumPrice as it was, so an earlier value can still be shown.
                        premiumPrice = offerDetails.getFormattedPrice();
                        offerDetails.getPriceAmountMicros();
                    }

                    if (premiumPrice != null && activity != null) {
                        activity.showFragmentMessage(premiumPrice);
                    }
                }
            }
        });
    }

    public boolean attach (
        MainActivity activity
    ) {
        this.activity = activity;
        return this.connect();
    }

    /**
     * Queries SKU details first because the billing flow is launched from them. Only the first
     * returned entry is used; a non-OK result, a null list or an empty list launches nothing.
     */
    public void purchase (
        String product
    ) {
        List<String> skuList = new ArrayList<>();
        skuList.add(product);
        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(skuList).setType("inapp");
        this.billingClient.querySkuDetailsAsync(skuParams.build(), new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(
                BillingResult billingResult,
                List list
            ) {
                Iterator iterator;
                SkuDetails skuDetails;
                BillingFlowParams flowParams;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    iterator = list.iterator();
                    if (iterator.hasNext()) {
                        skuDetails = (SkuDetails) iterator.next();

                        flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                }
            }
        });
    }
}
