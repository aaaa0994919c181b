// Stand-in for SystemUI (see README): a notification's row in the shade, keeping what it is told.
package com.android.systemui.statusbar;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;

public class ExpandableNotificationRow extends FrameLayout {
    private StatusBarNotification mStatusBarNotification;
    private boolean mClearable;
    private boolean mHeadsUp;

    public ExpandableNotificationRow(Context context) {
        super(context);
    }

    public void setStatusBarNotification(StatusBarNotification statusBarNotification) {
        mStatusBarNotification = statusBarNotification;
    }

    public StatusBarNotification getStatusBarNotification() {
        return mStatusBarNotification;
    }

    public void setClearable(boolean clearable) {
        mClearable = clearable;
    }

    public boolean isClearable() {
        return mClearable;
    }

    /** Nobody expands a row here. */
    public boolean isUserExpanded() {
        return false;
    }

    /**
     * Always false in this stub, whereas SystemUI's row reports whether the system has expanded
     * it.
     */
    public boolean isSystemExpanded() {
        return false;
    }

    public void setHeadsUp(boolean headsUp) {
        mHeadsUp = headsUp;
    }

    public boolean isHeadsUp() {
        return mHeadsUp;
    }
}
