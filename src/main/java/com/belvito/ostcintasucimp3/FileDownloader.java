/*
 * Runs start requests one at a time on the IntentService worker thread, streaming each FROM_URI
 * response into a .part file beside TO_PATH and renaming it into place only once it is complete. A
 * CANCEL is caught in onStartCommand on the main thread, which stores a cancel time per uri in
 * cancelTimes. The worker consults that map through checkCancelled before it starts and after each
 * buffer read. Each outcome goes out as a local broadcast built by reply.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

// Downloads files one at a time on a worker thread. Every broadcast carries the request's extras
// (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...).
public class FileDownloader extends IntentService
{
    /**
     * Time of the last CANCEL for each uri; requests made up to then are dropped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A CANCEL takes effect here, on the main thread, while a download may be running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The CANCEL intent still goes on to super below, so it is queued as well, and
        // onHandleIntent then drops it because its action is not null.
        if ("com.belvito.ostcintasucimp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI"),
                intent.getLongExtra("com.belvito.ostcintasucimp3.extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    private void checkCancelled(Intent request)
    {
        Long time = cancelTimes.get(request.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI"));
        // A request stamped at or before the cancel time is dropped. With a cancel at 1000, a
        // request stamped 900 or 1000 throws and one stamped 1100 goes on; a missing TIMESTAMP
        // reads as 0.
        if (time != null && time >= request.getLongExtra("com.belvito.ostcintasucimp3.extra.TIMESTAMP", 0))
            throw new CancellationException();
    }

    private Intent reply(Intent request, String name)
    {
        // The action is the fixed prefix plus the outcome name, and putExtras copies every extra
        // of the request so receivers can tell which download a reply is about.
        Intent intent = new Intent("com.belvito.ostcintasucimp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Only start requests have no action; CANCEL intents, already recorded in onStartCommand,
        // end here.
        if (request.getAction() != null)
            return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(request.getStringExtra("com.belvito.ostcintasucimp3.extra.TO_PATH"));
        // The file is written under a temporary name, so only a whole download gets the real one.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            checkCancelled(request);
            // An existing file without OVERWRITE counts as done at once, with no network access.
            if (file.exists() && !request.getBooleanExtra("com.belvito.ostcintasucimp3.extra.OVERWRITE", false))
            {
                broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
                return;
            }
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
            // ends as an ERROR broadcast.
            connection = (HttpURLConnection)new URL(request.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.belvito.ostcintasucimp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.belvito.ostcintasucimp3.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup. Without the list or a Content-Type header, the check is skipped.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            // getContentLength gives -1 when the size is unknown, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long current = 0;
            // Because reportTime starts at 0, the first chunk read sends a PROGRESS straight away.
            long reportTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
            {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    // Checked after each read, so a cancel stops the download within one 16 KB
                    // buffer.
                    checkCancelled(request);
                    out.write(buffer, 0, count);
                    current += count;
                    // Progress goes out at most twice a second.
                    if (SystemClock.elapsedRealtime() - reportTime >= 500)
                    {
                        reportTime = SystemClock.elapsedRealtime();
                        broadcastManager.sendBroadcast(reply(request, "PROGRESS")
                            .putExtra("com.belvito.ostcintasucimp3.extra.PROGRESS_BYTES", current)
                            .putExtra("com.belvito.ostcintasucimp3.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The rename happens after the try block has closed both streams. A failed rename is
            // an ERROR, and the .part file is then deleted.
            if (!partFile.renameTo(file))
                throw new IOException("Unable to write " + file.getPath());
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
        }
        catch (CancellationException e)
        {
            // Only the .part file is removed, so an older file at TO_PATH stays in place.
            partFile.delete();
            broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
        }
        catch (IOException e)
        {
            partFile.delete();
            broadcastManager.sendBroadcast(reply(request, "ERROR")
                .putExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE", e.toString()));
        }
        finally
        {
            // connection is still null when the request ended before opening it, as on an early
            // cancel or an existing file.
            if (connection != null)
                connection.disconnect();
        }
    }
}
