/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService and tracks each
 * item's download state through a bound AudioCacheService, keeping the list, transport buttons,
 * seek bar and title in step with both. The playlist is either built at once from four resource
 * arrays or obtained from Audio446447_PlaylistManager, which loads a saved JSON copy or expands
 * the resources in the background and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes arrive through AudioServiceReceiver, while user
 * actions leave as startService intents. onStart binds both services and registers the receivers;
 * onStop saves the playlist, cancels the cache sync and undoes every binding and registration.
 * Shuffle and repeat modes live in a named preferences file, while scroll position and playback
 * state are written on each pause.
 */
package com.belvito.ostcintasucimp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio446447 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
  /**
   * Storage permission request codes. The same value later tells requestRingtonePermission and
   * onRequestPermissionsResult which sound to set: 1 for ringtone, 2 for notification, 3 for
   * alarm.
   */
  private static final int FILE_SAVE_PERMISSION_REQUEST_RINGTONE = 1;
  private static final int FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int FILE_SAVE_PERMISSION_REQUEST_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * parked sound request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The value 3 is also
   * FILE_SAVE_PERMISSION_REQUEST_ALARM, which does not clash because the two reach different
   * callbacks.
   */
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Context menu group ids. onCreateItemContextMenu adds items under these groups with the track
   * position as item id, and onContextItemSelected switches on the group to pick the action. Only
   * the details, ringtone, notification, alarm and share groups are added in this class; the other
   * groups are still handled when selected.
   */
  private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
  private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_ITEM_SHARE = 4;
  private static final int CONTEXT_MENU_ITEM_DETAILS = 6;
  private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_ITEM_DOWNLOAD_SILENTLY = 12;
  private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_ITEM_PLAY = 14;
  private static final int CONTEXT_MENU_ITEM_ALTERNATE_PLAY = 15;
  private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
  private static final int CONTEXT_MENU_ITEM_STOP = 17;
  private static final int CONTEXT_MENU_ITEM_RESET_DOWNLOAD = 18;
  private static final int CONTEXT_MENU_ITEM_DELETE_CACHE = 19;
  /**
   * Saved playlist file name, passed to the manager for loading and saving and to createLoadIntent
   * on the download-then-play path.
   */
  private static final String PLAYLIST_FILENAME = "Audio446447_playlist.json";
  /**
   * Keys in the activity's own preferences, written by savePlaybackState; refreshAdapter reads
   * LIST_INDEX_ID back to restore the scroll position.
   */
  private static final String LIST_INDEX_ID = "listIndex";
  private static final String CURRENT_TRACK_ID = "currentTrack";
  private static final String PLAYER_STATE_ID = "playerState";
  /**
   * Keys in the named audio preferences file; the stored values are enum constant names read back
   * with valueOf.
   */
  private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
  /**
   * Intent extra with a track index to start automatically; absent or -1 means none.
   */
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate.
   */
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
  private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Actions and extras for the playlist manager service, and the broadcasts it sends back to
   * PlaylistManagerReceiver.
   */
  private static final String AUDIO_PLAYLIST_MANAGER_LOAD_ACTION = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.action.LOAD";
  private static final String AUDIO_PLAYLIST_MANAGER_EXPAND_ACTION = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.action.EXPAND";
  private static final String AUDIO_PLAYLIST_MANAGER_SAVE_ACTION = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.action.SAVE";
  private static final String AUDIO_PLAYLIST_MANAGER_LOADED_BROADCAST = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String AUDIO_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String AUDIO_PLAYLIST_MANAGER_SAVED_BROADCAST = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String AUDIO_PLAYLIST_MANAGER_EXPANDED_BROADCAST = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String AUDIO_PLAYLIST_MANAGER_ERROR_BROADCAST = "com.belvito.ostcintasucimp3.Audio446447.PlaylistManager.broadcast.ERROR";
  private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_MANAGER_MAX_AGE_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_MANAGER_FILES_RES_ID_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_MANAGER_STATUS_EXTRA = "com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_MANAGER_PREFIX_EXTRA = "com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX";
  /**
   * Actions and extras for the audio and cache services; several intents built here set the player
   * type extra to 0.
   */
  private static final String AUDIO_START_ACTION = "com.belvito.ostcintasucimp3.audio.action.START";
  private static final String AUDIO_PLAY_ACTION = "com.belvito.ostcintasucimp3.audio.action.PLAY";
  private static final String CACHE_DOWNLOAD_ACTION = "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD";
  private static final String CACHE_DELETE_ACTION = "com.belvito.ostcintasucimp3.AudioCache.action.DELETE";
  private static final String EXTRA_TRACK_INDEX = "com.belvito.ostcintasucimp3.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.belvito.ostcintasucimp3.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.belvito.ostcintasucimp3.extra.PLAYLIST_ID";
  private static final String EXTRA_TITLE = "com.belvito.ostcintasucimp3.extra.TITLE";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_FROM_URI = "com.belvito.ostcintasucimp3.extra.FROM_URI";
  private static final String EXTRA_AUTOPLAY = "com.belvito.ostcintasucimp3.extra.AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = "com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT";
  private static final String EXTRA_STATE = "com.belvito.ostcintasucimp3.extra.STATE";
  private static final String EXTRA_SEEK_POSITION = "com.belvito.ostcintasucimp3.extra.SEEK_POSITION";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_ERROR_MESSAGE = "com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE";
  /**
   * Local broadcasts from the audio service; onStart subscribes AudioServiceReceiver to all five.
   */
  private static final String PLAYBACK_STATE_CHANGED_BROADCAST = "com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED";
  private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String PLAYBACK_POSITION_CHANGED_BROADCAST = "com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED_BROADCAST = "com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED";
  private static final String ERROR_BROADCAST = "com.belvito.ostcintasucimp3.broadcast.ERROR";
  /**
   * Broadcasts and extras of SetRingtoneService; setAsSound fills the three extras.
   */
  private static final String RINGTONE_SET_BROADCAST = "com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR_BROADCAST = "com.belvito.ostcintasucimp3.SetRingtoneService.ERROR";
  private static final String RINGTONE_AUDIO_ITEM_EXTRA = "com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM";
  private static final String RINGTONE_AUDIO_FOLDER_EXTRA = "com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER";
  private static final String RINGTONE_TYPE_EXTRA = "com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE";
  /**
   * Sentinel color: applyThemeColors then takes the accent from the toolbar theme, and
   * onToolbarSwatchReady leaves the controls' background unchanged.
   */
  private static final int COLOR_KEEP_AS_IS = -1;
  private static boolean AutoshowContentaAd = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set to the theme helper's default color in onCreate while still -1, and later passed to
   * getThemeName to build the fallback share text.
   */
  int streamId = -1;
  /**
   * A sound request parked across permission dialogs and the write-settings screen: the code
   * selects ringtone, notification or alarm, the index selects the track. -1 means nothing
   * pending, and every path that completes or abandons the request resets both.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;

  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The list shown and played. Null until built in onCreate or delivered by the manager;
   * onServiceConnected may swap in the service's own instance when both describe the same
   * playlist, after which the activity and the service share one object.
   */
  private Playlist playlist;
  /**
   * One Toast reused by showToast, so each new message replaces the text of the same toast.
   */
  private Toast toast = null;
  private View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Created in onCreate before any binding starts; service callbacks and receivers reach the
   * adapter through it.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  /**
   * Starting values until applyThemeColors runs. The accent tints transport controls and active
   * mode icons; the indicator color tints inactive mode icons.
   */
  private int accentColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * Switches for the item context menu entries and the share action; nothing in this class changes
   * them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when the playlist comes from the manager rather than straight from resources. It decides
   * whether onStop saves, whether onRestart reloads and, through refreshEnabled, whether a refresh
   * action exists; it survives rotation in the bundle.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 starts once both the playlist and the service are available, then the flag
   * clears; autoPlayTrack takes precedence over it.
   */
  private boolean pendingAutoPlay;
  /**
   * The last text passed to setTrackTitle. Several paths compare it with the no_track string to
   * decide whether the title may be overwritten, and it is saved in the bundle.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * serviceBinding marks a bind request still waiting for onServiceConnected, so onStart does not
   * bind twice; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast to ServiceBinder only works for a service in this process. serviceRef.get() may
      // yield null, so every use below checks audioService first.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Redraws the controls now that the service is known; until then they show the disabled,
      // no-track state.
      updatePlaybackUi();

      // A paused service holding this playlist restarts the blinking elapsed time that the Paused
      // broadcast also starts.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }

      // When the service already holds the same playlist, the activity adopts that instance so
      // both share one current index and playback state; when the service holds none or an empty
      // one, it receives ours. A different non-empty playlist in the service is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // service has a playlist; if it is the same one we're displaying, update ours
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // startIndex is reset and auto start turned off, the same pair of steps playTrackAt
            // performs before it sends a play intent.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // service doesn't have a playlist; set it to ours
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }

        // A track requested by the launching intent wins over pendingAutoPlay. Either one is
        // consumed here, so it plays once even if refreshAdapter runs again later.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators come from the stored preferences, not from whatever modes the adopted playlist
      // carries.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The reference is read from the binder's serviceRef; the calls below use it without a null
      // check.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // Selects audio_cache.dat and prefetches Audio446447_cache.dat before the sync task starts
      // reading cache entries.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.prefetchFile("Audio446447_cache.dat");

      // Every cache connection starts a fresh sync task; onStop cancels it and drops the
      // reference.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio446447.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // pendingLoader is dropped together with the cache binding.
      pendingLoader = null;
    }
  };
  private boolean blinkOn = false;
  /**
   * Each tick flips the elapsed-time view between visible and invisible. Stop it through
   * stopBlinking, which also forces the view visible again whichever phase the blinker ended in.
   */
  private Blinker progressBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Created with the activity on the main thread, so Runnables posted here from task callbacks run
   * where dialogs may be shown.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, captured in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the AUTO_PLAY_TRACK extra; -1 means none, and it is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * Contents of the track info dialog, filled by showTrackInfo or the fallback paths of
   * onPrepareDialog, rendered by onPrepareDialog and kept in the bundle across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The item whose details are being fetched and the task fetching them; both are cleared when a
   * result is shown, when the progress dialog is cancelled, and in onDestroy.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * A stream uri equal to this value makes isNewHtml false, so onPrepareDialog shows empty stream
   * details for it instead of starting a metadata fetch.
   */
  volatile String lastBadHtml;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True while the track info dialog is open; OK and cancel clear it, and onPrepareDialog only
   * fills the dialog while it is set.
   */
  boolean showingTrackInfo;
  /**
   * refreshEnabled decides whether the refresh menu item is kept; refreshAnimating remembers a
   * requested spinner until that menu item exists, and both are saved across rotation.
   */
  private boolean refreshEnabled;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  private AudioCacheController pendingLoader;

  /**
   * Copies the service position into the seek bar and elapsed time, then reposts itself after 1000
   * ms only while the service reports playing, so the chain ends by itself after pause or stop. A
   * position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Background pass that reconciles each playlist item's cache entry with the files on disk and,
   * when the player is bound, with the player's current item and state. It reads the activity's
   * fields from the worker thread and returns whether any entry changed, so onPostExecute redraws
   * the list only when needed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio446447 activity;

    @Override
    protected final Object doInBackground(Object[] rawFileIds) {
      boolean result = false;
      boolean cacheUpdated = false;
      // Playlist and player are read once; replacing the activity fields later does not affect a
      // pass already running.
      Playlist list = activity.playlist;
      AudioService player = activity.audioService;

      if (list != null && activity.audioCacheService != null) {
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        boolean syncWithService = player != null;

        int count;

        if (syncWithService) {
          AudioItem syncItem;

          // The player's current item only counts when the player holds this same playlist.
          // isSyncItem is only ever used together with syncWithCurrentPlaylist below, so the empty
          // placeholder cannot change the outcome.
          boolean syncWithCurrentPlaylist = list.isSameAs(player.getPlaylist());
          if (syncWithCurrentPlaylist) {
            syncItem = player.getCurrentItem();
          } else {
            syncItem = AudioItem.empty();
          }

          count = list.size();

          // isCancelled is checked before every item, so onStop's cancel ends the pass early.
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem file = list.getItem(index);
            if (file != null) {
              String url = file.uri;
              boolean isSyncItem = file.isSameAs(syncItem);

              // sync the download status with the actual file download status
              if (activity.audioCacheService.isLoaded(url)) {
                // Only items the cache already knows are reconciled; items without an entry are
                // left as they are.
                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                // A pinned entry stays pinned only while caching is enabled and its file, resolved
                // through getCachePath, still exists; otherwise it is unpinned. Example: with
                // caching turned off in CacheSettings, every pinned entry in the list is unpinned
                // on this pass.
                if (ci.saved) {
                  // pinned item
                  boolean cached = keepCached &&
                      activity.audioCacheService != null &&
                      ci.fileName != null &&
                      ci.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();

                  if (!cached) {
                    activity.audioCacheService.setSaved(url,false);
                    cacheUpdated = true;
                  }
                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cached = keepCached &&
                      activity.audioCacheService != null &&
                      ci.fileName != null &&
                      ci.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();

                  if (cached) {
                    // download state is OK, just update MRU
                    activity.audioCacheService.setSaved(url, true);
                  } else {
                    // no actual saved file
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  cacheUpdated = true;
                }

                // requeue any unstarted downloads if we are resuming the player
                CacheItem.CacheState itemState = ci.state;
                // With auto download on, an entry left QUEUED is queued again, but only for
                // downloadable items that are not live streams. The state tested here is the one
                // read before the updates above.
                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                  boolean elligible = file.isDownloadable() && !file.type.isLiveStream();

                  // queue the download if it is elligible
                  if (elligible) {
                    activity.audioCacheService.download(file.uri);
                  }
                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  if (!syncWithCurrentPlaylist || !isSyncItem) {
                    // not currently playing, so set it to stopped
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    cacheUpdated = true;
                  }
                }
              }

              // sync the item with the player status
              if (syncWithCurrentPlaylist && isSyncItem) {
                // update cache item status based on the current item
                CacheItem.CacheState newState;

                // The current item follows the player: playing becomes STREAMING or PLAYING
                // depending on isStreaming, paused becomes PAUSED, and any other player state
                // skips the item without counting a change.
                if (player.isPlaying()) {
                  newState = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (player.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }

                activity.audioCacheService.setStatus(url, newState);
                cacheUpdated = true;
              }
            }
          }
        } else {
          // no service, just maintain the cache download status
          count = list.size();

          // Without the player only disk state is checked; the continue statements skip entries
          // that needed no change, so they never set cacheUpdated.
          for (int index = 0; index < count && !isCancelled(); ++index) {
            AudioItem file = list.getItem(index);
            if (file != null) {
              String url = file.uri;

              if (activity.audioCacheService.isLoaded(url)) {
                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                if (ci.saved) {
                  // pinned item
                  boolean cached = keepCached &&
                      activity.audioCacheService != null &&
                      ci.fileName != null &&
                      ci.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();

                  if (!cached) {
                    activity.audioCacheService.setSaved(url,false);
                  } else {
                    continue;
                  }
                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cached = keepCached &&
                      activity.audioCacheService != null &&
                      ci.fileName != null &&
                      ci.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();

                  if (cached) {
                    // download state is OK, just update MRU
                    activity.audioCacheService.setSaved(url, true);
                  } else {
                    // no actual saved file
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }

                // if we got this far the cache activity changed
                cacheUpdated = true;
              }
            }
          }
        }
      } else if (list != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // Boxed because this raw AsyncTask passes its result as Object; onPostExecute unboxes it.
      result = cacheUpdated;

      return new Boolean(result);
    }

    @Override
    protected final void onPostExecute(Object booleanObj) {
      Boolean resultObj = (Boolean)booleanObj;

      // A cancelled task skips the redraw, so a pass stopped by onStop never touches the list.
      if (!isCancelled()) {
        if (resultObj && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {}
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Reachability of the parent screen is decided by the shared checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio446447_activity_title);
  }

  /**
   * Yields "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAge through unchanged. onCreate
   * sends 0 while restoring track info state and the one-day value otherwise; onRestart always
   * sends the one-day value. The answer is a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads
   * to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(AUDIO_PLAYLIST_MANAGER_LOAD_ACTION, null, this, Audio446447_PlaylistManager.class);
    intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
    intent.putExtra(PLAYLIST_MANAGER_MAX_AGE_EXTRA, maxAge);
    startService(intent);
  }

  /**
   * Rebuilds the playlist from resources in the manager service: a template carrying the current
   * modes and this class's name as id is stored in the manager, then the four resource array ids
   * are sent with a request to save afterwards. The refresh spinner runs until an EXPANDED or
   * ERROR_EXPANDING broadcast arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(AUDIO_PLAYLIST_MANAGER_EXPAND_ACTION, null, getApplicationContext(), Audio446447_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Audio446447/playlist_871500_495624_446447";

    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();

    // The template goes into the manager's shared slot before the service is started, so it is in
    // place when the request is handled.
    Audio446447_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, ((int) R.array.Audio446447_track_files));
    intent.putExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, ((int) R.array.Audio446447_track_titles));
    intent.putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, ((int) R.array.Audio446447_track_descriptions));
    intent.putExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, ((int) R.array.Audio446447_track_types));
    intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
    intent.putExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Saving uses the same hand-off: the live playlist is placed in the manager's shared slot and
   * only the file name travels in the intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent(AUDIO_PLAYLIST_MANAGER_SAVE_ACTION, null, this, Audio446447_PlaylistManager.class);
    intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_FILENAME);
    Audio446447_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Installs or updates the adapter for the current playlist, scrolls back to the stored first
   * row, then handles a pending auto play. Auto play starts only when the service is stopped, or
   * paused on a different playlist, so it never interrupts playback; the requested track is
   * consumed either way. Example: service paused on this same playlist with autoPlayTrack 3,
   * nothing plays and autoPlayTrack becomes -1.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446447));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The stored row defaults to 0 when nothing was saved, so a first visit starts at the top.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(LIST_INDEX_ID, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        // With no pending auto play there is nothing to clear, so the method ends here.
        return;
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Picks the accent: with COLOR_KEEP_AS_IS it is the primary color of the toolbar theme,
   * otherwise the given color. The indicator color is the theme's secondary color, with the accent
   * passed as its fallback, or the accent itself when no toolbar theme resolves. Transport
   * buttons, title and time texts get the accent; the shuffle and repeat icons get the indicator
   * color.
   */
  private void applyThemeColors(int toolbarColor) {
    if (toolbarColor == COLOR_KEEP_AS_IS) {
      int defaultThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (defaultThemeId != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, defaultThemeId));
      }
    } else {
      accentColor = toolbarColor;
    }

    indicatorColor = accentColor;
    int stateThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (stateThemeId != 0) {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, stateThemeId), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * A named file rather than getPreferences, so the modes are shared with any other screen that
   * opens the same name.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(
        "com.belvito.ostcintasucimp3.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a name that
   * is not a constant, so only constant names may be stored. The fallbacks below only run when the
   * preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String repeatModeName = prefs.getString(REPEAT_MODE_PREF_NAME, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Applies a repeat mode everywhere it lives: the service, the playlist, the indicator and the
   * preferences, which commit synchronously so the next getRepeatMode sees it. A non-empty message
   * is toasted; menu callers pass null to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(REPEAT_MODE_PREF_NAME, repeatMode.name());
        ed.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default name.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      String shuffleModeName = prefs.getString(PLAYLIST_MODE_PREF_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Switching to SHUFFLE reorders the displayed playlist at once. The service's playlist is
   * reshuffled only when its order differs from the displayed one, so a list already in our order
   * is not reordered a second time. Switching to SEQUENTIAL only changes the mode fields; nothing
   * is reordered here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean samePlaylist = playlist != null && servicePlaylist.hasSameOrder(playlist);
        if (!samePlaylist) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(PLAYLIST_MODE_PREF_NAME, shuffleMode.name());
        ed.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Records the first fully visible row, or 0 when none is fully visible and the layout manager
   * returns -1, plus the playlist's playback state name and current index. Nothing is written
   * before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(LIST_INDEX_ID, listIndex);
          if (playlist != null) {
            ed.putString(PLAYER_STATE_ID, playlist.playbackState.name());
            ed.putInt(CURRENT_TRACK_ID, playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * Most UI updates and every seek are gated on this, so the controls never follow a service busy
   * with a different playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * From API level 23 writing system settings needs the user's grant, checked with
   * Settings.System.canWrite; older versions need none.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * True for any device whose phone type is not PHONE_TYPE_NONE, and also when no TelephonyManager
   * is available. Example: a device reporting PHONE_TYPE_NONE gets no ringtone item, and
   * setAsSound refuses ringtones there.
   */
  private boolean isGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Without a menu item yet, refreshAnimating stays true so onCreateOptionsMenu starts the spinner
   * once the menu exists; the flag is also saved across rotation.
   */
  private void startRefreshAnimation() {
    refreshAnimating = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Exactly one of play and pause is shown: pause only while playing and the service holds this
   * playlist, play otherwise. Buttons are looked up lazily because the controls come from an
   * inflated stub.
   */
  private void updatePlayButtons(boolean isPlaying) {
    boolean nowPlaying;

    nowPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (nowPlaying) {
        // hide play button when playing
        playButton.setVisibility(View.GONE);
      } else {
        // show play button when not playing
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (nowPlaying) {
        // show pause button when playing
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        // hide pause button when not playing
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in the indicator color; SHUFFLE keeps the current icon
   * and tints it with the accent.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null) {
      int color = indicatorColor;
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = indicatorColor;
        break;
      case SHUFFLE:
        color = accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in the indicator color, ONE_TRACK the repeat-one icon in the accent,
   * and ALL_TRACKS the repeat icon whose final tint, applied after the switch, is the accent.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      int color = indicatorColor;
      switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = indicatorColor;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Selects index in the playlist and, when the adapter has an item there and the service is
   * known, hands the whole playlist to the service and asks it to play that index; nothing happens
   * while audioService is null. trackTitleView is cleared so updatePlaybackUi, which refreshes the
   * title whenever that view is not cached, shows the new track. If the binding is gone, the play
   * intent is reused to bind again and the UI catches up in onServiceConnected.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem file = null;
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      file = (AudioItem)adapter.getItem(index);
    }
    if (file != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Two states. With the service playing this playlist the seek bar is enabled, sized to the track
   * duration and kept moving by progressUpdater; otherwise it is disabled, both times read 0:00,
   * the title reads no_track, blinking stops and the list is redrawn.
   */
  private void updatePlaybackUi() {
    int currentPos;
    int duration;
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The title is replaced only when the view is not cached, no status is set, or the
          // status still reads no_track, so error texts and broadcast titles are not overwritten
          // on each redraw.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          currentPos = audioService.getPosition();
          // A position of -1 from the service shows 0:00 with an empty bar; a duration of -1
          // likewise shows 0:00.
          if (currentPos != -1) {
            seekBar.setProgress(currentPos);
            setCurrentTimeText(TimeFormatter.format(currentPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener is set again on every call. It seeks only if this playlist is still the one
        // playing when the user drags; otherwise it only shows the dragged time.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // only implement seek where we are actually playing the current playlist
              // allow updating the displayed value otherwise
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              String text = TimeFormatter.format(progress);
              setCurrentTimeText(text);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) { }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The view is forced visible after stopping because the blinker may have stopped in its hidden
   * phase.
   */
  private void stopBlinking() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The controls' background takes the toolbar color, while the accent comes from the status bar
   * color passed to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
    if (toolbarColor != COLOR_KEEP_AS_IS) {
      this.toolbarColor = toolbarColor;

      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(statusBarColor);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Each item is added with the action as group id and the track position as item id, so
   * onContextItemSelected reads the position back with getItemId. The details item appears only
   * when the position resolves to an item, and the ringtone item also needs a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem file = playlist.getItem(position);

      if (file != null) {
        menu.setHeaderTitle(file.title);
        menu.add(CONTEXT_MENU_ITEM_DETAILS, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isGsmPhone()) {
        menu.add(CONTEXT_MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Handle access settings menu returning
    case WRITE_SETTINGS_PERMISSION_REQUEST:
      // Back from the write-settings screen: with the grant, the parked request moves on to the
      // storage permission step; without it, the request is dropped. The superclass is called for
      // every request code.
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
      break;
    default:
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Parks the request, then explains why settings access is needed. OK opens the system screen for
   * this package and the answer comes back in onActivityResult; cancel, any other button or
   * cancelling the dialog drops the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    String dialogMessage = getString(R.string.write_settings_permission_request);

    final int oldRequestCode = requestCode;
    final int oldTrackIndex = trackIndex;
    permissionRequestCode = oldRequestCode;
    permissionTrackIndex = oldTrackIndex;
    showConfirmDialog(dialogMessage,
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
        case DialogInterface.BUTTON_POSITIVE:
          //Ask the user for permission
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
          startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  /**
   * Second step of setting a sound. Without the storage permission it either explains first, when
   * Android says a rationale should be shown, or requests directly; the answer arrives in
   * onRequestPermissionsResult under the same code. With the permission already granted it sets
   * the sound now and clears the parked request.
   */
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.

        String dialogMessage = getString(R.string.file_save_permission_request);

        showConfirmDialog(dialogMessage,
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
              // The parked code set at the top of the method serves as the request code, so the
              // result is routed by sound type.
              ActivityCompat.requestPermissions(Audio446447.this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // A code other than the three sound codes sets nothing but still clears the parked request.
      switch (requestCode) {
      case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case FILE_SAVE_PERMISSION_REQUEST_ALARM:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers the dialog being cancelled without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * The track index comes from the parked field because the result carries only the code. An empty
   * grantResults, as for an interrupted request, counts as a denial. The parked request is cleared
   * for every code, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
    case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        int trackIndex = permissionTrackIndex;
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        int trackIndex = permissionTrackIndex;
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case FILE_SAVE_PERMISSION_REQUEST_ALARM:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        int trackIndex = permissionTrackIndex;
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Names a sound type for error messages; only the ringtone, notification and alarm types are
   * accepted and anything else throws.
   */
  private String getSoundTypeName(int soundType) {
    int typeNameId;
    switch (soundType) {
    case RingtoneManager.TYPE_RINGTONE:
      typeNameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeNameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      typeNameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(typeNameId);
  }

  /**
   * Checks in order: external storage mounted, playlist present, index valid, item not a live
   * stream, and a phone radio for ringtones. Each failure shows its own long toast. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the sound type; notification and
   * alarm sounds need no phone radio.
   */
  private void setAsSound(int trackIndex, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem file = null;

      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          file = playlist.getItem(trackIndex);
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      if (file != null) {
        if (file.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          return;
        }

        if (isGsmPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra(RINGTONE_AUDIO_ITEM_EXTRA, file);
          intent.putExtra(RINGTONE_AUDIO_FOLDER_EXTRA, playlist.folder);
          intent.putExtra(RINGTONE_TYPE_EXTRA, soundType);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * False for null and for the uri recorded in lastBadHtml, true for any other uri.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Receives a fetch result, clears the pending fetch and posts the dialog work to the main
   * thread. A result that is neither null nor the TrackInfo2.empty() instance adds the song title
   * below the track title and builds the listener and bitrate block; otherwise only the track
   * title is used. Artist, album and year are blanked, the description comes from the item and the
   * scroll offset resets.
   */
  void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);

          String newInfo;
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: track "Radio" with song title "Tune" gives "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = track.title;
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
            }

            newInfo = "";

            // A status of 0 reads as offline and any other value as online; the listener counts
            // and the bitrate follow on their own lines.
            int curStatus = R.string.metadata_status_offline;
            if (trackInfo.status != 0) {
              curStatus = R.string.metadata_status_online;
            }
            newInfo += getString(curStatus);

            newInfo += lineSeparator +
                getString(
                    R.string.metadata_current_listeners,
                    trackInfo.currentListeners,
                    trackInfo.uniqueListeners)
                + lineSeparator +
                getString(
                    R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)
                + lineSeparator +
                getString(
                    R.string.metadata_max_listeners,
                    trackInfo.maxListeners)
                + lineSeparator +
                getString(
                    R.string.metadata_bitrate,
                    trackInfo.bitrate);
          } else {
            trackInfoTitle = track.title;
            newInfo = "";
          }
          trackInfoShoutcast = newInfo;

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);

          isNewHtml(track.uri);
        }
      });
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The local broadcast manager must exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio446447_activity_title);

    // The controls stub is inflated from music_controls; NO_ID leaves the inflated root with the
    // id its own layout gives it, and onToolbarSwatchReady later looks it up as
    // R.id.music_controls.
    ViewStub ctrlStub = (ViewStub)findViewById(R.id.music_controls);
    if (ctrlStub != null) {
      ctrlStub.setLayoutResource(R.layout.music_controls);
      ctrlStub.setInflatedId(ViewStub.NO_ID);

      if (ctrlStub.inflate() == null) {
        ctrlStub.setVisibility(View.GONE);
      }
    }

    // Every transport and mode button routes to onClick, which tells them apart by view id.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells the list that adapter changes never change its own size.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (streamId == -1) {
      streamId = ThemeHelper.getDefaultColor(this);
    }

    // restore configuration
    boolean hadSavedState = savedInstanceState != null;
    boolean showingInfo = false;
    boolean pendingInfo = false;

    // Restores dialog state. A saved pendingItem means a detail fetch was interrupted; that, or an
    // open info dialog, makes the playlist load below pass a max age of 0.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingItem != null) {
        pendingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

      // The saved status text is shown at once, before any service connects.
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_KEY);
      refreshEnabled = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The launching intent may name a track to start; refreshAdapter or onServiceConnected plays
      // it once both the playlist and the service exist.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;
    // When the manager is idle, an expandable playlist is loaded from its saved copy and any other
    // is built right here. When the manager is still busy, as across a rotation, the activity
    // waits for its broadcast, recomputes the flags only without saved state, and restarts the
    // spinner if an expansion is running.
    if (!Audio446447_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio446447_track_types, R.array.Audio446447_track_files);
      // refreshEnabled follows playlistExpandable, so only manager-backed playlists get the
      // refresh action.
      if (playlistExpandable) {
        refreshEnabled = true;
        // load old playlist
        // unless the playlist was saved less than a day ago (86400000 msecs), don't bother loading it
        loadPlaylist((!showingInfo && !pendingInfo) ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays, with the
        // same path, modes and id that expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446447/playlist_871500_495624_446447";
        expander = expander.fromResources(this,
            R.array.Audio446447_track_files,
            R.array.Audio446447_track_titles,
            R.array.Audio446447_track_descriptions,
            R.array.Audio446447_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      if (!hadSavedState) {
        refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446447_track_types, R.array.Audio446447_track_files);
      }
      if (Audio446447_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Allow volume buttons to control audio stream volume while playing
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if( display != null ) {
      displayRotation = display.getRotation();
    }

    // Colors are computed from the theme first; onToolbarSwatchReady may recompute them later.
    applyThemeColors(COLOR_KEEP_AS_IS);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Written on every pause so the scroll position and playback state persist even if the process
    // ends.
    savePlaybackState();

    configChanging = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // pendingItem is stored only while a fetch is in progress. The info dialog's scroll offset is
    // read from the live view only while that dialog is showing; otherwise no offset is written.
    if (pendingItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
    }

    savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // save text view scroll position
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    savedInstanceState.putBoolean(START_PROGRESS_KEY, refreshAnimating);
    savedInstanceState.putBoolean(REFRESH_ACTION_KEY, refreshEnabled);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // set a flag indicating the activity is changing; state will persist
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    android.support.v7.app.AlertDialog.Builder builder = null;
    Dialog dialog = null;

    // The progress dialog's cancel stops the running fetch. The info dialog's view is kept in
    // trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll offset
    // from; both ways of closing that dialog clear showingTrackInfo.
    switch (id) {
    case GETTING_TRACK_INFO_DIALOG:
      ProgressDialog ppd = new ProgressDialog(this);
      ppd.setMessage(getString(R.string.getting_track_info));
      ppd.setIndeterminate(true);
      DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel( DialogInterface d ) {
          // cancel the task, if it exists
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;

            removeDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
      };
      ppd.setOnCancelListener(listener);
      dialog = ppd;
      break;
    case TRACK_INFO_DIALOG:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      builder = new android.support.v7.app.AlertDialog.Builder(this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView);
      DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          showingTrackInfo = false;
        }
      };
      builder.setPositiveButton(android.R.string.ok, okClickListener);
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      });
      dialog = builder.create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    TextView titleTextView;
    TextView contentTextView;
    View contentHeading;
    View contentLine;

    // Each section, artist, album, year, stream details and description, shows its heading,
    // divider and text only when its string is non-empty and hides all three otherwise. An empty
    // title falls back to track_has_no_title.
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

        if (titleTextView != null) {
          String titleText = null;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText = trackInfoTitle;
          } else {
            String unknownTitle = getString(R.string.track_has_no_title);
            titleText = unknownTitle;
          }
          titleTextView.setText(titleText);
        }

        contentHeading = trackInfoView.findViewById(R.id.artist_heading);
        contentLine = trackInfoView.findViewById(R.id.artist_line);
        contentTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.VISIBLE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            String str = trackInfoArtist;
            contentTextView.setText(str);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.GONE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        contentHeading = trackInfoView.findViewById(R.id.album_heading);
        contentLine = trackInfoView.findViewById(R.id.album_line);
        contentTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.VISIBLE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            String str = trackInfoAlbum;
            contentTextView.setText(str);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.GONE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        contentHeading = trackInfoView.findViewById(R.id.year_heading);
        contentLine = trackInfoView.findViewById(R.id.year_line);
        contentTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.VISIBLE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            String str = trackInfoYear;
            contentTextView.setText(str);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.GONE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        contentHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        contentLine = trackInfoView.findViewById(R.id.shoutcast_line);
        contentTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.VISIBLE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            String str = trackInfoShoutcast;
            contentTextView.setText(str);
            contentTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.GONE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }

        contentHeading = trackInfoView.findViewById(R.id.description_heading);
        contentLine = trackInfoView.findViewById(R.id.description_line);
        contentTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.VISIBLE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.VISIBLE);
          }
          if (contentTextView != null) {
            contentTextView.setText(trackInfoDescription);
            contentTextView.setVisibility(View.VISIBLE);

            // restore the saved scroll position
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // Posted so the saved offset is applied after the new text has been laid out;
            // showTrackInfo resets trackInfoScrollY to 0 for a fresh dialog.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (contentHeading != null) {
            contentHeading.setVisibility(View.GONE);
          }
          if (contentLine != null) {
            contentLine.setVisibility(View.GONE);
          }
          if (contentTextView != null) {
            contentTextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      // Starts the fetch that fits the pending item: live streams use MetadataTask unless their
      // uri equals lastBadHtml, in which case empty details show at once; asset files go through
      // AssetInfoTask; other files through StreamInfoTask. The callbacks lead on to showTrackInfo,
      // which removes this dialog.
      final AudioItem requestedItem = pendingItem;
      if (requestedItem != null) {
        if (requestedItem.type.isLiveStream()) {
          // stream
          if (!isNewHtml(requestedItem.uri)) {
            TrackInfo2 trackInfo = TrackInfo2.empty();
            showTrackInfo(requestedItem, trackInfo);
          } else {
            pendingItem = requestedItem;

            MetadataTask.ResultCallback listener = new Audio446447MetadataCallback(this, requestedItem);
            MetadataTask mpt = new MetadataTask(listener);
            pendingTask = mpt;
            String url = requestedItem.uri;
            mpt.execute(new String[]{url});
          }
        } else {
          // file
          pendingItem = requestedItem;

          TrackInfoCallback listener = new Audio446447TrackInfoCallback(this, requestedItem);
          if (requestedItem.isAsset()) {
            // asset file
            AssetInfoTask ait = new AssetInfoTask(listener);
            pendingTask = ait;
            try {
              String uri = requestedItem.uri;

              // Asset paths are relative to the playlist folder when one is set. Example: folder
              // "music" and uri "a.mp3" open "music/a.mp3"; with an empty folder "a.mp3" is opened
              // as is.
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                uri = playlist.folder + "/" + uri;
              }
              ait.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    trackInfoTitle = requestedItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = requestedItem.description;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                  }
                });
              }
            }
          } else {
            StreamInfoTask sit = new StreamInfoTask(listener);
            pendingTask = sit;
            sit.execute(new String[]{requestedItem.uri});
          }
        }
      } else {
        // With no pending item the progress dialog is replaced by an info dialog whose fields are
        // all empty.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GETTING_TRACK_INFO_DIALOG);

              trackInfoTitle = "";
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoShoutcast = "";
              trackInfoDescription = "";

              showingTrackInfo = true;
              showDialog(TRACK_INFO_DIALOG);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share becomes a permanent action with its own icon, or is removed when disabled. Refresh is
    // kept only when refreshEnabled, and a spinner requested before the menu existed starts now.
    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshEnabled) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // opens.
    MenuItem group = menu.findItem(R.id.shuffle_mode);

    if (group != null) {
      SubMenu subMenu = group.getSubMenu();
      if (subMenu != null) {
        MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    group = menu.findItem(R.id.repeat_mode);

    if (group != null) {
      SubMenu subMenu = group.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case OFF:
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.refresh: {
      // The list position is saved before the rebuild so refreshAdapter can scroll back to it
      // afterwards.
      savePlaybackState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    }
    case R.id.goto_current_track: {
      // Brings the current track to the top of the list, or tells the user there is none.
      if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
        layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }

      handled = true;
      break;
    }
    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    }
    case R.id.shuffle_mode_off: {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    }
    // Repeat choices from the menu need a playlist; without one they stay unhandled and go to the
    // superclass.
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }
    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }
    case R.id.stop: {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    }
    case R.id.share: {
      // Share text priority: the service's now-playing text unless it reads no_track, followed by
      // the current item's URL when it has one; else the playlist's current item through
      // buildNowPlayingText; else a listening_to line with the theme name.
      String nowPlaying = "";

      boolean usingService = audioService != null && audioService.hasTrack();

      if (usingService) {
        String curStation = audioService.getNowPlayingText();
        if (curStation != null && curStation.length() > 0 && !curStation.equals(getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, curStation);
        }
        AudioItem curItem = audioService.getCurrentItem();
        if (curItem != null) {
          if (curItem.hasUrl()) {

            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += curItem.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, streamId));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);
      handled = true;
      break;
    }
    default:
      break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Worked example: title "Song", artist "A", album "B" gives "Song (A, B)"; with only an album it
   * gives "Song (B)". The URL is appended after a space when the item allows sharing it. Without a
   * title the URL alone is used. The result is wrapped in listening_to unless it is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String curStation = "";

    if (item != null && item.title != null && item.title.length() > 0) {
      String stationName = item.title;
      String stationArtist = item.artist;
      String stationAlbum = item.album;
      String stationYear = item.year;
      boolean hasArtist = stationArtist != null && stationArtist.length() > 0;
      boolean hasAlbum = stationAlbum != null && stationAlbum.length() > 0;
      boolean hasYear = stationYear != null && stationYear.length() > 0;
      if (hasArtist || hasAlbum || hasYear) {
        stationName += " (";
        if (hasArtist) {
          stationName += stationArtist;
          if (hasAlbum) {
            stationName += ", " + stationAlbum;
          }
          // Example with a year: artist "A" and year "2001" give "Song (A, 2001)"; a year alone
          // gives "Song (2001)".
          if (hasYear) {
            stationName += ", " + stationYear;
          }
        } else {
          if (hasAlbum) {
            stationName += stationAlbum;
            if (hasYear) {
              stationName += ", " + stationYear;
            }
          } else if (hasYear) {
            stationName += stationYear;
          }
        }
        stationName += ")";
      }
      if (item.hasUrl()) {
        if (stationName.length() > 0) {
          stationName += " ";
        }
        stationName += item.uri;
      }
      curStation = stationName;
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      String stationUrl = item.uri;
      curStation = stationUrl;
    }

    return curStation.length() == 0 ? curStation : getString(
        R.string.listening_to,
        curStation);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is refreshed on restart, by the manager's last status: EXPANDED
    // runs the expansion again, SAVED reloads with the one-day age, any other status does nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio446447_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // unless the playlist was saved less than a day ago (86400000 msecs), don't bother loading it
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType( this );

    // The player service is bound with the start action and player type 0 unless a binding is
    // active or pending. cacheBound takes bindService's result, so a failed bind is tried again on
    // the next start.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null; onStop unregisters and nulls it,
    // so every start is paired with one stop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(PLAYBACK_STATE_CHANGED_BROADCAST);
      filter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
      filter.addAction(PLAYBACK_POSITION_CHANGED_BROADCAST);
      filter.addAction(TRACK_CHANGED_BROADCAST);
      filter.addAction(ERROR_BROADCAST);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
      filter.addAction(RINGTONE_ERROR_BROADCAST);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(AUDIO_PLAYLIST_MANAGER_LOADED_BROADCAST);
      filter.addAction(AUDIO_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST);
      filter.addAction(AUDIO_PLAYLIST_MANAGER_SAVED_BROADCAST);
      filter.addAction(AUDIO_PLAYLIST_MANAGER_EXPANDED_BROADCAST);
      filter.addAction(AUDIO_PLAYLIST_MANAGER_ERROR_BROADCAST);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Binding completes later in onServiceConnected; until then this draws from any audioService
    // left by an earlier start, or shows the disabled state.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio446447_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task is cancelled before the cache service it reads on its worker thread is
    // unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Unbind from the service
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Any detail fetch is cancelled and the service reference dropped as the activity ends.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onClick(View v) {
    if( v == null ) {
      return;
    }

    int id = v.getId();

    // Play hands the playlist to the service and sends its current index, or 0 without a playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // Previous and next go to the service only while it plays this playlist; otherwise they just
      // move the playlist's selection and redraw the list, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        String action = audioService.getPreviousAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        String action = audioService.getNextAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
      // mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
      case OFF:
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track position set in onCreateItemContextMenu; -1 means the item is
    // not one of these.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    Intent shareIntent = null;

    switch (item.getGroupId()) {
    // Sound items need the write-settings grant first, then storage permission, before setAsSound
    // runs; either step may park the request.
    case CONTEXT_MENU_ITEM_RINGTONE:
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, index);
        } else {
          requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, index);
        }
      }
      break;
    case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, index);
        } else {
          requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, index);
        }
      }
      break;
    case CONTEXT_MENU_ITEM_ALARM_SOUND:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          requestRingtonePermission(FILE_SAVE_PERMISSION_REQUEST_ALARM, index);
        } else {
          requestWriteSettingsPermission(FILE_SAVE_PERMISSION_REQUEST_ALARM, index);
        }
      }
      break;
    case CONTEXT_MENU_ITEM_SHARE:
      if (shareEnabled) {
        // Shares one track's text, built the same way as the now-playing text and falling back to
        // the theme name line; failures toast and fall through to the final return.
        int errorId = 0;
        if (playlist != null) {
          AudioItem shareItem = playlist.getItem(index);
          if (shareItem != null) {
            String nowPlaying = buildNowPlayingText(shareItem);

            if (nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, streamId));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
          } else {
            errorId = R.string.error_could_not_get_selected_item;
          }
        } else {
          errorId = R.string.error_no_playlist;
        }

        if (errorId != 0) {
          Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    case CONTEXT_MENU_ITEM_DETAILS: {
      if (playlist != null) {
        AudioItem file = playlist.getItem(index);
        if (file != null) {
          file.type.isLiveStream();

          // Parks the item and opens the progress dialog; onPrepareDialog then starts the fetch.
          pendingItem = file;
          showDialog(GETTING_TRACK_INFO_DIALOG);
        }
      }
      break;
    }
    case CONTEXT_MENU_ITEM_PLAY:
    case CONTEXT_MENU_ITEM_ALTERNATE_PLAY:
      playTrackAt(index);

      getEventKey();
      getActivityTitleForAnalytics();

      return true;
    // Downloads without playing afterwards, through the bound cache service when available,
    // otherwise by starting it with the download action.
    case CONTEXT_MENU_ITEM_DOWNLOAD_SILENTLY: {
      boolean valid = false;

      if (playlist != null) {
        AudioItem headItem = playlist.getItem(index);
        if (headItem != null) {
          if (headItem.isDownloadable() && !headItem.type.isLiveStream()) {
            valid = true;

            if (audioCacheService != null) {
              audioCacheService.download(headItem.uri);
            } else {
              Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra(EXTRA_FROM_URI, headItem.uri);
              cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
              startService(cacheIntent);
            }
          }
        }
      }

      if (!valid) {
        break;
      }

      return true;
    }
    case CONTEXT_MENU_ITEM_DOWNLOAD: {
      if (playlist != null) {
        AudioItem headItem = playlist.getItem(index);
        if (headItem != null) {
          if (headItem.isDownloadable() && !headItem.type.isLiveStream()) {
            // Download then play: the play intent carries the track index, playlist id, manager
            // prefix and a PendingIntent that reloads the saved playlist, and is itself wrapped in
            // a PendingIntent handed over with the download request. Fresh request codes from
            // IdGenerator keep each PendingIntent distinct from earlier ones.
            int notifyId = IdGenerator.next();

            Playlist currentPlaylist = playlist;
            String title = headItem.title;

            Intent autoplayIntent = new Intent(AUDIO_PLAY_ACTION, null, this, AudioService.class);
            autoplayIntent.putExtra(EXTRA_TRACK_INDEX, index);
            autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (currentPlaylist != null) {
              autoplayIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            }
            autoplayIntent.putExtra(PLAYLIST_MANAGER_PREFIX_EXTRA, Audio446447_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              autoplayIntent.putExtra(EXTRA_TITLE, title);
            }
            Intent loadIntent = Audio446447_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.next(),
                loadIntent, 0);
            autoplayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadAction);

            PendingIntent notifyIntent = PendingIntent.getService(this, notifyId, autoplayIntent, 0);
            if (notifyIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(headItem.uri, false, true, notifyIntent);
              } else {
                Intent cacheIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra(EXTRA_FROM_URI, headItem.uri);
                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, notifyIntent);
                startService(cacheIntent);
              }

              getEventKey();
              getActivityTitleForAnalytics();

              return true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
      }
      break;
    }
    case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
      boolean valid = false;

      // Cancelling needs the bound cache service; there is no intent route here.
      if (playlist != null && audioCacheService != null) {
        AudioItem headItem = playlist.getItem(index);
        if (headItem != null) {
          valid = true;
          audioCacheService.cancelDownload(headItem.uri);
        }
      }

      if (!valid) {
        break;
      }

      return true;
    }
    case CONTEXT_MENU_ITEM_DELETE_CACHE: {
      boolean valid = false;

      if (playlist != null) {
        AudioItem headItem = playlist.getItem(index);
        if (headItem != null) {
          valid = true;

          // Deleting uses the bound cache service when available, otherwise starts it with the
          // delete action for this uri.
          if (audioCacheService != null) {
            audioCacheService.deleteCache(headItem.uri);
          } else {
            Intent cacheIntent = new Intent(CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra(EXTRA_FROM_URI, headItem.uri);
            startService(cacheIntent);
          }
        }
      }

      if (!valid) {
        break;
      }

      return true;
    }
    case CONTEXT_MENU_ITEM_PAUSE:
      // Pause and stop act only on the row that is the current track of the playlist the service
      // is playing.
      if (audioService != null && playlist != null) {
        boolean valid = playlist.isSameAs(audioService.getPlaylist());
        valid = valid && playlist.isCurrentIndex(index);
        if (valid) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);

          return true;
        }
      }
      break;
    case CONTEXT_MENU_ITEM_STOP:
      if (audioService != null && playlist != null) {
        boolean valid = playlist.isSameAs(audioService.getPlaylist());
        valid = valid && playlist.isCurrentIndex(index);
        if (valid) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);

          return true;
        }
      }
      break;
    case CONTEXT_MENU_ITEM_RESET_DOWNLOAD:
      // Resetting clears the stored download progress through the cache service; for the track now
      // playing it also seeks back to 0.
      if (audioService != null && playlist != null) {
        boolean updated = false;
        boolean playing = playlist.isSameAs(audioService.getPlaylist());
        playing = playing && playlist.isCurrentIndex(index);
        if (playing) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
          }
          updated = true;
        } else if (audioCacheService != null) {
          audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
          updated = true;
        }
        if (updated) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();

            return true;
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    // Groups that break out of the switch end here, so every listed group reports the item as
    // handled, even when nothing was done.
    return true;
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Both callers set playlist to newPlaylist first. When the service's list does not match
        // it but is the same playlist, the service's current track is carried over; when it is
        // another playlist entirely, the method returns without handing anything over. When it
        // matches, only the playback state is copied.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Example: the service is on index 4. If the new list holds the same item at 4 it stays
          // 4; otherwise the item is searched for, then its URI, and when both fail the new list
          // keeps its own current index.
          int newTrackNumber = servicePlaylist.getCurrentIndex();
          // The track is searched for again when the service's index is not valid in the new
          // playlist, or when the new playlist's item at that index differs from what the service
          // reports as current.
          if (!newPlaylist.isValidIndex(newTrackNumber) || !AudioItem.areSame(newPlaylist.getItem(newTrackNumber), audioService.getCurrentItem())) {
            // find the service's current track in the new playlist
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              newTrackNumber = newPlaylist.indexOf(currentTrack);
              if (newTrackNumber == -1) {
                // fall back to URL matching
                newTrackNumber = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              newTrackNumber = -1;
            }
          }
          if (newPlaylist.isValidIndex(newTrackNumber)) {
            newPlaylist.setCurrentIndex(newTrackNumber);
          }
        }
        // The playback state is copied so the new list shows what the service is doing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (RINGTONE_SET_BROADCAST.equals(action)) {
      } else if (RINGTONE_ERROR_BROADCAST.equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Applies the manager's answers. LOADED and EXPANDED adopt the manager's playlist with the
   * stored modes, sync it with the service and redraw the list; LOADED also saves it again and
   * refreshes the controls, EXPANDED stops the spinner. NOT_LOADED falls back to expanding the
   * resources, and ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (AUDIO_PLAYLIST_MANAGER_LOADED_BROADCAST.equals(action)) {
        // Decided before the playlist is replaced: true when the service has no playlist or holds
        // the one displayed until now, so it is given the new one below.
        boolean loadedCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist currentPlaylist = Audio446447_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          savePlaylist();

          if (loadedCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlaybackUi();

          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      } else if (AUDIO_PLAYLIST_MANAGER_NOT_LOADED_BROADCAST.equals(action)) {
        expandPlaylist();
      } else if (AUDIO_PLAYLIST_MANAGER_EXPANDED_BROADCAST.equals(action)) {
        boolean loadedCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist currentPlaylist = Audio446447_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (loadedCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      } else if (AUDIO_PLAYLIST_MANAGER_SAVED_BROADCAST.equals(action)) {
        // do nothing
      } else if (AUDIO_PLAYLIST_MANAGER_ERROR_BROADCAST.equals(action)) {
        String statusName = intent.getStringExtra(PLAYLIST_MANAGER_STATUS_EXTRA);

        if (statusName != null) {
          // valueOf throws for a status name that is not a constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast while the service is not playing this playlist. State changes update
   * buttons, blinking and seek bar and redraw the list; position changes move the seek bar; text
   * changes and errors update the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if (PLAYBACK_STATE_CHANGED_BROADCAST.equals(action)) {
        String stateName = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
        switch (newState) {
        // Preparing already shows the pause button and resets the time before audio starts.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);

          stopBlinking();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Paused:
          updatePlayButtons(false);

          if (progressBlinker != null) {
            progressBlinker.start();
          }
          break;
        case Playing:
          updatePlaybackUi();

          updatePlayButtons(true);

          stopBlinking();
          break;
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");

          updatePlayButtons(false);

          stopBlinking();

          // After a stop the title is cleared, unless it already reads no_track.
          if (statusText != null) {
            if (!statusText.equals(getString(R.string.no_track)))  {
              setTrackTitle("");
            }
          }
          break;
        default:
          break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (PLAYBACK_POSITION_CHANGED_BROADCAST.equals(action)) {
        if (seekBar != null) {
          int progress = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
          seekBar.setProgress(progress);
          String text = TimeFormatter.format(progress);
          setCurrentTimeText(text);
        }
      } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
        String status = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
        // An empty text shows no_track. While the service is stopped, a non-empty text is blanked
        // unless the title currently reads no_track. Example: stopped with title "Song", text
        // "Song" arrives and the title becomes empty.
        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  status = "";
                }
              }
            }
          }
        }

        setTrackTitle(status);
      } else if (TRACK_CHANGED_BROADCAST.equals(action)) {
        // nothing to update when the track changes
      } else if (ERROR_BROADCAST.equals(action)) {
        String status = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (status != null) {
          setTrackTitle(status);
        }
      }
    }
  }

  /**
   * Looked up on first use and then cached.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the comparisons elsewhere follow
   * the intended title.
   */
  private void setTrackTitle(String s) {
    statusText = s;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }
}
