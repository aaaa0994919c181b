/*
 * Lists three visibility choices, Show, ShowOnceBetweenBoots and Hide, each with a string resource
 * label. getLabels resolves the labels in declaration order, so list position i corresponds to
 * values()[i].
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum VisibilityMode {
    Show(R.string.show_en),
    ShowOnceBetweenBoots(R.string.show_once_between_boots),
    Hide(R.string.hide_en);

    private int labelRes;

    VisibilityMode(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static ArrayList<String> getLabels(Context context){
        ArrayList<String> result = new ArrayList<String>();
        for (VisibilityMode visibilityMode : VisibilityMode.values()){
            result.add(context.getString(visibilityMode.getLabelRes()));
        }
        return result;
    }
}
