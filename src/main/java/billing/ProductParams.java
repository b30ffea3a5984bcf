/*
 * Carries a product type chosen on Builder, and build refuses a null type. The constructor reads
 * the type from the builder once, so the built object keeps that value even if the builder is
 * changed afterwards.
 */
package billing;

public final class ProductParams {

    private final String productType;

    ProductParams(Builder builder, ProductParamsAccess access) {
        this.productType = Builder.getProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        Builder(ProductBuilderAccess access) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        
        public ProductParams build() {
            // Only null fails here; any non-null string, including an empty one, is accepted.
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new ProductParams(this, null);
        }

        
        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
