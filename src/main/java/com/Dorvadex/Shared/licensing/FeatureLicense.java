package com.Dorvadex.Shared.licensing;

/**
 * A feature that the app sells, with the policy it is sold under.
 */
public class FeatureLicense {
    private final String name;
    private final String sku;
    private final FeaturePolicy policy;
    private final boolean bypassed;

    public FeatureLicense(String name, String sku, FeaturePolicy policy, boolean bypassed) {
        this.name = name;
        this.sku = sku;
        this.policy = policy;
        this.bypassed = bypassed;
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public FeaturePolicy getPolicy() {
        return policy;
    }
}
