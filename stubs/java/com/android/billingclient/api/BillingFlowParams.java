// Stand-in for Play Billing's com.android.billingclient.api.BillingFlowParams (the billing library
// is not served here): what a billing flow is to buy (a product with its offer, or an older
// SkuDetails) and, for a plan change, the purchase it replaces.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the id of the product to buy and the token of the purchase it replaces, whereas the
 * real class also carries each product's offer token and the replacement mode.
 */
public final class BillingFlowParams {
    final String productId;
    final String oldPurchaseToken;

    private BillingFlowParams(String productId, String oldPurchaseToken) {
        this.productId = productId;
        this.oldPurchaseToken = oldPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            String oldToken = subscriptionUpdateParams == null ? null : subscriptionUpdateParams.oldPurchaseToken;
            if (skuDetails != null) {
                return new BillingFlowParams(skuDetails.getSku(), oldToken);
            }
            if (productDetailsParamsList == null || productDetailsParamsList.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            // Only the first entry's product id is kept, even when several products are set.
            return new BillingFlowParams(productDetailsParamsList.get(0).productDetails.getProductId(), oldToken);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                if (productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        final String oldPurchaseToken;

        private SubscriptionUpdateParams(String oldPurchaseToken) {
            this.oldPurchaseToken = oldPurchaseToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String oldPurchaseToken;

            private Builder() {
            }

            public Builder setOldPurchaseToken(String purchaseToken) {
                this.oldPurchaseToken = purchaseToken;
                return this;
            }

            /** Every mode ends here alike: the new purchase takes the old one's place at once. */
            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                // The mode is dropped here, while the real library keeps it and uses it to decide
                // how and when the new plan replaces the old one.
                return this;
            }

            public SubscriptionUpdateParams build() {
                if (oldPurchaseToken == null || oldPurchaseToken.isEmpty()) {
                    throw new IllegalArgumentException("Old SKU purchase token must be provided.");
                }
                return new SubscriptionUpdateParams(oldPurchaseToken);
            }
        }
    }
}
