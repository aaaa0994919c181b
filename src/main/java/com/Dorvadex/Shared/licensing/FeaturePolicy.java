/*
 * Lists the purchase rules a feature can follow, from always free to purchase required, where the
 * bypass variants drop the purchase or trial condition once bypassing is enabled.
 */
package com.Dorvadex.Shared.licensing;

/**
 * Used to indicate how the feature should be purchased
 * 
 * 
 */
public enum FeaturePolicy {
    Free,// the feature is always free
    PurchasedOnly,// the feature has to be purchased
    PurchasedOnlyOrBypassed,// the feature has to be purchased unless
                            // bypassing is enabled
    FreeForTrialPeriodOnly,// the feature is free in the trial period only
    FreeForTrialPeriodOnlyOrBypassed,// the feature is free in the trial period,
                                     // or regardless of the trial period if
                                     // bypassing is enabled
}
