// Stand-in for SystemUI (see README): the heads-up window, showing one notification's row.
package com.android.systemui.statusbar.policy;

import android.service.notification.StatusBarNotification;

import com.android.systemui.statusbar.ExpandableNotificationRow;
import com.android.systemui.statusbar.stack.NotificationStackScrollLayout;

public class HeadsUpNotificationView {
    private final NotificationStackScrollLayout mStackScroller;
    Entry mHeadsUp;

    public HeadsUpNotificationView(NotificationStackScrollLayout stackScroller) {
        mStackScroller = stackScroller;
    }

    public void showNotification(Entry entry) {
        releaseAndClose();
        mHeadsUp = entry;
        entry.row.setHeadsUp(true);
    }

    /** The user swiped the heads-up away: its notification leaves the shade too. */
    public void dismiss() {
        if (mHeadsUp != null) {
            mStackScroller.removeView(mHeadsUp.row);
        }
        releaseAndClose();
    }

    /** Closes the heads-up; the notification stays. */
    public void releaseAndClose() {
        if (mHeadsUp != null) {
            mHeadsUp.row.setHeadsUp(false);
        }
        mHeadsUp = null;
    }

    public static class Entry {
        public final StatusBarNotification notification;
        public final ExpandableNotificationRow row;

        public Entry(StatusBarNotification notification, ExpandableNotificationRow row) {
            this.notification = notification;
            this.row = row;
        }
    }
}
