/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeps one current
 * playlist in a static field shared by every instance, and reports each outcome as a local
 * broadcast. Each step records a PlaylistStatus both in the instance and in private shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service. Loading accepts a file only if its timestamp is within a maximum age. Expanding
 * builds a new playlist from the current one plus string-array resources and can then save it. A
 * cancel intent is handled in onStartCommand on the main thread, where it sets flags that the
 * worker checks once loading or expanding returns.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446429_PlaylistManager extends IntentService {
    /**
     * Shared by all instances; replaced only after a load or expand that was not cancelled, and
     * read by the save and expand actions and by the static accessors.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel intent; both the load and the expand paths check it.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, so every broadcasting method relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    private static final String PREFS = "com.belvito.ostcintasucimp3.Audio446429.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    // Actions, broadcasts and extras
    public static String getPrefix() { return "com.belvito.ostcintasucimp3.Audio446429.PlaylistManager."; }

    /**
     * Action and broadcast names are built from getPrefix(), but extra keys use a separate fixed
     * literal prefix, so receivers must read extras through these constants rather than by
     * rebuilding the names from getPrefix().
     */
    public static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    public static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_STATUS =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    public Audio446429_PlaylistManager() {
        super("Audio446429_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the age check in loadPlaylist, so a file loaded through this
     * intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio446429_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the loader built by savePlaylist, so the SAVING check keeps a
     * running save from being marked cancelled.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; cancel loading in progress, if any
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked only after loading returns, so a playlist read
                    // before the cancel is discarded. A cancelled expander left over from an
                    // earlier expand also makes this load report CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        // A null playlist leaves whatever status loadPlaylist set: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed without
                        // throwing. The NOT_LOADED broadcast carries that status name.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is copied into a local, so a setCurrentPlaylist call during
                // expansion does not change which playlist is the source.
                Playlist fromPlaylist = currentPlaylist;
                if (fromPlaylist != null) {
                    Playlist playlist = null;
                    String filename = null;
                    String fromPlaylistId = fromPlaylist.id;

                    // String array resource IDs
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean saveAfterExpanding = false;
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save-after-expanding is honoured only for a non-empty name. A null filename
                    // passes this check, but savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks is running.
                            expander = new Playlist.PlaylistExpander(
                                    fromPlaylist.id, fromPlaylist.title);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.author = fromPlaylist.author;
                                expander.info = fromPlaylist.info;
                                expander.description = fromPlaylist.description;
                                expander.artwork = fromPlaylist.artwork;
                                playlist = expander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so a playlist built despite a cancel
                    // is neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, and does so before
                        // currentPlaylist is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(fromPlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the moment the intent is handled;
                // savePlaylist sets the status again and checks for a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still passed to super and later reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio446429_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status, so they reflect the last recorded step even after
     * the service has stopped. EXPANDING counts as both loading and saving because an expand can
     * end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * The start time is taken before load() runs, and the file's age is that start time minus
     * loader.timestamp. For example, with maxAgeMillis 86400000 and a file stamped two days
     * earlier, the age is 172800000, which exceeds the limit, so the status becomes STALE. When
     * maxAgeMillis is positive, a negative age (a timestamp later than the start) is also treated
     * as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that a cancel arriving on the main thread can mark it CANCELLED
        // while load() is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeStamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillis = timeStamp - loader.timestamp;
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field for saving, which is why onDestroy skips cancelling the loader while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value. The blocking write is acceptable here because the caller is on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * valueOf throws if the stored string is not a PlaylistStatus name; setStatus only ever stores
     * enum names. When no status has been stored, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Uses the instance's current status as the error detail, so every caller sets the status
     * before calling this. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
