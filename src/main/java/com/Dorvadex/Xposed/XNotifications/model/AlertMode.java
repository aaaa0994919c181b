/*
 * Defines the fixed set of alert choices, each tied to a string resource, and turns them into
 * display labels for a picker.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum AlertMode {
    DoNotChange(R.string.do_not_change),
    Mute(R.string.mute),
    SoundOnly(R.string.sound_only),
    VibrateOnly(R.string.vibrate_only),
    VibrateAndSound(R.string.vibrate_and_sound);

    private int labelRes;

    private AlertMode(int labelRes) {
        this.labelRes = labelRes;
    }

    /**
     * Labels come back in declaration order, so a label's index in the list equals that constant's
     * ordinal().
     */
    public static ArrayList<String> labels(Context context) {
        ArrayList<String> labels = new ArrayList<String>();
        for (AlertMode v : values()) {
            labels.add(context.getString(v.getLabelRes()));
        }
        return labels;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
