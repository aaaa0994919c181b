/*
 * Builds and runs the module's settings screen: onCreate loads one shared AppSettings object,
 * binds every switch, row and dialog to it, writes each change back at once and, for some options,
 * sends a settings-changed broadcast. A capabilities file checked at startup decides which
 * heads-up, icon and expand options stay visible. Several flows leave the screen and come back
 * through onActivityResult, keyed by request code: the app pickers for the white and black lists,
 * the backup and restore file browser, and the Gmail authorization chain of Play Services check,
 * account choice and a background test query. Backup and restore run on a worker thread behind a
 * progress dialog and report back on the UI thread.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Shared.util.TimeFormatter;
import com.Dorvadex.Xposed.XNotifications.Hooks.Capabilities;
import com.Dorvadex.Xposed.XNotifications.dialogs.AppHelper;
import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppScope;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.HideOrMute;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListThreadsResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives permission results through EasyPermissions.PermissionCallbacks. The request codes it
 * starts are 1000 to 1003 for the Gmail chain and 1 to 8 for the app pickers and the backup and
 * restore browser, and all of their results are handled in onActivityResult.
 */
public class SettingsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private View expandAllNotificationsEnabledDivider;
    private LinearLayout expandAllNotificationsEnabledLayout;
    private LinearLayout notificationClearedOnHeadsUpDismissLayout;
    private View notificationClearedOnHeadsUpDismissDivider;
    private RelativeLayout headsUpHeader;
    private RelativeLayout quietHoursHeader;
    private TextView quietHoursOptionsView;
    private LinearLayout quietHoursOptionsLayout;
    private TextView quietHoursScopeView;
    private LinearLayout quietHoursScopeLayout;
    private ImageView addQuietHoursWhiteListView;
    private LinearLayout quietHoursWhiteListLayout;
    private LinearLayout quietHoursWhiteListListLayout;
    private HorizontalScrollView quietHoursWhiteListScrollView;
    private ImageView addQuietHoursBlackListView;
    private Toolbar appBar;
    private LinearLayout quietHoursBlackListLayout;
    private LinearLayout quietHoursBlackListListLayout;
    private HorizontalScrollView quietHoursBlackListScrollView;
    private TextView quietHoursStartTimeView;
    private LinearLayout quietHoursStartTimeLayout;
    private TextView quietHoursEndTimeView;
    private LinearLayout quietHoursEndTimeLayout;
    /**
     * The single store for every option on this screen. It is assigned near the start of onCreate,
     * so nothing that reads it may run before then. Each dialog and switch writes to it
     * immediately rather than on leaving the screen.
     */
    private AppSettings settings;
    /**
     * Set by showCapabilitiesWarning and read later in onCreate to choose between loading the
     * capabilities file and hiding every device-dependent option, so the warning has to run before
     * that block.
     */
    private boolean capabilitiesFileExists;
    /**
     * Shared by every step of the Gmail chain. initGmailCredentials replaces it, so an account
     * name chosen in onActivityResult lasts only until the next replacement.
     */
    private GoogleAccountCredential credential;
    private LinearLayout capabilitiesLayout;
    /**
     * Summary shown by showCapabilitiesDialog; it is filled only when the capabilities file loads
     * in onCreate.
     */
    private String capabilitiesText;
    private LinearLayout requestGmailPermissionLayout;
    private View headsUpScopeDivider;
    private TextView headsUpScopeView;
    private LinearLayout headsUpScopeLayout;
    private View headsUpWhiteListDivider;
    private ImageView addHeadsUpWhiteListView;
    private LinearLayout headsUpWhiteListLayout;
    private LinearLayout headsUpWhiteListListLayout;
    private HorizontalScrollView headsUpWhiteListScrollView;
    private ImageView addHeadsUpBlackListView;
    private LinearLayout headsUpBlackListLayout;
    private LinearLayout headsUpBlackListListLayout;
    private HorizontalScrollView headsUpBlackListScrollView;

    private View headsUpTimeoutDivider;
    private TextView headsUpTimeoutView;
    private LinearLayout headsUpTimeoutLayout;
    private View headsUpAlphaDivider;
    private TextView headsUpAlphaView;
    private LinearLayout headsUpAlphaLayout;


    private RelativeLayout notificationsIconsHeader;
    private View notificationsIconsScopeDivider;
    private TextView notificationsIconsScopeView;
    private LinearLayout notificationsIconsScopeLayout;
    private View notificationsIconsScopeWhiteListDivider;
    private ImageView addNotificationsIconsScopeWhiteListView;
    private LinearLayout notificationsIconsScopeWhiteListLayout;
    private LinearLayout notificationsIconsScopeWhiteListListLayout;
    private HorizontalScrollView notificationsIconsScopeWhiteListScrollView;
    private ImageView addNotificationsIconsScopeBlackListView;
    private LinearLayout notificationsIconsScopeBlackListLayout;
    private LinearLayout notificationsIconsScopeBlackListListLayout;
    private HorizontalScrollView notificationsIconsScopeBlackListScrollView;
    /**
     * Alias of this for use inside the anonymous listeners, where this would name the listener
     * object.
     */
    private final AppCompatActivity activity = this;

    /**
     * Set by the restore-type dialog when the chosen type includes settings. After a successful
     * restore it is reset and the screen restarts itself, so every view is rebuilt from the
     * restored values.
     */
    private boolean finishAfterRestore = false;

    /**
     * Builds a new OAuth2 credential for the scopes in GmailScopes, with exponential backoff
     * for retries. A new credential starts with no selected account, so connectGmail asks for one
     * before it runs any query.
     */
    private void initGmailCredentials()
    {
        logDebug("initGmailCredentials called");

        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                Arrays.asList(GmailScopes.SCOPES)).setBackOff(new ExponentialBackOff());
    }
    /**
     * Formats an hour and minute by setting them on a Calendar for the current moment and passing
     * the resulting Date to TimeFormatter, so the text follows that formatter's style. Only the
     * hour and minute are changed; the other Calendar fields keep the current time.
     */
    private void updateTimeView(TextView view, int hours, int minutes)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        String formattedTime = TimeFormatter.getInstance(this).formatTime(c.getTime());
        view.setText(formattedTime);
    }
    /**
     * Splits a millisecond offset from midnight into an hour and a minute. For 30,600,000 ms there
     * are 510 whole minutes, and 510 % 60 gives minute 30; there are 8 whole hours, and 8 % 24
     * gives hour 8. The row therefore shows 8:30 in the formatter's style. The % 24 folds an
     * offset of a day or more back into a single day.
     */
    private void displayTime(TextView view, long time)
    {
        long minutesOffset = time/(60 * 1000);
        int minutes = (int)(minutesOffset%60);
        long hoursOffset = time/(60 * 60 * 1000);
        int hours = (int)(hoursOffset%24);
        updateTimeView(view, hours, minutes);
    }
    /**
     * Opens the radial time picker on the stored offset. When its callback fires, the method saves
     * the new offset and refreshes the view that was passed in. The start and end rows share this
     * one method and differ only by view and flag.
     */
    private void pickTime(final TextView view, long time, final boolean isStartTime)
    {
        RadialTimePickerDialogFragment.OnTimeSetListener listener = new RadialTimePickerDialogFragment.OnTimeSetListener() {
            // Converts the picked hour and minute back to a millisecond offset: 22:15 gives 22 ×
            // 3,600,000 + 15 × 60,000 = 80,100,000. The arithmetic is done in int, and the largest
            // value, 23:59, is 86,340,000, which is well inside int range.
            @Override
            public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
                long time = hourOfDay * 1000 * 60 * 60 + minute * 1000 * 60;
                saveQuietHoursTime(isStartTime, time);
                updateTimeView(view, hourOfDay, minute);
            }
        };
        // Uses the same split as displayTime, so the picker opens on the hour and minute that the
        // row currently shows.
        long minutesOffset = time/(60 * 1000);
        int minutes = (int)(minutesOffset%60);
        long hoursOffset = time/(60 * 60 * 1000);
        int hours = (int)(hoursOffset%24);
        RadialTimePickerDialogFragment pickerDialog = new RadialTimePickerDialogFragment()
                .setOnTimeSetListener(listener).setStartTime(hours, minutes).setForced24hFormat();
        // The same fragment tag is used for both the start picker and the end picker.
        pickerDialog.show(activity.getSupportFragmentManager(), "START_TIME_PICKER_TAG");
    }
    /**
     * Every debug line from this activity passes through here with one fixed tag and prefix, so
     * filtering the log by that tag shows the whole Gmail authorization chain in order.
     */
    private void logDebug(String message)
    {
        Log.d("XNotifications-GmailInboxMarkAsReadHook", "GmailMarkAsReadTransparentActivity: " + message);
    }


    /**
     * Draws the quiet-hours black list as a row of 64 × 64 pixel icons, one per package, each
     * filled by the shared icon loader. With a non-empty list the old icons are removed first, so
     * a new pick replaces the row rather than adding to it. With an empty list the strip and its
     * scroll view are hidden and the add image shows instead. The other five lists use the same
     * pattern.
     */
    private void showQuietHoursBlackListIcons(ArrayList<String> packageNames) {
        if (packageNames.size() > 0)
        {
            // Clearing happens only on this branch. On the empty branch the old icons stay in the
            // hidden layout, and the next non-empty call clears them before adding new ones.
            quietHoursBlackListListLayout.removeAllViews();
            ImageView view;
            for (String packageName : packageNames)
            {
                view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // LayoutParams take raw pixels, so the icon size does not scale with screen
                // density.
                view.setLayoutParams(new LinearLayout.LayoutParams(64,64));
                IconLoaderProvider.getIconLoader(this).loadIcon(packageName, view);
                quietHoursBlackListListLayout.addView(view);
            }
            quietHoursBlackListListLayout.setVisibility(View.VISIBLE);
            quietHoursBlackListScrollView.setVisibility(View.VISIBLE);
            addQuietHoursBlackListView.setVisibility(View.GONE);
        }
        else
        {
            quietHoursBlackListListLayout.setVisibility(View.GONE);
            quietHoursBlackListScrollView.setVisibility(View.GONE);
            addQuietHoursBlackListView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Starts AppsActivity with the current package list, so it can show what is already chosen.
     * The request code tells onActivityResult which list to replace: 1 and 2 for the heads-up
     * black and white lists, 3 and 4 for the icons lists, and 7 and 8 for the quiet-hours lists.
     */
    private void launchAppsPicker(ArrayList<String> allowedPackagesList, int requestCode) {
        Intent intent = new Intent(this, AppsActivity.class);
        intent.putStringArrayListExtra("EXTRA_PACKAGE_NAMES_LIST", allowedPackagesList);
        this.startActivityForResult(intent, requestCode);
    }
    /**
     * Enables or disables every quiet-hours row, including both lists. Because it turns both lists
     * on together, callers follow it with updateQuietHoursVisibility, which disables whichever
     * list the current scope does not use.
     */
    private void setQuietHoursSubOptionsEnabled(boolean enabled) {
        ShareUtils.setEnabledRecursively(quietHoursScopeLayout, enabled);
        ShareUtils.setEnabledRecursively(quietHoursOptionsLayout, enabled);
        ShareUtils.setEnabledRecursively(quietHoursStartTimeLayout, enabled);
        ShareUtils.setEnabledRecursively(quietHoursEndTimeLayout, enabled);
        ShareUtils.setEnabledRecursively(quietHoursWhiteListLayout, enabled);
        ShareUtils.setEnabledRecursively(quietHoursBlackListLayout, enabled);
    }
    /**
     * Stores a picked time as milliseconds from midnight; the flag chooses between the start
     * setting and the end setting.
     */
    private void saveQuietHoursTime(boolean isStartTime, long time)
    {
        if (isStartTime)
            settings.setQuietHoursStartTimeOffsetFromMidnight(time);
        else
            settings.setQuietHoursEndTimeOffsetFromMidnight(time);
    }

    /**
     * Entry point of the Gmail row. A new credential is built on every tap, so the account choice
     * starts over, and connectGmail then works through the chain.
     */
    private void requestGmailPermission()
    {
        initGmailCredentials();
        connectGmail();
    }
    private void showQuietHoursWhiteListIcons(ArrayList<String> packageNames) {
        if (packageNames.size() > 0)
        {
            quietHoursWhiteListListLayout.removeAllViews();
            ImageView view;
            for (String packageName : packageNames)
            {
                view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new LinearLayout.LayoutParams(64,64));
                IconLoaderProvider.getIconLoader(this).loadIcon(packageName, view);
                quietHoursWhiteListListLayout.addView(view);
            }
            quietHoursWhiteListListLayout.setVisibility(View.VISIBLE);
            quietHoursWhiteListScrollView.setVisibility(View.VISIBLE);
            addQuietHoursWhiteListView.setVisibility(View.GONE);
        }
        else
        {
            quietHoursWhiteListListLayout.setVisibility(View.GONE);
            quietHoursWhiteListScrollView.setVisibility(View.GONE);
            addQuietHoursWhiteListView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs the next missing step of the Gmail authorization chain and then returns. Each step's
     * result arrives in onActivityResult under code 1002, 1000 or 1001, which calls connectGmail
     * again. For example, with Play Services present and no account picked, the first call opens
     * the account chooser. Its result sets the account name, and the second call reaches the
     * background query.
     */
    private void connectGmail()
    {
        // The order is fixed: Play Services first, then an account, then the query. A failed check
        // stops here until its dialog result returns under code 1002.
        if (!hasPlayServices())
        {
            logDebug("Acquiring Google Play Services");
            acquireGooglePlayServices();
        }
        else if (credential.getSelectedAccountName() == null)
        {
            logDebug("Acquiring Google account");
            chooseAccount();
        }
        else
        {
            // Creates a new task object each time, because an AsyncTask instance can be executed
            // only once.
            new RequestGmailPermissionsTask(credential).execute();
        }
    }

    /**
     * Same rendering as the quiet-hours lists, applied to the heads-up white list. It runs at
     * startup with the stored list and again with the list just picked under request code 2.
     */
    private void showHeadsUpWhiteListIcons(ArrayList<String> packageNames) {
        if (packageNames.size() > 0)
        {
            headsUpWhiteListListLayout.removeAllViews();
            ImageView view;
            for (String packageName : packageNames)
            {
                view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new LinearLayout.LayoutParams(64,64));
                IconLoaderProvider.getIconLoader(this).loadIcon(packageName, view);
                headsUpWhiteListListLayout.addView(view);
            }
            headsUpWhiteListListLayout.setVisibility(View.VISIBLE);
            headsUpWhiteListScrollView.setVisibility(View.VISIBLE);
            addHeadsUpWhiteListView.setVisibility(View.GONE);
        }
        else
        {
            headsUpWhiteListListLayout.setVisibility(View.GONE);
            headsUpWhiteListScrollView.setVisibility(View.GONE);
            addHeadsUpWhiteListView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Heads-up black list counterpart, fed by request code 1.
     */
    private void showHeadsUpBlackListIcons(ArrayList<String> packageNames) {
        if (packageNames.size() > 0)
        {
            headsUpBlackListListLayout.removeAllViews();
            ImageView view;
            for (String packageName : packageNames)
            {
                view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new LinearLayout.LayoutParams(64,64));
                IconLoaderProvider.getIconLoader(this).loadIcon(packageName, view);
                headsUpBlackListListLayout.addView(view);
            }
            headsUpBlackListListLayout.setVisibility(View.VISIBLE);
            headsUpBlackListScrollView.setVisibility(View.VISIBLE);
            addHeadsUpBlackListView.setVisibility(View.GONE);
        }
        else
        {
            headsUpBlackListListLayout.setVisibility(View.GONE);
            headsUpBlackListScrollView.setVisibility(View.GONE);
            addHeadsUpBlackListView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns true only for the SUCCESS status. Any other code, including one the user could fix,
     * counts as missing.
     */
    private boolean hasPlayServices() {
        int playServicesStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return playServicesStatusCode == ConnectionResult.SUCCESS;
    }
    /**
     * Reads the status again and shows the system resolution dialog only when the user can fix the
     * problem. For a status that cannot be resolved, nothing is shown and the chain simply ends.
     */
    private void acquireGooglePlayServices()
    {
        logDebug("acquireGooglePlayServices called");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(statusCode)) {
            showGooglePlayServicesErrorDialog(statusCode);
        }
    }
    /**
     * Notification-icons white list counterpart, fed by request code 4. Its caller in
     * onActivityResult also tells NotificationHelper that an icon setting changed.
     */
    private void showNotificationIconsWhiteListIcons(ArrayList<String> packageNames) {
        if (packageNames.size() > 0)
        {
            notificationsIconsScopeWhiteListListLayout.removeAllViews();
            ImageView view;
            for (String packageName : packageNames)
            {
                view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new LinearLayout.LayoutParams(64,64));
                IconLoaderProvider.getIconLoader(this).loadIcon(packageName, view);
                notificationsIconsScopeWhiteListListLayout.addView(view);
            }
            notificationsIconsScopeWhiteListListLayout.setVisibility(View.VISIBLE);
            notificationsIconsScopeWhiteListScrollView.setVisibility(View.VISIBLE);
            addNotificationsIconsScopeWhiteListView.setVisibility(View.GONE);
        }
        else
        {
            notificationsIconsScopeWhiteListListLayout.setVisibility(View.GONE);
            notificationsIconsScopeWhiteListScrollView.setVisibility(View.GONE);
            addNotificationsIconsScopeWhiteListView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * EasyPermissions calls the method carrying this annotation again once request 1003 is
     * granted. After the user allows GET_ACCOUNTS, the flow therefore continues here without
     * another tap.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount()
    {
        logDebug("chooseAccount called");
        // With the permission held, the credential's chooser intent starts under code 1000, and
        // its result sets the account name. Without the permission, the request is made under code
        // 1003 and the rationale text is shown to the user.
        if (EasyPermissions.hasPermissions(
                this, Manifest.permission.GET_ACCOUNTS))
        {
            logDebug("chooseAccount has accounts permission, selecting account");

            // Start a dialog from which the user can choose an account
            startActivityForResult(
                    credential.newChooseAccountIntent(),
                    1000);
        }
        else
        {
            logDebug("chooseAccount does not have accounts permission, requesting");

            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(
                    this,
                    "XNotifications needs to access your Google account (via Contacts) to complete this task.",
                    1003,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Notification-icons black list counterpart, fed by request code 3.
     */
    private void showNotificationIconsBlackListIcons(ArrayList<String> packageNames) {
        if (packageNames.size() > 0)
        {
            notificationsIconsScopeBlackListListLayout.removeAllViews();
            ImageView view;
            for (String packageName : packageNames)
            {
                view = new ImageView(this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setLayoutParams(new LinearLayout.LayoutParams(64,64));
                IconLoaderProvider.getIconLoader(this).loadIcon(packageName, view);
                notificationsIconsScopeBlackListListLayout.addView(view);
            }
            notificationsIconsScopeBlackListListLayout.setVisibility(View.VISIBLE);
            notificationsIconsScopeBlackListScrollView.setVisibility(View.VISIBLE);
            addNotificationsIconsScopeBlackListView.setVisibility(View.GONE);
        }
        else
        {
            notificationsIconsScopeBlackListListLayout.setVisibility(View.GONE);
            notificationsIconsScopeBlackListScrollView.setVisibility(View.GONE);
            addNotificationsIconsScopeBlackListView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Opens a slider dialog for heads-up alpha from 0 to 100. The row is disabled while the dialog
     * is open, so a second tap cannot stack another dialog on top. OK, Cancel and the dismiss
     * listener each re-enable it, so the row comes back however the dialog closes.
     */
    private void showAlphaDialog() {
        headsUpAlphaLayout.setEnabled(false);
        int currentAlpha = settings.getHeadsUpAlpha();
        // The layout is inflated into a throwaway FrameLayout. With a non-null root, inflate
        // returns that container and findViewById searches inside it, so the container is what
        // becomes the dialog's view.
        FrameLayout container = new FrameLayout(this);
        View alphaLayout = getLayoutInflater().inflate(
                R.layout.seekbar_dialog_view,
                container);
        TextView alphaDescriptionView = (TextView) alphaLayout.findViewById(android.R.id.text1);
        alphaDescriptionView.setText(getString(R.string.heads_up_alpha_description));
        TextView commentsTextView = (TextView) alphaLayout.findViewById(R.id.comments);
        commentsTextView.setVisibility(View.GONE);
        final TextView alphaValueView = (TextView) alphaLayout.findViewById(android.R.id.text2);
        alphaValueView.setText(String.valueOf(currentAlpha));
        SeekBar seekBar = (SeekBar) alphaLayout.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.incrementProgressBy(5);
        seekBar.setProgress(currentAlpha);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds down to a multiple of 5 for display: a drag to 37 shows 35, and 99 shows
                // 95, so only 100 itself reaches the top value. OK saves the displayed text, not
                // the slider position.
                int newProgress = (progress / 5) * 5;
                alphaValueView.setText(String.valueOf(newProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final AlertDialog.Builder alphaDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        alphaDialogBuilder.setTitle(getString(R.string.heads_up_alpha))
                .setView(alphaLayout)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Parses the label back to an int, so the stored alpha is always the
                        // rounded multiple of 5 that was on screen. Reading it back from settings
                        // for the row label shows exactly what was stored.
                        settings.setHeadsUpAlpha(Integer.valueOf(alphaValueView.getText().toString()));
                        headsUpAlphaView.setText(String.valueOf(settings.getHeadsUpAlpha()));
                        dialog.dismiss();
                        headsUpAlphaLayout.setEnabled(true);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        headsUpAlphaLayout.setEnabled(true);
                    }
                });
        AlertDialog alphaDialog = alphaDialogBuilder.create();
        // Covers closing by the back button or a tap outside the dialog, where neither button's
        // listener runs.
        alphaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                headsUpAlphaLayout.setEnabled(true);
            }
        });
        alphaDialog.show();
    }

    /**
     * Checks for the capabilities file and records the result in capabilitiesFileExists for
     * onCreate. If the file is missing, it shows a notice that cannot be cancelled. If the last
     * recorded check is non-zero and older than the current boot time, a restart has already
     * happened since that check, so the after-restart wording is used instead. For example, a
     * check stored before a boot at time B, with the file still missing after B, selects that
     * wording. The current time is recorded only when the file is missing.
     */
    private void showCapabilitiesWarning() {
        String capabilitiesFile = Capabilities.getCapabilitiesPath();
        capabilitiesFileExists = new File(capabilitiesFile).exists();
        if (!capabilitiesFileExists) {
            // The message is built as HTML and passed through Html.fromHtml, so the line breaks
            // and the text color render inside the dialog.
            String message = String.format("<font color='#000000'>%s<br>%s</font>",
                    getString(R.string.capabilities_file_not_exists),
                    getString(R.string.capabilities_file_not_exists_2));
            final long lastVerifyTime = settings.getLastVerifyCapabilitiesTime();
            if ((lastVerifyTime > 0) && (lastVerifyTime < NotificationHelper.getBootTime())) {
                message = String.format("<font color='#000000'>%s<br>%s<br>%s</font>",
                        getString(R.string.capabilities_file_not_exists_after_restart),
                        getString(R.string.capabilities_file_not_exists_after_restart_2),
                        getString(R.string.capabilities_file_not_exists_after_restart_3));
            }
            AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(activity);
            alertDialogBuilder.setMessage(Html.fromHtml(message));
            // Cannot be cancelled, so only the OK button closes it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            settings.setLastVerifyCapabilitiesTime(System.currentTimeMillis());
        }
    }

    /**
     * Hides every option whose support depends on the device: the whole heads-up group, the
     * notification-icons group, the expand-all switch and the cleared-on-dismiss switch. It is
     * used when the capabilities file is missing or fails to load, so no option is offered without
     * a capability record behind it.
     */
    private void hideUnsupportedOptions() {
        headsUpHeader.setVisibility(View.GONE);
        headsUpBlackListLayout.setVisibility(View.GONE);
        headsUpWhiteListLayout.setVisibility(View.GONE);
        headsUpWhiteListDivider.setVisibility(View.GONE);
        headsUpScopeLayout.setVisibility(View.GONE);
        headsUpScopeDivider.setVisibility(View.GONE);
        headsUpTimeoutLayout.setVisibility(View.GONE);
        headsUpTimeoutDivider.setVisibility(View.GONE);
        headsUpAlphaLayout.setVisibility(View.GONE);
        headsUpAlphaDivider.setVisibility(View.GONE);
        notificationsIconsHeader.setVisibility(View.GONE);
        notificationsIconsScopeLayout.setVisibility(View.GONE);
        notificationsIconsScopeDivider.setVisibility(View.GONE);
        notificationsIconsScopeWhiteListLayout.setVisibility(View.GONE);
        notificationsIconsScopeWhiteListDivider.setVisibility(View.GONE);
        notificationsIconsScopeBlackListLayout.setVisibility(View.GONE);
        expandAllNotificationsEnabledLayout.setVisibility(View.GONE);
        expandAllNotificationsEnabledDivider.setVisibility(View.GONE);
        notificationClearedOnHeadsUpDismissLayout.setVisibility(View.GONE);
        notificationClearedOnHeadsUpDismissDivider.setVisibility(View.GONE);
    }

    /**
     * Shows the summary loaded in onCreate under a bold heading, or the unable-to-determine text
     * when none was loaded. Unlike the warning, this dialog can be cancelled, so the dismiss
     * listener re-enables the row after a back press.
     */
    private void showCapabilitiesDialog() {
        capabilitiesLayout.setEnabled(false);
        String message = String.format("<font color='#000000'><b>%s</b><br><br>%s </font>",
                getString(R.string.mode_capabilities_en),
                capabilitiesText != null ? capabilitiesText : getString(R.string.unable_to_determine_device_capabilities));
        AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        alertDialogBuilder.setMessage(Html.fromHtml(message));
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                capabilitiesLayout.setEnabled(true);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                capabilitiesLayout.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Maps the stored timeout to text. The value -1 means system default, Integer.MAX_VALUE means
     * never, and any other value is shown as that many seconds, so 7 becomes 7 followed by the
     * seconds word. showTimeoutDialog uses the same two special values.
     */
    private void updateTimeoutLabel() {
        String timeoutString = settings.getHeadsUpTimeout() == -1 ?
                getString(R.string.system_default_en) :
                (settings.getHeadsUpTimeout() == Integer.MAX_VALUE ?
                        getString(R.string.never_en) :
                        String.format("%d %s",
                                settings.getHeadsUpTimeout(),
                                getString(R.string.seconds_en)));
        headsUpTimeoutView.setText(timeoutString);
    }

    /**
     * Edits the heads-up timeout on a slider from 0 to 21 whose two ends stand for the special
     * values. Position 0 means -1 (system default), position 21 means Integer.MAX_VALUE (never),
     * and positions 1 to 20 are seconds stored unchanged.
     */
    private void showTimeoutDialog() {
        headsUpTimeoutLayout.setEnabled(false);
        // Maps the stored value to a slider position: -1 gives 0, Integer.MAX_VALUE gives 21, and
        // 12 gives 12.
        int seekBarValue = settings.getHeadsUpTimeout() == -1 ?
                0 : (settings.getHeadsUpTimeout() == Integer.MAX_VALUE ?
                21 : settings.getHeadsUpTimeout());
        FrameLayout container = new FrameLayout(this);
        View timeoutLayout = getLayoutInflater().inflate(
                R.layout.seekbar_dialog_view,
                container);
        TextView timeoutDescriptionView = (TextView) timeoutLayout.findViewById(android.R.id.text1);
        timeoutDescriptionView.setText(getString(R.string.heads_up_timeout_description));
        TextView commentsTextView = (TextView) timeoutLayout.findViewById(R.id.comments);
        commentsTextView.setVisibility(View.GONE);
        final TextView timeoutValueView = (TextView) timeoutLayout.findViewById(android.R.id.text2);
        timeoutValueView.setText(
                seekBarValue == 0 ?
                        getString(R.string.system_default_en) :
                        (seekBarValue == 21 ?
                                getString(R.string.never_en) :
                                getString(R.string.number_of_seconds_en, seekBarValue)));
        final SeekBar seekBar = (SeekBar) timeoutLayout.findViewById(R.id.seekBar);
        seekBar.setMax(21);
        seekBar.setProgress(seekBarValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the slider as it moves; nothing is saved until OK is pressed.
                timeoutValueView.setText(
                        progress == 0 ?
                                getString(R.string.system_default_en) :
                                (progress == 21 ?
                                        getString(R.string.never_en) :
                                        getString(R.string.number_of_seconds_en, progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        final AlertDialog.Builder timeoutDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        timeoutDialogBuilder.setTitle(getString(R.string.heads_up_timeout))
                .setView(timeoutLayout)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Applies the inverse mapping on OK: position 0 saves -1, 21 saves
                        // Integer.MAX_VALUE, and 9 saves 9. updateTimeoutLabel then rebuilds the
                        // row text from settings.
                        settings.setHeadsUpTimeout(
                                (seekBar.getProgress() == 0 ?
                                        -1 : (seekBar.getProgress() == 21 ?
                                        Integer.MAX_VALUE : seekBar.getProgress())));
                        updateTimeoutLabel();
                        dialog.dismiss();
                        headsUpTimeoutLayout.setEnabled(true);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        headsUpTimeoutLayout.setEnabled(true);
                    }
                });
        AlertDialog timeoutDialog = timeoutDialogBuilder.create();
        timeoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                headsUpTimeoutLayout.setEnabled(true);
            }
        });
        timeoutDialog.show();
    }

    /**
     * Despite its name, this changes enabled state, not visibility. Both lists are disabled when
     * quiet hours are off or cover all applications. ExcludeBlackList enables only the black list,
     * and any other scope enables only the white list. Because setQuietHoursSubOptionsEnabled
     * enables both lists, this must run after it.
     */
    private void updateQuietHoursVisibility()
    {
        if ((!settings.isQuietHoursEnabled()) || (settings.getQuietHoursScope() == AppScope.IncludeAllApplications))
        {
            ShareUtils.setEnabledRecursively(quietHoursWhiteListLayout, false);
            ShareUtils.setEnabledRecursively(quietHoursBlackListLayout, false);
        }
        else
        {
            if (settings.getQuietHoursScope() == AppScope.ExcludeBlackList) {
                ShareUtils.setEnabledRecursively(quietHoursWhiteListLayout, false);
                ShareUtils.setEnabledRecursively(quietHoursBlackListLayout, true);
            }
            else
            {
                ShareUtils.setEnabledRecursively(quietHoursWhiteListLayout, true);
                ShareUtils.setEnabledRecursively(quietHoursBlackListLayout, false);
            }
        }
    }

    /**
     * Applies the same enabled-state rule to the heads-up lists. Both lists are disabled for
     * IncludeAllApplications and for ExcludeAllApplications. ExcludeBlackList enables only the
     * black list, and any other scope enables only the white list.
     */
    private void updateHeadsUpVisibility() {
        if ((settings.getHeadsUpScope() == AppScope.ExcludeAllApplications) ||
                (settings.getHeadsUpScope() == AppScope.IncludeAllApplications))
        {
            ShareUtils.setEnabledRecursively(headsUpWhiteListLayout, false);
            ShareUtils.setEnabledRecursively(headsUpBlackListLayout, false);
        }
        else
        {
            if (settings.getHeadsUpScope() == AppScope.ExcludeBlackList) {
                ShareUtils.setEnabledRecursively(headsUpWhiteListLayout, false);
                ShareUtils.setEnabledRecursively(headsUpBlackListLayout, true);
            }
            else
            {
                ShareUtils.setEnabledRecursively(headsUpWhiteListLayout, true);
                ShareUtils.setEnabledRecursively(headsUpBlackListLayout, false);
            }
        }
    }



    /**
     * Applies the same rule to the notification-icons lists, based on the icons scope.
     */
    private void updateNotificationIconsVisibility() {
        if ((settings.getNotificationsIconsScope() == AppScope.ExcludeAllApplications) ||
                (settings.getNotificationsIconsScope() == AppScope.IncludeAllApplications))
        {
            ShareUtils.setEnabledRecursively(notificationsIconsScopeWhiteListLayout, false);
            ShareUtils.setEnabledRecursively(notificationsIconsScopeBlackListLayout, false);
        }
        else
        {
            if (settings.getNotificationsIconsScope() == AppScope.ExcludeBlackList) {
                ShareUtils.setEnabledRecursively(notificationsIconsScopeWhiteListLayout, false);
                ShareUtils.setEnabledRecursively(notificationsIconsScopeBlackListLayout, true);
            }
            else
            {
                ShareUtils.setEnabledRecursively(notificationsIconsScopeWhiteListLayout, true);
                ShareUtils.setEnabledRecursively(notificationsIconsScopeBlackListLayout, false);
            }
        }
    }


    /**
     * Lists the scope labels with the current scope marked by its ordinal, and saves by index
     * through AppScope.values(). This relies on getLabels returning the labels in enum declaration
     * order. The setItems listener receives the tapped index and closes the dialog itself, then
     * updateHeadsUpVisibility re-applies which list can be used.
     */
    private void showHeadsUpScopeDialog() {
        headsUpScopeLayout.setEnabled(false);
        AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        final ArrayList<String> scopes = AppScope.getLabels(this);
        String[] items = scopes.toArray(new String[scopes.size()]);
        int selectedItem = settings.getHeadsUpScope().ordinal();
        alertDialogBuilder.setTitle(getString(R.string.heads_up_scope))
                .setSingleChoiceItems(items, selectedItem, null)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        headsUpScopeLayout.setEnabled(true);
                    }
                });

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                headsUpScopeView.setText(scopes.get(id));
                settings.setHeadsUpScope(AppScope.values()[id]);
                dialog.dismiss();
                headsUpScopeLayout.setEnabled(true);
                updateHeadsUpVisibility();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                headsUpScopeLayout.setEnabled(true);
            }
        });
        alertDialog.show();
    }
    /**
     * Uses the same index-based pattern for the quiet-hours mode, with HideOrMute labels and
     * values. No follow-up call is made, because the mode does not affect which rows are enabled.
     */
    private void showQuietHoursOptionsDialog() {
        quietHoursOptionsLayout.setEnabled(false);
        AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        final ArrayList<String> modes = HideOrMute.getLabels(this);
        String[] items = modes.toArray(new String[modes.size()]);
        int selectedItem = settings.getQuietHoursMode().ordinal();
        alertDialogBuilder.setTitle(getString(R.string.quiet_hours_options))
                .setSingleChoiceItems(items, selectedItem, null)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quietHoursOptionsLayout.setEnabled(true);
                    }
                });

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                quietHoursOptionsView.setText(modes.get(id));
                settings.setQuietHoursMode(HideOrMute.values()[id]);
                dialog.dismiss();
                quietHoursOptionsLayout.setEnabled(true);
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                quietHoursOptionsLayout.setEnabled(true);
            }
        });
        alertDialog.show();
    }
    /**
     * Uses the same pattern for the icons scope. After saving, it re-applies the list state and
     * notifies NotificationHelper that an icon setting changed.
     */
    private void showNotificationIconsScopeDialog() {
        notificationsIconsScopeLayout.setEnabled(false);
        AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        final ArrayList<String> scopes = AppScope.getLabels(this);
        String[] items = scopes.toArray(new String[scopes.size()]);
        int selectedItem = settings.getNotificationsIconsScope().ordinal();
        alertDialogBuilder.setTitle(getString(R.string.notifications_icons_scope))
                .setSingleChoiceItems(items, selectedItem, null)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notificationsIconsScopeLayout.setEnabled(true);
                    }
                });

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                notificationsIconsScopeView.setText(scopes.get(id));
                settings.setNotificationsIconsScope(AppScope.values()[id]);
                dialog.dismiss();
                notificationsIconsScopeLayout.setEnabled(true);
                updateNotificationIconsVisibility();
                NotificationHelper.notifyIconsSettingChanged(SettingsActivity.this);
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notificationsIconsScopeLayout.setEnabled(true);
            }
        });
        alertDialog.show();
    }


    /**
     * Quiet hours offer only three scopes, because the exclude-all label is removed from the list
     * by its text. Since positions then no longer match enum ordinals, the current choice is
     * mapped by hand to position 1 or 2, with 0 for anything else. The tapped label is mapped back
     * by comparing text, and anything unmatched defaults to IncludeAllApplications.
     */
    private void showQuietHoursScopeDialog() {
        quietHoursScopeLayout.setEnabled(false);
        AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(this);
        final ArrayList<String> scopes = AppScope.getLabels(this);
        // remove(Object) drops the first label equal to that string; if no label matches, the list
        // keeps all its entries.
        scopes.remove(getString(R.string.exclude_all_applications));
        String[] items = scopes.toArray(new String[scopes.size()]);

        int selectedItem = 0;
        if (settings.getQuietHoursScope() == AppScope.IncludeWhiteList)
            selectedItem = 1;
        else if (settings.getQuietHoursScope() == AppScope.ExcludeBlackList)
            selectedItem = 2;

        alertDialogBuilder.setTitle(getString(R.string.quiet_hours_scope))
                .setSingleChoiceItems(items, selectedItem, null)
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quietHoursScopeLayout.setEnabled(true);
                    }
                });

        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                quietHoursScopeView.setText(scopes.get(id));
                // For example, tapping the label equal to exclude_black_list saves
                // ExcludeBlackList, while a label matching neither string saves
                // IncludeAllApplications.
                AppScope scope = AppScope.IncludeAllApplications;
                if (scopes.get(id).equals(getString(R.string.include_white_list)))
                    scope = AppScope.IncludeWhiteList;
                else if (scopes.get(id).equals(getString(R.string.exclude_black_list)))
                    scope = AppScope.ExcludeBlackList;
                settings.setQuietHoursScope(scope);
                dialog.dismiss();
                quietHoursScopeLayout.setEnabled(true);
                updateQuietHoursVisibility();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                quietHoursScopeLayout.setEnabled(true);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the Play Services resolution dialog with request code 1002, so its outcome arrives in
     * onActivityResult and restarts connectGmail on success. It is used both before the chain
     * starts and when the background query fails because of Play Services.
     */
    void showGooglePlayServicesErrorDialog(int statusCode)
    {
        logDebug("showGooglePlayServicesAvailabilityErrorDialog called");
        GoogleApiAvailability.getInstance().getErrorDialog(this, statusCode, 1002).show();
    }

    /**
     * The single handler for every result this screen requests. Codes 1000 to 1002 continue the
     * Gmail chain, and all other codes fall to the default branch. There, separate if chains test
     * each code, and at most one block runs because the code has a single value. Every block in
     * the default branch also requires RESULT_OK, so a cancelled picker or browser leaves settings
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        logDebug("onActivityResult, code: " + requestCode + ", OK: " + (resultCode == Activity.RESULT_OK));
        // Handle results from startActivityForResult
        switch (requestCode)
        {
            // The chooser result needs all three checks: a cancelled chooser returns no data, and
            // an intent without extras carries no account name. The chain continues only when a
            // name arrives.
            case 1000:
                // Account selector responded
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    // Retrieve the account name
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null)
                    {
                        credential.setSelectedAccountName(accountName);
                        logDebug("Got account " + accountName);
                        Toast.makeText(this, "Permission for account " +
                                accountName + " acquired", Toast.LENGTH_LONG).show();
                        // Calls connectGmail now that the name is set, which moves the chain on to
                        // the background query.
                        connectGmail();
                    }
                }
                else
                {
                    logDebug("Error getting account");
                }
                break;

            // Code 1001 is the consent screen from a UserRecoverableAuthIOException; after consent
            // the query is tried again.
            case 1001:
                // Part of authorization flow, completed the user authorization
                if (resultCode != Activity.RESULT_OK)
                    logDebug("did not get authorization");
                else
                {
                    logDebug("Got authorization");
                    connectGmail();
                }
                break;

            // Code 1002 follows the Play Services dialog; on failure the chain stops with a toast.
            case 1002:
                // Part of play services install flow, completed the install
                if (resultCode != Activity.RESULT_OK)
                {
                    logDebug("Failure requesting Google Play services");
                    Toast.makeText(this, "XNotifications requires Google Play Services. " +
                            "Please install Google Play Services on your device and try again", Toast.LENGTH_LONG).show();
                }
                else
                {
                    logDebug("Got Google Play services");
                    connectGmail();
                }
                break;

            default:
                if ((requestCode == 2) && (resultCode == Activity.RESULT_OK))
                {
                    // AppsActivity returns ApplicationInfo objects, and only their package names
                    // are kept. The new list replaces the stored one as a whole, and the icon row
                    // is redrawn from that same list.
                    final ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
                    ArrayList<String> packageNames = new ArrayList<String>();
                    for (ApplicationInfo appInfo : appsInfo)
                    {
                        packageNames.add(appInfo.packageName);
                    }
                    // An empty pick stores an empty list and brings the add image back.
                    settings.setHeadsUpWhiteList(packageNames);
                    showHeadsUpWhiteListIcons(packageNames);
                }
                else if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
                {
                    final ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
                    ArrayList<String> packageNames = new ArrayList<String>();
                    for (ApplicationInfo appInfo : appsInfo)
                    {
                        packageNames.add(appInfo.packageName);
                    }
                    settings.setHeadsUpBlackList(packageNames);
                    showHeadsUpBlackListIcons(packageNames);
                }
                if ((requestCode == 8) && (resultCode == Activity.RESULT_OK))
                {
                    final ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
                    ArrayList<String> packageNames = new ArrayList<String>();
                    for (ApplicationInfo appInfo : appsInfo)
                    {
                        packageNames.add(appInfo.packageName);
                    }
                    settings.setQuietHoursWhiteList(packageNames);
                    showQuietHoursWhiteListIcons(packageNames);
                }
                else if ((requestCode == 7) && (resultCode == Activity.RESULT_OK))
                {
                    final ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
                    ArrayList<String> packageNames = new ArrayList<String>();
                    for (ApplicationInfo appInfo : appsInfo)
                    {
                        packageNames.add(appInfo.packageName);
                    }
                    settings.setQuietHoursBlackList(packageNames);
                    showQuietHoursBlackListIcons(packageNames);
                }





                if ((requestCode == 4) && (resultCode == Activity.RESULT_OK))
                {
                    final ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
                    ArrayList<String> packageNames = new ArrayList<String>();
                    for (ApplicationInfo appInfo : appsInfo)
                    {
                        packageNames.add(appInfo.packageName);
                    }
                    // After saving, the icons lists also notify NotificationHelper, which the
                    // heads-up and quiet-hours lists do not.
                    settings.setNotificationsIconsWhiteList(packageNames);
                    showNotificationIconsWhiteListIcons(packageNames);
                    NotificationHelper.notifyIconsSettingChanged(SettingsActivity.this);
                }
                else if ((requestCode == 3) && (resultCode == Activity.RESULT_OK))
                {
                    final ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra("EXTRA_APPS_INFO_LIST");
                    ArrayList<String> packageNames = new ArrayList<String>();
                    for (ApplicationInfo appInfo : appsInfo)
                    {
                        packageNames.add(appInfo.packageName);
                    }
                    settings.setNotificationsIconsBlackList(packageNames);
                    showNotificationIconsBlackListIcons(packageNames);
                    NotificationHelper.notifyIconsSettingChanged(SettingsActivity.this);
                }
                // Restore (code 6) shows a spinner that cannot be cancelled, then starts the work
                // 500 ms later on a new thread, so reading the file never runs on the UI thread.
                // The result is posted back with runOnUiThread, where the spinner is closed and a
                // toast reports the outcome.
                if ((requestCode == 6) && (resultCode == Activity.RESULT_OK)) {
                    // Auto-rotate is read before the current orientation is locked. Afterwards,
                    // sensor orientation is restored only if auto-rotate was on.
                    final boolean autoRotateEnabled = ShareUtils.isAutoRotateEnabled(this.activity);
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    final String message = getString(R.string.restoring);
                    final ProgressDialog progressDialog = new ProgressDialog(this.activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                    final Runnable task = new Runnable() {
                        public void run()
                        {
                            // These extras were set by the restore dialog and returned by the
                            // browser. A missing flag defaults to true, which restores both parts.
                            String path = data.getStringExtra("EXTRA_PATH");
                            final boolean restoreRules = data.getBooleanExtra("EXTRA_RESTORE_RULES", true);
                            final boolean restoreSettings = data.getBooleanExtra("EXTRA_RESTORE_SETTINGS", true);
                            // Remembers the folder of the chosen file, so the next restore starts
                            // browsing there.
                            settings.setRestorePath(new File(path).getParent());
                            final boolean result = NotificationHelper.restoreSettings(SettingsActivity.this, path, restoreRules, restoreSettings);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (autoRotateEnabled)
                                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    progressDialog.dismiss();
                                    if (!result)
                                    {
                                        Toast.makeText(SettingsActivity.this.activity, getString(R.string.restore_failed_en), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        // After a restore that included settings, the activity
                                        // finishes and starts a fresh copy. Every view here was
                                        // filled from settings in onCreate and would otherwise
                                        // keep showing the old values.
                                        if (finishAfterRestore)
                                        {
                                            finishAfterRestore = false;
                                            // finish activity and start it again

                                            SettingsActivity.this.finish();
                                            Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
                                            SettingsActivity.this.startActivity(intent);
                                        }
                                        Toast.makeText(SettingsActivity.this.activity, R.string.restore_succeeded_en, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    };
                    // The Handler is created on the UI thread, so the delayed runnable runs there
                    // and does nothing but start the worker thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            new Thread(task).start();
                        }
                    }, 500);
                }
                // Backup (code 5) follows the restore flow, with the same orientation handling,
                // spinner and worker started after 500 ms. It differs in storing the chosen folder
                // as the next backup path and in never restarting the screen.
                if ((requestCode == 5) && (resultCode == Activity.RESULT_OK)) {
                    final boolean autoRotateEnabled = ShareUtils.isAutoRotateEnabled(this.activity);
                    this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    final String message = getString(R.string.backing_up);
                    final ProgressDialog progressDialog = new ProgressDialog(this.activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(message);
                    progressDialog.show();
                    final Runnable task = new Runnable() {
                        public void run()
                        {
                            String path = data.getStringExtra("EXTRA_PATH");
                            settings.setBackupPath(path);
                            final boolean result = NotificationHelper.backupSettings(SettingsActivity.this, path);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (autoRotateEnabled)
                                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    progressDialog.dismiss();
                                    if (!result)
                                    {
                                        Toast.makeText(SettingsActivity.this.activity, getString(R.string.backup_failed_en), Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(SettingsActivity.this.activity, R.string.backup_succeeded_en, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    };
                    new Handler().postDelayed(new Runnable() {
                        public void run()
                        {
                            new Thread(task).start();
                        }
                    }, 500);
                }
                break;
        }

    }


    /**
     * Builds the whole screen in one pass: toolbar and status bar first, then each option bound to
     * settings, then the capabilities check that decides what stays visible, and last the Gmail
     * credential. The order matters. settings must be loaded before any row reads it,
     * showCapabilitiesWarning must run before the block that reads its flag, and each list's views
     * must be found before the show and update helpers touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fade plays only on a fresh start, not when the activity is recreated with saved
        // state.
        if (savedInstanceState == null)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_settings);

        appBar = (Toolbar) findViewById(R.id.app_bar);
        appBar.setTitle(getString(R.string.settings_en));
        setSupportActionBar(appBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
        settings = AppSettings.getSettings(this);
        // app enabled checkbox
        final SwitchCompat appEnabledSwitch = (SwitchCompat) findViewById(R.id.appEnabled);
        appEnabledSwitch.setChecked(settings.isAppEnabled());
        // The switch and its row stay in step. Toggling either one saves the value and sends the
        // settings-changed broadcast.
        appEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAppEnabled(isChecked);
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });

        LinearLayout appEnabledSwitchLayout = (LinearLayout) findViewById(R.id.appEnabledLayout);
        appEnabledSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the switch's change listener when the state flips, and that
                // listener already saves and broadcasts. The two lines after it write the same
                // value again and send the broadcast a second time. The other row handlers in this
                // method follow the same pattern.
                appEnabledSwitch.setChecked(!appEnabledSwitch.isChecked());
                settings.setAppEnabled(appEnabledSwitch.isChecked());
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });

        showCapabilitiesWarning();

        // capabilities layout
        capabilitiesLayout = (LinearLayout) findViewById(R.id.capabilitiesLayout);
        capabilitiesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCapabilitiesDialog();
            }
        });

        // request Gmail permission layout
        requestGmailPermissionLayout = (LinearLayout) findViewById(R.id.requestGmailPermissionLayout);
        requestGmailPermissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestGmailPermission();
            }
        });

        // full debug checkbox
        final SwitchCompat fullDebugSwitch = (SwitchCompat) findViewById(R.id.fullDebugEnabled);
        fullDebugSwitch.setChecked(settings.isFullDebugEnabled());
        fullDebugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setFullDebugEnabled(isChecked);
            }
        });
        // Both the debug switch and its row are hidden, although their listeners stay attached.
        fullDebugSwitch.setVisibility(View.GONE);

        LinearLayout fullDebugSwitchLayout = (LinearLayout) findViewById(R.id.fullDebugEnabledLayout);
        fullDebugSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullDebugSwitch.setChecked(!fullDebugSwitch.isChecked());
                settings.setFullDebugEnabled(fullDebugSwitch.isChecked());
            }
        });
        fullDebugSwitchLayout.setVisibility(View.GONE);

        // send debug report layout
        LinearLayout sendDebugReportLayout = (LinearLayout) findViewById(R.id.sendDebugReportLayout);
        sendDebugReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both report rows call the same helper; only the subject string differs.
                AppHelper.emailLogs(activity, getString(R.string.support_en));
            }
        });

        // send compatibility report layout
        LinearLayout sendCompatibilityReportLayout = (LinearLayout) findViewById(R.id.sendCompatibilityReportLayout);
        sendCompatibilityReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.emailLogs(activity, getString(R.string.compatibility_report));
            }
        });

        // Open XDA discussion from within the app layout
        LinearLayout openXDAThreadLayout = (LinearLayout) findViewById(R.id.openXdaDiscussion);
        openXDAThreadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed web page through ACTION_VIEW in whichever app handles it.
                Uri uri = Uri.parse("http://forum.xda-developers.com/xposed/modules/mod-xnotifications-control-notifications-t3243757");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Context menu layout
        final LinearLayout actionsListLayout = (LinearLayout) findViewById(R.id.notificationContextMenuLayout);
        actionsListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is disabled while the dialog is open and re-enabled from the dismiss
                // listener, which also runs after OK and Cancel.
                actionsListLayout.setEnabled(false);
                final ActionsProvider actionsProvider = new ActionsProvider(settings);
                // checkedValues is the array the dialog displays, and each tap changes it in
                // place. OK passes that same array to setVisibilities, while Cancel throws the
                // edits away. For example, unticking the second item sets checkedValues[1] to
                // false, and only OK applies the change.
                final boolean[] checkedValues = actionsProvider.getValues();
                CharSequence[] checkedKeys = actionsProvider.getKeys();
                AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(SettingsActivity.this);
                builder
                        .setTitle(R.string.notification_context_menu_en)
                        .setMultiChoiceItems(checkedKeys, checkedValues, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checkedValues[which] = isChecked;
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                actionsProvider.setVisibilities(checkedValues);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        actionsListLayout.setEnabled(true);
                    }
                });
                dialog.show();
            }
        });

        // Backup layout
        LinearLayout backupLayout = (LinearLayout) findViewById(R.id.backupLayout);
        backupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Browsing starts at the last backup folder. It falls back to external storage
                // when no folder is stored or the stored path is no longer a directory. The
                // browser opens in folder mode, and its result arrives as code 5.
                String path = settings.getBackupPath();
                if (path.equals(""))
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                else {
                    File folder = new File(path);
                    if (!folder.exists() || !folder.isDirectory())
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                Intent intent = new Intent(activity, BackupAndRestoreBrowserActivity.class);
                intent.putExtra("EXTRA_PATH", path);
                intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.select_folder));
                intent.putExtra("EXTRA_IS_FILE_DIALOG", false);
                activity.startActivityForResult(intent, 5);
            }
        });

        // Restore layout
        final LinearLayout restoreLayout = (LinearLayout) findViewById(R.id.restoreLayout);
        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers three restore types, with the first one preselected. The chosen text sets
                // two flags: Settings and rules sets both, Settings sets only the settings flag,
                // and Rules sets only the rules flag. The settings flag also sets
                // finishAfterRestore, so the screen reloads after a successful restore.
                final ArrayList<String> restoreTypes = new ArrayList<String>();
                restoreTypes.add("Settings and rules");
                restoreTypes.add("Settings");
                restoreTypes.add("Rules");
                restoreLayout.setEnabled(false);
                AlertDialog.Builder alertDialogBuilder = AppHelper.createAlertDialogBuilder(activity);
                String[] items = restoreTypes.toArray(new String[restoreTypes.size()]);
                alertDialogBuilder.setTitle(getString(R.string.restore_options))
                        .setSingleChoiceItems(items, 0, null)
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restoreLayout.setEnabled(true);
                            }
                        });

                alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String result = restoreTypes.get(id);
                        final boolean restoreRules = (result.equalsIgnoreCase("Settings and rules")) || (result.equalsIgnoreCase("Rules"));
                        final boolean restoreSettings = (result.equalsIgnoreCase("Settings and rules")) || (result.equalsIgnoreCase("Settings"));
                        finishAfterRestore = restoreSettings;
                        // With no stored folder, browsing starts at external storage. A stored
                        // folder that no longer exists falls back to the module directory instead,
                        // unlike backup.
                        String path = settings.getRestorePath();
                        if (path.equals(""))
                            path = Environment.getExternalStorageDirectory().getAbsolutePath();
                        else {
                            File folder = new File(path);
                            if (!folder.exists() || !folder.isDirectory())
                                path = NotificationHelper.getModuleDirPath();
                        }
                        Intent intent = new Intent(activity, BackupAndRestoreBrowserActivity.class);
                        intent.putExtra("EXTRA_PATH", path);
                        intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.select_import_file));
                        intent.putExtra("EXTRA_IS_FILE_DIALOG", true);
                        intent.putExtra("EXTRA_RESTORE_RULES", restoreRules);
                        intent.putExtra("EXTRA_RESTORE_SETTINGS", restoreSettings);
                        // Requests file mode and carries both flags in the intent, so they come
                        // back with code 6 to onActivityResult.
                        activity.startActivityForResult(intent, 6);
                        dialog.dismiss();
                        restoreLayout.setEnabled(true);
                    }
                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        restoreLayout.setEnabled(true);
                    }
                });
                alertDialog.show();
            }
        });

        // clear notifications enabled checkbox
        final SwitchCompat allNotificationsClearableSwitch = (SwitchCompat) findViewById(R.id.allNotificationsClearableEnabled);
        allNotificationsClearableSwitch.setChecked(settings.isAllNotificationsClearableEnabled());
        allNotificationsClearableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAllNotificationsClearableEnabled(isChecked);
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });
        LinearLayout allNotificationsClearableSwitchLayout = (LinearLayout) findViewById(R.id.allNotificationsClearableEnabledLayout);
        allNotificationsClearableSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allNotificationsClearableSwitch.setChecked(!allNotificationsClearableSwitch.isChecked());
                settings.setAllNotificationsClearableEnabled(allNotificationsClearableSwitch.isChecked());
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });

        // all notifications expandable checkbox
        final SwitchCompat allNotificationsExpandableSwitch = (SwitchCompat) findViewById(R.id.allNotificationsExpandableEnabled);
        allNotificationsExpandableSwitch.setChecked(settings.isAllNotificationsExpandableEnabled());
        // This switch saves without sending the settings-changed broadcast, unlike the switches
        // around it.
        allNotificationsExpandableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAllNotificationsExpandableEnabled(isChecked);
            }
        });
        LinearLayout allNotificationsExpandableSwitchLayout = (LinearLayout) findViewById(R.id.allNotificationsExpandableEnabledLayout);
        allNotificationsExpandableSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allNotificationsExpandableSwitch.setChecked(!allNotificationsExpandableSwitch.isChecked());
                settings.setAllNotificationsExpandableEnabled(allNotificationsExpandableSwitch.isChecked());
            }
        });
        // expand all notifications enabled checkbox
        final SwitchCompat expandAllNotificationsSwitch = (SwitchCompat) findViewById(R.id.expandAllNotificationsEnabled);
        expandAllNotificationsSwitch.setChecked(settings.isExpandAllNotificationsEnabled());
        expandAllNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setExpandAllNotificationsEnabled(isChecked);
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });

        expandAllNotificationsEnabledDivider = findViewById(R.id.expandAllNotificationsEnabledDivider);
        expandAllNotificationsEnabledLayout = (LinearLayout) findViewById(R.id.expandAllNotificationsEnabledLayout);
        expandAllNotificationsEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandAllNotificationsSwitch.setChecked(!expandAllNotificationsSwitch.isChecked());
                settings.setExpandAllNotificationsEnabled(expandAllNotificationsSwitch.isChecked());
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });
        headsUpHeader = (RelativeLayout) findViewById(R.id.headsUpHeader);
        // cancel notifications on HeadsUp dismiss enabled checkbox
        final SwitchCompat notificationClearedOnHeadsUpDismissSwitch = (SwitchCompat) findViewById(R.id.notificationClearedOnHeadsUpDismiss);
        notificationClearedOnHeadsUpDismissSwitch.setChecked(settings.isNotificationClearedOnHeadsUpDismiss());
        notificationClearedOnHeadsUpDismissSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNotificationClearedOnHeadsUpDismiss(isChecked);
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });

        notificationClearedOnHeadsUpDismissDivider = findViewById(R.id.notificationClearedOnHeadsUpDismissDivider);
        notificationClearedOnHeadsUpDismissLayout = (LinearLayout) findViewById(R.id.notificationClearedOnHeadsUpDismissLayout);
        notificationClearedOnHeadsUpDismissLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationClearedOnHeadsUpDismissSwitch.setChecked(!notificationClearedOnHeadsUpDismissSwitch.isChecked());
                settings.setNotificationClearedOnHeadsUpDismiss(notificationClearedOnHeadsUpDismissSwitch.isChecked());
                NotificationHelper.sendSettingsBroadcast(SettingsActivity.this,
                        "com.Dorvadex.Xposed.XNotifications_SETTING_CHANGED");
            }
        });

        // heads-up scope
        headsUpScopeDivider = findViewById(R.id.headsUpScopeDivider);
        headsUpScopeView = (TextView) findViewById(R.id.headsUpScopeView);
        // Each row label comes from the stored enum value's label resource, so the row shows the
        // current scope before any dialog opens.
        headsUpScopeView.setText(settings.getHeadsUpScope().getLabelRes());
        headsUpScopeLayout = (LinearLayout) findViewById(R.id.headsUpScopeLayout);
        headsUpScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHeadsUpScopeDialog();
            }
        });

        // heads-up white list
        headsUpWhiteListDivider = findViewById(R.id.headsUpWhiteListDivider);
        headsUpWhiteListScrollView = (HorizontalScrollView) findViewById(R.id.headsUpWhiteListScrollView);
        addHeadsUpWhiteListView = (ImageView) findViewById(R.id.addHeadsUpWhiteListView);
        headsUpWhiteListLayout = (LinearLayout) findViewById(R.id.headsUpWhiteListLayout);
        // Both the outer row and the icon strip open the picker under code 2, so tapping the
        // existing icons also edits the list.
        headsUpWhiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getHeadsUpWhiteList(), 2);
            }
        });
        headsUpWhiteListListLayout = (LinearLayout) findViewById(R.id.headsUpWhiteListListLayout);
        headsUpWhiteListListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getHeadsUpWhiteList(), 2);
            }
        });
        // The icons are drawn first, and updateHeadsUpVisibility runs only after both lists exist,
        // because it touches both layouts.
        showHeadsUpWhiteListIcons(settings.getHeadsUpWhiteList());

        // heads-up black list
        headsUpBlackListScrollView = (HorizontalScrollView) findViewById(R.id.headsUpBlackListScrollView);
        addHeadsUpBlackListView = (ImageView) findViewById(R.id.addHeadsUpBlackListView);
        headsUpBlackListLayout = (LinearLayout) findViewById(R.id.headsUpBlackListLayout);
        headsUpBlackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getHeadsUpBlackList(), 1);
            }
        });
        headsUpBlackListListLayout = (LinearLayout) findViewById(R.id.headsUpBlackListListLayout);
        headsUpBlackListListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getHeadsUpBlackList(), 1);
            }
        });
        showHeadsUpBlackListIcons(settings.getHeadsUpBlackList());
        updateHeadsUpVisibility();

        // heads-up timeout
        headsUpTimeoutDivider = findViewById(R.id.headsUpTimeoutDivider);
        headsUpTimeoutView = (TextView) findViewById(R.id.headsUpTimeoutView);
        // headsUpTimeoutView must be assigned before this call, because the call writes into it.
        updateTimeoutLabel();
        headsUpTimeoutLayout = (LinearLayout) findViewById(R.id.headsUpTimeoutLayout);
        headsUpTimeoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeoutDialog();
            }
        });

        // heads-up alpha
        headsUpAlphaDivider = findViewById(R.id.headsUpAlphaDivider);
        headsUpAlphaView = (TextView) findViewById(R.id.headsUpAlphaView);
        headsUpAlphaView.setText(String.valueOf(settings.getHeadsUpAlpha()));
        headsUpAlphaLayout = (LinearLayout) findViewById(R.id.headsUpAlphaLayout);
        headsUpAlphaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlphaDialog();
            }
        });

        notificationsIconsScopeDivider = findViewById(R.id.notificationsIconsScopeDivider);
        notificationsIconsHeader = (RelativeLayout)findViewById(R.id.notificationsIconsHeader);
        // notifications icons header
        notificationsIconsScopeView = (TextView) findViewById(R.id.notificationsIconsScopeView);
        notificationsIconsScopeView.setText(settings.getNotificationsIconsScope().getLabelRes());
        notificationsIconsScopeLayout = (LinearLayout) findViewById(R.id.notificationsIconsScopeLayout);
        notificationsIconsScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationIconsScopeDialog();
            }
        });

        // notifications icons white list
        notificationsIconsScopeWhiteListDivider = findViewById(R.id.notificationsIconsScopeWhiteListDivider);
        notificationsIconsScopeWhiteListScrollView = (HorizontalScrollView) findViewById(R.id.notificationsIconsScopeWhiteListScrollView);
        addNotificationsIconsScopeWhiteListView = (ImageView) findViewById(R.id.addNotificationsIconsScopeWhiteListView);
        notificationsIconsScopeWhiteListLayout = (LinearLayout) findViewById(R.id.notificationsIconsScopeWhiteListLayout);
        notificationsIconsScopeWhiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getNotificationsIconsWhiteList(), 4);
            }
        });
        notificationsIconsScopeWhiteListListLayout = (LinearLayout) findViewById(R.id.notificationsIconsScopeWhiteListListLayout);
        notificationsIconsScopeWhiteListListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getNotificationsIconsWhiteList(), 4);
            }
        });
        showNotificationIconsWhiteListIcons(settings.getNotificationsIconsWhiteList());

        // notifications icons black list
        notificationsIconsScopeBlackListScrollView = (HorizontalScrollView) findViewById(R.id.notificationsIconsScopeBlackListScrollView);
        addNotificationsIconsScopeBlackListView = (ImageView) findViewById(R.id.addNotificationsIconsScopeBlackListView);
        notificationsIconsScopeBlackListLayout = (LinearLayout) findViewById(R.id.notificationsIconsScopeBlackListLayout);
        notificationsIconsScopeBlackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getNotificationsIconsBlackList(), 3);
            }
        });
        notificationsIconsScopeBlackListListLayout = (LinearLayout) findViewById(R.id.notificationsIconsScopeBlackListListLayout);
        notificationsIconsScopeBlackListListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getNotificationsIconsBlackList(), 3);
            }
        });
        showNotificationIconsBlackListIcons(settings.getNotificationsIconsBlackList());
        updateNotificationIconsVisibility();

        quietHoursHeader = (RelativeLayout)findViewById(R.id.quietHoursHeader);

        // quiet hours options
        quietHoursOptionsView = (TextView) findViewById(R.id.quietHoursOptionsView);
        quietHoursOptionsView.setText(settings.getQuietHoursMode().getLabelRes());
        quietHoursOptionsLayout = (LinearLayout) findViewById(R.id.quietHoursOptionsLayout);
        quietHoursOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuietHoursOptionsDialog();
            }
        });

        // quiet hours start time
        quietHoursStartTimeView = (TextView) findViewById(R.id.quietHoursStartTimeView);
        // The start and end rows show their stored offsets through displayTime and open pickTime
        // with the same offset. The boolean tells the picker which setting to write.
        displayTime(quietHoursStartTimeView, settings.getQuietHoursStartTimeOffsetFromMidnight());
        quietHoursStartTimeLayout = (LinearLayout) findViewById(R.id.quietHoursStartTimeLayout);
        quietHoursStartTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time = settings.getQuietHoursStartTimeOffsetFromMidnight();
                pickTime(quietHoursStartTimeView, time, true);
            }
        });

        // quiet hours end time
        quietHoursEndTimeView = (TextView) findViewById(R.id.quietHoursEndTimeView);
        displayTime(quietHoursEndTimeView, settings.getQuietHoursEndTimeOffsetFromMidnight());
        quietHoursEndTimeLayout = (LinearLayout) findViewById(R.id.quietHoursEndTimeLayout);
        quietHoursEndTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long time = settings.getQuietHoursEndTimeOffsetFromMidnight();
                pickTime(quietHoursEndTimeView, time, false);
            }
        });

        // quiet hours scope
        quietHoursScopeView = (TextView) findViewById(R.id.quietHoursScopeView);
        quietHoursScopeView.setText(settings.getQuietHoursScope().getLabelRes());
        quietHoursScopeLayout = (LinearLayout) findViewById(R.id.quietHoursScopeLayout);
        quietHoursScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuietHoursScopeDialog();
            }
        });

        // quiet hours white list
        quietHoursWhiteListScrollView = (HorizontalScrollView) findViewById(R.id.quietHoursWhiteListScrollView);
        addQuietHoursWhiteListView = (ImageView) findViewById(R.id.addQuietHoursWhiteListView);
        quietHoursWhiteListLayout = (LinearLayout) findViewById(R.id.quietHoursWhiteListLayout);
        quietHoursWhiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getQuietHoursWhiteList(), 8);
            }
        });

        quietHoursWhiteListListLayout = (LinearLayout) findViewById(R.id.quietHoursWhiteListListLayout);
        quietHoursWhiteListListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getQuietHoursWhiteList(), 8);
            }
        });
        showQuietHoursWhiteListIcons(settings.getQuietHoursWhiteList());

        // quiet hours black list
        quietHoursBlackListScrollView = (HorizontalScrollView) findViewById(R.id.quietHoursBlackListScrollView);
        addQuietHoursBlackListView = (ImageView) findViewById(R.id.addQuietHoursBlackListView);
        quietHoursBlackListLayout = (LinearLayout) findViewById(R.id.quietHoursBlackListLayout);
        quietHoursBlackListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getQuietHoursBlackList(), 7);
            }
        });

        quietHoursBlackListListLayout = (LinearLayout) findViewById(R.id.quietHoursBlackListListLayout);
        quietHoursBlackListListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAppsPicker(settings.getQuietHoursBlackList(), 7);
            }
        });
        showQuietHoursBlackListIcons(settings.getQuietHoursBlackList());

        // quiet hours enabled checkbox
        final SwitchCompat isQuietHoursEnabledSwitch = (SwitchCompat) findViewById(R.id.isQuietHoursEnabled);
        isQuietHoursEnabledSwitch.setChecked(settings.isQuietHoursEnabled());
        // Turning quiet hours on enables every sub-row, then updateQuietHoursVisibility disables
        // the list the scope does not use. This order is required because the first call enables
        // both lists.
        isQuietHoursEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setQuietHoursEnabled(isChecked);
                setQuietHoursSubOptionsEnabled(isChecked);
                updateQuietHoursVisibility();
            }
        });
        // quiet hours layout enabled checkbox
        LinearLayout isQuietHoursEnabledSwitchLayout = (LinearLayout) findViewById(R.id.isQuietHoursEnabledLayout);
        isQuietHoursEnabledSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isQuietHoursEnabledSwitch.setChecked(!isQuietHoursEnabledSwitch.isChecked());
                settings.setQuietHoursEnabled(isQuietHoursEnabledSwitch.isChecked());
                setQuietHoursSubOptionsEnabled(isQuietHoursEnabledSwitch.isChecked());
                updateQuietHoursVisibility();
            }
        });
        // Applies the same two steps once at startup, so the rows match the stored state.
        setQuietHoursSubOptionsEnabled(settings.isQuietHoursEnabled());
        updateQuietHoursVisibility();


        // localization
        LinearLayout localizationLayout = (LinearLayout) findViewById(R.id.localizationLayout);
        localizationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, LocalizationActivity.class);
                startActivity(intent);
            }
        });

        // WhatsApp mod layout
        LinearLayout whatsAppModLayout = (LinearLayout) findViewById(R.id.whatsAppModLayout);
        whatsAppModLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, WhatsAppModesActivity.class);
                startActivity(intent);
            }
        });

        // hangouts mark as read checkbox
        final SwitchCompat isHangoutsNotificationsIntegrationEnabledSwitch = (SwitchCompat) findViewById(R.id.isHangoutsNotificationsIntegrationEnabled);
        // The integration switches from here on only save their flags; none of them sends the
        // settings-changed broadcast.
        isHangoutsNotificationsIntegrationEnabledSwitch.setChecked(settings.isHangoutsNotificationsIntegrationEnabled());
        isHangoutsNotificationsIntegrationEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setHangoutsNotificationsIntegrationEnabled(isChecked);
            }
        });
        // hangouts layout mark as read checkbox
        LinearLayout isHangoutsNotificationsIntegrationEnabledLayout = (LinearLayout) findViewById(R.id.isHangoutsNotificationsIntegrationEnabledLayout);
        isHangoutsNotificationsIntegrationEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isHangoutsNotificationsIntegrationEnabledSwitch.setChecked(!isHangoutsNotificationsIntegrationEnabledSwitch.isChecked());
                settings.setHangoutsNotificationsIntegrationEnabled(isHangoutsNotificationsIntegrationEnabledSwitch.isChecked());
            }
        });

        // telegram mark as read checkbox
        final SwitchCompat isTelegramMarkAsReadEnabledSwitch = (SwitchCompat) findViewById(R.id.isTelegramMarkAsReadEnabled);
        isTelegramMarkAsReadEnabledSwitch.setChecked(settings.isTelegramMarkAsReadEnabled());
        isTelegramMarkAsReadEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setTelegramMarkAsReadEnabled(isChecked);
            }
        });
        // telegram layout mark as read checkbox
        LinearLayout isTelegramMarkAsReadEnabledLayout = (LinearLayout) findViewById(R.id.isTelegramMarkAsReadEnabledLayout);
        isTelegramMarkAsReadEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTelegramMarkAsReadEnabledSwitch.setChecked(!isTelegramMarkAsReadEnabledSwitch.isChecked());
                settings.setTelegramMarkAsReadEnabled(isTelegramMarkAsReadEnabledSwitch.isChecked());
            }
        });

        // Google Messenger mark as read checkbox
        final SwitchCompat isGoogleMessengerNotificationsIntegrationEnabledSwitch = (SwitchCompat) findViewById(R.id.isGoogleMessengerNotificationsIntegrationEnabled);
        isGoogleMessengerNotificationsIntegrationEnabledSwitch.setChecked(settings.isGoogleMessengerNotificationsIntegrationEnabled());
        isGoogleMessengerNotificationsIntegrationEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setGoogleMessengerNotificationsIntegrationEnabled(isChecked);
            }
        });
        // Google Messenger layout mark as read checkbox
        LinearLayout isGoogleMessengerNotificationsIntegrationEnabledLayout = (LinearLayout) findViewById(R.id.isGoogleMessengerNotificationsIntegrationEnabledLayout);
        isGoogleMessengerNotificationsIntegrationEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGoogleMessengerNotificationsIntegrationEnabledSwitch.setChecked(!isGoogleMessengerNotificationsIntegrationEnabledSwitch.isChecked());
                settings.setGoogleMessengerNotificationsIntegrationEnabled(isGoogleMessengerNotificationsIntegrationEnabledSwitch.isChecked());
            }
        });

        // Gmail and Inbox dismiss notifications checkbox
        final SwitchCompat isGmailAndInboxNotificationsIntegrationEnabledSwitch = (SwitchCompat) findViewById(R.id.isGmailAndInboxNotificationsIntegrationEnabled);
        isGmailAndInboxNotificationsIntegrationEnabledSwitch.setChecked(settings.isGmailMarkAsReadEnabled());
        isGmailAndInboxNotificationsIntegrationEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setGmailMarkAsReadEnabled(isChecked);
            }
        });

        LinearLayout isGmailAndInboxNotificationsIntegrationEnabledLayout = (LinearLayout) findViewById(R.id.isGmailAndInboxNotificationsIntegrationEnabledLayout);
        isGmailAndInboxNotificationsIntegrationEnabledLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGmailAndInboxNotificationsIntegrationEnabledSwitch.setChecked(!isGmailAndInboxNotificationsIntegrationEnabledSwitch.isChecked());
                settings.setGmailMarkAsReadEnabled(isGmailAndInboxNotificationsIntegrationEnabledSwitch.isChecked());
            }
        });

        // Loading the file can throw IOException. In that case a notice that cannot be cancelled
        // is shown and every device-dependent option is hidden, the same as when the file is
        // missing.
        try {
            if (capabilitiesFileExists) {
                // disable unsupported options
                Capabilities capabilities = Capabilities.loadFromFile(Capabilities.getCapabilitiesPath());
                capabilitiesText = capabilities.toDisplayString();
                // Each missing capability hides its row together with its divider.
                if (!capabilities.isManipulateIcons()) {
                    notificationsIconsHeader.setVisibility(View.GONE);
                    notificationsIconsScopeLayout.setVisibility(View.GONE);
                    notificationsIconsScopeDivider.setVisibility(View.GONE);
                    notificationsIconsScopeWhiteListLayout.setVisibility(View.GONE);
                    notificationsIconsScopeWhiteListDivider.setVisibility(View.GONE);
                    notificationsIconsScopeBlackListLayout.setVisibility(View.GONE);
                }
                if (!capabilities.isExpandAllNotifications()) {
                    expandAllNotificationsEnabledLayout.setVisibility(View.GONE);
                    expandAllNotificationsEnabledDivider.setVisibility(View.GONE);
                }
                if (!capabilities.isDisableCancellationOnHeadsUpDismiss()) {
                    notificationClearedOnHeadsUpDismissLayout.setVisibility(View.GONE);
                    notificationClearedOnHeadsUpDismissDivider.setVisibility(View.GONE);
                }
                // The heads-up scope and both heads-up lists depend on the same capability and are
                // hidden together when it is absent.
                if (!capabilities.isDisableHeadsUp()) {
                    headsUpBlackListLayout.setVisibility(View.GONE);
                }
                if (!capabilities.isDisableHeadsUp()) {
                    headsUpWhiteListLayout.setVisibility(View.GONE);
                    headsUpWhiteListDivider.setVisibility(View.GONE);
                }
                if (!capabilities.isDisableHeadsUp()) {
                    headsUpScopeLayout.setVisibility(View.GONE);
                    headsUpScopeDivider.setVisibility(View.GONE);
                }
                if (!capabilities.isAdjustHeadsUpTimeout()) {
                    headsUpTimeoutLayout.setVisibility(View.GONE);
                    headsUpTimeoutDivider.setVisibility(View.GONE);
                }
                if (!capabilities.isAdjustHeadsUpAlpha()) {
                    headsUpAlphaLayout.setVisibility(View.GONE);
                    headsUpAlphaDivider.setVisibility(View.GONE);
                }
                // The heads-up header is hidden only when all four heads-up capabilities are
                // missing; any one of them keeps the section title visible.
                if ((!capabilities.isAdjustHeadsUpTimeout()) &&
                    (!capabilities.isAdjustHeadsUpAlpha()) &&
                    (!capabilities.isDisableHeadsUp()) &&
                    (!capabilities.isDisableCancellationOnHeadsUpDismiss()))
                    headsUpHeader.setVisibility(View.GONE);
            } else {
                hideUnsupportedOptions();
            }
        } catch (IOException e) {
            String message = "<font color='#000000'><b>" + getString(R.string.unable_to_determine_device_capabilities) + "</font>";

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setMessage(Html.fromHtml(message));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            hideUnsupportedOptions();
        }

        // Creates the credential at startup; requestGmailPermission replaces it again before each
        // authorization attempt.
        initGmailCredentials();
    }

    /**
     * Background test query for the Gmail chain. The Gmail client is built in the constructor on
     * the calling thread, and doInBackground then lists a couple of threads. A failure is turned
     * into cancellation, so onCancelled, which runs on the UI thread, can start the right recovery
     * step.
     */
    private class RequestGmailPermissionsTask extends AsyncTask<Void, Void, Void> {
        private com.google.api.services.gmail.Gmail gmailService = null;
        private Exception lastException = null;

        public RequestGmailPermissionsTask(GoogleAccountCredential credential) {
            logDebug("RequestGmailPermissionsTask created");
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The service holds the credential it was given, so each request is authorized with
            // that credential's selected account.
            gmailService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("XNotifications")
                    .setRootUrl(AppSettings.getSettings(SettingsActivity.this).getGmailRootUrl())
                    .build();
        }

        /**
         * Requests at most 2 threads of the selected account, only to show that access works. The
         * count shown is 0 when the response has no thread list, and otherwise the list size. The
         * toast goes through runOnUiThread because this method runs on the worker thread.
         */
        private void fetchThreadsDebug() throws IOException {
            // Get threads
            ListThreadsResponse threadsResponse = gmailService.users().threads()
                    .list(credential.getSelectedAccountName())
                    .setMaxResults(2L).execute();
            List<com.google.api.services.gmail.model.Thread> threads = threadsResponse.getThreads();
            logDebug("List threads debug has threads: " + (threads != null && threads.size() > 0));
            int countThreads = 0;
            if ((threads != null) && (threads.size() > 0)) {
                countThreads = threads.size();
            }
            final int count = countThreads;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SettingsActivity.this, "Got " + count + " debug threads for account " + credential.getSelectedAccountName(), Toast.LENGTH_LONG).show();
                }
            });
        }
        protected Void runThreadListing(Void... params) {
            try {
                logDebug("RequestGmailPermissionsTask doInBackground");
                fetchThreadsDebug();
            } catch (Exception e) {
                lastException = e;
                logDebug("Error in doInBackground\\r\\n" + ReflectUtils.exceptionToString(lastException));
                // Cancelling from inside the background step makes AsyncTask call onCancelled
                // instead of onPostExecute, and there lastException decides what happens next.
                cancel(true);
            }
            return null;
        }

        protected void finishTask(Void result) {
            super.onPostExecute(result);
        }
        @Override
        protected Void doInBackground(Void... params) {
            return runThreadListing(params);

        }

        /**
         * Chooses the recovery step by exception type. A Play Services problem shows the
         * resolution dialog (result code 1002), a recoverable auth error launches its consent
         * intent under code 1001, and any other error shows its message. With no stored exception,
         * the task was cancelled from somewhere else.
         */
        @Override
        protected void onCancelled() {
            logDebug("RequestGmailPermissionsTask onCancelled called");
            if (lastException != null) {
                logDebug("RequestGmailPermissionsTask onCancelled, error:\\r\\n" + ReflectUtils.exceptionToString(lastException));
                if (lastException instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) lastException)
                                    .getConnectionStatusCode());
                } else if (lastException instanceof UserRecoverableAuthIOException) {
                    // When consent is given, onActivityResult code 1001 calls connectGmail, which
                    // runs a new task.
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) lastException).getIntent(),
                            1001);
                } else {
                    Toast.makeText(SettingsActivity.this, "The following error occurred:\n" + lastException.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(SettingsActivity.this, "Request cancelled.", Toast.LENGTH_LONG).show();
            }

        }
        @Override
        protected void onPostExecute(Void  result) {
            finishTask(result);
        }

    }

    /**
     * Requests the same fade when leaving the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * A denied GET_ACCOUNTS request is only logged, and the chain stops until the row is tapped
     * again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        logDebug("Permission request denied");
    }

    /**
     * Left empty because a grant for code 1003 is handled by the annotated chooseAccount.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Forwarding the result here is what lets EasyPermissions call the callbacks above and the
     * annotated chooseAccount.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
