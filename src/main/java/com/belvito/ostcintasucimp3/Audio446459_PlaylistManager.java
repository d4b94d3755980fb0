/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome by local broadcast. onHandleIntent chooses the work from the action:
 * LOAD reads a file through Playlist.PlaylistLoader and publishes the result in the static
 * loadedPlaylist. EXPAND rebuilds that loaded playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes loadedPlaylist to a file. Each state change goes
 * through setStatus, which keeps it in a field and in shared preferences, so the static helpers
 * can read it from any context. CANCEL is acted on in onStartCommand, on the main thread, so it
 * can flag a loader or expander that is already running.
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

/**
 * An {@link android.app.IntentService IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio446459_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by setLoadedPlaylist and getLoadedPlaylist; EXPAND and SAVE both
	 * work on whatever is held here, so one of those two actions fails if nothing was loaded or
	 * set first.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL request, and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio446459_PlaylistManager() {
		super("Audio446459_PlaylistManager");
	}

	/**
	 * The explicit max age of 0 turns the age check off, so the 24-hour default in onHandleIntent
	 * applies only to LOAD intents without that extra.
	 */
	static Intent createLoadIntent(final Context pContext, final String pFilename) {
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.LOAD", null, pContext, Audio446459_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", pFilename);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //a max age of 0 skips the age check
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, is stale, or throws. The cancel and
	 * failure paths leave the status at LOADING and let onHandleIntent report them.
	 */
	private Playlist loadPlaylist(String pFilename, long pMaxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus resultStatus;
			try {
				long start = System.currentTimeMillis();
				loader.load(this, pFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// With a max age of 86,400,000 and a timestamp 90,000,000 ms before start, age
				// exceeds the limit and the result is STALE. A negative age, from a timestamp
				// later than start, is stale too.
				long age = start - loader.timestamp;
				if (pMaxAgeMillis > 0l && (age < 0l || age > pMaxAgeMillis)) {
					//playlist file is too old
					resultStatus = PlaylistStatus.STALE;
					setStatus(resultStatus);
					return null;
				}
				playlist = loader.createPlaylist(this);
				resultStatus = PlaylistStatus.FRESH;
				setStatus(resultStatus);
				// AudioService hears of the new playlist before onHandleIntent stores it in
				// loadedPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				resultStatus = PlaylistStatus.NOT_FOUND;
				setStatus(resultStatus);
			} catch (IOException e) {
				e.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(resultStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. setStatus is the only writer and stores enum names,
	 * so valueOf gets back a name it knows.
	 */
	static PlaylistStatus readStatus(final ContextWrapper pContextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		SharedPreferences preferences = pContextWrapper.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
		}
		return status;
	}

	/**
	 * Action and broadcast strings start with this prefix. Extras use a shorter prefix without the
	 * Audio446459 part.
	 */
	public static String getActionPrefix() {
		return "com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist pPlaylist) {
		loadedPlaylist = pPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all leave saved false, so each
	 * ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
		boolean saved = false;
		if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the saving loader in the field lets onDestroy see it, where the SAVING
			// status keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(pPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, pFilename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", pFilename);
				localBroadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences preferences = getSharedPreferences("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", pStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because the broadcast carries the status name that tells
	 * receivers which kind of error happened.
	 */
	private void broadcastError(final String pFilename, final String pPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
		if (pFilename != null) {
			broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", pFilename);
		}
		if (pPlaylistId != null) {
			broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", pPlaylistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper pContextWrapper) {
		return readStatus(pContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper pContextWrapper) {
		PlaylistStatus status = readStatus(pContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper pContextWrapper) {
		PlaylistStatus status = readStatus(pContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast relies on this being set, and onCreate runs before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not cancelled; a
		// running expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			//we don't want to do this when saving
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					//loading or waiting
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				//working or waiting:
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
			// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked first, so a playlist that did load is still reported as
			// cancelled. The expander check also catches an expander left cancelled by an earlier
			// EXPAND in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					//broadcast that playlist was loaded:
					Intent broadcast = new Intent();
					broadcast.setAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so a receiver calling
					// getLoadedPlaylist gets the new playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist unexpandedPlaylist = loadedPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String unexpandedId = unexpandedPlaylist.id;
			// All four ids default to 0, so callers must supply each of them.
			int filesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename passes this test, but
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the old id and title, copies the remaining
					// metadata, then adds tracks from four parallel arrays.
					expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = unexpandedPlaylist.description;
						expander.artwork = unexpandedPlaylist.artwork;
						expander.author = unexpandedPlaylist.author;
						expander.source = unexpandedPlaylist.source;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// An expander cancelled during the build is reported as cancelled even if build
			// returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the unexpanded playlist, before loadedPlaylist is replaced.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);

				//broadcast that playlist was expanded:
				Intent broadcast = new Intent();
				broadcast.setAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				broadcast.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);

				// Saving follows the EXPANDED broadcast and moves the status on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedId);
			}
		} else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
		} else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.CANCEL".equals(action)) {
			//handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before super queues the intent, so it reaches the
			// current work. The CANCEL intent is still queued, and onHandleIntent ignores it.
			if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.CANCEL".equals(action)) {
				//stop whatever is loading:
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
