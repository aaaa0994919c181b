/*
 * Converts NotificationFilter objects to and from JSON objects that hold two string keys,
 * filter_type and filter_data. fromJson picks a concrete filter class from the type name and
 * passes it the data string through setData. toJson reads both values back through getType and
 * getData. Both methods log failures and return null instead of throwing.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import com.Dorvadex.Xposed.XNotifications.filter.ContentFilter;
import com.Dorvadex.Xposed.XNotifications.filter.IdFilter;
import com.Dorvadex.Xposed.XNotifications.filter.PackageFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TickerFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TitleFilter;
import com.Dorvadex.Xposed.util.Logger;

import org.json.JSONObject;

public class FilterSerializer {
    public static NotificationFilter fromJson(JSONObject json){
        if (json == null) {
            return  null;
        }

        NotificationFilter notificationFilter = null;
        try{
            // valueOf throws on an unknown name, and getString throws when a key is missing.
            // Either case lands in the catch and yields null.
            FilterType filterType = FilterType.valueOf(json.getString("filter_type"));

            switch (filterType){
                case PackageFilter:
                    notificationFilter = new PackageFilter();
                    break;
                case IDFilter:
                    notificationFilter = new IdFilter();
                    break;
                case TitleFilter:
                    notificationFilter = new TitleFilter();
                    break;
                case ContentFilter:
                    notificationFilter = new ContentFilter();
                    break;
                case TickerFilter:
                    notificationFilter = new TickerFilter();
                    break;
                // Each of the five FilterType values has its own case, so this branch logs only
                // for a value not listed above, and the result stays null.
                default:
                    Logger log = new Logger("XNotifications");
                    log.logError("Not supported filter type: " + filterType);
            }

            // When no filter was created, setData is skipped and filter_data is not read.
            if (notificationFilter != null) {
                notificationFilter.setData(json.getString("filter_data"));
            }

        } catch (Throwable e) {
            notificationFilter = null;
            Logger log = new Logger("XNotifications");
            log.logException("Failed creating notification filter from Json:\\r\\n" + json.toString(), e);
        }
        return notificationFilter;
    }

    /**
     * A null filter or a failing put is caught here and logged, and the method returns null rather
     * than a partial object.
     */
    public static JSONObject toJson(NotificationFilter notificationFilter){
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("filter_type", notificationFilter.getType().toString());
            json.put("filter_data", notificationFilter.getData());
        } catch (Throwable e) {
            Logger log = new Logger("XNotifications");
            log.logException("Failed creating json from notification filter " + notificationFilter, e);
            json = null;
        }
        return json;
    }
}
