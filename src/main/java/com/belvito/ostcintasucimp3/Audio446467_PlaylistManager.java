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
 * Manages saving of, and loading of, @Playlist objects
 *
 */
public class Audio446467_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read or cancel these from the main thread
     * while onHandleIntent runs on the worker thread.
     */
    volatile private Playlist.PlaylistLoader loader;

    volatile private Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;

    volatile private PlaylistStatus status;
    volatile private boolean cancelled;

    // The Playlist object representing the playlist itself
    private static Playlist currentPlaylist;

    /**
     * Default constructor.
     */
    public Audio446467_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio446467_PlaylistManager");
        // This in-memory copy starts as UNKNOWN. The stored status from any earlier instance is
        // not read back.
        status = PlaylistStatus.UNKNOWN;
    }

    /*------------------PUBLIC METHODS FOR TALKING TO PLAYLIST MANAGER ---------*/

    /**
     * Creates an Intent to start this manager to perform the Playlist LOAD action.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio446467_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 disables the staleness check, so playlists loaded through this intent
        // never go STALE. The one-day default applies only when this extra is absent.
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the current playlist - could be the playlist being loaded, saved or expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the playlist the one that is expanding.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist the one that is loading or expanding.
     */
    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist the one that is saving or expanding.
     */
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*------------------PRIVATE METHODS FOR HANDLING INTERNAL INTENTS ---------*/
    // Load the playlist
    private Playlist loadPlaylist(String fileName, long expiryTimeMillis) {
        Playlist playlist = null;
        // Assigned to the field before load() so that a CANCEL arriving during the load can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now, filetime, expires;
            try {
                now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled or failed, bomb out
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // The playlist has loaded ok, so extract the info
                filetime = loader.timestamp;
                // Age of the file when the load started. A negative value means the file time is
                // in the future, which also counts as stale.
                expires = now - filetime;
                // A limit of 0 or less turns the age check off. For example, with a limit of
                // 86400000 a file 90000000 ms old is stale, and one 3600000 ms old is fresh.
                if (expiryTimeMillis > 0 &&
                        (expires < 0 || expires > expiryTimeMillis)) {
                    // The playlist has expired, so forget it
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist); // notify of loading
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current status for this playlist manager
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is kept in shared preferences named by the action prefix, so these static checks
        // work from any context without a running service.
        SharedPreferences settings = contextWrapper.getSharedPreferences(getActionPrefix(),
                Context.MODE_PRIVATE);
        if (null != settings && settings.contains("STATUS")) {
            String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be a PlaylistStatus constant name, because valueOf throws for
            // any other value.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    /**
     * Saves the current status for this playlist
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences settings = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (null != settings) {
            editor = settings.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns. The field copy serves broadcastError and onDestroy.
                editor.commit();
            }
        }
    }


    private void broadcastError(String fileName, String playlistId) {
        // Fire an error event with the current status
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add extra data
        errorBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            errorBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null!= playlistId) {
            errorBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast the intent
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }



    /**
     * Builds "com.belvito.ostcintasucimp3.Audio446467.PlaylistManager." with a trailing dot. Every
     * action and broadcast name appends to it, for example the prefix plus "action.LOAD", and it
     * also names the preferences file.
     */
    public static String getActionPrefix() {
        StringBuilder sb = new StringBuilder();
        sb.append("com.belvito.ostcintasucimp3").append(".");
        sb.append("Audio446467").append(".");
        sb.append("PlaylistManager").append(".");
        return  sb.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()  {
        // A save is left to finish so that a file is not cut off part-way through writing.
        if (status != PlaylistStatus.SAVING) {
            // No need to cancel saves
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle all our intent actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Handle load action.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
            final long timeoutMillis = intent.getLongExtra(
                    "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L); // one day
             // An empty or absent file name fails at once without touching the loader.
             if (null == fileName || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                // Load the playlist passed in
                // Returns the loaded Playlist object
                Playlist playlist = loadPlaylist(fileName, timeoutMillis);
                // Cancellation takes precedence over the load result, so a cancelled load reports
                // CANCELLED_LOADING even when a playlist came back.
                if (cancelled || 
                    ((null != loader) && loader.isCancelled()) ||
                    ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (null == playlist) {
                        // The STATUS extra carries whatever loadPlaylist last set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent errorBroadcastIntent = new Intent();
                        errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add extra data
                        errorBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", status.name());
                        errorBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", fileName);
                        // Broadcast the intent
                        broadcastManager.sendBroadcast(errorBroadcastIntent);
                    } else {
                        // Fire a load complete if the file has been successfully loaded
                        if (null != playlist) {
                            Intent completeBroadcastIntent = new Intent();
                            completeBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            completeBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so that receivers calling
                            // getCurrentPlaylist get the new list.
                            currentPlaylist = playlist;
                            // Add extra data
                            completeBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", fileName);
                            completeBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            // Broadcast the intent
                            broadcastManager.sendBroadcast(completeBroadcastIntent);
                        }
                    }
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // Extract parameters for expanding the playlist
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;

            Playlist expandedPlaylist = null;

            // Use the playlist passed to us
            if (null != sourcePlaylist) {
                String playlistId = sourcePlaylist.id;
                // A missing id extra stays 0, which getStringArray cannot resolve and throws for.
                int filesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
                // A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveIt = (!"".equals(fileName)) && intent.getBooleanExtra(
                        "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);


                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (null != sourcePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Initialise expander
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (null != expander) {
                                // Load the string arrays from the resources
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Now do the expand
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                // This may take a while...
                                expandedPlaylist = expander
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // Checked before the null result so that a cancelled expand reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (null != expander && expander.isCancelled()) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (null == expandedPlaylist) {
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // Expanded ok
                    setStatus(PlaylistStatus.EXPANDED);
                }
                // Notified with the source playlist, before currentPlaylist is replaced by the
                // expanded one.
                AudioService.onPlaylistExpanded(sourcePlaylist);  // Notify expansion

                // Fire an expanded complete event if the list has been successfully expanded
                if (null != expandedPlaylist) {
                    Intent completeBroadcastIntent = new Intent();
                    completeBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    completeBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so that receivers calling getCurrentPlaylist
                    // get the expanded list.
                    currentPlaylist = expandedPlaylist;

                    // Add extra data
                    completeBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    // Broadcast the intent
                    broadcastManager.sendBroadcast(completeBroadcastIntent);
                    // Check whether to save
                    if (saveIt) {
                        // Runs only after the EXPANDED broadcast, so listeners see the expansion
                        // before any save result.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Filename is passed in in extra as always
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
            // Saves whatever the static current playlist holds. When it is null this reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Handle cancel action.
            // This is dealt with in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL has to act here, because
     * onHandleIntent handles queued intents one at a time and would only see it after the current
     * load or expand had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check the status of any work being done
        if (null != intent) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Set the cancelled flag
                cancelled = true;
                // Cancel any running loaders/expanders
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Save the playlist to the file passed
        loader = new Playlist.PlaylistLoader(playlist);
        if (null != loader) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Fire a saved event if the list has been successfully saved
                Intent completeBroadcastIntent = new Intent();
                completeBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                completeBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extra data
                completeBroadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", fileName);
                // Broadcast the intent
                broadcastManager.sendBroadcast(completeBroadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
}
