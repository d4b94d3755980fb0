/*
 * Runs playlist loading, expanding and saving as queued background work on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from the currently loaded one plus tracks from string-array resources, and
 * SAVE writes the loaded playlist to a file. The static loadedPlaylist is set when a load or
 * expansion succeeds, and later EXPAND and SAVE requests read it. Each status change is also
 * written to private SharedPreferences so other components can query progress through the static
 * readStatus helpers, while CANCEL is acted on in onStartCommand on the main thread.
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

public class Audio446433_PlaylistManager extends IntentService {
	/**
	 * Last status set through setStatus; volatile because onDestroy, on the main thread, reads it
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the current load or save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and never cleared on this instance, so any later LOAD or EXPAND
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared by all instances in the process; null until a load or expansion
	 * succeeds or setLoadedPlaylist is called.
	 */
	private static Playlist loadedPlaylist;
	
	private static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.";
	static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String EXTRA_FILES_RES_ID        = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID       = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID  = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME            = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS   = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING
	                                              = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS              = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID         = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Name of the SharedPreferences file holding the persisted status, which readStatus reads from
	 * other components.
	 */
	private static final String STATE_PREFIX = "com.belvito.ostcintasucimp3.Audio446433.PlaylistManager";
	static final String STATE_STATUS = "STATUS";
	

	public Audio446433_PlaylistManager() {
		// The name passed here becomes the name of the IntentService worker thread.
		super(Audio446433_PlaylistManager.class.getSimpleName());
	}

	@Override
    public void onCreate () {
		super.onCreate();
		// Needed before any intent is handled, since every broadcast helper sends through this
		// manager.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted; without this extra, onHandleIntent would fall back to the one-day default.
	 */
	static Intent buildLoadIntent(Context cxt, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, cxt, Audio446433_PlaylistManager.class);
		intent.putExtra(Audio446433_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in the order the intents were queued.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // one day
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillsecs);
				// Checked after loading so that a CANCEL arriving mid-load discards the result
				// even if a playlist came back; the expander may remain from an earlier EXPAND on
				// this instance, so it is checked too.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
				    (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A null result without cancellation leaves the reason in status, which
				// loadPlaylist set to NOT_FOUND, STALE or ERROR_LOADING, or left as LOADING if the
				// loader reported failure.
				if (playlist != null) {
				   broadcastPlaylistLoaded(playlist, fileName);
				} else {
					Intent brIntent = new Intent();
	        		brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		brIntent.putExtra(EXTRA_STATUS, status.name());
	        		brIntent.putExtra(EXTRA_FILENAME, fileName);
	        		broadcastManager.sendBroadcast(brIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// input playlist is the currently loaded one
				Playlist oldPlaylist = loadedPlaylist;
				// Expansion needs an earlier successful load or setLoadedPlaylist call in this
				// process.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				// Each resource id falls back to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// check if we should save output-playlist after expanding
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty file name and the flag; for example, a file name
				// without the flag expands but does not save.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// expand playlist
				Playlist expandedPlaylist = null;
				if (cancelled) {
				   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				   broadcastError(null, oldPlaylist.id);
				   return;
				} else if (oldPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Kept in the field so a concurrent CANCEL can reach it through cancel();
						// the new playlist keeps the old id and title and copies description,
						// artwork, author and info.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (playlistExpander != null) {
						   String[] fileNamesArray = resources.getStringArray(filesResId);
						   String[] titlesArray = resources.getStringArray(titlesResId);
						   String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						   String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						   playlistExpander.description = oldPlaylist.description;
						   playlistExpander.artwork = oldPlaylist.artwork;
						   playlistExpander.author = oldPlaylist.author;
						   playlistExpander.info = oldPlaylist.info;
						   // The four arrays are passed in matching order: files, titles,
						   // descriptions, then track types.
						   expandedPlaylist = playlistExpander.addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// Catches a cancel that arrived while tracks were being added or the playlist was
				// being built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				if (expandedPlaylist != null) {
					// mark input playlist as expanded
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the input playlist, not the new one, before
					// receivers learn of the result.
					AudioService.onPlaylistExpanded(oldPlaylist);
					// broadcast result
					broadcastPlaylistExpanded(expandedPlaylist);
					// The save uses the expanded playlist, which broadcastPlaylistExpanded has
					// just made the loaded one.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// After an expansion, the loaded playlist is the expanded one; a null playlist or
				// a missing name ends in ERROR_SAVING inside savePlaylist.
				final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, fileName);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
				return;
			}
		} // end if (intent != null)
	} // end onHandleIntent()
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread, because onHandleIntent runs queued intents in
			// order and would only reach this one after the current work finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
			   if (playlistLoader != null) {
			      // Sets the loader's state directly; loadPlaylist checks isCancelled once load
			      // returns.
			      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			   }
			   if (playlistExpander != null) {
			      playlistExpander.cancel();
			   }
			   // Stopping the service leads to onDestroy, which also cancels any pending or
			   // running work.
			   stopSelf();
			}
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
	   // A loader that is being used for saving is not cancelled, so a save in progress is not cut
	   // off; loaders and expanders are cancelled only while pending or running.
	   if (status != PlaylistStatus.SAVING) {
	      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	   }
	   if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	      playlistExpander.cancel();
	   }
	   super.onDestroy();
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillsecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// The time is taken before reading, so the age is measured from the start of the load.
			final long nowMillis = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if (playlistLoader.isCancelled()) {
				return null;
			} else if (playlistLoader.hasFailed()) {
				return null;
			}
			final long ageMillis = nowMillis - playlistLoader.timestamp;
			// Example: with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000 ms
			// old, the age exceeds the limit and the status becomes STALE; a timestamp in the
			// future gives a negative age and is also stale; a limit of 0 or less skips the check.
			if (maxAgeMillsecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillsecs)) {
				// playlist file exists but is too old according to caller
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified on the worker thread before the LOADED broadcast is sent.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
   }
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Rejects a missing playlist or file name before any writing starts, reporting the file
		// name if there is one.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field for writing, so onDestroy leaves it alone while status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
		   playlistLoader.save(this, fileName);
		   setStatus(PlaylistStatus.SAVED);
		   Intent brIntent = new Intent();
   		brIntent.setAction(BROADCAST_PLAYLIST_SAVED);
   		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		brIntent.putExtra(EXTRA_FILENAME, fileName);
   		broadcastManager.sendBroadcast(brIntent);
		} catch (IOException e) {
			e.printStackTrace();
      	setStatus(PlaylistStatus.ERROR_SAVING);
      	broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a component calling readStatus right afterwards sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(STATE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(STATE_STATUS, newStatus.name());
				editPrefs.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the service has
	 * handled any intent.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(STATE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE_STATUS)) {
			final String statusName = prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Stores the loaded playlist and broadcasts its file name and ID to BROADCAST_PLAYLIST_LOADED.
	 * @param playlist Playlist
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
	   if (playlist != null) {
   		Intent intent = new Intent();
   		intent.setAction(BROADCAST_PLAYLIST_LOADED);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// The playlist becomes the shared loaded one before the broadcast, so receivers that call
   		// getLoadedPlaylist get it.
   		loadedPlaylist = playlist;
   		intent.putExtra(EXTRA_FILENAME, fileName);
   		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   		broadcastManager.sendBroadcast(intent);
	   }
	}
	
	/**
	 * Stores the expanded playlist and broadcasts its ID to BROADCAST_PLAYLIST_EXPANDED.
	 * @param playlist Playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
	   if (playlist != null) {
   		Intent intent = new Intent();
   		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		loadedPlaylist = playlist;
   		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   		broadcastManager.sendBroadcast(intent);
	   }
	}
	
	/**
	 * Receivers tell error kinds apart by EXTRA_STATUS, taken from the current status; the file
	 * name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
	   return loadedPlaylist;
	}
	
	/**
	 * Lets other components supply the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
	   loadedPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
