/*
 * Carries one purchase token, set only through Builder; build rejects a null token but accepts an
 * empty string. The ConstructorMarker arguments are ignored and passed as null, and build copies
 * the token through the package-level static setter, which code in this package could also call on
 * an existing instance.
 */
package billing;

public final class ConsumeParams {
    private String purchaseToken;

    ConsumeParams(ConstructorMarker marker) {
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(ConstructorMarker marker) {
        }

        public ConsumeParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams params = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(params, purchaseToken);
            return params;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }

    static void setPurchaseToken(ConsumeParams params, String purchaseToken) {
        params.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
