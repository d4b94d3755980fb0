/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each job moves a status through phases, such as
 * LOADING then FRESH, STALE or NOT_FOUND. setStatus keeps that status in a field and also writes
 * it to shared preferences, so the static readStatus helpers can query it from any context. A load
 * stores its result in the static lastLoadedPlaylist; a later expand reads and replaces it, and a
 * save writes it out, so an expand needs a successful load first. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446431_PlaylistManager extends IntentService {

    static private final String PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446431.PlaylistManager";
    static private final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.";
    static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * The extra keys use a shorter prefix than the actions. Senders must use these exact strings,
     * and in this class only createLoadIntent fills them.
     */
    static private final String EXTRA_PREFIX = "com.belvito.ostcintasucimp3.PlaylistManager.extra.";
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static private final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_PLAYLIST = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static private final String PREF_STATUS = "STATUS";
    static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Every broadcast action starts with ACTION_PREFIX plus "broadcast.", so a receiver can match
     * on the prefix that getActionPrefix returns.
     */
    static private final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * This is static, so it outlives any one service instance. Expand and save always work on
     * whatever the last successful load or expand left here, or on what setLastLoadedPlaylist put
     * here.
     */
    static private Playlist lastLoadedPlaylist = null;
    /**
     * These are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * This holds the current loader so that a cancel arriving on the main thread can mark it
     * cancelled. savePlaylist reuses the same field for its save loader.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio446431_PlaylistManager() {
        super("Audio446431_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // mark a running save as cancelled. The expander is always cancelled if it is still
        // pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio446431_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 never treats the cached playlist as stale
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * This returns a playlist only when the load finished without cancellation or failure and the
     * cache is fresh enough. In every other case it returns null, and the status explains why. It
     * also hands a fresh playlist to AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, and the loader's timestamp is later subtracted
                // from it to get the cache age.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAge = loadTime - loader.timestamp;
                    // For example, with maxAge one day (86400000) and a cache written two days
                    // earlier, loadAge is 172800000, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and counts as stale
                    // too. When maxAge is 0 or less, age is never checked.
                    if (maxAge > 0 && (loadAge < 0 || loadAge > maxAge)) {
                        // stale playlist in cache
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // build playlist from the loader
                        playlist = loader.createPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * When nothing has been stored yet, this returns UNKNOWN. A stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setLastLoadedPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }
    
    static Playlist getLastLoadedPlaylist() {
        return lastLoadedPlaylist;
    }
    
    /**
     * These three checks each read the persisted status, not the field, so they work from any
     * component without a running service.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    
    /**
     * A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an error
     * broadcast. On success, SAVED is set before the PLAYLIST_SAVED broadcast so receivers reading
     * the status see the final value.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;      
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An IOException during the save also falls through to here, after the stack trace is
        // printed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so the new status is in preferences before any broadcast that
     * follows. Listeners that call readStatus on receipt therefore see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status is current, so callers must call setStatus before
        // broadcastError, as every call site here does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast(intent);
    }

	@Override
	protected void onHandleIntent(Intent workIntent) {
        // get the info from the incoming intent
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                // playlist load event
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // A load the loader itself cancelled leaves playlist null but is reported here
                    // as CANCELLED_LOADING. A failed but uncancelled load reaches the NOT_LOADED
                    // branch with the status still LOADING.
                    if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastLoadedPlaylist = playlist;
                                intent.putExtra(EXTRA_FILENAME, filename);
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent);
                            }
                        }
                        else {
                            // broadcast that the playlist could not be loaded
                            Intent intent = new Intent();
                            // EXTRA_STATUS tells the receiver why no playlist came back. STALE,
                            // NOT_FOUND or ERROR_LOADING come from loadPlaylist, and LOADING means
                            // the loader failed.
                            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist from an earlier load or expand. Without one, the job
                // ends at once with ERROR_EXPANDING and an error broadcast that has no playlist
                // id.
                Playlist loadedPlaylist = this.lastLoadedPlaylist;
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = loadedPlaylist.id;
                    
                    // playlist expand event
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets shouldSave be true, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                // read the strings from the resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the playlist settings, set the tracks and build the expanded playlist
                                expander.directory = loadedPlaylist.directory;
                                expander.filePath = loadedPlaylist.filePath;
                                expander.baseUrl = loadedPlaylist.baseUrl;
                                expander.extra = loadedPlaylist.extra;
                                // The expander copies location settings from the loaded playlist
                                // and builds a new playlist with the tracks from the four resource
                                // arrays.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancellation check comes before the success check, so a cancel during
                    // expanding wins even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } 
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expanding. The
                        // broadcast and lastLoadedPlaylist get the new expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        
                        // broadcast that the playlist was expanded
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastLoadedPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        
                        // save the expanded playlist
                        if (shouldSave) {
                            // The save runs after EXPANDED is broadcast, so the status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // playlist save event
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever lastLoadedPlaylist holds. If nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastLoadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any pending or
                // running loader and expander.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, so onHandleIntent receives it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
