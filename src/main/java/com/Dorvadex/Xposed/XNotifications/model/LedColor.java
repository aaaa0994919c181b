/*
 * Lists the LED colours on offer, each pairing a label resource with an android.graphics.Color int
 * and a separate hex string; the two need not agree, e.g. Red uses Color.RED but "#F44336".
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.content.Context;
import android.graphics.Color;

import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public enum LedColor {
    Gray(R.string.gray_en, Color.GRAY, "#9E9E9E"),
    White(R.string.white_en, Color.WHITE, "#FFFFFF"),
    Red(R.string.red_en, Color.RED, "#F44336"),
    Green(R.string.Green_en, Color.GREEN, "#4CAF50"),
    Blue(R.string.blue_en, Color.BLUE, "#2196F3"),
    Yellow(R.string.yellow_en, Color.YELLOW, "#FFEB3B"),
    Cyan(R.string.cyan_en, Color.CYAN, "#00BCD4");

    private int labelRes;
    private int color;
    private String hex;

    private LedColor(int labelRes, int color, String hex) {
        this.labelRes = labelRes;
        this.color = color;
        this.hex = hex;
    }

    /**
     * Inverse of ordinal(); an index outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    public static LedColor fromOrdinal(int i) {
        return values()[i];
    }

    public static ArrayList<String> labels(Context context) {
        ArrayList<String> labels = new ArrayList<String>();
        for (LedColor v : values())
            labels.add(context.getString(v.getLabelRes()));
        return labels;
    }

    /**
     * Matches the exact packed colour int; a value with no match, such as 0xFF123456, falls back
     * to Gray.
     */
    public static LedColor fromColor(int color) {
        LedColor[] colors = values();
        for (LedColor led : colors)
            if (led.color == color)
                return led;
        return Gray;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getColor() {
        return color;
    }

    public String getHex() {
        return hex;
    }
}
