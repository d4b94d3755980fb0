/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, reporting each
 * outcome as a local broadcast and recording progress in both a field and SharedPreferences so
 * that static helpers in other components can query it. A load leaves its result in the static
 * lastPlaylist, which a later expand reads and replaces, and which a plain save writes out, so
 * expand and save depend on an earlier successful load. Cancel intents are caught in
 * onStartCommand, before queueing, so they can flag work already running on the worker thread.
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

public class Audio446427_PlaylistManager extends IntentService {
    public Audio446427_PlaylistManager() {
        super("Audio446427_PlaylistManager");
    }

    //Broadcast actions
    static public String getPrefix() {return ("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.");}

    /**
     * Action and broadcast names share the getPrefix() prefix, while the extra keys below use
     * their own separate literal prefix.
     */
    static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static String ACTION_LOAD = getPrefix() + "action.LOAD";
    static String ACTION_SAVE = getPrefix() + "action.SAVE";

    static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    //Extras
    static public final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static
    public final String EXTRA_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446427.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Mirrored to preferences by setStatus; broadcastError and the NOT_LOADED broadcast copy its
     * current name into EXTRA_STATUS, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and links a load to a later expand or save.
     */
    private static Playlist lastPlaylist;
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike the one-day
     * default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio446427_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    /**
     * Reads the persisted status rather than the field, so callers without a service instance see
     * the last state written by setStatus, or UNKNOWN if nothing was stored yet.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    static Playlist getLastPlaylist() {
        return (lastPlaylist);
    }

    static boolean isExpanding(android.content.ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Loads the file with a new loader, stored in the field so a cancel can reach it, and returns
     * a playlist only if loading succeeded and the data is fresh enough; otherwise it returns
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age check does not include the time the load itself
                // takes.
                long timeBefore = System.currentTimeMillis();

                if (loader != null) {
                    loader.load(this, filename);
                }

                // In this branch no status is written, so the status set by the caller (LOADING)
                // stays in place.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    // Age is measured from the moment the load started
                    long playlistAge = timeBefore - loader.timestamp;

                    // Example: loader.timestamp 10,000 and timeBefore 70,000 give an age of
                    // 60,000, which passes the one-day default of 86,400,000; a negative age
                    // passes only when maxAgeMilliseconds is 0 or less.
                    if ((maxAgeMilliseconds <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMilliseconds))) {
                        if (loader != null) {
                            playlist = loader.createPlaylist(this);
                        }

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not built, so the caller treats it like a failed
                        // load and sends PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running loader is left alone while SAVING because savePlaylist reuses the loader field for
     * writing.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService hands intents to this method one at a time on its worker thread, so a load,
     * expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 1000 × 60 × 60 × 24 = 86,400,000 ms, applied only when the intent
                // lacks the extra.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (1000) * (long) (60) * (long) (60) * (long) (24));
                Playlist playlist = null;

                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // A cancel can arrive through the shared flag, the loader, or an expander left
                    // from an earlier expand in this same instance; any of them turns the result
                    // into CANCELLED_LOADING.
                    if (!(cancelled) && ((loader == null) || (!(loader.isCancelled()))) && ((expander == null) || (!(expander.isCancelled())))) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that reacts by calling
                            // getLastPlaylist sees the new playlist.
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to load
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding works on whatever the last load or expand left here; with nothing
                // there, the outer else reports ERROR_EXPANDING with neither a filename nor an ID.
                final Playlist unexpandedPlaylist = lastPlaylist;

                if (unexpandedPlaylist != null) {
                    final String guid = unexpandedPlaylist.id;
                    // The four resource IDs default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID it cannot resolve, so callers need to
                    // supply all four.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here, so the save is still tried and
                    // then rejected in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // The expander keeps the original playlist's ID, title and
                                // metadata and adds the tracks from the four parallel arrays.
                                expander.author = unexpandedPlaylist.author;
                                expander.info = unexpandedPlaylist.info;
                                expander.description = unexpandedPlaylist.description;
                                expander.artwork = unexpandedPlaylist.artwork;

                                playlist = expander.addTracks(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any built result, so no EXPANDED
                    // broadcast or save follows it.
                    if (((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, guid);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the unexpanded playlist, while lastPlaylist and
                        // the broadcast move to the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, guid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; writing it here also covers a save that
                // fails its argument checks at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can flag a job that is in
     * progress; the cancel intent is still passed on and reaches the empty branch in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels any pending loader or
            // expander.
            stopSelf();
        }

        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Writes the playlist through a loader built around it; only a successful write returns early,
     * so a null playlist, a missing filename or an IOException all end in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel arriving during the save targets this writer rather
            // than an earlier loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory field is set first so broadcasts sent right after this call carry the new
        // status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends a BROADCAST_ERROR holding the current status; the filename and playlist ID are
     * attached only when they are non-null, so receivers have to allow for either being missing.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
