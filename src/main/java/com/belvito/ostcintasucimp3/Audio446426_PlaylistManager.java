/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager. Every step writes a PlaylistStatus
 * both to a field and to SharedPreferences under "STATUS", so the static helpers can query
 * progress from other components without a service instance. The static currentPlaylist carries
 * state between requests: a successful load or expand sets it, and expand and save read it, so
 * expand needs an earlier load or setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand, which runs on the main thread while onHandleIntent may still be busy, and the
 * volatile fields let both threads see the change.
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

public class Audio446426_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus, read by broadcastError and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can cancel the work that
     * is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance within the process.
     */
    private static Playlist currentPlaylist;

    public Audio446426_PlaylistManager()
    {
        super("Audio446426_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist checks age only when the
     * limit is positive; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String mFilename)
    {
        Intent loadIntent;
        loadIntent = new Intent(ACTION_LOAD, null,context,Audio446426_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, mFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    /**
     * Returns a playlist only on the FRESH path. Cancelled or failed loads return null without
     * touching the status, so it stays as the caller left it (LOADING).
     */
    private Playlist loadPlaylist(String str, long l) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null == loader) {
            return null;
        }
        try {
        // The start time is taken before loading, so age is measured against when the request
        // began.
        long l2 = System.currentTimeMillis();
        loader.load(this, str);
        if (loader.isCancelled()) {
            return null;
        }
        if (loader.hasFailed()) {
            return null;
        }
        // Example: start 1,000,000, loader.timestamp 900,000 gives age 100,000, which is fresh
        // under the one-day default; a timestamp of 1,100,000 gives -100,000, which is stale.
        long l3 = l2 - loader.timestamp;
        // with a positive maximum age, a playlist that is too old or dated in the future is stale
        if (l > 0 && (l3 < 0 || l3 > l)) {
            setStatus(PlaylistStatus.STALE);
            return null;
        }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller publishes the playlist as currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);

        return playlist;
    }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because Java rejects a catch for a
            // subclass placed after its superclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    // Reached only through an exception.
    return playlist;
}
    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf rejects strings that are not constant
     * names; the shown code stores only status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * where the filename may be null.
     */
    private void savePlaylist(Playlist playlist, String str)
    {
        if ((null == playlist) || (null == str) || ("".equals(str)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any earlier loader, and onDestroy leaves it alone while the status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (null == this.loader)
        {
            return;
        }
        try
        {
            this.loader.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, str);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }
    /**
     * commit writes synchronously, unlike apply, so a readStatus right after this call sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs;
        this.status = status;
        prefs = getSharedPreferences("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		prefsEditor = prefs.edit();
		if (null == prefsEditor) {
			return;
		}
            prefsEditor.putString("STATUS", status.name());
            prefsEditor.commit();
    }
    /**
     * Carries the current status, so receivers can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String str, String str2) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_STATUS, status.name());
        if (null != str) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (null != str2) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
            broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers report the last stored status, which can be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper ctxtWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(ctxtWrapper);
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper) {
        PlaylistStatus pstatus = readStatus(ctxtWrapper);
        return (PlaylistStatus.LOADING == pstatus) ||
                (PlaylistStatus.EXPANDING == pstatus);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
        PlaylistStatus pstatus = readStatus(ctxtWrapper);
        return (PlaylistStatus.SAVING == pstatus) ||
                (PlaylistStatus.EXPANDING == pstatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loader cancellation is skipped during SAVING so that a save in progress is not cut short.
     */
    @Override
    public void onDestroy() {
        PlaylistStatus status = this.status;
        if (PlaylistStatus.SAVING != status) {
            if (null != this.loader) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != this.expander) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
                    String action;
                    if (null == intent) return;
                    action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                    // Stored before the filename is validated, so isLoadingOrExpanding is already
                    // true while the load runs.
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The default is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
                    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel may arrive through the flag or through the loader or expander state,
                // and all three end as CANCELLED_LOADING.
                if (this.cancelled || ((null != this.loader) && this.loader.isCancelled()) ||
                        ((null != this.expander) && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader was cancelled or failed.
                if (null == playlist) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent2);
                    return;
                }
                if (null == playlist) return;
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast, so a receiver calling getCurrentPlaylist sees
                // the new playlist.
                Audio446426_PlaylistManager.currentPlaylist = playlist;
                intent3.putExtra(EXTRA_FILENAME, filename);
                intent3.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(intent3);
            } else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                Playlist _playlist = Audio446426_PlaylistManager.currentPlaylist;
                if (null == _playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                        return;
                    }
                String _plId = _playlist.id;
                    // Each resource id falls back to 0 when its extra is absent, so a caller must
                    // supply all four.
                    int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int arrayResId2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int arrayResId3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int arrayResId4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist = ("".equals(filename2)) ?
                        false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist2 = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The expander starts from the current playlist's id, title and metadata,
                        // and the four arrays go to addTracks in that order.
                        this.expander = new Playlist.PlaylistExpander(_playlist.id, _playlist.title);
                        if (null != this.expander) {
                            String[] files = resources.getStringArray(arrayResId);
                            String[] titles = resources.getStringArray(arrayResId2);
                            String[] descriptions = resources.getStringArray(arrayResId3);
                            String[] trackTypes = resources.getStringArray(arrayResId4);
                            this.expander.title = _playlist.title;
                            this.expander.author = _playlist.author;
                            this.expander.description = _playlist.description;
                            this.expander.artwork = _playlist.artwork;
                            playlist2 = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand that arrived during expansion.
                if ((null != this.expander) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, _plId);
                        return;
                }
                if (null == playlist2) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, _plId);
                        return;
                }
                // AudioService gets the pre-expansion playlist; currentPlaylist is then replaced
                // by the expanded one before the broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(_playlist);
                if (null == playlist2) return;
                    Intent intent4 = new Intent();
                    intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent4.addCategory("android.intent.category.DEFAULT");
                Audio446426_PlaylistManager.currentPlaylist = playlist2;
                intent4.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                this.broadcastManager.sendBroadcast(intent4);
                // Runs after the expanded broadcast, moving the status on to SAVING and then SAVED
                // or ERROR_SAVING.
                if (savePlaylist) savePlaylist(playlist2, filename2);
            } else if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds, which may be null and then gives
                // ERROR_SAVING.
                savePlaylist(
                        Audio446426_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread, so a cancel reaches work already running on the worker thread. The
     * intent is still passed to super, which queues it, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if ((null != intent) && ACTION_CANCEL
                .equals(intent.getAction())) {
            Audio446426_PlaylistManager.this.cancelled = true;
            if (null != this.loader) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, id);
    }
    /**
     * broadcastError builds its action from the same prefix.
     */
    private static final String
        ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.",
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX.
     */
    private static final String 
        EXTRA_PREFIX = "com.belvito.ostcintasucimp3.PlaylistManager.",
        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
}
