// Stand-in for SystemUI (see README): the shade's list of rows.
package com.android.systemui.statusbar.stack;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class NotificationStackScrollLayout extends LinearLayout {
    public NotificationStackScrollLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** A row swiped away leaves the shade. */
    public void onChildDismissed(View v) {
        removeView(v);
    }
}
