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
 * Helps load, save, and expand playlists.
 */
public class Audio446422_PlaylistManager extends IntentService
{

	/**
	 * IntentService runs each start intent in turn on one worker thread; the name passed to super
	 * names that thread.
	 */
	public Audio446422_PlaylistManager()
	{
		super("Audio446422_PlaylistManager");
	}

	static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.";

	/** action to load a playlist */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/** action to expand a loaded playlist */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** action to save a loaded or expanded playlist */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** action to cancel any action currently being performed */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** broadcast from the Audio446422_PlaylistManager after successfully loading a playlist */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * broadcast from the Audio446422_PlaylistManager after a playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/** broadcast from the Audio446422_PlaylistManager after successfully expanding a playlist */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/** broadcast from the Audio446422_PlaylistManager when loading, expanding or saving fails or is cancelled */
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/** broadcast from the Audio446422_PlaylistManager after successfully saving a playlist */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/** extra for an intent containing the playlist filename */
	public static final String EXTRA_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.FILENAME";

	/**
	 * extra for an intent containing the maximum age in milliseconds, if any, of a playlist to be loaded.
	 * Older playlists are ignored.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.MAX_AGE_MILLISECS";

	/** extra for an intent containing the playlist status */
	public static final String EXTRA_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.STATUS";

	/** extra for an intent containing the playlist ID */
	public static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.PLAYLIST_ID";

	/**
	 * extra contain an int pointing to a String array of file names. Each file name should represent an
	 * audio file.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.FILES_RES_ID";

	/** extra contain an int pointing to a String array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.TITLES_RES_ID";

	/** extra contain an int pointing to a String array of track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * extra contain an int pointing to a String array indicating each audio track's type.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * extra to specify whether the playlist should be saved after expanding. Value is a boolean.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvito.ostcintasucimp3.PlaylistManager."
			+ "extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread; also mirrored in
	 * preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static final String PLAYLIST_MANAGER_PREFS = "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager";

	private static final String PREFS_STATUS ="STATUS";

	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio446422_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 means no age limit in loadPlaylist, so this overrides the one-day default that
		// onHandleIntent applies when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances; EXPAND and SAVE act on whatever this holds when
	 * they run.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Attempts to load the playlist for the given filename.
	 * 
	 * @param filename
	 *          the path and filename to load
	 * @param badTime
	 *          maximum age in milliseconds of the saved playlist; 0 or less for no limit
	 * @return the playlist, or null if there was a legitimate reason not to load it
	 */
	private Playlist loadPlaylist(final String filename, final long badTime)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		PlaylistStatus plstatus;
		if (loader != null)
		{
			try
			{
				// Age is measured from before the load, so time spent loading does not count
				// toward the limit.
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = start - loader.timestamp;
					// With badTime 86,400,000 (one day), a playlist saved 90,000,000 ms before
					// start is stale. A negative age, a save time later than start, is stale too.
					if ((badTime > 0) && ((age < 0) || (age > badTime)))
					{
						plstatus = PlaylistStatus.STALE;
						setStatus(plstatus);
						// Returns null with status STALE; the caller then broadcasts NOT_LOADED
						// carrying that status.
						return pl;
					}
					pl = loader.createPlaylist(this);
					plstatus = PlaylistStatus.FRESH;
					setStatus(plstatus);
					AudioService.onPlaylistLoaded(pl);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it must be caught first; a missing
				// file is reported as NOT_FOUND, not as a load error.
				plstatus = PlaylistStatus.NOT_FOUND;
				setStatus(plstatus);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				plstatus = PlaylistStatus.ERROR_LOADING;
				setStatus(plstatus);
			}
		}

		return pl;
	}

	static PlaylistStatus readStatus(final ContextWrapper cw)
	{
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS)))
		{
			// The stored string must be a PlaylistStatus name, which setStatus ensures by writing
			// name(); any other string makes valueOf throw IllegalArgumentException.
			stat = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	static void setCurrentPlaylist(final Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * Expands the given playlist with the track resources named in the intent, and saves it afterwards
	 * if the intent asks for it.
	 * 
	 * @param tempPlaylist
	 *          the playlist to expand
	 * @param intent
	 *          the expand request
	 */
	private void expandPlaylist(
			final Playlist tempPlaylist, final Intent intent)
	{
		// With no current playlist there is nothing to expand; the error carries neither filename
		// nor id.
		if (tempPlaylist == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		boolean saveAfterExpanding = false;
		Playlist pl = null;
		String filename = "";
		String plId = "";

		plId = tempPlaylist.id;
		// Each id must name a string-array resource; a missing extra gives 0, and getStringArray
		// then throws Resources.NotFoundException.
		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test, so saving can still be requested; savePlaylist then
		// rejects it with ERROR_SAVING.
		if (!("".equals(filename)))
		{
			saveAfterExpanding =
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		}

		// A cancel received before expansion starts skips the work.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, tempPlaylist.id);
			return;
		}
		else if (tempPlaylist != null)
		{
			final Resources res = getResources();
			if (res != null)
			{
				expander =
						new Playlist.PlaylistExpander(tempPlaylist.id,
								tempPlaylist.title);
				if (expander != null)
				{
					final String[] files = res.getStringArray(filesResId);
					final String[] tls = res.getStringArray(titlesResId);
					final String[] descs = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					final Playlist.PlaylistExpander exp = expander;
					// Settings from the source playlist are set before addTracks runs.
					exp.defaultTrack = tempPlaylist.defaultTrack;
					exp.maxTracks = tempPlaylist.maxTracks;
					exp.sourceId = tempPlaylist.sourceId;
					exp.tuneTypes = tempPlaylist.tuneTypes;
					pl = exp.addTracks(files, tls, descs, trackTypes).build();
				}
			}
		}
		// Checked after build so a cancel arriving mid-expansion is reported as cancelled, not as
		// an expansion error.
		if ((expander != null) && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plId);
			return;
		}
		if (pl != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(tempPlaylist);
			broadcastPlaylistExpanded(pl);
			// Saving starts only after EXPANDED is broadcast, so listeners see the expansion
			// before SAVED or a save error.
			if (saveAfterExpanding)
			{
				savePlaylist(pl, filename);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, plId);
		}
	}

	/**
	 * Saves the given playlist into the given filename. Broadcasts an error if the playlist or filename
	 * is missing or saving fails.
	 * 
	 * @param playlist
	 *          playlist to save
	 * @param filename
	 *          filename to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy does not cancel it while status is
		// SAVING, so a save in progress is not cut short.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		PlaylistStatus errStatus = PlaylistStatus.ERROR_SAVING;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			/*
			 * Send a broadcast to inform those who are interested that the playlist is finished saving.
			 */
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		setStatus(errStatus);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in the field that broadcasts read and in preferences through a synchronous
	 * commit, so static status checks see it once this returns. Call before any broadcast that
	 * reports it.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the field, so setStatus must come first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(final Playlist pl, final String filename)
	{
		if (pl == null)
		{
			return;
		}
		// Set before broadcasting so receivers calling getCurrentPlaylist see this playlist; a
		// later EXPAND or SAVE acts on it.
		Audio446422_PlaylistManager.setCurrentPlaylist(pl);
		final Intent loaded = new Intent();
		loaded.setAction(BROADCAST_PLAYLIST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);

		loaded.putExtra(EXTRA_FILENAME, filename);
		loaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(loaded);
	}

	private void broadcastPlaylistExpanded(final Playlist pl)
	{
		if (pl == null)
		{
			return;
		}
		Audio446422_PlaylistManager.setCurrentPlaylist(pl);

		final Intent loaded = new Intent();
		loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);

		loaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(loaded);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus stat = readStatus(cw);
		// EXPANDING also counts as loading.
		return ((stat == PlaylistStatus.LOADING)
				|| (stat == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw)
	{
		final PlaylistStatus stat = readStatus(cw);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending()))
		{
			// Only a pending or running load is marked cancelled; a save is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename is reported as ERROR_LOADING, not as a missing file.
				if ((filename != null) && (!"".equals(filename)))
				{
					pl = loadPlaylist(filename, maxAge);
					// The cancel flags are raised from the main thread, so a result is discarded
					// if any of them was set during the load.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pl != null)
					{
						broadcastPlaylistLoaded(pl, filename);
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				expandPlaylist(currentPlaylist, intent);
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand should handle this one
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// CANCEL is acted on here, on the main thread, because onHandleIntent runs intents one at
		// a time and would only see it after the current job ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
