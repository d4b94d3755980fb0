/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, chosen by the
 * action string of each intent, and that cancels that work on request. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through readStatus and the static isX helpers. Results go back to clients as
 * local broadcasts whose actions all start with getActionPrefix() and carry the filename, the
 * playlist id or the status name as extras. The current playlist lives in a static field shared by
 * all instances; expand and save work on that field, so a load or setLoadedPlaylist must come
 * first. Cancel is handled in onStartCommand on the main thread, by setting flags the worker
 * checks between steps.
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

public class Audio446464_PlaylistManager extends IntentService {
    // Name of the preferences that hold the status
    private static final String PLAYLIST_MANAGER = "com.belvito.ostcintasucimp3.Audio446464.PlaylistManager";

    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both by incoming request intents and by the outgoing broadcasts; they use a
     * different prefix from the action strings above.
     */
    private static final String EXTRA_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * ACTION_LOAD falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";

    // Default maximum age of a saved playlist in milliseconds (24 hours)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Key inside the PLAYLIST_MANAGER preferences. The value is PlaylistStatus.name() and is read
     * back with valueOf, so renaming an enum constant makes a stored old name throw
     * IllegalArgumentException in readStatus.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Every broadcast action begins with this prefix, so a receiver can match any of them with
     * getActionPrefix().
     */
    private static final String BROADCAST_ACTION_PREFIX = PLAYLIST_MANAGER + ".";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; cancelling works only on the object stored
     * here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Communication with client thread
    private android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * Static, so a playlist loaded by one service instance is still there for a later expand or
     * save request after the service has stopped and been recreated.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a cancel intent; the load path checks it after loadPlaylist returns, and the
     * expand path checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN and mirrors the value setStatus writes to preferences; broadcasts read
     * this field rather than preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio446464_PlaylistManager() {
        super("Audio446464_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist with the
     * given filename, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio446464_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check, so a saved playlist of any age is accepted; without
        // this extra the 24-hour default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null with the status left as STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING when the loader was cancelled or failed. The loader is stored in the field
     * first so a cancel arriving meanwhile can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // Taken before load, so time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }
            long age = now - playlistLoader.timestamp;
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge and the result is STALE; a timestamp in the future gives a negative
            // age and is also STALE.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fileNotFoundException) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static and based on preferences rather than the instance field, so any component with a
     * Context can read the last committed status without a running service; a missing key gives
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, (PlaylistStatus.UNKNOWN.name())));
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return BROADCAST_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE then work on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early, after the SAVED broadcast
     * that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcasts read the new status. commit() writes synchronously,
     * so readStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read preferences, so they report the status last committed by setStatus, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this instance, and IntentService runs onCreate before any
        // intent reaches onHandleIntent.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is running, so a save already in progress is
        // left to finish; the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Cancel in-progress loading
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel in-progress expanding
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Requests without the extra get the 24-hour default; createLoadIntent always sends 0,
            // which accepts any age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence even over a playlist that loaded successfully; the
            // expander check can also see an expander left over from an earlier expand in the same
            // instance.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a failed
            // load apart.
            if (playlist == null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(localIntent);
                return;
            }

            if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static is set before sending, so a receiver that calls getLoadedPlaylist
                // sees the new playlist.
                loadedPlaylist = playlist;
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcaster.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            Playlist playlist = null;
            // This local copy shadows the static, so the whole expansion works on one snapshot
            // even if setLoadedPlaylist replaces it meanwhile.
            Playlist loadedPlaylist = Audio446464_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist != null) {
                playlistId = loadedPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so saving may still be requested;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // The do-while(false) lets each check break to the shared result handling below
                // with playlist still null, which ends as ERROR_EXPANDING.
                do {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    if (loadedPlaylist == null) {
                        break;
                    }
                    Resources resources = getResources();
                    if (resources == null) {
                        break;
                    }
                    // Stored in the field so cancel and onDestroy can stop it; metadata is copied
                    // from the loaded playlist, and tracks come from four parallel string arrays
                    // looked up by resource id.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (playlistExpander == null) {
                        break;
                    }
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.description = loadedPlaylist.description;
                    playlistExpander.artwork = loadedPlaylist.artwork;
                    playlistExpander.author = loadedPlaylist.author;
                    playlistExpander.info = loadedPlaylist.info;
                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                } while (false);
                // Checked before the result, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the static is
                    // switched to the expanded one just after.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio446464_PlaylistManager.loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(localIntent);
                    }
                    // When saving follows, the final stored status becomes SAVED or ERROR_SAVING
                    // rather than EXPANDED.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((ACTION_SAVE.equals(action))) {
            // Set here so isSavingOrExpanding is true before savePlaylist runs; savePlaylist sets
            // SAVING again after its checks pass.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist loadedPlaylist = Audio446464_PlaylistManager.loadedPlaylist;
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancel reaches a
        // worker that is still busy; the intent is still passed to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // Cancel in-progress loading
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                // Cancel in-progress expanding
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
