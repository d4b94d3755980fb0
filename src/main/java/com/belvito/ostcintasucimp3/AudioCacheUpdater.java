package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Records a finished download in a cache file other than the selected one, on a worker thread,
// and answers AudioCacheService with SAVED or ERROR.
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, on the channel
     * that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.KEY");
        String path = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.PATH");
        String result = "ERROR";
        try
        {
            // The file's map is used if it is registered, else read from the file, which may not
            // exist yet.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename))
                {
                    map.load(in);
                }
                catch (FileNotFoundException e)
                {
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.save(out);
            }
            result = "SAVED";
        }
        catch (IOException e)
        {
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back as they came.
        Intent reply = new Intent("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
