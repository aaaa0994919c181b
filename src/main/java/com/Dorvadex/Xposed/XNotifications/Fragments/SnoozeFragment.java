/*
 * Presents snooze choices for a notification, reading the title and key from the hosting
 * activity's intent and showing the title, or a default string when none was passed. It offers
 * fixed targets (ten minutes, one hour, a "tonight" hour, tomorrow at 8:00) and a custom date and
 * time. The custom path opens a date picker and then a time picker. Each path ends by showing the
 * chosen moment as a relative-date toast and finishing the activity.
 */
package com.Dorvadex.Xposed.XNotifications.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Dorvadex.Shared.util.DateUtils;
import com.Dorvadex.Shared.util.TimeFormatter;
import com.Dorvadex.Xposed.XNotifications.R;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class SnoozeFragment extends Fragment {
    private String title;
    private String key;

    /**
     * Formats the target moment through the shared TimeFormatter as a relative date and shows it
     * briefly.
     */
    private void showSnoozedUntil(long timestampInMillis) {
        Toast.makeText(getActivity(), TimeFormatter.getInstance(getActivity()).formatRelativeDate(new Date(timestampInMillis)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras stay null when the intent lacks them, which leads onCreateView to fall back
        // to the default title.
        if (getActivity().getIntent() != null) {
            title = getActivity().getIntent().getStringExtra("Title");
            key = getActivity().getIntent().getStringExtra("Key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_snooze, container, false);

        // Title
        final TextView titleView = rootView.findViewById(R.id.titleView);
        titleView.setText(title != null ? title : getString(R.string.snooze_until_en));

        // 10 Min Indicator
        LinearLayout tenMinutesLayout = rootView.findViewById(R.id.tenMinutesLayout);
        tenMinutesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is computed when the option is tapped, not when the view was built,
                // so it is always ten minutes after the tap.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 10);
                showSnoozedUntil(calendar.getTimeInMillis());
                getActivity().finish();
            }
        });

        // 1 Hour Indicator
        LinearLayout oneHourLayout = rootView.findViewById(R.id.oneHourLayout);
        oneHourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 60);
                showSnoozedUntil(calendar.getTimeInMillis());
                getActivity().finish();
            }
        });

        // Tonight Indicator
        final LinearLayout tonightLayout = rootView.findViewById(R.id.tonightLayout);
        final TextView tonightView = rootView.findViewById(R.id.tonightView);
        // Built once at view creation and captured by the click listener, so the tonight target is
        // fixed when the screen opens rather than when it is tapped.
        final Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int tonightHour = 20;
        // Hours 0–17 give 18:00, hour 19 gives 20:00 and hour 21 gives 22:00. Hours 18, 20, 22 and
        // 23 give 0. For example, at 20:xx the first test fails (20 > 20 is false), the second
        // passes, and 20 < 18 is false, so the hour becomes 0.
        if (currentHour < 22 && currentHour > 20) {
            tonightHour = 22;
        } else if (currentHour >= 20 || currentHour <= 18) {
            if (currentHour < 18) {
                tonightHour = 18;
            } else {
                tonightHour = 0;
            }
        }
        // Only the hour and minute are replaced, so seconds and milliseconds keep the values they
        // had at view creation.
        calendar.set(Calendar.HOUR_OF_DAY, tonightHour);
        calendar.set(Calendar.MINUTE, 0);
        tonightView.setText(TimeFormatter.getInstance(getActivity()).formatTime(calendar.getTime()));
        // A result of 0 means no tonight option, so the row is hidden rather than offering
        // midnight.
        tonightLayout.setVisibility(tonightHour > 0 ? View.VISIBLE : View.GONE);
        tonightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnoozedUntil(calendar.getTimeInMillis());
                getActivity().finish();
            }
        });

        // Tomorrow Indicator
        TextView tomorrowView = rootView.findViewById(R.id.tomorrowView);
        // The day is advanced first, so month and year rollover is handled by Calendar. The time
        // is then set to 8:00 on that next day, with seconds kept from the current moment.
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 8);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrowView.setText(TimeFormatter.getInstance(getActivity()).formatWithWeekday(tomorrow.getTime()));
        LinearLayout tomorrowLayout = rootView.findViewById(R.id.tomorrowLayout);
        tomorrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnoozedUntil(tomorrow.getTimeInMillis());
                getActivity().finish();
            }
        });

        // Pick Date/Time Indicator
        final Calendar pickedTime = Calendar.getInstance();
        RelativeLayout dateAndTimePickerLayout = rootView.findViewById(R.id.pickDateAndTimeLayout);
        dateAndTimePickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // pickedTime starts as the moment the view was built. The date callback overwrites
                // its year, month and day, and only then opens the time picker, so the time step
                // always follows a chosen date.
                CalendarDatePickerDialogFragment.OnDateSetListener dateListener = new CalendarDatePickerDialogFragment.OnDateSetListener() {

                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth) {

                        pickedTime.set(Calendar.YEAR, year);
                        pickedTime.set(Calendar.MONTH, monthOfYear);
                        pickedTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        RadialTimePickerDialogFragment.OnTimeSetListener timeListener = new RadialTimePickerDialogFragment.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay, int minute) {
                                pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                pickedTime.set(Calendar.MINUTE, minute);
                                // A date and time that is not after the current moment gets a long
                                // error toast instead of the snooze confirmation.
                                if (DateUtils.isNotAfterNow(pickedTime.getTime())) {
                                    Toast.makeText(getActivity(), getString(R.string.invalid_snooze_date_time), Toast.LENGTH_LONG).show();
                                } else {
                                    showSnoozedUntil(pickedTime.getTimeInMillis());
                                }
                                // The activity finishes in both branches, including after an
                                // invalid choice. On this path, finishing happens only once a time
                                // has been chosen.
                                getActivity().finish();
                            }
                        };

                        // The time picker opens at pickedTime's current hour and minute, which are
                        // those of view creation, in forced 24-hour format.
                        RadialTimePickerDialogFragment timePicker = new RadialTimePickerDialogFragment().setOnTimeSetListener(timeListener)
                                .setStartTime(pickedTime.get(Calendar.HOUR_OF_DAY), pickedTime.get(Calendar.MINUTE)).setForced24hFormat();
                        timePicker.show(getActivity().getSupportFragmentManager(), "TIME_PICKER_TAG");
                    }
                };
                CalendarDatePickerDialogFragment calendarDatePickerDialog = new CalendarDatePickerDialogFragment();
                calendarDatePickerDialog.setOnDateSetListener(dateListener);
                calendarDatePickerDialog.show(getActivity().getSupportFragmentManager(), "DATE_PICKER_TAG");

            }
        });

        return rootView;
    }
}
