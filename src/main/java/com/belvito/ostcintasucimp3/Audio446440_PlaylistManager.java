/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes its status to shared
 * preferences, so other components can call readStatus, isLoading, isSaving and isExpanding
 * without binding to the service. The playlist lives in a static field, which keeps it between
 * intents and across service instances. An expand request works on whatever a previous load or
 * setCurrentPlaylist put there, and a save writes out that same playlist. A cancel request is
 * caught in onStartCommand on the main thread, so it can stop a load or expand that is already
 * running.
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

public class Audio446440_PlaylistManager extends IntentService
{
   private static final String ACTION_PREFIX = "com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.";

   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

   /**
    * Extra keys use a different prefix from the actions, so senders and receivers must use these
    * exact strings.
    */
   private static final String EXTRA_FILENAME = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * All broadcast actions start with ACTION_PREFIX followed by "broadcast.", which is the prefix
    * that getActionPrefix exposes.
    */
   private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
   private static final String EXTRA_STATUS = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
   private static final String SHARED_PREFS_NAME = "com.belvito.ostcintasucimp3.Audio446440.PlaylistManager";
   private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

   /**
    * Static, so the playlist outlives this service instance, which IntentService stops once its
    * queue is empty.
    */
   private static Playlist currentPlaylist = null;

   /**
    * These three fields are written on the worker thread in onHandleIntent and on the main thread
    * in onStartCommand and onDestroy, so they are volatile.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   private volatile boolean cancelled = false;

   /**
    * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
    * broadcast read its name from here.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcasts = null;

   public Audio446440_PlaylistManager()
   {
      super("Audio446440_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
    * > 0; without this extra, onHandleIntent falls back to one day.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio446440_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
    * IOException occurs. In the cancelled and failed cases the status is left as the caller's
    * LOADING. Example: with maxAge 86,400,000 ms and a file saved 90,000,000 ms before timeNow,
    * the age is greater than maxAge, so the result is STALE. A timestamp later than now gives a
    * negative age, which is also STALE.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {

            // The time is taken before loading, so the time the load itself takes is not counted
            // in the age.
            long timeNow = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed())
               return playlist;

            long timeSaved = loader.timestamp;
            long age = timeNow - timeSaved;
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent publishes it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // If the stored text is not a PlaylistStatus name, valueOf throws IllegalArgumentException.
      // With no stored key, the result is UNKNOWN.
      SharedPreferences status = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (status != null && status.contains(SHARED_PREFS_STATUS_KEY))
         result = PlaylistStatus.valueOf(status.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      return result;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, skips writing and reports ERROR_SAVING through
    * an error broadcast. On success, SAVED is broadcast together with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;

         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent notify = new Intent();
            notify.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            notify.putExtra(EXTRA_FILENAME, filename);
            broadcasts.sendBroadcast(notify);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * commit writes synchronously, so the new status is stored before any broadcast that follows
    * it, and a receiver calling readStatus sees the matching value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The broadcast carries the current status name so receivers can tell which failure happened.
    * The filename and playlist id are added only when they are not null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent notify = new Intent();
      notify.setAction(ACTION_BROADCAST_ERROR);
      notify.addCategory(Intent.CATEGORY_DEFAULT);
      notify.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         notify.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcasts.sendBroadcast(notify);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper)
   {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here, and also as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper)
   {
      PlaylistStatus status = readStatus(wrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast path dereferences this manager, so it must be set before onHandleIntent
      // runs.
      broadcasts = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, a running loader is not marked cancelled, so a save in progress is allowed
      // to finish. A running expander is cancelled in every case.
      if (status != PlaylistStatus.SAVING)
         if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
            {
               setStatus(PlaylistStatus.LOADING);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               Playlist playlist = null;
   
               // Falls back to one day when the extra is missing; createLoadIntent always passes
               // 0.
               long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
   
               if (filename != null && !"".equals(filename))
                  playlist = loadPlaylist(filename, maxAge);
               else
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
                  return;
               }

               // The cancelled flag comes from onStartCommand. The expander checked here can be
               // one left over from an earlier expand in this same service instance.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
               // currentPlaylist is set before the broadcast, so a receiver that calls
               // getCurrentPlaylist sees the new playlist.
               if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent notify = new Intent();
                     notify.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                     notify.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     notify.putExtra(EXTRA_FILENAME, filename);
                     notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcasts.sendBroadcast(notify);
                  }
               }
               else
               {
                  // The status sent here is whatever loadPlaylist left, for example STALE or
                  // NOT_FOUND, or still LOADING if the loader failed.
                  Intent notify = new Intent();
                  notify.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                  notify.addCategory(Intent.CATEGORY_DEFAULT);
                  notify.putExtra(EXTRA_STATUS, status.name());
                  notify.putExtra(EXTRA_FILENAME, filename);
                  broadcasts.sendBroadcast(notify);
               }
            }
            else if (ACTION_EXPAND.equals(action))
            {
               setStatus(PlaylistStatus.EXPANDING);
               // Expanding needs a playlist already stored by a load or by setCurrentPlaylist;
               // with none, ERROR_EXPANDING is reported.
               Playlist playlist = currentPlaylist;
               Playlist expanded = null;
               if (playlist == null)
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
                  return;
               }

               final String playlistId = playlist.id;

               // The resource ids default to 0 when missing, and getStringArray(0) throws
               // Resources.NotFoundException.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               boolean saveAfterExpanding = false;
               final String filename = intent.getStringExtra(EXTRA_FILENAME);

               // A null filename passes this test, so a save can still be requested, and
               // savePlaylist then reports ERROR_SAVING.
               if (!"".equals(filename))
                  if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                     saveAfterExpanding = true;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (expander != null)
                     {
                        // The four arrays are handed to addTracks side by side, and the expander
                        // copies the description, author, category and artwork from the current
                        // playlist.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               if (expander != null && expander.isCancelled())
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                     return;
                  }
               // On success the expanded playlist replaces currentPlaylist, while AudioService is
               // notified with the playlist from before expansion.
               if (expanded != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (expanded != null)
                  {
                     Intent notify = new Intent();
                     notify.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                     notify.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded; // Store the complete playlist in
                                        // a valid place
                     notify.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                     broadcasts.sendBroadcast(notify);
                  }
                  // The save runs in the same worker step, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                     savePlaylist(expanded, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever playlist is current; savePlaylist reports an error if there is none.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                  intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
            { // cancelling is handled in onStartCommand
            }
      }
   }

   /**
    * This runs on the main thread when the intent arrives, ahead of the queue, so a cancel reaches
    * a load or expand that is running. The cancelled flag stays true for this instance, so later
    * load or expand intents already queued here finish as cancelled.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
