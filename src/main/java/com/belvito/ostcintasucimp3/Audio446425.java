/*
 * Runs a playlist screen for an audio player. It builds or loads a Playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat actions to a bound
 * AudioService, mostly by starting that service with action intents. Service state comes back
 * through local broadcasts handled by AudioServiceReceiver, which drives the seek bar, time
 * labels, play/pause buttons and title line. PlaylistManagerReceiver adopts playlists that
 * Audio446425_PlaylistManager has loaded or expanded and hands them to the service. Binding and
 * receiver registration happen in onStart and are undone in onStop. A second binding to
 * AudioCacheService starts CacheSyncTask, which reconciles each track's cache record with the
 * files on disk.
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
import android.support.v7.app.AlertDialog;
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

import com.belvito.ostcintasucimp3.CacheItem.CacheState;
import com.belvito.ostcintasucimp3.Playlist.RepeatMode;
import com.belvito.ostcintasucimp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click, adapter item click and item context menu listener interfaces, so the
 * control buttons and the PlaylistAdapter rows all call straight back into this activity instead
 * of into separate listener objects.
 */
public class Audio446425 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener {

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable passes
   * it this activity and the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means not yet resolved; onCreate replaces it with ThemeHelper's default color, and the
   * share actions pass it to ThemeHelper.getThemeName for the fallback message.
   */
  int themeColor = -1;
  /**
   * Together with pendingTrackIndex, this remembers which sound type (1 ringtone, 2 notification,
   * 3 alarm) and which track position a ringtone request is for while the permission dialog or the
   * system write-settings screen is open. -1 means nothing is pending, and every exit path of that
   * flow resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Track position taken from the launching intent's "AutoPlayTrack" extra. It is played once both
   * the playlist and the service exist, by refreshPlaylistView or onServiceConnected, whichever
   * sees both first, and is then reset to -1 so it plays only once.
   */
  private int autoPlayTrack = -1;

  private int toolbarColor;
  /**
   * Holds the text last passed to setTrackTitle, even when the view could not be found. The
   * receivers compare it with the no_track string to tell a real title from the placeholder, and
   * it is saved in the instance state.
   */
  private String statusText;
  /**
   * The item whose info the progress dialog (id 3) is currently fetching. It is saved as a
   * parcelable so a recreated activity can tell that a lookup was in progress, and it is cleared
   * when the lookup finishes or is cancelled.
   */
  AudioItem pendingItem;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private AudioService audioService;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioCacheService cacheService;
  private Toast toast = null;
  private View trackInfoView;

  /**
   * Compared by differsFromLastBadHtml with a live stream's URI before any metadata task starts;
   * on a match, empty info is shown instead of a network lookup. It is declared volatile, so a
   * write made off the UI thread becomes visible to the UI thread, and it is saved under the
   * "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * The running track-info task, if any. It is cancelled when the progress dialog is cancelled or
   * the activity is destroyed, and it is cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask infoLoader;
  /**
   * Starting tint for the controls, kept until applyThemeColors runs from onCreate or
   * onToolbarSwatchReady; secondaryColor below starts with the same value.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Set only in onServiceConnected. bindingRequested is set as soon as bindService is called, so
   * onStop unbinds when either flag is true; this covers a bind that was requested but has not
   * connected yet.
   */
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  /**
   * True when the playlist is managed by Audio446425_PlaylistManager (loaded from or expanded into
   * the json file) rather than built directly from resources. It decides whether onStop saves and
   * onRestart reloads, and it is carried across recreation in the instance state.
   */
  private boolean playlistExpandable;
  /**
   * All four menu flags start true. Each one gates both the context menu entry added in
   * onCreateItemContextMenu and the matching branch in onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, the share item is forced into the toolbar with its own icon; otherwise
   * onCreateOptionsMenu removes it.
   */
  private boolean shareInToolbar = true;
  /**
   * When true, refreshPlaylistView or onServiceConnected plays track 0 if the service is idle.
   * onCreate resets it to false, and both consumers clear it after use.
   */
  private boolean playFirstOnLoad;
  /**
   * Display rotation recorded once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Set when the framework asks for a non-configuration instance (a configuration change is under
   * way) and cleared again in onPause.
   */
  private boolean retainingConfig;
  /**
   * Keeps the refresh action in the options menu. It is true whenever the playlist is expandable,
   * and it is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Means the refresh animation should run but could not be started yet because the menu item did
   * not exist. onCreateOptionsMenu starts it once the item exists, and it is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean progressActive;
  /**
   * Toggled by the blinker on each tick to alternate the current-time label between visible and
   * invisible while paused.
   */
  private boolean blinkState = false;
  /**
   * Holds the result of the cache bindService call, so onStop unbinds only a binding that the
   * system accepted.
   */
  private boolean cacheBound;
  /**
   * The trackInfo fields hold the content of the track info dialog (id 2). showTrackInfo fills
   * them, onPrepareDialog copies them into the views, and onSaveInstanceState/onCreate carry them
   * across recreation. trackInfoScrollY restores the description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is meant to be open. onPrepareDialog leaves the views
   * untouched when it is false, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  /**
   * Also used to read and restore the first visible row (savePlaybackState / refreshPlaylistView)
   * and to jump to the current track from the menu.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView trackList;

  /**
   * Created with no looper argument while the activity is constructed on the main thread, so work
   * posted from showTrackInfo and onPrepareDialog runs on the UI thread.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  private SeekBar seekBar;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheController serviceTask;
  /**
   * The running cache reconciliation; onStop cancels it so it cannot refresh the list of a stopped
   * activity.
   */
  private CacheSyncTask cacheTask;
  /**
   * Null whenever the menu has no refresh action, or before the menu is created; the refresh
   * animation helpers check for this.
   */
  private MenuItem refreshMenuItem;

  /**
   * These views are looked up lazily with findViewById and cached. onStop nulls trackTitleView and
   * seekBar, and playTrackAt nulls trackTitleView, so the next use looks them up again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton pauseButton;
  private ImageButton playButton;

  /**
   * Lowercases "Audio" and appends "_event", giving "audio_event". Every caller in this class
   * discards the result.
   */
  private static String getAnalyticsEventName() {

    String name = "Audio";
    return (name.toLowerCase() + "_event");
  }
  @Override
  protected String getActivityTitleForAnalytics() {

    return (getString(R.string.Audio446425_activity_title));
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return ("Audio");
  }
  /**
   * Runs the storage-permission step of setting a sound. If WRITE_EXTERNAL_STORAGE is already
   * granted, setAsSoundType runs at once. Otherwise the permission is requested with requestType
   * as the request code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to ringtone,
   * notification and alarm.
   */
  private void requestStorageThenSet(final int requestType,
                                     int trackIndex) {

    // Stored before any dialog opens, because the dialog callbacks and onRequestPermissionsResult
    // only see these fields, not the arguments.
    pendingRequestCode = requestType;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the request goes through a confirm
      // dialog first. OK requests the permission; Cancel, an unknown button or dismissing the
      // dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingRequestCode still equals requestType here, because nothing else
                    // writes it while the dialog is open.
                    ActivityCompat.requestPermissions(Audio446425.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No rationale is needed, so the request goes straight to the system; the answer arrives
        // in onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    } else {
      // Maps request codes to RingtoneManager types; any other code sets nothing but still clears
      // the pending state below.
      switch (requestType) {
        case 1:
          setAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The request was served synchronously, so nothing is left pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * Asks Audio446425_PlaylistManager to load the saved json playlist, passing maxAgeMillis as the
   * age limit; callers here pass 86400000 ms (24 hours) or 0. The outcome comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {

    Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.LOAD",
        null, this, Audio446425_PlaylistManager.class);
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446425_playlist.json");
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // On failure TrackInfo2.empty() is passed as the result.
  void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
    // Clears the task and pending item first, so a late cancel of the progress dialog finds
    // nothing to cancel. The UI work is posted to the handler, so callbacks from background tasks
    // never touch dialogs off the UI thread.
    infoLoader = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          // Dismisses the "getting track info" progress dialog and discards it, so the next
          // showDialog(3) creates a fresh one.
          removeDialog(3);
          String sshoutcast = "";
          // Tested by reference, so only the exact object returned by TrackInfo2.empty() (or null)
          // counts as no result. Only the item's own title is shown in that case, and the stream
          // section stays empty.
          if ((result == null) || (result == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
          } else {
            String sep = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Song" give "Radio", two line separators,
            // then "Song". An empty song title leaves just the item title.
            trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + sep + sep + result.getSongTitle() : item.title;
            // A non-zero status reads as online. The status line is followed by separate lines for
            // current/unique listeners, peak, max and bitrate, all taken from the result.
            sshoutcast = (result.status != 0) ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            sshoutcast = sshoutcast + sep +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                getString(R.string.metadata_bitrate, result.bitrate);
          }

          trackInfoShoutcast = sshoutcast;
          // Artist, album and year are always blanked, so onPrepareDialog hides those three
          // sections for both live and non-live results.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // Resets the scroll, so a newly shown description starts at the top instead of at the
          // offset left by a previous track.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }
  /**
   * SEQUENTIAL (and any other unexpected mode) sets the shuffle drawable tinted with
   * secondaryColor. SHUFFLE keeps the current drawable and only switches the tint to primaryColor.
   */
  private void updateShuffleIcon(ShuffleMode mode) {

    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Applies the mode to both the activity's playlist and the service's playlist, updates the icon,
   * persists the mode and optionally toasts. The menu handlers pass null for toastText, so they
   * change the mode silently.
   */
  private void setShuffleMode(ShuffleMode mode, String toastText) {

    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // Shuffling happens as soon as the mode is switched on, which reorders the list
        // immediately rather than at the next advance.
        playlist.shuffle();
      }
    }

    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        // The service list is shuffled only when its order differs from the activity's list. After
        // onServiceConnected both fields can hold the same object; that list was just shuffled
        // above, its order matches, and it is not shuffled a second time.
        if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(mode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored by enum name; getShuffleMode reads it back with valueOf. commit() writes
        // synchronously, so the value is on disk before the method returns.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }
  /**
   * OFF and unknown modes show the plain repeat drawable in secondaryColor. ONE_TRACK switches to
   * the repeat-one drawable in primaryColor, and ALL_TRACKS shows the plain drawable in
   * primaryColor.
   */
  private void updateRepeatIcon(RepeatMode mode) {

    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (mode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The following setColorFilter call replaces this filter, so the visible tint for
          // ALL_TRACKS is primaryColor with SRC_IN.
          button.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * The service gets the mode first, then the activity's playlist, so both agree even when they
   * are different objects. The mode is then persisted under "REPEAT_MODE" for getRepeatMode.
   */
  private void setRepeatMode(RepeatMode mode, String toastText) {

    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0)) {
      showToast(toastText);
    }
  }
  /**
   * A private preferences file holding only the shuffle and repeat modes. It is separate from
   * getPreferences(0), which keeps the list scroll position and playback state for this activity.
   */
  private SharedPreferences getAppPreferences() {

    return (getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", Context.MODE_PRIVATE));
  }
  /**
   * The stored preference wins, with OFF as its default, so the result is non-null whenever
   * preferences are available. The playlist → service → OFF chain is reached only when
   * getAppPreferences returns null. A stored string that names no constant makes valueOf throw
   * IllegalArgumentException.
   */
  private RepeatMode getRepeatMode() {

    SharedPreferences prefs = getAppPreferences();
    RepeatMode mode = (prefs != null) ?
        RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }
  /**
   * Same lookup as getRepeatMode, reading "PLAYLIST_MODE" with SEQUENTIAL as the default.
   */
  private ShuffleMode getShuffleMode() {

    SharedPreferences prefs = getAppPreferences();
    ShuffleMode mode = (prefs != null) ? ShuffleMode.valueOf(prefs.getString(
        "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  /**
   * OK and Cancel share one click listener and are told apart by the button id. Back or an outside
   * touch goes to cancelListener instead, so callers must reset their state in both places.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    AlertDialog dialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }
  /**
   * True when the service is bound and holds the same playlist as this activity, whatever its
   * playback state. Most controls use it to decide whether a broadcast or a button applies to this
   * screen.
   */
  private boolean isCurrentPlaylistPlaying() {

    return ((audioService != null) && (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist()));
  }
  /**
   * Before API 23 there is no runtime write-settings permission, so writing settings counts as
   * allowed.
   */
  private boolean canWriteSettings() {

    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
        Settings.System.canWrite(this) : true);
  }
  /**
   * Only a reported PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as a
   * phone, so the ringtone option stays available in that case.
   */
  private boolean hasTelephony() {

    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    return ((telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }
  /**
   * Brings the player controls in line with the service. When the service is absent or plays a
   * different playlist, everything is reset to "0:00" and the no_track title. Otherwise the seek
   * bar range, position, times and play/pause state are taken from the service, and a user-drag
   * listener is installed.
   */
  private void updateControls() {

    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      String timeString;
      if ((audioService == null) || !isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        // The list is refreshed so rows lose any now-playing marking; trackList must already be
        // set, as onCreate does.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar's range is the track duration reported by the service, so progress values
          // are positions in the same units.
          seekBar.setMax(audioService.getDuration());

          // set the track title if none is shown yet
          if ((trackTitleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int position = audioService.getPosition();
          // -1 means the service cannot report a position; the control shows 0 and "0:00" in that
          // case, as it does for an unknown duration below.
          if (position != -1) {
            seekBar.setProgress(position);
            timeString = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTime(timeString);

          final int duration = audioService.getDuration();
          timeString = (duration != -1) ? TimeFormatter.format(duration) :
              "0:00";
          setTotalTime(timeString);

          // keep updating the progress while playing
          if (audioService.isPlaying()) {
            // Starts the once-a-second progressRunnable loop, which keeps re-posting itself while
            // the service is playing.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only when this playlist is the one loaded in the service. The
        // time label still follows the thumb in either case, and progress set by code is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          public void onStartTrackingTouch(final SeekBar bar) { }

          public void onStopTrackingTouch(final SeekBar bar) { }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  /**
   * Stops the blinker and forces the label visible, because the blink may have stopped on its
   * invisible phase.
   */
  private void stopTitleBlink() {

    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * The text is recorded in statusText before the view lookup, so a missing view still leaves the
   * state that the receivers and onSaveInstanceState read.
   */
  private void setTrackTitle(String text) {

    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  private void setCurrentTime(String text) {

    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  private void setTotalTime(String text) {

    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  /**
   * Shows exactly one of play or pause. Pause appears only when the caller says playing and this
   * activity's playlist is the one loaded in the service.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

    boolean showPause = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }
  /**
   * Resolves primary and secondary tints, then applies them to the controls. A color of -1 means
   * "take it from the toolbar theme"; if the theme attribute is absent, primaryColor keeps its
   * previous value. Playback buttons and time/title text get primaryColor, while the shuffle and
   * repeat indicators get secondaryColor until updateShuffleIcon/updateRepeatIcon retint them for
   * the current mode.
   */
  private void applyThemeColors(int color) {

    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
      }
    } else {
      primaryColor = color;
    }

    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      // The secondary tint is derived from the toolbar theme colors relative to the primary one.
      // Without a toolbar theme it stays equal to primaryColor.
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), primaryColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }
  /**
   * Binds the current playlist to the RecyclerView, restores the saved scroll position, then
   * decides whether to start playback. A pending autoPlayTrack takes priority over
   * playFirstOnLoad, and neither one interrupts this same playlist when it is already playing or
   * paused in the service.
   */
  private void refreshPlaylistView() {

    if (trackList == null) {
      return;
    }

    // The adapter is created once with this activity as click and context-menu listener. Later
    // calls only swap in the new playlist, so list state and listeners survive reloads.
    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio446425);
      trackList.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // "listIndex" is written by savePlaybackState; a missing value scrolls to the top.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      boolean samePlaylist = false;
      if (autoPlayTrack >= 0) {
        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts when the service is stopped, or paused on a different playlist. Example:
        // paused on this same list, nothing happens and the user resumes where they left off.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        // Cleared even when nothing was played, so a later reload does not replay the intent's
        // track.
        autoPlayTrack = -1;
      } else if (playFirstOnLoad) {
        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      } else {
        // Neither autoplay request is pending, so playFirstOnLoad is left untouched.
        return;
      }
      playFirstOnLoad = false;
    }
  }
  // Copies the current playlist's items so a background task can read them without touching the
  // live list. Returns null when there is no playlist.
  private AudioItem[] snapshotItems() {
    if (playlist == null) {
      return null;
    }
    // The array is sized from the list at copy time, so later changes to the playlist do not
    // affect a running task. CacheSyncTask skips any null entries.
    AudioItem[] items = new AudioItem[playlist.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = playlist.getItem(i);
    }
    return items;
  }
  /**
   * False when there is no cache service or the name is null or empty; otherwise it checks that
   * the file at the service's cache path exists.
   */
  private boolean cachedFileExists(String fileName) {
    return ((cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
        new File(cacheService.getCachePath(fileName)).exists());
  }
  // Makes the loaded playlist take over the service's current track and state.
  private void syncServicePlaylist(Playlist loaded) {
    // Callers assign the loaded list to playlist before calling, so matches(playlist) and
    // isSameAs(loaded) below test the same list. When the service's list neither matches nor is
    // the same list as the loaded one, the method returns without installing anything.
    if ((audioService != null) && (loaded != null)) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSameAs(loaded)) {
            return;
          }
          // The service's index is kept only while the loaded list holds the item actually playing
          // there. When it does not, the current item is looked up in the loaded list, first as
          // the same item and then by URI alone.
          int index = serviceList.getCurrentIndex();
          if ((index == -1) ||
              !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list takes the service's playback state, so the row indicators show what the
        // service is actually doing.
        loaded.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loaded);
      // startIndex is reset to 0 at every hand-over in this class.
      audioService.startIndex = 0;
    }
  }
  /**
   * Reconciles the cache records with the files on disk and with the service's playback state for
   * every track in the playlist. The activity, playlist and items fields must be set before
   * execute(). The loop stops
   * early once the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * The outer activity. Its audioService and cacheService fields are read from the background
     * thread while the task runs, and items must be a snapshot from snapshotItems so the live
     * playlist is not walked concurrently.
     */
    Audio446425 activity;
    Playlist playlist;
    AudioItem[] items;

    /**
     * Returns a Boolean that is true when any cache record changed. With a bound player the loop
     * also corrects playing/streaming/paused states; without one it only reconciles saved and
     * downloaded flags with the files on disk.
     */
    @Override
    protected final Object doInBackground(Object[] param) {
      boolean cacheUpdated = false;
      final AudioService player = activity.audioService;

      // With no items, no playlist or no cache service yet, no record is touched and false is
      // returned.
      if ((items != null) && (playlist != null) && (activity.cacheService != null)) {
        // Both settings are read once per run, so toggling them mid-run takes effect on the next
        // sync.
        final boolean cacheFilesEnabled = CacheSettings.isCacheEnabled();
        final boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

        cacheUpdated = false;
        if (player != null) {
          final boolean isCurrentPlaylist =
              playlist.isSameAs(player.getPlaylist());
          // When the service plays another list, every item is compared against AudioItem.empty()
          // instead of the service's current item.
          final AudioItem currentItem = (isCurrentPlaylist) ?
              player.getCurrentItem() : AudioItem.empty();
          final int playlistSize = items.length;
          for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
            AudioItem item = items[i];
            if (item != null) {
              String link = item.uri;
              final boolean isCurrentTrack = item.isSameAs(currentItem);
              // Only URIs already known to the cache service are reconciled; unknown tracks are
              // left for the cache service to create.
              if (activity.cacheService.isLoaded(link)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(link);
                // A saved record loses its saved flag when caching is disabled or its file is
                // gone, so the row no longer claims an offline copy.
                if (cacheItem.saved) {
                  boolean fileExists = cacheFilesEnabled && activity.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setSaved(link, false);
                    cacheUpdated = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = cacheFilesEnabled && activity.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    activity.cacheService.setSaved(link, true);
                  } else {
                    activity.cacheService.setStatus(link, CacheState.NONE);
                  }
                  cacheUpdated = true;
                }
                CacheState state = cacheItem.state;
                // With auto-download on, queued tracks are handed to the downloader, except
                // non-downloadable items and live streams.
                if (cacheQueueEnabled &&
                    (state == CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (((state == CacheState.PLAYING) ||
                    (state == CacheState.STREAMING)) &&
                    (!isCurrentPlaylist || !isCurrentTrack)) {
                  activity.cacheService.setStatus(link, CacheState.STOPPED);
                  cacheUpdated = true;
                }
              }
              // The service's current track gets its live state: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped player leaves the record as the checks
              // above set it.
              if (isCurrentPlaylist && isCurrentTrack) {
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    activity.cacheService.setStatus(link, CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(link, CacheState.PLAYING);
                  }
                  cacheUpdated = true;
                } else if (player.isPaused()) {
                  activity.cacheService.setStatus(link, CacheState.PAUSED);
                  cacheUpdated = true;
                }
              }
            }
          }
        } else {
          final int playlistSize = items.length;
          for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
            AudioItem item = items[i];
            if (item != null) {
              String link = item.uri;
              if (activity.cacheService.isLoaded(link)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(link);
                if (cacheItem.saved) {
                  boolean fileExists = cacheFilesEnabled && activity.cachedFileExists(cacheItem.fileName);
                  if (!fileExists) {
                    activity.cacheService.setSaved(link, false);
                    cacheUpdated = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  boolean fileExists = cacheFilesEnabled && activity.cachedFileExists(cacheItem.fileName);
                  if (fileExists) {
                    activity.cacheService.setSaved(link, true);
                  } else {
                    activity.cacheService.setStatus(link, CacheState.NONE);
                  }
                  cacheUpdated = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return (new Boolean(cacheUpdated));
    }

    @Override
    protected final void onPostExecute(Object result) {

      boolean cacheUpdated = ((Boolean) result).booleanValue();
      if (!isCancelled() && cacheUpdated && (activity.trackList != null)) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so a task cancelled in onStop
     * leaves the list untouched.
     */
    @Override
    protected final void onCancelled() { }
  }
  /**
   * Receives the service's local broadcasts and updates this screen only while its playlist is the
   * one loaded in the service. Broadcasts about another playlist are dropped before the action is
   * read.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String uriString;
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      String action = intent.getAction();
      if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
        // For STATE_CHANGED, uriString carries the PlaybackState constant name, which valueOf
        // turns back into the enum.
        uriString =
            intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
        intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(uriString);
        switch (playbackState) {
          // Stopped: progress and time go back to zero, the play button shows, and blinking stops.
          // A real title is blanked, but the no_track placeholder is left in place.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);

            stopTitleBlink();
            boolean haveTrackTitle =
                ((statusText != null) && !statusText.equals(getString(R.string.no_track)));
            if (haveTrackTitle) {
              setTrackTitle("");
            }
            break;
          // Preparing: the upcoming track's text is shown and the pause button appears before
          // audio starts, with the position reset.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Playing: updateControls also sets the duration and restarts the once-a-second progress
          // loop.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // Paused: the current-time label starts blinking until the next Stopped, Preparing or
          // Playing state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // Every state change refreshes the list so the per-row playback indicators follow the
        // service.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is null before updateControls has run or after onStop, and the position
        // update is then skipped.
        if (seekBar != null) {
          final int position =
              intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        uriString =
            intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
        String text;
        // An empty text shows the no_track placeholder. A text arriving while stopped, with a real
        // title already shown, blanks the title instead. With no service the state counts as
        // Preparing, so the text is shown.
        if ((uriString != null) && (uriString.length() != 0)) {
          AudioService.PlaybackState playbackState = (audioService == null) ?
              AudioService.PlaybackState.Preparing :
              audioService.getPlaybackState();
          boolean haveTrackTitle =
              ((statusText != null) && !statusText.equals(getString(R.string.no_track)));
          if ((playbackState == AudioService.PlaybackState.Stopped) &&
              haveTrackTitle) {
            text = "";
          } else {
            text = uriString;
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
        // unhandled
      } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
        // Service errors reuse the title line as the place to show the message.
        uriString =
            intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
        if (uriString != null) {
          setTrackTitle(uriString);
        }
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!"com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  /**
   * Reacts to Audio446425_PlaylistManager's results. Loaded or expanded playlists are adopted,
   * with the stored shuffle and repeat modes applied over whatever the file held, then synced into
   * the service and shown. A missing saved playlist falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String statusString;
      PlaylistStatus status;
      String action = intent.getAction();
      if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced. It is true when the service has no list yet or
        // holds the list being replaced, and only then is the loaded list pushed to the service
        // below.
        final boolean playing = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSameAs(playlist));
        final RepeatMode mode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        // The manager publishes its result through this static accessor rather than through the
        // broadcast extras.
        final Playlist loaded = Audio446425_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Writes the adopted list, with the applied modes, back to the json file.
          savePlaylist();
          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateControls();
          if ((audioService != null) && isCurrentPlaylistPlaying() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as PLAYLIST_LOADED, but without a save (the expand request asks the
        // manager to save afterwards) and without updateControls.
        final boolean playing = (audioService != null) &&
            ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final RepeatMode mode = getRepeatMode();
        final ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loaded = Audio446425_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // unhandled
      } else if ("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.ERROR".equals(action)) {
        statusString = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // STATUS carries a PlaylistStatus name. Only an expanding error stops the spinner; load
          // and save errors change nothing here.
          status = PlaylistStatus.valueOf(statusString);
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
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * When the menu already has the refresh item, its action view is expanded and nothing stays
   * pending. Before the menu exists, progressActive is set instead, and onCreateOptionsMenu calls
   * back here once the item exists.
   */
  private void startRefreshAnimation() {
    boolean animationReady;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      animationReady = false;
    } else {
      animationReady = true;
    }
    progressActive = animationReady;
  }
  /**
   * Collapses the refresh action and clears the pending flag, so a later menu creation does not
   * restart it.
   */
  private void stopRefreshAnimation() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressActive = false;
  }
  /**
   * Selects trackIndex and asks the service to play it. Nothing is sent unless the adapter returns
   * an item at that index and the service is bound. trackList must be set, because its adapter is
   * read unconditionally.
   */
  private void playTrackAt(int trackIndex) {

    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem item = (adapter != null) ?
        (AudioItem) adapter.getItem(trackIndex) : null;
    if ((item != null) && (audioService != null)) {
      // Hands this playlist to the service first, so TRACK_INDEX in the play intent refers to this
      // list's order, including any shuffle.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Drops the cached title view so the next setTrackTitle looks it up again.
      trackTitleView = null;

      // The play intent doubles as the bind intent when no binding exists yet. onServiceConnected
      // then calls updateControls; otherwise the controls are refreshed now.
      if (!serviceBound) {
        bindingRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }
  /**
   * Rebuilds the playlist from resources through Audio446425_PlaylistManager. A Playlist
   * describing this screen is built and published as the manager's current list, then the manager
   * is given the four resource arrays and told to save the result to the json file. The answer
   * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation runs until then.
   */
  private void expandPlaylist() {

    Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio446425_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.path = "Audio446425/playlist_871500_495624_446425";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The class name serves as the playlist id.
    expander.playlistId = getClass().getName();
    Audio446425_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio446425_track_files);
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio446425_track_titles);
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio446425_track_descriptions);
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio446425_track_types);
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446425_playlist.json");
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }
  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index
   * holds an item, that it is not a live stream, and that a ringtone is only set on a device with
   * telephony. Each failure shows a long toast; on success SetRingtoneService gets the item, the
   * playlist folder and the RingtoneManager type.
   */
  private void setAsSoundType(int trackIndex, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ?
            playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() &&
              (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Only RINGTONE, NOTIFICATION and ALARM are accepted; any other type throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String getSoundTypeLabel(int type) {

    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return (getString(resId));
  }
  /**
   * Stores the first completely visible row under "listIndex" in this activity's preferences,
   * using 0 when no row is fully visible. When a playlist exists, its playback state name and
   * current index are stored too. Runs from onPause and before a refresh, so refreshPlaylistView
   * can restore the scroll position.
   */
  private void savePlaybackState() {

    if (layoutManager == null) {
      return;
    }

    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  /**
   * Builds the share text for an item. Artist, album and year go in parentheses after the title,
   * joined by ", ", and a URL is appended after a space when the item has one. Examples: title
   * "T", artist "A", album "B" gives "T (A, B)"; title "T", album "B", year "Y" gives "T (B, Y)";
   * title "T" with only year "Y" gives "T (Y)". With no title, the bare URI is used.
   */
  private String describeTrack(AudioItem item) {

    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is never empty here, so a URL always follows a space.
        text = item.hasUrl() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // The result is wrapped in the listening_to string only when the track text is not empty.
    return ((text.length() > 0) ? getString(R.string.listening_to, text) : text);
  }
  /**
   * False for a null string, so a live stream without a URI never starts a metadata task and shows
   * empty info instead.
   */
  private boolean differsFromLastBadHtml(String s) {
    return ((s != null) && !s.equals(lastBadHtml));
  }
  /**
   * A single Toast is reused, so a new message replaces the text of one already showing instead of
   * queueing behind it. Null or empty messages are ignored.
   */
  private void showToast(String message) {

    if ((message != null) && (message.length() > 0)) {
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
   * Runs the write-settings step. The pending type and track are stored, and OK opens the system
   * write-settings screen for this package with request code 50. onActivityResult checks that code
   * and continues into requestStorageThenSet with the stored values. Cancel or dismissal clears
   * them.
   */
  private void requestSettingsThenSet(final int requestType, int trackIndex) {

    pendingRequestCode = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                final int WRITE_SETTINGS_REQUEST = 50;

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(final DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }
  /**
   * The manager reads the list to save from its static current playlist, so it is published before
   * the SAVE request starts.
   */
  private void savePlaylist() {

    Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.action.SAVE",
        null, this, Audio446425_PlaylistManager.class);
    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446425_playlist.json");
    Audio446425_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  /**
   * Only a manager-backed playlist is refreshed on restart: a playlist last expanded is expanded
   * again, and a saved one is reloaded with a 24-hour (86400000 ms) age limit. Other statuses
   * leave the list as is.
   */
  @Override
  protected void onRestart() {

    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio446425_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  /**
   * Undoes everything onStart and the connections set up. The playlist is saved unless the manager
   * is already saving or expanding. The cache task is cancelled, both services are unbound, and
   * all three receivers are unregistered, so no broadcast reaches views that are dropped below.
   */
  @Override
  protected void onStop() {

    super.onStop();
    if (playlistExpandable && !Audio446425_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // A bind that was requested but not yet connected still has to be unbound, which is why
    // bindingRequested is checked too.
    if (serviceBound || bindingRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindingRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return (false);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Negative positions, such as -1, are ignored; any other row starts playback of that track.
   */
  @Override
  public void onItemClick(int i) {

    if (i < 0) {
      return;
    }
    playTrackAt(i);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the row position, which onContextItemSelected reads back. Invalid positions
   * get no menu at all.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {

    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Track info is offered only when the row has an item; otherwise the menu gets a generic
      // header.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled) {
      // The ringtone entry is shown only on devices that report telephony, matching the check in
      // setAsSoundType.
      if (hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationMenuEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected boolean isParentReachable() {

    // Delegates the up-navigation check to the shared ParentChecker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {

    return (true);
  }
  /**
   * A swatch color of -1 means no color was extracted, so the controls keep their background. The
   * text color always goes to applyThemeColors, where -1 falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {

    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls =
          (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isDetailActivity() {
    return (false);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Sets up the controls and the list, restores saved state, then gets the playlist in one of
    // three ways: wait for a manager job already running, ask the manager to load, or build it
    // directly from resources.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio446425_activity_title);
    // The stub is replaced by the music_controls layout. With the inflated id set to -1
    // (View.NO_ID), the inflated root keeps whatever id its own layout gives it, and the stub is
    // hidden if inflation yields nothing.
    ViewStub container = (ViewStub) findViewById(R.id.music_controls);
    if (container != null) {
      container.setLayoutResource(R.layout.music_controls);
      container.setInflatedId(-1);
      View controls = container.inflate();
      if (controls == null) {
        container.setVisibility(View.GONE);
      }
    }


    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
    if (btnPrev != null) {
      btnPrev.setOnClickListener(this);
    }
    ImageButton btnNext = (ImageButton) findViewById(R.id.next);
    if (btnNext != null) {
      btnNext.setOnClickListener(this);
    }
    ImageButton buttonShuffle =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (buttonShuffle != null) {
      buttonShuffle.setOnClickListener(this);
    }
    ImageButton buttonRepeat =
        (ImageButton) findViewById(R.id.indicator_repeat);
    if (buttonRepeat != null) {
      buttonRepeat.setOnClickListener(this);
    }
    // trackList is used without null checks elsewhere, so the layout must contain the recycler
    // view.
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = ThemeHelper.getDefaultColor(this);
    }
    boolean processingHtml = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null saved pendingItem means a track-info lookup was in progress when the activity
      // was destroyed.
      processingHtml = (pendingItem != null) ? true : false;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Read once per creation; refreshPlaylistView or onServiceConnected consumes it.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnLoad = false;
    // While the manager is still loading or expanding, no second request is made; the result
    // arrives through PlaylistManagerReceiver after onStart registers it. The expandable flag is
    // recomputed only on a fresh start, because a restored state already carries it.
    if (Audio446425_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio446425_track_types, R.array.Audio446425_track_files);
      }
      if (Audio446425_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio446425_track_types, R.array.Audio446425_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 24 hours normally, but 0 when the track info dialog was showing or a lookup was pending.
        long maxAgeMillis = (!showingTrackInfo && !processingHtml) ?
            86400000L : 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        // A list that cannot be expanded is built synchronously from the four resource arrays and
        // shown at once, with no manager round trip.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Audio446425/playlist_871500_495624_446425";
        Playlist.PlaylistExpander filled = expander.fromResources(this,
            R.array.Audio446425_track_files,
            R.array.Audio446425_track_titles,
            R.array.Audio446425_track_descriptions,
            R.array.Audio446425_track_types);
        filled.source = Playlist.PlaylistSource.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.playlistId = getClass().getName();
        playlist = filled.build();
        refreshPlaylistView();
      }
    }


    // Volume keys adjust the music stream while this screen is in front, even when nothing is
    // playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)
        findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);

    // The default display's rotation is recorded once when the activity is created.
    Display display = ((WindowManager)
        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Applies theme tints immediately; onToolbarSwatchReady may override them later with the
    // swatch text color.
    applyThemeColors(-1);
  }

  @Override
  protected void onResume() {

    super.onResume();
  }
  @Override
  protected void onPause() {

    // The scroll position is saved on every pause, so returning to the screen or a refresh
    // restores it.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Binds the audio service (with a START intent) and the cache service, registers the three local
   * receivers, then syncs the controls. Each step is guarded, so a repeated onStart does not bind
   * or register twice.
   */
  @Override
  protected void onStart() {

    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound) {
      if (!bindingRequested) {
        bindingRequested = true;
        Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START",
            null, this, AudioService.class);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      // cacheBound takes bindService's return value, so a rejected bind is not unbound in onStop.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
      filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
      // CATEGORY_DEFAULT is added, so broadcast intents carrying that category match the filter as
      // well.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.belvito.ostcintasucimp3.Audio446425.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateControls();
  }
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem subItem;

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        subItem = subMenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int id;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        subItem = subMenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }
  /**
   * Once the audio service connects, the controls are synced and the two playlists are reconciled:
   * an empty service list receives this one, and a service list that is the same playlist replaces
   * this activity's object. After that, pending autoplay requests are served.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; audioService stays null if that
      // reference yields nothing, and the null checks below cover that case.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateControls();

      // A paused session of this playlist resumes blinking after the activity comes back.
      if ((audioService != null) && isCurrentPlaylistPlaying() &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if ((serviceList == null) || (serviceList.size() == 0)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
          } else {
            if (playlist.isSameAs(serviceList)) {
              // Both now hold one shared object, so later index, shuffle and state changes made by
              // either side are seen by the other.
              playlist = serviceList;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(serviceList);
              }
            }
          }
          // Autoplay is tried here as well as in refreshPlaylistView, because either the playlist
          // or the service may be ready last.
          if (autoPlayTrack >= 0) {
            playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstOnLoad = false;
          } else if (playFirstOnLoad) {
            playTrackAt(0);
            playFirstOnLoad = false;
          }
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    // Only the bound flag changes; audioService stays referenced until onDestroy clears it.
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service selects its data files and a CacheSyncTask starts on a snapshot
   * of the current playlist. With no playlist yet, the snapshot is null and the task returns
   * without work.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
          cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheBound = true;
          cacheService.selectCache("audio_cache.dat");
          cacheService.prefetchFile("Audio446425_cache.dat");
          cacheTask = new CacheSyncTask();
          cacheTask.activity = Audio446425.this;
          cacheTask.playlist = playlist;
          cacheTask.items = snapshotItems();
          cacheTask.execute();
        }
        public void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          serviceTask = null;
        }
      };
  /**
   * Each tick flips the current-time label between visible and invisible; the first tick hides it,
   * since blinkState starts false.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(
            blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Updates the seek bar and current time from the service and re-posts itself after 1000 ms while
   * the service is playing. The loop ends once playback stops or pauses, or once onStop has nulled
   * seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      int currentPosition;

      if (audioService != null) {
        if (seekBar != null) {
          currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Saves the track-info dialog content, its scroll offset (read from the dialog's scroll view
   * only while it is showing), the refresh flags and the title text. onCreate reads them back
   * under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressActive);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Records that a configuration change is retaining state; onPause clears the flag again.
    retainingConfig = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }
  /**
   * Codes 1, 2 and 3 are the request codes chosen in requestStorageThenSet. An empty grantResults,
   * as from an interrupted request, counts as a denial. The pending state is cleared for every
   * code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Must equal the request code used in requestSettingsThenSet.
    final int WRITE_SETTINGS_REQUEST = 50;

    if (requestCode == WRITE_SETTINGS_REQUEST) {
      // Returning from the settings screen with the permission now granted continues with the
      // storage step for the stored request; both stored values must be set. If still not allowed,
      // the request is dropped.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1) {
          if (pendingTrackIndex != -1) {
            requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
          }
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  protected void onDestroy() {

    // Cancels a running track-info lookup and drops references to the item and the service before
    // the activity goes away.
    if (infoLoader != null) {
      infoLoader.cancel(true);
      infoLoader = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  /**
   * The group id selects the action and the item id holds the row position. Ringtone, notification
   * and alarm go through the write-settings check and then the storage permission. Share sends the
   * track description, and 6 opens the track-info lookup. The remaining groups drive downloads,
   * playback and the cache for that row.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    Intent intent;
    AudioItem trackItem;

    int actionId = item.getItemId();
    // An item id of -1 carries no row position, so it is left to the framework.
    if (actionId == -1) {
      return (super.onContextItemSelected(item));
    }
    // The group id selects the action and the item id is the track position, as set in
    // onCreateItemContextMenu.
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSet(1, actionId);
          } else {
            requestSettingsThenSet(1, actionId);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSet(2, actionId);
          } else {
            requestSettingsThenSet(2, actionId);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStorageThenSet(3, actionId);
          } else {
            requestSettingsThenSet(3, actionId);
          }
        }
        break;
      case 4:
        if (shareMenuEnabled) {
          intent = null;
          if (playlist != null) {
            trackItem = playlist.getItem(actionId);
            if (trackItem != null) {
              // An empty description falls back to "listening to" plus the theme name, so the
              // share text is never empty.
              String message = describeTrack(trackItem);
              if (message.length() == 0) {
                message =
                    getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          trackItem = playlist.getItem(actionId);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            // onPrepareDialog(3) reads the item from pendingItem to decide which lookup to start.
            pendingItem = trackItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(actionId);
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // IdGenerator.next() gives each PendingIntent its own request code. PendingIntents
            // whose intents differ only in extras are treated as the same, so shared codes could
            // make one reuse another's extras.
            int requestCode = IdGenerator.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", actionId);
            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                Audio446425_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
            }
            // The play intent also carries a pending load request, so the service can reload this
            // playlist from the json file.
            Intent loadIntent = Audio446425_PlaylistManager.createLoadIntent(this,
                "Audio446425_playlist.json");
            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return (true);
            }
            // With the cache service bound, the download is requested directly with the play
            // intent to fire afterwards. Otherwise the same request is sent as a DOWNLOAD intent
            // with autoplay set.
            if (cacheService != null) {
              cacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                  playPendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem nextItem = playlist.getItem(actionId);
          if ((nextItem != null) && nextItem.isDownloadable() &&
              !nextItem.type.isLiveStream()) {
            // Same download path as group 11, but without autoplay, so the track is only fetched.
            if (cacheService != null) {
              cacheService.download(nextItem.uri);
            } else {
              Intent preloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              preloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", nextItem.uri);
              preloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
              startService(preloadIntent);
            }
          }
        }
        break;
      case 13:
        if ((playlist != null) && (cacheService != null)) {
          AudioItem cacheItem = playlist.getItem(actionId);
          if (cacheItem != null) {
            cacheService.cancelDownload(cacheItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(actionId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause, like stop and restart below, acts only when the row is the current track of the
        // list loaded in the service; other rows are ignored.
        if ((audioService != null) && (playlist != null)) {
          boolean currentTrack =
              playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(actionId);
          if (currentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null)) {
          boolean currentTrack =
              playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(actionId);
          if (currentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // For the current track, playback seeks to the start and its download progress resets to 0.
      // For any other track, only the progress resets, which needs the cache service. The list is
      // refreshed only after a change.
      case 18:
        boolean update18 = false;
        if ((audioService != null) && (playlist != null)) {
          boolean currentTrack =
              playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(actionId);
          if (currentTrack) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setDownloadProgress(playlist.getUri(actionId), 0);
            }
            update18 = true;
          } else if (cacheService != null) {
            cacheService.setDownloadProgress(playlist.getUri(actionId), 0);
            update18 = true;
          }
          if (update18) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem cacheItem = playlist.getItem(actionId);
          if (cacheItem != null) {
            // With the cache service bound, the cached file is deleted directly; otherwise a
            // DELETE intent is sent.
            if (cacheService != null) {
              cacheService.deleteCache(cacheItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", cacheItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return (super.onContextItemSelected(item));
    }

    return (true);
  }

  /**
   * Routes the control buttons. Play installs this playlist in the service and plays its current
   * index, or 0 without a playlist. Previous and next go to the service when this list is the one
   * loaded there; otherwise they only move this list's selection. Shuffle toggles, and repeat
   * cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
   */
  @Override
  public void onClick(View v) {

    Intent intent;

    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // Without this list in the service, previous only moves the selection; nothing plays until
      // the user taps play.
      if (isCurrentPlaylistPlaying()) {
        intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter =
              trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
              trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
      }
    }
  }
  /**
   * Inflates the list menu, places or removes share, and keeps refresh only when needRefreshAction
   * is set. refreshMenuItem is captured here so a deferred refresh animation can start once the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    boolean result;
    MenuInflater inflater = getMenuInflater();
    int resId = R.menu.audio_list_options_menu;
    inflater.inflate(resId, menu);
    if (shareInToolbar) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Starts an animation that was requested before the menu existed.
      if (progressActive) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    result = super.onCreateOptionsMenu(inflater, menu, false);

    return (result);
  }
  /**
   * Dialog 2 shows the track info view, and both its OK button and cancel clear showingTrackInfo.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
   * discards the dialog, so the next lookup gets a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;
    switch (id) {
      case 2:
        final LayoutInflater inflater = LayoutInflater.from(this);
        // The info view is inflated for each new dialog and kept in trackInfoView, so
        // onPrepareDialog and onSaveInstanceState can reach its children.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        dialog = builder.
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                  }
                }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).
            create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(final DialogInterface dialog) {
            if (infoLoader != null) {
              infoLoader.cancel(true);
              infoLoader = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return (dialog);
  }
  /**
   * Runs every time a dialog is shown. For dialog 2 it copies the stored fields into the views;
   * for dialog 3 it starts the lookup, so each showDialog(3) begins a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        // Filling is skipped unless the dialog is meant to be showing and its view exists.
        if (!showingTrackInfo || (trackInfoView == null)) {
          return;
        }
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title falls back to the track_has_no_title string.
          titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text are shown together when the field has
        // text, and hidden together when it is empty; the album, year, stream and description
        // sections follow the same rule.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the saved scroll position once laid out
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3: {
        final AudioItem trackItem = pendingItem;
        // With no pending item there is nothing to fetch. The dismissal is posted because a dialog
        // cannot be removed while it is being prepared.
        if (trackItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              public void run() {
                removeDialog(3);
              }
            });
          }
          return;
        }

        // Live streams get a metadata task on their URI, unless the URI equals lastBadHtml; in
        // that case empty info is shown at once.
        if (trackItem.type.isLiveStream()) {
          if (differsFromLastBadHtml(trackItem.uri)) {
            pendingItem = trackItem;
            MetadataTask.ResultCallback liveHandler =
                new Audio446425MetadataCallback(this, trackItem);
            MetadataTask metadataTask =
                new MetadataTask(liveHandler);
            infoLoader = metadataTask;
            metadataTask.execute(trackItem.uri);
            return;
          }
          showTrackInfo(trackItem, TrackInfo2.empty());
          return;
        }

        pendingItem = trackItem;
        TrackInfoCallback infoHandler =
            new Audio446425TrackInfoCallback(this, trackItem);
        // Bundled assets are read through a file descriptor, and their path is prefixed with the
        // playlist folder when one is set. Example: folder "music" and uri "a.mp3" open
        // "music/a.mp3".
        if (trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
          infoLoader = assetTask;
          try {
            String assetFilename = trackItem.uri;
            String assetFolder = (playlist != null) ? playlist.folder : null;
            if ((assetFolder != null) && !"".equals(assetFolder)) {
              assetFilename = assetFolder + "/" + assetFilename;
            }
            assetTask.execute(getAssets().openFd(assetFilename));
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoLoader = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                public void run() {
                  showTrackInfo(trackItem, TrackInfo2.empty());
                }
              });
            }
            return;
          }
        }
        // Any other item is read as a stream from its URI; showTrackInfo receives the result
        // through the callback.
        StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
        infoLoader = streamTask;
        streamTask.execute(trackItem.uri);
        break;
      }
    }
  }
  /**
   * Handles the options menu. Shuffle entries return false even after acting, so super also sees
   * them. Repeat entries act only when a playlist exists. Share builds its text from the service's
   * now-playing data when a track is loaded, otherwise from the selected item, with the theme name
   * as the last fallback.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    final boolean handled;
    int id = item.getItemId();
    // Jumps to the current track only when its index is valid; otherwise a toast reports that
    // there is no current track.
    if (id == R.id.goto_current_track && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
      layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
      handled = true;
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this,
          R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(ShuffleMode.SEQUENTIAL,
          null);
      handled = false;
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(ShuffleMode.SHUFFLE,
          null);
      handled = false;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      } else {
        handled = false;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      } else {
        handled = false;
      }
    } else if (id == R.id.share) {
      String messageText = "";
      // Example: now-playing text "X" and item URL "U" give "listening to" with X, followed by "
      // U". Without a usable title, only the URL is shared.
      if ((audioService != null) && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) &&
            !title.equals(getString(R.string.no_track))) {
          messageText = getString(R.string.listening_to, title);
        }
        AudioItem item2 = audioService.getCurrentItem();
        if ((item2 != null) && item2.hasUrl()) {
          if (messageText.length() > 0) {
            messageText += " ";
          }
          messageText += item2.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        AudioItem item2 = playlist.getCurrentItem();
        messageText = describeTrack(item2);
      }
      if (messageText.length() == 0) {
        messageText = getString(R.string.listening_to,
            ThemeHelper.getThemeName(this, themeColor));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, messageText);
      startActivity(intent);
      handled = true;
    } else if (id == R.id.refresh) {
      // The scroll position is saved before re-expanding, so the rebuilt list can return to it.
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    } else {
      handled = false;
    }
    // super is consulted only for items this method did not mark as handled.
    return (handled || super.onOptionsItemSelected(item));
  }

  /**
   * Loads the content ad into the same layout that onCreate used once a deferred ad load is
   * signalled.
   */
  @Override
  public void onDelayedAdLoad() {

    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)
        findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }
}
