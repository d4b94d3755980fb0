/*
 * Runs playlist loading, expanding and saving as queued intents on one background worker thread,
 * and keeps one shared current playlist in a static field. Callers build intents and start the
 * service, and onHandleIntent dispatches each one by its action to loadPlaylist, the expand steps
 * or savePlaylist. Each work path records a PlaylistStatus through setStatus and sends a local
 * broadcast. The status is also mirrored into private shared preferences, so readStatus and the
 * is… queries can answer from any component. CANCEL skips the queue in onStartCommand and flags
 * the active loader or expander, so the worker notices it when its current step returns.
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

/**
 * Exposes an intent-based API for loading, expanding and saving playlists in the background.
 * Progress is stored as a {@link PlaylistStatus} and reported through local broadcasts.
 * 
 * @see PlaylistStatus
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio446445_PlaylistManager extends IntentService {

    /**
     * The worker thread writes these fields and the main thread reads them in onStartCommand and
     * onDestroy, hence volatile; status is the in-memory copy of what setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader, and during a save the saver too, so cancelling and onDestroy reach
     * whichever one is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it only on success,
     * SAVE writes it out, and other code reaches it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcasts reach receivers in this app process only; the instance is obtained in
     * onCreate, before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Handles CANCEL right away instead of queueing it behind the work that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be inside load or addTracks, so
        // setting the flags here lets a long step see the cancel.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy below.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it
        // once it gets there.
        return super.onStartCommand(intent, flags, startId);
    }
	
    public Audio446445_PlaylistManager() {
        super("Audio446445_PlaylistManager");
    }

    /**
     * Actions share the prefix from getActionPrefix; callers and receivers must match these
     * strings exactly.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys are shared by incoming requests and outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file and key under which setStatus stores the status name for readStatus.
     */
    private static final String PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446445.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return "com.belvito.ostcintasucimp3.Audio446445.PlaylistManager.";
    }

    /**
     * Creates an Intent that starts this service to load a playlist, with no age limit.
     * 
     * @param context the context to use when creating this Intent
     * @param filename the name of the playlist to load
     * @return the LOAD intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio446445_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a reference to a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name goes back through valueOf,
     * which throws for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusString = null;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone because the loader field then holds the saver; otherwise an
        // unfinished load or expansion is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * </br></br>
     * The action passed determines what sort of processing is done. </br>
     * Valid actions:
     * <ul>
     *   <li> LOAD:
     *     loads the playlist saved under the passed filename </li>
     *   <li> CANCEL:
     *     nothing to do here; cancelling is done in onStartCommand </li>
     *   <li> EXPAND:
     *     adds items to the current playlist from the passed resources </li>
     *   <li> SAVE:
     *     saves the current playlist under the passed filename </li>
     * </ul>
     * 
     * 
     * @param intent An Intent specifying the action and also any data to be used for that action
     * 
     * @see #ACTION_LOAD
     * @see #ACTION_CANCEL
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the work starts, so isLoadingOrExpanding reports true
                // for its whole length.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 1000·60·60·24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                Playlist playlist = null;
                // A null or empty name is rejected before any loader is created and reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after loadPlaylist returns and wins over a loaded
                // playlist, so a result that finished as CANCEL arrived is dropped rather than
                // made current.
                if (cancelled || (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(ACTION_BROADCAST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                } else {
                    // The status set inside loadPlaylist travels with this broadcast, so receivers
                    // can tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    Intent intent1 = new Intent();
                    intent1.setAction(ACTION_BROADCAST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent1);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have provided one first.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Four array resource ids, all passed together to addTracks; an absent extra reads
                // as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename is null, not "", so the flag is still read; savePlaylist then
                // rejects the null name and reports ERROR_SAVING after the EXPANDED broadcast has
                // gone out.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder receives only id and title, so the rest of the metadata
                            // is copied here for the built playlist to keep.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.dateCreated = playlist.dateCreated;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a CANCEL arriving during addTracks only marks the
                // expander; the result is then dropped and currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set before the broadcast; an optional save then moves the status
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_BROADCAST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; a null playlist or name ends as ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is already done in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
     * enough; on success it sets FRESH and notifies AudioService, and otherwise it returns null
     * with STALE, NOT_FOUND or ERROR_LOADING set where those cases apply.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, the age
                    // exceeds the limit and the result is STALE; a timestamp later than the
                    // captured time gives a negative age and is also STALE.
                    long ageMilliSecs = currentTimeMillis - loader.timestamp;
                    if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist under the given name and broadcasts SAVED; a null playlist, a null or
     * empty name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver is also stored in loader, so onStartCommand and onDestroy see it while it
            // runs.
            Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(playlist);
            if (saver == null) {
                return;
            }
            try {
                saver.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent3 = new Intent();
                intent3.setAction(ACTION_BROADCAST_SAVED);
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent3);
                // Returning here skips the error reporting below, so reaching those lines always
                // means the save failed.
                return;                    
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for this instance; commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status carries the reason for the error; filename and playlist id are added only
     * when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

}
