/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each step records its progress in a status that is kept both in a field and in
 * SharedPreferences, and reports results through local broadcasts. The loaded playlist sits in a
 * static field that outlives any one service instance, so an EXPAND or SAVE only works after a
 * successful LOAD has filled it. Cancel intents are handled on the main thread in onStartCommand,
 * which flags the loader and expander while the worker is busy; the worker checks those flags once
 * its work returns.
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

public class Audio446450_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are built by appending to this prefix, which getActionPrefix
   * exposes; the extra keys below use their own separate prefix string.
   */
  private static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446450.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String EXTRA_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because updateStatus writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by every load and save; volatile so the main thread sees the current instance when it
   * cancels it.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a cancel intent; nothing in this class clears it, so it applies to every later
   * intent this instance handles.
   */
  private volatile boolean cancelRequested;
  private static final String PLAYLISTMANAGER_PREFS_FILENAME = "com.belvito.ostcintasucimp3.Audio446450.PlaylistManager";
  private static final String PLAYLISTMANAGER_PREFS_KEY_STATUS = "STATUS";
  /**
   * Static, so it is shared by every instance of the service and by callers of getLoadedPlaylist
   * and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  public Audio446450_PlaylistManager() {
    // The name given to the superclass is used for the worker thread.
    super("Audio446450_PlaylistManager");
  }
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        this.cancelRequested = true;
        if (this.playlistStore != null) {
          this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        // stopSelf with no start ID ends the service, and onDestroy then cancels any loader or
        // expander that is still pending or running.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startID);
  }
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        this.updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives 86400000 ms, which is 24 hours; createLoadIntent sends 0, which
        // loadPlaylist treats as having no age limit.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          this.updateStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        } else {
          // loadPlaylist sets the status itself and returns null for a playlist that is stale,
          // missing, failed or cancelled.
          final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading returns, so a cancel that comes in during the
          // load discards even a playlist that loaded in full.
          if (this.cancelRequested || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
            this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            Audio446450_PlaylistManager.loadedPlaylist = loadedPlaylist;
            this.broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_LOADED)
                    .setAction(BROADCAST_PLAYLIST_LOADED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_FILENAME, filename)
                    .putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id));
          } else {
            // Carries the status that loadPlaylist left, so receivers can tell STALE from
            // NOT_FOUND or ERROR_LOADING.
            this.broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_NOT_LOADED)
                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_STATUS, this.status.name())
                    .putExtra(EXTRA_FILENAME, filename));
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.updateStatus(PlaylistStatus.EXPANDING);
        final Playlist loadedPlaylist = getLoadedPlaylist();
        if (loadedPlaylist == null) {
          this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        } else {
          final String id = loadedPlaylist.id;
          // A missing resource extra gives 0, which getStringArray cannot resolve and answers with
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off here; a null filename with the flag set still
          // reaches savePlaylist, which rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (this.cancelRequested) {
            this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, loadedPlaylist.id);
            return;
          } else if (loadedPlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // Each expand makes a new expander with the loaded playlist's id and title, then
              // copies the folder, author, album and artwork so the expanded playlist keeps them.
              this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
              if (this.playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.baseFolder = loadedPlaylist.baseFolder;
                this.playlistExpander.author = loadedPlaylist.author;
                this.playlistExpander.album = loadedPlaylist.album;
                this.playlistExpander.artwork = loadedPlaylist.artwork;
                // The four arrays are passed to addTracks as parallel lists, one entry per track.
                playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked before the result, so a cancel during addTracks reports CANCELLED_EXPANDING
          // even if build returned a playlist.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, id);
          } else if (playlist != null) {
            this.updateStatus(PlaylistStatus.EXPANDED);
            // Gets the playlist held before expansion; the static field switches to the expanded
            // one in the next step.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null) {
              Audio446450_PlaylistManager.loadedPlaylist = playlist;
              this.broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_EXPANDED)
                      .setAction(BROADCAST_PLAYLIST_EXPANDED)
                      .addCategory(Intent.CATEGORY_DEFAULT)
                      .putExtra(EXTRA_PLAYLIST_ID, playlist.id));
            }
            // Runs on the same worker thread after the EXPANDED broadcast, so receivers see that
            // broadcast before any SAVED or save error.
            if (saveAfterExpanding) {
              this.savePlaylist(playlist, filename);
            }
          } else {
            this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, id);
          }

        }
      } else if (ACTION_SAVE.equals(action)) {
        // With no loaded playlist or no filename, savePlaylist ends this in ERROR_SAVING.
        this.updateStatus(PlaylistStatus.SAVING);
        final Playlist loadedPlaylist = getLoadedPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in the field so a cancel from the main thread can reach the loader while load blocks.
    this.playlistStore = new Playlist.PlaylistLoader();
    if (this.playlistStore != null) {
      PlaylistStatus errorStatus = null;
      try {
        // The time is taken before loading, so the age is measured against when the request
        // started.
        final long startMillis = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if (!(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())) {
          final long modifiedMillis = playlistStore.timestamp;
          final long ageInMillis = startMillis - modifiedMillis;
          // With maxAgeMillis 86400000 and a timestamp 3600000 ms before the start, the age is
          // 3600000 and the result is FRESH. A timestamp later than the start gives a negative age
          // and STALE. A maxAgeMillis of 0 or less accepts any age.
          if (maxAgeMillis <= 0L || (ageInMillis >= 0L && ageInMillis <= maxAgeMillis)) {
            playlist = playlistStore.createPlaylist(this);
            this.updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            this.updateStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fex) {
        // This must come before the IOException catch because FileNotFoundException is a subclass
        // of it.
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioex) {
        ioex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Each exception is mapped to a status inside the catches, and that status is applied once
      // here.
      if (errorStatus != null) {
        this.updateStatus(errorStatus);
      }

    }

    return playlist;
  }
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      this.updateStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    } else {
      this.updateStatus(PlaylistStatus.SAVING);
      // The loader is built around the playlist to write it out, and it replaces the field so that
      // onDestroy sees the saving loader.
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore != null) {
        try {
          this.playlistStore.save(this, filename);
          this.updateStatus(PlaylistStatus.SAVED);
          this.broadcastManager.sendBroadcast(new Intent(BROADCAST_PLAYLIST_SAVED)
                  .setAction(BROADCAST_PLAYLIST_SAVED)
                  .addCategory(Intent.CATEGORY_DEFAULT)
                  .putExtra(EXTRA_FILENAME, filename));
        } catch (IOException ioex) {
          ioex.printStackTrace();
          this.updateStatus(PlaylistStatus.ERROR_SAVING);
          this.broadcastError(filename, null);
        }
      }

    }

  }
  @Override
  public void onDestroy() {
    // While SAVING, the loader is left alone so a save under way is not marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

    }

    if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }
  /**
   * The field is set first for this instance. commit then writes the status synchronously, so
   * readStoredStatus sees it right away.
   */
  private void updateStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs =
        this.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLISTMANAGER_PREFS_KEY_STATUS, status.name());
        editor.commit();
      }

    }

  }
  /**
   * Always carries the current status name; the filename and playlist ID are added only when they
   * are not null, so receivers must allow for either to be absent.
   */
  private void broadcastError(final String filename, final String playlistID) {
    final Intent errorIntent = new Intent(BROADCAST_ERROR)
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    this.broadcastManager.sendBroadcast(errorIntent);
  }
  /**
   * Lets other components read the status without binding to the service; it returns UNKNOWN when
   * none is stored. valueOf throws IllegalArgumentException for a stored name that matches no
   * constant.
   */
  static PlaylistStatus readStoredStatus(final ContextWrapper ctx) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLISTMANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PLAYLISTMANAGER_PREFS_KEY_STATUS)) {
        ret = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return ret;
  }
  /**
   * Reads the stored status, which stays LOADING when a load ends without an exception and without
   * cancellation, or when the process stops partway through.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = readStoredStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isExpanding(final ContextWrapper ctx) {
    return readStoredStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus status = readStoredStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }
  /**
   * Sets the max age to 0 so this load accepts a playlist of any age. The caller must still start
   * the service with the intent it returns.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    return new Intent(ACTION_LOAD, null, context, Audio446450_PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, filename)
            .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  }
}
