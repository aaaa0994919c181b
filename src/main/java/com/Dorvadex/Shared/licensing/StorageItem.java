package com.Dorvadex.Shared.licensing;

/**
 * Pairs a licence key app with the app that it unlocks.
 */
public class StorageItem {
    private final String licensePackage;
    private final String appPackage;

    public StorageItem(String licensePackage, String appPackage) {
        this.licensePackage = licensePackage;
        this.appPackage = appPackage;
    }

    public String getLicensePackage() {
        return licensePackage;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
