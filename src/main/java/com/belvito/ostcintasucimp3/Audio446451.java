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
import android.content.res.Resources;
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

import com.belvito.ostcintasucimp3.AudioService.PlaybackState;
import com.belvito.ostcintasucimp3.CacheItem.CacheState;
import com.belvito.ostcintasucimp3.Playlist.RepeatMode;
import com.belvito.ostcintasucimp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener in three roles: it handles clicks on the control buttons, row
 * clicks from PlaylistAdapter, and the rows' context menus.
 */
public class Audio446451
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    static private boolean firstRun = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    static private AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last given to setTrackTitle; other code compares it with R.string.no_track
     * to tell the placeholder from a real title, and it is saved across restarts as "StatusText".
     */
    private String statusText;

    /**
     * The playlist on screen. onServiceConnected may replace it with the service's own instance
     * when the two are the same list, and the playlist manager's broadcasts replace it with the
     * loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and not cleared in onStop, so it can still be set
     * while unbound; each use checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart before the connection arrives does not
     * bind twice; onStop unbinds when either this flag or serviceBound is set and then clears
     * both.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Same guard as bindRequested, for the cache service connection.
     */
    private boolean cacheBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController cacheObserver;
    /**
     * The running cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by setTrackInfo or restored from saved state, and
     * onPrepareDialog shows each section only when its text is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; it is saved as
     * "GettingTrackInfo", and a restart that finds it loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewMetadata: a live stream whose URI equals this value skips the metadata fetch
     * and shows plain info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the tracks come through the playlist manager rather than being built in onCreate;
     * it decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay of the first track, consumed by whichever of onServiceConnected or refreshAdapter
     * first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean pausedForRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * True when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshAnimating;

    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo posts the dialog until its OK button or cancel; saved so
     * the dialog content can be refilled after a restart.
     */
    boolean showingTrackInfo;

    /**
     * onCreate replaces -1 with the default theme color, which the share fallback passes to
     * ThemeHelper.getThemeName.
     */
    int accentColor = -1;  // Not set yet

    /**
     * These views are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both values are -1 while no request is pending; they carry the request code and the row
     * across the write-settings screen and the permission dialog, and every way out of that flow
     * resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * ARGB tints with alpha 0xDF, about 87% opaque white, until applyThemeColors replaces them.
     * accentTint colors the controls and any mode that is on; toolbarTint colors a shuffle or
     * repeat indicator that is off.
     */
    private int accentTint = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;

    /**
     * These flags gate the matching context menu entries and their handlers; shareMenuEnabled
     * gates the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink step to alternate the current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so work posted to it from
     * task callbacks runs where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed at
     * most once, by onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * The first three codes serve both as runtime permission request codes and as the values
     * switched on in onRequestPermissionsResult; REQUEST_MANAGE_WRITE_SETTINGS is the
     * activity-result code for the system settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The context menu uses these as group ids and puts the row position in the item id, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FROM_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, one day in milliseconds, used as the maximum age of a
     * saved playlist.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Preference keys in the getPrefs file; PLAYLIST_MODE holds the shuffle mode's enum name and
     * REPEAT_MODE the repeat mode's.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Fixed flags; the call sites ignore their results

    private static boolean isVerbosePlayback() {
        return true;
    }

    private static boolean isVerboseSeek() {
        return false;
    }

    private static boolean isVerboseNowPlaying() {
        return true;
    }

    private static boolean isVerboseCache() {
        return false;
    }

    /**
     * Builds the share text "<title> (<artist>, <album>, <year>)" followed by the web link,
     * wrapped in R.string.listening_to. Missing parts drop out together with their commas: title
     * "Song", album "Live" and year "1999" give "Song (Live, 1999)", and with none of the three
     * only "Song" remains. Without a title only the URI is used. An empty result, as for a null
     * item, does not pass through listening_to.
     */
    private String describeItem(AudioItem item) {
        // Stays empty when the item is null or has neither title nor URI, and the return line then
        // hands back the empty string.
        String shareText = "";

        if (item != null) {
            String trackInfo = item.title;

            boolean emptyInfo = (trackInfo == null || trackInfo.length() <= 0);
            if (!emptyInfo) {

                // Describe the item as "<title> (<artist>, <album>, <year>)"

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // Add the details inside a parenthesis, following the title and a space

                if (hasArtist || hasAlbum || hasYear) {
                    String detailInfo = "(";

                    // The artist leads and the album and year follow with comma separators, each
                    // only when present: artist "A" and year "1999" with no album give "(A,
                    // 1999)".
                    if (hasArtist) {
                        detailInfo += trackArtist;
                        if (hasAlbum) {
                            detailInfo += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            detailInfo += ", " + trackYear;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            detailInfo += trackAlbum;
                            if (hasYear) {
                                detailInfo += ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            detailInfo += trackYear;
                        }
                    }

                    detailInfo += ")";

                    trackInfo += " " + detailInfo;
                }

                // Add the URL

                if (item.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }

                emptyInfo = trackInfo.length() <= 0;

                if (!emptyInfo) {
                    shareText = trackInfo;
                }
            }

            // If there is no title, use the URL

            if (emptyInfo) {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // The callers, the share menu item and the share context entry, test for length 0 and
        // substitute their own text naming the theme.
        return shareText.length() == 0 ? shareText : getString(R.string.listening_to, shareText);
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false,
     * and then the ringtone entry is hidden and setting a ringtone is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then either asks for the storage permission, whose answer goes
     * to onRequestPermissionsResult with pendingRequest as its code, or, when the permission is
     * already granted, applies the sound at once and clears the pending values.
     */
    private void requestStoragePermission(int pendingRequest, int position) {

        // Request the permission first if needed.

        pendingPermissionRequest = pendingRequest;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // True after the user has denied once, so an explanation comes first and the system
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the stored code
                                        // rather than the parameter; declining or cancelling
                                        // clears both pending values.
                                        ActivityCompat.requestPermissions(Audio446451.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequest);
            }
        }
        else {

            // Permission is already granted

            switch (pendingRequest) {
                // Codes other than the three sound requests do nothing here but still clear the
                // pending values below.
                case REQUEST_RINGTONE :
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_SOUND :
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_SOUND :
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Sends the user to the system screen that controls writing system settings for this app,
     * opened through the package: URI; the result returns to onActivityResult with
     * REQUEST_MANAGE_WRITE_SETTINGS, which re-checks canWriteSettings and continues with the
     * storage permission step.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int position) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.belvito.ostcintasucimp3"));
                                startActivityForResult(writeSettingsIntent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; Back or a
     * touch outside goes to cancelListener, so callers must reset their state in both.
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also records statusText, which onSaveInstanceState saves and the receivers compare with the
     * no_track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Keeps exactly one of play and pause visible: pause shows only when playing is true and the
     * service is playing this playlist, so a service playing another playlist still leaves play on
     * screen here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = (playing && isServiceActiveForPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Runs after bindService succeeds; it refreshes the controls, blinks the time while
        // paused, gives the service this playlist or adopts the service's equal one, then carries
        // out any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Bound to AudioService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            isVerboseSeek();

            if (audioService != null && isServiceActiveForPlaylist() &&
                    audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // A service with no tracks takes this playlist with auto start off, so binding by
                // itself starts no playback.
                if (pl == null || pl.size() == 0) {

                    // Service needs a playlist

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service holds the same list, its instance is adopted so the
                    // activity and the service share one current index and playback state, and the
                    // adapter is pointed at it; for a different list neither side changes and the
                    // service keeps playing its own.
                    if (playlist.isSameAs(pl)) {

                        // Use the service's playlist and show it in the adapter

                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        isVerboseCache();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                isVerboseCache();

                // A requested row wins over autoPlayPending, and both are cleared so the autoplay
                // happens at most once.
                if (autoPlayTrack >= 0) {
                    int trackIndex = autoPlayTrack;

                    playTrackAt(trackIndex);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {

                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // The indicators show the modes stored in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; bindRequested stays set, so onStart does not bind again,
        // and with BIND_AUTO_CREATE the system reconnects when the service comes back.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects the cache file and prefetches the activity's cache data, then starts a
        // CacheSyncTask; owner is set before execute because onPreExecute reads the owner's
        // fields.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Bound to AudioCacheService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446451_cache.dat");
            isVerboseCache();

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio446451.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
            isVerboseCache();
        }
    };

    /**
     * When the refresh item exists its action view is expanded and the flag cleared; otherwise the
     * flag records the wish for onCreateOptionsMenu, which calls this again after finding the
     * item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            // Start it once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Also clears the flag, so a menu built later does not restart an animation that has already
     * ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar on every call. While the service plays this playlist it enables
     * seeking, syncs range, position, time labels and title, and installs the seek listener;
     * otherwise it resets everything to zero with the no_track title and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServiceActiveForPlaylist()) {
                seekBar.setEnabled(true);

                int duration = 0;

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view has been found yet, no status
                    // text exists, or the placeholder is showing, so newer now-playing or error
                    // text is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String formatted;
                    int pos = audioService.getPosition();
                    // A position of -1 means it is unknown and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        formatted = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }

                    setCurrentTime(formatted);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        formatted = TimeFormatter.format(duration);
                    }
                    else {
                        formatted = "0:00";
                    }
                    setTotalTime(formatted);

                    // While playing, update the position every second
                    if (audioService.isPlaying()) {
                        // progressRunnable posts itself again every second for as long as
                        // isPlaying stays true.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek: setProgress calls from the code report fromUser false, so
                // the per-second updates never feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The time label follows the thumb even when the service is on another
                            // playlist, but the seek is only sent for this one.
                            if (isServiceActiveForPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Redraws the rows so they drop any playback state drawn earlier.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * An rgb of -1 asks for the toolbar theme's primary color; without a toolbar theme accentTint
     * keeps its earlier value, initially 0xDFFFFFFF. toolbarTint becomes the theme's secondary
     * color measured against accentTint, or accentTint itself when there is no theme.
     */
    private void applyThemeColors(int rgb) {

        // With no color given (-1), take the tint from the toolbar theme if there is one

        if (rgb == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                rgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, theme));
                accentTint = rgb;
            }
        }
        else {
            accentTint = rgb;
        }

        toolbarTint = accentTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), accentTint);
        }

        // Apply the color tint to the play and pause buttons

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its color with the tint.
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat "indicators" are buttons that change state
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row, refuses live streams and refuses
     * a ringtone without telephony, then hands the item, the playlist folder and the type to
     * SetRingtoneService. ringtoneType must be one of the three RingtoneManager types, since
     * getRingtoneTypeLabel throws for any other.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        AudioItem item = null;

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as a ringtone or sound

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {

                        // Setting the ringtone or sound is done by a service

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's folder and the type under
                        // these keys.
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves this playlist's current index, reads the item from the adapter, which may hold the
     * service's instance, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. Without an item or a service nothing is sent, although the current index has
     * already moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, so this may only be called after it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so refreshPlaybackUi looks the view up again and, with no view cached, takes
            // the new now-playing text.
            trackTitleView = null;  // Look the title view up again on the next refresh

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the screen; when bound the refresh happens here.
            if (!serviceBound) {

                bindRequested = true;

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The first call creates the adapter and later calls only swap in the new playlist. The saved
     * list position is then restored and a pending autoplay is tried, without interrupting a
     * service that is playing, or is paused on this same list.
     */
    private void refreshAdapter() {  // On main thread
        if (recyclerView == null) {
            return;
        }

        // Sync the adapter with the new playlist

        if (recyclerView.getAdapter() == null) {  // Creating for first time, so fully set up
            recyclerView.setAdapter(
                    new PlaylistAdapter(    this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio446451));
        }
        else {
            // Items have changed
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) opens the activity's own private preferences, where savePlaybackState
        // writes "listIndex"; 0 is the first row when nothing was saved.
        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;

                boolean sameList =
                        playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped or (another list and paused). A
                // service paused on this same list is left alone, while one paused on another list
                // is switched over; autoPlayTrack is cleared either way.
                if (audioService.isStopped() ||
                        !sameList && audioService.isPaused()) {
                    playTrackAt(trackIndex);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        !sameList && audioService.isPaused()) {
                    playTrackAt(0);
                }
            }
            else {
                // With no autoplay pending, the return leaves autoPlayPending as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    // Progress runnable
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and current time from the service's position and posts itself again
        // only while the service is playing, so the cycle ends by itself on pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    String formatted;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        formatted = "0:00";
                    }
                    setCurrentTime(formatted);

                    // Continue running every 1 second as long as the service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    isVerboseSeek();
                }
            }
        }
    };

    /**
     * Runs only when the time view exists and leaves it visible, so blinking never ends with the
     * time hidden.
     */
    private void stopTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each step of the Blinker flips the current-time view between visible and invisible; it is
     * started when playback is paused on this playlist and stopped by stopTitleBlink.
     */
    private Blinker blinkTask =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * A named private file that holds only the two playback modes, apart from getPreferences(0),
     * which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the preferences open, the stored name wins and OFF is the default; a stored string that
     * is not a constant name makes valueOf throw IllegalArgumentException. The fallback to the
     * playlist, then the service, then OFF applies when getPrefs gives null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = RepeatMode.valueOf(sp.getString(REPEAT_MODE,
                    RepeatMode.OFF.name()));
        }

        // Without a saved mode, take it from the playlist or the audio service,
        // else default to OFF

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            shuffleMode = ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name()));
        }

        // Without a saved mode, take it from the playlist or the audio service,
        // else default to SEQUENTIAL

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The service is told first so its next advance uses the new mode; commit writes the
     * preferences synchronously before the toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Notify the service and playlist immediately
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the results in the activity shared prefs file
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show the message if provided
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching on shuffles the local playlist at once. The service's playlist is shuffled only
     * when there is no local playlist or pl.hasSameOrder(playlist) is false, so a playlist shared
     * with the service, already shuffled above, is not shuffled again. Switching back to
     * SEQUENTIAL only records the mode.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {

        // Notify the playlist and the service's playlist immediately

        AudioService service = audioService;
        Playlist pl = (service != null) ? service.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffle the local playlist immediately
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (pl != null) {
            pl.shuffleMode = mode;

            // Shuffle the service playlist too, unless it has the same items
            // as the local playlist

            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || (!pl.hasSameOrder(playlist))) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the results in the activity shared prefs file
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show the message if provided
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the repeat indicator on screen

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Color shows whether repeat is on and the icon which kind: OFF is the plain icon in
        // toolbarTint, ONE_TRACK the repeat-one icon in accentTint, and ALL_TRACKS the plain icon
        // in accentTint.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in toolbarTint; SHUFFLE keeps the current drawable and
     * tints it with accentTint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than fileAge
     * milliseconds; PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long fileAge) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.action.LOAD", null,
                this, Audio446451_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446451_playlist.json");

        // Set the maximum file age
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAge);

        startService(intent);
    }

    /**
     * The playlist object goes to the manager through the static setCurrentPlaylist before the
     * service starts, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.action.SAVE", null,
                this, Audio446451_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446451_playlist.json");
        Audio446451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a template with the stored modes and the class-name id, hands it to the manager and
     * asks it to expand the track resource arrays and save the result; the refresh animation
     * started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Notify the playlist manager to expand the specified playlist resources
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446451_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio446451/playlist_871500_495624_446451";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;

        // Identify the playlist by this activity's class name
        String uniqueId = getClass().getName();

        // onCreate gives its directly built playlist the same id, so both paths produce playlists
        // carrying one id.
        builder.playlistId = uniqueId;

        Playlist templatePlaylist = builder.build();

        // Hand the playlist to the manager and send the intent
        Audio446451_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446451_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446451_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446451_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446451_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446451_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives "audio_event"; the callers ignore the value.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist isSameAs
     * this one; it gates the playback controls, the seek bar and every AudioServiceReceiver
     * update.
     */
    private boolean isServiceActiveForPlaylist() {
        boolean active = false;
        AudioService service = audioService;
        if (service != null) {
            Playlist pl = playlist;
            if (pl != null) {
                active = pl.isSameAs(service.getPlaylist());
            }
        }

        return active;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so such a
     * stream shows plain info without a fetch.
     */
    private boolean isNewMetadata(String badUrl) {
        return (badUrl != null && (!badUrl.equals(lastBadHtml)));
    }

    /**
     * CacheSyncTask calls this through its owner from a worker thread; it checks only that a file
     * exists at the cache path of a non-empty name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * With real metadata, a non-null value that is not the same reference as TrackInfo2.empty(),
     * the title becomes the item title, a blank line and the stream's song title when it has one,
     * and the stream statistics text lists online or offline from status != 0, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * emptied, so those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback: the task and pending item are cleared at once, and the
     * dialog work is posted to the main-thread handler. removeDialog discards the managed progress
     * dialog instead of hiding it, so it is not restored with the activity state.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    // Moves the current track of the service's playlist over to the given playlist
    // and hands that playlist to the service

    private void syncServicePlaylist(Playlist pl) {
        // Does nothing without a service or pl; a service without a playlist simply receives pl.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service's list does not match the current playlist and is not the same
                // as pl either, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }

                    // Example: the service plays row 3, and pl holds that item at 5; pl.getItem(3)
                    // differs, indexOf finds 5, and pl's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept while pl holds the item being played
                    // there. Otherwise the playing item is looked up in pl, first as the same
                    // item and then by URI. The result is -1 when the service plays nothing or pl
                    // lacks the item, and pl then keeps its own index.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    pl.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = pl.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // Set the current index in the new playlist
                    if (pl.isValidIndex(currentIndex)) {
                        // Guards against -1 and any index outside pl.
                        pl.setCurrentIndex(currentIndex);
                    }
                }

                // Keep the service's playback state
                pl.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset wherever a playlist is handed to the service.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each entry has the action as its group id and the row position as its item id. The track
     * info entry needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Note: cannot set as ringtone on a device without telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Let playTrackAt handle the UI refresh and adapter refresh
        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446451_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" tag.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system settings screen, the storage step continues only when writing is now
     * allowed and both pending values are set; otherwise they are cleared. Every request code also
     * goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Back from the write settings screen: continue with the pending request if allowed

        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest,
                                pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Hands this playlist to the service and plays its current row, or row 0 without a
            // playlist, with player type 0.
            case R.id.play :
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);

                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop :
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev :

                // isServiceActiveForPlaylist already required a service, so audioService is not
                // null here; otherwise only the local selection moves and the list is redrawn, and
                // nothing starts playing.
                if (isServiceActiveForPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next :

                // When the service isn't playing this playlist, just move the local selection

                if (isServiceActiveForPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle and repeat indicators are buttons that cycle through the modes

            case R.id.indicator_shuffle :
                // A two-way toggle between SEQUENTIAL and SHUFFLE, with a toast for each.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            case R.id.indicator_repeat :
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
                break;
        }
    }

    /**
     * The row comes from the item id and the action from the group id. Most cases return true
     * directly; only MENU_DOWNLOAD_AND_PLAY with a pending intent and the two play entries break
     * and reach the analytics calls at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;

        switch (item.getGroupId()) {

            case MENU_TRACK_INFO:

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean forLiveStream = audioItem.type.isLiveStream();

                        // Only the progress dialog is shown here; the fetch starts in
                        // onPrepareDialog, which reads pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // The three sound entries first need permission to write system settings and then
            // storage access; both routes carry the request code and the row.
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                return true;

            case MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                return true;

            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // Empty only when the item has neither title nor URI; the text then
                            // names the theme instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Builds a PendingIntent for the service's play action that carries the row, playlist
            // id, manager action prefix, title and a nested PendingIntent for reloading the
            // playlist. Each PendingIntent gets a fresh IdGenerator request code, because
            // PendingIntents with equal intents and codes are shared by the system.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String resource = audioItem.title;

                        Intent serviceIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", pl.id);
                        }
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446451_PlaylistManager.getActionPrefix());
                        if (resource != null && !resource.isEmpty()) {
                            serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", resource);
                        }

                        // Lets the service reload the playlist if it needs to

                        Intent loadPlaylistIntent = Audio446451_PlaylistManager.createLoadIntent(this,
                                "Audio446451_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadPlaylistIntent, 0);
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                serviceIntent,
                                0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the pending intent to the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true,
                                        pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            // Same split as download-and-play, without a play intent and with AUTOPLAY false.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling works only while the cache service is bound.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both entries play the row with playTrackAt, then break to the analytics calls.
            case MENU_PLAY :
            case MENU_PLAY_FROM_STREAM :
                playTrackAt(position);
                break;

            // Pause and stop act only when the row is the current track of the same list the
            // service is playing; startIndex and auto start are reset before the intent is sent.
            case MENU_PAUSE :
                if (audioService != null && playlist != null) {
                    boolean sameList =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case MENU_STOP :
                if (audioService != null && playlist != null) {
                    boolean sameList =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // On the row being played this seeks to 0 and resets its download progress; on other
            // rows only the progress is reset, and only while the cache service is bound. The list
            // is redrawn when either happened.
            case MENU_REWIND:
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    boolean sameList =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                        }

                        handled = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // A bound cache service deletes the file directly; otherwise a DELETE intent starts
            // the cache service.
            case MENU_DELETE_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default :
                return super.onContextItemSelected(item);
        }

        buildEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the views and listeners come first, then restored state and the autoplay
        // extra, then the playlist is created or requested, and theme colors last.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446451_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain the recycler, since it is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeHelper.getDefaultColor(this);
        }

        // Whether track info was being shown or fetched before a restart

        boolean savedShowingTrackInfo = false;

        // Each key read here pairs with one written in onSaveInstanceState; renaming one side
        // loses that value on restart.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was running when the activity went away.
            savedShowingTrackInfo = (pendingTrackInfoItem != null);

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

            // Restores the wish to run the refresh animation, which onCreateOptionsMenu acts on.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // isLoading true means the manager is still working on an earlier request, so none is
        // sent; its broadcast reaches the receiver registered in onStart.
        if (!Audio446451_PlaylistManager.isLoading(this)) {

            // Expandable playlists are loaded by the playlist manager,
            // otherwise the playlist is built here

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446451_track_types,
                    R.array.Audio446451_track_files);

            if (playlistExpandable) {

                // Keeps the refresh item in the options menu. The load below accepts a saved file
                // up to ONE_DAY_MILLISECS, 86,400,000 ms, old, and passes 0 instead when track
                // info is on screen or being fetched.
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being restored

                loadPlaylist((showingTrackInfo || savedShowingTrackInfo) ? 0 : ONE_DAY_MILLISECS);
            }
            else {
                // Not expandable, build the playlist from the resources

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio446451/playlist_871500_495624_446451";
                // fromResources returns the builder that carries the track arrays, and it replaces
                // the first one.
                builder = builder.fromResources(this, R.array.Audio446451_track_files,
                        R.array.Audio446451_track_titles,
                        R.array.Audio446451_track_descriptions,
                        R.array.Audio446451_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();  // Unique ID for the playlist
                playlist = builder.build();

                // The playlist exists now, so the adapter can be created at once.
                refreshAdapter();
            }
        }
        else {
            // The playlist manager is still working on the playlist

            if (savedInstanceState == null) {
                // With no saved state these are worked out again; with saved state both were
                // restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446451_track_types,
                        R.array.Audio446451_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Keep the refresh animation running while still expanding

            if (Audio446451_PlaylistManager.isExpanding(this)) {
                // Keeps the spinner running while the manager is still expanding, until its
                // broadcast stops it.
                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation time is kept in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK or cancel ends showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder;
                builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = builder.create();
                break;


            // An indeterminate spinner shown while a track-info task runs.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // Cancelling stops the running task and clears the pending item; the dialog is
                // removed here only when a task exists.
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Load the menu resource

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Forces the share item onto the action bar with its share icon; with sharing off the item
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists and stored so that start and stop of
        // the animation can expand and collapse it; a requested animation starts once the item is
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any track-info task and drops references; the services are unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle items apply their mode but leave handled false, so super also receives them; the
     * repeat items count as handled only with a playlist, and anything unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on :
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track :
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls the current row to the top of the list, offset 0.
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String description = "";
                AudioService service = audioService;
                // A track loaded in the service is described by its now-playing text plus its web
                // link. Otherwise the playlist's current item goes through describeItem. With
                // nothing to describe, the text names ThemeHelper.getThemeName(...) instead.
                if (service != null &&
                        service.hasTrack()) {
                    // Send the now playing text, plus the URL if the track has one

                    String nowPlaying = service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeItem(currentItem);
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, accentColor));
                }

                final String shareText = description;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // Saves the list position and playback state, then expands the playlist from the
            // built-in resources again.
            case R.id.refresh:

                // Remember the list position and playback state
                savePlaybackState();

                // Start a fresh expansion of the playlist
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Sends the stop action when the service is bound; without it nothing happens.
            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position and playback state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save this list position and playback state
        savePlaybackState();

        pausedForRetain = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills nothing unless showingTrackInfo is
     * set and the view exists; for the progress dialog it starts the fetch that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty title falls back to R.string.track_has_no_title.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream statistics and description follow one pattern:
                // heading, divider line and text show together when the text is non-empty and hide
                // together otherwise.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out; ScrollView
                            // limits scrollTo to the measured content, which would cut an earlier
                            // call short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams use a metadata task unless isNewMetadata is false; asset tracks read an
            // AssetFileDescriptor; other tracks use a stream-info task. Each started task is kept
            // in trackInfoTask so cancel and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    boolean forLiveStream = audioItem.type.isLiveStream();
                    if (forLiveStream) {
                        // Fetch the stream's metadata unless this URL already failed

                        boolean newInfo = isNewMetadata(audioItem.uri);

                        // The callback is given the activity and the item.
                        MetadataTask.ResultCallback listener = new Audio446451MetadataCallback(this, audioItem);

                        if (newInfo) {
                            pendingTrackInfoItem = audioItem;
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else {
                            // Show the info without stream metadata
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Set again so the item survives in saved state while its task runs.
                        pendingTrackInfoItem = audioItem;

                        TrackInfoCallback listener = new Audio446451TrackInfoCallback(this, audioItem);

                        // See if it's a local file or remote track

                        if (audioItem.isAsset()) {

                            // The file is in the assets, inside the playlist's folder if it has one

                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                AssetFileDescriptor fd = null;
                                String from = audioItem.uri;
                                String extra;
                                String fromPath;
                                // Assets sit under the playlist folder when it has one: folder
                                // "music" and URI "a.mp3" open "music/a.mp3", and an empty or null
                                // folder opens "a.mp3".
                                extra = playlist != null ? playlist.folder : null;
                                if (extra != null && !"".equals(extra)) {
                                    fromPath = extra + "/" + from;
                                }
                                else {
                                    fromPath = from;
                                }

                                fd = getAssets().openFd(fromPath);

                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened still ends with a dialog: the
                                // task and pending item are dropped and empty info is shown.
                                e.printStackTrace();

                                trackInfoTask = null;

                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    // The dialog swap runs on the handler after onPrepareDialog
                                    // has returned, not inside it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Remote track
                            StreamInfoTask task = new StreamInfoTask(listener);
                            // Remote tracks pass their URI to the task.
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // Without a pending item there is nothing to fetch; the removal is posted
                        // so it happens after showDialog has finished with this dialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored shuffle mode, and below the one for the
        // stored repeat mode, with OFF for any other value.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = -1;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem toggleItem = subMenu.findItem(itemId);
                if (toggleItem != null) {
                    toggleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = -1;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK :
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS :
                        itemId = R.id.repeat_mode_all;
                        break;

                    default :
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem toggleItem = subMenu.findItem(itemId);
                if (toggleItem != null) {
                    toggleItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only one permission is asked for, so only the first result is checked, and the stored row is
     * used. A denial does nothing, and the pending values are cleared for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND :
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists refresh here: an EXPANDED status expands again from resources
        // and a SAVED one reloads a file up to a day old; any other status changes nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio446451_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                // Reload the playlist if it's more than a day old.

                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being kept across a configuration change.
        pausedForRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here pairs with a read in onCreate. The scroll offset is stored only while the
     * info dialog is showing with its view, and onCreate reads 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Track if we're showing the track info dialog across an orientation change.

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        // Note whether we're supposed to be running the refresh progress animation
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service

        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries player type 0 like the play intents.
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers (local broadcasts stay inside the app)

        if (audioServiceReceiver == null) {
            // Register receiver that handles updates from AudioService
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Reflect the current playback state and position
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistExpandable) {

            // Save the playlist unless a save is already in progress

            if (!Audio446451_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindService was called when either flag is set, so unbinding is valid in both cases; the
        // flags are then cleared for the next onStart.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unbind from the audio service

        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the broadcast receiver

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneReceiver

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManagerReceiver

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A baseColor of -1 means no swatch, and the controls keep their background; primaryColor goes
     * to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int primaryColor) {

        // Use the swatch color for the music controls background if there is one

        if (baseColor != -1) {
            toolbarColor = baseColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Not handling anything here
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and the playlist's
     * playback state name and current index. refreshAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {

        // Save the current position in the list

        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // Save the playback state as well

                    Playlist pl = playlist;
                    if (pl != null) {
                        editor.putString("playerState", pl.playbackState.name());
                        editor.putInt("currentTrack", pl.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Copies the owner's fields in onPreExecute and works on those copies on a worker thread, so
     * owner must be set before execute. It only updates cache records and reports whether any of
     * them changed.
     * onPostExecute redraws the list when the answer is true and the task was not cancelled.
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask <Void, Void, Boolean> {
        /**
         * Must be set before execute; onPreExecute copies the owner's fields, and the worker
         * thread calls owner.hasCachedFile.
         */
        Audio446451 owner;
        private Playlist playlist;
        private AudioService audioService;
        private AudioCacheService audioCacheService;

        /**
         * Runs on the main thread, so the copies are taken before the worker starts and later
         * changes to the owner's fields do not reach this run.
         */
        @Override
        protected void onPreExecute() {
            playlist = owner.playlist;
            audioService = owner.audioService;
            audioCacheService = owner.audioCacheService;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean syncNeeded = false;

            if (playlist != null && audioCacheService != null) {

                // Bring the cache entries of the playlist's tracks in line with the files
                // on disk and with the playback state of the service

                boolean wantDownloadedFiles = CacheSettings.isCacheEnabled();
                // Both settings are read once per run and apply to every row.
                boolean pushPlaylistToCache = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    // When the service plays another list, AudioItem.empty() is the selected item,
                    // so no row counts as selected.
                    boolean playlistMatchesService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem selectedItem = playlistMatchesService ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String from = item.uri;
                        boolean selected = item.isSameAs(selectedItem);

                        if (audioCacheService.isLoaded(from)) {

                            CacheItem cacheItem = audioCacheService.getCacheItem(from);

                            // A saved entry loses its saved flag when caching is off or its file
                            // is gone; example: with caching disabled every saved entry of the
                            // list is reset.
                            if (cacheItem.saved) {
                                if (!(wantDownloadedFiles && owner.hasCachedFile(cacheItem.fileName))) {
                                    audioCacheService.setSaved(from, false);

                                    syncNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A downloaded entry becomes saved when caching is on and the file
                                // exists, and falls back to NONE otherwise; both count as a
                                // change.
                                if (wantDownloadedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setSaved(from, true);
                                }
                                else {
                                    audioCacheService.setStatus(from, CacheState.NONE);
                                }

                                syncNeeded = true;
                            }

                            CacheState currentState = cacheItem.state;

                            // With auto-download on, queued entries of downloadable, non-live
                            // items are downloaded; rows that are not the service's current track
                            // lose PLAYING or STREAMING and become STOPPED.
                            if (pushPlaylistToCache && currentState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri);
                                }
                            }
                            else if ((currentState == CacheState.PLAYING ||
                                    currentState == CacheState.STREAMING) &&
                                    (!playlistMatchesService || !selected)) {

                                // Only the service's current track may show as playing

                                audioCacheService.setStatus(from, CacheState.STOPPED);
                                syncNeeded = true;
                            }
                        }

                        // The current row then takes its state from the service, STREAMING or
                        // PLAYING while it plays and PAUSED while paused; a stopped service leaves
                        // the row as it is.
                        if (playlistMatchesService && selected) {
                            if (audioService.isPlaying()) {
                                CacheState state = audioService.isStreaming() ?
                                        CacheState.STREAMING : CacheState.PLAYING;
                                audioCacheService.setStatus(from, state);
                                syncNeeded = true;
                            }
                            else if (audioService.isPaused()) {
                                CacheState state = CacheState.PAUSED;
                                audioCacheService.setStatus(from, state);
                                syncNeeded = true;
                            }
                        }

                    }
                }
                else {
                    // Without a service nothing is playing, so only the download state is checked

                    int count = playlist.size();
                    // Without a service only the saved and downloaded reconciliation runs; rows
                    // needing no change are skipped with continue, so syncNeeded turns true only
                    // when something changed.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String from = item.uri;

                        if (audioCacheService.isLoaded(from)) {

                            CacheItem cacheItem = audioCacheService.getCacheItem(from);

                            if (cacheItem.saved) {
                                if (wantDownloadedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }

                                audioCacheService.setSaved(from, false);
                            }
                            else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (wantDownloadedFiles && owner.hasCachedFile(cacheItem.fileName)) {
                                    audioCacheService.setSaved(from, true);
                                }
                                else {
                                    audioCacheService.setStatus(from, CacheState.NONE);
                                }
                            }

                            syncNeeded = true;
                        }

                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(syncNeeded);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread, so the adapter may be touched here.
         */
        @Override
        protected void onPostExecute(Boolean syncNeeded) {
            if (!isCancelled() && syncNeeded) {

                // Redisplay the playlist so the changed cache states are shown

                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the service's local broadcasts and ignores all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServiceActiveForPlaylist()) {
                return;
            }

            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                final int localPlayerType = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw, so the service must send a
                // PlaybackState constant name.
                PlaybackState playingState = PlaybackState.valueOf(state);
                switch (playingState) {
                    // Paused shows play and blinks the current time; Playing refreshes the whole
                    // control bar and stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Playing:
                        isVerbosePlayback();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // The seek bar is looked up again here because onStop cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");  // Do not leave it at the final time position
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear the track title unless it shows that no track is loaded

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets the time to 0:00 before the new track begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");  // Do not leave it at the final time position
                        break;

                    default:
                        break;
                }

                // The list is redrawn for every state, including those the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive only while the seek bar is cached; after onStop it is null
                // until refreshPlaybackUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    isVerboseSeek();
                }
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isVerboseNowPlaying();
                String nowPlayingText =
                        intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // An empty text turns into the placeholder. Otherwise, while the service is
                // stopped, a text arriving after the title was cleared is dropped: after Stopped
                // set the title to "", a late "Song" broadcast finds statusText "", not the
                // placeholder, so "" stays.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    // An empty text shows the standard message

                    nowPlayingText = getString(R.string.no_track);
                }
                else {

                    // Once stopped, keep the title cleared

                    AudioService service = audioService;

                    boolean stopped = (service != null) &&
                            (service.getPlaybackState() == PlaybackState.Stopped);
                    if (stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title.
                String errorMessage =
                        intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isVerboseCache();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored modes, align it with
     * the service and refresh the adapter and indicators. LOADED also saves the result and
     * refreshes the playback controls, and EXPANDED always stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Worked out before the playlist is replaced, so it compares against the old
                // playlist: true when the service has no playlist or plays the old one.
                boolean playlistMatchesService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();  // Keep these settings
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist; null
                // means no playlist came back and nothing changes.
                Playlist pl = Audio446451_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current row and playback state over to the new
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save this revised playlist
                    savePlaylist();

                    // A service that was playing the old playlist, or had none, is switched to the
                    // new one.
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isVerbosePlayback();
                    refreshPlaybackUi();
                    isVerboseSeek();

                    // Resumes the time blink when the service is paused on the new playlist.
                    if (audioService != null && isServiceActiveForPlaylist() &&
                            audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }

                    isVerboseCache();
                }
            }
            else if ("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist from the built-in resources
                expandPlaylist();
            }
            else if ("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same check as for LOADED, taken before the swap.
                boolean playlistMatchesService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();  // Keep these settings
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio446451_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isVerboseCache();
                }

                stopRefreshAnimation();
            }
            else if ("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.belvito.ostcintasucimp3.Audio446451.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status =
                        intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:

                            break;

                        case ERROR_LOADING:

                            break;

                        // Only an expansion error needs handling here, since only expansion runs
                        // the refresh animation.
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
}
