/*
 * Plays a track list through a bound AudioService: a RecyclerView lists the tracks, and a control
 * bar with play, pause, previous, next, shuffle and repeat sends intents to the service.
 * AudioServiceReceiver turns the service's local broadcasts back into seek bar, time and title
 * updates. onStart binds AudioService and AudioCacheService and registers three receivers; onStop
 * saves and undoes all of it. The list is built from resource arrays, or loaded and expanded by
 * Audio446431_PlaylistManager, whose broadcasts replace the playlist field and push it into the
 * service. Context menu actions handle ringtones, sharing, cache downloads and a track info
 * dialog.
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
 * Acts as its own click listener for the control bar and as the adapter's row click and row
 * context menu listener, so taps and long presses on playlist rows reach onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio446431 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener  {

    /**
     * Local broadcast hub, obtained in onCreate and used by onStart and onStop to register and
     * unregister the receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Service instance taken from the binder in onServiceConnected; null until the first
     * connection and cleared in onDestroy. Most playback actions check it and do nothing while it
     * is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * True while a bind to AudioCacheService is held; set from bindService's return value in
     * onStart, so a failed bind leaves it false and onStop skips unbindService.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown by the adapter. When the service already holds a playlist that isSameAs this
     * one, onServiceConnected swaps in the service's instance, so both then share one object with
     * its current index and modes.
     */
    private Playlist playlist;
    private AudioCacheController pendingInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made while refreshMenuItem is still null; onCreateOptionsMenu
     * replays it through showRefreshSpinner once the item exists.
     */
    private boolean progressActive;
    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate resets
     * it on every creation.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource track lists need the playlist manager to expand them; it chooses
     * between the asynchronous load path and the direct build in onCreate, and decides whether
     * onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    private static boolean flagEnabled = true;
    private MenuItem refreshMenuItem;
    private int themeColor;
    /**
     * Colour for the play controls and time texts; overwritten by applyToolbarColors.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their off state; derived from accentColor in
     * applyToolbarColors.
     */
    private int tintColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a title may be overwritten or blanked, and is
     * saved in the instance state.
     */
    private String statusText;
    /**
     * Theme colour index; -1 marks it as unresolved until onCreate fills it from ThemeHelper. The
     * share actions use it to name the theme when no track text exists.
     */
    int colorScheme = -1;
    private boolean retainedInstance;
    private Toast toast = null;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Player type read from PodcastPreferences, refreshed on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Background reconciliation of cache records, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Blink phase for the current time view, flipped on each blinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * One checker shared by all instances of this activity, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, which reset it to -1 so a later reconnect does
     * not restart playback.
     */
    private int pendingAutoPlayTrack = -1;

    // Toggles the current time display while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before the
            // first time update does nothing and leaves the phase unchanged.
            if (currentTimeView != null) {
                // The phase is read before it flips: with titleBlinkOn false the first tick hides
                // the time, the next shows it, and so on while the blinker runs.
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * The audio_main layout must provide recycler, since onCreate uses it without a null check;
     * the other views are looked up with null checks.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
       return getString(R.string.Audio446431_activity_title);
    }


    /**
     * Gives the base activity the class names listed in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty override that does not call the superclass, so whatever the superclass does for this
     * hint is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives toolbar colours. A background of -1 means none was found and leaves the control bar
     * unpainted; the foreground goes to applyToolbarColors, where -1 makes it resolve colours from
     * the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor){

        if (backgroundColor != -1) {
            themeColor = backgroundColor;
            // Looked up on every call because the control bar comes from an inflated stub; a
            // missing view just skips the paint.
            LinearLayout musicControlsInclude = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsInclude != null) {
                musicControlsInclude.setBackgroundColor(themeColor);
            }
        }

        applyToolbarColors(foregroundColor);

    }

    /**
     * Builds the share text. Title "Song", album "A" and year "2001" give "Song (A, 2001)",
     * followed by " url" when the item shares its URL. Without a title only the URL is used. A
     * non-empty result is wrapped in listening_to.
     */
    private String describeItem(final AudioItem item) {

        // Starts empty so a null item, or one with neither title nor uri, yields "" and the
        // callers can substitute their own fallback.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields go inside one pair of parentheses in album, artist, year order,
                // joined by ", ". With only artist "B" and year "1999" the title "Song" becomes
                // "Song (B, 1999)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // The uri is appended only when the item reports a URL; an item without one keeps
                // just its title text.
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the raw uri is used whether or not hasUrl would report it, so
                // any non-empty uri becomes the description.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Only a non-empty description is wrapped in listening_to; "" passes through unchanged so
        // the share paths can detect it and use the theme name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Second permission step of the sound flow. Request codes 1, 2 and 3 stand for ringtone,
     * notification and alarm; the code and playlist index go into the pending fields so an
     * asynchronous answer can resume. With storage already granted the sound is set at once;
     * otherwise the system is asked, after a rationale dialog when the platform says one is due.
     */
    private void requestFileSavePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog attaches one listener to both buttons, so the default branch
                // handles the negative button and drops the pending request, as cancelling does.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter;
                                // both hold the same value unless another request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio446431.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
            }else {
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);

            }
        }else {
            // Permission already held: the code maps straight to a RingtoneManager type. Any other
            // code does nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Request code 50 is the return from the system write settings screen opened by
     * requestWriteSettingsPermission. The grant is re-read with canWriteSettings instead of
     * reading resultCode; when granted and a request is still pending, the flow moves on to the
     * storage permission step, otherwise the pending request is dropped. Every code, 50 included,
     * then reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        requestFileSavePermission(pendingRequestCode, pendingPermissionCode);
                    }
                }else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Ends the storage permission step for codes 1 to 3. The item index comes from
     * pendingPermissionCode, stored before the request, and an empty grantResults array counts as
     * denied. Unknown codes go to the superclass, and the pending fields are cleared in every case
     * so a stale index cannot be reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446431_activity_title);

        // The control bar arrives as a stub swapped for music_controls. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayButtons toggles their visibility;
        // the null checks keep an earlier lookup.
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
        // prev and next share one local, and both route to onClick, which branches on the view id.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.next);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The shuffle and repeat indicators are buttons too: clicking one cycles its mode in
        // onClick.
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must provide this view; later code also reads its
        // adapter directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip relaying
        // itself out on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 is the unresolved marker.
        if (colorScheme == -1) {
            colorScheme = ThemeHelper.getDefaultColor(this);
        }

        // Becomes true when the saved state shows the track info dialog open or an info request in
        // flight; such a restart then loads the playlist with a maximum age of 0 instead of one
        // day.
        boolean savedShowingTrackInfo = false;

        // Reads back exactly the keys written in onSaveInstanceState; a key renamed on one side
        // only falls back silently to false, 0 or null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is shown straight away, and setTrackTitle stores it again in
            // statusText.
            if (statusText != null) setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation; an AutoPlayTrack extra is handled through pendingAutoPlayTrack
        // instead.
        autoPlayPending = false;

        // With the manager idle the playlist is set up now: an expandable list is loaded by the
        // manager from the saved JSON, its result arriving through PlaylistManagerReceiver, while
        // a plain list is built at once from the four resource arrays and shown. With the manager
        // already loading or expanding, this activity just waits for its broadcast.
        if (!Audio446431_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446431_track_types,
                    R.array.Audio446431_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 hours; after a restart that was showing track info, 0 is
                // passed instead.
                long maxCacheAge = !showingTrackInfo && !savedShowingTrackInfo
                        ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxCacheAge);
            }else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446431/playlist_871500_495624_446431";
                // Built synchronously with the persisted shuffle and repeat modes, the path and
                // the class name as playlist id, the same settings expandPlaylist uses.
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio446431_track_files,
                        R.array.Audio446431_track_titles,
                        R.array.Audio446431_track_descriptions,
                        R.array.Audio446431_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.playlistId = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }else {
            // After recreation the restored flags are kept; on a fresh launch they are computed,
            // and the refresh item is offered only for expandable lists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446431_track_types,
                        R.array.Audio446431_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is deferred through progressActive when the menu has not been built yet.
            if (Audio446431_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take colours from the toolbar theme, so the controls
        // are tinted before any swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the receivers; onStop reverses each step, so every start
     * is paired with one set of registrations.
     */
    @Override
    protected void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind between bindService and onServiceConnected. The
        // START action carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's result is stored, so a failed bind leaves the flag false and onStop does
        // not unbind.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters and nulls it,
        // so a receiver is never registered twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null ) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null ) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs with whatever audioService is known now; onServiceConnected calls it again once the
        // connection delivers the service.
        bindPlayerState();
    }

    /**
     * Links the activity to AudioService once the bind completes and reconciles the two playlists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The player UI is refreshed first, then the pause blink resumes if the service is
            // paused on this playlist.
            bindPlayerState();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Playlist hand-over: an empty service list receives this one without autostart. A
            // service list that isSameAs this one replaces the local field and the adapter's list,
            // so the activity shows the service's live current index. A different service playlist
            // is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Autoplay runs once: a track from the intent wins over autoPlayPending, and both
                // markers are cleared so reconnects do not restart playback.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Called when the connection is lost rather than on unbindService; only serviceBound
            // is cleared here.
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the audio_cache.dat store, prefetches this activity's cache file,
     * then starts a CacheSyncTask that reconciles cache records against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446431_cache.dat");
            // audioCacheService is assigned before the task starts because the task reads it from
            // the activity; each connection starts a new task, and onStop cancels the current one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio446431.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            pendingInfoTask = null;
        }
    };

    /**
     * Persists scroll position and playback cursor on every pause, so refreshPlaylistView can
     * restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists react to a restart: the manager's stored status decides whether
     * the list is expanded again or reloaded from the saved file with a 24 hour age limit, and any
     * other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446431_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Tears down everything onStart set up, in the order save, cache task, services, receivers,
     * views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // A save is not started while the manager is already saving or expanding the same file.
        if (playlistExpandable && !Audio446431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, since it reads audioCacheService from the
        // activity in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Also covers a bind still pending, so a connection requested in onStart is released even
        // if it never completed.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next setTrackTitle and
        // bindPlayerState look them up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressActive, so a spinner request does not survive the stop.
        hideRefreshSpinner();
    }

    /**
     * Cancels a running track info task and drops references before the superclass tears down the
     * activity.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the per-row menu. Each entry stores its action in the group id and the row position
     * in the item id, which onContextItemSelected decodes; Menu.NONE is 0, so Menu.NONE | n equals
     * n. An invalid position produces no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(Menu.NONE | 6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.NONE | 1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(Menu.NONE | 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(Menu.NONE | 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(Menu.NONE | 4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id, with the item id as playlist index. Unknown groups and the item
     * id -1 go to the superclass; every handled group returns true even when its action did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one flow: the write settings grant first if
            // missing, then storage permission through requestFileSavePermission, with codes 1, 2
            // and 3 carried throughout.
            case Menu.NONE | 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case Menu.NONE | 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case Menu.NONE | 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares describeItem's text for the row, falling back to the theme name when that is
            // empty; a missing playlist or item shows an error toast instead.
            case Menu.NONE | 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String message = describeItem(playlistItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, colorScheme));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download then play, only for downloadable items that are not live streams. A PLAY
            // intent with the track index, playlist id, manager prefix, title and a pending intent
            // that reloads the playlist file is wrapped in a PendingIntent, which the cache
            // service receives to fire when the download finishes.
            case Menu.NONE | 11:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so two
                        // queued downloads do not resolve to one PendingIntent sharing the first
                        // one's extras.
                        final int alarmId = IdGenerator.next();
                        Playlist fPlaylist = playlist;
                        String fTitle = playlistItem.title;

                        final Intent autoPlayIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (fPlaylist != null) {
                            autoPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", fPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446431_PlaylistManager.getActionPrefix());
                        if (fTitle != null && !fTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", fTitle);
                        }
                        Intent loadPlaylistIntent = Audio446431_PlaylistManager.createLoadIntent(this,
                                "Audio446431_playlist.json");
                        autoPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        final PendingIntent onDownloadFinish = PendingIntent.getService(this, alarmId, autoPlayIntent, 0);
                        // A null PendingIntent ends the case with an error toast and no download.
                        if (onDownloadFinish == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // With the cache service bound the request goes straight to it; otherwise
                        // a DOWNLOAD intent with the same uri and autoplay intent starts the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(playlistItem.uri, false, true, onDownloadFinish);
                        }else {
                            final Intent cacheServiceIntent = new Intent(
                                    "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", playlistItem.uri);
                            cacheServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                    onDownloadFinish);
                            startService(cacheServiceIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download with the same item checks and no autoplay.
            case Menu.NONE | 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri);
                        }else {
                            final Intent cacheServiceIntent = new Intent(
                                    "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", playlistItem.uri);
                            cacheServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case Menu.NONE | 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row.
            case Menu.NONE | 14:
            case Menu.NONE | 15:
                playTrackAt(index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds, so a choice on another row is ignored.
            case Menu.NONE | 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case Menu.NONE | 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Restart: the current track seeks to 0 and its download progress is reset; any other
            // row only gets its progress reset, which needs the cache service. The list is redrawn
            // when either happened.
            case Menu.NONE | 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    }else if (audioCacheService != null){
                        audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case Menu.NONE | 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(playlistItem.uri);
                        }else {
                            final Intent cacheServiceIntent = new Intent(
                                    "com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", playlistItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;
            // Track info stores the row's item and shows the progress dialog; onPrepareDialog
            // picks pendingItem up and starts the matching fetch task.
            case Menu.NONE | 6:
                if (playlist != null) {

                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Share is pinned to the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else {
               menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because showRefreshSpinner and hideRefreshSpinner
        // expand and collapse it later; null means no spinner can be drawn.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshSpinner();
            }
        }else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)  {

        boolean handled = false;
        int id = menuItem.getItemId();

        switch (id) {
            // Refresh saves the scroll state first, then asks the manager to rebuild the list,
            // which comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Scrolls the current track to the top, or toasts when there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share prefers live service data: the now playing text, unless it is the no_track
            // placeholder, plus the current item's URL. Text "Song" and URL "u" give the
            // listening_to text for "Song" followed by " u". Without a service track the
            // playlist's current item is described, and with nothing at all the theme is named.
            case R.id.share:
                String url = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (url.length() > 0) {
                                url += " ";
                            }
                            url += audioItem.uri;
                        }
                    }
                }else if (playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem audioItem = playlist.getCurrentItem();
                    url = describeItem(audioItem);
                }
                if (url.length() == 0) {
                    url = getString(R.string
                            .listening_to, ThemeHelper.getThemeName(this,
                            colorScheme));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }
                handled = true;
                break;
            // The shuffle cases leave handled false, so the selection is also passed to the
            // superclass and its result returned.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes, so the menu
     * shows the current choice each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatModeSubMenu = repeatMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                // Any mode other than ALL_TRACKS and ONE_TRACK keeps the off entry checked.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(optionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row taps start the tapped track; negative positions, such as RecyclerView's -1 for a missing
     * position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Writes the keys onCreate reads back; the names must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read from the live view only while it is showing; otherwise no
        // scroll key is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Only calls the superclass; this activity's state is read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    // Call to set up player UI
    private void bindPlayerState() {

        // Needs the seek bar; without it nothing is updated. When the service holds this playlist
        // the bar is enabled and filled from the service, the title is replaced only if it is
        // missing or the placeholder, and the ticker starts while playing. Otherwise every control
        // goes back to the idle look.
        int duration;
        int playerTimeCurrent;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // Keeps a meaningful title, such as an error message or restored text, instead of
                // overwriting it on each rebind.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                playerTimeCurrent = audioService.getPosition();
                // -1 from the service means no position and is shown as 0:00.
                if (playerTimeCurrent != -1) {
                    seekBar.setProgress(playerTimeCurrent);
                    setCurrentTimeText(TimeFormatter.format(playerTimeCurrent));
                }else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }else {
                    setTotalTimeText("0:00");
                }
                // The ticker reposts itself each second only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old on each call. Only user drags seek, and only while
            // this playlist is the service's; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBarLocal, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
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
            updatePlayButtons(audioService.isPlaying());
        }else {
            // Idle look: disabled bar at 0, play button visible, 0:00 times, placeholder title, no
            // blink, and a redraw of the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listens for the results of SetRingtoneService; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Receive broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists that the manager finished loading or expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Receive broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // samePlaylist is taken before the field is replaced, comparing the service's list
            // with the old local one; a service without a list also counts. The manager's last
            // loaded playlist then becomes the local list with the persisted modes, is aligned
            // with the service, redrawn, saved back and, when samePlaylist holds, handed to the
            // service.
            if ("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist fPlaylist = Audio446431_PlaylistManager.getLastLoadedPlaylist();
                if (fPlaylist != null) {
                    playlist = fPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebinds the player UI for the new instance and resumes the pause blink if
                    // the service is paused on it.
                    bindPlayerState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }else if ("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded is rebuilt by expanding the resources instead.
                expandPlaylist();
            }else if ("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case but without saving, since the expand request already
                // asked the manager to save afterwards; the spinner is hidden at the end.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist fPlaylist = Audio446431_PlaylistManager.getLastLoadedPlaylist();
                if (fPlaylist != null) {
                    playlist = fPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            }else if ("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }else if ("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise. Only an expanding error stops the spinner.
                String status = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

        // Receive broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts on the control bar, ignoring them unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Receive broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist must not touch this screen.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState; valueOf throws on null or an unknown
                // name.
                String stateAsString = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // Preparing: show the new title, the pause button and a zeroed bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    // Playing: a full rebind refreshes the duration and restarts the position
                    // ticker.
                    case Playing:
                        bindPlayerState();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // Stopped: clear progress and blank the title, unless it already shows the
                    // no_track placeholder, which stays.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        resetTitleBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text; a missing extra reads as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // Empty text becomes the placeholder. Non-empty text is blanked while the service
                // is stopped, unless the current title is the placeholder.
                String text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
            }else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a broadcast without one leaves the
                // title as it is.
                String message = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Pending permission request: code 1 to 3 for the sound type and the playlist index; -1 in
     * both means none. Set when a request starts and cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * First step for the sound actions when the write settings grant is missing. Stores the
     * pending request, asks for confirmation and, on OK, opens the system screen with request code
     * 50; onActivityResult continues from there. The package URI names the app whose grant that
     * screen shows.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });

    }

    /**
     * True while the track info dialog is up; cleared by its OK button or by cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description, restored after layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The inflated dialog body, kept for onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Texts for the dialog sections; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up and saved in the
     * instance state.
     */
    AudioItem pendingItem;
    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Running fetch task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose metadata fetch failed with code -3 or -1; hasChangedHtml
     * compares against it so that stream is not fetched again. It is volatile because task
     * callbacks write it.
     */
    volatile String lastBadHtml;

    /**
     * Creates each managed dialog once per id; their contents are filled in onPrepareDialog on
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }

                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress dialog; cancelling stops the fetch and removes the dialog, so
            // the next request creates a new one and starts a new task.
            case DIALOG_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only while a task is pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog, or starts the fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        TextView textView;
        View label, line;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section has a heading, a divider line and a text view, all shown
                // or hidden together depending on whether its text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Live streams fetch metadata with MetadataTask unless their uri is the last one
                // that failed, which gets empty info at once. Files and assets use the track info
                // tasks, which report to Audio446431TrackInfoCallback.
                AudioItem item = pendingItem;
                if (item != null) {

                    final AudioItem fItem = item;
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.ResultCallback downloadCallback = new MetadataTask.ResultCallback() {

                                @Override
                                public void onResult(TrackInfo2 result) {
                                    showTrackInfo(fItem, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 mark the stream as failing so the next
                                    // request skips the fetch; any error still opens the dialog
                                    // with title and description only.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(fItem, null);
                                }
                            };
                            MetadataTask task = new MetadataTask(downloadCallback);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;
                    final TrackInfoCallback fCallback = new Audio446431TrackInfoCallback(this, item);

                    // Assets are opened by file descriptor, prefixed with the playlist folder when
                    // one is set: folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(fCallback);
                        pendingTask = task;

                        try {
                            String fileName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null
                                    && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { fileDescriptor });
                        } catch (IOException e) {
                            // A missing asset clears the request and removes the progress dialog
                            // through a post, so the removal runs after onPrepareDialog returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }

                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(fCallback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }

                }else if (handler != null) {
                    // No item to fetch: the progress dialog is dismissed the same posted way.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ends a fetch. The pending fields are cleared at once on the calling thread, then the dialog
     * work is posted to the UI thread: the progress dialog goes, the info fields are filled and
     * the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String text;
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // A result other than null or the TrackInfo2.empty() instance, compared by
                    // reference, gives full stream data. Item "Radio" with song "Tune" yields
                    // "Radio", a blank line, then "Tune"; an empty song title leaves just "Radio".
                    // The section below lists online state, listeners, peak, maximum and bitrate.
                    if (result != null && result != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        text = result.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + result.getSongTitle()
                                : item.title;
                        trackInfoTitle = text;
                        text = getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }else {
                        // Without data the dialog shows only the item title and description.
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so earlier values do not appear in the
                    // reused dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml: after a failure on "x", "x" gives
     * false and "y" gives true; null always gives false.
     */
    private boolean hasChangedHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses one Toast and changes its text, so a quick series of mode toggles updates the visible
     * message; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is requested and the
     * service holds this playlist, play otherwise. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(final boolean playing) {

        boolean playingPlaylist = false;
        if (playing && isPlaylistPlaying()) {
            playingPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            }else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Shows the current playlist: the adapter is created on the first call and later only given
     * the new list. The scroll position stored by savePlaylistState is restored, then a pending
     * autoplay runs when the service is connected.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter
                    = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio446431);
            recyclerView.setAdapter(playlistAdapter);
        }else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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

            // Autoplay starts only if the service is stopped, or paused on another playlist, so a
            // paused track of this list is not restarted. pendingAutoPlayTrack is cleared even
            // when skipped; with nothing pending the method returns early.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores scroll position, playback state name and current index in this activity's
     * preferences.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, as in an empty list, so 0 is saved instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }

            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service, then sends PLAY with the current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service holds this playlist, previous and next go to it; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The indicator toggles between sequential and shuffle, with a toast naming the new
            // mode.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its toast.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String buildEventName() {
        String eventName = "";
        eventName += "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Moves the playlist cursor first, then plays the adapter's item at that index.
     */
    private void playTrackAt(final int itemIndex) {

        final int index = itemIndex;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index) : null;

        // Nothing starts without an adapter item or a service, though the cursor change still
        // stands.
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;

            // If the bind has not finished, the PLAY intent is also used to bind and
            // onServiceConnected refreshes the UI; otherwise it is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }else {
                bindPlayerState();
            }
        }
    }

    /**
     * Names the three RingtoneManager types for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Checks each precondition in turn: external storage mounted, playlist present, valid index,
     * not a live stream, and telephony for ringtones, toasting the first failure. Otherwise
     * SetRingtoneService receives the item, folder and type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    }else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A playlist built from the
     * same path, modes and id is stored as the manager's last loaded playlist first; the EXPAND
     * action then carries the four array ids, the target file and a request to save afterwards.
     * PLAYLIST_EXPANDED or ERROR ends the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent
                = new Intent("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446431_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446431/playlist_871500_495624_446431";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio446431_PlaylistManager.setLastLoadedPlaylist(expander.build());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446431_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446431_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446431_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446431_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446431_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it for SHUFFLE, and to the
     * service's playlist, which is reshuffled only if its order differs from the local one, so a
     * shared instance shuffled above is not shuffled twice. The mode is persisted under
     * PLAYLIST_MODE and a non-empty toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reads the persisted shuffle mode, SEQUENTIAL when unset. valueOf returns a constant or
     * throws, so the playlist, service and default fallbacks apply only when the preferences are
     * unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, persists
     * it under REPEAT_MODE and toasts when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Named preferences for the modes, separate from the per-activity preferences that hold the
     * list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to read the saved JSON no older than maxCacheAge ms; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxCacheAge) {
        final Intent intent
                = new Intent("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.action.LOAD", null, this,
                Audio446431_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446431_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * The SAVE intent only names the file, so the list is passed to the manager through
     * setLastLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        final Intent intent
                = new Intent("com.belvito.ostcintasucimp3.Audio446431.PlaylistManager.action.SAVE", null, this,
                Audio446431_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446431_playlist.json");
        Audio446431_PlaylistManager.setLastLoadedPlaylist(playlist);
        startService(intent);
    }

    // Keeps the current playback position of a freshly loaded playlist in line with the service
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Without a service or list nothing happens, and a service without a playlist just
        // receives the loaded one. Otherwise, after Playlist.prepare, a service list that neither
        // matches nor isSameAs the loaded one stays untouched; a related one has its cursor
        // carried over, then the loaded list takes the service's playback state and replaces the
        // service's list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The loaded list may hold another item at the service's cursor. In that
                    // case find the playing item in the loaded list, first by identity and then by
                    // URL. An index of -1 leaves the loaded playlist's own current index as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }else {
                            index = -1;
                        }
                    }
                    // The service at index 3 on item X, with X at index 5 in the loaded list,
                    // moves the loaded cursor to 5.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the
     * service's cache path; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Seek bar ticker. Each run copies the service position and time, then reposts itself after
     * 1000 ms while the service plays, so it stops on its own after pause or stop. A -1 position
     * reaches setProgress, which clamps it to 0, and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int timeCurrent = audioService.getPosition();
                String timeString;
                if (timeCurrent != -1) {
                    seekBar.setProgress(timeCurrent);
                    timeString = TimeFormatter.format(timeCurrent);
                }else {
                    seekBar.setProgress(timeCurrent);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 writing system settings needs a grant checked by Settings.System.canWrite; on
     * earlier versions this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }else {
            return true;
        }
    }

    /**
     * With the refresh item present the action view is expanded now; without it progressActive
     * stays true so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        progressActive = true;
        if (refreshMenuItem != null) {
            progressActive = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if present and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Lazy lookup that does nothing when the layout lacks the view.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Zeroes the bar and the time text; the bar is looked up again if onStop dropped it.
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
     * Core gate for this screen: true when the service holds a playlist that isSameAs this one,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even when the view is missing, so later placeholder checks see the
     * latest text.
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
     * -1 resolves the foreground from the toolbar theme's primary colour; if the theme attribute
     * is missing, accentColor keeps its previous value. tintColor is the theme's secondary colour
     * with accentColor as the fallback argument. Controls and time texts get the accent, the two
     * mode indicators the tint.
     */
    private void applyToolbarColors(int foregroundColor) {

        if (foregroundColor == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, resourceId));
                accentColor = foregroundColor;
            }
        }else {
            accentColor = foregroundColor;
        }

        tintColor = accentColor;
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, resourceId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * serviceBinding is set when a bind is requested and cleared only in onStop; serviceBound is
     * set by the connection callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Sequential shows the plain shuffle icon in the tint colour; shuffle keeps the icon and uses
     * the accent colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);

    }

    /**
     * OFF uses the plain icon with the tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both with the accent. The colorPrimary filter set for ALL_TRACKS is replaced by
     * the accent filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        int color;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OK and Cancel share one listener, which must check for BUTTON_POSITIVE; back or an outside
     * touch reaches the cancel listener.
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
     * Starts the blinker that flips the current time view while paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden mid-blink; nothing
     * happens before the time view exists.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with what the
     * player is doing. activity must be assigned before execute, since doInBackground reads the
     * playlist and both services from it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio446431 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean cacheChanged = false;

            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // cancelAutoPlay holds the auto download setting; when set, queued items are
                // downloaded during this pass.
                boolean cancelAutoPlay = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    // When the service holds this playlist its current item marks the row to
                    // update; otherwise the empty item matches no row.
                    boolean playing
                            = currentPlaylist.isSameAs(player.getPlaylist());
                    AudioItem item = playing
                            ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUrl = audioItem.uri;
                        boolean currentItem = audioItem.isSameAs(item);
                        if (activity.audioCacheService.isLoaded(fromUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                            // Saved entries lose their saved flag when caching is off or the file
                            // is gone; downloaded but unsaved entries become saved when the file
                            // exists and otherwise go back to NONE.
                            if (cacheItem.saved) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setSaved(fromUrl, false);
                                    cacheChanged = true;
                                }
                            }else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(fromUrl, true);
                                }else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            // cacheState comes from the record fetched above. PLAYING or STREAMING
                            // on a row that is not the current one is reset to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (cancelAutoPlay && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playing || !currentItem)) {
                                activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current row takes the player's live state: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a player that is neither leaves it as
                        // it is.
                        if (playing && currentItem) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUrl,
                                            CacheItem.CacheState.STREAMING);
                                }else {
                                    activity.audioCacheService.setStatus(fromUrl,
                                            CacheItem.CacheState.PLAYING);
                                }
                            }else {
                                if (!player.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(fromUrl,
                                        CacheItem.CacheState.PAUSED);
                            }
                            cacheChanged = true;
                        }
                    }
                }else {
                    // Without a player only the saved and downloaded reconciliation runs.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUrl = item.uri;
                        if (activity.audioCacheService.isLoaded(fromUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                            if (cacheItem.saved) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(fromUrl, false);
                            }else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(fromUrl, true);
                                }else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            // Tells onPostExecute whether any record changed.
            return new Boolean(cacheChanged);
        }

        /**
         * On the UI thread, redraws the list only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean cacheChanged = (Boolean) resultObject;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
