/*
 * Runs a playlist screen: it builds or loads the track list, binds to AudioService for playback
 * and to AudioCacheService for cached downloads, and keeps the play controls, seek bar, title line
 * and list rows in step with them. Playback changes reach the screen as local broadcasts handled
 * by AudioServiceReceiver. Loading, expanding and saving the list run in
 * Audio446437_PlaylistManager, which reports back through PlaylistManagerReceiver. The field
 * playlist is read and replaced along these paths and handed to the service by
 * syncServicePlaylist, playTrackAt and the play button. Services are bound and receivers
 * registered in onStart and released in onStop, so audioService may be null when a handler runs.
 * Context menu actions set a track as ringtone, notification or alarm sound after permission
 * checks, share it, show its info, or manage its cached download.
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
 * The activity is its own click listener for the control buttons and also receives the adapter's
 * row clicks and row context-menu callbacks, which is why PlaylistAdapter is constructed with this
 * three times in refreshPlaylistView.
 */
public class Audio446437 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static final String PLAYLIST_FILENAME = "Audio446437_playlist.json"; // saved playlist

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; only isParentReachable uses it, passing this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five playback actions and unregistered in onStop. Every broadcast
     * is dropped unless the bound service holds this screen's playlist, so playback started from
     * another list never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while audioService is unbound, so broadcasts
            // that arrive before the connection completes are ignored rather than failing on a
            // null service.
            if (!Audio446437.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // PlaybackState.valueOf throws for any other name and for a missing extra.
                String state  = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, any paused blink is cancelled and the seek bar and clock
                    // restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop the title is blanked only when it shows a real title, so a no_track
                    // message already on screen stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText mirrors the title line, so comparing it with the no_track
                        // string tells whether a real title is showing without reading the view.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reloads duration, position and title from the service and
                    // starts the once-a-second progressUpdater; the button update that follows
                    // repeats the one inside it.
                    case Playing:
                        Audio446437.this.refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused leaves the position as it is and makes the current-time label blink
                    // until a later state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new playback
                // state; recyclerView is assumed set, as onCreate does before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from the service duration, and TimeFormatter.format
                    // turns it into the clock text.
                    int pos = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. Otherwise, while the service
                // is stopped and a real title is on screen, the line is blanked instead, matching
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // This blanking needs a bound service in the Stopped state; in every other
                    // state the new text is shown as sent.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a broadcast without the message extra
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles replies from Audio446437_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist, reapply the stored repeat and shuffle modes and pass it to the
     * service; LOADED also saves it and refreshes the controls, while EXPANDED stops the refresh
     * spinner. NOT_LOADED falls back to expanding the list from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean startServiceIfStopped = true;
                // Because && binds tighter than ||, the flag stays true only when the service is
                // bound and holds either no playlist or one isSameAs the current list. With no
                // service bound it is false, which also keeps the audioService calls below from
                // running on null.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    startServiceIfStopped = false;
                }
                // Modes come from preferences before the list is replaced, so the user's stored
                // choices override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist compares the service's list against the field playlist,
                    // so it must run after the field is reassigned to the loaded list.
                    syncServicePlaylist(playlist);
                    Audio446437.this.refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is written back at once; savePlaylist makes it the
                    // manager's current playlist before asking for the write.
                    savePlaylist();
                    if (startServiceIfStopped) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 after every setPlaylist call in this class, and
                        // this follows the same rule.
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blink itself, so a service already paused
                    // on this list has it restarted here.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the bundled resource
                // arrays; that reply arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for a loaded list: the service is handed the expanded list only
                // when it is bound and holds nothing or the same list.
                boolean startServiceIfStopped = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    startServiceIfStopped = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike the loaded branch, nothing is saved here, because expandPlaylist already
                // asks the manager to save after expanding.
                Playlist loadedPlaylist = Audio446437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Audio446437.this.refreshPlaylistView();
                    updateModeIcons();
                    if (startServiceIfStopped) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist to hand over.
                stopRefreshAnimation();

            } else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local shadows the field statusText, so the title line is not touched by
                // playlist errors.
                String statusText = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must be the name of a PlaylistStatus constant; valueOf
                    // throws for any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        // Only an expansion failure needs handling, because expansion is the path
                        // that started the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share and now-playing line. With title "Song": album "Best", artist "Band", year
     * "1999" gives "Song (Best, Band, 1999)"; artist and year alone give "Song (Band, 1999)"; none
     * of them gives "Song". A shareable uri is appended after one space. With no title the uri
     * alone is used, and empty text, as for a null item, is returned without the template.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                if (haveAlbum || haveArtist || haveYear) {
                    String trackInfo = title + " (";
                    if (haveAlbum) {
                        trackInfo += album;
                        if (haveArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            trackInfo += artist;
                            if (haveYear) {
                                trackInfo += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                trackInfo += year;
                            }
                        }
                    }
                    title = trackInfo + ")";
                }
                if (item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title the uri is used as is, without the hasUrl check applied to titled
                // items.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    // permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * permissionRequestCode and permissionTrackIndex carry a pending sound request across the
     * rationale dialog, the system permission prompt and the write-settings screen; -1 in either
     * means nothing is pending, and every exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Second step of setting a sound, after write-settings access: it needs
     * WRITE_EXTERNAL_STORAGE. With the grant in place the sound is set at once; otherwise the
     * permission is requested and onRequestPermissionsResult finishes the job with the remembered
     * track index.
     */
    private void setSoundWithPermission(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;
        int writePermCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale dialog is shown only when the platform says the user denied the permission
        // before; a first request goes straight to the system prompt.
        if (writePermCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // OK forwards the stored request code to the system prompt; Cancel, back or any
                // other button drops the pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio446437.this.permissionRequestCode = -1;
                                Audio446437.this.permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio446437.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        Audio446437.this.permissionRequestCode);
                                break;

                            default:
                                Audio446437.this.permissionRequestCode = -1;
                                Audio446437.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio446437.this.permissionRequestCode = -1;
                        Audio446437.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // The sound request code doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone (1), notification (2) and alarm (3)
                // apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Each request code maps to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending state below.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. If the user agrees, the system write-settings
     * screen opens with request code 50, and onActivityResult rechecks access before resuming at
     * setSoundWithPermission with the remembered code and index.
     */
    private void requestWriteSettings(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio446437.this.permissionRequestCode = -1;
                        Audio446437.this.permissionTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names the app whose write-settings toggle the system
                        // screen shows.
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        // 50 is matched in onActivityResult; any other request code there is
                        // ignored by this class.
                        Audio446437.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        Audio446437.this.permissionRequestCode = -1;
                        Audio446437.this.permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio446437.this.permissionRequestCode = -1;
                Audio446437.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; the outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.LOAD",
                null, this, Audio446437_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * State of the track info dialog (id 2). The trackInfo strings are filled before the dialog is
     * shown, read by onPrepareDialog, and saved and restored through the instance bundle so the
     * dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to start the lookup, and a restored non-null value makes onCreate treat the
     * instance as still fetching.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a stream uri with this, and a live stream whose uri equals it skips the
     * metadata fetch and shows empty info; volatile makes a write from another thread visible
     * here.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields for a live stream from TrackInfo2. Artist, album and year are always
     * cleared; only the title, the listener statistics and the item description are kept.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity, so only that shared instance counts as no
        // info.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes item title, two line separators and the
            // song, e.g. "Radio" and "Hit" give "Radio\n\nHit" on a platform whose separator is
            // \n; an empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // An empty statistics string makes onPrepareDialog hide that section with its heading and
        // rule.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a stream lookup ends; the task bookkeeping is cleared at once, and the dialog
     * work is posted to handler, which was built on the thread that created the activity, so the
     * caller's thread does not matter.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the cached progress dialog, so the next showDialog(3)
                    // makes a new one through onCreateDialog.
                    Audio446437.this.removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio446437.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only while the cache service is bound and the file exists at the path the service gives
     * for that name; a null or empty name gives false without touching the file system.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * -1 means unset; onCreate replaces it with ThemeHelper's default, and the resulting theme
     * name fills share text when a track yields none.
     */
    protected int colorSwatch = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by playbackConnection and cleared in onDestroy; binding is asynchronous, so code that
     * can run before the connection checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from a successful bindService in onStart until onStop unbinds or the connection drops;
     * it keeps onStart from binding twice.
     */
    private boolean cacheBound;
    private AudioCacheController loadingTask;
    /**
     * The list this screen shows. The manager receiver and onServiceConnected can replace the
     * object, so code should read the field again rather than keep an older reference.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Mirror of the title line's text, kept even when the view can't be found; it is saved in the
     * instance state and compared with the no_track string by several handlers.
     */
    private String statusText;
    private int controlsBackgroundColor;

    /**
     * shareEnabled, alarmEnabled, notificationEnabled and ringtoneEnabled gate their context menu
     * entries both when the menu is built and when an entry is picked; shareMenuVisible only
     * controls the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * The refresh action, whose expanded action view serves as the busy indicator; null until
     * onCreateOptionsMenu runs and when no refresh action is wanted.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the track list is expandable; decides whether the refresh action stays in the
     * options menu, and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it then. It is saved under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Whether the track arrays need expansion through the manager; gates reloading in onRestart
     * and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0, unless autoPlayTrack
     * asks for a track first.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    private View trackInfoView;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Used to move lookup results onto the activity's thread before any dialog is touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played once when
     * the service connects or the list refreshes, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * instance state; the view is looked up lazily because onStop and playTrackAt null it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looked up lazily like the title view; a layout without the time view makes this a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, off the main thread. activity must be set before execute, and the result
     * is a Boolean telling whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446437 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Rows are redrawn only when a record changed and the task wasn't cancelled, for
            // instance by onStop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The list and player are read once at the start; audioCacheService is still read
            // through activity on each use.
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if (list != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    // The service's current item is used only when it holds this same list;
                    // otherwise AudioItem.empty() is compared with each row instead.
                    boolean isCurrentPlaylist = list.isSameAs(player.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            player.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = list.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            // Items with no cache record are left out of the flag and state
                            // checks, though the current item still gets its play state below.
                            if (activity.audioCacheService.isLoaded(playlistItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        playlistItemUri);
                                // A saved record whose file is gone, or any saved record while
                                // caching is off, is marked unsaved. A DOWNLOADED record not yet
                                // saved becomes saved when its file exists and is reset to NONE
                                // otherwise; either way the row changed.
                                if (cacheItem.saved) {
                                    if (!(isCacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(playlistItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                playlistItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that can be downloaded and
                                // aren't live streams start downloading. Otherwise a PLAYING or
                                // STREAMING mark left on an item that is not the service's current
                                // one becomes STOPPED.
                                if (isQueueEnabled &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(playlistItemUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (player.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // Neither playing nor paused, e.g. stopped: the record
                                        // keeps its state and the changed flag is not set for this
                                        // step.
                                        continue;
                                    }
                                }
                                activity.audioCacheService.setStatus(playlistItemUri,
                                        newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded flags are reconciled,
                    // by the same rules as above; play states are left alone.
                    int numTracks = list.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            if (activity.audioCacheService.isLoaded(playlistItemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        playlistItemUri);
                                if (cacheItem.saved) {
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(playlistItemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(playlistItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistItemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (list != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    CacheSyncTask cacheSyncTask;

    /**
     * Initial tint for the controls until applyToolbarTheme sets the accent and icon colors from
     * the theme or toolbar swatch.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Marks that bindService was called, so onStart doesn't bind twice and onStop unbinds even if
     * the connection never completed.
     */
    private boolean serviceBindRequested = false;

    /**
     * On connect the service instance comes from the binder, the controls refresh, and the
     * playlists are reconciled: a service already holding this list has its instance adopted, and
     * a service with no list or an empty one is given this list. A service holding a different
     * non-empty list keeps it. Then any pending autoplay starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can still be null after this, which is why each step below checks it.
            audioService = (AudioService) binder.serviceRef.get();
            Audio446437.this.serviceBound = true;
            Audio446437.this.refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as none, so this screen's list replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's instance replaces the local one so both sides share the
                        // same current index and state, and the adapter is pointed at it too;
                        // recyclerView is assumed set by onCreate.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Autostart is turned off whenever this screen hands over its list, so the
                    // service waits for an explicit play request.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit AutoPlayTrack wins over a pending refresh; both flags are cleared
                // once either has played.
                if (autoPlayTrack >= 0) {
                    Audio446437.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    Audio446437.this.playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio446437.this.serviceBound = false;
        }
    };

    /**
     * On connect it selects the audio_cache.dat cache, prefetches this screen's own cache file,
     * and starts a CacheSyncTask to bring the rows in line with the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio446437.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio446437.this.cacheBound = true;
            // The cache must be selected before the sync task reads records through it, which is
            // why the task starts last.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446437_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio446437.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio446437.this.cacheBound = false;
            // Dropping the connection also forgets the loading task.
            Audio446437.this.loadingTask = null;
        }
    };

    // toggles the current time view while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies titleBlinkVisible and then flips it, so the clock alternates
            // between shown and hidden; nothing happens before the time view has been looked up.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets that value and the clock
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // It re-posts itself only while playing, so a pause or stop ends the loop;
                    // refreshPlaybackUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio446437.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies the mode to the service and to the local list, updates the icon, and stores the
     * mode's name under REPEAT_MODE in the getPrefs file, where getRepeatMode reads it back. A
     * null or empty message, as the options menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences win: when prefs exist, a missing key yields OFF, so the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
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
     * Sets the mode on the local list and, if bound, on the service list, then stores it under
     * PLAYLIST_MODE. Turning shuffle on reshuffles the local list; turning it off only changes the
     * mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled only when hasSameOrder reports an order
                    // different from the local one, or when there is no local list.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getRepeatMode: stored preferences first, defaulting to SEQUENTIAL when the
     * key is missing; an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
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
     * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in accentColor. An unknown mode gets the plain icon and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-color filter is replaced by the SRC_IN accent filter applied
                    // after the switch.
                    repeatView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses iconTint; an unknown mode does the same but
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;

                // SHUFFLE only recolors the button to accentColor and keeps whatever drawable it
                // already shows.
                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Modes are read from preferences, not from the playlist, so the icons match what
     * getShuffleMode and getRepeatMode return elsewhere.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which; back or a tap outside
     * reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored.
     */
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
     * A playing flag counts only for this screen's list, so while the service plays another list
     * this screen still shows Play. Exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds a list isSameAs this one, whether it is playing,
     * paused or stopped; false with no service or no local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant is needed to write system settings, so the result is true;
     * from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device is taken to have telephony when the TelephonyManager can't be obtained; only a
     * PHONE_TYPE_NONE report gives false, which hides the ringtone menu entry and refuses
     * ringtones in setAsSound.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            int phoneType = telMan.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * False for a null string or one equal to lastBadHtml; any other string counts as new,
     * including every string while lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * With the refresh item available its action view is expanded now and the deferred flag
     * cleared.
     */
    private void startRefreshAnimation() {
        boolean startAnim;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startAnim = false;
        } else {
            // the menu item isn't ready yet; start once it is
            startAnim = true;
        }
        progressRunning = startAnim;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The blinker is started even before the time view exists; its ticks simply do nothing until
     * then.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the clock visible, so a stop during a hidden tick doesn't leave it
     * hidden.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up if onStop cleared it, then the bar and clock return to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gives "audio_event": the lowercased "Audio" plus the suffix.
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Final step of setting a sound: it needs mounted external storage, a playlist, a valid index
     * and an item that isn't a live stream, then hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. Each failure shows a long toast naming the
     * reason.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the sound type via
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only ringtones are refused; notification and alarm
                        // sounds are still set.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                            ringtoneService.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneService.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneService.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(ringtoneService);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeName);
    }

    /**
     * Picks the accent and icon tint and applies them to the controls. Play, pause, prev, next,
     * the title and both time labels get the accent; shuffle and repeat get iconTint.
     */
    private void applyToolbarTheme(int color) {
        // -1 means no swatch color was supplied: the toolbar theme's primary color becomes the
        // accent when the theme attribute resolves, and accentColor otherwise keeps its value.
        if (color == -1) {
            int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, currentTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // iconTint starts as the accent and is replaced by the theme's secondary color, computed
        // with accentColor as the second argument, when the toolbar theme resolves.
        iconTint = accentColor;
        int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, currentTheme), accentColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Seeds the manager with a playlist built from the path, the current modes and this class's
     * name as id, then asks it to fill the list from the four resource arrays and save it under
     * PLAYLIST_FILENAME. The refresh spinner runs until PlaylistManagerReceiver gets EXPANDED or
     * an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio446437_PlaylistManager.class);
        // The path and id match the ones onCreate uses for a fixed list, so both ways of building
        // give the same identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446437/playlist_871500_495624_446437";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager reads the list to expand from its static current playlist, so it is set
        // before the service is started.
        Audio446437_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446437_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446437_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446437_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446437_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager reads what to save from its static current playlist, so that is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.action.SAVE",
                null, this, Audio446437_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio446437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, keeping the service's current track if it is in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new list nothing happens. A service with no list gets the
        // new one without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list neither matches the activity's playlist nor isSameAs the new
                // one, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if the new list holds the item actually
                    // playing there. Otherwise the item is looked up in the new list, first as the same
                    // item and then by uri, and the index is -1 when neither search finds it.
                    if (serviceIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            serviceIndex = newPlaylist.indexOf(currItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state, so rows and saved state show
                // what the service is actually doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
     * row saved by saveListPosition. A pending autoplay or refresh starts only when the service is
     * stopped, or paused on another list, so nothing playing is interrupted; the pending flags are
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio446437));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the getPrefs file that holds
        // the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a bound service the pending flags stay set, so onServiceConnected can act on
        // them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The named file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) as listIndex, plus the
     * list's playback state name and current index as playerState and currentTrack.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sets the local current index, then, when the adapter has an item there and the service is
     * bound, gives the service this list with autostart off and sends its play action with
     * TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assumed set; an adapter returning no item at that index makes the call
        // do nothing beyond moving the local index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            // If the connection has dropped, the same play intent is used to bind again and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Rebuilds the playback controls from the service; with no seek bar in the layout nothing is
     * done.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // For this screen's list with a loaded track: the seek max becomes the duration, the
            // position and total time are filled (-1 shows 0:00) and progressUpdater starts while
            // playing. Without a track the bar is only reset to zero.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service title replaces the line only when the view hasn't been looked up
                    // yet, no title is set, or it reads no_track, so an error message from the
                    // receiver stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. A drag seeks the service only for this
                // list, but the clock label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The buttons follow the service's own playing flag, further limited to this list
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Another list or no service: the bar is disabled and the controls return to the
            // no-track state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only for a real item; a null item gets the generic header
                // and no info entry.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setAsSound refuses ringtones without
            // it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446437_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The reachability check is delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings.
     * canWrite is checked again instead of relying on resultCode; with access and a pending
     * request the storage step runs next, and without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons; views without a known id are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this list and restarts it at the list's current index, or
                // 0 with no list, through the service's play action.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, prev and next go to the service; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current
                // mode from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action; an item id of -1 goes straight
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is kept in gettingTrackItem and the progress dialog (id 3) is
        // shown; onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    gettingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound can need two grants: write-settings access first when canWrite is
            // false, then external storage. The index and type travel in the pending fields across
            // both.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                return true;

            // Share sends formatNowPlaying's text through an ACTION_SEND chooser as plain text.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = formatNowPlaying(selected);
                            // An item that yields no text falls back to listening_to filled with
                            // the theme name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorSwatch))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Downloads a track that can be downloaded and isn't live, then plays it: a
            // PendingIntent for the play action carries the index, playlist id, manager prefix,
            // optional title and a second PendingIntent that reloads the saved list. It goes to
            // the bound cache service as a requestDownload, or otherwise in a DOWNLOAD intent with
            // AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as the same one when the
                        // request code matches, so each gets a fresh code from IdGenerator.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446437_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                        }
                        // The load intent reads PLAYLIST_FILENAME, the same file savePlaylist
                        // writes.
                        Intent loadIntent = Audio446437_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent means the play request could not be built, and a
                        // toast reports it.
                        PendingIntent service = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selected.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download without playing: through the bound cache service when available, else a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the request is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both just play the track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the service holds this list and the row is its
            // current index; other rows change nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Rewind: for the current item the service seeks to 0 and the download progress is
            // reset; for another item only the progress is reset, and only with the cache bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Delete goes to the bound cache service, or as a DELETE intent to AudioCacheService
            // when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the controls stub is inflated before any control lookup, recyclerView is set
     * up before refreshPlaylistView, and the bundle is read before the list decision because it
     * decides the load age.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446437_activity_title);
        // The stub is replaced in place with no new id, so the inflated controls keep the ids of
        // their own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A color set before onCreate is kept; otherwise ThemeHelper supplies the default.
        if (colorSwatch == -1) {
            colorSwatch = ThemeHelper.getDefaultColor(this);
        }
        boolean gettingInfo;
        // A restored instance brings back the dialog fields, title text, spinner request and
        // refresh flags; a pending gettingTrackItem counts as still fetching info.
        if (bundle != null) {
            gettingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; the fromNotification flag is read but doesn't change anything
            // here.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager isn't already loading, an expandable list is loaded from the saved
        // file; a fixed one is built directly from the resource arrays and shown.
        if (!Audio446437_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446437_track_types,
                    R.array.Audio446437_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms (24 hours), or 0 while the track info dialog is being
                // restored or fetched.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // A fixed list uses the same path, modes and id that expandPlaylist sets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446437/playlist_871500_495624_446437";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio446437_track_files,
                        R.array.Audio446437_track_titles,
                        R.array.Audio446437_track_descriptions,
                        R.array.Audio446437_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still works out whether the refresh action
            // is needed, since a restored instance already has it; the spinner resumes if
            // expansion is in progress.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio446437_track_types, R.array.Audio446437_track_files);
            }
            if (Audio446437_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Closing the info dialog by OK or cancel clears showingTrackInfo, so it isn't
            // restored after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // An indeterminate progress dialog; onPrepareDialog starts the actual lookup.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops a running lookup and removes the dialog; with no task
                        // running it is only dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            Audio446437.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced onto the toolbar when visible and removed otherwise. The refresh
     * item is kept only when needRefreshAction, and a spinner asked for before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because startRefreshAnimation needs the live item to
        // expand.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled and the service reference dropped before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that report unhandled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls the current track to the top, or shows a toast when there is no valid
            // current index.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so the refreshed list scrolls back to where the
            // user was.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text plus its current item's url, whichever list
            // it plays; without a service track, formatNowPlaying of the local current item;
            // failing both, the theme name.
            case R.id.share: {
                String text = "";
                // getNowPlayingText reading no_track counts as no text, so only the url, if any,
                // is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorSwatch))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items apply the mode and then report unhandled, so the superclass also
            // gets them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saving in onPause means the position survives even if the activity is killed before onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each optional section shows with its heading and rule only when its text is
     * non-empty. For dialog 3 the lookup for gettingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post so it runs after the dialog
                        // content has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            }
        } else if (id == 3) {
            // With no item the progress dialog is simply removed below.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams go to MetadataTask unless isNewHtml rejects the uri; its
                    // callback is an Audio446437MetadataCallback bound to this activity and item.
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        MetadataTask streamTask = new MetadataTask(new Audio446437MetadataCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A rejected stream uri shows the dialog with the empty info instance, leaving
                    // only the item title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackItem = item;
                // The callback clears the task bookkeeping and posts the dialog work to handler;
                // null info falls back to the item's own title with the other fields empty.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio446437.this.removeDialog(3);
                                    if (info != null) {
                                        trackInfoTitle = info.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio446437.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets get AssetInfoTask on a file descriptor; other items go to StreamInfoTask
                // with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the list has a non-empty folder, else
                        // uri alone, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio446437.this.removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio446437.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items are looked up by uri.
                StreamInfoTask metadataTask = new StreamInfoTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted so it happens after showDialog(3) has finished showing the dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio446437.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Matches the request codes from setSoundWithPermission and, on grant, sets the remembered
     * track as that sound type. A denial or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared in every case, including denial and unknown codes.
        permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * A returning screen re-syncs an expandable list with the manager's last status: EXPANDED
     * re-expands from resources and SAVED reloads the file with the 24-hour max age; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446437_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate reads back, so a renamed key must change in both
     * places.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services when not already bound, registers each of the three
     * local receivers once, then refreshes the controls; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback bind uses the service's START action; serviceBindRequested keeps a second
        // onStart from binding again before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService reports whether binding began, so cacheBound is true before the
            // connection arrives and onStop knows to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // A receiver field stays non-null while registered, so each filter is registered once per
        // start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed even before the service connects, showing the no-track state
        // until it does.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save already in progress would carry the same list, so another request is skipped.
        if (playlistExpandable && !Audio446437_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds whenever a bind was requested, even if the connection never completed.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title view and seek bar are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A -1 background leaves the controls' background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // The foreground color becomes the accent; -1 makes applyToolbarTheme fall back to the
        // toolbar theme.
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The content layout is audio_main, into which onCreate inflates the controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
