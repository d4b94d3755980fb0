/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * to the app through local broadcasts. Callers send an intent whose action picks the job: load
 * reads a file through Playlist.PlaylistLoader, expand builds a full playlist from the shared
 * current one plus string-array resources, and save writes the current playlist back out. Each job
 * records its progress with setStatus, which both updates the instance field and persists the
 * value so the static query helpers can read it. The static currentPlaylist carries a result from
 * one job to the next, so an expand or save needs an earlier load or expand.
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

public class Audio446421_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
         return "com.belvito.ostcintasucimp3.Audio446421.PlaylistManager.";
    }
	
    /**
     * Actions are built from getActionPrefix, while extras use the separate EXTRA_PREFIX, so
     * senders and receivers must use these constants rather than retyping the strings.
     */
    static final String ACTION_PREFIX = getActionPrefix();
    static final String EXTRA_PREFIX = "com.belvito.ostcintasucimp3.PlaylistManager.";
    
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static so it outlives a single service instance and is reachable through getCurrentPlaylist
     * and setCurrentPlaylist; load and expand replace it and save reads it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread to cancel running work.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio446421_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles the queued
        // intents one at a time.
        super("Audio446421_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio446421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check in loadPlaylist, so this intent loads the
        // file however old it is. Without the extra, onHandleIntent falls back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null unless the file loaded, was not cancelled or failed, and is fresh enough. If
     * the loader is cancelled or fails without an exception, the status stays at the LOADING set
     * by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // The new loader goes into the field so that a cancel arriving on the main thread can
        // reach it while load() runs.
        if ((loader = new Playlist.PlaylistLoader()) != null) {
            try {
                long tmModified = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // The elapsed time is measured from the loader's timestamp. For example, with
                    // maxAge 86,400,000 and a timestamp 90,000,000 ms ago, tmElapsed exceeds
                    // maxAge, so the result is STALE and null is returned. A negative value means
                    // the timestamp lies in the future, and that also counts as stale.
                    long tmElapsed = tmModified - loader.timestamp;
                    if (maxAge > 0 && (tmElapsed < 0 || tmElapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Reads back the status persisted by setStatus, using the same preferences file name and key,
     * so other components can check a running job. If the stored name matches no PlaylistStatus
     * constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
            "com.belvito.ostcintasucimp3.Audio446421.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status_key = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_key);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is stored, so onDestroy sees SAVING and does not cancel
        // this loader.
        setStatus(PlaylistStatus.SAVING);
        if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast the fact that the playlist has been saved.

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException ex) {

            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }
    }
    
    /**
     * Writes the status to the field and to preferences. commit() writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
            "com.belvito.ostcintasucimp3.Audio446421.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever value the status field holds, so every caller sets the error status first.
     */
    private void broadcastError(String filename, String playlist_id) {
    
        // Broadcast an error, with the current status and, optionally,
        // the filename of the playlist and/or the id of the playlist.

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they need only a context
     * and no running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate must run before any broadcast, because every job sends through this local
        // broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader (unless saving) or expander that is still running.
        if (status != PlaylistStatus.SAVING) {
            // Loaders that are running or pending are stopped by setting their state directly,
            // except during a save, so a save in progress is left to finish its write.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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

            // Load flow: validate the filename, load with the given max age, check for
            // cancellation, then broadcast either LOADED or NOT_LOADED.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                //  Load a playlist from a file.

                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L); // Default max age: 24 hrs.
                
                if (filename == null || "".equals(filename)) {
            
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel may arrive from onStartCommand while loadPlaylist runs. The sticky
                // flag, the loader's own state and any leftover cancelled expander all turn the
                // outcome into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    
                    // Broadcast the fact that the playlist has been loaded.

                    if (playlist != null) {

                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before sending, so receivers that call
                        // getCurrentPlaylist in response get this playlist.
                        setCurrentPlaylist(playlist);
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }
                else {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader stopped without an exception.
                    broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast_intent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                //  Expand the playlist from a raw one.

                setStatus(PlaylistStatus.EXPANDING);

                String playlist_id = null;
                int files_res_id = 0;
                int titles_res_id = 0;
                int descriptions_res_id = 0;
                int track_types_res_id = 0;
                String filename = null;

                Playlist playlist = null;
                // Expansion works from whatever the last load or expand left in currentPlaylist.
                // If nothing is there, the job ends with ERROR_EXPANDING and a null playlist id.
                Playlist raw_playlist = currentPlaylist;
                if (raw_playlist != null) {

                    playlist_id = raw_playlist.id;
                    // Each id defaults to 0, which is never a valid resource id, so getStringArray
                    // below throws Resources.NotFoundException unless the sender supplies all four
                    // extras.
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test because "".equals(null) is false. In that
                    // case savePlaylist runs later and reports ERROR_SAVING.
                    boolean save_after_expanding =
                        (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // In case this takes a while, we should check the cancelled flag before proceeding.
                    
                    Resources resources;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, raw_playlist.id);
                        return;
                    }
                    else if (raw_playlist != null && (resources = getResources()) != null) {

                        // The expander is stored in the field before the slow work starts, so
                        // onStartCommand or onDestroy can cancel it midway.
                        expander = new Playlist.PlaylistExpander(raw_playlist.id, raw_playlist.title);
                        if (expander != null) {

                            // This is potentially a lengthy process...
                            
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);

                            // Handle carry-over attributes.

                            expander.author = raw_playlist.author;
                            expander.info = raw_playlist.info;
                            expander.description = raw_playlist.description;
                            expander.artwork = raw_playlist.artwork;

                            // Perform the expansion.

                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }

                    // The expansion may have been cancelled while it was running.
                    
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the raw playlist, before currentPlaylist
                        // is replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(raw_playlist);

                        // Broadcast the fact that the playlist has been expanded.

                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                        
                        // The save runs in the same job after the EXPANDED broadcast, so receivers
                        // get EXPANDED first and then SAVED or an error.
                        if (save_after_expanding) {

                            // Save the expanded playlist to a file.

                            savePlaylist(playlist, filename);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                //  Save a playlist to a file.

                setStatus(PlaylistStatus.SAVING);
                // This saves the shared current playlist. savePlaylist reports an error if no load
                // or expand has set one.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing, we've received the intent...
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel takes effect at once, even while a long job blocks the queue. The flag, the
        // loader state and the expander are all marked before stopSelf().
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
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
