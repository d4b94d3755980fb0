package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists based on Intents received. Reports on
 * the status of any of these actions using broadcasts.
 * 
 */
public class Audio446425_PlaylistManager extends IntentService {
	/**
	 * The currently loaded Playlist;
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Helpers for loading and expanding.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Whether the load/expand thread should stop what it's doing ASAP.
	 */
	private volatile boolean cancelled;

	/**
	 * The current status of the service. Also stored in a SharedPreferences
	 * file.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Package prefix for the actions handled by onHandleIntent and for the
	 * broadcasts sent by this service.
	 */
	public static String getActionPrefix() {
		// Extra keys use a different prefix ("...ostcintasucimp3.PlaylistManager.extra.") without
		// Audio446425, so they cannot be built from this prefix.
		return "com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.";
	}

	/**
	 * Persistence of the status of the service.
	 */
	private static final String SETTINGS_NAME = "com.belvito.ostcintasucimp3.Audio446425.PlaylistManager";
	private static final String SETTINGS_STATUS_KEY = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio446425_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio446425_PlaylistManager");
	}

	/**
	 * Returns the intent used for loading a playlist.
	 * 
	 * */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.LOAD", null,
				context, Audio446425_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
		// The product is 0, and a max age of 0 turns off the staleness check in loadPlaylist, so a
		// load from this intent never reports STALE.
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0 * 60 * 60 * 24
				* 1000L);
		return intent;
	}

	/**
	 * Reads the saved status from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME,
				android.content.Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(SETTINGS_STATUS_KEY))) {
			String resultName = settings.getString(SETTINGS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(resultName);
		}

		return result;
	}

	/**
	 * Attempts to load the playlist from the given file. Sets the status to
	 * STALE if the saved playlist is older than ageMillis, or to an error
	 * status if the file cannot be read.
	 * 
	 * @return the Playlist that was loaded, returns null on error
	 * 
	 */
	private Playlist loadPlaylist(String filename, long ageMillis) {
		Playlist result = null;

		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
			try {
				long millisBefore = System.currentTimeMillis();

				// If open reports cancelled or failed, no status is set here and null is returned,
				// so the status stays LOADING.
				playlistLoader.load(this, filename);

				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// A saved time in the future gives a negative delta and also counts as stale.
					// With ageMillis 86,400,000, a file saved 2 days ago gives a delta of
					// 172,800,000, so the status is STALE and null is returned.
					long delta = millisBefore - this.playlistLoader.timestamp;
					if ((ageMillis > 0) && ((delta < 0) || (delta > ageMillis))) {
						// stale
						setStatus(PlaylistStatus.STALE);
					}

					else {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before the caller checks for cancellation, so AudioService can
						// be told of a playlist that is then reported as cancelled.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * These helpers report only what setStatus last committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus cur = readStatus(ctx);
		return (cur == PlaylistStatus.LOADING) || (cur == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus cur = readStatus(ctx);
		return (cur == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus cur = readStatus(ctx);
		return (cur == PlaylistStatus.SAVING) || (cur == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param playlist
	 *            the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio446425_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Saves this playlist to the file specified by filename. If the playlist
	 * or the name are bad, or the write fails, broadcasts an error intent
	 * with the name.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// SAVING is set only for valid input. A null playlist or a null or empty name goes
		// straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				// if OK then update status, and broadcast success!
				success = true;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the internal status field and saves the new status to shared
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		android.content.SharedPreferences settings = getSharedPreferences(SETTINGS_NAME,
				android.content.Context.MODE_PRIVATE);

		if (settings != null) {
			android.content.SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTINGS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts any errors related to loading, expanding and saving
	 * playlists.
	 * 
	 * @param filename
	 *            The filename that has the problem, null if expanding a
	 *            playlist
	 * @param playlistID
	 *            The id of playlist that has the problem, null if loading a
	 *            playlist.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent, since every branch broadcasts. Delivery stays
		// inside this process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the loader unless it is saving, so it does not go on writing
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Expansion is cancelled whatever the status.
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before validation, so a bad filename still moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
				// The default is 1440 × 60 × 1000 = 86,400,000 ms, one day. It fits in int before
				// widening to long.
				final long ageMillis = intent.getLongExtra(
						"com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1440 * 60 * 1000);

				boolean valid = filename != null;
				valid = valid && (!"".equals(filename));

				if (valid) {
					// Slow Job!!! (IntentService operates on its own thread, so
					// that's ok)
					Playlist playlist = loadPlaylist(filename, ageMillis);

					// the load counts as cancelled if a cancel was requested or
					// the loader or the expander reports being cancelled; if
					// not and the playlist exists, broadcast loaded intent.
					boolean cancelled = this.cancelled;
					// The local shadows the field, which is set from the main thread by
					// onStartCommand.
					cancelled = cancelled || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()));
					cancelled = cancelled || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()));

					if (!cancelled) {
						if (playlist != null) {

							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// loadedPlaylist changes only on a load that succeeded and was not
								// cancelled.
								loadedPlaylist = playlist;
								playlistLoaded.putExtra(
										"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
								playlistLoaded.putExtra(
										"com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(playlistLoaded);
							}

							return;
						}
						// broadcast not loaded
						Intent notLoaded = new Intent();
						notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
						// when the loader failed.
						notLoaded.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// bad filename, send error intent
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist must have been loaded before expanding.
				Playlist initialPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;

				if (initialPlaylist != null) {

					// The original id is kept so error broadcasts identify the playlist even if
					// expansion fails.
					String id = initialPlaylist.id;

					// Each resource id must be supplied. getStringArray throws
					// Resources.NotFoundException for 0.
					int filesResourceID = intent.getIntExtra(
							"com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceID = intent.getIntExtra(
							"com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResourceID = intent.getIntExtra(
							"com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceID = intent.getIntExtra(
							"com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAsNew = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					}
					else {
						if (initialPlaylist != null) {
							Resources res = getResources();
							if (res != null) {

								playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
								if (playlistExpander != null) {

									String[] files = res.getStringArray(filesResourceID);
									String[] names = res.getStringArray(titlesResourceID);
									String[] descriptions = res.getStringArray(descsResourceID);
									String[] trackTypes = res.getStringArray(trackTypesResourceID);

									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = initialPlaylist.description;
									expander.author = initialPlaylist.author;
									expander.category = initialPlaylist.category;
									expander.artwork = initialPlaylist.artwork;
									newPlaylist = expander.addTracks(files, names, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during addTracks or build is caught here, and any
					// built playlist is discarded.
					boolean invalid = (playlistExpander != null) && (playlistExpander.isCancelled());

					if (invalid) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Called with the playlist that was expanded, before loadedPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(initialPlaylist);
							if (newPlaylist != null) {
								Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = newPlaylist;
								playlistExpanded.putExtra(
										"com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
										newPlaylist.id);
								broadcastManager.sendBroadcast(playlistExpanded);
							}
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVED or ERROR_SAVING.
							if (saveAsNew) {
								// save the new playlist
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else {
					// No playlist is loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast that no id is present
					broadcastError(null, null);
				}

			}

			else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist is loaded or the name is null or empty, the status goes from
				// SAVING to ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME"));
			}

			// cancelling is handled in onStartCommand
			else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.CANCEL".equals(action)) {
				// Flag this load as cancelled, if any.
				cancelled = true;
				// Cancel the running load, if any.
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Also cancel expansion.
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// super.onStartCommand still queues the CANCEL intent, and onHandleIntent ignores
				// it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
