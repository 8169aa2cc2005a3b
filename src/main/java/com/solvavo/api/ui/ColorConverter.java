/*
 * Turns a colour string into a packed ARGB int through Color.parseColor.
 */
package com.solvavo.api.ui;

import android.graphics.Color;

public final class ColorConverter {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
