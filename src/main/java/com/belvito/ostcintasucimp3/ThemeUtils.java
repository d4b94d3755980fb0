package com.belvito.ostcintasucimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the app theme and of the toolbar theme for the player controls.
 */
public class ThemeUtils {

    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Object getThemeColors(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    // The colour of active controls in that theme.
    public static int getPrimaryColor(Object themed) {
        return resolveColor((Context) themed, R.attr.colorControlNormal);
    }

    // The active colour dimmed, for indicators that are off.
    public static int getSecondaryColor(Object themed, int active) {
        return (active & 0x00FFFFFF) | 0x80000000;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }
}
