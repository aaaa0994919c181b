// Stand-in for SystemUI (see README): the status bar's area of notification icons.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.LinearLayout;

public class IconMerger extends LinearLayout {
    public IconMerger(Context context) {
        super(context);
    }
}
