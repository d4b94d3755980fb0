/*
 * Shows one playlist of audio tracks in a RecyclerView, drives a bound AudioService through
 * intents for play, pause, stop, next and previous, and mirrors the service's local broadcasts in
 * a bar of music controls. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop undoes all of them. The player connection hands this playlist to
 * the service, while the cache connection starts SyncCacheTask, which reconciles cache entries
 * with files on disk. Playlists that can change are loaded or expanded by
 * Audio446465_PlaylistManager, whose broadcasts replace the playlist field and resync the service.
 * Row context menus set ringtones through a two-step permission flow, share items, show track info
 * dialogs and manage cached downloads, while shuffle and repeat modes are kept in shared
 * preferences and pushed to both the playlist and the service.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for button clicks (onClick), row taps (onItemClick) and row
 * context-menu creation (onCreateItemContextMenu), so PlaylistAdapter is constructed with this
 * activity in those roles by refreshPlaylistView.
 */
public class Audio446465 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * PROGRESS_DIALOG starts the track info fetch in onPrepareDialog, and the fetch ends by
     * removing it and showing TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Request codes for WRITE_EXTERNAL_STORAGE requests. The same value is also held in
     * permissionRequestCode while a ringtone request is pending, and onRequestPermissionsResult
     * maps each code back to a RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUESTED  = 1;
    private static final int NOTIFICATION_PERMISSION_REQUESTED = 2;
    private static final int ALARM_PERMISSION_REQUESTED = 3;
    /**
     * Request code for the system WRITE_SETTINGS screen opened with startActivityForResult;
     * onActivityResult matches on it and then continues the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate fills it from ThemeHelper.getDefaultColor, and the share
     * actions use its theme name as fallback text.
     */
    int colorSchemeId = -1;

    /**
     * Pending ringtone request, shared across the explanation dialog, the settings screen and the
     * permission result. -1 in both fields means none is pending, and every path that ends a
     * request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The text last passed to setTrackTitle. Several places compare it with R.string.no_track to
     * decide whether to blank or replace the title, and it is saved in the instance state so the
     * title survives recreation.
     */
    private String statusText;
    /**
     * One Toast object is created lazily and reused by showToast, which swaps its text before each
     * show.
     */
    private Toast toast = null;
    /**
     * Default colors until applyToolbarTheme runs. accentColor paints the controls and active
     * indicators, and iconColor paints inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop still unbinds when the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the bindService result from onStart, then true again on connection, and false after
     * disconnect or unbind.
     */
    private boolean cacheBound;
    /**
     * All menu switches start true. The context menu checks each flag both when adding an item and
     * when handling it, and shareOptionEnabled decides whether the options menu keeps the share
     * action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Toggled by the blinker runnable on each run, so the current time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the thread that built
     * the activity. Background callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
     * runs first with a playlist and a service, onServiceConnected or refreshPlaylistView,
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read by onSaveInstanceState to
     * capture the dialog's scroll position.
     */
    private View trackInfoView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private AudioService playerService;
    private AudioCacheService cacheService;
    private AudioCacheController pendingTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private SyncCacheTask syncTask;

    /**
     * The values shown by the track info dialog. They are kept in fields and written to the
     * instance state so onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a fetch is pending, and it is parcelled
     * in the instance state so onCreate knows a track info dialog is being restored.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request failed with code -1 or -3. isNewHtml
     * skips a new request for that URI, and the field is volatile so a write from another thread
     * is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Whether Playlist.isExpandable reports that the playlist can change. When true the playlist
     * is loaded or expanded through the manager and saved on stop; when false it is built directly
     * from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu keeps it. updateRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means refresh progress was requested before the menu item existed. onCreateOptionsMenu
     * sees it and calls updateRefreshAction again, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it is saved so onCreate can tell a dialog is being restored.
     */
    boolean showingTrackInfo;

    /**
     * Connection to AudioService. On connect it adopts the service, refreshes the controls and
     * reconciles playlists, and only then plays a deferred track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service returns a ServiceBinder holding a reference to itself. get() can yield
            // null, so later steps test playerService before using it.
            ServiceBinder binder = (ServiceBinder)service;
            playerService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist checks, so they show the service's state
            // even when this activity has no playlist yet.
            updatePlayerControls();
            // A paused session on this playlist starts the blinking time label at once, because no
            // STATE_CHANGED broadcast may arrive to start it.
            if (playerService != null && isPlayingThisPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist loadedPlaylist = playerService.getPlaylist();
                // Three cases. A service with no tracks receives this playlist. A service holding
                // an equal playlist gives its own object to this activity. A service playing some
                // other playlist is left alone.
                if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
                    // Set this playlist on the player without starting playback
                    playerService.setPlaylist(playlist);
                    // startIndex is reset and auto-start turned off, so handing over the playlist
                    // alone never begins playback.
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                } else if (playlist.isSameAs(loadedPlaylist)) {
                    // Use the player's playlist object and make sure playback does not start automatically
                    playlist = loadedPlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoStart(false);
                    // Points the adapter at the object the service advances, so the rows' playing
                    // marker follows the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }
                // Delay playing the track until after we have bound to the service
                if (autoPlayTrack >= 0) {
                    // A track requested by the launching intent is played only now that the
                    // service exists. For example, AutoPlayTrack 3 leads to playTrack(3), and the
                    // reset to -1 keeps refreshPlaylistView from playing it a second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are redrawn from the saved preferences after the service has been given
            // the playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playerService keeps its last value, so code that tests it
            // for null still sees the old object.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the cache, prefetches this activity's cache data
     * and then starts a SyncCacheTask against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache is chosen and the prefetch requested before SyncCacheTask is created, so
            // the task's queries run after both calls.
            cacheService.selectCache("audio_cache.dat");
            cacheService.prefetchFile("Audio446465_cache.dat");
            // A new task is created on each connection. It reads the activity's fields from the
            // background, and onStop cancels it.
            syncTask = new SyncCacheTask();
            syncTask.activity = Audio446465.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receiver for AudioService broadcasts, registered in onStart and unregistered in onStop. It
     * updates the controls, the title and the row markers.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If the playlists do not match, do not process the player broadcasts
            if (isPlayingThisPlaylist()) {
                // Every broadcast is ignored unless the service holds a playlist equal to this
                // one, so another screen's playback never changes these controls.
                if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                    int playerType = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant;
                    // Enum.valueOf throws for a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            // Playing does a full refresh because the track, duration and title
                            // may all be new, then shows the pause button and stops any blinking.
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar can be null here after onStop cleared it, so it is
                            // looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // Playback has stopped. If the title shows the 'no track' text, leave it; otherwise blank it out.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the title comes from the service and the pause button
                        // appears at once, before any position is known.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        default:
                            break;
                    }
                    // Update the playlist adapter so that the playing icon can update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Only a cached seek bar is updated. The position is both the seek bar
                    // progress and the input to TimeFormatter, so the seek bar and the label share
                    // one unit.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track string. A real text while
                    // stopped is blanked instead, unless the title already shows the no-track
                    // string.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((playerService != null) && (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            // Playback has stopped. If the title shows the 'no track' text, leave it; otherwise blank it out.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the track title. A missing
                    // message leaves the title as it is.
                    String errorText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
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
     * Receiver for the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * playlist field, is pushed to the service and is redrawn, and a failed load falls back to
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean restartPlayback;
            // restartPlayback is computed before the field is replaced, against the old playlist.
            // It is true when the service has no playlist or holds one equal to it.
            if ("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the playlist is playing, reset playback
                restartPlayback = ((playerService != null)
                        && ((playerService.getPlaylist() == null)
                        || playerService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences before the swap, so the loaded playlist takes
                // the user's current shuffle and repeat settings rather than those it was stored
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446465_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter is refreshed. The field already
                    // points to the new playlist, so the service and the rows share one object.
                    syncServicePlaylist(playlist);
                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded copy is saved back at once. The expanded branch does not do
                    // this because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (restartPlayback) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved copy was loaded, the playlist is rebuilt by expansion,
                // which shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                // arrives.
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the playlist is playing, reset playback
                restartPlayback = ((playerService != null)
                        && ((playerService.getPlaylist() == null)
                        || playerService.getPlaylist().isSameAs(playlist)));
                // Same steps as the loaded branch, except that no save is issued. The refresh
                // progress is hidden below even when getCurrentPlaylist returned null.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446465_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlayback) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf. Only
                // ERROR_EXPANDING changes the screen, by stopping the refresh progress; loading
                // and saving errors change nothing.
                String status = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions. Neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Binds both services and registers the three receivers, each guarded so that a second onStart
     * without an onStop neither binds twice nor registers a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Determine the type of player to use
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to available services
        if ((!serviceBound) && (!bindRequested)) {
            // Marked before bindService so a second onStart during a pending connection skips the
            // bind. The START intent carries player type 0.
            bindRequested = true;
            Intent audioIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Storing the bind result means a failed bind leaves cacheBound false, and the bind is
            // tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up a receiver to listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The filter covers each action AudioServiceReceiver handles, plus TRACK_CHANGED,
            // through the instance-wide broadcastManager that onCreate sets up before any onStart.
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Set up a receiver to listen for ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Set up a receiver to listen for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Update the UI, just in case services are already running
        updatePlayerControls();
    }

    /**
     * Undoes onStart in reverse roles: it saves the playlist if needed, cancels the sync task,
     * unbinds both services and unregisters the receivers, then drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding; an expansion
        // requested by expandPlaylist saves its own result.
        if (playlistExpandable && !Audio446465_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service is unbound, since the task's loop reads
        // activity.cacheService.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            // Unbinds even when only bindRequested is set, because bindService was called although
            // onServiceConnected may not have run yet.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Nulling the cached title view makes setTrackTitle look it up again. updatePlayerControls
        // also takes a null title view as a reason to take the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Hide the 'refresh' spinner if it is showing
        hideRefreshAction();
    }

    /**
     * Returning to an expandable playlist refreshes ads and reloads the playlist according to the
     * manager's stored status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Reload the playlist
            PlaylistStatus playlistStatus = Audio446465_PlaylistManager.readStatus(this);
            // An EXPANDED status expands again, a SAVED status loads the saved copy with the fixed
            // maximum age, and any other status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the pending item dropped so a recreated activity does
        // not show a stale result.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Cleared so callbacks that arrive after destruction see no service.
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the track info being retrieved
        if (gettingTrackItem != null) {
            // Parcelled only when a fetch is pending; onCreate treats a restored item as a track
            // info dialog to bring back.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // Save the last bad html
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog is showing and inflated; otherwise
        // nothing is stored under that key and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save the scroll position for the dialog text
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved whether or not the dialog is up, so onPrepareDialog can
        // rebuild it from fields after recreation.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save the ActionBar status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remember the list position and the playlist state
        savePlaylistState();
        // Reset on every pause and set again by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; the value returned is the
        // superclass's.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        // Specify whether or not this is an activity that displays details in a second window
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the WRITE_SETTINGS screen: if the permission is now granted, the pending
        // request moves on to the storage permission step with the same code and track.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Returning from granting WRITE_SETTINGS for the ringtone
            if (canWriteSettings()) {
                // Both pending values must be set. For example, code 2 with track 5 continues as a
                // notification sound request for track 5.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
            } else {
                // WRITE_SETTINGS was not granted; flush out the pending ringtone request
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to a RingtoneManager type. An empty grantResults array, as when
        // the request is interrupted, sets nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUESTED:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUESTED:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUESTED:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the global permission request code and track index
        permissionRequestCode = -1;
        // Cleared after every request code, including those passed to the superclass, so a pending
        // ringtone request never outlives any permission result.
        permissionTrackIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446465_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Set the view from an XML resource
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager is obtained before onStart needs it, the
        // controls are inflated before their buttons are looked up, and the playlist is built or
        // requested last.
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager to use for this run
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the title
        setToolbarTitle(R.string.Audio446465_activity_title);

        // Inflate the music controls into their stub
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls are inflated into the stub, and the stub is hidden if inflation
        // returns nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares rather than taking
            // a new one.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout manager is set here; the adapter comes later from refreshPlaylistView once a
        // playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only when no scheme has been chosen yet.
        if (colorSchemeId == -1) {
            colorSchemeId = ThemeHelper.getDefaultColor(this);
        }

        // True when the track info dialog was showing or being prepared
        boolean restoringTrackInfo = false;
        // Restores the track info and refresh state. The dialog counts as being restored when it
        // was showing or when an info fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check whether a track should be played automatically
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra, with -1 when absent, is played once the service and the
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingRefresh is cleared on every create.
        pendingRefresh = false;
        // While the manager is busy, the playlist will arrive through PlaylistManagerReceiver.
        // Otherwise an expandable playlist is loaded from its saved copy and a fixed one is built
        // here at once.
        if (!Audio446465_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is this a type of playlist that can change?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446465_track_types, R.array.Audio446465_track_files);
            // Expandable playlists get a menu placeholder for refresh progress and are loaded
            // asynchronously. When track info is being restored, a maximum age of 0 is passed
            // instead of the fixed value.
            if (playlistExpandable) {
                // Yes, create a menu placeholder for the 'refresh' spinner
                needRefreshAction = true;
                // Attempt to load a cached version of the playlist
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo)? 86400000L : 0L);
            } else {
                // A fixed playlist is built on the UI thread from the four resource arrays and
                // shown immediately, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio446465/playlist_871500_495624_446465";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio446465_track_files,
                        R.array.Audio446465_track_titles,
                        R.array.Audio446465_track_descriptions,
                        R.array.Audio446465_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The activity's class name is the playlist id; expandPlaylist uses the same id,
                // so both ways of building give playlists with one id.
                expander.playlistId = this.getClass().getName();
                // Expand the playlist
                playlist = expander.build();
                // Update the UI
                refreshPlaylistView();
            }
        } else {
            // If this is not a re-creation, create a placeholder for the 'refresh' spinner
            if (savedInstanceState == null) {
                // Only on a fresh create, since a recreation restored both flags from the bundle.
                // An expansion in progress also shows the refresh progress.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio446465_track_types, R.array.Audio446465_track_files);
            }
            if (Audio446465_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Indicate that the music volume controls are used in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Hands the ad container to AdManager; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, layout);

        // The rotation is recorded at creation time only.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    // Apply a color to the music controls. If titleColor is -1, take the color from the toolbar theme.
    private void applyToolbarTheme(int titleColor) {
        // -1 selects the theme path. Because -1 is also the int value of opaque white 0xFFFFFFFF,
        // a white title color follows the theme path too. If the theme attribute does not resolve,
        // accentColor keeps its earlier value.
        if (titleColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarThemeId));
                accentColor = titleColor;
            }
        } else {
            accentColor = titleColor;
        }
        // iconColor starts as the accent and is replaced by the theme's secondary color, with
        // accentColor passed along, when the toolbar theme resolves.
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null){
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null){
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null){
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null){
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null){
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null){
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null){
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null){
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null){
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimarySwatch, int toolbarTitleSwatch) {
        // -1 means no primary swatch, so the controls keep their background; the title swatch
        // still recolors them.
        if (toolbarPrimarySwatch != -1) {
            this.toolbarColor = toolbarPrimarySwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTitleSwatch);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability through the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Share is forced onto the action bar when enabled and removed otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Remove the 'share' item if it is disabled
        if (shareOptionEnabled) {
            // Force display of the 'share' action button
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the share icon
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a placeholder was requested. If progress was asked for
        // before the menu existed, it is started now that the item is present.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the menu items for the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the saved modes each time the menu is prepared, so
        // they follow changes made with the indicator buttons.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF is preselected, so a repeat mode with no case checks the off entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;

        // Shuffle cases leave handled false, so after the mode changes the superclass also
        // receives the item and its return value is used.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expansion starts, so refreshPlaylistView can
                // scroll back to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; with none, handled stays false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's track when it has one: listening_to with its
                // title, then a space and the item's URI when the item has one. Otherwise it comes
                // from this playlist's current item.
                String text = "";
                if (playerService != null && playerService.hasTrack()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to listening_to with the theme name, so the share
                // intent always carries some text.
                if (text.length() == 0) {
                    // Nothing to describe; use the fallback name
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorSchemeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    // The stop intent is built from the service's own stop action and class;
                    // without a service nothing is sent, but the item still counts as handled.
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the current row to the top when the index is valid; otherwise a toast
                // says there is no current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Created once per id by the managed dialog system until removeDialog discards it.
            // onPrepareDialog fills it each time it is shown.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag, so a later save does not bring
                            // the dialog back.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                // An indeterminate dialog shown while track info is fetched; onPrepareDialog
                // starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog
                // creates and prepares it fresh. With no task running, cancelling leaves the
                // pending item in place.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, stream data, description) shows its heading,
                // rule and text only when its value is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Configure the Artist views
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // The same three views are toggled together for every section below.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Configure the Album views
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Configure the Year views
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Configure the SHOUTcast views
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Configure the description views
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, after the
                            // description text has been set in this pass, so a restored dialog
                            // returns to where the user left it.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // Only the description branch restores scrolling; with no
                                // description the offset is not applied.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // Every time the progress dialog is prepared, a fetch starts for the pending item.
                // Live streams get stream metadata, assets and remote files get tag info, and no
                // item just removes the dialog.
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    // If the item is a live stream, get the stream metadata; otherwise read the audio file's info
                    if (trackItem.type.isLiveStream()) {
                        // Only retrieve the data if this URL has not failed before
                        if (isNewHtml(trackItem.uri)) {
                            // A stream URI that failed before skips the request and shows the
                            // item's own data with empty metadata.
                            gettingTrackItem = trackItem;
                            // Get the metadata off the UI thread
                            MetadataTask.ResultCallback listener = new MetadataTask.ResultCallback() {
                                @Override
                                public void onResult(TrackInfo2 track) {
                                    showTrackInfo(trackItem, track);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A metadata error removes the progress dialog; the empty
                                    // result that follows shows the item alone.
                                    if (code == -3 || code == -1) {
                                        // Codes -1 and -3 mark the URI as bad, so the next info
                                        // request for it skips the network.
                                        lastBadHtml = url;
                                    }
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            // Kept in trackInfoTask so onDestroy and the dialog's cancel handler
                            // can stop it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // Reached only for a URI equal to lastBadHtml or a null URI.
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    } else {
                        // Non-stream items go through one TrackInfoCallback shared by the asset
                        // and remote tasks.
                        gettingTrackItem = trackItem;
                        // The file's info is read off the UI thread
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // No tags could be read
                                if (info == null) {
                                    onAudioInfoRetrievedError();
                                    return;
                                }
                                // Cleared before the post so a recreation in between does not
                                // restart the fetch.
                                gettingTrackItem = null;
                                trackInfoTask = null;
                                if (handler != null) {
                                    // Dialog and field updates are posted through the handler so
                                    // they run on the handler's thread whatever thread delivered
                                    // the result.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            // Plain files have no stream data, so that section is
                                            // blanked and hidden; a null description becomes
                                            // empty.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = (info.description != null)? info.description : "";
                                            // Force the dialog to start at the beginning
                                            trackInfoScrollY = 0;
                                            // Set the flag to allow the dialog to be properly restored when the activity is recreated
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            // Used when no tags could be read: the dialog shows the item's title
                            // and description only.
                            public void onAudioInfoRetrievedError() {
                                showTrackInfo(trackItem, TrackInfo2.empty());
                            }
                        };
                        // Assets are opened as file descriptors on the UI thread and their tags
                        // read by AssetInfoTask.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the URL. For
                                // example, folder "music" and url "a.mp3" open "music/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // On an open failure the pending state is cleared and the item is
                                // shown with empty metadata, through the handler like the success
                                // path.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(trackItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                            // Returns so the remote task below is not also started for an asset.
                            return;
                        }
                        // Non-asset files are read from their URI by StreamInfoTask.
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                } else {
                    // There is no pending item
                    if (handler != null) {
                        // With no pending item the dialog is removed through a post, after the
                        // current preparation has finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the context item's index
        int index = item.getItemId();
        // The item id carries the track index and the group id the action, as
        // onCreateItemContextMenu adds them; id -1 goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        // The Group ID tells which action was chosen
        switch (item.getGroupId()) {
            // Groups 1 to 3 differ only in request code. Without WRITE_SETTINGS the settings
            // dialog runs first; with it, the storage permission step runs directly.
            case 1:     // Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUESTED, index);
                    } else {
                        requestSettingsPermission(RINGTONE_PERMISSION_REQUESTED, index);
                    }
                }
                break;
            case 2:     // Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUESTED, index);
                    } else {
                        requestSettingsPermission(NOTIFICATION_PERMISSION_REQUESTED, index);
                    }
                }
                break;
            case 3:     // Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_PERMISSION_REQUESTED, index);
                    } else {
                        requestSettingsPermission(ALARM_PERMISSION_REQUESTED, index);
                    }
                }
                break;
            case 4:     // Share
                // A missing playlist or item yields a toast and no share. A found item whose text
                // builds empty shares the theme-name fallback.
                if (shareMenuEnabled) {
                    int error = 0;
                    String text = "";
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                        } else {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        error = R.string.error_no_playlist;
                    }
                    if (text.length() == 0) {
                        // Nothing to describe; use the fallback name
                        text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorSchemeId));
                    }
                    if (error == 0) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:     // Get Track Info
                // Only the pending item is set here; showing the progress dialog runs
                // onPrepareDialog, which starts the fetch.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        boolean isLiveStream = currentItem.type.isLiveStream();
                        gettingTrackItem = currentItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:    // Play (Play/Resume)
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise the item is consumed with no effect.
                if ((playerService != null) && (playlist != null)) {
                    // Pause only if this playlist is playing and the item is enabled
                    boolean isPlaying = (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isPlaying) {
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        Intent svcIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(svcIntent);
                    }
                }
                break;
            case 17:    // Stop
                if ((playerService != null) && (playlist != null)) {
                    // Stop only if this playlist is playing and the item is enabled
                    boolean isPlaying = (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isPlaying) {
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        Intent svcIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(svcIntent);
                    }
                }
                break;
            case 18:    // Restart
                if ((playerService != null) && (playlist != null)) {
                    // For the current track the service seeks to 0 and the cached download
                    // progress is reset. For any other track only the progress is reset, which
                    // needs the cache service.
                    boolean isCurrentlyPlaying = (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index));
                    boolean needToUpdate = false;
                    if (isCurrentlyPlaying) {
                        playerService.startIndex = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        // Reset the download progress of the item's cache entry
                        if (cacheService != null) {
                            final AudioCacheService svc = cacheService;
                            String url = playlist.getUri(index);
                            svc.setDownloadProgress(url, 0);
                        }
                        needToUpdate = true;
                    } else {
                        // Reset the download progress of the item's cache entry
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(index), 0);
                            needToUpdate = true;
                        }
                    }
                    // Update the playlist adapter only if something changed
                    if (needToUpdate) {
                        // Rows are repainted only when something was reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:    // Queue and Cache
                // Queues a download that plays the track once it is complete. Live streams and
                // items that are not downloadable are skipped.
                if ((playlist != null)) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent pendingIntent = null;
                        Context context = this;
                        // A fresh request code from IdGenerator for each PendingIntent keeps the
                        // PLAY intents for different tracks from matching one another.
                        int id = IdGenerator.next();
                        // Create a Play Audio intent to be launched once the download is done
                        final Playlist playlistToPlay = playlist;
                        final int indexToPlay = index;
                        final String from_title = audioItem.title;

                        // The PLAY intent names the track index, the playlist id and the manager
                        // prefix, so the service can find the track after the download.
                        Intent i = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, context, AudioService.class);
                        i.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", indexToPlay);
                        i.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                        if (playlistToPlay != null) {
                            i.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        i.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446465_PlaylistManager.getActionPrefix());
                        // Pass the track title, if available
                        if ((from_title != null) && (!from_title.isEmpty())) {
                            i.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", from_title);
                        }
                        // Tell the player what intent to use to load a missing playlist
                        Intent playlistIntent = Audio446465_PlaylistManager.createLoadIntent(this, "Audio446465_playlist.json");
                        // A second PendingIntent lets the service load the saved playlist file
                        // when it no longer has it in memory.
                        i.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), playlistIntent, 0));
                        pendingIntent = PendingIntent.getService(context, id, i, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying the same PendingIntent starts
                            // the service.
                            if (cacheService != null) {
                                // Have the cache service queue the download, autoplaying when ready
                                cacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                // Have the cache service launch the play intent when the download is complete
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // The break skips the analytics calls below.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:    // Cache
                if ((playlist != null)) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain caching without autoplay, either directly or through a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 19:    // Remove from cache
                if ((playlist != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:    // Cancel cache request
                // Cancelling needs the bound cache service; without it the action does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; each branch is chosen by the clicked view's id.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and asks it to play the current index, or 0
            // with no playlist; a paused track resumes.
            if (playerService != null) {
                // Set this playlist on the player
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                // Tell the service to play at the current index. If playback is currently paused, playback will resume.
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                // Send a pause intent to the service
                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                // Send a stop intent to the service
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Send a prev intent to the service
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            } else {
                // This playlist is not playing; just move its current track
                if (playlist != null) {
                    // When another playlist is playing, previous and next only move this
                    // playlist's own current index and repaint the rows.
                    playlist.previous();

                    // Update the playlist adapter so that the playing icon can update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Send a next intent to the service
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            } else {
                // This playlist is not playing; just move its current track
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the playlist adapter so that the playing icon can update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Change the repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored; any other index plays that row.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Check for the existence of playlist items before continuing
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            // Each entry uses its action as the group id and the track index as the item id, the
            // pair onContextItemSelected decodes. Invalid indices get no entries.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Add an 'Info' item
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices isCellularPhone accepts.
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the index in the playlist first, then asks the service to play it. Nothing is sent
     * without a service or an adapter row at that position.
     */
    private void playTrack(int position) {
        // Store the current playlist index in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter is cast to PlaylistAdapter, so the view must hold that type.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(position) : null;
        // The service receives the playlist with auto-start off, and the PLAY intent's TRACK_INDEX
        // chooses the track.
        if (item != null && playerService != null) {
            // Set this playlist on the player without starting playback automatically
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoStart(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);

            startService(intent);

            // Reset the title view so that it is looked up again
            trackTitleView = null;

            // Without a connection the same play intent is used to bind; otherwise the controls
            // refresh at once.
            if (!serviceBound) {
                // If not yet bound to the service, do so now
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is equal to this one by isSameAs.
        return ((playerService != null) && (playlist != null) && playlist.isSameAs(playerService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a runtime check only from API 23 (M); older devices always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only allow ringtones on devices that have a phone
        return ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void setRingtone(int menuItemIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, then a plain ringtone on a device with no phone. Each failure shows its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(menuItemIndex)? playlist.getItem(menuItemIndex) : null;
                if (audioItem != null) {
                    // The check ringtoneType == 1 compares with RingtoneManager.TYPE_RINGTONE,
                    // which is 1, so only ringtones are refused on devices with no phone.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Get a service intent
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        // Pass all the information needed to set the ringtone
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // SetRingtoneService receives the parcelled item, the playlist folder and
                        // the type; its results go to SetRingtoneReceiver.
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // Start the service
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent; the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        // Issue an intent to save the current playlist
        Intent serviceIntent = new Intent("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.action.SAVE", null, this, Audio446465_PlaylistManager.class);
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446465_playlist.json");
        // Set up the playlist
        Audio446465_PlaylistManager.setCurrentPlaylist(playlist);
        // Save the playlist
        startService(serviceIntent);
    }

    /**
     * Stores the list position and the playlist's state in this activity's own preferences, which
     * refreshPlaylistView reads back for listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is. For example, with row 7
            // the first fully visible one, listIndex becomes 7.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != RecyclerView.NO_POSITION) ? index : 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are in place before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Installs the adapter the first time and later swaps its playlist, restores the saved scroll
     * position, then handles a deferred play.
     */
    private void refreshPlaylistView() {
        // If the list view is not ready, skip the update
        if (recyclerView == null) {
            return;
        }
        // If the adapter has not been set yet, set it here
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446465));
        } else {
            // Update the playlist in the adapter to force it to rebuild its list
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // With no service, autoPlayTrack is kept for onServiceConnected to handle.
        if ((playlist != null) && (playerService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(playerService.getPlaylist());
                // A deferred track plays only when the service is stopped, or paused on another
                // playlist, so a session already on this playlist is not restarted. autoPlayTrack
                // is cleared even when nothing plays.
                if ((playerService.isStopped() || (playerService.isPaused() && !isSame))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean isSame = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing deferred the method returns here and pendingRefresh keeps its
                // value.
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Rebuilds the playlist in the manager service. The template built here carries no tracks; the
     * resource ids travel as extras, and the manager saves the result to the same JSON file.
     */
    private void expandPlaylist() {
        // Issue an intent to expand the playlist
        Intent serviceIntent = new Intent("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446465_PlaylistManager.class);
        // Set up the playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio446465/playlist_871500_495624_446465";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        // The template goes into the manager's static slot before the intent is sent.
        Audio446465_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446465_track_files);
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446465_track_titles);
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446465_track_descriptions);
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446465_track_types);
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446465_playlist.json");
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Expand the playlist
        startService(serviceIntent);
        // Start the 'refresh' progress
        updateRefreshAction();
    }

    /**
     * The maximum age travels as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        // Issue an intent to load the saved playlist
        Intent serviceIntent = new Intent("com.belvito.ostcintasucimp3.Audio446465.PlaylistManager.action.LOAD", null, this, Audio446465_PlaylistManager.class);
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446465_playlist.json");
        serviceIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Hand a newly loaded playlist to the player, keeping the player's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both call sites set the playlist field to newPlaylist first, so the matches test below
        // compares the service's playlist with the new one.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the service's playlist is compared.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // An unrelated service playlist makes the method return without handing
                    // anything to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if the new playlist has the same item there;
                    // otherwise the current item is searched for, first as an item, then by URI.
                    // For example, if the service is on index 4 playing X and the new list put a
                    // track before X, index 4 no longer matches, indexOf(X) gives 5, and 5 becomes
                    // current.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show the same
                // playing or paused marker.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Fills the dialog fields from stream metadata and shows the dialog. It clears the pending
     * fetch at once, and the UI work is posted through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        gettingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcastText = "";
                    // Only info that is not identical (==) to TrackInfo2.empty() counts as
                    // metadata; otherwise just the item's title is used.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        // A song title from the stream is appended to the item title after two
                        // line separators; the status line reads online for any non-zero status.
                        String eol = System.getProperty("line.separator");
                        // Extract the title
                        trackInfoTitle = (info.getSongTitle().length() > 0)? item.title + eol + eol + info.getSongTitle() : item.title;
                        // Extract the status
                        shoutcastText = getString((info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        // Extract the current listeners
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        // Extract the peak listeners
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        // Extract the maximum listeners
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        // Extract the bitrate
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Streams have no tags, so artist, album and year are blanked, which hides
                    // their sections in onPrepareDialog.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Extract the description
                    trackInfoDescription = item.description;
                    // Force the dialog to start at the beginning
                    trackInfoScrollY = 0;
                    // Set the flag to allow the dialog to be properly restored when the activity is recreated
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to the last failed URI; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * With the item present its action view is expanded now and no later start is needed. Without
     * it, progressRunning stays true so onCreateOptionsMenu starts the progress once the item
     * exists.
     */
    private void updateRefreshAction() {
        boolean progressWillStart = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWillStart = false;
        }
        progressRunning = progressWillStart;
    }

    /**
     * Collapses the action view if present and clears the pending start in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. When this playlist is
     * not the one playing, everything resets to the no-track state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((playerService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Only a loaded track sets the seek bar maximum, the title and both times;
                // otherwise the bar is enabled at 0.
                seekBar.setEnabled(true);
                // If the current track is loaded, set the progress bar max to its
                // duration and update the time display.
                if (playerService.hasTrack()) {
                    // The duration is both the seek bar maximum and, below, the total time label,
                    // so progress and times share one unit.
                    seekBar.setMax(playerService.getDuration());
                    // Set the track title if none is shown yet
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // A position of -1 shows 0:00; the same rule applies to a duration of -1.
                    int seekPosition = playerService.getPosition();
                    String currentTimeText = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(currentTimeText);

                    int duration = playerService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTimeTotal(totalTimeText);

                    // The progress updater is scheduled only while playing; it reschedules itself
                    // every 1000 ms.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set up the SeekBar change listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // Only a user drag seeks, and only while this playlist is playing; the
                            // time label follows the drag in any case.
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && (playerService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        playerService.seekTo(progress);
                                    }
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                // Play or pause visibility follows the service's playing state.
                updatePlayPauseButtons(playerService.isPlaying());
            }
        }
    }

    /**
     * With no time label yet the blinker is not stopped.
     */
    private void stopTitleBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise play
     * shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isStreaming = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStreaming) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isStreaming) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons use the
     * requested text.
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

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Moves the seek bar and time label once, then reposts itself after 1000 ms while the service
     * is playing. A null service or seek bar, as after onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((playerService == null) || (seekBar == null))
                return;
            int seekPosition = playerService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setTimeCurrent(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setTimeCurrent("0:00");
            }
            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The repeat mode lives in the shared preferences under REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read the saved repeat mode
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string names no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The shuffle mode lives under PLAYLIST_MODE, with SEQUENTIAL as the default; valueOf throws
     * on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Read the saved shuffle mode
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, saves it and shows
     * the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);
        // Save the setting for future use
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles this playlist each time; switching to SEQUENTIAL only sets
     * the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's own playlist object is also updated, since it may be a different object
        // from this activity's.
        AudioService svc = playerService;
        Playlist svcList = (svc != null)? svc.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist to compare against, the service's playlist is shuffled.
                boolean doShuffle = (playlist != null)? !svcList.hasSameOrder(playlist) : true;
                if (doShuffle) {
                    // Shuffle the service's copy unless it holds the same tracks as this playlist
                    svcList.shuffle();
                }
            }
        }
        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);
        // Save the setting for future use
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the accent color; SEQUENTIAL resets the drawable
     * and uses the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = iconColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in the accent color
     * and OFF in the icon color, all set through the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = iconColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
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
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences shared across activities, unlike getPreferences, which savePlaylistState
     * uses for per-activity list state.
     */
    private SharedPreferences getPrefs() {
        // Access the audio preferences
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Return a string indicating what it is we want to set
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Records the pending request, then explains it in a dialog. OK opens the system
     * WRITE_SETTINGS page for this package, and onActivityResult continues. Cancel or the negative
     * button clears the pending values.
     */
    private void requestSettingsPermission(final int permission, int index) {
        permissionRequestCode = permission;
        permissionTrackIndex = index;
        // Use a dialog to allow user to grant WRITE_SETTINGS permission so the ringtone can be set on Marshmallow+ devices
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:" + "com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        // Reset the global permission request code and track index
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        // Reset the global permission request code and track index
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset the global permission request code and track index
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. When it is missing, an
     * explanation dialog or a direct request leads to onRequestPermissionsResult; when it is
     * granted, the ringtone is set now.
     */
    private void requestRingtonePermission(final int permission, int index) {
        permissionRequestCode = permission;
        permissionTrackIndex = index;

        // When a rationale is due, the request is made only after the user presses OK in the
        // dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Use a dialog instead of a Toast
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // After the user sees the explanation, try again to request the permission.
                                ActivityCompat.requestPermissions(Audio446465.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Reset the global permission request code and track index
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                // Reset the global permission request code and track index
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the global permission request code and track index
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // No explanation; need to request directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            }
        } else {
            // Permission has already been granted; proceed with the operation
            switch (permission) {
                // The code chooses the ringtone type; an unknown code sets nothing but is still
                // cleared below.
                case RINGTONE_PERMISSION_REQUESTED:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUESTED:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUESTED:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the global permission request code and track index
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; cancelling goes to
     * cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Explain the request to the user before asking for the permission
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns an empty string for a null item or one with neither title nor URI; callers then use
     * their fallback text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        boolean hasTitle = false;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            hasTitle = ((title != null) && (title.length() > 0));
            hasArtist = ((artist != null) && (artist.length() > 0));
            hasAlbum = ((album != null) && (album.length() > 0));
            hasYear = ((year != null) && (year.length() > 0));


            // For example, title "Song", artist "Artist", no album and year "1999" give "Song
            // (Artist, 1999)", then a space and the URL if there is one. Without a title, only the
            // URL is used. The result is wrapped in listening_to only when it is not empty.
            if (hasTitle) {
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    if (hasArtist) {
                        nowPlayingText += " (" + artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += " (" + album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += " (" + year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }
        if (nowPlayingText.length() > 0) nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * AsyncTask that reconciles each playlist item's cache entry with files on disk and, when a
     * player exists, with what it is playing. doInBackground returns whether any entry changed,
     * and onPostExecute repaints the rows.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background work reads the activity's
         * fields through it.
         */
        Audio446465 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on a background thread; a cancelled task stops between items. It returns a Boolean
         * telling whether any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean contentChanged = false;
            // The playlist and player are read once at the start, so the loop works on those
            // objects even if the fields change.
            Playlist list = activity.playlist;
            AudioService player = activity.playerService;
            if ((list != null) && (activity.cacheService != null)) {
                // With caching disabled no file counts as present: saved entries become unsaved
                // and DOWNLOADED entries go back to NONE.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int size = 0;
                String url;
                boolean isSameAsPlaying;
                AudioItem currentAudio;
                if (player != null) {
                    // Get the currently playing item
                    isSameAsPlaying = list.isSameAs(player.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so isCurrent is
                    // computed against that placeholder.
                    currentAudio = isSameAsPlaying? player.getCurrentItem() : AudioItem.empty();
                    // Go through every item in the playlist and sync its cache state
                    size = list.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        boolean isCurrent = item.isSameAs(currentAudio);
                        // If the file is in the cache, sync it with the user preferences
                        if (activity.cacheService.isLoaded(url)) {
                            // Only entries the cache service reports as loaded are reconciled.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A saved entry whose file is missing, or whose caching is disabled,
                            // is marked unsaved.
                            if (cacheItem.saved) {
                                boolean cacheFileExists = false;
                                if (keepDownloads && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    String pathname = activity.cacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(pathname);
                                    cacheFileExists = file.exists();
                                }
                                if (!cacheFileExists) {
                                    activity.cacheService.setSaved(url, false);
                                    contentChanged = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                // A finished download is promoted to saved when its file exists
                                // and reset to NONE when it does not; either way the rows need
                                // repainting.
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (keepDownloads && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String pathname = activity.cacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(pathname);
                                        cacheFileExists = file.exists();
                                    }
                                    if (cacheFileExists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable items start downloading.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                // Download queued items automatically
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                // If the item is not playing right now, flag it as stopped
                                if (!isSameAsPlaying || !isCurrent) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is marked STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }
                        }
                        // Update the play status of the current item
                        if (isSameAsPlaying && isCurrent) {
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves its entry unchanged.
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                contentChanged = true;
                            } else if (player.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                contentChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player, only saved and downloaded entries are reconciled; play
                    // status is left alone.
                    size = list.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        url = item.uri;
                        // If the file is in the cache, sync it with the user preferences
                        if (activity.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                boolean cacheFileExists = false;
                                if (keepDownloads && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    String pathname = activity.cacheService.getCachePath(cacheItem.fileName);
                                    File file = new File(pathname);
                                    cacheFileExists = file.exists();
                                }
                                if (!cacheFileExists) {
                                    activity.cacheService.setSaved(url, false);
                                    contentChanged = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (keepDownloads && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        String pathname = activity.cacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(pathname);
                                        cacheFileExists = file.exists();
                                    }
                                    if (cacheFileExists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Return the status
            return new Boolean(contentChanged);
        }

        /**
         * Runs on the UI thread. A cancelled task, no change or a missing list view leaves the
         * rows as they are.
         */
        @Override
        protected void onPostExecute(Object param) {
            Boolean contentChanged = (Boolean)param;
            if (!isCancelled() && contentChanged && (activity.recyclerView != null)) {
                // Get the adapter and notify it that the contents have changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
