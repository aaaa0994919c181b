package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.content.Intent;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class EmailMarkAsReadHook extends GmailMarkAsReadHook {
    @Override
    protected ConversationInfo parseConversation(NotificationHookParams hookParams, NotificationData notificationData, Intent intent, StringBuilder sb) {
        String conversationId = null;
        String title = null;
        ConversationInfo retVal = null;

        if (!TextUtils.isEmpty(hookParams.getNotification().category) && hookParams.getNotification().category.equalsIgnoreCase("email")) {
            title = notificationData.getSummaryText();
            conversationId = "";

            try {
                Object objectId = intent.getExtras().get("objectId");

                if (objectId != null) {
                    StringBuilder allFields = new StringBuilder("objectId fields:");
                    Field[] fields = objectId.getClass().getDeclaredFields();

                    for (Field field : fields) {
                        boolean isStatic = Modifier.isStatic(field.getModifiers());

                        if (isStatic)
                            continue;

                        if (!field.isAccessible())
                            field.setAccessible(true);

                        Object value = field.get(objectId);

                        // Collects every instance field and its value into sb for logging, even
                        // fields that do not match.
                        allFields.append("\\r\\n" + field.getName() + " = " + value);

                        if (value != null) {
                            if (value.toString().contains("#gmail:thread-f:"))
                                conversationId = value.toString().replace("#gmail:thread-f:", "").trim();
                        }
                    }

                    sb.append("\\r\\n\\r\\n" + allFields.toString());
                }
            } catch (Throwable tr) {
                logger.logException("Error extracting POI fields", tr);
            }

            retVal = new ConversationInfo(conversationId, title);
        }

        // Null for any other category.
        return retVal;
    }

    @Override
    protected void onEvent(String eventName, String properties) {

    }

    @Override
    public boolean isPackageAllowed(String packageName) {
        return isInboxPackage(packageName);
    }
}
