/*
 * Holds an LED override made of a mode, a blink pattern and an ARGB color, and writes these into a
 * Notification's LED fields. The pattern supplies the on and off durations in milliseconds. The
 * settings round-trip through a JSON object with three keys. The defaults are DoNotChange, Normal
 * and green, so a fresh instance changes nothing and reports inactive.
 */
package com.Dorvadex.Xposed.XNotifications.model.actions;

import android.app.Notification;
import android.graphics.Color;

import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Xposed.XNotifications.model.ActionType;
import com.Dorvadex.Xposed.XNotifications.model.ChangeMode;
import com.Dorvadex.Xposed.XNotifications.model.LedColor;
import com.Dorvadex.Xposed.XNotifications.model.NotificationAction;
import com.Dorvadex.Xposed.XNotifications.model.VibrationPattern;
import com.Dorvadex.Xposed.util.Logger;

import org.json.JSONObject;

public class BlinkAction extends NotificationAction {

    private ChangeMode ledMode = ChangeMode.DoNotChange;
    private VibrationPattern ledPattern = VibrationPattern.Normal;
    private int ledColor = Color.GREEN;

    public BlinkAction() {
        super(ActionType.Blink);
    }

    /**
     * All three LED fields are overwritten together, so the color and the timings are never left
     * from different sources.
     */
    private void applyLed(Notification notification, int ledArgb, int ledOnMS, int ledOffMS) {
        notification.ledARGB = ledArgb;
        notification.ledOnMS = ledOnMS;
        notification.ledOffMS = ledOffMS;
    }

    public ChangeMode getLedMode() {
        return ledMode;
    }

    public void setLedColor(int ledColor) {
        this.ledColor = ledColor;
    }

    @Override
    public void applyToNotification(Notification notification) {
        // Disabled zeroes the color and timings but leaves FLAG_SHOW_LIGHTS as it was. Custom also
        // sets that flag. DoNotChange matches no case, so the notification's LED settings stay
        // untouched.
        switch (ledMode) {
            case Disabled:
                applyLed(notification, 0, 0, 0);
                break;
            case Custom:
                applyLed(notification, getLedColor(), getLedOnTime(), getLedOffTime());
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                break;
        }
    }
    public void setLedPattern(VibrationPattern ledPattern) {
        this.ledPattern = ledPattern;
    }
    public void setLedMode(ChangeMode ledMode) {
        this.ledMode = ledMode;
    }

    @Override
    public void setData(String data) {
        // Each key is required, and the two mode fields must be exact enum constant names. Any
        // parse failure becomes an IllegalArgumentException carrying the raw data. Fields are
        // assigned in order, so a failure on ledPattern leaves ledMode already replaced.
        try {
            final JSONObject jsonObject = new JSONObject(data);

            ledMode = ChangeMode.valueOf(jsonObject.getString("notificationLedOption"));
            ledPattern = VibrationPattern.valueOf(jsonObject.getString("ledPattern"));
            ledColor = jsonObject.getInt("ledArgb");
        } catch (Throwable e) {
            throw new IllegalArgumentException("Error applying data: " + data, e);
        }
    }

    public VibrationPattern getLedPattern() {
        return ledPattern;
    }

    @Override
    public String getData() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("notificationLedOption", ledMode.toString());
            jsonObject.put("ledPattern", ledPattern.toString());
            jsonObject.put("ledArgb", ledColor);
            return jsonObject.toString();
        } catch (Throwable e) {
            // On failure the exception is logged and an empty string is returned rather than
            // rethrown.
            new Logger("XNotifications").logException("Error writing NotificationBlinkAction to JSON", e);
        }
        return "";
    }

    @Override
    public boolean isActive() {
        return ledMode != ChangeMode.DoNotChange;
    }

    public int getLedColor() {
        return ledColor;
    }

    /**
     * The pattern's duration and pause values are reused as the LED on and off times.
     */
    public int getLedOnTime() {
        return ledPattern.getDurationMs();
    }

    public int getLedOffTime() {
        return ledPattern.getPauseMs();
    }

    /**
     * Only Custom resolves labels from string resources, which needs SharedApplication's app
     * context. The color label comes from LedColor.fromColor applied to the stored int.
     */
    public String describe() {
        return ledMode == ChangeMode.Custom ?
                "Led color: " + SharedApplication.getAppContext().getString(LedColor.fromColor(ledColor).getLabelRes()) + ", Led pattern: " + SharedApplication.getAppContext().getString(ledPattern.getLabelRes()) :
                ledMode == ChangeMode.Disabled ? "Led disabled" : "Led not changed";
    }
}
