/*
 * Runs playlist loading, saving and expanding on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Each step also writes a status name to
 * private shared preferences, so other components can check progress through the static query
 * helpers. A load reads a file with Playlist.PlaylistLoader, checks its age, keeps the result in
 * the static loadedPlaylist and tells AudioService. An expand adds tracks from string-array
 * resources to that playlist with Playlist.PlaylistExpander and may then save it. Cancel requests
 * arrive on the main thread and set volatile fields that the worker checks between steps.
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

public class Audio446443_PlaylistManager extends IntentService {
    /**
     * Intent actions and broadcast actions share this prefix, while extras use the separate
     * EXTRA_PREFIX, so a receiver must read extras with the EXTRA_ keys.
     */
    private static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446443.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.belvito.ostcintasucimp3.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.belvito.ostcintasucimp3.Audio446443.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus; it is written on the worker thread
     * and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, so any later load result or expand request handled
     * by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the current loader or expander so the main thread can cancel work that the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives this service instance and is shared with the static getter
     * and setter; an expand or a save works on whatever the last load or expand stored here.
     */
    private static Playlist loadedPlaylist;

    public Audio446443_PlaylistManager() {
        super("Audio446443_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING also counts as loading, so callers see the whole load-then-expand sequence as one
     * busy period.
     */
    static boolean isLoading(final ContextWrapper wrapper) {
        final PlaylistStatus st = readStatus(wrapper);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus st = readStatus(wrapper);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * would fall back to the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio446443_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored values come from setStatus as enum
     * names, so valueOf can map them back. The value persists in preferences, so it reports the
     * last written status even after this service has stopped.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFERENCE_KEY_STATUS)) {
                st = PlaylistStatus.valueOf(sp.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return st;
    }

    static void setLoadedPlaylist(final Playlist p) {
        loadedPlaylist = p;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService hands intents over one at a time in arrival order, so a load queued before
        // an expand has stored loadedPlaylist before the expand reads it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written before the extras are checked, so isLoading reports true right
                // away.
                setStatus(PlaylistStatus.LOADING);
                final String _filename = intent.getStringExtra(EXTRA_FILENAME);
                final long _maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name never reaches the loader and ends as ERROR_LOADING.
                if (_filename != null && !"".equals(_filename)) {
                    final Playlist p = loadPlaylist(_filename, _maxAge);
                    // Cancellation is checked only after the load returns, and a cancel flagged on
                    // the service, the loader or the last expander each discard the result.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Audio446443_PlaylistManager.setLoadedPlaylist(p);
                                final Intent finishedIntent = new Intent();
                                finishedIntent.setAction(PLAYLIST_LOADED);
                                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                finishedIntent.putExtra(EXTRA_FILENAME, _filename);
                                finishedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(finishedIntent);
                            }
                        } else {
                            final Intent finishedIntent = new Intent();
                            finishedIntent.setAction(PLAYLIST_NOT_LOADED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            finishedIntent.putExtra(EXTRA_STATUS, status.name());
                            finishedIntent.putExtra(EXTRA_FILENAME, _filename);
                            broadcastManager.sendBroadcast(finishedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(_filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(_filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared static playlist; a null playlist or missing file name makes
                // savePlaylist report ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once into a local, so the rest of this request works on
                // one playlist even if another caller replaces it.
                final Playlist source = loadedPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    // Each id must name a string-array resource; 0 is used when the caller omitted
                    // the extra.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty file name and the flag. A null name passes
                    // this test but then fails inside savePlaylist with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist p;
                    // Unlike a load, an expand checks the cancel flag before any work and returns
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander starts from the source playlist's four lists;
                                // addTracks receives the four resource arrays and build returns
                                // the resulting playlist.
                                expander.fileList = source.fileList;
                                expander.titleList = source.titleList;
                                expander.descriptionList = source.descriptionList;
                                expander.typeList = source.typeList;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    } else {
                        p = null;
                    }
                    // A cancel from the main thread during addTracks or build takes precedence
                    // over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion source, before the static field
                        // is replaced with the expanded playlist below.
                        AudioService.onPlaylistExpanded(source);
                        if (p != null) {
                            final Intent finishedIntent = new Intent();
                            finishedIntent.setAction(PLAYLIST_EXPANDED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio446443_PlaylistManager.setLoadedPlaylist(p);
                            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(finishedIntent);
                        }
                        // A follow-up save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final stored status in that case.
                        if (saveAfter) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a file name nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is left alone while a save is in progress, so the save can finish; a
        // running expander is cancelled in every case.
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

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches work the worker thread is doing now. The intent is still passed to super,
            // and when it is dequeued onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The clock is read before the load, and the age is measured against the loader's timestamp.
     * With the one-day default, a timestamp two hours old gives age 7200000, which is FRESH; one
     * two days old gives 172800000, which is STALE and returns null. A timestamp in the future
     * gives a negative age, which is rejected unless maxAgeMillis is at most 0. A cancelled or
     * failed load leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(Audio446443_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = (now - loader.timestamp);
                    // a non-positive maximum age accepts any playlist
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        p = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * The new loader replaces the field, so a cancel or onDestroy now refers to the save. On
     * success the method returns early; invalid input or an IOException falls through to a single
     * error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent finishedIntent = new Intent();
                finishedIntent.setAction(PLAYLIST_SAVED);
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                finishedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(finishedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus called from another component right after sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status, so callers call setStatus first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
