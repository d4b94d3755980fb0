/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: a
 * load reads a file through a PlaylistLoader, an expand fills the in-memory playlist with tracks
 * from string-array resources through a PlaylistExpander, and a save writes the in-memory playlist
 * back to a file. Every step records a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so the static helpers can query progress from any ContextWrapper. The static
 * currentPlaylist is the playlist that expand and save operate on and that a successful load or
 * expand replaces. A cancel action is caught in onStartCommand on the main thread and flags the
 * running loader or expander.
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
 * An {@link IntentService} subclass for managing Playlists in background threads.
 */
public class Audio446465_PlaylistManager extends IntentService {


    /**
     * Namespace for every action and broadcast name; getActionPrefix hands it to outside callers.
     */
    private static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file whose "STATUS" key holds the last PlaylistStatus
     * name.
     */
    private static final String INTERNAL_SHARED_PREFS_FILENAME = "com.belvito.ostcintasucimp3.Audio446465.PlaylistManager";

    // Actions for internal use

    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";


    /**
     * Has no "Audio446465." segment, unlike ACTION_PREFIX, so extra keys live in a different
     * namespace from actions.
     */
    private static final String INTERNAL_EXTRA_PREFIX
            = "com.belvito.ostcintasucimp3.PlaylistManager.";

    private static final String INTERNAL_EXTRA_MAX_AGE_MILLISECS
            = INTERNAL_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    /**
     * Same string as INTERNAL_EXTRA_PREFIX, so the literal FILENAME key read during an expand
     * equals EXTRA_FILENAME.
     */
    private static final String EXTRA_PREFIX
            = "com.belvito.ostcintasucimp3.PlaylistManager.";

    // Broadcasts for the outside world to use
    private static final String BROADCAST_PREFIX
            = ACTION_PREFIX + "broadcast.";

    /**
     * Sent when a load ends without a playlist; it carries EXTRA_STATUS so receivers can tell why.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent for missing arguments, failures and cancellations; EXTRA_STATUS holds the status
     * written just before it.
     */
    private static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    // Extras for both ACTION_* and BROADCAST_* Intents
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";


    /**
     * The currentPlaylist is kept in memory so it can be operated on without needing to load and
     * persist it.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent in onStartCommand and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields so onStartCommand and onDestroy, both on the main thread, can flag the
     * operation the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcast manager for status broadcasts
    private LocalBroadcastManager broadcastManager;

    public Audio446465_PlaylistManager() {
        super("Audio446465_PlaylistManager");
    }


    /**
     * Builds a load request with a max age of 0, which makes load skip the staleness check, so a
     * readable file is always used.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio446465_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(INTERNAL_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
     * or failed; every outcome except cancel or failure without an exception writes a status.
     * Example: maxAgeMillis 86,400,000 and a file stamped 25 hours before loadTime give age
     * 90,000,000, so the status is STALE and null is returned.
     */
    private Playlist load(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Loader needs to be a member instead of using a local variable so a load
        // operation in progress can be cancelled in onDestroy().
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadTime - loader.timestamp;
                    // A negative age means the stored timestamp is later than the current time,
                    // which is treated as stale as well; a max age of 0 or below turns the check
                    // off.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        writeStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(INTERNAL_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusName
                        = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio446465_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * writeError stays true unless loader.save returns normally, so a null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void save(final Playlist playlist, final String filename) {
        boolean writeError = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Recording SAVING before the loader is replaced makes onDestroy leave this loader
            // alone rather than flag it as cancelled partway through a write.
            writeStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio446465_PlaylistManager.this, filename);
                writeError = false;
                writeStatus(PlaylistStatus.SAVED);
                // Broadcast the success
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (writeError) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast the error
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field and then the preferences; commit writes synchronously, so a readStatus
     * from another context sees the new value once this returns.
     */
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(INTERNAL_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Must run after writeStatus, because the status it sends comes from the field and not from a
     * parameter.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any context without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING so a file being written is not cut
        // short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Ask the loader to clean up if possible.  If it is in the process of saving
            // a playlist just leave it alone.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Ask the cancelable expander to clean up if necessary
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only one intent is handled at a time; a cancel intent also reaches this method and
        // matches none of the actions, so it does nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the max-age extra is
                // absent; createLoadIntent always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(INTERNAL_EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast the error
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = load(filename, maxAgeMillis);
                    // Checked after load returns, so a cancel that arrives during the read
                    // overwrites any FRESH or STALE status with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Load operation was cancelled while being loaded from disk ...
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast the cancellation
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status load left behind: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without throwing.
                        intent1.putExtra(EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent1);
                    } else {
                        if (playlist != null) {
                            // Broadcast the completion
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success; a failed or stale
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist a load, an earlier expand or
                // setCurrentPlaylist left in memory.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast the error
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String playlistId = unexpanded.id;
                // Each resource id defaults to 0 when the extra is absent.
                final int filesIntId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesIntId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsIntId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesIntId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                // "".equals is false for null, so a request with a null filename and the save flag
                // set still calls save, which then records ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    // Expand operation was cancelled before the expander was created ...
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast the cancellation
                    broadcastError(null, unexpanded.id);
                    return;
                } else if (unexpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander copies the source playlist's id and title, and the
                        // lines below copy its description, category, author and artwork, so the
                        // expanded playlist keeps its metadata and gains only tracks.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesIntId);
                            final String[] titles = resources.getStringArray(titlesIntId);
                            final String[] descriptions = resources.getStringArray(descriptionsIntId);
                            final String[] trackTypes = resources.getStringArray(trackTypesIntId);

                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.description = unexpanded.description;
                            currentExpander.category = unexpanded.category;
                            currentExpander.author = unexpanded.author;
                            currentExpander.artwork = unexpanded.artwork;

                            // The four arrays are passed in parallel order, one entry per track.
                            expanded = currentExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // At this point we are operating on a local copy of expanded so it won't change out from under us.
                if (expander != null && expander.isCancelled()) {
                    // Expand operation was cancelled while being expanded ...
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Broadcast the cancellation
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    // Hand the old playlist to AudioService
                    AudioService.onPlaylistExpanded(unexpanded);
                    // Broadcast the completion
                    if (expanded != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one before the broadcast, so a
                        // receiver that calls getCurrentPlaylist sees the new tracks.
                        currentPlaylist = expanded;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    // Save the expanded playlist if requested
                    if (save) {
                        // Saving runs on this same worker thread, so a SAVED or ERROR_SAVING
                        // broadcast always follows the EXPANDED one.
                        save(expanded, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast the error
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Written here as well as inside save, so the status reads SAVING from the moment
                // the request starts.
                writeStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that the worker is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Ask the loader to clean up if possible.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Ask the expander to clean up if possible.
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which flags the loader and expander again when they
                // are running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
