// Stand-in for SystemUI (see README): closes a heads-up by its notification's key.
package com.android.systemui.statusbar.policy;

public class HeadsUpManager {
    private final HeadsUpNotificationView mHeadsUpView;

    public HeadsUpManager(HeadsUpNotificationView headsUpView) {
        mHeadsUpView = headsUpView;
    }

    public void removeNotification(String key) {
        if (mHeadsUpView.mHeadsUp != null && mHeadsUpView.mHeadsUp.notification.getKey().equals(key)) {
            mHeadsUpView.releaseAndClose();
        }
    }
}
