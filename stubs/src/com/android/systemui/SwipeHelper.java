// Stand-in for SystemUI (see README): the swipe helper, as far as the module names it, which is
// only the type of the status bar's long-press listener.
package com.android.systemui;

import android.view.View;

public class SwipeHelper {
    public interface LongPressListener {
        boolean onLongPress(View v, int x, int y);
    }
}
