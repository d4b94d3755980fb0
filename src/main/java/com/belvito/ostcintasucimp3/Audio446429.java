/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * audio service, with extra flows for ringtone setting, sharing, download caching and a track-info
 * dialog. onStart binds the playback and cache services and registers three local broadcast
 * receivers, and onStop undoes each of these. The playlist is either built at once from
 * string-array resources or, when expandable, loaded and expanded by a playlist-manager service
 * that answers with broadcasts; the receiver then swaps in the new playlist and reconciles it with
 * the player's copy. Shuffle and repeat modes live in one shared preferences file and are pushed
 * to both the local playlist and the service's playlist. A track-info request runs from the
 * context menu to a wait dialog whose preparation starts a background fetch, and showTrackInfo
 * later swaps that dialog for the result dialog.
 */
package com.belvito.ostcintasucimp3;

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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter it creates in refreshAdapter.
 */
public class Audio446429 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Context menu group ids; the menu item id under each group carries the track position. The
     * first three values also serve as permission request codes, so onRequestPermissionsResult can
     * tell which ring type was asked for.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * These download and playback groups are decoded in onContextItemSelected with the same
     * group-and-position scheme as the ones above.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_ADD_FILE = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_REMOVE_FILE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_VIA_CACHE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DOWNLOAD_DELETE_FILE = 19;

    /**
     * Ids for the activity's managed dialogs, created in onCreateDialog and refilled in
     * onPrepareDialog on each showDialog call.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private final static int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    private static boolean defaultFlag = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so runnables
     * posted from track-info work run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Switches for the context menu entries and the toolbar share action; all are true here, and
     * each is checked again when a choice is handled.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPreferencesMode = PlayerType.STREAM;
    /**
     * Filled once in onCreate from ThemeHelper.getDefaultColor and later passed to
     * ThemeHelper.getThemeName for the fallback share text.
     */
    int analyticsId = -1;

    /**
     * Taken from the binder in onServiceConnected; onServiceDisconnected clears only serviceBound,
     * so this reference stays set until onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStop can unbind even when the
     * connection has not arrived yet.
     */
    private boolean serviceBinding = false;

    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved with the instance and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while the wait dialog is up; a non-null saved value
     * makes onCreate treat the launch as resuming a dialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is showing; the OK button and cancel clear it, and it is saved so
     * the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Compared by isNewHtml against a live stream's uri; a match makes the wait dialog skip the
     * metadata fetch and show empty info. volatile makes writes from any thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * The running info fetch; cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * One Toast is reused so quick mode toggles replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist; it may be replaced by the service's instance when both are the
     * same list, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;

    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once, by
     * whichever of onServiceConnected or refreshAdapter first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;

    /**
     * Flipped on every blink tick so the time label alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    // Toggles the current time label while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily in setCurrentTimeText, so it can still be null when
            // the first tick arrives.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // Flip after applying, so the next tick applies the opposite visibility.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once a second while playback runs and reposts itself
     * only while the service reports playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            // onStop nulls seekBar, which also ends the loop after the activity leaves the screen.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // -1 means the service has no position; the bar is set to -1, which SeekBar clamps to
            // its minimum, and the label reads 0:00.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Example: while playing, the runnable runs again 1000 ms later; after a pause,
            // isPlaying is false and no further run is posted.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A ringtone request waits here across asynchronous permission steps: type holds a
     * CONTEXT_GROUP_ code and index a track position, and -1 in both means nothing is pending.
     * Every exit path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Whether the track resources describe a playlist that the manager must expand; saved with the
     * instance and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;

    /**
     * The toolbar refresh item, set in onCreateOptionsMenu when the refresh action is wanted,
     * otherwise null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the menu exists, so onCreateOptionsMenu
     * can start it later; also saved with the instance.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private AudioCacheController cacheServiceRef;

    private Audio446429.CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared with the no-track placeholder.
     */
    private String statusText;
    private int barColor;
    /**
     * Both tints start at the same translucent white and are recomputed by applyThemeColors from
     * the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Receives the playback service, then reconciles its playlist with the local one and runs any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries the service in its serviceRef field.
            Audio446429.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist check so the controls match the service as
            // soon as it is known.
            updateUi();
            // A service that is paused on this playlist gets the blinking time label at once, as
            // the Paused broadcast would give it.
            if ((audioService != null) && isServicePlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null)
                    blinkController.start();
            }
            // When the service already holds a non-empty playlist that is the same as ours, its
            // instance is adopted so both sides share one object and its current index and order;
            // when the service holds an empty or no playlist, ours is handed over; a different
            // non-empty service playlist is left in place.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Every hand-over of a playlist in this activity is followed by resetting
                    // startIndex to 0, and most also turn auto start off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A pending index wins over the play-first flag; both flags are cleared here so
                // refreshAdapter cannot start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Indicators follow the saved preferences, not the service's own modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects its cache files and starts one CacheSyncTask pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cacheService must be assigned before the task starts, because the task reads it
            // straight from the activity.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the cache data file and then the screen-specific one to prefetch, by name.
            cacheService.selectCache("audio_cache.dat");
            cacheService.prefetchFile("Audio446429_cache.dat");
            // The activity field is set before execute, as the task requires.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio446429.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheService itself stays assigned; only the flag and the controller reference are
            // cleared.
            cacheServiceRef = null;
        }
    };

    /**
     * Returns true when no TelephonyManager is available, so setting a ringtone is blocked only on
     * a device that reports PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23, writing system settings needs the user's approval on a settings screen; on
     * older versions the manifest grant suffices, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False when either side is missing; otherwise Playlist.isSameAs decides whether the service
     * is working on this screen's playlist.
     */
    private boolean isServicePlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is turned into a path by the
     * cache service and checked on disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null counts as not new; example: a uri equal to lastBadHtml returns false, and the wait
     * dialog then shows empty info instead of fetching.
     */
    boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type)  {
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
        return getString(resId);
    }

    /**
     * Builds the share text for one track. With a title, the present artist, album and year are
     * joined inside parentheses, e.g. title Song, artist A, year 1999 gives Song (A, 1999), and
     * album Alb with year 1999 but no artist gives Song (Alb, 1999). A track with a URL gets its
     * uri appended after a space. Without a title the uri alone is used. Non-empty results are
     * wrapped in the listening_to string; a null track or one with no title and no uri returns the
     * empty string.
     */
    private String getNowPlayingText(AudioItem track) {
        String trackName = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum =  ((album != null) && (album.length() > 0));
                boolean haveYear =  ((year != null) && (year.length() > 0));
                StringBuilder str = new StringBuilder();
                // Parentheses appear only when at least one of artist, album or year is non-empty;
                // otherwise the title stands alone.
                if (haveArtist || haveAlbum || haveYear) {
                    str.append(title);
                    str.append(" (");
                    if (haveArtist) {
                        str.append(artist);
                        if (haveAlbum) {
                            str.append(", ");
                            str.append(album);
                        }
                        if (haveYear) {
                            str.append(", ");
                            str.append(year);
                        }
                    }
                    else if (haveAlbum) {
                        str.append(album);
                        if (haveYear) {
                            str.append(", ");
                            str.append(year);
                        }
                    }
                    else if (haveYear) {
                        str.append(year);
                    }
                    str.append(")");
                } else
                    str.append(title);
                if (track.hasUrl()) {
                    if (str.length() > 0) {
                        str.append(" ");
                    }
                    str.append(track.uri);
                }
                trackName = str.toString();
            } else {
                // With no title, the uri alone is used if it is non-empty.
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackName = track.uri;
                }
            }
        }
        // Callers test for the empty result to choose their own fallback text.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Second step of a ringtone request, after write-settings access. The pending fields are
     * stored first because the storage permission result arrives later in
     * onRequestPermissionsResult, which reads the index and clears both fields.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // When WRITE_EXTERNAL_STORAGE is missing, the request is made, either directly or after a
        // confirm dialog when a rationale should be shown, with the context group code as the
        // request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK starts the request; Cancel or back clears the pending
            // fields so a later grant does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still equals type here, so the
                                        // request code matches a case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio446429.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask straight away, with type as the request code.
                ActivityCompat.requestPermissions(Audio446429.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            // Returns with the pending fields still set, for the permission result to use.
            return;
        }
        // Permission already held: convert the context group code to a RingtoneManager type and
        // act now.
        switch (type) {
            case CONTEXT_GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete, so nothing stays pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each check below shows a toast and stops: no mounted external storage, no playlist, an
     * invalid index, a live stream, or a ringtone request on a device without phone support. Only
     * a track that passes all of them is sent to SetRingtoneService with the item, the playlist
     * folder and the ring type.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid position leaves track null and ends in the could-not-get-item toast.
        AudioItem track = null;
        if (playlist.isValidIndex(position))
            track = playlist.getItem(position);
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are still allowed on a device without a phone.
        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The outcome comes back as a local broadcast to SetRingtoneReceiver, registered in
        // onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age allowed
     * for that file; callers pass 86400000 ms (one day) or 0. The answer arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.action.LOAD",
                null, this, Audio446429_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446429_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result under the same JSON name. Completion comes back as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING; both stop the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio446429_PlaylistManager.class);
        // The manager's current playlist slot receives a playlist carrying only path, source,
        // current modes and this class name as id, set before the intent is sent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio446429/playlist_871500_495624_446429";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio446429_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The manager is given resource ids rather than the array contents.
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446429_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446429_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446429_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446429_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446429_playlist.json");
        // Saving after expansion keeps a fresh JSON for the next loadPlaylist.
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or marks it for onCreateOptionsMenu when the menu does not exist
        // yet.
        showRefreshAnimation();
    }

    /**
     * The shared preferences file that stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(
                "com.belvito.ostcintasucimp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, defaulting to SEQUENTIAL when none is stored; valueOf throws
     * for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences pref = getPreferences();
        Playlist.ShuffleMode mode = null;
        if (pref != null)
            mode = Playlist.ShuffleMode.valueOf(pref.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        // This chain runs only when no preferences object is returned: the local playlist, then
        // the service, then SEQUENTIAL.
        if (mode == null)  {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getPlaylistMode for the repeat mode, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getPreferences();
        Playlist.RepeatMode mode = null;
        if (pref != null)
            mode = Playlist.RepeatMode.valueOf(pref.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)  {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the list scroll row and the playlist's playback state and current index.
     * Activity.getPreferences(int) is the activity's own preference file, separate from the shared
     * modes file; refreshAdapter reads listIndex back from it.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        // NO_POSITION occurs when no row is fully visible, e.g. with an empty list, and is saved
        // as row 0.
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == RecyclerView.NO_POSITION)
            listPosition = 0;
        // Nothing is saved before onCreate has built the layout manager.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * First step of a ringtone request when writing settings is not yet allowed: it stores the
     * pending request and, after confirmation, opens the system write-settings screen for this
     * package. onActivityResult then rechecks and moves on to requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: data uri opens the settings page of this app only.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.belvito.ostcintasucimp3"));
                                startActivityForResult(intent,
                                        REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is built once with empty text and then reused.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the shuffle button: SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE
     * keeps the icon and uses the active tint. Returns at once when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            // Both tints can be equal when the theme gives no secondary color, and the on state
            // then looks the same as off.
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat icon and tint: OFF shows the plain icon in the inactive tint, ONE_TRACK
     * shows the repeat-one icon in the active tint, ALL_TRACKS shows the plain icon in the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        int color;
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            // The primary-color filter set in this case is replaced by the SRC_IN filter applied
            // after the switch, so the active tint is what shows.
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        // A view holds one color filter, so this call sets the final tint.
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the saved
     * preferences, then shows the message if one is given; menu callers pass null and show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies a shuffle mode to the local and service playlists, the indicator and the saved
     * preferences. Turning shuffle on reorders the local playlist and, if needed, the service
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service playlist is reshuffled only when its order differs from the local one. When
        // both are the same object, adopted in onServiceConnected, the local shuffle has already
        // reordered it, so a second shuffle is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences pref = getPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. Returns
     * without change when the service or the new playlist is null.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService == null) || (newPlaylist == null))
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Static preparation step of Playlist, run before the comparisons below.
            Playlist.prepare();
            // When the service's playlist does not match the current local one, it is only
            // replaced if it is the same list as the new playlist; any other playlist the service
            // holds is left untouched.
            if (!servicePlaylist.matches(playlist)) {
                // The service is working on some other playlist, so it is not replaced.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Carry the service's current track over to the new playlist.
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept when the new playlist has the service's current item
                // at that index. Otherwise the item is looked up by identity and then by uri.
                // Example: the service is at index 3 on uri X and the new playlist holds X at
                // index 5, so the index becomes 5.
                if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(current.uri);
                    } else {
                        index = -1;
                    }
                }
                // When no match is found the index stays -1, isValidIndex fails, and the new
                // playlist keeps its own current index.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes the service's state, e.g. Paused, so the list shows it
            // correctly.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Also reached when the service held no playlist at all.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Turns a metadata result into the dialog texts. With a result other than the empty marker,
     * the title gains the stream's song title after two line separators, and five status lines are
     * built: online or offline, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String stats;
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as no
        // data.
        if ((result != null) && (result != TrackInfo2.empty())) {
            String sep = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune;
            // an empty song title leaves Radio alone.
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + sep + sep + result.getSongTitle() : item.title;
            // status is non-zero for the online line and zero for the offline line.
            stats = new StringBuilder()
                    .append(getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            stats = "";
        }
        trackInfoShoutcast = stats;
        // Only the status and description sections are filled from a result; the dialog hides each
        // empty section.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track-info fetch. The task and pending item are cleared right away; the dialog swap
     * itself is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 result) {
        // With pendingTrackInfoItem null, a save during the swap does not record a fetch in
        // progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Order matters: the wait dialog is removed before the info dialog is shown, and the
            // texts and scroll reset are in place before showDialog calls onPrepareDialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also drops the cached wait dialog, so the next request builds a
                    // fresh one.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Supplies the layout for the base activity's content setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons and the list, restores
     * track-info and menu state from a saved bundle, reads the auto-play extra, and picks the
     * playlist source. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446429_activity_title);
        boolean showDetails = false;
        // The control bar comes from a ViewStub; a layout without the stub skips this step.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields only if not found already; other code re-finds them lazily
        // on null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);
        // The layout must contain this RecyclerView; later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // analyticsId starts at -1, so this runs on each new instance.
        if (analyticsId == -1)
            analyticsId = ThemeHelper.getDefaultColor(this);
        // Restores the track-info texts, scroll, status text and menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            // A saved pending item means a fetch was running when the activity went away.
            showDetails = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            // The saved status text goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Saved as StartProgressWhenActionReady; restored so onCreateOptionsMenu can restart
            // the spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The intent's auto-play index is taken on every creation, including recreation.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts cleared here; the auto-play paths check and clear it.
        autoPlayFirstTrack = false;
        // When the manager is not already loading, the playlist source is decided here. Expandable
        // tracks load the saved JSON; others build the playlist from the resource arrays at once
        // and show it.
        if (!Audio446429_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio446429_track_types,
                    R.array.Audio446429_track_files);
            // The refresh action is offered only for expandable playlists.
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean isResuming = showingTrackInfo || showDetails;
                // 86400000 ms is one day; a resumed dialog asks with 0.
                long lifespan = isResuming ? 0L : 86400000L;
                loadPlaylist(lifespan);
            } else {
                // Non-expandable tracks are built here with the saved modes and this class name as
                // id, the same as the expander in expandPlaylist.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio446429/playlist_871500_495624_446429";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio446429_track_files,
                        R.array.Audio446429_track_titles,
                        R.array.Audio446429_track_descriptions,
                        R.array.Audio446429_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                // refreshAdapter runs straight away because no manager broadcast will follow.
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running. A fresh start only recomputes the flags, a recreation
            // keeps its restored ones, and the playlist arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio446429_track_types,
                        R.array.Audio446429_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown again when an expansion is running.
            if (Audio446429_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into the layout slot; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored once here.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();
        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady can
        // apply them again later.
        applyThemeColors(-1);
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again each time because onStop nulls it.
     */
    private void updateUi() {
        // Without a seek bar in the layout, nothing else here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // No service, or a service playing another playlist: everything resets to idle and
        // blinking stops.
        if ((audioService == null) || !isServicePlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so rows lose any playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);
            // A service without a track only gets the bar reset to 0.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached yet, no status exists, or the
                // status is the no-track placeholder. An error message set by the receiver
                // therefore stays.
                boolean setTitle = ((trackTitleView == null) || (statusText == null));
                if (!setTitle) {
                    String noTrackText = getString(R.string.no_track);
                    setTitle = statusText.equals(noTrackText);
                }
                if (setTitle) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Position -1 shows 0:00, as in progressUpdater.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // Duration -1 leaves the total at 0:00; the bar max was already set from the same
                // call.
                int length = audioService.getDuration();
                String totalTime = "0:00";
                if (length != -1) {
                    totalTime = TimeFormatter.format(length);
                }
                setTotalTimeText(totalTime);
                // Starts the once-a-second loop; it reposts itself while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call. Only user drags reach the service, and
            // only while it plays this playlist; the label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromTouch) {
                    // fromTouch filters out progress set by code, such as the updater's own
                    // setProgress calls.
                    if (fromTouch && (audioService != null)) {
                        if (isServicePlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // updatePlayPauseButtons checks the playlist again before showing pause.
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * The view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view check so the text survives even without a title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Sets the control tints. A color of -1 derives the active color from the toolbar theme's
     * primary color, keeping the previous value when the theme attribute does not resolve. The
     * inactive color starts equal to the active one and becomes the theme's secondary color when
     * it resolves. Buttons and times take the active tint, shuffle and repeat the inactive one.
     */
    private void applyThemeColors(int actionBarColor) {
        // onCreate passes -1; onToolbarSwatchReady passes a swatch text color, which can also be
        // -1.
        if (actionBarColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                actionBarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarThemeId));
                activeColor = actionBarColor;
            }
        }
        else
            activeColor = actionBarColor;
        // With no toolbar theme the two tints stay equal.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarThemeId), activeColor);
        }
        // Casting play and pause to ImageView works because they are ImageButtons.
        ImageView
                play = (ImageView) findViewById(R.id.play),
                pause = (ImageView) findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView
                prev = (ImageView) findViewById(R.id.prev),
                next = (ImageView) findViewById(R.id.next);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
        // change it per mode.
        ImageView
                shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle),
                repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Shows exactly one of the two buttons.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        // Pause is shown only when the service plays this screen's playlist; playing elsewhere
        // shows play here.
        if (playing && isServicePlayingThisPlaylist())
            showPause = true;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the current playlist to the manager to be written to the JSON file; PLAYLIST_SAVED
     * follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.action.SAVE",
                null, this, Audio446429_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446429_playlist.json");
        // The playlist is placed in the manager's static slot before the intent is sent.
        Audio446429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and given the new
     * playlist later, the saved scroll row is restored, and any pending auto-play runs when a
     * service is known.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The activity is passed as context and as both listener types.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio446429));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Reads the row saved by savePlaybackState from the activity's own preference file,
        // defaulting to 0.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play needs both a playlist and a service; otherwise it waits for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsCurrent = playlist.isSameAs(
                        audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist; playback
                // already running or paused on this playlist is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // The index is dropped even when the track was not started, so it runs at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean servicePlaylistIsCurrent = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending, so the flag reset below is skipped.
                return;
            }
            // Reached after either auto-play branch.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Starts a track. The playlist's current index moves first, even when playback cannot start.
     * Playback starts only when the adapter returns an item and the service is known.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // A failed start below leaves this new index in place.
            playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = (AudioItem) adapter.getItem(position);
        // An out-of-range position gives no item and returns here.
        if ((track == null) || (audioService == null)) {
            return;
        }
        // The service receives this screen's playlist before the play intent, so TRACK_INDEX
        // refers to it.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra(
                "com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                position);
        // startService keeps the service running after the activity unbinds.
        startService(intent);
        // Forces the title view to be looked up again on the next setTrackTitle.
        trackTitleView = null;
        // When no binding exists, the play intent is also used to bind; otherwise the UI refreshes
        // at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateUi();
        }
    }

    /**
     * Collapses the refresh item's action view and clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * With no menu item yet, the flag is set so onCreateOptionsMenu can expand the item later.
     */
    private void showRefreshAnimation() {
        refreshAnimating = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Blinking is stopped only when the time view is known, and the label is left visible.
     */
    private void stopBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, e.g. NO_POSITION (-1) from a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu with the track position as each item's id and the action as
     * its group, which onContextItemSelected decodes. Invalid positions get no items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the playlist returns an item.
                menu.add(CONTEXT_GROUP_TRACK_INFO, position,
                        0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry needs a phone; notification, alarm and share entries do not.
            if (showRingtoneItem && hasPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(CONTEXT_GROUP_SHARE, position,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Uses the toolbar's color swatch: a real color paints the control bar, and the text color
     * re-tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, and the bar keeps its current background.
        if (color != -1) {
            barColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }
        // A textColor of -1 takes colors from the theme again.
        applyThemeColors(textColor);
    }

    /**
     * Returning from the write-settings screen: if access was granted and a request is pending, it
     * continues with the storage permission step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            // The result code is not used; canWriteSettings is checked again instead.
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons. Prev and next go through the service while it plays this
     * playlist, and otherwise only move the local current index and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands this playlist to the service and resumes at its current index, or at 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                // Player type 0 is sent on all play and bind intents in this activity.
                intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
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
            // Without a service on this playlist, prev only moves the highlighted current track.
            if (isServicePlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev, using a MANUAL advance on the local playlist.
            if (isServicePlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The saved mode decides the toggle; the toast confirms the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: from ONE_TRACK, a click selects ALL_TRACKS and toasts repeating_all_songs.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Releases everything taken in onStart, after the base onStop: it saves an expandable playlist
     * unless a save is running, cancels the cache pass, unbinds both services, unregisters the
     * three receivers, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping when isSaving is true avoids sending a second save request.
        if ((playlistExpandable) && !Audio446429_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling lets the loop in doInBackground stop early and keeps onPostExecute from
        // touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A binding still in progress must be unbound too, since each bindService call needs its
        // unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are looked up again after the next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Takes resources for the visible period: the player type preference, a binding to
     * AudioService with the START action, a binding to the cache service, and three local
     * broadcast receivers. It ends with a UI refresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start so changes made elsewhere apply when the user returns.
        podcastPreferencesMode = PodcastPreferences.getPlayerType(this);
        // Prevents a second binding while one exists or is in progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true once the request is accepted, so cacheBound is true before
            // the connection arrives and onStop will unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            // Filters use CATEGORY_DEFAULT; the local broadcasts must carry that category to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever service reference is already set; onServiceConnected refreshes again when
        // the binding arrives.
        updateUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on each pause, so refreshAdapter can restore
        // them.
        savePlaybackState();
        // Cleared on each pause, after any retain call made before it.
        retainingInstance = false;
    }

    /**
     * Coming back from stopped: for expandable playlists the ad is refreshed and the playlist is
     * fetched again according to the manager's last status, an expansion after EXPANDED or a load
     * of the saved file, at most one day old, after SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ((playlistExpandable)) {
            AdManager.refresh();
            PlaylistStatus status = Audio446429_PlaylistManager.readStatus(this);
            // Other statuses start no request here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops a running info fetch and clears the fetch and service fields before the base
     * onDestroy.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration-change retain is happening; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, list flags and status text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the last stored
        // field value is written by the put calls below.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under the key onCreate restores into refreshAnimating.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Class names of parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the material argument.
        return parentChecker.isReachable(this, "material");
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446429_activity_title);
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches a context menu choice. The item id is the track position; -1 goes to the base
     * class. Track info opens the wait dialog, whose preparation starts the fetch. The ringtone
     * groups go through the write-settings and storage permission steps, share sends a text
     * intent, and the remaining groups drive downloads and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // Items added elsewhere with id -1 fall through to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The pending item must be set before showDialog, because onPrepareDialog reads it to
        // start the fetch.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_GROUP_RINGTONE:
                if (showRingtoneItem) {
                    // Without write-settings access the write-settings step comes first; otherwise
                    // the request goes straight to the storage permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            // The share text comes from getNowPlayingText, falling back to listening_to with the
            // theme name; a missing item or playlist shows an error toast instead.
            case CONTEXT_GROUP_SHARE:
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String msg = getNowPlayingText(track);
                            // getNowPlayingText returns an empty string for a track with no title
                            // and no uri.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, analyticsId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
                break;
            // Downloads a track and plays it when done. A PendingIntent that plays this position
            // in AudioService is given to the cache service, or sent in a DOWNLOAD intent when the
            // cache service is not bound. Only downloadable tracks that are not live streams
            // qualify.
            case CONTEXT_GROUP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct; with an equal
                        // request code and matching intent, getService would return the existing
                        // one.
                        int requestId = IdGenerator.next();
                        Playlist playlistObject = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (playlistObject != null) {
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID",
                                    playlistObject.id);
                        }
                        // The manager prefix, the title and a load PendingIntent travel with the
                        // play intent alongside the playlist id.
                        intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446429_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                        }
                        // A load intent for the saved JSON, wrapped as its own PendingIntent with
                        // another fresh code.
                        Intent loadIntent =
                                Audio446429_PlaylistManager.createLoadIntent(
                                        this, "Audio446429_playlist.json");
                        intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        // Flags 0 keep an existing matching PendingIntent unchanged.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId, intent, 0);
                        if (pendingIntent != null) {
                            // With the service bound, the direct call is used; the intent path
                            // reaches the same service through startService.
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, under the same eligibility rules as download-and-play;
            // AUTOPLAY false on the intent path.
            case CONTEXT_GROUP_DOWNLOAD_ADD_FILE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_GROUP_DOWNLOAD_REMOVE_FILE:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both play entries start the track through playTrack; caching choices are not made
            // here.
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_VIA_CACHE:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist.
            case CONTEXT_PAUSE:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets a track's progress to 0. For the track playing now, the service seeks to 0
            // and the cache progress is cleared. For any other track, only the cache progress is
            // cleared, which needs a bound cache service. The list is redrawn only when something
            // changed.
            case CONTEXT_RESET_POSITION:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // Example: position 2 is current in the service, so seekTo(0) runs and the
                    // cache progress of its uri becomes 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when it is not bound.
            case CONTEXT_GROUP_DOWNLOAD_DELETE_FILE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the options menu, shows or removes the share action, and keeps the refresh item
     * only when a refresh action is needed, starting its animation if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // showAsAction is set once more here together with the icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only here, so showRefreshAnimation can expand it from now on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles options items; done marks items fully handled here, and the rest go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            // Scrolls the current track to the top of the list, or toasts no_current_track when
            // there is none.
            case R.id.goto_current_track:
                if ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    done = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            // Saves the scroll row and state, then asks the manager for a fresh expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
            // Builds share text: the service's now-playing text, unless it is empty or the
            // placeholder, plus the current item's uri when it has one; otherwise the local
            // current track's text. The theme-name fallback fills an empty result.
            case R.id.share:
                String msg = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    msg = getNowPlayingText(track);
                }
                // Example: no service track and no current index give listening_to with the theme
                // name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, analyticsId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                done = true;
                break;
        }
        // Returns true for items handled above; other items take the base class's answer.
        if (done) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem item = shuffleMenu.findItem(
                        (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                // OFF and unknown modes keep the off entry checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request; the request code is the context group code passed by
     * requestRingtonePermission. Only the first result is checked because one permission is asked
     * for, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                // An empty results array, which arises when the request is interrupted, counts as
                // not granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even on denial, so a later grant from elsewhere cannot act on stale values.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds a dialog the first time an id is shown; the activity keeps it until removeDialog. The
     * info dialog's view is stored in trackInfoView for onPrepareDialog and for saving its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear the flag, so the dialog is not
                                        // restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // An indeterminate progress dialog shown while an info fetch runs.
            case DIALOG_WAIT_FOR_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task and removes the cached dialog;
                        // with no task running, only the default cancel happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including after recreation. The info dialog is filled from the
     * stored texts, and the wait dialog starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section's heading, rule and text are shown only for non-empty text; otherwise
            // all three are GONE.
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is true.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // setTrackInfo always clears artist, album and year, so their sections are
                    // hidden after a fetch here; values restored from a saved bundle still show.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    // The stream status lines built by setTrackInfo go here.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when there is a description to
                            // scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; before layout there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingTrackInfoItem: live streams use MetadataTask, assets use
            // AssetInfoTask on an opened descriptor, and other items use StreamInfoTask on the
            // uri. A null item posts an error toast.
            case DIALOG_WAIT_FOR_TRACK_INFO:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows empty
                    // info straight away.
                    if (item.type.isLiveStream()) {
                        // The metadata callback gets the activity and item.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask streamTask =
                                    new MetadataTask(new Audio446429MetadataCallback(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        // showTrackInfo posts the swap to the info dialog.
                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    // Set again, since the field must hold the item while its task runs.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio446429TrackInfoCallback(this, item);
                    // Assets are opened from the playlist folder when one is set.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            String filePath = ((folder != null) && !"".equals(folder)) ?
                                    folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            // If the file cannot be opened, the fetch state is cleared and a reset
                            // runnable is posted for this item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio446429TrackInfoReset(this, item));
                            }
                        }
                        break;
                    }
                    // Non-asset, non-stream items are read from their uri.
                    StreamInfoTask fileTask = new StreamInfoTask(callback);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    break;
                }
                // No pending item, e.g. after a recreation that lost it, posts the error toast.
                if (handler != null) {
                    handler.post(new Audio446429ErrorToast(this));
                }
                break;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; it matches the RINGTONE_SET and ERROR
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is reconciled with the service, a failed load starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, because the comparison must use
                // the old playlist. A service with no playlist also counts as current.
                boolean servicePlaylistIsCurrent = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes are read first and then override the modes stored in the loaded
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager leaves its result in the static slot.
                Playlist savedPlaylist = Audio446429_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service takes the new playlist at the same track where possible.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back with the overriding modes.
                    savePlaylist();
                    // When the service was on the old version of this playlist, it gets the new
                    // instance.
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateUi();
                    if ((audioService != null) && isServicePlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load case, except no save follows, since the manager saves
                // after expanding.
                boolean servicePlaylistIsCurrent = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Audio446429_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.belvito.ostcintasucimp3.Audio446429.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                PlaylistStatus s;
                String value = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    s = PlaylistStatus.valueOf(value);
                    switch (s) {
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
     * An empty receiver class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the player's local broadcasts while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored.
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra names an AudioService.PlaybackState constant.
                String value = intent.getStringExtra(
                        "com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.
                        valueOf(value);
                switch (state) {
                    // Preparing shows the track title and the pause button, and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and shows play; the seek bar is looked up
                    // again because it may have been nulled.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing rereads everything from the service, restarting the progress loop.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label; before updateUi has found the seek bar,
                // they are skipped.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows the placeholder.
                String title = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // While stopped and showing something other than the placeholder, a new text
                // blanks the title instead of showing it.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))))
                    title = "";
                setTrackTitle(title);
            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // Player errors replace the title; updateUi later keeps it because it differs from
                // the placeholder.
                String errorMessage = intent.getStringExtra(
                        "com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist track with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. The background pass takes the playlist and the player service
         * from this activity once, and reads the cache service straight from it.
         */
        Audio446429 activity;

        /**
         * Runs off the main thread and returns TRUE when it changed any cache entry. Example: a
         * saved entry whose file was deleted is marked unsaved and counts as a change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean result = false;
            // Without a playlist or a bound cache service, nothing is reconciled and FALSE is
            // returned.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player, play states are also reconciled; without one, only saved and
                // downloaded flags are.
                if (player != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(
                            player.getPlaylist());
                    // Only when the player is on this playlist is its current item used; otherwise
                    // the empty item matches no track.
                    AudioItem currentItem = isCurrent ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks for cancellation before each track, so onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;
                        String filename = track.uri;
                        // Marks the one track the player is on.
                        boolean current = track.isSameAs(currentItem);
                        // Tracks the cache service has no entry for are skipped by this block.
                        if (activity.cacheService.isLoaded(filename)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                            // A saved entry stays saved only while caching is enabled and its file
                            // exists.
                            if (cacheItem.saved) {
                                // Example: caching turned off, so the saved flag is cleared.
                                if (!(keepCached && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setSaved(filename, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unsaved entry becomes saved when caching is on
                                // and its file exists; otherwise it drops back to NONE.
                                if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(filename, true);
                                } else
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheState.NONE);
                                result = true;
                            }
                            // The state is read from the cacheItem fetched at the start of this
                            // iteration.
                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued downloadable tracks that are not live
                            // streams are started.
                            if (autoDownload &&
                                    (status == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) &&
                                    (!isCurrent || !current)) {
                                // A playing or streaming mark on any track other than the player's
                                // current one becomes STOPPED.
                                activity.cacheService.setStatus(filename,
                                        CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The player's current track gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and no change otherwise.
                        if (isCurrent && current) {
                            CacheItem.CacheState newState;
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused: the next track is checked and result
                                // stays as it was.
                                if (!player.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(filename, newState);
                            result = true;
                        }
                    }
                } else {
                    // The same file checks as above, without any player state.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track == null)
                            continue;
                        String filename = track.uri;
                        if (activity.cacheService.isLoaded(filename)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                            // A saved entry with caching on and its file present needs no change.
                            if (cacheItem.saved) {
                                if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setSaved(filename, false);
                            } else {
                                // Only downloaded entries are reconciled in this branch.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(filename, true);
                                } else
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // TRUE tells onPostExecute that the list needs a redraw.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after a pass that was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is redrawn only when entries changed and the recycler view exists.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.
                        getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
