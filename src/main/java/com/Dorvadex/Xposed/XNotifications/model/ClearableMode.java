/*
 * Enumerates DoNotChange, MakeClearable and Pin, each with a string resource label. getLabels
 * resolves the labels in declaration order, so list index i matches values()[i].
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum ClearableMode {
    DoNotChange(R.string.do_not_change),
    MakeClearable(R.string.make_clearable),
    Pin(R.string.pin_en);

    private int labelRes;

    ClearableMode(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static ArrayList<String> getLabels(Context context){
        ArrayList<String> result = new ArrayList<String>();
        for (ClearableMode mode : ClearableMode.values()){
            result.add(context.getString(mode.getLabelRes()));
        }
        return result;
    }
}
