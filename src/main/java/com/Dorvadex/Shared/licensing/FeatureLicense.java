package com.Dorvadex.Shared.licensing;

/**
 * A feature that the app sells, with the policy it is sold under. Nothing turns bypassing on, so
 * the "OrBypassed" policies behave as their plain forms.
 */
public class FeatureLicense {
    private final String name;
    private final String sku;
    private final FeaturePolicy policy;

    public FeatureLicense(String name, String sku, FeaturePolicy policy, boolean unused) {
        this.name = name;
        this.sku = sku;
        this.policy = policy;
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The feature's state after the last licence check.
     */
    public FeatureStatus getStatus() {
        LicenseManager manager = LicenseManager.getInstance();
        switch (policy) {
            case Free:
                return FeatureStatus.FreeFeature;
            case PurchasedOnly:
            case PurchasedOnlyOrBypassed:
                return manager.isPurchased() ? FeatureStatus.FeaturePurchased : FeatureStatus.FeatureNotPurchased;
            default:
                if (manager.isPurchased()) {
                    return FeatureStatus.FeaturePurchased;
                }
                return manager.isInTrial() ? FeatureStatus.InTrialPeriod : FeatureStatus.TrialExpired;
        }
    }
}
