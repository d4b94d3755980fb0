/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time and reporting each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in memory and in private shared preferences, so other components can poll it through the static
 * helpers without binding. A load reads a file through a PlaylistLoader and rejects data older
 * than the allowed age, and the result is kept in a static current playlist. An expand builds a
 * new playlist from four string-array resources plus the current playlist's metadata and can chain
 * a save of the result. A cancel intent is acted on in onStartCommand, before any queued work is
 * handled.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio446439 version of PlaylistManager
 */
public class Audio446439_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Preference key under which setStatus stores the enum constant's name and readStatus reads it
     * back.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.belvito.ostcintasucimp3.PlaylistManager.extra.";

    // Extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Static, so a playlist set by a load or an expand outlives this service instance and can be
     * read later through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel this loader on the main thread
     * while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset in this instance, so every later load or expand
     * handled by the same instance ends as cancelled; saves do not check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio446439_PlaylistManager() {
        // Identifies the worker thread
        super("Audio446439_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive limit; without this extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null , ctx, Audio446439_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null after a cancelled or failed loader read (status left unchanged), stale data
     * (STALE), a missing file (NOT_FOUND) or an I/O error (ERROR_LOADING); the caller broadcasts
     * based on that null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) return loadedPlaylist;
                long ageMillis = now - fileLoader.timestamp;
                // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
                // age is over the limit, so the result is STALE; a negative age, meaning a
                // timestamp in the future, is also rejected.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                loadedPlaylist = fileLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it and
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in setStatus, or the polled status would
        // always read as UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446439.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name of
            // the enum.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static so the static constant initializers above can call it; for example, ACTION_LOAD is
     * this prefix followed by "action.LOAD".
     */
    public static String getPrefix() {
        return "com.belvito.ostcintasucimp3.Audio446439." + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio446439_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reports ERROR_SAVING plus an error broadcast for a null playlist, a null or empty name, or a
     * write failure; on success it sets SAVED and broadcasts the file name. The status is SAVING
     * while writing, so onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean ioError = false;
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) return;
        try {
            fileLoader.save(this, fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            ioError = true;
        }
        if (!ioError) {
            setStatus(PlaylistStatus.SAVED);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Broadcast results
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The in-memory field is updated first because broadcastError and onDestroy read it. commit
     * writes synchronously, so a readStatus call elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.belvito.ostcintasucimp3.Audio446439.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
    }

    /**
     * Sends the current status name so receivers can tell the failure kind apart; callers must
     * call setStatus before this. File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast results
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus liveStatus = readStatus(ctx);
        return liveStatus == PlaylistStatus.LOADING ||
                liveStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus liveStatus = readStatus(ctx);
        return liveStatus == PlaylistStatus.SAVING ||
                liveStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager exists for every
        // handler below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a load still in progress; a running save is left alone
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set status to LOADING
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    // Can't load without a file name...
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Long running
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // If cancelling, skip post processing
                if (cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Checked after loading, so a cancel that arrives during the load wins over
                    // any playlist that was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loadedPlaylist == null) {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else if (loadedPlaylist != null) {
                    // Playlist successfully loaded. Broadcast results...
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)) {
                // Set status to EXPANDING
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded midway.
                final Playlist unexpandedPlaylist = currentPlaylist;
                // Make sure a playlist is loaded for expansion
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = unexpandedPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns off saving, but a null name with the flag set still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                final boolean saveNeeded = "".equals(savePlaylistFileName) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource arrays are read, so a cancel that came in earlier
                // skips the expansion work entirely.
                if (cancelled) {
                    // Don't bother running it...
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.title);
                        if (expander != null) {
                            // Get the arrays from the app resources
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Prepare expansion
                            expander.description = unexpandedPlaylist.description;
                            expander.album = unexpandedPlaylist.album;
                            expander.author = unexpandedPlaylist.author;
                            expander.year = unexpandedPlaylist.year;

                            // Expand on this worker thread
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins over a playlist it may already have built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Playlist is expanded, and ready for saving
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the expanded
                    // one replaces currentPlaylist only below.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Announce the results
                if (expandedPlaylist != null) {
                    // Broadcast results
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // If a save has been requested, proceed with it on the same
                // worker thread.
                if (saveNeeded) {
                    // Runs on the same thread right after the expanded broadcast; savePlaylist
                    // sets SAVING again itself.
                    savePlaylist(expandedPlaylist, savePlaylistFileName);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so cancellation
        // takes effect at once instead of waiting behind queued intents.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel right away, before queued intents are handled
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The base class still queues this intent, including a cancel one, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
