package com.Dorvadex.Shared.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class UserUtils {
    /**
     * Names the user in reports: the device's Google account, else the device's Android id, else
     * "".
     */
    public static String getUserId(Context context) {
        String userId = DeviceUtils.getGoogleAccountName(context);
        if (TextUtils.isEmpty(userId)) {
            userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return userId == null ? "" : userId;
    }
}
