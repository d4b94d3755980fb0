/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll progress with readStatus,
 * isLoading, isSaving and isExpanding. A loaded or expanded playlist goes into the static
 * currentPlaylist, and that is what the expand and save actions later read. So a load must finish
 * before an expand or save can find anything to work on. Cancel intents are caught in
 * onStartCommand on the main thread, so they reach the running job without waiting in the queue.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446451_PlaylistManager extends IntentService {

	/*
	 * action constants =======================================================
	 */
	private static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/*
	 * broadcast constants ====================================================
	 */
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Name of the preferences file that holds the last status; readStatus and setStatus must both
	 * use this name.
	 */
	public static final String SHARED_PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446451.PlaylistManager";

	/*
	 * extra constants ========================================================
	 */
	private static final String EXTRA_PREFIX = "com.belvito.ostcintasucimp3.PlaylistManager.";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/*
	 * static fields  =========================================================
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * member fields ==========================================================
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value last persisted, and broadcastError sends this field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander for the current expand job, kept so a cancel can reach it while it runs.
	 */
	private volatile Playlist.PlaylistExpander builder;

	public Audio446451_PlaylistManager() {
		super("Audio446451_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is missing, stale, unreadable, cancelled or failed, and sets
	 * a status for the first three. A cancelled or failed loader that throws nothing leaves the
	 * status the caller set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		this.store = new Playlist.PlaylistLoader();

		try
		{
			final long thenMillis = System.currentTimeMillis();
			this.store.load(this, filename);

			if(!this.store.isCancelled() && !this.store.hasFailed())
			{
				// The age is measured from the moment before loading began. For example, a start
				// time of 10,000,000 and a stored timestamp of 9,000,000 give an age of 1,000,000
				// ms, which is well inside a one-day limit.
				final long ageMillis = thenMillis - this.store.timestamp;

				// A maxAge of zero or less turns the check off. A negative age means the timestamp
				// lies after the start time, and that counts as stale too.
				if(maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist result = this.store.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			}
		}
		catch(final FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Gives UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME,
			MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(STATUS_KEY))
			{
				final String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// The stored text is turned back into a constant by name, so only values written
				// by setStatus belong under this key.
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a missing playlist, ends in ERROR_SAVING plus an error
	 * broadcast. Otherwise SAVED is followed by a broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		this.store = new Playlist.PlaylistLoader(playlist);
		if(this.store == null)
		{
			return;
		}

		try
		{
			this.store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch(final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists every change right away, so readers in other components see progress while a job
	 * runs.
	 */
	private void setStatus(final PlaylistStatus pStatus)
	{
		this.status = pStatus;

		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME,
			MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(STATUS_KEY, pStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status the field holds, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio446451_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and in isSaving as saving as well.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so shutdown does not mark an unfinished write as
		// cancelled.
		if(this.status != PlaylistStatus.SAVING)
		{
			if(this.store != null && (this.store.isRunning() || this.store.isPending()))
			{
				this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
		{
			this.builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time, in the order they were started.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) 
	{	
		if(intent != null)
		{
			final String action = intent.getAction();			

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents that lack this extra treat a playlist older than one day as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist result = this.loadPlaylist(filename, maxAge);

				// Any cancel, whether from the service flag or from the loader or expander, turns
				// the result into CANCELLED_LOADING, even when a playlist was loaded.
				if(!this.cancelled &&
					(this.store == null || !this.store.isCancelled()) &&
					(this.builder == null || !this.builder.isCancelled()))
				{
					if(result != null)
					{
						if(result != null)
						{
							final Intent completeIntent = new Intent();
							completeIntent.setAction(ACTION_PLAYLIST_LOADED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;

							completeIntent.putExtra(EXTRA_FILENAME, filename);
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcaster.sendBroadcast(completeIntent);
						}
					}
					else
					{
						final Intent completeIntent = new Intent();
						completeIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Sends the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						completeIntent.putExtra(EXTRA_STATUS, status.name());
						completeIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(completeIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// Expanding rebuilds currentPlaylist with extra tracks read from string-array
				// resources whose IDs come in the intent.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if(playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null one still reads the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result = null;

					// A cancel that arrives before the build starts ends the job here, before any
					// resources are read.
					if(this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						final Resources res = this.getResources();
						if(res != null)
						{
							this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(this.builder != null)
							{
								// Each of the four IDs defaults to 0 when its extra is absent, and
								// the four arrays go to addTracks together.
								final String[] files_array = res.getStringArray(filesResId);
								final String[] titles_array = res.getStringArray(titlesResId);
								final String[] descriptions_array = res.getStringArray(descriptionsResId);
								final String[] trackTypes_array = res.getStringArray(trackTypesResId);

								this.builder.description = playlist.description;
								this.builder.category = playlist.category;
								this.builder.author = playlist.author;
								this.builder.source = playlist.source;
								result = this.builder.addTracks(files_array, titles_array, descriptions_array, trackTypes_array).build();
							}
						}
					}

					// A cancel takes priority over any result the builder may have returned.
					if(this.builder != null && this.builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before the expansion, while the
						// broadcast and currentPlaylist get the expanded result.
						AudioService.onPlaylistExpanded(playlist);
						if(result != null)
						{
							final Intent completeIntent = new Intent();
							completeIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;

							completeIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcaster.sendBroadcast(completeIntent);
						}

						// The save runs only after the expanded broadcast, so receivers learn of
						// the expansion before SAVING is set.
						if(saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, while onHandleIntent may still be busy, so setting the flags here
	 * can stop a running job.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(this.store != null)
				{
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.builder != null)
				{
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
