/*
 * Runs playlist loading, expanding and saving as background jobs and reports each outcome to the
 * app through local broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time on the
 * IntentService worker thread. CANCEL is acted on at once in onStartCommand, which flags the
 * running loader or expander. A successful load or expand replaces a static current playlist, and
 * later EXPAND and SAVE jobs read that playlist, so they need it set first by a load or by
 * setCurrentPlaylist. Each status change is also written to private shared preferences, so the
 * static status checks work without a service instance.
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

public class Audio446419_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX              = "com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.";
	private static final String EXTRA_PREFIX               = "com.belvito.ostcintasucimp3.PlaylistManager.";
	private static final String STATE_PREF_KEY             = "com.belvito.ostcintasucimp3.Audio446419.PlaylistManager";
	private static final String PREF_STATUS                = "STATUS";
	private static final long DEFAULT_MAX_AGE_MILLISECS    = 24L * 60L * 60L * 1000L;
	private static final String ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_LOADED            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED          = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED             = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST            = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static, so the playlist outlives this service instance and can be read by other classes in
	 * the same process through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Error broadcasts carry the current status name so receivers can tell the cause apart, for
	 * example NOT_FOUND versus CANCELLED_LOADING; filename and playlist ID are added only when
	 * known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every broadcast action this service sends starts with this prefix, so receivers can use it
	 * to match them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from this
	 * intent is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio446419_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the value that setStatus persisted, falling back to UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio446419_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio446419_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Make sure we cancel any action in progress, as we're being killed
		if (status != PlaylistStatus.SAVING) { // We can't cancel saving a playlist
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread rather than in onHandleIntent, because the worker is
			// busy with the job being cancelled and would only reach this intent after that job
			// ends.
			if (ACTION_CANCEL.equals(action)) {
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
		// The superclass still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is missing, the default is 24 hours (86,400,000 ms); intents from
        // createLoadIntent pass 0 instead.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result is used, so a playlist that finished loading
          // just as CANCEL arrived is discarded and not published.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              String playlistID = playlist.id;
              if (playlist != null) {
                setCurrentPlaylist(playlist);
                // Notify clients
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		            this.broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else { // Not loaded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers learn why nothing was loaded.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              // Notify clients
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        String playlistID = null; // Don't know, playlist not loaded
        if (playlist != null) {
          playlistID = playlist.id;
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // An empty filename turns saving off whatever the extra says; savePlaylist separately
          // rejects null or empty names with ERROR_SAVING.
          if (!"".equals(saveFilename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the loaded playlist's ID and title, copies its
              // description, visibility, author and tags, then adds tracks from four parallel
              // string-array resources.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResID);
                String[] titles = resources.getStringArray(titlesResID);
                String[] descriptions = resources.getStringArray(descriptionsResID);
                String[] trackTypes = resources.getStringArray(trackTypesResID);
                expander.description = playlist.description;
                expander.visibility = playlist.visibility;
                expander.author = playlist.author;
                expander.tags = playlist.tags;
                expandedPlaylist = expander.addTracks(files, titles,
                    descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked first, so a cancelled expansion is reported as
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the current playlist is replaced by the expanded
            // one.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              setCurrentPlaylist(expandedPlaylist);
              // Notify clients
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // Runs on the same worker thread right after expanding, so status moves from
              // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else { // No playlist previously loaded
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, saveFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  	Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from when the request began.
        long currentTime = java.lang.System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader was cancelled or failed without throwing, no status is set here and null
        // is returned, so the caller sees either the cancellation or status still LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
        	long playlistAge = currentTime - loader.timestamp;
        	// A negative age means the stored timestamp lies in the future and is treated as
        	// stale. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before currentTime
        	// gives STALE and a null result.
        	if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
        		setStatus(PlaylistStatus.STALE);
        	} else {
        		playlist = loader.createPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(playlist);
        	}
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
  	boolean error = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader also writes playlists
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          error = true;
        }
      }
    } else {
    	error = true;
    }
    // One error path covers both rejected arguments and a failed write, so receivers always get
    // ERROR_SAVING with the filename when one was given.
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Also save the status to preferences, so that the static status checks can read it
    SharedPreferences prefs = getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so once setStatus returns, readStatus in another component
        // of this process sees the new value.
        prefsEditor.commit();
      }
    }
  }

}
