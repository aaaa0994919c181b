/*
 * Shows the user's notification rules in a reorderable list and lets them open, add, select and
 * remove rules, while also reflecting the app's license state. onViewCreated builds the toolbar,
 * the trial button, the drag-enabled RecyclerView around a RuleListAdapter and the floating add
 * menu. onResume calls refresh, which reloads rules from AppSettings and starts an asynchronous
 * license check whose callback updates the full-version button and may raise a warning dialog. The
 * rules list is handed to the adapter, and its order is written back through saveRuleOrder at
 * several lifecycle points. Selecting items drives a support ActionMode whose callbacks this class
 * implements.
 */
package com.Dorvadex.Xposed.XNotifications.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.SparseBooleanArrayParcelable;
import com.Dorvadex.Shared.licensing.FeatureStatus;
import com.Dorvadex.Shared.licensing.LicenseCallback;
import com.Dorvadex.Shared.licensing.LicenseManager;
import com.Dorvadex.Shared.logging.LogDatabase;
import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.AboutActivity;
import com.Dorvadex.Xposed.XNotifications.App;
import com.Dorvadex.Xposed.XNotifications.ListDividerDecoration;
import com.Dorvadex.Xposed.XNotifications.NotificationRuleActivity;
import com.Dorvadex.Xposed.XNotifications.NotificationsLogActivity;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.Service.PeriodicLVReceiver;
import com.Dorvadex.Xposed.XNotifications.SettingsActivity;
import com.Dorvadex.Xposed.XNotifications.adapters.RuleListAdapter;
import com.Dorvadex.Xposed.XNotifications.dialogs.AppHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.HistoryManager;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.Date;

import static java.lang.String.format;

public class MainFragment extends Fragment implements ActionMode.Callback, ItemClickListener {

    /**
     * Static, so it outlives this fragment instance. It stops the license warning from being shown
     * again within the same process until a handler resets it.
     */
    private static boolean licenseDialogShown = false;
    /**
     * Adapter produced by the drag-drop manager around ruleAdapter; it is what the RecyclerView
     * actually holds, and onDestroyView must release it.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private Toolbar toolbar;
    private TaggedLogger logger;
    private ActionMode actionMode;
    private PackageManager packageManager;
    private AppCompatActivity activity;
    private RuleListAdapter ruleAdapter;
    /**
     * Toggle state for the select-all action. onDestroyActionMode resets it so the next action
     * mode starts by selecting everything.
     */
    private boolean allSelected;
    /**
     * Working copy of the rules whose list index defines the sort order saved by saveRuleOrder. It
     * is replaced on each refresh.
     */
    private ArrayList<NotificationRule> rules;
    private AppSettings settings;
    private Vibrator vibrator;
    /**
     * Static flag set once either license-dialog button is pressed. Because it is never cleared, a
     * later dismissal without a button press keeps licenseDialogShown true.
     */
    private static boolean dialogHandled = false;
    private RecyclerView recyclerView;
    private Button fullVersionButton;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerViewDragDropManager dragDropManager;
    private TextView emptyView;
    /**
     * Selection state shared with ruleAdapter through its constructor. The removal thread clears
     * it after deleting rules.
     */
    private SparseBooleanArrayParcelable selection;
    private boolean xposedInstalled;

    /**
     * Starts with an empty list so that calls made before onViewCreated see zero rules rather than
     * null.
     */
    public MainFragment() {
        rules = new ArrayList<>();
        logger = new TaggedLogger(MainFragment.class, "UI");
    }

    /**
     * Passes the rule to the editor screen as a JSON string plus a flag telling it whether the
     * rule is new. No result is awaited; changes come back when onResume triggers refresh.
     */
    private void openRule(NotificationRule rule, boolean newRule) {
        Intent intent = new Intent(getActivity(), NotificationRuleActivity.class);
        intent.putExtra("IsNewNotificationRule", newRule);
        intent.putExtra("NotificationRule", rule.toJsonString());

        startActivity(intent);
    }

    /**
     * Builds a non-cancelable dialog explaining that Xposed is required. Both the OK button and
     * the dismiss listener finish the host activity, so every way of closing it leaves the screen.
     */
    private void showXposedInstallDialog() {
        String installationHTML = format("<font color='#000000'><b>%s.</b><br><br>%s.</font>", getString(R.string.xposed_installation), getString(R.string.xposed_installation_info));

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());
        View messageView = getActivity().getLayoutInflater().inflate(R.layout.text_with_hyperlink_dialog_view, null);
        ((TextView) messageView.findViewById(android.R.id.text1)).setText(Html.fromHtml(installationHTML));
        Button hyperLinkButton = messageView.findViewById(android.R.id.button1);
        hyperLinkButton.setText(getString(R.string.more_information_en));
        hyperLinkButton.setAllCaps(false);
        // The extra button opens an external page through ACTION_VIEW. It does not close the
        // dialog.
        hyperLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://repo.xposed.info/module/de.robv.android.xposed.installer"));
                startActivity(intent);
            }
        });
        builder.setView(messageView);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                getActivity().finish();
            }
        });

        final AppCompatDialog dialog = builder.create();
        // Finishes the activity again on any dismissal, covering paths other than the OK button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * Renumbers every rule so its sortOrder equals its current index, then persists the whole
     * list. For example, after a drag leaves rules as [B, A], B gets 0 and A gets 1. This runs
     * before opening a rule, on pause and in onDestroyView, so whatever order the list holds at
     * those moments is what gets stored.
     */
    private void saveRuleOrder() {
        for (int i = 0; i < rules.size(); i++) {
            rules.get(i).setSortOrder(i);
        }
        settings.setNotificationRules(rules);
    }

    /**
     * The license check runs asynchronously with its callback, while the rules are reloaded
     * immediately below. Because of this, the list can update before the button state does.
     */
    private void refresh() {
        LicenseManager.getInstance().checkLicense(getActivity(), new LicenseCallback() {
            // Maps the callback outcome to a state number (0 for trial, 1 for valid, 2 for
            // invalid, grace period or error). It purges day-old log entries, stores the state
            // through PeriodicLVReceiver, and then updates the UI on the main thread, since the
            // callback may arrive on another thread.
            private void updateLicenseState(int licenseState) {
                LogDatabase logDatabase = LogDatabase.getInstance();
                logDatabase.deleteEntriesOlderThanOneDay();
                PeriodicLVReceiver.setLv(getActivity(), licenseState);

                // Update UI to refresh trial periods
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LicenseManager manager = LicenseManager.getInstance();
                        // The button depends on the "Full Version" feature status, not on
                        // licenseState. It is hidden only when that feature is purchased.
                        FeatureStatus status = manager.getFeature("Full Version").getStatus();
                        if (status.equals(FeatureStatus.FeaturePurchased)) {
                            fullVersionButton.setVisibility(View.GONE);
                        } else {
                            fullVersionButton.setVisibility(View.VISIBLE);
                            // Only an expired trial rewrites the text and background. Otherwise
                            // the trial-days text set in onViewCreated stays in place.
                            if (status.equals(FeatureStatus.TrialExpired)) {
                                String expiredHTML = format(
                                        "<font color='#ffffff'>%s<br><b>%s</b></font>",
                                        getString(R.string.trial_expired_en),
                                        getString(R.string.get_full_version_en));

                                fullVersionButton.setText(Html.fromHtml(expiredHTML));
                                fullVersionButton.setBackgroundColor(getResources().getColor(R.color.trial_expired_background));
                            }

                            // The warning is raised only for state 2 and only when the full
                            // version is not purchased, because the purchased branch returns
                            // before this check.
                            if (licenseState == 2) {
                                showLicenseWarning();
                            }
                        }

                    }
                });
            }

            @Override
            public void onValid() {
                updateLicenseState(1);
            }

            @Override
            public void onInvalid() {
                updateLicenseState(2);
            }

            @Override
            public void onTrial() {
                updateLicenseState(0);
            }

            @Override
            public void onGracePeriod() {
                updateLicenseState(2);
            }

            @Override
            public void onError() {
                updateLicenseState(2);
            }
        }, true);


        // Reloads from persistent settings, which discards any unsaved in-memory order, then
        // renumbers and saves straight away so that sortOrder is contiguous.
        rules = settings.getNotificationRules();
        saveRuleOrder();
        ruleAdapter.setRules(rules);

        updateEmptyView();
    }

    /**
     * Shows the empty-state text exactly when the list has zero rules.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(rules.size() == 0 ? TextView.VISIBLE : TextView.GONE);
    }

    /**
     * Keeps the action mode tied to the selection. It starts a mode when at least one item is
     * selected and finishes it when none are. Finishing triggers onDestroyActionMode, which clears
     * the field and the selection.
     */
    private void updateActionMode() {
        boolean show = false;
        int selectedCount = ruleAdapter.getSelectedCount();
        if (selectedCount > 0) {
            show = true;
        }

        if (show && actionMode == null) {
            actionMode = activity.startSupportActionMode(MainFragment.this);
        } else if (!show && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            // The title shows the number of selected rules, for example "3".
            actionMode.setTitle(String.valueOf(ruleAdapter.getSelectedCount()));
        }
    }

    /**
     * Reuses the checkbox dialog layout with the checkbox hidden, so only the confirmation text
     * and the Remove and Cancel buttons are shown.
     */
    private void confirmRemoveSelected() {
        ViewGroup gp = new FrameLayout(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_with_checkbox, gp);
        ((TextView) dialogView.findViewById(android.R.id.text1)).setText(getString(R.string.remove_selected_rules_en));
        CheckBox box = dialogView.findViewById(R.id.checkBox);
        box.setVisibility(View.GONE);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(activity);
        builder.setView(dialogView).setPositiveButton(getString(R.string.remove_en), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Records the auto-rotate setting and then locks orientation, so a rotation cannot
                // recreate the activity while the progress dialog and background removal are
                // running. Rotation returns to sensor mode only if auto-rotate was on before.
                final boolean autoRotateEnabled = ShareUtils.isAutoRotateEnabled(activity);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.removing_rules));
                progressDialog.show();

                final Runnable removeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Collects the selected rules first and only then removes them by object.
                        // Removing by index inside the first loop would shift later positions. For
                        // example, with positions 1 and 3, removing index 1 first would make the
                        // old index 3 become 2.
                        ArrayList<Integer> positions = ruleAdapter.getSelectedPositions();
                        ArrayList<NotificationRule> tobeRemoved = new ArrayList<NotificationRule>();
                        for (int position : positions) {
                            tobeRemoved.add(rules.get(position));
                        }

                        for (NotificationRule rule : tobeRemoved) {
                            rules.remove(rule);
                        }
                        selection.clear();

                        // The settings write, adapter update, action-mode update and empty-view
                        // update all run on the UI thread after the list has been changed.
                        // Updating the action mode here finishes it, because the selection is now
                        // empty.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (autoRotateEnabled) {
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                                progressDialog.dismiss();
                                settings.setNotificationRules(rules);
                                ruleAdapter.setRules(rules);
                                updateActionMode();
                                updateEmptyView();
                            }
                        });
                    }
                };

                // This Handler is bound to the thread that runs the click listener. After a 500 ms
                // delay it starts the removal on a new thread, and the confirmation dialog is
                // dismissed right away.
                Handler handler = new Handler();
                Runnable startRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Thread thread = new Thread(removeRunnable);
                        thread.start();
                    }
                };

                handler.postDelayed(startRemovalRunnable, 500);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel_en, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void openDeveloperPage() {
        ShareUtils.openDeveloperPage(activity);
    }

    /**
     * Shows the license-failure dialog unless the user chose "don't show again" or it has already
     * been shown in this process. Each button and the dismiss listener persist the checkbox state,
     * so any way of closing the dialog records that choice.
     */
    private void showLicenseWarning() {
        final boolean dontShowDialog = AppSettings.getSettings(getActivity()).isLicenseVerificationFailedDialogDismissed();
        //noinspection ConstantConditions
        if ((!dontShowDialog) && (!licenseDialogShown)) {
            licenseDialogShown = true;

            // The message is HTML containing a link, with a fixed colour for the link text.
            String action = "http://forum.xda-developers.com/showpost.php?p=65752622&postcount=311";
            String messageHTML = format(
                    "<b>Google Play License Verification Failed</b><br/><br/>Please follow the procedures at <a href=%s><font color='#2FA9D5'>forum.xda-developers</font></a><br/>If this does not help, please forward us your order confirmation mail and we'll help you resolve this issue.",
                    action);
            ViewGroup gp = new FrameLayout(activity);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_with_checkbox, gp);
            TextView messageView = (TextView) dialogView.findViewById(android.R.id.text1);
            messageView.setText(Html.fromHtml(messageHTML));
            messageView.setTextSize(15);
            final CheckBox dontShowAgain = ((CheckBox) dialogView.findViewById(R.id.checkBox));
            dontShowAgain.setText(getString(R.string.dont_show_again));

            dontShowAgain.setChecked(false);
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    AppSettings.getSettings(getActivity()).setLicenseVerificationFailedDialogDismissed(b);
                }
            });

            AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(activity);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.contact_developer_en, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Contacting the developer emails the logs and leaves licenseDialogShown true,
                    // so the dialog will not reappear in this process.
                    AppSettings.getSettings(getActivity()).setLicenseVerificationFailedDialogDismissed(dontShowAgain.isChecked());
                    AppHelper.emailLogs(activity, "XNotifications - Google Play License Verification Failed");
                    dialogHandled = true;
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.getSettings(getActivity()).setLicenseVerificationFailedDialogDismissed(dontShowAgain.isChecked());
                    dialogHandled = true;
                    // Cancel clears licenseDialogShown, so a later refresh that again reports
                    // state 2 can show the dialog again.
                    licenseDialogShown = false;
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppSettings.getSettings(getActivity()).setLicenseVerificationFailedDialogDismissed(dontShowAgain.isChecked());
                    // A dismissal that did not come from a button, such as the back key on this
                    // cancelable dialog, re-enables the dialog, but only while no button has ever
                    // been pressed.
                    if (!dialogHandled) {
                        licenseDialogShown = false;
                    }
                }
            });

            dialog.show();
        }

    }

    /**
     * While an action mode is active, a tap toggles selection the same way a long press does.
     * Otherwise the order is saved, the adapter is notified and the tapped rule opens for editing.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (actionMode != null) {
            onItemLongClick(view, position);
        } else {
            saveRuleOrder();
            adapter.notifyDataSetChanged();
            openRule(rules.get(position), false);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Gives a 10 ms haptic tick before toggling the item and re-evaluating the action mode.
        vibrator.vibrate(10);
        ruleAdapter.toggleSelection(position);
        updateActionMode();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_remove:
                confirmRemoveSelected();
                break;
            // Alternates between selecting all rules and clearing the selection. Clearing
            // everything causes updateActionMode to finish the mode.
            case R.id.action_select_all:
                allSelected = !allSelected;
                if (allSelected) {
                    ruleAdapter.selectAll();
                } else {
                    ruleAdapter.clearSelection();
                }
                updateActionMode();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_main, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_main_fragment, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * Called when the mode ends, whether from updateActionMode or from the user closing it. It
     * resets the select-all toggle and clears the adapter's selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        allSelected = false;
        actionMode = null;
        ruleAdapter.clearSelection();
    }

    /**
     * Persists the order first and then tears down the drag manager, the RecyclerView's animator
     * and adapter, and the wrapper chain. This releases view-bound references that would otherwise
     * outlive the view.
     */
    @Override
    public void onDestroyView() {
        saveRuleOrder();

        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(activity, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (id == R.id.action_about) {
            Intent aboutIntent = new Intent(activity, AboutActivity.class);
            startActivity(aboutIntent);
        } else if (id == R.id.action_share) {
            // Builds a share message from a localized prefix followed by the app name in doubled
            // single quotes and a trailing dash.
            String shareMessage = format("%s ''%s'' -", getString(R.string.check_out), "XNotifications");
            ShareUtils.shareToApps(activity, App.getInstance(), getString(R.string.share), shareMessage);
        } else if (id == R.id.action_rate_us) {
            ShareUtils.openInPlayStore(App.getInstance(), activity);
        } else if (id == R.id.action_more_from_developer) {
            openDeveloperPage();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress before saving, so the order written reflects a settled
        // list. This assumes onViewCreated has already created dragDropManager.
        dragDropManager.cancelDrag();
        saveRuleOrder();
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the action-mode menu did not change.
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads rules and rechecks the license on every resume, which picks up edits made in the
        // rule editor.
        refresh();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (AppCompatActivity) getActivity();
        packageManager = activity.getPackageManager();
        settings = AppSettings.getSettings(getActivity());

        // The layout's toolbar becomes the support action bar, so the options menu inflated above
        // appears in it.
        toolbar = getView().findViewById(R.id.app_bar);
        activity.setSupportActionBar(toolbar);

        // Status-bar colouring needs API 21 or later, and the system-bar background flag must be
        // set before the colour takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }

        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        rules = settings.getNotificationRules();
        emptyView = getView().findViewById(android.R.id.empty);
        updateEmptyView();

        fullVersionButton = (Button) getView().findViewById(R.id.getFullVersionButton);
        fullVersionButton.setAllCaps(false);

        // Computes a day count as the time between now and the first-run date plus
        // getVersionCode() days, divided by the milliseconds in a day. For example, if the result
        // is 2.6 days, Math.round gives 3, shown as "3" in the button text. The sign depends on
        // DateUtils.diffMillis's argument order.
        double totalDays = DateUtils.diffMillis(DateUtils.addMillis(App.getInstance().getFirstRunDate(), App.getInstance().getVersionCode() * 86400000L), new Date()) / (86400d * 1000d);
        long trialDays = Math.round(totalDays);

        String expiresInTrialHTML = format(
                "<font color='#ffffff'>%s %d %s<br><b>%s</b></font>",
                getString(R.string.trial_will_end_in_en),
                trialDays,
                getString(R.string.days_en),
                getString(R.string.get_full_version_en));

        fullVersionButton.setText(Html.fromHtml(expiresInTrialHTML));
        fullVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.openPlayStore(activity);
            }
        });

        recyclerView = getView().findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getActivity());
        // The drag-drop manager must wrap ruleAdapter before the RecyclerView receives an adapter.
        // The nine-patch drawable supplies the shadow drawn under a dragged item.
        dragDropManager = new RecyclerViewDragDropManager();
        NinePatchDrawable drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.material_shadow_z3);
        dragDropManager.setDraggingItemShadowDrawable(drawable);
        selection = new SparseBooleanArrayParcelable();
        // The adapter receives this fragment as its click listener, along with the shared rules
        // list and selection.
        ruleAdapter = new RuleListAdapter(this, rules, selection);

        adapter = ruleAdapter;
        wrappedAdapter = dragDropManager.createWrappedAdapter(ruleAdapter);

        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        // Add decorations
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), null));

        // Attach touch events only for recyclerview's children
        dragDropManager.attachRecyclerView(recyclerView);

        // Checks only whether the installer package is present on the device. If it is absent, the
        // blocking install dialog is shown at the end of this method.
        xposedInstalled = ShareUtils.isPackageInstalled(getActivity(), "de.robv.android.xposed.installer");

        // The two mini buttons are built in code so they can be added to and removed from the menu
        // at run time, depending on history metadata.
        final FloatingActionsMenu actionsMenu = getView().findViewById(R.id.actions_menu);
        final FloatingActionButton addRuleButton = new FloatingActionButton(getActivity());
        addRuleButton.setSize(FloatingActionButton.SIZE_MINI);
        addRuleButton.setColorNormalResId(R.color.add_background);
        addRuleButton.setColorPressedResId(R.color.add_background_pressed);
        addRuleButton.setTitle(getString(R.string.add_rule_en));
        addRuleButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_plus_white));
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapse();
                NotificationRule rule = new NotificationRule();
                rule.setName(getString(R.string.untitled_en));
                openRule(rule, true);
            }
        });

        final FloatingActionButton addFromLogButton = new FloatingActionButton(getActivity());
        addFromLogButton.setSize(FloatingActionButton.SIZE_MINI);
        addFromLogButton.setColorNormalResId(R.color.add_from_history_background);
        addFromLogButton.setColorPressedResId(R.color.add_from_history_background_pressed);
        addFromLogButton.setTitle(getString(R.string.add_rule_from_log_en));
        addFromLogButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_plus_white));
        addFromLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsMenu.collapse();
                Intent intent = new Intent(getActivity(), NotificationsLogActivity.class);
                // Starts the log screen through the activity with request code 99, so any result
                // is delivered to the activity rather than to this fragment.
                getActivity().startActivityForResult(intent, 99);
            }
        });

        actionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // When history metadata is not current, adding from the log is unavailable. The
                // two mini buttons are removed (if present) and expanding the menu opens a new
                // untitled rule directly before collapsing it. When metadata is current and the
                // menu holds a single child, both buttons are added back.
                if (!HistoryManager.isMetadataCurrent()) {
                    if (actionsMenu.getChildCount() > 1) {
                        actionsMenu.removeButton(addRuleButton);
                        actionsMenu.removeButton(addFromLogButton);
                    }
                    NotificationRule rule = new NotificationRule();
                    rule.setName(getString(R.string.untitled_en));
                    openRule(rule, true);
                    actionsMenu.collapse();
                } else {
                    if (actionsMenu.getChildCount() == 1) {
                        actionsMenu.addButton(addRuleButton);
                        actionsMenu.addButton(addFromLogButton);
                    }
                }
            }

            @Override
            public void onMenuCollapsed() {
            }

        });

        // Runs last, after the whole UI is built. The dialog it shows finishes the activity on
        // close.
        if (!xposedInstalled) {
            showXposedInstallDialog();
        }
    }
}
