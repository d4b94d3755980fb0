/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * keeps the result as a process-wide current playlist. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, so other components can poll it through getStatus and
 * the is... helpers. Outcomes go out as local broadcasts named from getActionPrefix. LOAD fills
 * currentPlaylist, EXPAND rebuilds it from string-array resources and may then save it, and SAVE
 * writes it to a file. CANCEL is caught in onStartCommand on the main thread, so it can flag a
 * running loader or expander before its own intent is queued.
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

public class Audio446463_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with every caller in the process.
     * LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only from onStartCommand on a CANCEL intent, and read by the worker during LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * this field, so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Local broadcasts stay inside the app's process. Assigned in onCreate, which runs before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio446463_PlaylistManager() {
        super("Audio446463_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist file without any age limit.
     *
     * @param context  calling context
     * @param filename name of the file to load
     * @return async intent, poll {@link #getStatus(android.content.ContextWrapper)} on idle for load results
     * or capture broadcast events with intent-filters using {@link #getActionPrefix()}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(context, Audio446463_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the staleness check in loadPlaylist off. An intent without this
        // extra gets the default of 86400000 ms (24 hours) instead.
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist only when loading neither failed nor was cancelled and the stored
     * timestamp is recent enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status left as the caller set it when the loader reports failure
     * or cancellation without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the moment the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - (playlistLoader.timestamp);

                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000, which is too old, so STALE. A timestamp after now gives a
                    // negative age and is also stale. With maxAgeMillis 0 the file is accepted at
                    // any age.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it hears of the playlist even if the request is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers can tell it apart from other
                // read errors.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * @param contextWrapper to get preferences
     * @return last known status of the {@link android.app.IntentService},
     *         or {@link com.belvito.ostcintasucimp3.PlaylistStatus#UNKNOWN}
     *         if status is not known
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the name used in setStatus: the action prefix without its trailing dot,
        // "com.belvito.ostcintasucimp3.Audio446463.PlaylistManager".
        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
                                                                                     getActionPrefix()
                                                                                             .lastIndexOf('.')),
                                                         Context.MODE_PRIVATE);

        // Without a stored value the result stays UNKNOWN. valueOf throws IllegalArgumentException
        // for a name that is not a PlaylistStatus constant, but setStatus only stores
        // status.name(), which always matches.
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return the shared prefix value used for the action and broadcast names
     *         of this {@link android.app.IntentService}
     */
    public static String getActionPrefix() {
        // Actions are this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL.
        // Broadcasts are the prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
        // PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
        return "com.belvito.ostcintasucimp3.Audio446463.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that a later SAVE or EXPAND will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast before any file is touched.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that polls getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')),
                                          Context.MODE_PRIVATE);

        // The field is set even when preferences or the editor are unavailable, so broadcasts
        // still carry the new status.
        this.status = status;
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the stored status is in place when this method
                // returns and a later getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status name. The filename and playlist id extras are
     * added only when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper to get preferences
     * @return <code>true</code> if last known status is
     *         {@link com.belvito.ostcintasucimp3.PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param contextWrapper to get preferences
     * @return <code>true</code> if last known status is either
     *         {@link com.belvito.ostcintasucimp3.PlaylistStatus#LOADING}
     *         or {@link com.belvito.ostcintasucimp3.PlaylistStatus#EXPANDING}
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as loading here and also as saving in isSaving, so both helpers return
        // true while an expand runs.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @param contextWrapper to get preferences
     * @return <code>true</code> if last known status is either
     *         {@link com.belvito.ostcintasucimp3.PlaylistStatus#SAVING}
     *         or {@link com.belvito.ostcintasucimp3.PlaylistStatus#EXPANDING}
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled by setting the loader's state directly, but not while status
        // is SAVING, so a save in progress is left to finish. A non-null expander that is pending
        // or running is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // IntentService queues intents on one worker thread, so each request finishes before
            // the next one starts.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            86400000L);
                // A missing or empty filename ends the request with ERROR_LOADING before any file
                // is opened.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel wins over every other outcome. Even a playlist that was built is
                // dropped, currentPlaylist stays as it was, and CANCELLED_LOADING replaces FRESH.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = null;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                final String loadedPlaylistId;
                final int filesResId, titlesResId, descriptionsResId, typesResId;
                final String filenameAfterExpanding;
                final boolean saveAfterExpanding;

                // EXPAND works on whatever playlist a previous LOAD or setCurrentPlaylist left in
                // place. With none, it ends with ERROR_EXPANDING.
                loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                loadedPlaylistId = loadedPlaylist.id;
                // These four extras name the string-array resources that hold the file specs,
                // titles, descriptions and track types to add.
                filesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                                                     0);
                titlesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                                                      0);
                descriptionsResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                     0);
                filenameAfterExpanding =
                        intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename that is not the empty string. A null
                // filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filenameAfterExpanding) &&
                        intent.getBooleanExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                               false);

                // Only a cancel received before expansion starts is caught here. One that arrives
                // during addTracks is seen below through the expander's own cancelled state.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                } else {
                    resources = getResources();

                    if (resources != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                   loadedPlaylist.title);

                        if (playlistExpander != null) {
                            final String[] fileSpecs =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] types =
                                    resources.getStringArray(typesResId);

                            // The expander copies title, author, description and info from the
                            // loaded playlist, so they carry over to the rebuilt one.
                            playlistExpander.title = loadedPlaylist.title;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.info = loadedPlaylist.info;
                            expandedPlaylist =
                                    playlistExpander.addTracks(fileSpecs, titles, descriptions, types)
                                            .build();
                        }
                    }
                }

                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expanding.
                    // currentPlaylist is switched to the expanded one just after.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent2.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    // The save runs within this same request, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameAfterExpanding);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. A null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                                  intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as the intent arrives, unlike onHandleIntent. A cancel therefore
        // reaches a load or expand already in progress instead of waiting behind it in the queue.
        if ((intent != null) &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed on to super, which queues it for onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
