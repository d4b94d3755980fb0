/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one intent at a
 * time. Each step ends in a local broadcast, and each status change is also written to shared
 * preferences so that other components can poll it through readStatus and its helpers. The working
 * playlist sits in a static field shared by every instance, so EXPAND and SAVE act on whatever
 * LOAD, an earlier EXPAND or setCurrentPlaylist left there. CANCEL is caught in onStartCommand on
 * the main thread, which marks the running loader or expander and stops the service; the worker
 * checks for that after loading and after expanding.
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

public class Audio446437_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus keeps the preference copy in step with it.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist and
	 * setCurrentPlaylist read and write.
	 */
	private static Playlist mCurrentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread change the state of a
	 * loader or expander that the worker may be running.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	/**
	 * Set by CANCEL and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean mCancelled;
	

	public Audio446437_PlaylistManager() {
		super("Audio446437_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left uncancelled;
		// the expander is cancelled in every status.
		if (mStatus != PlaylistStatus.SAVING) {
			if (mLoader != null) {
				if (mLoader.isPending() || mLoader.isRunning()) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (mExpander != null) {
			if (mExpander.isPending() || mExpander.isRunning()) {
				mExpander.cancel();
			}
		} 
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is one day (1000 * 60 * 60 * 24 = 86,400,000
				// ms); createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						"com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(1000L * 60 * 60 * 24));
				// A null or empty filename goes straight to ERROR_LOADING without touching the
				// loader.
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);
					// The loader or expander may have been cancelled from the main thread while
					// loading ran, so any result is discarded and reported as CANCELLED_LOADING.
					if (mCancelled
							|| ((mLoader != null) && mLoader.isCancelled())
							|| ((mExpander != null) && mExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							mCurrentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent
									.putExtra(
											"com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							mBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The broadcast carries the status loadPlaylist left behind, such as STALE
						// or NOT_FOUND, or LOADING if the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS",
								mStatus.name());
						broadcastIntent
								.putExtra(
										"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
										filename);
						mBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied to a local once, so the rest of this branch works on one
				// playlist even if setCurrentPlaylist replaces it meanwhile.
				final Playlist playlist = mCurrentPlaylist;
				String playlistId = null;
				Playlist playlist2 = null;
				String filename = null;
				boolean saveFlag = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four ids must be supplied: a missing one stays 0, and
					// getStringArray rejects that with Resources.NotFoundException.
					final int filesResId = intent
							.getIntExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
					// Saving happens only when it was requested and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveFlag = (intent
							.getBooleanExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false) && (!"".equals(filename)));
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id, title and
							// metadata and then appends tracks from the four parallel resource
							// arrays; build returns the expanded playlist.
							mExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (mExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								mExpander.author = playlist.author;
								mExpander.artwork = playlist.artwork;
								mExpander.description = playlist.description;
								mExpander.category = playlist.category;
								playlist2 = mExpander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// CANCEL can arrive during addTracks or build, so this check comes before any
				// success is reported.
				if ((mExpander != null) && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist2 != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expanding, not playlist2.
					AudioService
							.onPlaylistExpanded(playlist);
					if (playlist2 != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed or
						// cancelled expansion leaves the loaded one in place.
						mCurrentPlaylist = playlist2;
						broadcastIntent
								.putExtra(
										"com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
										playlist2.id);
						mBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save comes after the EXPANDED broadcast, so listeners see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
					if (saveFlag) {
						savePlaylist(playlist2, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(mCurrentPlaylist, filename);
			} else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running instead of waiting behind it in the IntentService queue.
		if ((intent != null)
				&& "com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			mCancelled = true;
			if (mLoader != null) {
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mExpander != null) {
				mExpander.cancel();
			}
			// The CANCEL intent is still passed to super and queued, where onHandleIntent treats
			// it as a no-op.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist createdPlaylist = null;
		mLoader = new Playlist.PlaylistLoader();
		if (mLoader != null) {
			PlaylistStatus status = null;
			try {
				// The start time is taken before load, so the time spent loading does not count
				// toward the age; with a one-day maximum, a timestamp 90,000,000 ms before the
				// start gives an age over 86,400,000, which is STALE.
				final long startLoad = System.currentTimeMillis();
				mLoader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status at LOADING.
				if ((!mLoader.isCancelled()) && (!mLoader.hasFailed())) {
					// a positive max age rejects playlists older than it (or dated in the future)
					final long age = startLoad - mLoader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Status moves to FRESH only after createPlaylist returns, and AudioService is
					// told only then.
					createdPlaylist = mLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService
							.onPlaylistLoaded(createdPlaylist);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return createdPlaylist;
	}

	private void savePlaylist(final Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces mLoader, which is why onDestroy
			// leaves mLoader alone while the status is SAVING.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null) {
				return;
			}
			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
				mBroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The broadcast reports the current mStatus, so each caller sets the status first; filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			broadcastIntent
					.putExtra(
							"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			broadcastIntent
					.putExtra(
							"com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a readStatus call from another
		// component right after sees the new value.
		final SharedPreferences prefs = getSharedPreferences("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", status.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * The max age of 0 turns off the staleness check, so an older saved playlist still loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(
				"com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.LOAD",
				null, context, Audio446437_PlaylistManager.class);
		loadIntent
				.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
		loadIntent
				.putExtra(
						"com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						(long) 0);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return Audio446437_PlaylistManager.mCurrentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
				.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager", 0);
		if ((prefs != null)
				&& prefs.contains("STATUS")) {
			final String name = prefs
					.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, otherwise valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expansion may end in a save.
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio446437_PlaylistManager.mCurrentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		// This prefix matches the action names, but the extra keys use the shorter
		// "com.belvito.ostcintasucimp3.PlaylistManager." prefix.
		return "com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.";
	}
}
