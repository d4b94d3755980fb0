/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast carrying a filename, playlist id or status
 * name. Each step records a PlaylistStatus both in the status field and in private shared
 * preferences, so readStatus and the isXxx helpers can query progress without a service instance.
 * A successfully loaded or expanded playlist is kept in a static field that expand and save work
 * on, so those actions need an earlier load or a setCurrentPlaylist call. Cancel intents are
 * caught in onStartCommand on the main thread, where they flag cancellation, cancel the active
 * loader and expander, and stop the service.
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
 * An {@link android.app.IntentService} subclass for handling
 * asynchronous task requests in a service on a separate handler thread.
 */
public class Audio446416_PlaylistManager extends IntentService
{
    /**
     * The name given to super is the name IntentService gives its worker thread.
     */
    public Audio446416_PlaylistManager() {
        super("Audio446416_PlaylistManager");
    }
    
    // intent actions
    private static final String ACTION_PREFIX = 
    		"com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.";
    
    /**
     * onHandleIntent routes intents by exact match on these strings; getActionPrefix exposes the
     * shared prefix so other classes can build matching names.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // extras
    private static final String EXTRA_PREFIX = 
    		"com.belvito.ostcintasucimp3.PlaylistManager." + "extra.";
    
    /**
     * Extra keys use a prefix without the Audio446416 segment, so they differ from the action and
     * broadcast prefixes.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";    
    /**
     * Ids of string-array resources read during expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() so receivers can tell why a request failed.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // shared preferences for the playlist status
    private static final String PLAYLIST_MANAGER_PREFS = "com.belvito.ostcintasucimp3.Audio446416.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name(); readStatus turns it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    
    // broadcast actions
    private static final String BROADCAST_ACTION_PREFIX =
    		"com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.";
    
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
     * register locally.
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
        
    /**
     * In-memory copy of the last status written; volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load or save so onStartCommand and onDestroy can cancel whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so it outlives the service instance; replaced after each successful load and
     * expansion and read by expand and save.
     */
    private static Playlist loadedPlaylist;
    
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any stored timestamp is
	 * accepted; an intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio446416_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed; the first three set a matching status, while the last two leave it at LOADING.
	 * Example: maxAge 86,400,000 ms and a playlist saved 90,000,000 ms before now gives an age
	 * above the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // load the playlist
            	long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
        			long ageMillisecs = now - loader.timestamp;
        			
        			// A max age of zero or less skips the age test entirely.
        			if (maxAgeMilliSecs > 0) {
	        			// if the playlist is older than the specified max age, return null
	        			if (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs) {
	        				setStatus(PlaylistStatus.STALE);
	        				return playlist;
	        			}
        			}
        			
                    // get an instance of the loaded playlist
                    playlist = loader.createPlaylist(this);
                    // FRESH is stored before AudioService is told; the static playlist is assigned
                    // later, by onHandleIntent.
                    setStatus(PlaylistStatus.FRESH);
                    
    				AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
            	ie.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context; it returns
	 * UNKNOWN when nothing was stored yet. valueOf would throw on an unknown name, but only
	 * setStatus writes this key and it always stores an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences playlistManagerPrefs = 
        		wrapper.getSharedPreferences(
        				PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        
    	if(playlistManagerPrefs != null) {
    		if (playlistManagerPrefs.contains(PREF_STATUS)) {
    			String statusString = 
    					playlistManagerPrefs.getString(
    							PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    			
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
    	return status;
    }
    
    /**
     * Lets callers supply the playlist used by EXPAND and SAVE without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
	/**
	 * error stays true until loader.save returns; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        // The loader wrapping this playlist becomes current; onDestroy will not cancel it
	        // while the status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
	        try {
	            loader.save(this, filename);
	            
	            error = false;
                // SAVED is stored before the PLAYLIST_SAVED broadcast, so receivers reading the
                // status see the final value.
                setStatus(PlaylistStatus.SAVED);
                Intent playlistBroadcastIntent = 
                		new Intent();
                playlistBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistBroadcastIntent);
                
	        } catch (IOException ie) {
	            ie.printStackTrace();
	        }
		}
		
		if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
        SharedPreferences playlistManagerPrefs = 
        		getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistManagerPrefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString(PREF_STATUS, status.name());
            	prefsEditor.commit();
            }
        }
	}
	
	/**
	 * The current status is sent as the reason, so callers store the error status first; modelName
	 * travels under EXTRA_PLAYLIST_ID.
	 */
	private void broadcastError(String filename, String modelName) {
        Intent playlistBroadcastIntent = 
        		new Intent();
        playlistBroadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {        	
        	playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (modelName != null) {
        	playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, modelName);
        }
        broadcastManager.sendBroadcast(playlistBroadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks depend on the persisted status, which stays at its last value after the service
	 * stops.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	/* Android lifecycle methods */
	///////////////////////////////////////////////////////////////////////////
	@Override
    public void onCreate() {
    	// The broadcast manager must exist before any intent is handled, since every result path
    	// sends through it.
    	super.onCreate();
    	
        // create the broadcast manager
        broadcastManager = 
        		LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy() {
    	// A running save is left alone so the file is finished; any other pending or running
    	// loader is marked CANCELLED directly.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}

    	if (this.expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

        super.onDestroy();
    }


	/**
	 * Dispatches on the action; each branch sets a starting status, does its work, then stores a
	 * final status and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                // When the extra is absent the age limit is 1000*60*60*24 = 86,400,000 ms, one
                // day.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = 
                		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                				(long)(1000 * 60 * 60 * 24));
                
                // An empty or missing filename fails before any loader is created.
                if ((filename == null || "".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist loadedPlaylist = 
                		this.loadPlaylist(filename, maxAgeMillisecs);
                
            	// A cancel flag, a cancelled loader, or an expander cancelled by an earlier expand
            	// in this instance all count as cancellation, even if a playlist was loaded.
            	if (cancelled
        				|| (this.loader != null && this.loader.isCancelled())
        				|| (this.expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
            	}
            	
                // On success PLAYLIST_LOADED carries the filename and playlist id; otherwise
                // PLAYLIST_NOT_LOADED carries the status explaining why.
                if (loadedPlaylist != null) {
                    // broadcast that the playlist was loaded
                    if (loadedPlaylist != null) {
                        // The static playlist is assigned before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist get this one.
                        Intent playlistBroadcastIntent = 
                        		new Intent();
                        playlistBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // set the loaded playlist
                        Audio446416_PlaylistManager.loadedPlaylist = loadedPlaylist; 
                        playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistBroadcastIntent);
                    }
                } else {                	
                    // model not loaded, broadcast that too
                    Intent playlistBroadcastIntent = 
                    		new Intent();
                    playlistBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STALE, NOT_FOUND or ERROR_LOADING; LOADING if the loader failed or was
                    // cancelled without an exception.
                    playlistBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Builds a new playlist that keeps the loaded playlist's id, title and metadata
            	// but takes its tracks from four string-array resources.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = loadedPlaylist;
            	String playlistId = null;
            	
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
            	playlistId = playlist.id;
                
                Playlist expandedPlaylist = null;
                
                // getStringArray throws Resources.NotFoundException for an id naming no array, so
                // all four ids must be supplied.
                final int filesResId = 
                		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = 
                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = 
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
                
                // Only the empty string is excluded here; a null filename passes and is then
                // rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename);
                
                saveAfterExpanding = 
                		(saveAfterExpanding 
                				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
            	// Checked before building, so a cancel that arrives early stops the expansion
            	// before any resources are read.
            	if (this.cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
            	} else if (playlist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
            			this.expander = 
			            		new Playlist.PlaylistExpander(playlist.id, 
			            				playlist.title);
			            if (this.expander != null) {
			            	String[] files =
			                		resources.getStringArray(
			                				filesResId);
			            	String[] titles =
			                		resources.getStringArray(
			                				titlesResId);
			            	String[] descriptions =
			                		resources.getStringArray(
			                				descriptionsResId);
			            	String[] trackTypes =
			                		resources.getStringArray(
			                				trackTypesResId);
			            	
			            	// Author, category, description and artwork come from the loaded
			            	// playlist; addTracks gets the arrays in files, titles, descriptions,
			            	// types order.
			            	this.expander.author = playlist.author;
			            	this.expander.category = playlist.category;
			            	this.expander.description = playlist.description;
			            	this.expander.artwork = playlist.artwork;
			            	
			            	expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			            }
            		}
            	}
            	
            	// Catches a cancel that arrives through onStartCommand while build runs.
            	if ((this.expander != null && this.expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;            		
            	}
            	
            	// A null result also occurs when getResources returns null, and then
            	// ERROR_EXPANDING is reported.
            	if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(playlist);
                    
                    // broadcast that the playlist was expanded
                    if (expandedPlaylist != null) {
                        Intent playlistBroadcastIntent = 
                        		new Intent();
                        playlistBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast, so
                        // receivers see it through getCurrentPlaylist.
                        loadedPlaylist = expandedPlaylist; 
                        playlistBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistBroadcastIntent);
                    }
                    
                    // The save runs after the expanded broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                    	savePlaylist(expandedPlaylist, filename);
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the static playlist; a null one, from no earlier load, ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlist = loadedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);     	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the current worker
     * job at once; the cancel intent itself later hits the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	if (ACTION_CANCEL.equals(intent.getAction())) {
            	this.cancelled = true;
        		
            	if (this.loader != null) {
            		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (this.expander != null) {
            		this.expander.cancel();
            	}
            	
            	// Stopping the service triggers onDestroy, which cancels again any loader or
            	// expander still pending or running.
            	stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
