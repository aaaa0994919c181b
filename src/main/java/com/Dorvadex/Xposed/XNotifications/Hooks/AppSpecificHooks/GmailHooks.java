/*
 * Reads the conversation id, account name and folder of a Gmail notification from its content
 * intent extras, then marks conversations read by editing the app's local mail database.
 * parseConversation logs and skips parts it cannot parse instead of failing, so a ConversationInfo
 * is returned even with a null account name or empty fields. markConversationsRead takes a
 * comma-separated id list and removes the matching conversations' links to the label whose
 * canonicalName is '^u', which its log message describes as marking them read locally.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHookParams;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class GmailHooks extends GmailMarkAsReadHook {

    @Override
    public boolean isPackageAllowed(String packageName) {
        return isGmailPackage(packageName);
    }


    @Override
    protected ConversationInfo parseConversation(NotificationHookParams hookParams, NotificationData data, Intent contentIntent, StringBuilder log) {
        // Stays null when the mail_account extra is missing or is not a JSON object with a "name"
        // field; the error is only logged.
        String accountName = null;
        try {
            // Parsing account name

            JSONObject account = new JSONObject(contentIntent.getExtras().get("mail_account").toString());

            accountName = account.getString("name");

        } catch (Throwable ex) {
            logger.logException("Error parsing mail account", ex);
        }

        // Parsing folder uri

        String folder =
                contentIntent.getExtras().get("folderUri") != null
                        ? contentIntent.getExtras().get("folderUri").toString()
                        : "";

        // Keeps only the last path segment, URL-decoded, e.g. ".../folders/My%20Label" splits on
        // "/" to "My%20Label" and decodes to "My Label"; if decoding throws, folder keeps the full
        // URI string.
        if (!TextUtils.isEmpty(folder)) {
            try {
                String[] folderParts = folder.split("/");
                int foldersCount = folderParts.length;
                String rawFolder = folderParts[foldersCount - 1];
                folder = URLDecoder.decode(rawFolder, "UTF-8");
            } catch (Throwable ex) {
                logger.logException("Error decoding " + folder, ex);
            }
        }

        String conversationId = "";

        // Parsing conversation id


        Object conversationUri = contentIntent.getExtras().get("conversationUri");

        // Lowercases before stripping so the prefix matches whatever its case, e.g. "[Conversation
        // id=AB12]" becomes "ab12"; the id itself is therefore also lowercased. A missing extra
        // leaves the id empty.
        if (conversationUri != null) {
            conversationId =
                    conversationUri.toString()
                            .toLowerCase()
                            .replace("[conversation id=", "")
                            .replace("]", "")
                            .trim();
        }

        return new ConversationInfo(
                conversationId,
                accountName,
                folder
        );
    }

    @Override
    protected void markConversationsRead(String conversationIds, String accountName) {
        try {
            SQLiteDatabase db = openMailstoreDatabase(accountName);
            // Each id is trimmed and loses one pair of surrounding single quotes, e.g. " '123'"
            // binds as "123"; an empty input string still yields one empty id.
            String[] ids = conversationIds.split(",");
            Object[] bindArgs = new Object[ids.length];
            StringBuilder placeholders = new StringBuilder();

            for (int i = 0; i < ids.length; i++) {
                String id = ids[i].trim();
                if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
                    id = id.substring(1, id.length() - 1);
                }
                // Ids go in as bind arguments, with one "?" placeholder per id, so the placeholder
                // count always equals bindArgs.length.
                bindArgs[i] = id;
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }

            String deleteQuery =
                    "DELETE FROM conversation_labels WHERE conversation_id in ("
                            + placeholders +
                            ")";

            // Only rows linking these conversations to the '^u' label are deleted; other label
            // links are kept. Any failure, including opening the database, is logged with the id
            // list and not rethrown.
            db.execSQL(deleteQuery + " AND labels_id in (SELECT _id from labels WHERE canonicalName='^u')", bindArgs);
        } catch (Throwable ex) {
            logger.logException("Error marking conversations [" + conversationIds + "] locally as read", ex);
        }
    }
}
