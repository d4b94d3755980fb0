/*
 * Loads, expands and saves one shared playlist on the service's queued worker thread. It records
 * each step as a status saved in private preferences and reports each outcome as a local
 * broadcast. Load reads a file, checks how old it is and puts the result in a static slot. Expand
 * builds a larger playlist from four string-array resources, and can then save it. Save writes the
 * slot back to a file. Cancel intents arrive in onStartCommand on the main thread and set volatile
 * fields that the worker checks after each step.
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

public class Audio446414_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, which uses it as the name of the worker thread.
     */
    private static final String TAG = "Audio446414_PlaylistManager";
    private static final String PREFS_NAME
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager";
    /**
     * Holds the enum constant name written by setStatus, so readStatus can convert it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix
     * does not match them.
     */
    private static final String FILENAME
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String MAX_AGE_MILLISECS
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_ID
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS
            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the last value written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so a cancel from onStartCommand reaches whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set it is never cleared, so every later load or expand handled by this service instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; the broadcasting methods depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance; expand and save both act on whatever
     * a previous load or expand left here.
     */
    private static Playlist loadedPlaylist;

    public Audio446414_PlaylistManager() {
        super(TAG);
    }

    /**
     * Puts zero in the max-age extra, which skips the staleness check; an intent without that
     * extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio446414_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load failed, was cancelled, was too old or the
     * file could not be read; every null path except failure or cancellation records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time the load takes does not count
                // toward the file's age.
                long then = System.currentTimeMillis();
                loader.load(this, filename);
                // These paths return without changing the status, so a loader that reports failure
                // leaves the status at LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    return playlist;
                }
                // A positive maximum age rejects saved playlists that are older (or dated in the future).
                long fileAgeInMilliSecs = then - loader.timestamp;
                // Example: then = 1,000,000 and timestamp = 900,000 give an age of 100,000, which
                // passes a one-day limit; a timestamp of 1,100,000 gives -100,000 and is STALE.
                if (maxAgeMilliSecs > 0L && (fileAgeInMilliSecs < 0L || fileAgeInMilliSecs> maxAgeMilliSecs )){
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the playlist here, before onHandleIntent checks
                // whether the load was cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(result);

        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written; Enum.valueOf throws if the stored text
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can recognise this
     * service's intents by prefix.
     */
    public static String getActionPrefix() {
        return "com.belvito.ostcintasucimp3.Audio446414.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename counts as a save error, and the error broadcast
        // still carries the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the given playlist in a new loader so it can be written out, and stores it in
            // the field so a cancel can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus before this; the filename and
     * playlist id are only added when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each of these three checks reads the saved preference, not the field, so it works from any
     * context without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save under way is left to finish
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without an explicit maximum age, playlists older than a day count as stale.
                final long maxAgeMilliSecs
                        = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes priority over a successful load: the playlist is thrown
                    // away and CANCELLED_LOADING is broadcast. The expander check can be true
                    // because of an earlier expand in this same instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared slot changes only after a successful load that was not
                        // cancelled.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader reported failure.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a copy of the shared slot so the whole expansion uses one playlist even if
                // setLoadedPlaylist runs at the same time.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // All four extras must name string-array resources; the default of 0 is not a
                    // valid resource id.
                    final int filesResId
                            = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId
                            = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId
                            = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId
                            = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename
                            = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(filename) ) {
                        saveAfterExpanding
                                = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // A cancel that arrives before expansion starts ends the intent here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions
                                        = res.getStringArray(descriptionsResId);
                                String[] trackTypes
                                        = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's author, artwork, album and category
                                // so the expanded playlist keeps them.
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.album = playlistToExpand.album;
                                expander.category = playlistToExpand.category;
                                playlist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is checked before the result, so a built
                    // playlist is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the source playlist, while the shared slot
                        // below receives the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later save or expand works on the
                            // expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saves only after the expanded broadcast, so receivers hear about the
                        // expansion before the save.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With nothing loaded there is no playlist id to report, so the error
                    // broadcast has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when it has nothing to save.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the cancel intent arrives, while the worker may still
        // be busy with an earlier intent. Unlike onDestroy, it marks the loader cancelled even
        // during a save.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued for the worker, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
