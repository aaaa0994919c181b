/*
 * Names the five kinds of notification filter and a string resource label for each;
 * FilterSerializer stores the constant's name as filter_type.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import com.Dorvadex.Xposed.XNotifications.R;

public enum FilterType {
    PackageFilter(R.string.package_filter),
    IDFilter(R.string.id_filter),
    TitleFilter(R.string.title_filter),
    ContentFilter(R.string.content_filter),
    TickerFilter(R.string.ticker_filter);

    private int labelRes;

    FilterType(int labelRes){
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }
}
