/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE action intents, and reports each outcome through local broadcasts. Every handler first
 * records a PlaylistStatus in shared preferences, where other components read it through
 * readStatus and the is... helpers. The work is delegated to a Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander kept in volatile fields, so that a CANCEL intent arriving on the main
 * thread can flag them mid-run. The loaded or expanded playlist is kept in a static field that
 * outlives the service instance and is the input for EXPAND and SAVE.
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

public class Audio446423_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives between service runs. It is assigned only when a loaded or expanded
     * broadcast is sent, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These worker fields and the cancelled flag are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader worker;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status. It feeds the STATUS extra of broadcasts and tells
     * onDestroy whether a save is under way.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio446423_PlaylistManager() {
        super("Audio446423_PlaylistManager");
    }

    /**
     * Shared prefix of the action and broadcast names used below. The extra keys use a different
     * prefix.
     */
    public static String getNamePrefix() {
        return "com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the running handler. The CANCEL intent is still queued, but onHandleIntent
     * has no branch for it. cancelled is never reset, so any LOAD or EXPAND handled later by this
     * instance reports as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.worker != null) {
                    this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is left alone while status is SAVING, so an in-progress save is not marked
     * cancelled. A running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.worker != null) {
                if (this.worker.isRunning() || this.worker.isPending()) {
                    this.worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread. The status is persisted before the
     * extras are read, so readStatus reflects the work while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age defaults to 24 * 60 * 60 * 1000 = 86,400,000
                // ms, one day.
                long maxAge = intent.getLongExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                handleActionLoad(filename, maxAge);
            } else if ("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                int filesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                // An empty filename forces saveAfterExpanding off. A null filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                handleActionExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAfterExpanding, filename);
            } else if ("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                handleActionSave(filename);
            }
        }
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent it = new Intent("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.action.LOAD", null, context, Audio446423_PlaylistManager.class);
        it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
        it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return it;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work from any
     * component even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus flag = Audio446423_PlaylistManager.readStatus(wrapper);
        return flag == PlaylistStatus.LOADING || flag == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus flag = Audio446423_PlaylistManager.readStatus(wrapper);
        return flag == PlaylistStatus.SAVING || flag == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio446423_PlaylistManager.readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Stored values come only from setStatus via name(),
     * so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String valueName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(valueName);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Audio446423_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio446423_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the new status is stored before the handler moves on to
     * the next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell the causes apart, for example CANCELLED_LOADING from
     * ERROR_LOADING. Filename and id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent it = new Intent();
        it.setAction("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.broadcast.ERROR");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(it);
    }

    /**
     * A null or empty filename goes straight to ERROR_LOADING. Otherwise, if the service flag, the
     * loader or the expander is cancelled, the result is CANCELLED_LOADING even when a playlist
     * was built. A null playlist yields a NOT_LOADED broadcast whose status was set in
     * loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader reported
     * failure.
     */
    private void handleActionLoad(String filename, long maxAge) {
        if (filename != null && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAge);
            if (!this.cancelled) {
                if (this.worker == null || !this.worker.isCancelled()) {
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                        return;
                    }
                }
            }
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
    }

    /**
     * now is captured before load, so time spent reading the file does not add to the age.
     * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds maxAge
     * and the status becomes STALE. A timestamp later than now gives a negative age, which is also
     * STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.worker = new Playlist.PlaylistLoader();
        if (this.worker != null) {
            try {
                long now = System.currentTimeMillis();
                this.worker.load(this, filename);
                if (!this.worker.isCancelled() && !this.worker.hasFailed()) {
                    long age = now - this.worker.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.worker.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the static currentPlaylist is replaced,
                        // which happens in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Publishing the playlist to the static field happens here. It therefore only happens when the
     * load was not cancelled.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent it = new Intent();
            it.setAction("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            Audio446423_PlaylistManager.currentPlaylist = playlist;
            it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
            it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(it);
        }
    }

    /**
     * The STATUS extra carries the reason the load produced no playlist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent it = new Intent();
        it.setAction("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", this.status.name());
        it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(it);
    }

    /**
     * Handle action Expand in the provided background thread with the provided parameters.
     */
    private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding, String filename) {
        // A local copy of the static playlist keeps one source for the id, the seeded state and
        // the error reports, even if setCurrentPlaylist runs meanwhile.
        Playlist currentPlaylist = Audio446423_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        String playlistId = currentPlaylist.id;
        Playlist playlist = null;

        // The cancelled flag is checked only before expansion starts. A cancel during
        // addTracks/build is seen afterwards through expander.isCancelled().
        if (!this.cancelled) {
            Resources res = this.getResources();
            if (res != null) {
                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (this.expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Copying cursor, shuffle, repeat and sort order makes the expanded playlist
                    // keep the current playback state.
                    this.expander.cursor = currentPlaylist.cursor;
                    this.expander.shuffleMode = currentPlaylist.shuffleMode;
                    this.expander.repeatMode = currentPlaylist.repeatMode;
                    this.expander.sortOrder = currentPlaylist.sortOrder;
                    playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        } else {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, currentPlaylist.id);
            return;
        }

        if (this.expander == null || !this.expander.isCancelled()) {
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion.
                // broadcastPlaylistExpanded then swaps in the new one.
                AudioService.onPlaylistExpanded(currentPlaylist);
                broadcastPlaylistExpanded(playlist);
                // When saving follows, the status moves EXPANDED, then SAVING, then SAVED or
                // ERROR_SAVING. Since status is SAVING during the write, onDestroy leaves the
                // loader alone.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, filename);
                }
            } else {
                // Reached when Resources was null or the builder returned no playlist.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        } else {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
        }
    }

    /**
     * Replaces the static currentPlaylist, so a later EXPAND or SAVE works on the expanded list.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent it = new Intent();
            it.setAction("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            Audio446423_PlaylistManager.currentPlaylist = playlist;
            it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(it);
        }
    }

    /**
     * Handle action Save in the provided background thread with the provided parameters.
     */
    private void handleActionSave(String filename) {
        // Saves whatever playlist is current when the intent is handled. The SAVE intent carries
        // only a filename.
        Playlist currentPlaylist = Audio446423_PlaylistManager.currentPlaylist;
        savePlaylist(currentPlaylist, filename);
    }

    /**
     * Failure comes from a null playlist, a null or empty filename, or an IOException from save.
     * Any of these ends in ERROR_SAVING and an error broadcast. SAVING is set again here because
     * the expand-then-save path arrives with status EXPANDED. The worker field is reused for the
     * saving loader, which onDestroy skips while the status is SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        boolean ok = true;

        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            ok = false;
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.worker = new Playlist.PlaylistLoader(currentPlaylist);
        }

        if (ok && this.worker != null) {
            try {
                this.worker.save(this, filename);
                // SAVED is persisted before the PLAYLIST_SAVED broadcast, so a receiver calling
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent it = new Intent();
                it.setAction("com.belvito.ostcintasucimp3.Audio446423.PlaylistManager.broadcast.PLAYLIST_SAVED");
                it.addCategory(Intent.CATEGORY_DEFAULT);
                it.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(it);
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }

        if (!ok) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
}
