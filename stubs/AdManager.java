package com.belvito.ostcintasucimp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, an outside service that cannot run here: it loads no ad and
 * leaves the ad container empty.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
