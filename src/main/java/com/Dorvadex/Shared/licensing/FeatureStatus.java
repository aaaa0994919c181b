package com.Dorvadex.Shared.licensing;

/**
 * Used to show the status of a given feature
 * 
 * 
 */
public enum FeatureStatus {
    // feature is available in the trial period
    InTrialPeriod,
    // the trial period has expired
    TrialExpired,
    // feature is purchased
    FeaturePurchased,
    // feature is not purchased
    FeatureNotPurchased,
    // feature is free
    FreeFeature,
    // exempted from purchase
    FeatureBypassed
}
