/*
 * Runs each intent on the IntentService worker thread. It reads a track and a sound type from the
 * extras and copies the track's bytes into the public folder for that type. It then registers the
 * copy in the media store with the matching flag and makes it the system default for that type. It
 * ends with a local broadcast whose action is the prefix plus RINGTONE_SET, or plus ERROR after
 * any exception or a failed insert.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies a track to the public ringtone, notification or alarm folder and makes it the default sound.
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the extra keys read here and of the broadcast actions sent.
     */
    private static final String PREFIX = "com.belvito.ostcintasucimp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless the media store insert returns a uri.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // A type other than notification or alarm, including a missing extra, uses the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the last segment of the track's uri, so setting the same
            // track again overwrites the earlier copy.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);
            // try-with-resources closes both streams before the file is registered, so the media
            // store sees the complete file.
            try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KB chunks until read reports the end of the stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }

            String path = file.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A sound set before from the same file is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                // The default is set only once a media store row exists to point at.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers register for the action with the default category, so it is added here to
        // match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The asset in the playlist folder, else the cached file, else the URL.
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path is relative to the playlist folder: folder "x" and uri "a.mp3" give
            // "x/a.mp3". A null or empty folder uses the uri as is.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        // A cache entry whose file no longer exists falls through to reading the URL.
        if (path != null && new File(path).exists()) {
            return new FileInputStream(path);
        }
        return new URL(item.uri).openStream();
    }
}
