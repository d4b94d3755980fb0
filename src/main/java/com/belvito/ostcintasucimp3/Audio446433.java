/*
 * Runs a playlist screen: a RecyclerView of tracks plus a control bar, where playback itself
 * happens in AudioService. The service is reached both through a binding, for direct state
 * queries, and through startService intents carrying play, pause, stop and skip actions. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio446433_PlaylistManager, which hands results back through a static
 * slot and local broadcasts caught by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, cancels, unbinds and unregisters in turn, so the
 * receivers and the cache binding exist only between those two calls. Shuffle and repeat modes
 * live in a shared preferences file and are copied into both the activity's and the service's
 * playlists, while the set-as-sound menu path parks its request in pendingRequestCode and
 * pendingTrackIndex until the settings and permission callbacks resolve.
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
 * Three listener roles meet here: onClick serves the control bar buttons registered in onCreate,
 * onItemClick serves row taps from PlaylistAdapter, and onCreateItemContextMenu fills row menus
 * whose selections land in onContextItemSelected.
 */
public class Audio446433 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Codes 1 to 3 name the three set-as-sound actions; they are passed as runtime permission
     * request codes and switched on again in handleStoragePermission and
     * onRequestPermissionsResult, so they must stay distinct from each other.
     */
    protected static final int REQUEST_CODE_SET_RINGTONE = 1;
    protected static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    protected static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, and kept apart
     * from 1 to 3 so onActivityResult can recognise that return and resume the parked action.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the
     * dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;

    /**
     * Menu group ids: a context menu item stores one of these as its group and the row index as
     * its item id, which is how onContextItemSelected recovers both the action and the row.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATIONRINGTONE = 2;
    private static final int MENU_ALARMRINGTONE = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Group ids 11 to 19 are dispatched in onContextItemSelected to cache and transport actions on
     * a single row.
     */
    private static final int MENU_AUDIO_CONTROL_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_AUDIO_CONTROL_DOWNLOAD = 12;
    private static final int MENU_AUDIO_CONTROL_CANCEL = 13;
    private static final int MENU_AUDIO_CONTROL_PLAY = 14;
    private static final int MENU_AUDIO_CONTROL_RESUME = 15;
    private static final int MENU_AUDIO_CONTROL_PAUSE = 16;
    private static final int MENU_AUDIO_CONTROL_STOP = 17;
    private static final int MENU_AUDIO_CONTROL_UNPREPARE = 18;
    private static final int MENU_AUDIO_CONTROL_DELETE = 19;

    /**
     * Delay before the first progressUpdater run scheduled from refreshPlaybackUi and between its
     * self-posted runs, so the seek bar and time text move once per second while playing.
     */
    private static final int PROGRESS_UI_UPDATE_INTERVAL_MILLISECS = 1000;

    /**
     * One JSON file name is used for load, expand and save requests to the playlist manager, so
     * the three operations read and write the same stored list.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio446433_playlist.json";

    private static boolean showPlayerControls = true;
    private static AndromoActivity.ParentChecker sMenuHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; refreshPlaybackUi compares it with the no_track string to
     * decide whether to fetch the service's now-playing text, and it survives recreation through
     * the saved bundle.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection; onStop unbinds only
     * while it is true, then clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is started on every cache service connection and cancelled in onStop, so only
     * the latest one is referenced here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
     * onSaveInstanceState; null until the track info dialog has been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved while the dialog shows and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for a new result.
     */
    int trackInfoScrollY;
    /**
     * These strings are written by setTrackInfo, read by onPrepareDialog and round-tripped through
     * the saved bundle so a recreated activity can rebuild the same dialog contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info is being fetched behind the wait dialog; its presence in the saved
     * bundle makes onCreate treat the instance as restored.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the wait dialog's cancel listener and onDestroy can cancel it;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by hasHtmlChanged with a live stream's uri: when they are equal the metadata fetch
     * is skipped and empty info is shown. Declared volatile so a write made on another thread is
     * seen by the UI thread; it is saved and restored with the instance.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the playlist manager; it gates the load in onCreate, the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true and both the playlist and the bound service exist, refreshList or
     * onServiceConnected starts the first track and clears the flag.
     */
    private boolean needsPlaylistSync;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, captured in onCreateOptionsMenu only when refreshAvailable is set; null
     * otherwise, which is why the spinner helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh action stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is up or about to be; the dialog's OK and cancel paths
     * clear it, and onCreate uses it to pick a zero maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the list. When the service already holds a non-empty list that
     * isSameAs this one, onServiceConnected replaces this with the service's instance so both
     * sides share one object.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached view lookups; onStop nulls seekBar and trackTitleView, and playTrackAt nulls
     * trackTitleView, so the next access finds them again. A null trackTitleView also makes
     * refreshPlaybackUi reload the now-playing title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share paths pass it
     * to ThemeHelper.getThemeName for fallback text.
     */
    int defaultColor = -1;
    /**
     * The set-as-sound request parked across asynchronous dialogs, the settings screen and
     * permission prompts; -1 in these fields means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text shown instead of queueing
     * a second toast.
     */
    private Toast toast = null;
    /**
     * Start values only; applyToolbarColors overwrites both. The light color tints the transport
     * controls and the active mode indicators, the dark color the inactive ones.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; bindRequested marks a bindService call
     * already made, so onStart does not bind twice while the connection is pending and onStop
     * still unbinds it.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for which entries the row context menu offers; onContextItemSelected checks them
     * again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Whether the options menu share item shows as an action or is removed.
     */
    private boolean showShareAction = true;
    /**
     * Alternates on each blink tick to flip the current-time view between visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * managed dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed once, by
     * whichever of onServiceConnected or refreshList first runs with both the playlist and the
     * service available.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding. Playlist reconciliation happens here because this is the
     * first point where the activity's list and the service's list can be compared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the value obtained can be
            // null, hence the null checks on audioService below.
            audioService = (AudioService) (((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;

            // Brings the seek bar, times and buttons in line with the service before the playlists
            // are reconciled.
            refreshPlaybackUi();

            // If the service is paused, start the title blinking
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Three outcomes: the service holds a non-empty list that isSameAs this one, and the
            // activity adopts it; the service holds nothing, and this list is pushed to it; or it
            // holds a different list, and reconciliation leaves both as they are.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // Adopting the service's instance makes the rows reflect its current index
                        // and playback state; the adapter is rebound to that same object.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by this one, with startIndex
                    // reset and autostart off, so nothing plays until asked.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A launch request for a track wins over needsPlaylistSync; both are cleared here
                // so the start happens once even if refreshList runs later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrackAt(0);
                    needsPlaylistSync = false;
                }
            }

            // The indicators read the persisted modes, not the adopted list's fields.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; each connection points the cache at its data files and then
     * starts a CacheSyncTask, which reads cache entries through this service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446433_cache.dat");

            // The activity is assigned before execute because doInBackground reads its playlist,
            // service and cache fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio446433.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag keeps onStop from unbinding a connection that is already gone.
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick flips the current-time view; while the service is paused on this playlist the time
     * text thus blinks, and stopTitleBlink restores it to visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing and leave titleBlinkVisible
            // unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll of the service position. refreshPlaybackUi posts the first run; each
     * run posts the next only while the service reports playing, so the loop ends by itself after
     * a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Null before a connection or after onDestroy; returning without reposting ends the
            // loop.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                String time;
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UI_UPDATE_INTERVAL_MILLISECS);
                }
            }
        }
    };

    /**
     * Builds the now-playing line used for sharing. If the title has any of artist, album or year,
     * the result is "title (parts)", with the present parts joined by ", " in that order. For
     * example, title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)". A title
     * alone stays bare. A shareable URL is appended after a space. Without a title the uri stands
     * alone, and a null item leaves the text empty. Only a non-empty result goes through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String displayPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Set the artist/album/year info
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    displayPlaying = audioItem.title + " (";
                    if (hasArtist) {
                        displayPlaying += audioItem.artist;
                        if (hasAlbum) {
                            displayPlaying += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            displayPlaying += ", " + audioItem.year;
                        }
                    } else {
                        // Without an artist the album leads: album "Live" with no year gives
                        // "Intro (Live)", and a year alone gives the title followed by that year
                        // in parentheses.
                        if (hasAlbum) {
                            displayPlaying += audioItem.album;
                            if (hasYear) {
                                displayPlaying += ", " + audioItem.year;
                            }
                        } else if (hasYear) {
                            displayPlaying += audioItem.year;
                        }
                    }
                    displayPlaying += ")";
                } else {
                    displayPlaying = audioItem.title;
                }

                if (audioItem.hasUrl()) {
                    if (displayPlaying.length() > 0) {
                        displayPlaying += " ";
                    }
                    displayPlaying += audioItem.uri;
                }

            } else {
                // Here the uri is used whether or not hasUrl reports a shareable address.
                String description2 = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    description2 = audioItem.uri;
                }
                displayPlaying = description2;
            }
        }

        return displayPlaying.length() > 0 ? getString(R.string.listening_to, displayPlaying) : displayPlaying;
    }

    /**
     * Shared entry point for the three set-as-sound actions once settings access is in hand. The
     * request code and row index are parked in pendingRequestCode and pendingTrackIndex so
     * the asynchronous result callbacks can resume the action. If storage permission is already
     * granted, the action runs at once and both values are cleared.
     */
    private void handleStoragePermission(int requestCode, int index) {
        // Parked first, so the dialog and permission callbacks below can read them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked at runtime; if it is missing, either a rationale
        // dialog or the system prompt follows, and the action resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale goes through showConfirmDialog, whose positive and negative
                // buttons share this listener.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed is the parked one, so
                                // onRequestPermissionsResult can switch on it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio446433.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;

                            // Any other button, like the negative button or a cancel, drops the
                            // parked action.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The parked values stay set here; onRequestPermissionsResult reads pendingTrackIndex
            // and then clears both.
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            // Request code to RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            case REQUEST_CODE_SET_RINGTONE:
                setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after the immediate run so a later onActivityResult cannot replay it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored JSON list; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * onCreate passes 0 after recreation or while track info is showing and 86400000 ms, 24 hours,
     * otherwise; onRestart passes 86400000.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.action.LOAD", null,
                this, Audio446433_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns a track and optional stream statistics into the dialog fields read by onPrepareDialog.
     * Artist, album and year always end up empty, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Compared by identity with TrackInfo2.empty(), so only that exact instance, or null,
        // counts as no statistics.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title goes under the track title after a blank line: track "Radio"
            // and song "Hit" give "Radio", a line break, an empty line, then "Hit".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // Five lines: online or offline from a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each formatted through its string
            // resource.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            // With no statistics only the track title is shown, and the stream section stays
            // hidden because its text is empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for lookup results. Pending state is cleared at once; the dialog work is posted
     * to handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed before the info dialog appears; removeDialog also
                    // discards it so the next request builds a new one.
                    removeDialog(DIALOG_PLEASE_WAIT);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the views from the fields just
                    // set, with the scroll offset reset to 0.
                    showDialog(DIALOG_TRACK_INFO);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, restore the shuffle icon with the dark tint; SHUFFLE
     * keeps the current drawable and applies the light tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, to the service's list if any, to the
     * indicator and to preferences, then toasts a non-empty message. The options menu passes null,
     * so only the control bar toggle shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            // The activity's list is reshuffled each time SHUFFLE is applied, even when it is
            // already in that mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list gets the same mode. It is reshuffled only when hasSameOrder reports a
        // different order from the activity's list, or there is no activity list, so a list
        // already in the activity's order is not reordered.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // check to see if they're the same playlist, in which case they should have the same shuffled list
                if (playlist == null || ! serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        // Stored under PLAYLIST_MODE in the shared file from getPrefs, which getShuffleMode reads
        // back.
        updateShuffleIndicator(shuffleMode);

        // save the playlist mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dark; ONE_TRACK switches to the repeat-one icon with the
     * light tint; ALL_TRACKS ends with the plain icon tinted light; any other value falls back to
     * the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service through its own setter rather than on its
     * playlist; the activity's list, the indicator and the REPEAT_MODE preference follow, then a
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save the repeat mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist, and
     * the play button shows otherwise, so one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
     * False when the cache service is not bound or the name is null or empty; otherwise true only
     * if a file exists at the service's cache path for that name.
     */
    private boolean isCacheFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null uri different from lastBadHtml; a null uri gives false, so a live stream
     * without a uri goes straight to empty info.
     */
    private boolean hasHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Parks the set-as-sound request and asks the user for settings write access. OK opens the
     * system write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS;
     * onActivityResult then checks canWriteSettings and continues into handleStoragePermission
     * with the parked values. Cancel, dismissal or another button drops them.
     */
    private void handleSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Navigate user to the Write Settings screen in Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Brings a newly loaded or expanded list into line with what the service plays, then pushes
     * it. If the service list does not match the activity's current list and is not the same list
     * as the new one, the method returns without pushing anything.
     */
    private void syncWithServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service's list matches the activity's, the index search is skipped and
                // only the playback state is copied before the push.
                if (! serviceList.matches(playlist)) {
                    if (! serviceList.isSameAs(updatedPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the updated playlist
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if the new list holds the service's
                    // current item there; otherwise the item is searched for, first as an item and
                    // then by uri. Example: the service plays b.mp3 at index 3, and in the
                    // reloaded list it sits at 5; index 3 fails, indexOf finds 5, and the new
                    // list's current index becomes 5.
                    if (serviceIndex == -1 || ! AudioItem.areSame(updatedPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = updatedPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = updatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new list's current index as loaded.
                    if (updatedPlaylist.isValidIndex(serviceIndex)) {
                        updatedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Carries the service's playback state over so the rows draw the right playing or
                // paused marker.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list; startIndex is reset to 0 as on the other
            // pushes in this class.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created lazily and its text replaced
     * on each call.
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
     * Derives lightColor and darkColor and tints the control bar with them. A swatch of -1 means
     * none was supplied, so the light color comes from the primary color of the theme named by the
     * toolbar_theme attribute; if that attribute resolves to 0, lightColor keeps its previous
     * value.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                lightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, resId));
            }
        } else {
            lightColor = swatch;
        }

        // The dark color starts equal to the light one and is replaced by the theme's secondary
        // color, computed against the light color, when the theme attribute resolves.
        darkColor = lightColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, resId), lightColor);
        }

        ImageView colorView;

        // Set the image button colors
        colorView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title, current time and total time take the light color;
        // the shuffle and repeat indicators are tinted dark here until their update methods retint
        // them.
        if (colorView != null) {
            colorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        colorView = (ImageView) findViewById(R.id.pause);
        if (colorView != null) {
            colorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }

        colorView = (ImageView) findViewById(R.id.prev);
        if (colorView != null) {
            colorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        colorView = (ImageView) findViewById(R.id.next);
        if (colorView != null) {
            colorView.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        // Handle the shuffle and repeat indicator 'tint' overlays
        colorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (colorView != null) {
            colorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        colorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (colorView != null) {
            colorView.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(lightColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item
     * present, not a live stream, and telephony present when the type is the ringtone. Each
     * failure shows a long toast and stops. Success hands the item, the playlist folder and the
     * type to SetRingtoneService via startService.
     */
    private void setTrackAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            // getTypeLabel puts the target kind into the message; it throws for a type other than
            // the three RingtoneManager types used here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            } else {
                audioItem = null;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds proceed on
                // devices without it.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the row at index current and starts it through the service. Nothing reaches the
     * service unless the adapter returns an item at that index and audioService exists; the
     * activity's current index changes first in either case.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The whole list is pushed with startIndex 0 and autostart off; the track to play travels
        // in the intent's TRACK_INDEX extra instead.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
            // Started as well as bound, so playback can continue after this activity unbinds in
            // onStop.
            startService(startServiceIntent);

            // Dropping the cached view makes refreshPlaybackUi fetch the service's now-playing
            // text for the new track.
            trackTitleView = null;

            // Not yet bound: bind with the same intent and return; onServiceConnected refreshes
            // the controls once the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event": the fixed word lowercased with a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the three RingtoneManager types, used in toast messages; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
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
        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the saved title and the no_track
     * comparisons still work when the view is missing.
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

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The seed playlist,
     * carrying path, source, persisted modes and the class name as id, is placed in the manager's
     * static slot before the intent is sent. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446433_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446433/playlist_871500_495624_446433";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as playlist id, the same as in the direct build in onCreate.
        expander.playlistId = getClass().getName();
        Audio446433_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446433_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446433_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446433_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446433_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // The manager is asked to save after expanding, and the PLAYLIST_EXPANDED handler, unlike
        // the loaded one, does not call savePlaylist.
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds the list to the RecyclerView, restores the saved scroll position and then handles a
     * pending auto-start. Does nothing before onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // If there is no current adapter then create a new adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls swap its playlist so the existing adapter
            // and row views are reused.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446433);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Load up the saved list position
        int listIndex = 0;

        // listIndex comes from this activity's own preferences, written by savePlaybackState, and
        // defaults to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            // Scroll to the specified list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A launch request or pending sync starts playback only when the service is stopped,
            // or paused on a different list; a service that is playing, or paused on this list, is
            // left alone. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(serviceList);

                // If the player is stopped, or paused on another playlist, then start playing it
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                needsPlaylistSync = false;

            } else if (needsPlaylistSync) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(serviceList);

                // If the player is stopped, or paused on another playlist, then start playing it
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrackAt(0);
                }

                needsPlaylistSync = false;
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, distinct from the
     * activity-private file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException. The fallbacks to the playlist, then the service,
     * then OFF apply when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default and as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row, with -1 treated as 0, plus the list's playback state
     * name and current index, in activity preferences. Nothing is written before the layout
     * manager exists. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whether that list is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M write-settings access is granted at install time, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A null TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view as a spinner if the item exists; otherwise sets
     * refreshInProgress so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Show it once the menu item is available
            refreshInProgress = true;
        }
    }

    /**
     * Zeroes the seek bar and current time without touching the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner if the item exists and clears the pending request in any case.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again on each call
     * because onStop drops it; without it nothing changes. With the service on this list the bar
     * is enabled and synced and seeking is wired; otherwise the controls reset and rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the duration from getDuration, so progress values
                    // share units with getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // Get the now playing text if the track title field isn't
                    // set or has just been set to the default value
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is fetched only when none is shown yet or it still reads
                        // no_track, so a newer title from a broadcast is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time;
                    int position = audioService.getPosition();
                    // -1 from the service shows as 0:00 with progress 0; the total time below
                    // treats -1 the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);

                    // Starts the once-per-second progressUpdater loop; nothing is posted while
                    // paused or stopped.
                    if (audioService.isPlaying()) {
                        // Only keep the progress updating while playing
                        seekBar.postDelayed(progressUpdater, PROGRESS_UI_UPDATE_INTERVAL_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is the service's; a drag
                // otherwise still updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or the service on another list: the bar is disabled and zeroed, the
                // title set to no_track and the time view's blinking stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows are redrawn so none keeps a stale playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current list to the manager's static slot and sends a SAVE request for the same
     * JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent sendIntent = new Intent("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.action.SAVE", null,
                this, Audio446433_PlaylistManager.class);
        sendIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio446433_PlaylistManager.setLoadedPlaylist(playlist);
        startService(sendIntent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping requires the time view, and the view is made visible afterwards so a blink cannot
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and repaints both indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Tap on a row: negative indexes are ignored, anything else is handed to playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each item's group is the action and its id the row index;
     * the track info entry and the title header need the item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_NOTIFICATIONRINGTONE, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_ALARMRINGTONE, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446433_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return sMenuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings return is handled here: the decision rests on canWriteSettings
     * rather than resultCode, and a grant resumes the parked request at the storage-permission
     * step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // User grants request, go back to that branch of the context menu
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User denies request, remove flag
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play pushes the whole list and sends the play action with the list's current
                    // index, or 0 without a list, and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(startServiceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // only the activity list's cursor moves and rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the row menu: the item id is the row and the group id the action. Each recognised
     * action returns true whether or not it could act; unrecognised groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuPosition = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int actionId = item.getGroupId();

        if (actionId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is parked and the wait dialog shown; onPrepareDialog starts the
                    // lookup for pendingItem.
                    pendingItem = audioItem;
                    showDialog(DIALOG_PLEASE_WAIT);
                }
            }
            return true;

        } else if (actionId == MENU_RINGTONE) {
            if (showRingtoneMenu) {
                // Settings write access is checked first; only with it does the flow move on to
                // the storage permission and the actual set.
                if (canWriteSettings()) {
                    handleStoragePermission(REQUEST_CODE_SET_RINGTONE, menuPosition);
                } else {
                    handleSettingsPermission(REQUEST_CODE_SET_RINGTONE, menuPosition);
                }
            }
            return true;

        } else if (actionId == MENU_NOTIFICATIONRINGTONE) {
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    handleStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, menuPosition);
                } else {
                    handleSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, menuPosition);
                }
            }
            return true;

        } else if (actionId == MENU_ALARMRINGTONE) {
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    handleStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, menuPosition);
                } else {
                    handleSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, menuPosition);
                }
            }
            return true;

        } else if (actionId == MENU_SHARE) {
            if (showShareMenu) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        String shareText = buildNowPlayingText(audioItem);
                        // An item yielding no text is shared as the listening_to string with the
                        // theme name from ThemeHelper.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_DOWNLOAD_AND_PLAY) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuPosition);
                // Download-and-play applies only to downloadable items that are not live streams.
                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                    // PendingIntent.getService with flags 0 returns an existing one when the
                    // request code and intent match.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;

                    // Intent for playing the track once it has been downloaded
                    Intent startPlayingIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
                    // The play intent sent after download carries the row index, player type 0,
                    // the playlist id and manager prefix, the title when non-empty, and a nested
                    // PendingIntent that reloads the stored playlist from its JSON file.
                    startPlayingIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", menuPosition);
                    startPlayingIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        startPlayingIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    startPlayingIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446433_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && ! trackTitle.isEmpty()) {
                        startPlayingIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", trackTitle);
                    }

                    Intent loadPlaylistIntent = Audio446433_PlaylistManager.buildLoadIntent(this, PLAYLIST_JSON_FILENAME);
                    startPlayingIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startPlayingIntent, 0);

                    if (pendingIntent != null) {
                        // With the cache service bound the request goes straight to it; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts the
                        // cache service.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent startServiceIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                            startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(startServiceIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A null PendingIntent produces this toast and nothing is downloaded.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_DOWNLOAD) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                    // Download the item but do not play it
                    if (audioCacheService != null) {
                        // Download only: the same two routes, with AUTOPLAY false and no play
                        // intent.
                        audioCacheService.download(audioItem.uri);
                    } else {
                        Intent startServiceIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                        startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                        startService(startServiceIntent);
                    }
                }
            }
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_CANCEL) {
            // Cancelling needs a bound cache service; without one nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_PLAY || actionId == MENU_AUDIO_CONTROL_RESUME) {
            // Play and resume both start through playTrackAt at the chosen row.
            playTrackAt(menuPosition);

            buildEventName();
            getActivityTitleForAnalytics();
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_PAUSE) {
            // Only pause if this playlist and this track are the ones playing
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current index.
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startServiceIntent);
            }
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_STOP) {
            // Only stop if this playlist and this track are the ones playing
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startServiceIntent);
            }
            return true;

        } else if (actionId == MENU_AUDIO_CONTROL_UNPREPARE) {
            // Unprepare: for the current track of this list the service seeks to 0 and the cached
            // download progress is zeroed; for another row only the progress is zeroed, which
            // needs the cache service. Rows are redrawn when either happened.
            if (audioService != null && playlist != null) {
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(menuPosition), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setDownloadProgress(playlist.getUri(menuPosition), 0);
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

        } else if (actionId == MENU_AUDIO_CONTROL_DELETE) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(menuPosition);
                if (audioItem != null) {
                    // Delete goes through the bound cache service or, without one, a DELETE intent
                    // to AudioCacheService.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent startServiceIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                        startService(startServiceIntent);
                    }
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views, restores dialog and refresh state, reads the launch request, then obtains the
     * playlist either directly from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Collect the LocalBroadcastManager for use when we need to register or
        // unregister a receiver
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446433_activity_title);

        // The control bar is inflated from a ViewStub; setting NO_ID keeps the inflated layout's
        // own id rather than assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Something went wrong, just remove the stub from the layout
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is registered with this activity, so onClick receives them by id.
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
        // The layout manager is kept in a field for the scroll restore in refreshList and the
        // first-visible-row save in savePlaybackState.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getDefaultColor(this);
        }

        // Whether the track info dialog was showing or pending
        boolean restored;
        // After recreation the dialog, refresh and title state comes back from the bundle; a
        // parked pendingItem also counts as restored, which picks the zero maximum age for the
        // load below.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack, when present, becomes a one-shot request to start that row.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create.
        needsPlaylistSync = false;

        // While the manager is not busy loading or expanding, a new load request is made or the
        // list is built directly; while it is busy, the running job's broadcast delivers the list.
        if (! Audio446433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446433_track_types, R.array.Audio446433_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Maximum age 86400000 ms, 24 hours, on a fresh start; 0 after recreation or with
                // track info showing or pending.
                startPlaylistLoad((!showingTrackInfo && !restored ? 86400000L : 0L));
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // persisted modes and the class name as id, then shown at once by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446433/playlist_871500_495624_446433";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio446433_track_files,
                        R.array.Audio446433_track_titles, R.array.Audio446433_track_descriptions,
                        R.array.Audio446433_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.playlistId = getClass().getName();
                playlist = loadedExpander.build();

                // Load up the list and the positions from shared preferences
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446433_track_types, R.array.Audio446433_track_files);
            }
            // A running expansion gets its spinner back.
            if (Audio446433_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout tallAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, tallAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial tint from the theme; onToolbarSwatchReady may repaint later.
        applyToolbarColors(-1);
    }

    /**
     * Builds a managed dialog per id; its content is filled on each show in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, which onPrepareDialog and
                // onSaveInstanceState consult.
                trackInfoDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = trackInfoDialog.create();
                break;

            case DIALOG_PLEASE_WAIT:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog cancels a running lookup, drops the parked item and
                // removes the dialog; with no task running the cancel changes nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows or removes the share action and keeps or removes refresh
     * according to refreshAvailable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If there's a remote playlist then show a refresh option
        if (refreshAvailable) {
            // The refresh item is captured for the spinner helpers, and a spinner request made
            // earlier is replayed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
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
        LinearLayout tallAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, tallAdLayout);
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. Items marked handled return true here; the rest, including the shuffle
     * items, are offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                // Jump to the current track puts its row at the top with offset 0; with no valid
                // current index a toast says so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position and state first, then re-expands; the new list
            // arrives through PlaylistManagerReceiver.
            case R.id.refresh:

                // Save the current playback position
                savePlaybackState();

                // Explicitly do the expansion again
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The repeat submenu items act only when a playlist exists, and then set the mode
            // without a toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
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

            case R.id.share:
                String shareText = "";

                // Sharing prefers the service's now-playing text unless it is empty or the
                // no_track string, adding the current item's uri when hasUrl allows. Without a
                // loaded track the playlist's current row is described by buildNowPlayingText; an
                // empty result falls back to the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Add the URL where it should be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No track is currently loaded to the service, get current track info from playlist
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Shuffle menu items set the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the service even when it is playing another list.
            case R.id.stop:
                if (audioService != null) {
                    Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startServiceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * List position and state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. Track info fills the title and toggles each optional
     * section; the wait dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Build the info shown in the dialog
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section, artist, album, year, stream statistics and
                    // description, shows its heading, divider and text only when its string is
                    // non-empty, and hides all three otherwise. setTrackInfo leaves artist, album
                    // and year empty, so those three stay hidden after a lookup.
                    View artistView1 = trackInfoView.findViewById(R.id.artist_heading);
                    View artistView2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistView1 != null) {
                            artistView1.setVisibility(View.VISIBLE);
                        }
                        if (artistView2 != null) {
                            artistView2.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView1 != null) {
                            artistView1.setVisibility(View.GONE);
                        }
                        if (artistView2 != null) {
                            artistView2.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumView1 = trackInfoView.findViewById(R.id.album_heading);
                    View albumView2 = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView1 != null) {
                            albumView1.setVisibility(View.VISIBLE);
                        }
                        if (albumView2 != null) {
                            albumView2.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView1 != null) {
                            albumView1.setVisibility(View.GONE);
                        }
                        if (albumView2 != null) {
                            albumView2.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearView1 = trackInfoView.findViewById(R.id.year_heading);
                    View yearView2 = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView1 != null) {
                            yearView1.setVisibility(View.VISIBLE);
                        }
                        if (yearView2 != null) {
                            yearView2.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView1 != null) {
                            yearView1.setVisibility(View.GONE);
                        }
                        if (yearView2 != null) {
                            yearView2.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastView1 != null) {
                            shoutcastView1.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView2 != null) {
                            shoutcastView2.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastView1 != null) {
                            shoutcastView1.setVisibility(View.GONE);
                        }
                        if (shoutcastView2 != null) {
                            shoutcastView2.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionView1 = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionView2 = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionView1 != null) {
                            descriptionView1.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView2 != null) {
                            descriptionView2.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll to the last saved position after the dialog opens
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out; it is restored only when a
                            // description is shown.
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
                        if (descriptionView1 != null) {
                            descriptionView1.setVisibility(View.GONE);
                        }
                        if (descriptionView2 != null) {
                            descriptionView2.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup that matches the parked item: metadata for live streams, asset
            // info for bundled files and stream info otherwise; each task gets a callback built
            // from this activity and the item.
            case DIALOG_PLEASE_WAIT:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows
                        // empty info at once.
                        if (hasHtmlChanged(item.uri)) {
                            pendingItem = item;

                            MetadataTask.ResultCallback callback = new Audio446433MetadataCallback(this, item);

                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback callback = new Audio446433TrackInfoCallback(this, item);

                        // Bundled assets are opened as file descriptors from the app's assets.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                // The asset path is the playlist folder plus the uri. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                                // empty folder, or a null playlist, leaves the uri alone.
                                String assetFileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
                            } catch (IOException e) {
                                // A missing asset clears the pending state; removing the dialog is
                                // posted so it happens after the current show call returns.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PLEASE_WAIT);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // No parked item, for example after recreation without a lookup in progress:
                    // the wait dialog is removed through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PLEASE_WAIT);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is prepared; OFF is checked for any repeat mode other than the two listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the parked action with the row index from pendingTrackIndex; a denied or empty
     * result does nothing. Both parked values are cleared afterwards in every case. Other request
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch(requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable list is refreshed according to the manager's saved
     * status: EXPANDED triggers a new expansion, SAVED a load with a 24-hour maximum age, and
     * other statuses nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio446433_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, including the parked lookup item when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the last stored
        // value is written.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to both services and registers the three local broadcast receivers, then refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // playerType is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind this UI to the Audio Service if it's not already bound
        if (! serviceBound && ! bindRequested) {
            // The flag is set before binding so a second onStart before the connection arrives
            // does not bind again.
            bindRequested = true;

            // The bind intent carries a START action with player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startServiceIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound) {
            // The flag follows bindService's result, so a failed bind is not later unbound.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for playback status updates from audio service
        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and error
            // all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is registered only when its field is null, and onStop nulls it after
            // unregistering, so registration happens once per start.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receiver for ringtone actions
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receiver for PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService keeps its reference across onStop, so this can show the service state
        // before the new connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in turn: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio446433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // bindRequested covers a bind still waiting for its connection, so that binding is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next refreshPlaybackUi or setTrackTitle looks the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A real swatch, not -1, becomes the control bar background; the control colors are then
     * recomputed from textColor, with -1 meaning the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager broadcasts: loaded and expanded lists replace the activity's list,
     * a failed load falls back to expandPlaylist, saves need nothing, and errors decide whether to
     * hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new list to the service is decided before playlist is
                // replaced, since the comparison is against the old list: push when the service
                // has no list or the same one.
                boolean pushToService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        pushToService = true;
                    }
                }

                // The persisted modes overwrite whatever the loaded list carries.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The list travels through the manager's static slot, not the intent; a null slot
                // leaves everything unchanged.
                Playlist updatedPlaylist = Audio446433_PlaylistManager.getLoadedPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync first, so the new list has the service's current index and state before
                    // rows are drawn and the list is saved.
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // The loaded list is written back, then pushed and the controls redrawn; a
                    // service paused on this list resumes blinking.
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Fall back to expanding the local data
                expandPlaylist();

            } else if ("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence for an expanded list minus the save and the blink; the spinner is
                // hidden even when the slot was empty.
                boolean pushToService = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        pushToService = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio446433_PlaylistManager.getLoadedPlaylist();

                if (updatedPlaylist != null) {

                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();

            } else if ("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.belvito.ostcintasucimp3.Audio446433.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING hides
                // the spinner.
                String playlistStatus = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Applies AudioService broadcasts to the control bar, but only while the service plays this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only proceed further if the service is playing this playlist
            if (! isPlayingThisPlaylist()) {
                // Broadcasts about another list are dropped, so its state does not reach this
                // screen's controls.
                return;
            }

            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum constant name.
                String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the service's title and the pause button and reset progress;
                    // the blink stops.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: reset progress, show play and blank the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Blank out the track name if nothing is playing
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing: a full refresh, which also restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused: show play and start the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the seek bar and time text directly; a missing extra
                    // counts as 0.
                    int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped becomes an empty title unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If the player is stopped then ignore this
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with the player, returning whether any entry changed. The loops check isCancelled between
     * rows so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection callback before execute.
         */
        Audio446433 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Fields are read once at the start; the task does nothing unless the cache service is
            // bound and a playlist exists.
            Playlist currentList = activity.playlist;
            AudioService player = activity.audioService;
            boolean dirty = false;
            if (currentList != null && activity.audioCacheService != null) {

                // With caching off, a saved or downloaded entry is treated as having no file.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // If we're playing something from this playlist then we have more info about what is happening
                if (player != null) {
                    boolean isCurrentPlaylist = currentList.isSameAs(player.getPlaylist());
                    // When the service plays another list, rows are compared against an empty item
                    // instead of its current one.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();

                    int size = currentList.size();
                    for (int i = 0; (i < size) && ! isCancelled(); i++) {
                        AudioItem playlistItem = currentList.getItem(i);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            boolean wasCurrent = playlistItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A saved entry whose file is gone, or with caching off, loses its
                                // saved mark.
                                if (cacheItem.saved) {
                                    // Check to see if manually saved file still exists
                                    if (! (cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(key, false);
                                        dirty = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check to see if automatic cache file still exists
                                    if (cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    // A downloaded entry whose file exists becomes saved,
                                    // otherwise its status returns to NONE; either way the pass
                                    // counts as changed.
                                    dirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when auto download is on, for
                                // downloadable non-live items. An entry still marked playing or
                                // streaming that is not the current track of this list is set to
                                // STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (! isCurrentPlaylist || ! wasCurrent)) {
                                    // This item is no longer playing
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track of this list takes the player's status: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped player
                            // changes nothing here.
                            if (isCurrentPlaylist && wasCurrent) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playing states are left as they
                    // are.
                    int size = currentList.size();
                    for (int i = 0; (i < size) && ! isCancelled(); i++) {
                        AudioItem playlistItem = currentList.getItem(i);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            if (activity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.saved) {
                                    // Check to see if manually saved file still exists
                                    if (! (cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(key, false);
                                        dirty = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check to see if automatic cache file still exists
                                    if (cachingEnabled && activity.isCacheFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // Rows are redrawn only for an uncancelled pass that changed something.
            if (! isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
