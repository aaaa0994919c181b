/*
 * Stand-in for Google Play Services' sign-in (not here). It hands out an access token for a
 * Google account on the device once the user has consented to the scope; until then it asks for
 * consent through an intent, whose screen is Play Services' own. grantConsent records the user's
 * yes, as that screen would.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleAuthUtil {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";
    private static final Set<String> consents = new HashSet<>();

    public static synchronized void grantConsent(String accountName, String scope) {
        consents.add(accountName + " " + scope);
    }

    public static synchronized String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesAvailabilityException(ConnectionResult.SERVICE_MISSING, "Google Play Services is missing", null);
        }
        boolean onDevice = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            onDevice |= account.name.equals(accountName);
        }
        if (!onDevice) {
            throw new GoogleAuthException("No such account: " + accountName);
        }
        if (!consents.contains(accountName + " " + scope)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(ACTION_CONSENT).putExtra("authAccount", accountName).putExtra("scope", scope));
        }
        return "token-" + UUID.randomUUID();
    }

    /**
     * Tokens are made afresh on each request, so there is nothing to forget.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
