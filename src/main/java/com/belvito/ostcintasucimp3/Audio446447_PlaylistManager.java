/*
 * Runs playlist work on the IntentService worker thread. Load intents read a playlist file and
 * accept it only if its timestamp is recent enough. Expand intents build a new playlist from the
 * current one plus four parallel string-array resources, and save intents write a playlist to a
 * file. Results go out only as local broadcasts. The static currentPlaylist carries the last
 * loaded or expanded playlist into later expand and save intents, and each status change is
 * persisted so readStatus and the is... helpers can report progress to other components.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belvito.ostcintasucimp3.Playlist.PlaylistExpander;
import com.belvito.ostcintasucimp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446447_PlaylistManager extends IntentService {
    /**
     * Action names and extra names use different prefixes, so receivers must match actions against
     * this prefix but read extras under EXTRABASE.
     */
    private static String ACTIONBASE = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.";
    private static String EXTRABASE = "com.belvito.ostcintasucimp3.PlaylistManager.";
    private static String ACTION_LOAD = ACTIONBASE + "action.LOAD";
    private static String ACTION_EXPAND = ACTIONBASE + "action.EXPAND";
    private static String ACTION_CANCEL = ACTIONBASE + "action.CANCEL";
    private static String ACTION_SAVE = ACTIONBASE + "action.SAVE";
    private static String BROADCAST_PLAYLIST_LOADED = ACTIONBASE + "broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = ACTIONBASE + "broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = ACTIONBASE + "broadcast.PLAYLIST_SAVED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONBASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_ERROR = ACTIONBASE + "broadcast.ERROR";
    private static String EXTRA_FILENAME = EXTRABASE + "extra.FILENAME";
    private static String EXTRA_PLAYLIST_ID = EXTRABASE + "extra.PLAYLIST_ID";
    private static String EXTRA_FILES_RES_ID = EXTRABASE + "extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = EXTRABASE + "extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRABASE + "extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = EXTRABASE + "extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_STATUS = EXTRABASE + "extra.STATUS";
    private static String EXTRA_MAX_AGE_MILLISECS = EXTRABASE + "extra.MAX_AGE_MILLISECS";
    private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRABASE + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only when a load intent lacks the max-age extra; 86400000 ms is 24 hours.
     */
    private static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static String PLAYLIST_MANAGER_PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager";
    private static String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty, and stays reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never cleared, so once a cancel arrives every intent this instance still handles is treated
     * as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio446447_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTIONBASE;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last committed by updateStatus, from any component, and returns UNKNOWN
     * when none has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mgrPrefs = wrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (mgrPrefs != null && mgrPrefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(mgrPrefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio446447_PlaylistManager() {
        super("Audio446447_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every result path sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not abandoned; an active expander
        // is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isPending() || loader.isRunning())
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The worker handles intents one at a time, so a queued cancel would wait behind the
            // load it targets; acting here on the main thread reaches the running loader or
            // expander at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The result counts only if no cancel flag is set and neither the loader nor
					// an expander from an earlier expand reports cancellation.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success, so a failed or
                                // stale load keeps the previous one.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(Audio446447_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(Audio446447_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
						}
						else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reports a cancelled load through the general error broadcast with the
						// filename attached.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so the parent used for the id, metadata and
                // tracks stays the same through the expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
					final String parentPlaylistId = loadedPlaylist.id;
                    // Each of the four ids must name a string array resource; a missing extra
                    // yields 0, which getStringArray rejects with an exception.
                    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null one passes this test, and if the
                    // flag is set savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel this
                            // expansion from another thread.
                            expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] fileList = resources.getStringArray(fileListResId);
                                String[] titleList = resources.getStringArray(titleListResId);
                                String[] descList = resources.getStringArray(descListResId);
                                String[] typeList = resources.getStringArray(typeListResId);
                                expander.title = loadedPlaylist.title;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.description = loadedPlaylist.description;
                                expander.category = loadedPlaylist.category;
                                // The four arrays are passed to addTracks together, and build
                                // yields the playlist that replaces the current one.
                                expandedPlaylist = expander.addTracks(fileList, titleList, descList, typeList).
                                        build();
                            }
                        }
                    }
                    // If the expander was cancelled meanwhile, the result is discarded and
                    // CANCELLED_EXPANDING reported against the parent id.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // Receives the parent playlist, before currentPlaylist is switched to
                            // the expanded one.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving follows the expanded broadcast, moving status from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (shouldSave)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, parentPlaylistId);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh. Example: timestamp 1000 and now 5000 give
     * age 4000, accepted for max age 86400000; with max age 0 any age is accepted, while a
     * timestamp after now gives a negative age that counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new PlaylistLoader();
		if (loader != null) {
	        try {
	            // Taken before the load so the time spent reading does not add to the playlist's
	            // age.
	            long whenLastUpdatedMillisecs = System.currentTimeMillis();
	            loader.load(this, filename);
	            // A load that is cancelled or fails without an exception returns null without
	            // changing the status.
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	                long ageMillisecs = whenLastUpdatedMillisecs -
	                		loader.timestamp;
	                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0
	                		&& ageMillisecs <= maxAgeMillisecs)) {
	                    loadedPlaylist = loader.createPlaylist(this);
	                    updateStatus(PlaylistStatus.FRESH);
	                    // Called only for a fresh playlist, after the status is already FRESH.
	                    AudioService.onPlaylistLoaded(loadedPlaylist);
	                }
	                else {
	                    loadedPlaylist = null;
	                    updateStatus(PlaylistStatus.STALE);
	                }
	            }
	        }
	        catch (FileNotFoundException e) {
	            updateStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
	 	}
        return loadedPlaylist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED with the filename on success; invalid input or a write error falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field; the SAVING status keeps onDestroy from
            // cancelling this one.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returns early so the error handling below runs only for invalid input or a
                // failed write.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first so broadcasts on this thread read the new value, then persists it for
     * readStatus.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences mgrPrefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (mgrPrefs != null) {
            SharedPreferences.Editor editor = mgrPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name());
                // Commit writes synchronously, so a readStatus from another component right
                // afterwards sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, letting one receiver tell loading,
     * expanding and saving failures apart; filename and playlist id are added only when given.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
