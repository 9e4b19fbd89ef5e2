// Stand-in for the Play Billing library's ProductDetails of a one-time product.
package com.android.billingclient.api;

import java.util.Currency;
import java.util.Locale;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String currencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String currencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }

        /**
         * Built here as symbol, space and two decimals; the real library returns the formatted
         * price text Play sends.
         */
        public String getFormattedPrice() {
            Currency currency = Currency.getInstance(currencyCode);
            return String.format(Locale.getDefault(), "%s %.2f", currency.getSymbol(),
                    priceAmountMicros / 1_000_000.0);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(long priceAmountMicros, String currencyCode) {
        this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode);
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }
}
