/*
 * Base class for notification filters. The FilterType is fixed at construction, and subclasses
 * supply the data string, the match test against NotificationData and the enabled flag. toString
 * yields text like "TitleFilter, data: ...".
 */
package com.Dorvadex.Xposed.XNotifications.model;

public abstract class NotificationFilter {

    private FilterType type;

    public NotificationFilter(FilterType type) {
        this.type = type;
    }

    public FilterType getType(){
        return type;
    }

    abstract public void setData(String data);
    abstract public String getData();
    abstract public boolean matches(NotificationData notificationData);
    abstract public boolean isEnabled();

    @Override
    public String toString() {
        return getType().toString() + ", data: " + getData();
    }
}
