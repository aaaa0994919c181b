/*
 * Lists four choices of which applications are in scope, each tied to a string resource label.
 * getLabels resolves the labels in declaration order, so list position i corresponds to
 * values()[i].
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum AppScope {
    IncludeAllApplications(R.string.include_all_applications),
    ExcludeAllApplications(R.string.exclude_all_applications),
    IncludeWhiteList(R.string.include_white_list),
    ExcludeBlackList(R.string.exclude_black_list);

    private int labelRes;

    AppScope(int labelRes) {
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static ArrayList<String> getLabels(Context context){
        ArrayList<String> result = new ArrayList<String>();
        for (AppScope scope : AppScope.values()){
            result.add(context.getString(scope.getLabelRes()));
        }
        return result;
    }
}
