/*
 * Offers two choices, Mute and Hide, each with a string resource label. getLabels resolves them in
 * declaration order, so list index 0 is Mute and index 1 is Hide.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum HideOrMute {
    Mute(R.string.mute_en),
    Hide(R.string.hide_en);

    private int labelRes;

    HideOrMute(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static ArrayList<String> getLabels(Context context){
        ArrayList<String> result = new ArrayList<String>();
        for (HideOrMute mode : HideOrMute.values()){
            result.add(context.getString(mode.getLabelRes()));
        }
        return result;
    }
}
