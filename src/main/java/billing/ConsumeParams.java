/*
 * Carries a purchase token that can only be filled in through Builder. The caller sets the token
 * on the builder, and build checks it and copies it into a fresh instance through the static
 * setter.
 */
package billing;

public final class ConsumeParams {
    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    ConsumeParams(ConsumeParamsAccess access) {

    }

    static void setPurchaseToken(ConsumeParams consumeParams, String str) {
        consumeParams.purchaseToken = str;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(ConsumeBuilderAccess access) {

        }

        public ConsumeParams build() {
            String str = this.purchaseToken;
            // Only null is rejected here; an empty token passes and is copied unchanged.
            if (str == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams consumeParams = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(consumeParams, str);
            return consumeParams;
        }

        
        /**
         * Calling this again replaces the earlier token, and the builder is returned for chaining.
         */
        public Builder setPurchaseToken(String str) {
            this.purchaseToken = str;
            return this;
        }
    }
}
