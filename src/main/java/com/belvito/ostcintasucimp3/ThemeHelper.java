package com.belvito.ostcintasucimp3;

import android.content.Context;

/**
 * The name shown in share texts when no track text is at hand.
 */
public class ThemeHelper {

    public static int getDefaultColor(Context context) {
        return R.string.app_name;
    }

    public static String getThemeName(Context context, int id) {
        return context.getString(id);
    }
}
