package com.Dorvadex.Xposed.XNotifications;

public class GmailScopes {
    /**
     * Listing threads and removing their UNREAD label both need the modify scope.
     */
    public static final String[] SCOPES = {com.google.api.services.gmail.GmailScopes.GMAIL_MODIFY};
}
