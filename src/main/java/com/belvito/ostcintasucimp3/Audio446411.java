/*
 * Drives a single playlist screen: it shows the tracks in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and mirrors player state that comes back
 * through local broadcasts. onCreate either builds the playlist directly from resource arrays or
 * asks Audio446411_PlaylistManager to load or expand a saved one, and that result arrives through
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, cancels the cache pass, unbinds and unregisters them, so the two methods must stay
 * paired. onServiceConnected may adopt the service's own Playlist object, after which index,
 * shuffle and repeat changes made by either side land on one instance. Context-menu commands carry
 * the action in the menu group and the track position in the item id.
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
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.belvito.ostcintasucimp3.Playlist.AdvanceReason;
import com.belvito.ostcintasucimp3.Playlist.PlaylistExpander;
import com.belvito.ostcintasucimp3.Playlist.RepeatMode;
import com.belvito.ostcintasucimp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The activity is its own click listener for the transport buttons, its own row-click listener and
 * its own context-menu builder for the list, which is why refreshPlaylistAdapter passes this three
 * times to PlaylistAdapter. Player UI updates mostly go through updatePlayerControls, which reads
 * live values from the bound service instead of keeping copies of them.
 */
public class Audio446411 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.OnItemContextMenuListener
{

    private static boolean debugEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and several paths compare it with the no_track string to decide whether
     * newer text may replace it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * True while the cache connection is live or being set up; onStart stores the result of
     * bindService here, so a bind that failed is not unbound in onStop.
     */
    private boolean cacheBound;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. Together they stop onStart from binding twice while a
     * connection is pending, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
     * service consumes it and resets it to -1, so the request is acted on at most once per
     * creation.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Created during construction on the main thread; showTrackInfo and the asset-lookup failure
     * path post their dialog changes through it so they run on that thread whatever thread calls
     * them.
     */
    private final Handler handler = new Handler();
    /**
     * Current blink phase of the time label: true while blinkHelper has it hidden.
     */
    private boolean timeHidden = false;

    /**
     * Switches for the list's context menu; all start true and gate both the entries added in
     * onCreateItemContextMenu and the commands accepted in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the toolbar share item is shown as an always-visible action or removed from
     * the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Bound playback service, null until onServiceConnected and again after onDestroy. Controls
     * test it for null before use; play, pause and stop taps do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Background reconciliation of cache records, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track whose info lookup is in progress. It is saved across recreation, onPrepareDialog reads
     * it to start the lookup, and showTrackInfo, the progress dialog's cancel and onDestroy clear
     * it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it enables saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and a service exist; consumed like
     * autoPlayTrack but with lower priority.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that the refresh spinner should run while the refresh menu item does not exist
     * yet; onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshPending;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Refresh menu item, non-null only while the menu keeps it; the spinner helpers expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheController cacheHelper;

    private AudioCacheService audioCacheService;
    /**
     * True while the track info dialog is up; saved so the dialog text and scroll offset survive
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, reset to 0 for each new lookup and
     * reapplied after the description is set.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections; setTrackInfo fills them, they are saved across
     * recreation, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * URL of the last live stream whose metadata request failed with code -3 or -1; isNewBadHtml
     * compares against it so that stream is not queried again. Being volatile, a write made on
     * another thread is visible to readers.
     */
    volatile String lastBadHtml;

    /**
     * Formats an item for sharing. With a title, any of artist, album and year are added in that
     * order inside parentheses, separated by commas, and an item that hasUrl accepts then gets a
     * space and its uri. Title "Song", artist "Band", empty album and year "1999" give "Song
     * (Band, 1999)". Without a title the uri alone is used. A non-empty result is wrapped by the
     * listening_to string; a null item, or one with neither title nor uri, yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                    artist != null && artist.length() > 0;

                boolean hasAlbum =
                    album != null && album.length() > 0;

                boolean hasYear =
                    year != null && year.length() > 0;

                // Parentheses are opened only when at least one extra field is present, so a bare
                // title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + title + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else {
                        // Without an artist the album leads; with neither, the year stands alone,
                        // as in "Song (1999)".
                        if (hasAlbum) {
                            s = s + album;
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s = s + year;
                            }
                        }
                    }
                    s = s + ")";
                } else {
                    s = title;
                }

                // The uri is appended only for items hasUrl accepts, separated from the preceding
                // text by one space.
                if (item.hasUrl()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
            } else {
                // A title-less item falls back to its uri even without the hasUrl check used
                // above.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // Returning the empty string unwrapped lets callers test length() == 0 and substitute
        // their own text.
        return s.length() > 0 ? getString(R.string.listening_to, s) : s;
    }

    /**
     * Connection to AudioService. On connect it takes the service out of the binder, refreshes the
     * controls, restarts the paused blink if this playlist is paused, reconciles the two playlists
     * and then performs any pending auto-play. Disconnection only clears serviceBound;
     * audioService keeps its last value.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            // The service object is read out of the binder's serviceRef; the steps below still
            // check it for null before using it.
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            updatePlayerControls();
            // Covers a service that was already paused on this playlist when the activity bound,
            // so the time label blinks as it would after a Paused broadcast.
            if (audioService != null && isServicePlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's list, from
                // index 0 and without auto-start. If the service already holds an equivalent list,
                // the activity switches to the service's own instance and points the adapter at
                // it, so later index changes by either side are made on one object. A different
                // list in the service is left alone.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A track from the intent wins over the generic first-track request; both are
                // cleared after one attempt so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are refreshed even without a playlist, using the modes stored in
            // getPrefs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected it selects the shared cache index
     * CACHE_FILENAME, asks for the activity's own cache file to be prefetched and starts a
     * CacheSyncTask, so each bind triggers one reconciliation pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.prefetchFile("Audio446411_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio446411.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // cacheHelper is dropped with the connection; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };


    // Toggles the current time text on and off while playback is paused.
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up elsewhere, so ticks that come before that lookup change
            // nothing.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates the label between visible and invisible;
                // stopBlinking forces it visible again so it is not left hidden.
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run copies the position to the seek bar
     * and time label and reschedules itself only if the service still reports playing, so the loop
     * ends by itself after a pause or stop. A position of -1 is shown as 0:00.
     * updatePlayerControls starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // ---- //

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ---- //

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a preference changed elsewhere applies when the screen returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 both creates the service if needed and binds to it;
        // the requested flag blocks a second bind while the first is still pending.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                Intent startService = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
                startService.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                bindService(startService, playlistConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // Stores the bind result, so onStop only unbinds a connection that bindService
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so each onStart registers a fresh set once.
        if (audioServiceReceiver == null) {
            // Player events: state, now-playing text, seek position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Outcome broadcasts of the SetRingtoneService that setAsSound starts.
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the load, expand and save requests sent to the playlist manager service.
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so on a first start it shows the idle state until
        // onServiceConnected refreshes it.
        updatePlayerControls();
    }

    // ---- //

    private boolean isServicePlayingThisPlaylist() {
        // Tests only playlist identity through isSameAs, not whether audio is actually playing; a
        // paused or stopped service holding this playlist also counts. Gating controls on it keeps
        // them from acting on a list the service holds from elsewhere.
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    // ---- //

    private static final int CAN_WRITE_PERMISSION_REQUEST = 50;
    /**
     * CAN_WRITE_PERMISSION_REQUEST is the request code for returning from the system
     * write-settings screen. The two pending fields hold the operation (one of the
     * WRITE_PERMISSION_REQUEST_ constants) and the track position while a permission is
     * outstanding; both are -1 when nothing is pending and carry the request across the dialog and
     * settings round-trips.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;


    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true;
     * from 6.0 on the system is asked.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }


    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null ||
            phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * First step when the app may not write system settings: stores the pending operation, then
     * asks for confirmation. OK opens the system screen for this package under
     * CAN_WRITE_PERMISSION_REQUEST, and onActivityResult then re-checks and continues with
     * requestStoragePermission. Cancel, any other button or dismissing the dialog drops the
     * pending operation.
     */
    private void requestWriteSettingsPermission(final int operation, final int position) {
        pendingPermissionRequest = operation;
        pendingPermissionItem = position;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: URI points the system screen at this app's own entry.
                            Intent manageIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            manageIntent.setData(
                                Uri.parse("package:com.belvito.ostcintasucimp3"));
                            startActivityForResult(
                                manageIntent, CAN_WRITE_PERMISSION_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;

                        // Any other button code is handled like Cancel.
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }


    // ---- //

    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request codes here are the operation codes requestStoragePermission passed, so each maps
     * straight to a sound type. The callback carries no track index, so it comes from
     * pendingPermissionItem. A denied or empty result does nothing but clear the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int ringtone = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionItem, ringtone);
                }
                break;

            case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int notification = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionItem, notification);
                }
                break;

            case WRITE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int alarm = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionItem, alarm);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including those forwarded to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }


    /**
     * Second step of the sound commands. With storage access already granted it runs setAsSound at
     * once and clears the pending state. Without it, either a rationale dialog comes first, whose
     * OK button makes the system request, or the system request is made directly; both use the
     * operation as request code so onRequestPermissionsResult can finish the job.
     */
    private void requestStoragePermission(final int operation, final int position) {
        pendingPermissionRequest = operation;
        pendingPermissionItem = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored operation serves as request code; it was set from
                                    // the operation argument at the top of this method.
                                    ActivityCompat.requestPermissions(
                                        Audio446411.this,
                                        new String[]
                                            { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;

                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener,
                    cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    operation);
            }
        } else {
            // An unknown operation does nothing but clear the pending state.
            switch (operation) {
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    // ---- //

    private String getSoundTypeName(int type) {
        // Throws IllegalArgumentException for any type other than the three RingtoneManager
        // constants; the callers here pass only those.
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
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }

        return getString(resId);
    }

    // ---- //

    private void setAsSound(int position, int type) {
        // Checks, in this order, that external storage is mounted, that a playlist exists, that
        // the position is valid, that the item is not a live stream and, for ringtones only, that
        // the device has telephony; each failure shows its own toast. On success the item, the
        // playlist folder and the sound type go to SetRingtoneService, whose outcome returns as a
        // broadcast to SetRingtoneReceiver.
        AudioItem selectedItem;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range position yields null and the could-not-get-item toast rather
                // than an exception.
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type requires it.
                        if (hasTelephony() ||
                            type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneIntent = new Intent(
                                this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                "com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra(
                                "com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra(
                                "com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        } else {
                            // Setting a ringtone is not supported on devices without telephony.
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String text =
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(
                            this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String text =
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    // ---- //

    private ImageButton playButton;
    /**
     * Views of the control bar, looked up on first use and cached; onStop forgets the title view
     * and seek bar so they are found again after a restart.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // ---- //

    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag is forced false unless the service holds this playlist, so playback of
        // another list shows Play here. Exactly one of the two buttons ends up visible, and each
        // view is looked up once and cached.
        if (playing && isServicePlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ---- //

    private Toast toast = null;

    /**
     * Reuses one Toast object, so quick repeated taps replace the text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                    this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // ---- //

    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * A white primary colour is treated as no colour and leaves the control bar background
     * untouched; the accent always goes through applyThemeColors, which handles white itself.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != Color.WHITE) {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    // ---- //

    private void applyThemeColors(int accent) {
        // A white accent is replaced by the primary colour of the toolbar theme when one resolves,
        // otherwise the previous accentColor stays. iconColor is then taken from the theme's
        // secondary colour relative to that accent, falling back to the accent. Play, pause,
        // previous, next, the title and both time labels take the accent; shuffle and repeat take
        // iconColor until their indicators mark an active mode.
        if (accent == Color.WHITE) {
            int themeResId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accent = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemeColors(this, themeResId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        iconColor = accentColor;
        int themeResId =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemeColors(this, themeResId), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    // ---- //

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // ---- //

    private static final String EXTRA_TRACK_INDEX =
        "com.belvito.ostcintasucimp3.extra.TRACK_INDEX";

    // ---- //

    private void playTrack(int position) {
        // Marks the position as current, then, if the adapter has an item there and the service
        // exists, hands the service this playlist without auto-start and sends its play action
        // with EXTRA_TRACK_INDEX. With no service the index change is the only effect. If the
        // connection has been dropped, binding again lets onServiceConnected refresh the controls;
        // otherwise they are refreshed right away.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent startIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra(EXTRA_TRACK_INDEX, position);

                startService(startIntent);

                // Dropping the cached title view makes updatePlayerControls fetch the service's
                // now-playing text again instead of keeping the old title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, playlistConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    // ---- //

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text can be saved and
        // restored with the instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ---- //

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // ---- //

    private void stopBlinking() {
        // Forces the label visible after stopping, so a blink caught in its hidden phase does not
        // leave the time invisible.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ---- //

    private void updatePlayerControls() {
        // Rebuilds the control bar from the service. When the service holds this playlist the seek
        // bar is enabled, sized to the track duration and positioned, times and title are filled
        // in, the one-second loop starts if audio plays, and user drags are wired to seekTo.
        // Otherwise everything resets to zero and the no_track title, blinking stops and the rows
        // are redrawn. Nothing happens if the layout has no seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no text was set,
                    // or the no_track placeholder is showing, so text set by a broadcast is not
                    // replaced on every refresh.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    // -1 from the service means no known position; the bar and the label then both
                    // show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each call. fromUser keeps setProgress calls from
                // the updater and from broadcasts out of seekTo, and the playlist check is
                // repeated because the service may change playlists after the listener was set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so they pick up the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // ---- //

    private static final String GETTING_TRACK_INFO =
        "GettingTrackInfo";

    /**
     * Instance-state keys, including GETTING_TRACK_INFO above; onSaveInstanceState writes them and
     * onCreate, not onRestoreInstanceState, reads them back.
     */
    private static final String SHOWING_TRACK_INFO =
        "ShowingTrackInfo";

    private static final String LAST_BAD7_HTML =
        "LastBad7Html";

    private static final String START_PROGRESS_WHEN_ACTION_READY =
        "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION =
        "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE =
        "PlaylistIsExpandable";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Saves the lookup in progress, the failing stream URL, the info dialog text and scroll
     * offset, the spinner and refresh flags and the current title. The scroll offset is read from
     * the live dialog view only while it is showing; otherwise the key is left out and onCreate
     * reads it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Only delegates; every saved value is read in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    // ---- //

    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept for saving and restoring the scroll position and for jumping to
     * the current track.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not chosen yet; onCreate fills it from ThemeHelper.getDefaultColor, and the share
     * paths pass it to ThemeHelper.getThemeName for their fallback text.
     */
    int stationId = -1;

    /**
     * List shown by the adapter. It may be replaced by the service's own instance on connect or by
     * the manager's current playlist after a load or expansion, and stays null until one of the
     * build paths runs.
     */
    private Playlist playlist;

    /**
     * 24 × 60 × 60 × 1000 ms; the default age limit passed to the manager when loading a saved
     * playlist.
     */
    private static final int EXPAND_24_HOURS_MILLISECS = 86400000;

    /**
     * Asks the playlist manager service to load FILENAME with the given age limit. The answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the
     * second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
            new Intent(
                "com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.LOAD",
                null,
                this,
                Audio446411_PlaylistManager.class);
        loadIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(loadIntent);
    }

    // ---- //

    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        // Turns a metadata result into dialog text. With a non-empty result the title gains the
        // stream's song title when there is one, and the Shoutcast section gets five lines: online
        // or offline status, current and unique listeners, peak, maximum and bitrate. An empty or
        // null result leaves only the item title and no Shoutcast section. Artist, album and year
        // are always cleared, and the description comes from the item.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");

            // Item title "Radio" with song title "Tune" becomes "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            String description = result.getSongTitle();
            if (description.length() > 0) {
                trackInfoTitle =
                    item.title + newline + newline + description;
            } else {
                trackInfoTitle = item.title;
            }
            String statusEntry =
                getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);

            String currentListeners =
                getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners);

            String peakListeners =
                getString(R.string.metadata_peak_listeners,
                    result.peakListeners);

            String maxListeners =
                getString(R.string.metadata_max_listeners,
                    result.maxListeners);

            String bitrate =
                getString(R.string.metadata_bitrate,
                    result.bitrate);

            trackInfoShoutcast =
                statusEntry + newline +
                    currentListeners + newline +
                    peakListeners + newline +
                    maxListeners + newline +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: the task and pending item are cleared at once, and the posted runnable then
     * closes the progress dialog, fills the info fields, scrolls to the top and shows the info
     * dialog. The live-stream callbacks and the failure paths all finish here.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // ---- //

    private boolean isNewBadHtml(String url) {
        // True when the URL differs from the last one that failed, so only that stream is skipped;
        // a null URL is never treated as new.
        return url != null && !url.equals(lastBadHtml);
    }

    // ---- //

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the service while keeping its position. If
        // the service holds a list that matches neither the activity's list nor the new one, the
        // method returns and the service keeps its own. Otherwise the service's current index is
        // carried over when the item there is the same; if not, the playing item is looked up by
        // identity and then by uri. The playback state is copied and the new list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3; if the new list's item 3 is not the
                    // playing item but that item now sits at 5, index 5 becomes current. If it is
                    // found nowhere the index is -1.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(oldIndex),
                                audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case no index or state is
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * player is doing. activity must be set before execute. doInBackground returns whether any
     * record changed, and onPostExecute redraws the rows only after a changed, uncancelled run.
     * With a bound player it also marks the playing item and starts queued auto-downloads; without
     * one it only checks files.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446411 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            if (list != null && activity.audioCacheService != null) {
                // Read once per run; with the cache disabled every existence check below fails, so
                // saved items lose their saved flag and downloaded ones are reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    boolean playingThisPlaylist =
                        list.isSameAs(player.getPlaylist());

                    // When another playlist is playing, item comparisons use AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playingItem =
                        playingThisPlaylist ?
                            player.getCurrentItem() :
                            AudioItem.empty();

                    String uri;
                    boolean playingPlaylistItem;

                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;

                    int count = list.size();
                    // isCancelled is checked on each iteration so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            playingPlaylistItem = playlistItem.isSameAs(playingItem);

                            if (activity.audioCacheService.isLoaded(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved item whose file name is empty or whose file is missing
                                // loses its saved flag.
                                if (cacheItem.saved) {
                                    boolean cacheExists = false;
                                    if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0)
                                    {
                                        File cacheFile = new File(
                                            activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is promoted to saved if its file exists
                                    // and reset to NONE otherwise; either way the row needs
                                    // redrawing.
                                    boolean cacheExists = false;
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File cacheFile =
                                            new File(
                                                activity.audioCacheService.
                                                    getCachePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            cacheExists = true;
                                        }
                                    }

                                    if (cacheExists) {
                                        activity.audioCacheService.setSaved(
                                                uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued items start downloading here only with auto-download on,
                                // and only if they are downloadable and not live streams.
                                if (autoDownloadEnabled &&
                                        cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() &&
                                            !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // one being played becomes STOPPED.
                                    if (!playingThisPlaylist || !playingPlaylistItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item actually being played gets STREAMING or PLAYING according
                            // to the player, or PAUSED; a stopped player leaves its status alone.
                            if (playingThisPlaylist && playingPlaylistItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.audioCacheService.
                                            setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.
                                            setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (player.isPaused()) {
                                        activity.audioCacheService.
                                            setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only saved and downloaded records are checked against
                    // the disk.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = list.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean cacheExists = false;
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                    {
                                        File cacheFile =
                                            new File(
                                                activity.audioCacheService.getCachePath(
                                                    cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.audioCacheService.setSaved(
                                            uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {

                                        boolean cacheExists = false;
                                        if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0)
                                        {
                                            File cacheFile =
                                                new File(
                                                    activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                cacheExists = true;
                                            }
                                        }
                                        if (cacheExists) {
                                            activity.audioCacheService.setSaved(
                                                uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(
                                               uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // result is the Boolean built in doInBackground; a cancelled pass never redraws.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled () {
        }
    }


    /**
     * The value stored in getPrefs wins, defaulting to SEQUENTIAL when nothing is stored; the
     * playlist, the service and finally SEQUENTIAL are consulted only if the preferences cannot be
     * obtained. valueOf throws for a stored name that is not a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (this.audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        RepeatMode repeat = null;
        if (prefs != null) {
            repeat =
                RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Applies the mode to the activity's list, shuffling it when turning shuffle on, then to the
     * service's list, which is shuffled unless it already has the same order as the activity's.
     * The mode is committed synchronously to getPrefs, and a non-empty toastText is shown; the
     * options-menu path passes null and so shows none.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the mode to the service, the activity's list, the indicator and getPrefs in that
     * order; the toast follows the same rule as in setShuffleMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // ---- //

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // Sequential mode shows the shuffle icon in the muted iconColor; shuffle mode keeps the
        // drawable and tints it with the accent.
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                      getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon muted; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS
     * keeps the repeat icon, both tinted with the accent.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                default:
                case OFF:
                  repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                  break;

                case ONE_TRACK:
                  repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                  break;

                case ALL_TRACKS:
                  repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                  repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                  break;
            }
        }
    }

    // ---- //

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys of the mode preferences in the getPrefs file; the stored values are enum names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * One listener serves both OK and Cancel and tells them apart by the button code; back or an
     * outside tap reaches only cancelListener.
     */
    private void showConfirmDialog(
        String text,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
      android.support.v7.app.AlertDialog dialog = builder.create();
      dialog.show();
    }

    // region : lifecycle

    @Override
    public void onCreate(Bundle savedState) {
        // Setup runs in a fixed order: the broadcast manager first because onStart uses it, then
        // the control bar and list, then saved state, then the launching intent, then the playlist
        // source, ads and colours.
        super.onCreate(savedState);
        
        localBroadcastManager = 
        	android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446411_activity_title);

        // The control bar lives in a ViewStub; with NO_ID as inflated id the inflated root keeps
        // the id its own layout gives it, and a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired only if the inflated layout has them; all share onClick, which
        // branches on the view id.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A default colour id is chosen only if none is set yet.
        if (stationId == -1) {
            stationId = ThemeHelper.getDefaultColor(this);
        }

        // True when the info dialog was showing or a lookup was in progress; either one makes the
        // saved playlist load below use a zero age limit.
        boolean startBlinking = false;
        if (savedState != null) {
            startBlinking = savedState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = startBlinking;
            lastBadHtml = savedState.getString(LAST_BAD7_HTML);
            gettingTrackInfoItem =
                (AudioItem)savedState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                startBlinking = true;
            }

            trackInfoTitle =
                savedState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                savedState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                savedState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                savedState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                savedState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATUS_TEXT);

            // Restoring the title before any service connects keeps the last text on screen
            // through recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshPending = savedState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to auto-play, or -1 when the intent has none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already busy, an expandable playlist is requested from it and a
        // fixed one is built here from the four resource arrays. If it is busy, its pending result
        // will arrive by broadcast; a fresh start only recomputes the expandable flag, and the
        // spinner is shown if it is expanding.
        if (!Audio446411_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio446411_track_types,
                    R.array.Audio446411_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The zero limit applies when restoring a shown or pending info dialog; otherwise
                // the 24-hour limit is passed.
                long maxAgeMillisecs =
                    showingTrackInfo || startBlinking ?
                    0L :
                    EXPAND_24_HOURS_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The playlist id is the class name, the same id expandPlaylist uses, and the
                // modes come from the stored preferences.
                PlaylistExpander expander =
                new PlaylistExpander(this);
                expander.path = AUDIO_FOLDER;
                expander = expander.fromResources(this,
                  R.array.Audio446411_track_files, R.array.Audio446411_track_titles,
                  R.array.Audio446411_track_descriptions, R.array.Audio446411_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();
                // Installs the adapter; its auto-play branch needs a service, and none is bound
                // yet during onCreate.
                refreshPlaylistAdapter();
            }
        } else {
            if (savedState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio446411_track_types,
                        R.array.Audio446411_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio446411_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current display rotation is recorded in displayRotation.
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White stands for no accent yet, so the theme's colours apply until onToolbarSwatchReady
        // delivers real ones.
        applyThemeColors(Color.WHITE);
    }

    /**
     * CACHE_FILENAME is the shared cache index selected on the cache service, FILENAME the saved
     * playlist used by load, save and expand, and AUDIO_FOLDER the path given to PlaylistExpander.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String FILENAME = "Audio446411_playlist.json";
    private static final String AUDIO_FOLDER = "Audio446411/playlist_871500_495624_446411";

    // ---- //

    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a base playlist from AUDIO_FOLDER with the stored modes, publishes it as the
     * manager's current playlist and asks the manager to expand it from the four resource arrays
     * and save it to FILENAME when done. The result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast with ERROR_EXPANDING, either of which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent(
                "com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio446411_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);

        expander.path = AUDIO_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio446411_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446411_track_files);
        expandIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446411_track_titles);
        expandIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446411_track_descriptions);
          expandIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446411_track_types);
        expandIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", FILENAME);
        expandIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

        startRefreshAnimation();
    }

    // ---- //

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist, then restores the
        // scroll position saved by savePlaybackState. With a bound service, a pending auto-play
        // runs only if the service is stopped, or paused on some other playlist, so current
        // playback is not interrupted; the request is cleared either way.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446411));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAudio =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAudio))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean sameAudio =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAudio))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is handed to the manager through its static setter rather than the intent; only
     * the file name travels in the SAVE request.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent(
                "com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.SAVE",
                null,
                this,
                Audio446411_PlaylistManager.class);
        saveIntent.putExtra(
            "com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", FILENAME);
        Audio446411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its playback state name and current index, in the activity's own preferences.
     * refreshPlaylistAdapter scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * If the menu is not built yet, progressPending keeps the request and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Clears progressPending even without a menu item, so a stale request is not replayed when the
     * menu is built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Managed-dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK or
     * cancelling clears showingTrackInfo. The progress dialog is indeterminate, and cancelling it
     * cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                    LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                android.support.v7.app.AlertDialog dialog = builder.create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
     * each further section, meaning heading, rule and text, only when its text is non-empty;
     * setTrackInfo always clears artist, album and year, so those stay hidden after a lookup made
     * here. For the progress dialog it starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String titleValue =
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    titleText.setText(titleValue);
                }
                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        String artistValue = trackInfoArtist;
                        artistText.setText(artistValue);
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

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        String albumValue = trackInfoAlbum;
                        albumText.setText(albumValue);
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

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        String yearValue = trackInfoYear;
                        yearText.setText(yearValue);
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

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        String shoutcastValue = trackInfoShoutcast;
                        shoutcastText.setText(shoutcastValue);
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

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        String descriptionValue = trackInfoDescription;
                        descriptionText.setText(descriptionValue);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else {
            // Three routes: live streams go to MetadataTask unless their URL failed before, asset
            // items go to AssetInfoTask through a file descriptor, and all other items go to
            // StreamInfoTask with their uri.
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            MetadataTask.ResultCallback listener =
                                new MetadataTask.ResultCallback() {
                                    @Override
                                    public void onResult(
                                        final TrackInfo2 result)
                                    {
                                        showTrackInfo(item, result);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Only codes -3 and -1 mark the URL as bad, which makes
                                        // later requests for it skip MetadataTask and show empty
                                        // info at once; other errors still show empty info but
                                        // allow a retry.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = url;
                                        }
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                };
                            MetadataTask loaderTask = new MetadataTask(listener);
                            trackInfoTask = loaderTask;
                            loaderTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback listener = new Audio446411TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask metadataTask = new AssetInfoTask(listener);
                            trackInfoTask = metadataTask;
                            try {
                                String path = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Folder "music" and uri "a.mp3" open "music/a.mp3"; with no
                                // folder, or an empty one, the uri is used as is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                AssetFileDescriptor afd =
                                    getAssets().openFd(path);
                                metadataTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask metadataTask = new StreamInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Saves the list position and player state each time the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: the manager's stored status decides the follow-up,
     * re-expanding after an expansion and reloading with the 24-hour limit after a save; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                Audio446411_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(EXPAND_24_HOURS_MILLISECS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the three receivers and forgets cached views.
     * stopRefreshAnimation also clears progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio446411_PlaylistManager.isSavingOrExpanding(this))
        {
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
        // Unbinds even when only the request was made, since bindService registers the connection
        // before onServiceConnected runs.
        if (serviceBound || serviceBindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // ---- //

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens allowed as parents, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is forced to an always-visible action with its own icon, or removed when disabled. The
     * refresh item stays only when refreshPending is set, and a spinner request that arrived
     * before the menu existed is replayed. The base class's three-argument overload finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entry matching the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null) {
            SubMenu submenu = itemShuffle.getSubMenu();
            if (submenu != null) {
                int checkedItem =
                    getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem itemChecked = submenu.findItem(checkedItem);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }
        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null) {
            SubMenu submenu = itemRepeat.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedItem =
                    repeatMode == RepeatMode.OFF ?
                        R.id.repeat_mode_off :
                            repeatMode == RepeatMode.ONE_TRACK ?
                                R.id.repeat_mode_single :
                                repeatMode == RepeatMode.ALL_TRACKS ?
                                    R.id.repeat_mode_all :
                                    R.id.repeat_mode_off;

                MenuItem itemChecked = submenu.findItem(checkedItem);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items are applied here but reported unhandled so the base class also receives them;
     * repeat items need a playlist. Share text prefers the service's now-playing text plus the
     * item's URL, then the local current item, then a listening-to line with the theme name.
     * Refresh saves the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;

              case R.id.share: {
                  String text = "";
                  if (audioService != null && audioService.hasTrack()) {
                      String title = audioService.getNowPlayingText();

                      if (title != null &&
                              title.length() > 0 &&
                              !title.equals(
                                  getString(R.string.no_track))) {
                          text = getString(R.string.listening_to, title);
                      }
                      AudioItem audioItem = audioService.getCurrentItem();
                      if (audioItem != null) {
                          if (audioItem.hasUrl()) {
                              if (text.length() > 0) {
                                  text += " ";
                              }
                              text += audioItem.uri;
                          }
                      }
                  } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                      text = buildNowPlayingText(playlist.getCurrentItem());
                  }

                  // Falls back to naming the theme when neither the service nor the playlist
                  // produced any text.
                  if (text.length() == 0) {
                      text = getString(
                              R.string.listening_to, ThemeHelper.getThemeName(this, stationId));
                  }

                  Intent shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  startActivity(shareIntent);
              } break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Scrolls the current track to the top of the list, or says by toast that none is set.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                itemHandled = false;
                break;
        }

        if (!itemHandled) {
            return super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * The item id carries the track position and the group carries the command. Sound commands
     * start with requestWriteSettingsPermission when settings cannot be written and otherwise with
     * requestStoragePermission. Commands that break out, disabled ones included, still return true
     * at the end; unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                case REQUEST_RINGTONE_TYPE:
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                WRITE_PERMISSION_REQUEST_RINGTONE, track);
                        } else {
                            requestWriteSettingsPermission(
                                WRITE_PERMISSION_REQUEST_RINGTONE, track);
                        }
                        return true;
                    }
                    break;

                case REQUEST_NOTIFICATION_TYPE:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                WRITE_PERMISSION_REQUEST_NOTIFICATION, track);
                        } else {
                            requestWriteSettingsPermission(
                                WRITE_PERMISSION_REQUEST_NOTIFICATION, track);
                        }
                        return true;
                    }
                    break;

                case REQUEST_ALARM_TYPE:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(
                                WRITE_PERMISSION_REQUEST_ALARM, track);
                        } else {
                            requestWriteSettingsPermission(
                                WRITE_PERMISSION_REQUEST_ALARM, track);
                        }
                        return true;
                    }
                    break;

                case REQUEST_SHARE:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(track);
                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);
                                if (text.length() == 0) {
                                    text = getString(
                                        R.string.listening_to,
                                        ThemeHelper.getThemeName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                case REQUEST_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 =
                            playlist.getItem(track);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            gettingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download-then-play: a PendingIntent for AudioService's PLAY action carries the
                // track index, playlist id, manager prefix, optional title and a second
                // PendingIntent that reloads FILENAME, and it goes to the cache service with the
                // download request. Fresh IdGenerator request codes keep these PendingIntents from
                // being matched with earlier ones. The bound cache service takes the request
                // directly; otherwise a DOWNLOAD intent with autoplay set carries it.
                case REQUEST_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(track);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist audioPlaylist = playlist;
                                String audioTitle = item2.title;

                                Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null,
                                    this, AudioService.class);
                                playIntent.putExtra(EXTRA_TRACK_INDEX, track);
                                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                                if (audioPlaylist != null) {
                                    playIntent.putExtra(
                                        "com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", audioPlaylist.id);
                                }
                                playIntent.putExtra(
                                    "com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio446411_PlaylistManager.getActionPrefix());
                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                      playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", audioTitle);
                                }
                                Intent loadPlaylistIntent =
                                    Audio446411_PlaylistManager.createLoadIntent(this, FILENAME);

                                PendingIntent loadPlaylistPendingIntent =
                                    PendingIntent.getService(
                                        this, IdGenerator.next(), loadPlaylistIntent, 0);
                                playIntent.putExtra(
                                    "com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylistPendingIntent);
                                PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(
                                            item2.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                            "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra(
                                            "com.belvito.ostcintasucimp3.extra.FROM_URI",
                                            item2.uri);
                                        downloadIntent.putExtra(
                                            "com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                            "com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                    }
                    break;

                // Downloads to the cache without playing, through the bound service or a DOWNLOAD
                // intent with autoplay off; live streams and non-downloadable items fall through
                // to the final return true without action.
                case REQUEST_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(track);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.belvito.ostcintasucimp3.extra.FROM_URI",
                                        item2.uri);
                                    downloadIntent.putExtra(
                                        "com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);

                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent path here.
                case REQUEST_CANCEL_DOWNLOAD_TO_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(track);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;

                case REQUEST_PLAY_TRACK:
                case REQUEST_PLAY_TRACK_FROM_RESOURCE:
                    playTrack(track);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the current track of this playlist in the service; a
                // request for another row does nothing.
                case REQUEST_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case REQUEST_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                // For the current track the service seeks to 0 and the cached download progress is
                // zeroed; for any other track only the download progress is zeroed, which needs
                // the cache service. Rows are redrawn after a reset.
                case REQUEST_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setDownloadProgress(
                                    playlist.getUri(track), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(
                                playlist.getUri(track), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case REQUEST_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(track);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.belvito.ostcintasucimp3.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Back from the write-settings screen: if access is now granted and an operation is still
     * pending, continue with the storage step; otherwise drop the pending operation.
     */
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data)
    {
        switch (requestCode) {
            case CAN_WRITE_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                        pendingPermissionItem != -1)
                    {
                        requestStoragePermission(
                            pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context-menu group ids, one per command. The first three share values with the
     * WRITE_PERMISSION_REQUEST_ constants but form a separate set.
     */
    private static final int REQUEST_RINGTONE_TYPE = 1;
    private static final int REQUEST_NOTIFICATION_TYPE = 2;
    private static final int REQUEST_ALARM_TYPE = 3;

    private static final int REQUEST_SHARE = 4;
    private static final int REQUEST_TRACK_INFO = 6;
    private static final int REQUEST_DOWNLOAD_AND_PLAY = 11;
    private static final int REQUEST_DOWNLOAD_TO_CACHE = 12;
    private static final int REQUEST_CANCEL_DOWNLOAD_TO_CACHE = 13;
    private static final int REQUEST_PLAY_TRACK = 14;
    private static final int REQUEST_PLAY_TRACK_FROM_RESOURCE = 15;
    private static final int REQUEST_PAUSE_TRACK = 16;
    private static final int REQUEST_STOP_TRACK = 17;
    private static final int REQUEST_RESET_POSITION = 18;
    private static final int REQUEST_DELETE_FROM_CACHE = 19;

    // Menu groups carry the command, item ids carry the track position.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position. Track info needs a real item, and the ringtone
        // entry also needs telephony, matching the check in setAsSound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(REQUEST_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(REQUEST_RINGTONE_TYPE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                menu.add(REQUEST_NOTIFICATION_TYPE,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(REQUEST_ALARM_TYPE,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(REQUEST_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Play hands the service this playlist and plays its current index, or 0 without a playlist.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the local current index and redraw the rows, without starting playback. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex =
                        playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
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
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // endregion


    // region : receivers for intents

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. After a load or an expansion the manager's current playlist becomes
     * the activity's, takes the stored modes, is synced into the service and shown; a load also
     * saves it and refreshes the controls. A failed load falls back to expandPlaylist, and the
     * spinner stops after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service without a playlist counts as playing this one.
                boolean playingThisPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioPlaylist = Audio446411_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load stores the list with the modes just applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();

                    if (audioService != null && isServicePlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, the playlist is rebuilt by expansion
                // instead.
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioPlaylist = Audio446411_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            } else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text =
                        intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the control bar and ignores all of them while the service
     * holds a different playlist. STATE_CHANGED maps to button, seek bar, time and blink changes
     * and then redraws the rows; position, now-playing text and error broadcasts each update one
     * element.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingThisPlaylist()) {
                if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                    intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name; valueOf throws for a name that is not a
                    // PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // A stopped player blanks a real title but leaves the no_track
                            // placeholder alone.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While preparing, the pause button is shown and the position reads zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // updatePlayerControls reads duration and position and restarts the
                        // one-second loop.
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused keeps the position on screen and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored until updatePlayerControls has looked up the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder; with the player stopped, a real
                    // title is blanked instead of replaced.
                    String text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves it as it was.
                    String text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    // endregion
}
