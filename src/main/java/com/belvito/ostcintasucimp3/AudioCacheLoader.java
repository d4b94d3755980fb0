package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Reads a cache file into the map registered under its name, on a worker thread, and answers
// AudioCacheService with LOADED, FILE_NOT_FOUND or ERROR.
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
        String result = "ERROR";
        // A file to be merged has no map yet: it gets its own, registered once it is read.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null)
            map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(filename))
        {
            map.load(in);
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
        }
        // FILENAME and MERGE_AND_DELETE go back as they came.
        Intent reply = new Intent("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
