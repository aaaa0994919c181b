/*
 * Runs one mark-as-read attempt per delivered intent. initFromIntent reads the extras and builds a
 * fresh credential, and onResume then starts startMarkingAsRead once, guarded by authStarted.
 * startMarkingAsRead advances a chain: Play Services check, then account selection (which may need
 * the GET_ACCOUNTS permission), then MarkAsReadTask. Steps that need the user leave through a
 * dialog, a permission request or a result-returning activity; onActivityResult and the
 * EasyPermissions callback either re-enter the chain or finish. The task finishes the activity on
 * success. On failure it shows a Play Services dialog, an authorization screen or a toast, and
 * clears authStarted so a later resume can retry.
 */
package com.Dorvadex.Xposed.XNotifications.Service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.Dorvadex.Xposed.XNotifications.GmailScopes;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.GmailMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ModifyThreadRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Invisible activity that gets Play Services, an account and authorization, then removes the
 * UNREAD label from each thread id it was given and tells Gmail, which marks them read in its own
 * database.
 */
public class GmailMarkAsReadTransparentActivity extends Activity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Rebuilt for every intent, so no account stays selected. A null selected account name makes
     * startMarkingAsRead open the picker.
     */
    private GoogleAccountCredential credential;
    /**
     * Comma-separated decimal Gmail thread ids, e.g. "123,456".
     */
    private String conversationId;
    private String accountName;
    private String logTag;
    /**
     * Stops onResume from starting a second run while one is pending or waiting on the user.
     */
    private boolean authStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmail_mark_as_read_transparent);
        // Keeps the activity out of sight; onResume repeats this after every return, e.g. from the
        // account picker.
        moveTaskToBack(true);
        initFromIntent("onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so initFromIntent reads the new extras instead of the ones
        // from onCreate.
        setIntent(intent);
        initFromIntent("onNewIntent");
    }

    private void initFromIntent(String caller) {
        credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(GmailScopes.SCOPES))
                .setBackOff(new ExponentialBackOff());
        conversationId = getIntent().getStringExtra("conversationId");
        accountName = getIntent().getStringExtra("accountName");
        // The logTag extra must be present; GmailMarkAsReadReceiver always sets it.
        logTag = getIntent().getStringExtra("logTag").replace("_", "-");
        // Lets the onResume that follows start a run for the new intent.
        authStarted = false;
        logMessage("Mark as read activity initialized from " + caller + ", account: " + accountName + ", conversationId: " + conversationId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        moveTaskToBack(true);
        if (!authStarted) {
            authStarted = true;
            startMarkingAsRead();
        }
    }

    /**
     * EasyPermissions calls pickAccount again once request 1003 is granted, which is why
     * onPermissionsGranted does nothing.
     */
    @AfterPermissionGranted(1003)
    private void pickAccount() {
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS)) {
            ArrayList<Account> accounts = null;

            // When the passed account exists on the device, the picker preselects it and offers
            // only that account. Otherwise a null list lets every Google account be offered.
            Account account = findMatchingAccount();
            if (account != null) {
                accounts = new ArrayList<>();
                accounts.add(account);
            }

            Intent intent = AccountPicker.newChooseAccountIntent(account, accounts,
                    new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, RequestCode.REQUEST_ACCOUNT_PICKER);
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this, "XNotifications needs to access your Google account (via Contacts) to complete this task.",
                    1003, Manifest.permission.GET_ACCOUNTS);
        }
    }

    private void logMessage(String message) {
        String sendMessage = "GmailMarkAsReadTransparentActivity: " + message;
        Log.d(logTag, sendMessage);
    }

    /**
     * Lists all accounts and matches both type and name without regard to case. Returns null when
     * the name is empty or nothing matches.
     */
    private Account findMatchingAccount() {
        if (!TextUtils.isEmpty(accountName)) {
            Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType(null);
            for (Account account : accounts) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    if (account.name.equalsIgnoreCase(accountName))
                        return account;
                }
            }
        }
        return null;
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private void resolvePlayServicesError() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // For errors the user cannot resolve, no dialog appears and the chain stops without
        // finishing the activity.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        }
    }

    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, RequestCode.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Distinct from 1003, the code used for the GET_ACCOUNTS permission request.
     */
    private static class RequestCode {
        static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
        static final int REQUEST_ACCOUNT_PICKER = 1000;
        static final int REQUEST_AUTHORIZATION = 1001;
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case below starts the run itself or finishes, so the onResume that follows must
        // not start another.
        authStarted = true;
        switch (requestCode) {
            case RequestCode.REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this,
                            "XNotifications requires Google Play Services. Please install Google Play Services on your device and try again",
                            Toast.LENGTH_LONG)
                            .show();
                    finish();
                } else {
                    startMarkingAsRead();
                }
                break;
            case RequestCode.REQUEST_ACCOUNT_PICKER:
                // The chosen name goes onto the credential, so re-entering startMarkingAsRead now
                // reaches the task. A cancelled or empty result finishes the activity.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        startMarkingAsRead();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case RequestCode.REQUEST_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    startMarkingAsRead();
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions dispatch to onPermissionsGranted, onPermissionsDenied and the
        // annotated pickAccount.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        logMessage("Permission request denied");
        // Without GET_ACCOUNTS there is no account to use, so the activity ends.
        finish();
    }

    /**
     * Checks in order and acts on the first missing prerequisite, so each call advances at most
     * one step.
     */
    private void startMarkingAsRead() {
        if (!isPlayServicesAvailable()) {
            logMessage("Acquiring Google Play Services");
            resolvePlayServicesError();
        } else if (credential.getSelectedAccountName() == null) {
            logMessage("Acquiring Google account");
            pickAccount();
        } else {
            logMessage("Executing async mark as read task");
            new MarkAsReadTask(credential).execute();
        }
    }

    /**
     * Runs the Gmail calls off the UI thread. Success leads to onPostExecute, which finishes the
     * activity. A caught exception cancels the task, so onCancelled handles it instead.
     */
    private class MarkAsReadTask extends AsyncTask<Void, Void, Void> {
        private Gmail gmailService = null;
        private Exception exception = null;

        public MarkAsReadTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from AppSettings rather than the client's built-in default.
            gmailService = new Gmail.Builder(transport, jsonFactory, credential)
                    .setApplicationName("XNotifications")
                    .setRootUrl(AppSettings.getSettings(GmailMarkAsReadTransparentActivity.this).getGmailRootUrl())
                    .build();
        }

        private void markThreadsAsRead() throws IOException {
            String logMessage = "Marked as read Threads:";
            String[] threadIds = conversationId.split(",");
            List<String> labelsToRemove = new ArrayList<>();
            labelsToRemove.add("UNREAD");
            for (String threadId : threadIds) {
                // The API expects hex ids, so for example "123,456" becomes threads 7b and 1c8. A
                // non-numeric id throws NumberFormatException, which reaches onCancelled like any
                // other exception.
                String hexThreadId = Long.toHexString(Long.valueOf(threadId));
                ModifyThreadRequest request = new ModifyThreadRequest().setRemoveLabelIds(labelsToRemove);
                // The picked account is the Gmail user id. If one thread fails, the threads after it
                // are not processed.
                com.google.api.services.gmail.model.Thread thread = gmailService.users().threads().modify(credential.getSelectedAccountName(), hexThreadId, request).execute();
                // Line breaks in the thread JSON are escaped so the whole result goes out as one
                // log message.
                logMessage += "\\r\\nThread marked as read:\\r\\n" + thread.toPrettyString().replace("\r", "\\r").replace("\n", "\\n");
            }
            logMessage(logMessage);
            // Sent only after every thread succeeded, and setPackage limits delivery to the Gmail
            // app.
            sendBroadcast(new Intent(GmailMarkAsReadHook.MARK_AS_READ_ACTION).setPackage("com.google.android.gm")
                    .putExtra("conversationIds", conversationId).putExtra("accountName", credential.getSelectedAccountName()));
        }

        protected Void runInBackground(Void... params) {
            try {
                try {
                    markThreadsAsRead();
                    // Cleared on success so the activity could start a new run if it resumes
                    // before finishing.
                    authStarted = false;
                } catch (Exception e) {
                    exception = e;
                    // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, where
                    // the stored exception decides what the user sees.
                    cancel(true);
                }
            } catch (Throwable ignored) {
                // Any other failure ends the task quietly
            }
            return null;
        }

        /**
         * The superclass onPostExecute does nothing here. The real effect is finishing the
         * invisible activity.
         */
        protected void onTaskFinished(Void output) {
            super.onPostExecute(output);
            GmailMarkAsReadTransparentActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onCancelled() {
            // The exception is null only when something other than runInBackground cancelled the
            // task.
            if (exception != null) {
                logMessage("Error marking as read\\r\\n" + ReflectUtils.exceptionToString(exception, true));
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    GmailMarkAsReadTransparentActivity.this.showPlayServicesErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) exception)
                                    .getConnectionStatusCode());
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    // The authorization result returns with REQUEST_AUTHORIZATION, and
                    // onActivityResult then retries startMarkingAsRead or finishes.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) exception).getIntent(),
                            GmailMarkAsReadTransparentActivity.RequestCode.REQUEST_AUTHORIZATION);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GmailMarkAsReadTransparentActivity.this, "The following error occurred:\n" +
                                    exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GmailMarkAsReadTransparentActivity.this, "Request cancelled.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Lets the next onResume retry after an error. For the authorization case,
            // onActivityResult sets the flag again before onResume runs, so the retry happens only
            // once.
            authStarted = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskFinished(result);
        }

    }
}
