package com.Dorvadex.Shared.licensing;

/**
 * The outcome of LicenseManager.checkLicense; it may be called off the UI thread.
 */
public interface LicenseCallback {
    void onValid();

    void onInvalid();

    void onTrial();

    void onGracePeriod();

    void onError();
}
