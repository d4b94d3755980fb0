/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each request records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so static helpers such as
 * readStatus and isLoading can query it without a reference to the service. A successful load or
 * expand replaces the static currentPlaylist before its broadcast is sent. SAVE and EXPAND work on
 * whatever that field holds, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the calling thread, which flags and cancels the running loader or expander
 * instead of waiting in the queue.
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

public class Audio446434_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; the same loader field serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read
     * this copy rather than the preferences.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches of onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives any one service instance; replaced after a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an {@code Audio446434_PlaylistManager}.
     */
    public Audio446434_PlaylistManager() {
        super("Audio446434_PlaylistManager");
        
        // Only the field is set here; the stored preference keeps its old value until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.LOAD", null, context,
			Audio446434_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so intents built here
		// never give STALE; if the extra were absent, onHandleIntent would default to 86400000 ms
		// (24 hours).
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the loaded playlist, or null. If the loader ends cancelled or failed without
	 * throwing, null comes back and the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String assetFilename,
		final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent in load is not counted toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, assetFilename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;

					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000 and exceeds the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age, which is also stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);

						return null;
					}

					playlist = loader.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					
					// Called before onHandleIntent sends PLAYLIST_LOADED, and still on the worker
					// thread.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of the IOException handler because it is a subclass, which gives a
				// missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * EXPANDING counts as loading here, and as saving in isSaving, because an expansion may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reads the value persisted by setStatus. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = wrapper.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager",
			Context.MODE_PRIVATE);
            
        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
	/**
	 * Action and broadcast names begin with this string; the extra keys use a different prefix.
	 */
	public static String getPrefix()
	{
		return "com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        
        // Every broadcast goes through this manager, so none can be sent before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Skips cancelling while saving, because the loader field then holds the saver.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||
			loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();
	}
    
    /**
     * A null playlist, or a null or empty filename, yields ERROR_SAVING and an error broadcast
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
    
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

	/**
	 * Uses commit, not apply, so the write is on disk before this returns and readStatus elsewhere
	 * sees it at once.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences playlistPrefs = getSharedPreferences("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager",
			Context.MODE_PRIVATE);

		if (playlistPrefs != null)
		{
			SharedPreferences.Editor editor = playlistPrefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this; every
        // caller here does.
        broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String assetFilename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				// A missing or empty filename never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				if (assetFilename != null && !"".equals(assetFilename))
				{
					final Playlist playlist = loadPlaylist(assetFilename, maxAgeMillis);

					// Cancellation is checked after loading and takes priority even when a
					// playlist was returned.
					if (cancelled || loader != null && loader.isCancelled() || expander != null &&
                        expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetFilename, null);

						return;
					}
                    else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sendBroadcast so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
								broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
									assetFilename);
								broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the loader failed without an exception.
							broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
								assetFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(assetFilename, null);
				}
			}
            else if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist extendedPlaylist = null;
                boolean saveAfterExpanding;
                
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // The four resource ids default to 0 when absent. Each one must name a string
                    // array, or getStringArray throws.
                    final int filesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int tracksArraysResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                        "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                    // Checked before any resources are read, so a cancel that arrives early skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        extendedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                    
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(tracksArraysResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies these four settings from the current playlist onto the
                                // expander, so they carry over to the built playlist.
                                expander.baseUrl = playlist.baseUrl;
                                expander.baseFolder = playlist.baseFolder;
                                expander.mimeType = playlist.mimeType;
                                expander.language = playlist.language;
                                extendedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    
                    // Catches a cancel that arrived from onStartCommand while addTracks or build
                    // was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    
                    if (extendedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (extendedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, so listeners and a later SAVE use the
                                // expanded playlist.
                                currentPlaylist = extendedPlaylist;
                                broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID",
                                    extendedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast, so it replaces the EXPANDED
                        // status with SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(extendedPlaylist, saveFilename);
                        }
                            
                        return;
                    }
                }
                
                // Reached when there is no current playlist, getResources returned null, or build
                // returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // onStartCommand runs on the main thread even while onHandleIntent is busy, so the
            // cancel takes effect right away. The intent is still passed to super, which queues it
            // for onHandleIntent, where it does nothing.
            if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.CANCEL".equals(action)) {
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
