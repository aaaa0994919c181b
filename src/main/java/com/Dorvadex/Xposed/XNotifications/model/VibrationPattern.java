/*
 * Offers three vibration lengths, each with a label resource, an on time and a pause; labels lists
 * them for a picker in declaration order.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum VibrationPattern {
    /**
     * e.g. Normal vibrates for 1000 and pauses 300, twice Short's on time; all three share the
     * same 300 pause.
     */
    Short(R.string.short_en, 500, 300),
    Normal(R.string.normal_en, 1000, 300),
    Long(R.string.long_en, 2000, 300);

    private int labelRes;
    private int durationMs;
    private int pauseMs;

    private VibrationPattern(int labelRes, int durationMs, int pauseMs) {
        this.labelRes = labelRes;
        this.durationMs = durationMs;
        this.pauseMs = pauseMs;
    }

    public static ArrayList<String> labels(Context context) {
        ArrayList<String> labels = new ArrayList<String>();
        for (VibrationPattern v : values())
            labels.add(context.getString(v.getLabelRes()));
        return labels;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getPauseMs() {
        return pauseMs;
    }

}
