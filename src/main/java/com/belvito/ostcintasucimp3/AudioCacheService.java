/*
 * Holds the current audio cache map in memory and drives the background services that download
 * audio files and load, save and update cache files. Requests arrive through the
 * AudioCacheController methods or the start actions in onStartCommand, and each one starts another
 * service with an Intent. Results come back as local broadcasts to four inner receivers registered
 * in onCreate. Those receivers update the current map, the pending-download set and the saving and
 * loading filename guards, then re-broadcast AudioCache events to the app. Status changes stamp
 * lastChangeTime, so a save starts only when the map changed after the last SAVED reply. While
 * downloads run, the service stays in the foreground with a progress notification.
 */
package com.belvito.ostcintasucimp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the audio cache maps in memory and coordinates downloading, loading and saving them.
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Static registry from cache filename to map. It is created lazily on the first registration
     * and, being static, it outlives each service instance. switchCache puts a map here before it
     * starts the saver, because the saver's Intent carries only the filename.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty filename is ignored. A null cache removes the entry, so registering null
     * unregisters the name and a later getCache returns null.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null)
            return;
        if (cache != null)
            cacheRegistry.put(filename, cache);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /**
     * Name of the cache file whose map is cacheMap, or "" when none is selected. It is stamped
     * onto download and cancel requests so that replies can be matched back to this map.
     */
    private String currentFileName = "";
    /**
     * Wall-clock millis of the last status change, set by statusBroadcaster and by the loader
     * receiver after an adopt or a merge.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis of the last SAVED reply for savingFileName. hasChanged compares the two: a
     * change at 1000 followed by a save reply at 1200 reads as unchanged, and a further change at
     * 1300 reads as changed again.
     */
    private long lastSaveTime;
    /**
     * Guard against starting a second save of the same file before the saver replies. It is set in
     * switchCache and reset to "" by any SAVED, CANCELLED or ERROR reply for that name.
     */
    private String savingFileName;
    /**
     * Guard for loadFile, working the same way: set when a load starts and reset to "" by the
     * loader receiver's replies for that name.
     */
    private String loadingFileName;
    /**
     * File to load once the running save finishes. Each saver reply consumes it, and loadFile
     * clears it when that file is loaded directly.
     */
    private String nextFileName = "";
    /**
     * Count of download requests since the service entered the foreground. requestDownload raises
     * it and endDownload lowers it. Reaching zero saves the map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader and not yet settled by a DOWNLOADED, CANCELLED or ERROR reply.
     * The set is reset to null whenever it becomes empty, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * When non-null, it receives every status change after the local STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheController.StatusListener externalListener;

    /**
     * Runs when the last download ends and in onDestroy. It starts the saver for currentFileName
     * only if a status change happened after the last confirmed save.
     */
    private void saveCacheIfChanged()
    {
        if (hasChanged())
        {
            System.currentTimeMillis();
            switchCache(currentFileName, cacheMap);
        }
    }

    /**
     * Records "notfound_<name>" in the service's private preferences so that prefetchFile skips
     * that file later. apply() writes asynchronously and does not report failure.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Registers the map before starting AudioCacheSaver, because the saver's Intent carries only
     * the filename. savingFileName is set before the start so a repeat request for the same name
     * is dropped. On Android O and later, a service started with startForegroundService must call
     * startForeground itself.
     */
    private void switchCache(String fileName, AudioCacheMap newCache)
    {
        // If two SAVE_CACHE requests for "a" arrive back to back, the second returns here until a
        // saver reply for "a" clears savingFileName.
        if (fileName == null || fileName.length() <= 0 || newCache == null || fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, newCache);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map registered under the name, a new one is registered at once, taking the current
     * entries when reuse is true, and filled by the loader, whose LOADED reply comes back here with
     * reuse set. Otherwise the registered map is
     * adopted, first absorbing the current map's entries when reuse is true and it is a different
     * object.
     */
    private void switchCacheFile(String fileName, boolean reuse)
    {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null)
        {
            AudioCacheMap previous = cacheMap;
            // The fresh map gets both listeners. Its status changes then go through
            // statusBroadcaster and mark the map as changed.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            if (reuse && previous != null)
                cacheMap.merge(previous);
            // The map is registered before the load starts. A plain LOADED reply for this name
            // then finds it in switchCacheFile and merges the current entries into the map the
            // reply refers to.
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;
            if (reuse && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        // currentFileName is set after loadFile has been called, but the LOADED reply is
        // asynchronous, so the receiver sees the new name when it compares.
        currentFileName = fileName;
    }

    private boolean hasChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder is built once and reused by startForeground and by every progress update. Its
     * "audio_cache" channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Shared builder for the foreground download notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCacheFile(String fileName)
    {
        switchCache(fileName, cacheMap);
    }

    /**
     * ArraySet keeps a single copy of each URI, so adding it here and again from the DOWNLOADING
     * reply leaves one entry.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Every increment in requestDownload is matched by one call here, either directly or through a
     * later reply. With two downloads running, the first end takes the count from 2 to 1 and does
     * nothing else. The second end takes it to 0, saves if the map changed, and
     * stopForeground(true) removes the notification.
     */
    private void endDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            // The count is clamped at zero, so extra calls from replies the service did not count
            // cannot push it negative.
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Sends the generic AudioCache ERROR with an empty FILE extra, for failures that carry no
     * message of their own.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader with a plain startService for one file. A repeat for the file
     * already loading is dropped until the loader replies.
     */
    void loadFile(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // The deferred load is cleared when it is started directly, so the saver receiver will not
        // start it a second time.
        if (fileName.equals(nextFileName))
            nextFileName = "";
    }

    /**
     * Turns the delete results reported by a map into an AudioCache DELETED broadcast or an ERROR
     * broadcast with a localized message naming the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String uri, String filepath, boolean success)
        {
            if (success)
                broadcastDeleted(uri, filepath);
            else
                broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /**
     * Installed as the statusListener of every map this service adopts. Each status change stamps
     * lastChangeTime before broadcasting, so any status change marks the map for the next save.
     */
    private AudioCacheController.StatusListener statusBroadcaster = new AudioCacheController.StatusListener()
    {
        @Override
        public final void setStatus(String uri, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.STATUS", state.name());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.setStatus(uri, state);
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built. onCreate then installs statusBroadcaster, and onDestroy sets the field to null, which
     * is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Set in onCreate. Every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles FileDownloader replies. A reply belongs to this map when its AUDIO_CACHE_FILENAME
     * equals currentFileName or when the current map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.AUDIO_CACHE_FILENAME");
            // A download requested before a cache switch carries the old filename, so it does not
            // match unless its URI is in the new map.
            boolean matches = (filename != null && filename.equals(currentFileName));

            // Marks the item as DOWNLOADING, tracks it as pending and re-broadcasts the event to
            // the app as an AudioCache DOWNLOADING broadcast.
            if ("com.belvito.ostcintasucimp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (matches || cacheMap.contains(uri)))
                {
                    String path = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(uri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.belvito.ostcintasucimp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This test is a separate if, and the else-if chain below hangs off it. Because the
            // actions differ, at most one branch runs for a given reply.
            if ("com.belvito.ostcintasucimp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (matches || cacheMap.contains(uri))
                {
                    String path = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.TO_PATH");
                    // The item is marked as saved before its status changes, so listeners reacting
                    // to DOWNLOADED see the saved flag already set.
                    cacheMap.setSaved(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // When autoplay was requested, the PendingIntent that came with the download
                    // is fired. A cancelled PendingIntent only skips autoplay.
                    if (intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                    }
                    // This is computed before the removal below, because isPending(uri) is false
                    // once the URI has left the set.
                    boolean countIt = matches || isPending(uri) ? true : false;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // DOWNLOADED is broadcast whenever the reply belongs to this map, even when
                    // the download was not counted.
                    broadcastDownloaded(uri, path);
                    if (countIt)
                    {
                        endDownload();
                    }
                }
                // When the reply is for another cache file, AudioCacheUpdater records it there. If
                // the current map also contains the URI, the branch above has already run as well.
                if (!matches)
                {
                    // The download belongs to another cache file: let AudioCacheUpdater record it there.
                    String path = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.TO_PATH");
                    // All three values must be present. A reply from a request with no
                    // currentFileName carries an empty filename and is not forwarded.
                    if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty()
                        && path != null && !path.isEmpty())
                    {
                        Intent updateIntent = new Intent(
                            "com.belvito.ostcintasucimp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                        );
                        // The downloader's own extras, including any autoplay ones, are copied
                        // first, and the three keys set after them override any duplicates.
                        if (intent != null)
                            updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.belvito.ostcintasucimp3.extra.KEY", uri);
                        updateIntent.putExtra("com.belvito.ostcintasucimp3.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if ("com.belvito.ostcintasucimp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(matches || cacheMap.contains(uri)))
                    return;

                long current = intent.getLongExtra("com.belvito.ostcintasucimp3.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.belvito.ostcintasucimp3.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.TO_PATH");
                // The basename is the text after the last '/', or after the last '\' when there is
                // no '/'. For example, "/data/cache/a.mp3" gives "a.mp3", a bare "a.mp3" stays as
                // it is, and a null path gives "".
                String basename = "";
                if (path != null)
                {
                    basename = path;
                    int slash = path.lastIndexOf('/');
                    if (slash < 0)
                        slash = path.lastIndexOf('\\');
                    if (slash >= 0)
                        basename = path.substring(slash + 1);
                }
                // setProgress takes ints, so both byte counts are cast, and counts above
                // Integer.MAX_VALUE do not fit.
                Notification notification = getNotificationBuilder()
                    .setContentText(basename)
                    .setProgress((int)total, (int)current, false)
                    .build();
                // It uses the same id as startForeground, so each update replaces the foreground
                // notification instead of adding a new one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.belvito.ostcintasucimp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(matches || cacheMap.contains(uri)))
                    return;
                cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                if (matches || isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
            }
            else if ("com.belvito.ostcintasucimp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !(matches || cacheMap.contains(uri)))
                    return;
                cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.belvito.ostcintasucimp3.extra.FILE", message);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else
                    broadcastError();
                if (matches || isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads forwarded from another cache file. Only keys
     * still pending change the pending set and the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.PATH");
                // Autoplay is handled here as well, because the forwarded Intent carried the
                // downloader's extras.
                if (intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false))
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                }
                // DOWNLOADED is broadcast in both branches. A pending key additionally leaves the
                // set and ends its counted download.
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    endDownload();
                }
                else
                {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                if (isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    endDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, accepting only those for the name in savingFileName. Each
     * accepted outcome clears the guard and then starts the deferred load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // The save time is stamped when the reply arrives, not when the save started.
                    // For example, with a save started at 1000, a change at 1050 and the reply at
                    // 1100, hasChanged becomes false.
                    lastSaveTime = System.currentTimeMillis();

                    Intent ci = new Intent();
                    ci.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.SAVED");
                    ci.addCategory(Intent.CATEGORY_DEFAULT);
                    ci.putExtra("com.belvito.ostcintasucimp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(ci);

                    // The guard is cleared before the deferred load starts, so a save requested
                    // during that load is not blocked.
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // A cancelled save is reported as AudioCache CANCELLED and lastSaveTime stays
                    // as it was, so hasChanged still holds.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // On a failed save lastSaveTime is also left unchanged, so the map still reads
                    // as changed for the next attempt.
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This and the setters below do nothing once onDestroy has set cacheMap to null.
     */
    public void setDownloadProgress(String uri, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public void setStatus(String uri, CacheItem.CacheState state)
    {
        if (cacheMap != null)
            cacheMap.setStatus(uri, state);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public void setSaved(String uri, boolean saved)
    {
        if (cacheMap != null)
            cacheMap.setSaved(uri, saved);
    }

    /**
     * Downloads with no overwrite, no autoplay and no PendingIntent.
     */
    public boolean download(String from)
    {
        return requestDownload(from, false, false, null);
    }

    /**
     * A URI already pending returns true without being counted again. Otherwise the service enters
     * the foreground and counts the request, then either reports a cached file, hands the URI to
     * FileDownloader, or fails. For example, an empty from raises the count to 1 and then
     * endDownload brings it back to 0 and returns false.
     */
    public boolean requestDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(from))
            return true;
            
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // The service enters the foreground before any checks run, so even a request that fails at
        // once briefly shows the notification.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && from != null && from.length() > 0)
        {
            // The cache entry alone is not enough: the file must exist on disk. If it does not,
            // the request falls through and downloads again.
            if (!overwrite && cacheMap.isCached(from))
            {
                String path = cacheMap.getPath(from);
                File existingFile = new File(path);
                if (existingFile.exists())
                {
                    cacheMap.setStatus(from, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", from);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // Answering from the cache balances the increment at once, because no
                    // downloader reply will follow.
                    endDownload();
                    return true;
                }
            }

            // Without available storage the request falls through to the shared failure exit at
            // the end.
            if (CacheSettings.isStorageAvailable())
            {
                // Mark the item as queued.
                cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
                
                // Create the cache folder, then generate the filename for the downloaded file.
                File cacheDir = new File(cacheMap.getCacheDir());
                // The result of mkdirs is ignored, so a folder that already exists is fine.
                cacheDir.mkdirs();
                
                // The generated filename is stored in the map before getPath is read below, so the
                // downloader is given the new path.
                String toFileName = cacheMap.createFileName(from);
                cacheMap.setFileName(from, toFileName);
                
                // Submit request to download file asynchronously
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", from);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.belvito.ostcintasucimp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", autoplay);
                // The current filename is stamped on the request so that its replies can be told
                // apart after a cache switch and forwarded to AudioCacheUpdater.
                intent.putExtra("com.belvito.ostcintasucimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable content types.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.belvito.ostcintasucimp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The URI is added after the request starts. The DOWNLOADING reply adds it again,
                // and the set keeps one copy.
                addPendingDownload(from);

                return true;
            }
        }
        // Reached with no map, an empty URI, or no storage. The count raised above is lowered
        // before returning false.
        endDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result arrives later as a FileDownloader
     * CANCELLED reply and is handled by the receiver.
     */
    public void cancelDownload(String uri)
    {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState state = cacheMap.getStatus(uri);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;

        Intent intent = new Intent(
            "com.belvito.ostcintasucimp3.FileDownloader.action.CANCEL",
            null,
            getApplicationContext(),
            FileDownloader.class
        );
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", uri);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.belvito.ostcintasucimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intent);
    }

    final boolean isPending(String uri)
    {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Returns false when there is nothing to delete or no storage. A true result means the request
     * was handled or scheduled, not that a file was removed. The outcome arrives as a DELETED or
     * ERROR broadcast.
     */
    public boolean deleteCache(String uri)
    {
        if (cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable() || !cacheMap.isCached(uri))
            return false;

        // Try to get the path from the map
        final String filePath = cacheMap.getPath(uri);
        // An entry with no path returns true with no change made.
        if (filePath == null || filePath.length() <= 0)
            return true;
        // Remove the file from cache then delete it asynchronously
        File existingFile = new File(filePath);
        // A file already gone only resets the entry, and no broadcast is sent.
        if (!existingFile.exists())
        {
            cacheMap.setSaved(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        // FileDeleteTask runs asynchronously. The callback checks cacheMap because onDestroy may
        // have set it to null in the meantime.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        {
            final public void onResult(boolean success)
            {
                if (success)
                {
                    if (cacheMap != null)
                    {
                        cacheMap.setSaved(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                    broadcastDeleted(uri, filePath);
                }
                else
                {
                    broadcastDeleteError(uri, getString(R.string.unable_to_delete_file, filePath));
                }
            }
        });
        deleteTask.execute(filePath);
        return true;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Falls back to CacheItem.empty() when the service holds no map.
     */
    public CacheItem getCacheItem(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    public boolean isLoaded(String filename)
    {
        if (cacheMap != null)
            return cacheMap.contains(filename);
        return false;
    }

    public boolean containsEntry(String uri)
    {
        if (cacheMap != null)
            return cacheMap.isCached(uri);
        return false;
    }

    /**
     * Returns "" rather than null when the service holds no map.
     */
    public String getCachePath(String uri)
    {
        if (cacheMap != null)
            return cacheMap.getPath(uri);
        return "";
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set, so its entries are merged into the
     * current map. Files marked as not found and the current file are skipped.
     */
    public void prefetchFile(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null)
                    notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.FILENAME", filename);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED reply adopts the current file, while a
     * MERGE_AND_DELETE reply merges a prefetched file into the current map and discards the
     * source.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean loaded = false;
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                // The do/while(false) lets each check break to the shared tail, which broadcasts
                // only when loaded was set.
                do
                {
                    if (filename == null || filename.length() <= 0)
                        break;

                    // A plain load is adopted only if the file is still current, since the user
                    // may have switched files meanwhile. loaded stays false because LOADED has
                    // already been broadcast inside this branch.
                    if (!intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.MERGE_AND_DELETE", false))
                    {
                        if (filename.equals(currentFileName))
                        {
                            // With reuse set, the registered map absorbs the current map's entries
                            // unless it is the same object.
                            switchCacheFile(filename, true);
                            if (filename.equals(nextFileName))
                                nextFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFileName))
                            loadingFileName = "";
                        break;
                    }

                    if (filename.length() <= 0 || filename.equals(currentFileName))
                        break;

                    // A map must be registered under the prefetched name. Without one there is
                    // nothing to merge, and the reply is dropped.
                    AudioCacheMap newCache = getCache(filename);
                    if (newCache == null)
                        break;

                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusBroadcaster;
                    // The loaded map absorbs the current entries and becomes the current map.
                    if (newCache != cacheMap && cacheMap != null)
                    {
                        newCache.merge(cacheMap);
                    }
                    cacheMap = newCache;
                    // The current name is re-registered so that the registry points at the merged
                    // map.
                    registerCache(currentFileName, cacheMap);

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The merged source file there is deleted asynchronously.
                    File cachedFile = getFileStreamPath(filename);
                    String cachedFilePath = cachedFile.getAbsolutePath();
                    if (cachedFile.exists())
                    {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            final public void onResult(boolean success)
                            {
                                // The merged file is dropped either way.
                            }
                        });
                        deleteTask.execute(cachedFilePath);
                    }
                    // Marking the file as not found and removing its registry entry keeps
                    // prefetchFile from merging it a second time.
                    markNotFound(AudioCacheService.this, filename);
                    if (cacheRegistry != null)
                        cacheRegistry.remove(filename);
                    loaded = true;
                }
                while(false);
                if (loaded)
                {
                    // The stamp marks the merged map as changed, so the next save writes the
                    // merged entries.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                if (intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but adds ERROR_MESSAGE and puts the URI in
     * FILE.
     */
    final void broadcastDeleteError(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvito.ostcintasucimp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty name or the current name does nothing. With no current name, the new file adopts
     * the unsaved entries. Otherwise the current file is saved under its own name first. For
     * example, going from "a" to "b" saves "a" and then switches to "b" without reuse, adopting a
     * registered "b" or starting an empty map and loading it.
     */
    public void selectCache(String name)
    {
        if (name.length() <= 0)
            return;
        if (cacheMap != null)
        {
            if (name.equals(currentFileName))
                return;
            if (currentFileName == null || currentFileName.length() <= 0)
            {
                switchCacheFile(name, true);
                return;
            }
            registerCache(currentFileName, cacheMap);
            saveCacheFile(currentFileName);
        }
        switchCacheFile(name, false);
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * On Android O and later, the low-importance channel must exist before startForeground posts
     * on it. Each receiver is registered once, guarded by its field.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced with a new map, so the listeners are never installed on it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusBroadcaster;

        // Register FileDownloader broadcast receiver.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belvito.ostcintasucimp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belvito.ostcintasucimp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        // Register AudioCacheUpdater broadcast receiver.
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

        // Register AudioCacheSaver broadcast receiver.
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The guards are reset when the receivers are registered, so a fresh instance
                // starts with no save or load in progress.
                savingFileName = "";
            }
        }

        // Register AudioCacheLoader broadcast receiver.
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply changes state during teardown.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save can start after cacheMap is set to null, because switchCache has already
        // registered the map in the static registry.
        saveCacheIfChanged();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

	@Override
	public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * SAVE_CACHE and LOAD_CACHE default to currentFileName when no FILENAME extra is given.
     * DOWNLOAD and DELETE pass their extras to the public methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.belvito.ostcintasucimp3.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.belvito.ostcintasucimp3.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set and no change since the last confirmed save, no saver is
            // started.
            if (!intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCacheFile(filename);
        }
        else if (action.equals("com.belvito.ostcintasucimp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        }
        else if (action.equals("com.belvito.ostcintasucimp3.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD"))
        {
            String from = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT");
            requestDownload(from, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.belvito.ostcintasucimp3.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.belvito.ostcintasucimp3.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not restart the service after killing it until
        // another start request arrives.
        return Service.START_NOT_STICKY;
    }
}
