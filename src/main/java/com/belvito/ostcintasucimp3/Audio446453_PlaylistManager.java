/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action.
 * loadPlaylist and savePlaylist wrap a Playlist.PlaylistLoader, and the expand branch builds a new
 * playlist with a Playlist.PlaylistExpander from four string-array resources. The static
 * currentPlaylist carries the result of a load or expand into later expand and save requests, so
 * those need an earlier successful load or a setCurrentPlaylist call. Cancel requests skip the
 * queue: onStartCommand flags the running loader or expander from the main thread, which is why
 * those fields are volatile.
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
 * Background worker that loads, expands and saves the shared playlist one intent at a time. Each
 * step is mirrored into SharedPreferences, so other components can read progress through readStatus
 * without binding.
 */
public class Audio446453_PlaylistManager extends IntentService {
      /**
       * KEY names the SharedPreferences file that holds the status and prefixes every action and
       * broadcast name; EXTRA_KEY prefixes the extras instead.
       */
      private static final String KEY = "com.belvito.ostcintasucimp3.Audio446453.PlaylistManager";
      private static final String EXTRA_KEY = "com.belvito.ostcintasucimp3.PlaylistManager";
      public static final String ACTION_SAVE = KEY + ".action.SAVE";
      public static final String ACTION_LOAD = KEY + ".action.LOAD";
      public static final String ACTION_EXPAND = KEY + ".action.EXPAND";
      public static final String ACTION_CANCEL = KEY + ".action.CANCEL";
      public static final String BROADCAST_PLAYLIST_LOADED = KEY + ".broadcast.PLAYLIST_LOADED";
      public static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY + ".broadcast.PLAYLIST_NOT_LOADED";
      public static final String BROADCAST_PLAYLIST_SAVED = KEY + ".broadcast.PLAYLIST_SAVED";
      public static final String BROADCAST_PLAYLIST_EXPANDED = KEY + ".broadcast.PLAYLIST_EXPANDED";
      public static final String BROADCAST_ERROR = KEY + ".broadcast.ERROR";
      public static final String EXTRA_FILENAME = EXTRA_KEY + ".extra.FILENAME";
      public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY + ".extra.MAX_AGE_MILLISECS";
      public static final String EXTRA_FILES_RES_ID = EXTRA_KEY + ".extra.FILES_RES_ID";
      public static final String EXTRA_TITLES_RES_ID = EXTRA_KEY + ".extra.TITLES_RES_ID";
      public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY + ".extra.DESCRIPTIONS_RES_ID";
      public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY + ".extra.TRACK_TYPES_RES_ID";
      public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY + ".extra.SAVE_AFTER_EXPANDING";
      public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY + ".extra.PLAYLIST_ID";
      public static final String EXTRA_STATUS = EXTRA_KEY + ".extra.STATUS";
      /**
       * Preference key under which setStatus stores the enum name of the status.
       */
      private static final String STATUS = "STATUS";
      /**
       * Status last set by this instance; broadcastError and onDestroy read it, and the initial
       * UNKNOWN is never written to preferences.
       */
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
      private volatile Playlist.PlaylistLoader playlistLoader;
      private volatile Playlist.PlaylistExpander playlistExpander;
      /**
       * Set only by a cancel request in onStartCommand; nothing in this class clears it, so it
       * stays true for the rest of this instance's life.
       */
      private volatile boolean cancelled;
      private LocalBroadcastManager broadcaster;
      /**
       * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
       * setCurrentPlaylist callers; replaced after each successful load or expand.
       */
      private static Playlist currentPlaylist = null;

      public Audio446453_PlaylistManager() {
            super("Audio446453_PlaylistManager");
      }

      /**
       * Builds an intent for startService; with a max age of 0 the file is accepted whatever its
       * timestamp, whereas an intent without that extra gets the one-day default (86400000 ms) in
       * onHandleIntent.
       */
      static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio446453_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);   //0 disables the staleness check
        return intent;
      }

      /**
       * Returns a playlist only when the loader neither was cancelled nor failed and the file is
       * fresh enough. Otherwise it returns null and the status is STALE, NOT_FOUND or
       * ERROR_LOADING, or still LOADING if the loader was cancelled or failed without throwing.
       */
      private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
          try {
            // Taken before the load, so time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
              long age = now - playlistLoader.timestamp;

              // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives age
              // 90000000, which exceeds the limit, so the status is STALE and null is returned. A
              // timestamp in the future (negative age) is also stale, and a limit of 0 or less
              // skips the check.
              if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
              } else {
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
              }
            }
          } catch (FileNotFoundException fe) {
            // Must be caught before IOException, its superclass; in the other order the second
            // catch would be unreachable and would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
          } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }

        return playlist;
      }

      /**
       * Reads the persisted status, so any component can call it without the service running;
       * UNKNOWN when nothing has been stored yet.
       */
      static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
          currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
      }

      /**
       * Shared prefix of every ACTION_ and BROADCAST_ name, e.g. for matching them by prefix.
       */
      public static String getActionPrefix() {
        return KEY + ".";
      }

      static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
      }

      /**
       * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast without
       * writing. Otherwise the status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
       * ERROR_SAVING if save throws.
       */
      private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        } else {
          setStatus(PlaylistStatus.SAVING);
          // Kept in the field so onStartCommand can cancel it, while onDestroy leaves it alone as
          // long as the status is SAVING.
          playlistLoader = new Playlist.PlaylistLoader(playlist);
          if (playlistLoader != null) {
            try {
              playlistLoader.save(this, fileName);
              setStatus(PlaylistStatus.SAVED);
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_SAVED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra(EXTRA_FILENAME, fileName);
              broadcaster.sendBroadcast(intent);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              setStatus(PlaylistStatus.ERROR_SAVING);
              broadcastError(fileName, null);
            }
          }
        }
      }

      /**
       * The field is set first because broadcastError reads it. commit writes synchronously, so
       * readStatus in another component sees the new value at once.
       */
      private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
          final SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putString(STATUS, newStatus.name());
            editor.commit();
          }
        }
      }

      /**
       * Sends the current status name so receivers can tell which step failed; the file name and
       * playlist id are added only when non-null.
       */
      private void broadcastError(final String fileName, final String playlistId) {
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
        broadcaster.sendBroadcast(intent);
      }

      static Playlist getCurrentPlaylist() {
        return currentPlaylist;
      }

      /**
       * Like the two helpers below, this compares the persisted status, so it reflects the last
       * step written even after the service has stopped.
       */
      static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
      }

      static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
      }

      static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
      }

      @Override
      public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent broadcasts
        // through it; the broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
      }

      @Override
      public void onDestroy() {
        //a loader that is saving is left to finish
        if (status != PlaylistStatus.SAVING) {
          // The loader is cancelled by writing its state directly; the expander below is cancelled
          // whatever the status.
          if (playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
          }
        }
        if (playlistExpander != null) {
          if (playlistExpander.isPending() || playlistExpander.isRunning()) {
            playlistExpander.cancel();
          }
        }
        super.onDestroy();
      }

      @Override
      protected void onHandleIntent(Intent intent) {
        if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // One day in milliseconds when the intent carries no max age.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(fileName, null);
            } else {
              final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
              // Any of the three cancel signals wins over a loaded playlist, so a playlist that
              // finished loading just before a cancel is dropped and reported as
              // CANCELLED_LOADING.
              if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
              } else if (playlist != null) {
                if (playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast, so receivers calling getCurrentPlaylist see the
                  // new playlist.
                  currentPlaylist = playlist;

                  loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcaster.sendBroadcast(loadedIntent);
                }
              } else {
                // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then
                // carries STALE, NOT_FOUND, ERROR_LOADING or LOADING.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(notLoadedIntent);
              }
            }
          } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
              playlistId = playlist.id;
              // The ids default to 0, which getStringArray rejects with
              // Resources.NotFoundException, so callers must supply all four arrays.
              final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
              final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
              final int descRestId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
              final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
              final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
              // Saving needs the flag and a non-empty name; a null name passes this test and
              // savePlaylist then reports ERROR_SAVING.
              final boolean saveAfterExpanding = (!"".equals(saveFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
              Playlist expanded = null;

              // A cancel that arrived before expansion returns before any expander is created.
              if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
              } else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                  // Stored in the field so a cancel from onStartCommand can reach it during
                  // addTracks and build; metadata is copied from the current playlist and tracks
                  // come from the four parallel arrays.
                  playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                  if (playlistExpander != null) {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descRestId);
                    trackTypes = resources.getStringArray(typesResId);
                    playlistExpander.description = playlist.description;
                    playlistExpander.artwork = playlist.artwork;
                    playlistExpander.author = playlist.author;
                    playlistExpander.category = playlist.category;
                    expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
                }
              }

              // A cancel takes precedence even when build produced a playlist.
              if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
              }else if( expanded != null){
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast, so later save requests and receivers use the
                  // expanded playlist.
                  currentPlaylist = expanded;
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                  broadcaster.sendBroadcast(expandedIntent);
                }
                // Runs within the same intent, so the status goes EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                  savePlaylist(expanded, saveFile);
                }
              }else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
            } else {
              // No current playlist exists, so there is nothing to expand and no id to report.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
            }
          } else if (ACTION_SAVE.equals(action)) {
            // Written here too so a save with an invalid name still passes through SAVING before
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
          } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
          }
        }
      }

      @Override
      public int onStartCommand(Intent intent, final int flags, final int startId) {
        if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
              playlistExpander.cancel();
            }
            stopSelf();
          }
        }

        return super.onStartCommand(intent, flags, startId);
      }

}
