/*
 * Edits one notification rule as a form. onCreate rebuilds the rule from the JSON argument stored
 * by newInstance, and onCreateView binds every row to that object. The dialogs, switches and the
 * two external pickers write each choice straight into the rule, but the four text fields reach it
 * only through updateRuleFromFields, which runs in getRule and in saveRule on every pause. Enabled
 * states are never stored: updateVisibilityViews, updateAlertOptionsVisibility and
 * updateLedCustomViews recompute them from the rule after each change. The host must implement
 * RuleListener and must pass activity results for request codes 1 (ringtone) and 2 (apps) on to
 * this fragment, because both pickers are started on the activity.
 */
package com.Dorvadex.Xposed.XNotifications.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.AppsActivity;
import com.Dorvadex.Xposed.XNotifications.Hooks.Capabilities;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.dialogs.AppHelper;
import com.Dorvadex.Xposed.XNotifications.filter.ContentFilter;
import com.Dorvadex.Xposed.XNotifications.filter.PackageFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TickerFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TitleFilter;
import com.Dorvadex.Xposed.XNotifications.IconLoaderProvider;
import com.Dorvadex.Xposed.XNotifications.model.AlertMode;
import com.Dorvadex.Xposed.XNotifications.model.ChangeMode;
import com.Dorvadex.Xposed.XNotifications.model.ClearableMode;
import com.Dorvadex.Xposed.XNotifications.model.LedColor;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.XNotifications.model.VibrationPattern;
import com.Dorvadex.Xposed.XNotifications.model.VisibilityMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Needs a host that is an AppCompatActivity and implements RuleListener: onAttach casts it to
 * RuleListener, and onCreateView and showSelectedApps cast getActivity() to AppCompatActivity.
 */
public class NotificationPageFragment extends Fragment {

    private TaggedLogger logger = new TaggedLogger(NotificationPageFragment.class,
            "UI");

    /**
     * Row containers. The ones with click listeners open the matching dialog or picker, and
     * several are passed to ShareUtils.setEnabledRecursively when the rule's modes change.
     */
    private LinearLayout persistencyLayout, visibilityLayout, titleVisibilityLayout,
            tickerVisibilityLayout,
            alertLayout, alertRingtoneLayout,
            ledColorLayout, ledPatternLayout,
            ledOptionsLayout,
            isActiveLayout,
            packagesLayout,
            packagesListLayout,
            notificationIconVisibilityLayout,
            notificationContentVisibilityLayout,
            notificationTitleVisibilityLayout,
            notificationTickerVisibilityLayout;

    /**
     * Value labels that show the label of the current choice. Each show*Dialog disables its label
     * while the dialog is open and re-enables it on every way out.
     */
    private TextView persistencyView, visibilityView, alertView,
            alertRingtoneView, ledColorView,
            ledPatternView, ledOptionsView;

    /**
     * Text inputs whose contents are copied into the rule only by updateRuleFromFields, not as the
     * user types.
     */
    private EditText nameView, titleView, tickerView, contentView;
    /**
     * Switches that start from the rule's flags and write back to the rule on every change,
     * whether the switch itself or its row is tapped.
     */
    private SwitchCompat isActiveSwitch,
            notificationIconVisibilitySwitch, notificationContentVisibilitySwitch,
            notificationTitleVisibilitySwitch, notificationTickerVisibilitySwitch;

    private ImageView addPackagesView;
    private HorizontalScrollView packagesScrollView;

    private Toolbar toolbar;

    /**
     * The rule being edited, parsed in onCreate and changed in place by every handler. The same
     * object is handed to the listener on save or close.
     */
    private NotificationRule rule;
    /**
     * Chooses which menu item onCreateOptionsMenu shows: Cancel for a new rule, Remove for an
     * existing one.
     */
    private boolean isNewRule;
    /**
     * Set in onAttach and cleared in onDetach. confirmRemoveRule checks it for null, while
     * saveRule and the cancel action call it directly.
     */
    private RuleListener listener;
    // Set once the rule is cancelled or removed, so that leaving the page no longer saves it.
    private boolean closed = false;
    /**
     * The system default ringtone, read in onCreateView. It preselects the ringtone picker when
     * the rule has no tone, and applyRingtone compares against it. applyRingtone accepts it being
     * null.
     */
    private Uri defaultRingtoneUri;

    /**
     * Callback contract the host activity implements to receive the edited rule.
     */
    public interface RuleListener {
        /**
         * Receives the rule after the text fields have been copied into it. Called from saveRule,
         * so it runs on every onPause until the rule is closed.
         */
        void saveRule(NotificationRule rule);

        /**
         * wasRemoved is true after the remove confirmation, and false when a new rule is dismissed
         * through the Cancel menu item.
         */
        void closeRule(NotificationRule rule, boolean wasRemoved);
    }

    /**
     * Stores the rule as JSON, plus the new-rule flag, in the fragment arguments, so both survive
     * recreation. onCreate reads the same two keys, so the key strings here and there must stay
     * identical.
     */
    public static Fragment newInstance(NotificationRule rule, boolean isNewRule) {
        NotificationPageFragment fragment = new NotificationPageFragment();
        Bundle args = new Bundle();
        args.putString("NotificationRule", rule.toJsonString());
        args.putBoolean("IsNewNotificationRule", isNewRule);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves the picked URI and marks it as the default only when both URIs are non-null and their
     * string forms match. For example, picking the system default tone sets the flag true, while
     * picking another tone or a null URI sets it false. The ringtone row is then relabelled.
     */
    private void applyRingtone(Uri ringtoneUri) {
        rule.getAlertAction().setSoundUri(ringtoneUri);
        rule.getAlertAction().setUseDefaultSound(defaultRingtoneUri != null &&
                ringtoneUri != null &&
                ringtoneUri.toString().equals(
                        defaultRingtoneUri.toString())
                ? true : false);
        updateRingtoneTitle();
    }

    /**
     * Redraws the selected-apps row as a strip of app icons, or shows the add button when nothing
     * can be drawn.
     */
    private void showSelectedApps(ArrayList<String> packageList) {
        boolean isIconLoadedAtLeastOnce = false;
        // An empty list skips the rebuild and goes straight to showing the add button.
        if (packageList.size() > 0) {
            packagesListLayout.removeAllViews();
            for (String packageName : packageList) {
                try {
                    // A package that is no longer installed throws NameNotFoundException and is
                    // skipped. For example, with ["a", "b"] and only "a" installed, one icon is
                    // drawn and the strip is shown.
                    ApplicationInfo info = getActivity().getPackageManager()
                            .getApplicationInfo(packageName, 0);
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // LinearLayout.LayoutParams takes pixels, so each icon is 64 by 64 pixels
                    // whatever the screen density.
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(64, 64));
                    IconLoaderProvider
                            .getIconLoader((AppCompatActivity) getActivity())
                            .loadIcon(info.packageName, imageView);
                    packagesListLayout.addView(imageView);
                    isIconLoadedAtLeastOnce = true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The strip replaces the add button only if at least one icon was added. If every
            // package failed, the add button stays.
            if (isIconLoadedAtLeastOnce) {
                packagesListLayout.setVisibility(View.VISIBLE);
                packagesScrollView.setVisibility(View.VISIBLE);
                addPackagesView.setVisibility(View.GONE);
            } else {
                packagesListLayout.setVisibility(View.GONE);
                packagesScrollView.setVisibility(View.GONE);
                addPackagesView.setVisibility(View.VISIBLE);
            }
        } else {
            packagesListLayout.setVisibility(View.GONE);
            packagesScrollView.setVisibility(View.GONE);
            addPackagesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the rule hides the notification, the settings that only matter for a shown notification
     * are switched off together. Any other visibility mode switches them back on.
     */
    private void updateVisibilityViews() {
        boolean isEnabled = rule.getVisibilityAction().getVisibility() != VisibilityMode.Hide ?
                true :
                false;
        ShareUtils.setEnabledRecursively(persistencyLayout, isEnabled);
        ShareUtils.setEnabledRecursively(alertLayout, isEnabled);
        ShareUtils.setEnabledRecursively(notificationIconVisibilityLayout, isEnabled);
        ShareUtils.setEnabledRecursively(notificationTitleVisibilityLayout, isEnabled);
        ShareUtils.setEnabledRecursively(notificationTickerVisibilityLayout, isEnabled);
        ShareUtils.setEnabledRecursively(notificationContentVisibilityLayout, isEnabled);

        // For a shown notification, the ringtone row is recomputed from the alert mode rather than
        // taking the blanket flag. Hide always turns it off.
        if (rule.getVisibilityAction().getVisibility() != VisibilityMode.Hide) {
            updateAlertOptionsVisibility();
        } else {
            ShareUtils.setEnabledRecursively(alertRingtoneLayout, false);
        }
    }

    /**
     * Sends the current package names so the picker can start from them. A missing package filter
     * is sent as an empty list.
     */
    private void openAppPicker() {
        PackageFilter filter = rule.getPackageFilter();
        ArrayList<String> packageList;
        if (filter != null) {
            packageList = filter.getPackages();
        } else {
            packageList = new ArrayList<>();
        }

        Intent appPickerIntent = new Intent(getActivity(), AppsActivity.class);
        appPickerIntent.putStringArrayListExtra("EXTRA_PACKAGE_NAMES_LIST",
                packageList);
        // Started on the activity with request code 2. The chosen apps return through
        // onActivityResult, which replaces the package list.
        getActivity().startActivityForResult(appPickerIntent,
                2);
    }

    /**
     * Lets the user pick the LED blink pattern and stores the chosen VibrationPattern in the
     * rule's blink action.
     */
    private void showLedPatternDialog() {
        ledPatternView.setEnabled(false);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());

        final ArrayList<String> labels = VibrationPattern.labels(getActivity());

        String[] items = labels.toArray(new String[labels.size()]);
        // Preselects by enum ordinal, so VibrationPattern.labels must list its labels in the same
        // order as VibrationPattern.values().
        int checkedId = rule.getBlinkAction().getLedPattern().ordinal();

        AlertDialog dialog = builder
                .setTitle(getString(R.string.led_pattern_en))
                .setSingleChoiceItems(items, checkedId, null)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ledPatternView.setEnabled(true);
                            }
                        })
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ledPatternView.setText(labels.get(which));
                                // The row index maps straight to the enum constant: the third row
                                // stores VibrationPattern.values()[2].
                                rule.getBlinkAction().setLedPattern(VibrationPattern.values()[which]);
                                dialog.dismiss();
                                ledPatternView.setEnabled(true);
                            }
                        })
                .create();

        // Dismissing by back press or an outside tap also re-enables the label, so it never stays
        // greyed out.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ledPatternView.setEnabled(true);
            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick the LED color. Each row is drawn in the color it names, and the choice is
     * stored as the color value.
     */
    private void showLedColorDialog() {
        ledColorView.setEnabled(false);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());

        final ArrayList<String> labels = LedColor.labels(getActivity());

        final String[] items = labels.toArray(new String[labels.size()]);
        // fromColor maps the stored color value back to a LedColor, whose ordinal is the row to
        // preselect.
        int checkedId = LedColor.fromColor(rule.getBlinkAction().getLedColor()).ordinal();

        ListAdapter listAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.select_dialog_singlechoice,
                items) {
            // Tints each row with its own color: the row position goes through
            // LedColor.fromOrdinal and getHex, then into Color.parseColor. getHex must return a
            // string parseColor accepts, such as "#RRGGBB", or drawing the row throws
            // IllegalArgumentException.
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setTextSize(18);
                int color = Color.parseColor(LedColor.fromOrdinal(position).getHex());
                textView.setTextColor(color);
                return view;
            }
        };

        AlertDialog dialog = builder.setTitle(getString(R.string.led_color_en))
                .setSingleChoiceItems(listAdapter, checkedId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the color value rather than the enum, so later reads go
                                // back through LedColor.fromColor.
                                rule.getBlinkAction().setLedColor(LedColor.values()[which].getColor());
                                ledColorView.setText(LedColor.values()[which].getLabelRes());
                                dialog.dismiss();
                                ledColorView.setEnabled(true);
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ledColorView.setEnabled(true);
                            }
                        })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ledColorView.setEnabled(true);
            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick the LED mode. Every way out reruns updateLedCustomViews, so the color and
     * pattern rows follow the mode that is now in the rule.
     */
    private void showLedOptionsDialog() {
        ledOptionsView.setEnabled(false);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());

        final ArrayList<String> labels = ChangeMode.getLabels(getActivity());
        String[] items = labels.toArray(new String[labels.size()]);
        int checkedId = rule.getBlinkAction().getLedMode().ordinal();

        AlertDialog dialog = builder
                .setTitle(getString(R.string.notification_led_en))
                .setSingleChoiceItems(items, checkedId, null)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ledOptionsView.setEnabled(true);
                                updateLedCustomViews();
                            }
                        })
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ledOptionsView.setText(labels.get(which));
                                rule.getBlinkAction().setLedMode(ChangeMode.values()[which]);
                                dialog.dismiss();
                                ledOptionsView.setEnabled(true);
                                updateLedCustomViews();
                            }
                        })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ledOptionsView.setEnabled(true);
                updateLedCustomViews();
            }
        });

        dialog.show();
    }

    /**
     * The color and pattern rows are usable only in Custom mode. Every other ChangeMode turns them
     * off.
     */
    private void updateLedCustomViews() {
        boolean isEnabled = rule.getBlinkAction().getLedMode() == ChangeMode.Custom
                ? true
                : false;
        ShareUtils.setEnabledRecursively(ledColorLayout, isEnabled);
        ShareUtils.setEnabledRecursively(ledPatternLayout, isEnabled);
    }

    /**
     * Lets the user pick the alert mode. Cancel, pick and dismiss all rerun
     * updateAlertOptionsVisibility, so the ringtone row matches the stored mode.
     */
    private void showAlertDialog() {
        alertView.setEnabled(false);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());

        final ArrayList<String> labels = AlertMode.labels(getActivity());
        final String[] items = labels.toArray(new String[labels.size()]);
        final int checkedId = rule.getAlertAction().getAction().ordinal();

        AlertDialog dialog = builder
                .setTitle(getString(R.string.select_alert_en))
                .setSingleChoiceItems(items, checkedId, null)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertView.setEnabled(true);
                                updateAlertOptionsVisibility();
                            }
                        })
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                alertView.setText(labels.get(which));
                                rule.getAlertAction().setAction(AlertMode.values()[which]);
                                dialog.dismiss();
                                alertView.setEnabled(true);
                                updateAlertOptionsVisibility();
                            }
                        })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                alertView.setEnabled(true);
                updateAlertOptionsVisibility();
            }
        });

        dialog.show();
    }


    /**
     * Lets the user pick the persistency mode. No other row depends on it, so only the label and
     * the rule change.
     */
    private void showPersistencyDialog() {
        persistencyView.setEnabled(false);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());

        final ArrayList<String> labels = ClearableMode.getLabels(getActivity());
        final String[] items = labels.toArray(new String[labels.size()]);
        final int checkedId = rule.getPersistencyAction().getPersistency().ordinal();

        AlertDialog dialog = builder
                .setTitle(getString(R.string.select_persistency_en))
                .setSingleChoiceItems(items, checkedId, null)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                persistencyView.setEnabled(true);
                            }
                        })
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                persistencyView.setText(labels.get(which));
                                rule.getPersistencyAction().setPersistency(ClearableMode.values()[which]);
                                dialog.dismiss();
                                persistencyView.setEnabled(true);
                            }
                        })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                persistencyView.setEnabled(true);
            }
        });

        dialog.show();
    }

    /**
     * Lets the user pick the visibility mode. Only a pick reruns updateVisibilityViews, because
     * cancel and dismiss leave the mode unchanged.
     */
    private void showVisibilityDialog() {
        visibilityView.setEnabled(false);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());

        final ArrayList<String> labels = VisibilityMode.getLabels(getActivity());
        final String[] items = labels.toArray(new String[labels.size()]);
        int checkedId = rule.getVisibilityAction().getVisibility().ordinal();

        AlertDialog dialog = builder
                .setTitle(getString(R.string.select_visibility_en))
                .setSingleChoiceItems(items, checkedId, null)
                .setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                visibilityView.setEnabled(true);
                            }
                        })
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                visibilityView.setText(labels.get(which));
                                // The rule is updated before updateVisibilityViews runs, because
                                // that method reads the new mode from the rule.
                                rule.getVisibilityAction().setVisibility(VisibilityMode.values()[which]);
                                dialog.dismiss();
                                visibilityView.setEnabled(true);
                                updateVisibilityViews();
                            }
                        })
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                visibilityView.setEnabled(true);
            }
        });

        dialog.show();
    }

    /**
     * Asks for confirmation before the rule is removed. The dialog uses the shared checkbox layout
     * with its checkbox hidden.
     */
    private void confirmRemoveRule() {
        FrameLayout layout = new FrameLayout(getActivity());
        // Inflating with a root attaches the layout and returns the FrameLayout, so the lookups
        // below search inside it.
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_with_checkbox, layout);
        TextView message = view.findViewById(android.R.id.text1);
        message.setText(getString(R.string.remove_notification_rule_confirmation));

        //hide unused checkbox
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        checkBox.setVisibility(View.GONE);

        AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(getActivity());
        builder.setView(view)
                .setPositiveButton(getString(R.string.remove_en), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The removal is only reported to the listener; acting on it is left to
                        // the host.
                        if (listener != null) {
                            closed = true;
                            listener.closeRule(rule, true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies the text fields into the rule, then hands the rule to the listener. Because onPause
     * calls this, leaving the screen always saves.
     */
    private void saveRule() {
        updateRuleFromFields();
        listener.saveRule(rule);
    }

    /**
     * Only these four values come from text inputs; every other setting was written to the rule
     * when it changed. An emptied field stores an empty string.
     */
    private void updateRuleFromFields() {
        rule.setName(nameView.getText().toString());
        rule.getTitleFilter().setText(titleView.getText().toString());
        rule.getTickerFilter().setText(tickerView.getText().toString());
        rule.getContentFilter().setText(contentView.getText().toString());
    }

    /**
     * With no ringtone in the rule the row shows the default-ringtone text. Otherwise
     * RingtoneManager supplies the tone's title.
     */
    private void updateRingtoneTitle() {
        final String defaultTitle = getString(R.string.default_ringtone_en);
        Uri ringToneUri = rule.getAlertAction().getSoundUri();
        String ringtoneTitle = defaultTitle;
        if (ringToneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(
                    getActivity(),
                    ringToneUri);
            ringtoneTitle = ringtone.getTitle(getActivity());
        }
        alertRingtoneView.setText(ringtoneTitle);
    }

    /**
     * The ringtone row is enabled for every alert mode except Mute, VibrateOnly and DoNotChange.
     * For example, Mute gives false and turns the row off.
     */
    private void updateAlertOptionsVisibility() {
        boolean isEnabled = rule.getAlertAction().getAction() == AlertMode.Mute
                || rule.getAlertAction().getAction() == AlertMode.VibrateOnly
                || rule.getAlertAction().getAction() == AlertMode.DoNotChange
                ? false
                : true;
        ShareUtils.setEnabledRecursively(alertRingtoneLayout, isEnabled);
    }

    /**
     * Copies the text fields into the rule first, so the caller sees what is typed now without
     * waiting for a pause.
     */
    public NotificationRule getRule() {
        updateRuleFromFields();
        return rule;
    }

    /**
     * Handles the two pickers this fragment starts: code 1 is the ringtone picker and code 2 is
     * the app picker. Results that are not RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 &&
                resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The picked URI may be null. applyRingtone then stores null and clears the
                    // default flag, and the title falls back to the default text.
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    applyRingtone(ringtoneUri);
                    break;
            }
        } else if (requestCode == 2 &&
                resultCode == Activity.RESULT_OK) {
            // The app picker returns ApplicationInfo objects. Only their package names are kept,
            // and they replace the previous list entirely.
            ArrayList<ApplicationInfo> appsInfo = data.getParcelableArrayListExtra(
                    "EXTRA_APPS_INFO_LIST");
            ArrayList<String> packageList = new ArrayList<>();
            for (ApplicationInfo info : appsInfo) {
                packageList.add(info.packageName);
            }
            rule.getPackageFilter().setPackages(packageList);
            showSelectedApps(packageList);
        }
    }

    /**
     * Fails at attach time if the host does not implement RuleListener, so later callback calls
     * need no type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RuleListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * setHasOptionsMenu makes onCreateOptionsMenu run. The rule is rebuilt from the JSON that
     * newInstance stored, under the same key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            rule = NotificationRule.fromJsonString(getArguments()
                    .getString("NotificationRule"));
            isNewRule = getArguments().getBoolean("IsNewNotificationRule");
        }
    }

    /**
     * Exactly one of Cancel and Remove is visible, chosen by isNewRule.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_notification_rule_fragment, menu);

        MenuItem cancel = menu.findItem(R.id.action_cancel);
        cancel.setVisible(isNewRule);

        MenuItem remove = menu.findItem(R.id.action_remove);
        remove.setVisible(!isNewRule);
    }

    /**
     * Builds the form, fills every row from the rule, and wires each row to its dialog, switch or
     * picker.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_rule,
                container, false);

        toolbar = view.findViewById(R.id.app_bar);
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        if (isMenuVisible()) {
            installToolbar();
        }

        // Window.setStatusBarColor exists only from API 21, so older versions keep their status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = parentActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }

        nameView = view.findViewById(R.id.name_view);
        nameView.setText(rule.getName());

        isActiveSwitch = view.findViewById(R.id.is_active_view);
        isActiveSwitch.setChecked(rule.isActive());
        // Tapping the switch or its row both write the active flag. The row's setChecked also
        // fires this listener, so the rule gets the same value twice.
        isActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rule.setActive(isChecked);
            }
        });
        isActiveLayout = view.findViewById(R.id.is_active_layout);
        isActiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newIsChecked = isActiveSwitch.isChecked() == true ? false : true;
                isActiveSwitch.setChecked(newIsChecked);
                rule.setActive(newIsChecked);
            }
        });

        titleView = view.findViewById(R.id.title_view);
        final TitleFilter titleFilter = rule.getTitleFilter();
        // A missing filter or one without text leaves the field blank.
        if (titleFilter != null && titleFilter.isEnabled()) {
            titleView.setText(titleFilter.getData());
        }
        ImageButton clearTitleView = view
                .findViewById(R.id.clear_title_view);
        // Clearing only empties the field. The rule's filter text changes at the next
        // updateRuleFromFields.
        clearTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleView.setText("");
            }
        });

        tickerView = view.findViewById(R.id.ticker_view);
        final TickerFilter tickerFilter = rule.getTickerFilter();
        if (tickerFilter != null && tickerFilter.isEnabled()) {
            tickerView.setText(tickerFilter.getData());
        }
        ImageButton clearTickerView = view
                .findViewById(R.id.clear_ticker_view);
        clearTickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tickerView.setText("");
            }
        });

        contentView = view.findViewById(R.id.content_view);
        final ContentFilter contentFilter = rule.getContentFilter();
        if (contentFilter != null && contentFilter.isEnabled()) {
            contentView.setText(contentFilter.getData());
        }
        ImageButton clearContentView = view
                .findViewById(R.id.clear_content_view);
        clearContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.setText("");
            }
        });

        // These views must be looked up before showSelectedApps, which sets their visibility.
        packagesScrollView = view
                .findViewById(R.id.packages_scroll_view);
        addPackagesView = view.findViewById(R.id.add_packages_view);

        packagesLayout = view.findViewById(R.id.packages_layout);
        packagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppPicker();
            }
        });

        packagesListLayout = view.findViewById(R.id.packages_list_layout);
        packagesListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppPicker();
            }
        });

        // A missing package filter is treated as an empty list, so the add button shows.
        PackageFilter filter = rule.getPackageFilter();
        ArrayList<String> packageList;
        if (filter != null) {
            packageList = filter.getPackages();
        } else {
            packageList = new ArrayList<>();
        }
        showSelectedApps(packageList);

        visibilityView = view.findViewById(R.id.visibility_view);
        visibilityLayout = view.findViewById(R.id.visibility_layout);
        visibilityView.setText(rule.getVisibilityAction().getVisibility().getLabelRes());
        visibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVisibilityDialog();
            }
        });

        // The icon visibility row and its divider start hidden. Near the end of this method they
        // are shown only if the capabilities file allows icon manipulation.
        View notificationIconVisibilityDivider = view
                .findViewById(R.id.notification_icon_visibility_divider);
        notificationIconVisibilityDivider.setVisibility(View.GONE);

        notificationIconVisibilitySwitch = view
                .findViewById(R.id.notification_icon_visibility_view);
        notificationIconVisibilityLayout = view
                .findViewById(R.id.notification_icon_visibility_layout);
        notificationIconVisibilityLayout.setVisibility(View.GONE);

        notificationIconVisibilitySwitch.setChecked(rule.getIconVisibilityAction().getVisible());
        notificationIconVisibilitySwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        rule.getIconVisibilityAction().setVisible(isChecked);
                    }
                });
        notificationIconVisibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newIsChecked = notificationIconVisibilitySwitch
                        .isChecked() == true ? false : true;
                notificationIconVisibilitySwitch.setChecked(newIsChecked);
                rule.getIconVisibilityAction().setVisible(newIsChecked);
            }
        });

        // The ticker, title and content rows follow the same switch-plus-row pattern as the icon
        // row, but they are always visible.
        notificationTickerVisibilitySwitch = view
                .findViewById(R.id.notification_ticker_visibility_view);
        notificationTickerVisibilityLayout = view
                .findViewById(R.id.notification_ticker_visibility_layout);

        notificationTickerVisibilitySwitch.setChecked(rule.getTickerVisibilityAction().getVisible());
        notificationTickerVisibilitySwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        rule.getTickerVisibilityAction().setVisible(isChecked);
                    }
                });
        notificationTickerVisibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newIsChecked = notificationTickerVisibilitySwitch
                        .isChecked() == true ? false : true;
                notificationTickerVisibilitySwitch.setChecked(newIsChecked);
                rule.getTickerVisibilityAction().setVisible(newIsChecked);
            }
        });

        notificationTitleVisibilitySwitch = view
                .findViewById(R.id.notification_title_visibility_view);
        notificationTitleVisibilityLayout = view
                .findViewById(R.id.notification_title_visibility_layout);

        notificationTitleVisibilitySwitch.setChecked(rule.getTitleVisibilityAction().getVisible());
        notificationTitleVisibilitySwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        rule.getTitleVisibilityAction().setVisible(isChecked);
                    }
                });
        notificationTitleVisibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newIsChecked = notificationTitleVisibilitySwitch
                        .isChecked() == true ? false : true;
                notificationTitleVisibilitySwitch.setChecked(newIsChecked);
                rule.getTitleVisibilityAction().setVisible(newIsChecked);
            }
        });

        notificationContentVisibilitySwitch = view
                .findViewById(R.id.notification_content_visibility_view);
        notificationContentVisibilityLayout = view
                .findViewById(R.id.notification_content_visibility_layout);

        notificationContentVisibilitySwitch
                .setChecked(rule.getContentVisibilityAction().getVisible());
        notificationContentVisibilitySwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        rule.getContentVisibilityAction().setVisible(isChecked);
                    }
                });
        notificationContentVisibilityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newIsChecked = notificationContentVisibilitySwitch
                        .isChecked() == true ? false : true;
                notificationContentVisibilitySwitch.setChecked(newIsChecked);
                rule.getContentVisibilityAction().setVisible(newIsChecked);
            }
        });

        persistencyView = view.findViewById(R.id.persistency_view);
        persistencyLayout = view
                .findViewById(R.id.persistency_layout);
        persistencyView.setText(rule.getPersistencyAction().getPersistency().getLabelRes());
        persistencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersistencyDialog();
            }
        });

        // Read once per view creation, before the ringtone row's handler or applyRingtone can need
        // it.
        defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
                getActivity().getApplicationContext(),
                RingtoneManager.TYPE_RINGTONE);

        alertView = view.findViewById(R.id.alert_view);
        alertLayout = view.findViewById(R.id.alert_layout);
        alertView.setText(rule.getAlertAction().getAction().getLabelRes());
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog();
            }
        });

        alertRingtoneView = view.findViewById(R.id.alert_ringtone_view);
        // Needs only alertRingtoneView and the rule, so it can run before the ringtone layout is
        // looked up.
        updateRingtoneTitle();
        alertRingtoneLayout = view
                .findViewById(R.id.alert_ringtone_layout);
        alertRingtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker lists all tone types and preselects the rule's tone, or the system
                // default when the rule has none.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_ALL);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getResources().getString(R.string.ringtone_en));
                Uri existingRingtoneUri = rule.getAlertAction().getSoundUri() != null ?
                        rule.getAlertAction().getSoundUri() :
                        defaultRingtoneUri;
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        existingRingtoneUri);

                // Started on the activity, so the result reaches the activity first and must be
                // passed on here as request code 1.
                getActivity().startActivityForResult(intent, 1);
            }
        });

        ledColorView = view.findViewById(R.id.led_color_view);
        ledColorLayout = view.findViewById(R.id.led_color_layout);
        ledColorView.setText(LedColor.fromColor(rule.getBlinkAction().getLedColor()).getLabelRes());
        ledColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedColorDialog();
            }
        });

        ledPatternView = view.findViewById(R.id.led_pattern_view);
        ledPatternLayout = view
                .findViewById(R.id.led_pattern_layout);
        ledPatternView.setText(rule.getBlinkAction().getLedPattern().getLabelRes());
        ledPatternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedPatternDialog();
            }
        });

        ledOptionsView = view.findViewById(R.id.led_options_view);
        ledOptionsLayout = view
                .findViewById(R.id.led_options_layout);
        ledOptionsView.setText(rule.getBlinkAction().getLedMode().getLabelRes());
        ledOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLedOptionsDialog();
            }
        });

        // These run last because they touch layouts assigned above; calling them earlier would
        // meet unassigned fields. updateVisibilityViews may in turn call
        // updateAlertOptionsVisibility.
        updateLedCustomViews();
        updateVisibilityViews();

        // If the file is missing or loading it throws IOException, the icon visibility row stays
        // hidden and the error is only printed.
        String capabilitiesPath = Capabilities.getCapabilitiesPath();
        if (new File(capabilitiesPath).exists()) {
            try {
                Capabilities capabilities = Capabilities
                        .loadFromFile(Capabilities.getCapabilitiesPath());

                if (capabilities.isManipulateIcons()) {
                    notificationIconVisibilityDivider
                            .setVisibility(View.VISIBLE);
                    notificationIconVisibilityLayout
                            .setVisibility(View.VISIBLE);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Clearing the listener releases the activity; confirmRemoveRule checks for null before
     * calling it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Remove opens the confirmation dialog, and Cancel closes the rule without removing it. Any
     * other item, such as up navigation, goes to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.action_remove) {
            handled = true;
            confirmRemoveRule();
        } else if (itemId == R.id.action_cancel) {
            handled = true;
            closed = true;
            listener.closeRule(rule, false);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Takes over the host's action bar with this fragment's toolbar, with up navigation turned
     * on. In a pager only the page on screen does, as it becomes the current page.
     */
    private void installToolbar() {
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        parentActivity.setSupportActionBar(toolbar);

        ActionBar actionBar = parentActivity.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && toolbar != null) {
            installToolbar();
        }
    }

    /**
     * Saves on every pause of an open rule, so edits reach the host when the screen is left or
     * backgrounded, not only through an explicit action.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!closed) {
            saveRule();
        }
    }
}
