/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, which handles
 * one queued intent at a time. onHandleIntent picks a branch by action, records each stage as a
 * PlaylistStatus in private shared preferences and announces results through local broadcasts. The
 * static currentPlaylist is shared by every branch and by the static accessors: a successful load
 * or expand replaces it, and a save writes it out. A cancel intent is caught in onStartCommand on
 * the main thread, which raises flags and cancels the loader or expander that the worker thread
 * checks after each step.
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

public class Audio446455_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names; the extra names use a separate, shorter prefix.
	 */
	private static final String ACTION_BASE = "com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.";
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String EXTRA_BASE = "com.belvito.ostcintasucimp3.PlaylistManager.extra.";
	
	// Broadcast action strings
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	
	// Intent action strings
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	
	// Intent extra strings
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	
	// Shared preferences file and keys
	private static final String PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446455.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives one service instance and is what getCurrentPlaylist returns and what
	 * the expand and save branches read.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread in onHandleIntent.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, so updateStatus must run before them.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	public Audio446455_PlaylistManager() {
		super("Audio446455_PlaylistManager");
	}
	
	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD);
		loadIntent.setClass(context, Audio446455_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null on cancel, failure, missing file, read error or stale data; each case except
	 * cancel and loader failure first records its own status.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		mLoader = new Playlist.PlaylistLoader();
		
		if (mLoader != null) {				
			try {
				long nowMillis = System.currentTimeMillis();
				mLoader.load(this, playlistFile);
				if (mLoader.isCancelled()) return playlist;
				if (mLoader.hasFailed()) return playlist;
				// Age of the loaded data in milliseconds, measured against the time taken just
				// before loading began.
				long mtimeDelta = nowMillis - mLoader.timestamp;
				
				// With a 1-day limit (86400000 ms), data stamped two hours earlier gives a delta
				// of 7200000 and is FRESH. A timestamp later than now gives a negative delta and
				// is treated as STALE.
				if ((maxAgeMillis <= 0) || ((mtimeDelta >= 0) && (mtimeDelta <= maxAgeMillis))) {
					playlist = mLoader.createPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its handler has to come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, so callers in other components can query
	 * progress without a running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_KEY_STATUS)) {
			// valueOf needs the stored name to match a PlaylistStatus constant exactly.
			String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null playlist or filename, or an empty filename, fails at once with ERROR_SAVING and an
	 * error broadcast that carries the filename only if it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if ((playlist == null) || (playlistFile == null) || "".equals(playlistFile)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		mLoader = new Playlist.PlaylistLoader(playlist);
		if (mLoader == null) return;
		
		try {
			// keeps the IOException handler reachable
			if (false) {
				throw (IOException) null;
			}
			mLoader.save(this, playlistFile);
			updateStatus(PlaylistStatus.SAVED);						
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
			mBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}
	
	/**
	 * Updates the field and the stored preference together, so the static is-queries and the
	 * broadcasts agree.
	 */
	private void updateStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		prefsEditor.putString(PREF_KEY_STATUS, status.name());
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		prefsEditor.commit();
	}
	
	/**
	 * Sends the current mStatus as the error kind and adds the filename or playlist id only when
	 * given.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (playlistFile != null) broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));				
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end in a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone. Otherwise a running or pending
		// load is marked CANCELLED so the worker thread stops it.
		if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null)) {
			if (mLoader.isRunning() || mLoader.isPending()) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending())) {
			mExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra a one-day limit applies (1000 × 60 × 60 × 24 = 86400000 ms).
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			
			if ((playlistFile == null) || "".equals(playlistFile)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

			// A cancel that arrived during the load wins over any result, even a playlist that was
			// loaded.
			if (mCancelled || ((mLoader != null) && mLoader.isCancelled()) || ((mExpander != null) && mExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFile, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the shared current playlist before listeners
					// hear about it.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
				mBroadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the shared current playlist; nothing is read from disk
			// here.
			Playlist inPlaylist = currentPlaylist;
			if (inPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = inPlaylist.id;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename with the flag set still leads to
			// savePlaylist, which then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;			
			if (mCancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylist.id);
				return;
			} else if (inPlaylist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// The expander starts from the current playlist's id and title and
					// copies its playback settings.
					mExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
					if (mExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = mExpander;
						// The four resource ids name parallel string arrays of files, titles,
						// descriptions and track types.
						expander.sourceName = inPlaylist.sourceName;
						expander.adjacentSourceName = inPlaylist.adjacentSourceName;
						expander.completionBehavior = inPlaylist.completionBehavior;
						expander.id3TitleFormat = inPlaylist.id3TitleFormat;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if ((mExpander != null) && mExpander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;				
			}
			
			if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the playlist as it was before expansion; the expanded one
				// replaces currentPlaylist just below.
				AudioService.onPlaylistExpanded(inPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs on this same worker thread after the expanded broadcast, so
				// listeners hear EXPANDED first and then SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current when this intent is reached in the queue, which may be the
			// result of an earlier load or expand.
			savePlaylist(currentPlaylist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// All cancel work is done in onStartCommand before the intent is queued, so nothing is
			// left to do here.
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, which is why cancellation goes
		// through flags and the loader and expander objects.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mExpander != null) {
				mExpander.cancel();
			}
			stopSelf();
		}

		// The superclass still queues the intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}	
}
