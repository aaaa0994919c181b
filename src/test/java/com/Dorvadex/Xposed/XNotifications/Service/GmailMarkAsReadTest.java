/*
 * Drives Gmail's mark-as-read action end to end under Robolectric: a call to the receiver starts
 * the transparent activity, which asks for an account under request 1000, may ask for consent
 * under request 1001, and then calls a local GmailServer whose root URL is stored in the
 * "Settings" preferences. Each test gets a fresh server with two unread inbox threads for each of
 * the two accounts, and both accounts are added to the account manager. The first test also runs
 * the module's Gmail hook on a notification, against an in-memory mailstore that the test builds
 * and later reads back. The other two tests leave out Play services or consent, one each.
 */
package com.Dorvadex.Xposed.XNotifications.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.Dorvadex.Xposed.XNotifications.GmailScopes;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.GmailHooks;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooksTest;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import gmailserver.GmailServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSpecificHooksTest.ShadowPendingIntentWithIntent.class)
public class GmailMarkAsReadTest {
    private static final String ACCOUNT = "reader@gmail.com";
    // Consent stays given for the rest of the run, so the consent test has an account of its own.
    private static final String NEW_ACCOUNT = "newcomer@gmail.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private GmailServer server;

    @Before
    public void setUp() throws Exception {
        server = new GmailServer();
        // Both accounts get the same two threads, so the action works whichever account is picked.
        for (String account : new String[]{ACCOUNT, NEW_ACCOUNT}) {
            server.addThread(account, "ff", "UNREAD", "INBOX");
            server.addThread(account, "1000", "UNREAD", "INBOX");
            shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        }
        // commit writes synchronously, so the server's URL is stored before any activity reads
        // GmailRootUrl.
        app.getSharedPreferences("Settings", 0).edit().putString("GmailRootUrl", server.getRootUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the scope string from GmailScopes.SCOPES through GoogleAccountCredential, so
     * grantConsent records consent under that string.
     */
    private String scope() {
        return GoogleAccountCredential.usingOAuth2(app, Arrays.asList(GmailScopes.SCOPES)).getScope();
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** The action's broadcast reaches the receiver, which starts the activity; it asks for an account. */
    private ActivityController<GmailMarkAsReadTransparentActivity> markAsRead(String accountName) {
        // onReceive is called directly instead of sending a broadcast; the extra holds the two
        // conversation ids whose server threads, ff and 1000, the tests check.
        new GmailMarkAsReadReceiver().onReceive(app, new Intent()
                .putExtra("conversationId", "255,4096")
                .putExtra("accountName", accountName)
                .putExtra("logTag", "XNotifications_GmailInboxMarkAsReadHook"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GmailMarkAsReadTransparentActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the receiver
        // started.
        return Robolectric.buildActivity(GmailMarkAsReadTransparentActivity.class, started).setup();
    }

    private void pickAccount(Activity activity, String account) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 1000 is the account picker's request code; the RESULT_OK reply carries the chosen name
        // under KEY_ACCOUNT_NAME.
        assertEquals(1000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    private boolean consentAsked(Activity activity) {
        // peek leaves the start queued, so a later getNextStartedActivity can still take it.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        return started != null && GoogleAuthUtil.ACTION_CONSENT.equals(started.getAction());
    }

    private void waitForServer(Activity activity) throws InterruptedException {
        // At most 2400 rounds of 25 ms, 60 seconds in all; it ends early once the activity
        // finishes or a consent start is queued, and idling the main looper each round lets work
        // posted there run.
        for (int i = 0; i < 2400 && !activity.isFinishing() && !consentAsked(activity); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gmail's process with the module's hook, and its mailstore as a database that the test makes. */
    private SQLiteDatabase gmailWithHook() {
        // A null path gives an in-memory database.
        SQLiteDatabase mailstore = SQLiteDatabase.create(null);
        mailstore.execSQL("CREATE TABLE labels (_id INTEGER, canonicalName TEXT)");
        mailstore.execSQL("CREATE TABLE conversation_labels (conversation_id INTEGER, labels_id INTEGER)");
        mailstore.execSQL("INSERT INTO labels VALUES (1, '^u'), (2, '^i')");
        // Conversation 255 has labels 1 and 2, 4096 has label 1, and 77 has label 1 but is not
        // named by the action.
        mailstore.execSQL("INSERT INTO conversation_labels VALUES (255, 1), (255, 2), (4096, 1), (77, 1)");
        // The override hands the hook the test's database and checks the account name, which comes
        // from the JSON in the mail_account extra.
        GmailHooks hook = new GmailHooks() {
            @Override
            protected SQLiteDatabase openMailstoreDatabase(String accountName) {
                assertEquals(ACCOUNT, accountName);
                return mailstore;
            }
        };
        // The notification's content intent carries the conversation and account extras that the
        // hook reads.
        Intent conversation = new Intent().putExtra("conversationUri", "[Conversation id=255]")
                .putExtra("mail_account", "{\"name\":\"" + ACCOUNT + "\"}");
        Notification mail = new Notification.Builder(app, "mail").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentIntent(PendingIntent.getActivity(app, 0, conversation, 0)).build();
        // The hook runs on the built notification.
        hook.handleHookResult(new NotificationHookParams(null, app, mail, 1, null));
        return mailstore;
    }

    @Test
    public void bothThreadsLoseUnreadAndTheActivityFinishes() throws Exception {
        SQLiteDatabase mailstore = gmailWithHook();
        installPlayServices();
        // Consent is granted beforehand, so no request 1001 should be made.
        GoogleAuthUtil.grantConsent(ACCOUNT, scope());
        // Inbox's action carries no account: the picked one is used.
        Activity activity = markAsRead(null).get();

        pickAccount(activity, ACCOUNT);
        waitForServer(activity);

        // ff is left with INBOX only: UNREAD is gone and nothing else changed.
        assertEquals(Arrays.asList("INBOX"), new java.util.ArrayList<>(server.getLabels(ACCOUNT, "ff")));
        assertFalse(server.getLabels(ACCOUNT, "1000").contains("UNREAD"));
        assertTrue(activity.isFinishing());
        // Gmail's own unread rows of the two conversations go; its other rows stay.
        shadowOf(Looper.getMainLooper()).idle();
        // Rows (255,1) and (4096,1) are gone; (255,2) and (77,1) remain, in insertion order.
        assertEquals("255/2 77/1", DatabaseUtils.stringForQuery(mailstore,
                "SELECT group_concat(conversation_id || '/' || labels_id, ' ') FROM conversation_labels", null));
    }

    @Test
    public void withoutPlayServicesTheResolutionDialogShowsAndNothingIsMarked() {
        // Play services are not installed here, so no server call is awaited.
        markAsRead(ACCOUNT);

        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.getLabels(ACCOUNT, "ff").contains("UNREAD"));
    }

    @Test
    public void consentIsAskedUnder1001AndTheRunGoesOnWhenGiven() throws Exception {
        installPlayServices();
        Activity activity = markAsRead(NEW_ACCOUNT).get();
        pickAccount(activity, NEW_ACCOUNT);
        waitForServer(activity);

        // The consent screen is started for result under 1001 while the thread is still unread.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        assertTrue(server.getLabels(NEW_ACCOUNT, "ff").contains("UNREAD"));

        // Removes the same consent start from the plain started-activity queue; otherwise
        // consentAsked would still see it and the next wait would end at once.
        shadowOf(activity).getNextStartedActivity();
        GoogleAuthUtil.grantConsent(NEW_ACCOUNT, scope());
        // A RESULT_OK reply to 1001 lets the run go on to the server.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        waitForServer(activity);

        assertFalse(server.getLabels(NEW_ACCOUNT, "ff").contains("UNREAD"));
        assertTrue(activity.isFinishing());
    }
}
