/*
 * Enumerates DoNotChange, Disabled and Custom, each carrying a string resource label. getLabels
 * returns the resolved labels in declaration order, so index i matches values()[i].
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum ChangeMode {
    DoNotChange(R.string.do_not_change),
    Disabled(R.string.disabled_en),
    Custom(R.string.custom_);

    private int labelRes;

    ChangeMode(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static ArrayList<String> getLabels(Context context){
        ArrayList<String> result = new ArrayList<String>();
        for (ChangeMode mode : ChangeMode.values()){
            result.add(context.getString(mode.getLabelRes()));
        }
        return result;
    }
}
