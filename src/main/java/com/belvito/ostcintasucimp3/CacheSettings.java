package com.belvito.ostcintasucimp3;

import android.os.Environment;

// Cache options. The app has no settings screen for them, so they are fixed.
public class CacheSettings
{
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * Queued downloads are started again when a screen finds them.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }

    /**
     * The cache folder lies on external storage, which must be mounted.
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
