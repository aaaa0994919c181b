// Stand-in for SystemUI (see README): the phone's status bar, as far as the module hooks and reads
// it. A notification added gets a row in the shade, an icon and, while heads-up is on, the
// heads-up window.
package com.android.systemui.statusbar.phone;

import android.app.Notification;
import android.content.Context;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;

import com.android.internal.statusbar.StatusBarIcon;
import com.android.systemui.statusbar.BaseStatusBar;
import com.android.systemui.statusbar.ExpandableNotificationRow;
import com.android.systemui.statusbar.policy.HeadsUpManager;
import com.android.systemui.statusbar.policy.HeadsUpNotificationView;

import de.robv.android.xposed.XposedBridge;

public class PhoneStatusBar extends BaseStatusBar {
    public boolean mUseHeadsUp = true;
    public int mHeadsUpNotificationDecay;
    View mStatusBarView;
    public IconMerger mNotificationIcons;
    public HeadsUpNotificationView mHeadsUpNotificationView;
    HeadsUpManager mHeadsUpManager;

    public PhoneStatusBar(Context context) {
        super(context);
    }

    /** Makes the icon area and the heads-up window, and shows the shade in a window. */
    public void start() {
        mNotificationIcons = new IconMerger(mContext);
        mHeadsUpNotificationView = new HeadsUpNotificationView(mStackScroller);
        mHeadsUpManager = new HeadsUpManager(mHeadsUpNotificationView);
        mContext.getSystemService(WindowManager.class).addView(mStackScroller,
                new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_STATUS_BAR));
        loadDimens();
    }

    protected void loadDimens() {
        mHeadsUpNotificationDecay = 3700;
    }

    @Override
    public void addNotification(StatusBarNotification notification, RankingMap ranking) {
        if (XposedBridge.runHooks(PhoneStatusBar.class, "addNotification", this, notification, ranking)) {
            return;
        }
        ExpandableNotificationRow row = new ExpandableNotificationRow(mContext);
        row.setStatusBarNotification(notification);
        row.setClearable(notification.isClearable());
        mStackScroller.addView(row);
        if (mUseHeadsUp) {
            mHeadsUpNotificationView.showNotification(new HeadsUpNotificationView.Entry(notification, row));
        }
        updateNotifications();
    }

    /** Gives each row in the shade its icon. */
    @Override
    protected void updateNotifications() {
        if (XposedBridge.runHooks(PhoneStatusBar.class, "updateNotifications", this)) {
            return;
        }
        mNotificationIcons.removeAllViews();
        for (int i = 0; i < mStackScroller.getChildCount(); i++) {
            mNotificationIcons.addView(new IconView(mContext, ((ExpandableNotificationRow) mStackScroller.getChildAt(i)).getStatusBarNotification()));
        }
    }

    /** Closes the shade, which nothing opens here. */
    public void animateCollapsePanels(int flags) {
    }

    public static class IconView extends View {
        public final StatusBarIcon mIcon;
        public final Notification mNotification;

        IconView(Context context, StatusBarNotification sbn) {
            super(context);
            mIcon = new StatusBarIcon(sbn.getPackageName(), sbn.getUser(), sbn.getNotification().icon, 0, 0, null, StatusBarIcon.Type.NotifSmallIcon);
            mNotification = sbn.getNotification();
        }
    }
}
