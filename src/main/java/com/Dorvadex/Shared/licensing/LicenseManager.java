/*
 * A process-wide singleton reached through getInstance. checkLicense runs check, which looks for
 * the key app, asks the Play licence server through LicenseChecker, and reports one outcome to the
 * LicenseCallback. Along the way it records in purchased whether the key app was verified.
 * FeatureLicense reads that flag through isPurchased, and the trial through isInTrial, so its
 * answers reflect the last check that finished.
 */
package com.Dorvadex.Shared.licensing;

import android.content.Context;
import android.util.Log;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Shared.util.ShareUtils;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.Date;

/**
 * Checks the licence that the app declares: a separate key app whose purchase the Play licence
 * server verifies. Without a verified key app the app runs for its trial (the first run date plus
 * getVersionCode() days).
 */
public class LicenseManager {
    private static final String TAG = "DorvadexLicenseChecker";
    private static LicenseManager instance;
    /**
     * Written by check's branches, possibly on another thread than the readers, and read by
     * FeatureLicense; volatile makes each write visible to them. It stays false until a check
     * verifies the key app.
     */
    private volatile boolean purchased = false;

    /**
     * Synchronized so that two threads can't each make an instance on first use.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public FeatureLicense getFeature(String name) {
        // A linear search of the app's reports by exact name; the first match wins and an unknown
        // name gives null.
        for (FeatureLicense feature : SharedApplication.getInstance().getReports()) {
            if (feature.getName().equals(name)) {
                return feature;
            }
        }
        return null;
    }

    boolean isPurchased() {
        return purchased;
    }

    boolean isInTrial() {
        SharedApplication app = SharedApplication.getInstance();
        // The trial length in days is the version code; e.g. version code 14 gives the first run
        // date plus 14 × 86400000 ms. The L suffix keeps the product in long, so large codes don't
        // overflow int.
        Date trialEnd = DateUtils.addMillis(app.getFirstRunDate(), app.getVersionCode() * 86400000L);
        return DateUtils.isAfter(trialEnd, new Date());
    }

    /**
     * Decides the licence state and tells the callback; with inBackground the check runs on a
     * worker thread and the callback comes from there.
     */
    public void checkLicense(final Context context, final LicenseCallback callback, boolean inBackground) {
        Runnable check = new Runnable() {
            @Override
            public void run() {
                try {
                    check(context, callback);
                } catch (Throwable e) {
                    Log.e(TAG, "License check failed", e);
                    callback.onError();
                }
            }
        };
        if (inBackground) {
            new Thread(check, TAG).start();
        } else {
            // Without inBackground the check starts on the caller's thread, though the server's
            // answer can still arrive later through the LicenseCheckerCallback.
            check.run();
        }
    }

    private void check(Context context, final LicenseCallback callback) {
        final String keyApp = getKeyApp(context.getPackageName());
        // With no key app installed there is no purchase, so the server is not asked and the
        // outcome depends on the trial alone.
        if (!ShareUtils.isPackageInstalled(context, keyApp)) {
            Log.d(TAG, "No key app " + keyApp + "; in trial: " + isInTrial());
            purchased = false;
            notUnlocked(callback);
            return;
        }
        new LicenseChecker(context, keyApp).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                Log.d(TAG, "Key app " + keyApp + " verified");
                purchased = true;
                callback.onValid();
            }

            @Override
            public void dontAllow(int reason) {
                Log.d(TAG, "Key app " + keyApp + " refused: " + reason);
                purchased = false;
                // RETRY means the server could not give an answer for now, so the user gets a
                // grace period instead of trial or invalid; purchased stays false meanwhile.
                if (reason == LicenseChecker.RETRY) {
                    callback.onGracePeriod();
                } else {
                    notUnlocked(callback);
                }
            }

            @Override
            public void applicationError(int errorCode) {
                Log.e(TAG, "Key app " + keyApp + " could not be verified: " + errorCode);
                // An application error leaves purchased as it was, unlike allow and dontAllow.
                callback.onError();
            }
        });
    }

    private void notUnlocked(LicenseCallback callback) {
        // Shared by the missing-key-app path and the refused path: inside the trial it reports
        // onTrial, after it onInvalid.
        if (isInTrial()) {
            callback.onTrial();
        } else {
            callback.onInvalid();
        }
    }

    /**
     * The key app paired with this app, else the app's own declared key app.
     */
    private String getKeyApp(String packageName) {
        // A storage item pairing this app's own package picks its key app; the first such pairing
        // wins.
        for (StorageItem item : SharedApplication.getInstance().getStorageItems()) {
            if (item.getAppPackage().equals(packageName)) {
                return item.getLicensePackage();
            }
        }
        return SharedApplication.getInstance().getAppId();
    }
}
