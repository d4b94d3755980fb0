/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. The current playlist lives in a static field. LOAD fills that
 * field; EXPAND and SAVE both work on whatever it holds, so they must follow a LOAD or a
 * setLoadedPlaylist call. Every status change is written to SharedPreferences, so the static
 * isExpanding-style helpers can query progress from other components without a service instance.
 * CANCEL is acted on in onStartCommand on the main thread. It sets flags and loader or expander
 * state that the worker checks between steps.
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

public class Audio446461_PlaylistManager extends IntentService {
   
    /**
     * Every action and broadcast constant below starts with this prefix; the extra keys use a
     * different one.
     */
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.";
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives a single service instance and is shared with the static getter and
     * setter.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Kept in memory for broadcastError and onDestroy, and mirrored into SharedPreferences by
     * setStatus.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public Audio446461_PlaylistManager() {
        super("Audio446461_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the persisted status is untouched until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit intent aimed at this service, so it can be passed straight to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = null;
        // create a LOAD intent
        intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio446461_PlaylistManager.class);
        // put extras
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        // a max age of 0 loads the playlist regardless of its age
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null whenever the loader is cancelled or fails, the file is stale, or an exception
     * occurs; only a fresh playlist is returned and handed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null; 
        // create a playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try { 
                // The time is captured before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                // load playlist from file
                loader.load(this, filename);
                // stop if the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) 
                    return playlist;
                // check age of playlist (future playlists have negative age)
                long playlistAge = currentTime - loader.timestamp;
                // Worked example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the
                // age exceeds the limit and the result is STALE. A max age of 0 skips this check
                // entirely.
                if (maxAgeMillis > 0L && (playlistAge < 0L || (playlistAge > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // convert to Playlist
                playlist = loader.createPlaylist(this);
                // update status
                setStatus(PlaylistStatus.FRESH);
                // update the service
                AudioService.onPlaylistLoaded(playlist);
            } 
            catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
           	catch (IOException e) {
           		e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }  
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences file and "STATUS" key that setStatus writes.
        SharedPreferences pref = context.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Lets receivers recognise this service's actions and broadcasts by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the shared playlist that EXPAND and SAVE read.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename before any loader is created. The
        // status is set first because broadcastError reports the current status.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;    
        }
        setStatus(PlaylistStatus.SAVING);
        // create a playlist loader
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                // save playlist to file
                loader.save(this, filename);
                // update status
                setStatus(PlaylistStatus.SAVED);
                // prepare playlist saved broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_SAVED);
                // Because savePlaylist publishes no status extra, receivers tell success from
                // failure by the action alone.
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                // broadcast the intent
                broadcaster.sendBroadcast(broadcastIntent);  
            }
            catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the static query methods see the new status as soon as
     * this returns. Callers here run on the worker thread, where blocking on disk is acceptable.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // get handle to file, note that filename doesn't start w/ forward slash
        SharedPreferences pref = getSharedPreferences("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status field, so every caller sets the failing status before calling this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // prepare error broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // add error status
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        // add filename
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        // add playlist
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        // broadcast the intent
        broadcaster.sendBroadcast(broadcastIntent);  
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Each of these helpers reads the persisted status, so it reflects the last setStatus call
        // by any instance of the service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);    
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // the service lifecycle calls onCreate first.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if not currently saving, cancel the loader
        if (status != PlaylistStatus.SAVING) {
            // Outside of saving, a running or pending loader is marked CANCELLED by setting its
            // state field directly.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled in every case, including during a save that follows an
        // expansion.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;    
        String action = intent.getAction();
        //-----------------
        // Load Playlist |
        //-----------------
        if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
            // update status
            setStatus(PlaylistStatus.LOADING);
            // get playlist filename
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
            // get max age millisecs
            long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 86400000L);
            // check for valid filename
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // check if was cancelled
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            // handle loaded playlist
            else if (playlist != null) {
                // check if playlist was loaded
                if (playlist != null) {
                    // prepare playlist loaded broadcast message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so a receiver that calls
                    // getLoadedPlaylist sees the new one.
                    setLoadedPlaylist(playlist);
                    // add filename
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                    // add playlist id
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                    // broadcast the intent
                    broadcaster.sendBroadcast(broadcastIntent);  
                }
            }
            else {
                // prepare playlist not loaded broadcast
                Intent broadcastIntent = new Intent();
                // The status extra, such as STALE or NOT_FOUND, tells receivers why nothing was
                // loaded.
                broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // add error status
                broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                // add filename
                broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                // broadcast the intent
                broadcaster.sendBroadcast(broadcastIntent);  
            }
        }
        //-------------------
        // Expand Playlist |
        //-------------------
        else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // The shared playlist is read once into a local, so the whole expansion works on a
            // single snapshot of it.
            Playlist rootPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if (rootPlaylist != null) {
                playlistId = rootPlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // retrieve file/title/description arrays from extras
            int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
            int captionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
            boolean saveAfterExpanding = false;
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
            // A null filename passes this check because "".equals(null) is false. If SAVE_AFTER is
            // then true, savePlaylist rejects the null filename with ERROR_SAVING.
            if ("".equals(filename) == false) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER, saveAfterExpanding);
            }
            // check if was cancelled
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, rootPlaylist.id);
                return;
            }
            // expand the playlist
            else if (rootPlaylist != null) {
                // get resources
                Resources res = getResources();
                if (res != null) {
                    // create expander
                    expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
                    if (expander != null) {
                        // get string arrays from resources
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(captionsResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // update expander attributes
                        expander.author = rootPlaylist.author;
                        expander.info = rootPlaylist.info;
                        expander.description = rootPlaylist.description;
                        expander.artwork = rootPlaylist.artwork;
                        // expand the playlist
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that lands during expansion wins over a built result, which is then
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // handle expanded playlist
            if (expandedPlaylist != null) {
                // update status
                setStatus(PlaylistStatus.EXPANDED);
                // update the service
                AudioService.onPlaylistExpanded(rootPlaylist);
                // check if playlist was loaded
                if (expandedPlaylist != null) {
                    // prepare playlist expanded broadcast message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later SAVE writes the
                    // expanded version.
                    setLoadedPlaylist(expandedPlaylist);
                    // add playlist id
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
                    // broadcast the intent
                    broadcaster.sendBroadcast(broadcastIntent);  
                }
                // save the expanded playlist
                if (saveAfterExpanding) {
                    // On this path the status moves EXPANDED, then SAVING, then SAVED or
                    // ERROR_SAVING, and receivers get an EXPANDED broadcast followed by a save
                    // broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        //---------------
        // Save Playlist|
        //---------------
        else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
            // update status
            setStatus(PlaylistStatus.SAVING);
            // get filename
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
            // save loaded playlist
            savePlaylist(loadedPlaylist, filename);
        }
        //-----------------
        // Cancel Service |
        //-----------------
        else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    
    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL can
     * reach work that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle commands
        if (intent != null) {
            String command = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(command)) {
                // stop loader, expander and the service
                cancelled = true;
                if (loader != null) 
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation checks.
                stopSelf();
            }  
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
