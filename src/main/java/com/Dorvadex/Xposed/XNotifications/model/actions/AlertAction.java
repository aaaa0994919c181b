/*
 * Holds an alert mode plus an optional custom sound URI, and rewrites a Notification's sound,
 * vibration and defaults fields to match that mode. The settings round-trip through a three-key
 * JSON string via setData and getData. useDefaultSound and soundUri together decide which sound is
 * used, through isDefaultSound. The initial DoNotChange mode leaves notifications untouched and
 * reports the action as inactive.
 */
package com.Dorvadex.Xposed.XNotifications.model.actions;

import android.app.Notification;
import android.net.Uri;
import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.model.ActionType;
import com.Dorvadex.Xposed.XNotifications.model.AlertMode;
import com.Dorvadex.Xposed.XNotifications.model.NotificationAction;
import com.Dorvadex.Xposed.util.Logger;

import org.json.JSONObject;

public class AlertAction extends NotificationAction {

    private AlertMode action = AlertMode.DoNotChange;
    private Uri soundUri;
    private boolean useDefaultSound = true;

    public AlertAction() {
        super(ActionType.Alert);
    }

    /**
     * An existing pattern with at least one nonzero entry, such as {0, 200}, is kept: the helper
     * is called and the method returns before DEFAULT_VIBRATE is added. A null array or an
     * all-zero one such as {0, 0} falls through and gets the system default vibration.
     */
    private void applyVibration(Notification notification) {
        if (notification.vibrate != null) {
            for (long l : notification.vibrate) {
                if (l != 0) {
                    NotificationHelper.clearDefaultSoundVibrate(notification, false, true);
                    return;
                }
            }
        }

        notification.defaults |= Notification.DEFAULT_VIBRATE;
    }

    private void applySound(Notification notification) {
        // In the default case, DEFAULT_SOUND is added only when the notification carries no
        // explicit sound, so a sound the app supplied stays in place. A custom sound replaces
        // notification.sound with soundUri.
        if (isDefaultSound()) {
            if (notification.sound == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        } else {
            NotificationHelper.clearDefaultSoundVibrate(notification, true, false);
            notification.sound = soundUri;
        }
    }

    /**
     * The custom sound is used only when the flag is false and a URI exists. With the flag false
     * but soundUri null this still returns true, so applySound never assigns a null sound.
     */
    private boolean isDefaultSound() {
        return useDefaultSound || soundUri == null;
    }

    private String getVibrateName() {
        return "Vibrate";
    }

    private String getSoundName() {
        return isDefaultSound() ? "Sound" : "Custom Sound";
    }

    public AlertMode getAction() {
        return action;
    }

    @Override
    public void applyToNotification(Notification notification) {
        // For the partial modes the helper call comes first, and the apply step after it sets the
        // sound or vibration that remains. DoNotChange matches no case and leaves the notification
        // as it was.
        switch (action) {
            case Mute:
                NotificationHelper.silenceNotification(notification);
                break;
            case SoundOnly:
                NotificationHelper.muteNotification(notification, false, true);
                applySound(notification);
                break;
            case VibrateOnly:
                NotificationHelper.muteNotification(notification, true, false);
                applyVibration(notification);
                break;
            case VibrateAndSound:
                // don't mute, but still apply the defaults
                applySound(notification);
                applyVibration(notification);
                break;
            default:
        }
    }

    /**
     * A null URI also switches back to the default sound, and any non-null URI switches to it as
     * the custom sound.
     */
    public void setSoundUri(Uri uri) {
        useDefaultSound = uri == null;
        soundUri = uri;
    }

    public void setAction(AlertMode action) {
        this.action = action;
    }

    @Override
    public void setData(String data) {
        // All three keys must be present, and alert_action must be an exact AlertMode constant
        // name. Any failure is rethrown as IllegalArgumentException. Fields are assigned in order,
        // so if a later key fails, action may already have changed. An empty uri maps back to
        // null, mirroring getData.
        try {
            final JSONObject jsonObject = new JSONObject(data);
            action = AlertMode.valueOf(jsonObject.getString("alert_action"));
            useDefaultSound = jsonObject.getBoolean("_use_notification_or_default_notification_sound");
            final String uri = jsonObject.getString("uri");
            soundUri = TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
        } catch (Throwable e) {
            throw new IllegalArgumentException("Error applying data: " + data, e);
        }
    }

    /**
     * Only the flag changes and soundUri is kept, so switching the flag back to false restores the
     * previous custom sound.
     */
    public void setUseDefaultSound(boolean useDefaultSound) {
        this.useDefaultSound = useDefaultSound;
    }

    public Uri getSoundUri() {
        return soundUri;
    }

    @Override
    public String getData() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("alert_action", action.toString());
            jsonObject.put("_use_notification_or_default_notification_sound", useDefaultSound);
            // A missing URI is stored as an empty string, which setData reads back as null.
            jsonObject.put("uri", soundUri == null ? "" : soundUri.toString());
            return jsonObject.toString();
        } catch (Throwable e) {
            new Logger("XNotifications").logException("Error writing NotificationAlertAction to JSON", e);
            return "";
        }
    }

    @Override
    public boolean isActive() {
        return action != AlertMode.DoNotChange;
    }

    public String describe() {
        // For example, VibrateAndSound with useDefaultSound false and a URI set gives "Custom
        // Sound + Vibrate". Mute and DoNotChange fall through to the enum name.
        switch (action) {
            case SoundOnly:
                return getSoundName();
            case VibrateOnly:
                return getVibrateName();
            case VibrateAndSound:
                return getSoundName() + " + " + getVibrateName();
        }

        return action.toString();
    }
}
