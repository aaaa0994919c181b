// Stand-in for SystemUI (see README): the status bar's base class, as far as the module hooks and
// reads it. It keeps its context, the shade and its listener for the notification service;
// PhoneStatusBar adds notifications and their icons.
package com.android.systemui.statusbar;

import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.android.systemui.SwipeHelper;
import com.android.systemui.statusbar.stack.NotificationStackScrollLayout;

import de.robv.android.xposed.XposedBridge;

public abstract class BaseStatusBar {
    protected Context mContext;
    protected final NotificationListenerService mNotificationListener = new Listener();
    /** The shade, holding a row per notification. */
    public final NotificationStackScrollLayout mStackScroller;
    /** The row last long-pressed by SystemUI's own listener. */
    public View mLongPressedRow;

    public BaseStatusBar(Context context) {
        mContext = context;
        mStackScroller = new NotificationStackScrollLayout(context);
    }

    public abstract void addNotification(StatusBarNotification notification, RankingMap ranking);

    protected abstract void updateNotifications();

    protected SwipeHelper.LongPressListener getNotificationLongClicker() {
        return new LongClicker();
    }

    /** The notification's row in the shade, or null. */
    public ExpandableNotificationRow findRow(String key) {
        for (int i = 0; i < mStackScroller.getChildCount(); i++) {
            ExpandableNotificationRow row = (ExpandableNotificationRow) mStackScroller.getChildAt(i);
            if (row.getStatusBarNotification().getKey().equals(key)) {
                return row;
            }
        }
        return null;
    }

    public class LongClicker implements SwipeHelper.LongPressListener {
        @Override
        public boolean onLongPress(View v, int x, int y) {
            mLongPressedRow = v;
            return true;
        }
    }

    /** Told by the notification service of each notification posted and removed. */
    public class Listener extends NotificationListenerService {
        @Override
        public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
            addNotification(sbn, rankingMap);
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
            if (XposedBridge.runHooks(Listener.class, "onNotificationRemoved", this, sbn, rankingMap)) {
                return;
            }
            ExpandableNotificationRow row = findRow(sbn.getKey());
            if (row != null) {
                mStackScroller.removeView(row);
                updateNotifications();
            }
        }
    }
}
