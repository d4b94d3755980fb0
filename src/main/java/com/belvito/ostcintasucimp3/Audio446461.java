/*
 * Shows a playlist of audio tracks in a RecyclerView above a strip of music controls, and plays
 * them through a bound AudioService while a bound AudioCacheService tracks downloaded copies. The
 * playlist is either built at once from resource arrays or fetched through
 * Audio446461_PlaylistManager. The manager hands back its result in a static slot and announces it
 * with a local broadcast, and PlaylistManagerReceiver then merges it with the service's playlist
 * through applyLoadedPlaylist. Local broadcasts from the audio service drive the seek bar, times,
 * title and play/pause buttons, and progressUpdater polls the position once a second while
 * playing. onStart binds both services and registers three receivers, and onStop unbinds,
 * unregisters and saves. Context menu actions set a track as a system sound after permission
 * steps, share it, show its info in a dialog, or manage its cached download.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row and context-menu
 * listener for PlaylistAdapter. refreshAdapter passes this to the adapter for all three roles.
 */
public class Audio446461
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of the activity. isParentReachable asks it whether a parent screen
     * can be reached, passing the style name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Key to get from preference key and PlaylistManager.
     */
    private static final String PLAYLIST_ID = "Audio446461";
    /**
     * Filename in app private files folder for saved playlist.
     */
    private static final String PLAYLIST_FILENAME = PLAYLIST_ID + "_playlist.json";
    /**
     * Name of the playlist cache file.
     */
    private static final String CACHE_ASSET_FILENAME = PLAYLIST_ID + "_cache.dat";
    /**
     * Preference file holding the shuffle and repeat modes.
     */
    private final static String PREF_VIEW_STATE = "com.belvito.ostcintasucimp3.AudioActivity";
    /**
     * Track resource arrays.
     */
    private final static int TRACK_FILES_RESOURCE = R.array.Audio446461_track_files;
    /**
     * All four array ids always travel together: to the resource expander in onCreate and in the
     * EXPAND intent in expandPlaylist. Playlist.isExpandable reads only the types and files arrays
     * to decide which of the two paths is taken.
     */
    private final static int TRACK_TITLES_RESOURCE = R.array.Audio446461_track_titles;
    private final static int TRACK_DESCRIPTIONS_RESOURCE = R.array.Audio446461_track_descriptions;
    private final static int TRACK_TYPES_RESOURCE = R.array.Audio446461_track_types;

    /**
     * The values 1 to 3 serve as the storage permission request code, are stored in
     * permissionRequestCode, and are switched on in requestWriteStoragePermission and
     * onRequestPermissionsResult to pick the RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it before
     * resuming the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog. ACTIVITY_GETTING_TRACK_INFO is the progress dialog, and
     * its onPrepareDialog starts the lookup. ACTIVITY_TRACK_INFO then shows the gathered text.
     */
    private static final int ACTIVITY_TRACK_INFO = 2;
    private static final int ACTIVITY_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    /**
     * Context menu items use one of these as the group id and the row position as the item id.
     * onContextItemSelected therefore switches on getGroupId and reads the track index from
     * getItemId. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm
     * and share groups.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CONTEXT_MENU_BUFFER_ID = 12;
    private static final int CONTEXT_MENU_ABORT_DOWNLOAD_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_RESUME_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_REWIND_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ID = 19;

    /**
     * Toolbar swatch color, used as background of the music controls
     */
    private int toolbarColor;
    /**
     * String contents of the track title view
     */
    private String statusText;
    /**
     * Remembered connection to controlling service
     */
    private AudioService audioService;
    /**
     * Receiver to get messages from the controlling service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBinding is set before bindService in onStart, and cacheServiceBound is set when
     * the connection arrives. onStop unbinds when either flag is set, so a bind still in flight is
     * released too.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is created each time the cache service connects. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Remembered by onPrepareDialog for updating if needed
     */
    private View trackInfoView;
    /**
     * Track info page vertical scroll position.
     */
    int trackInfoScrollY;
    /**
     * Current track info text
     */
    String trackInfoTitle;
    /**
     * These fields are kept as fields and written to the saved state so that onPrepareDialog can
     * refill the info dialog after the activity is recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being retrieved.
     */
    AudioItem pendingItem;
    /**
     * Task retrieving the track info asynchronously.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewMetadata compares stream uris against this value, and onPrepareDialog uses it to skip
     * the metadata fetch for a matching live stream. It is saved under LastBad7Html and restored
     * in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. In that
     * case the playlist goes through the manager, is saved in onStop and is reloaded or
     * re-expanded in onRestart. It is also kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * If set, when service starts play the first track. Does not apply if autoPlayTrack is set.
     */
    private boolean autoPlayFirst;
    /**
     * Set if configuration is changing. See onRetainCustomNonConfigurationInstance.
     */
    private boolean configChanging;
    /**
     * Set in onCreate before any playlist is shown. playTrackAt, updatePlayerControls and the
     * receivers read its adapter directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. While it is null, startRefreshSpinner records the request in refreshSpinnerShown
     * instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress must be started once the menu item is available.
     */
    private boolean refreshSpinnerShown;
    /**
     * If the refresh action is shown in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * If showing track info. Is set false onCancel.
     */
    boolean trackInfoShowing;
    /**
     * Internal primary playlist
     */
    private Playlist playlist;
    private AudioCacheController cacheStateListener;
    /**
     * Looked up again on each updatePlayerControls call and nulled in onStop, so the view is never
     * held across a stop.
     */
    private SeekBar seekBar;
    /**
     * Current time view, blinked while paused
     */
    private TextView blinkingTextView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no theme has been picked yet. onCreate replaces it with ThemeHelper's default, and
     * the share actions use it to name the theme in their fallback text.
     */
    int themeIndex = -1;
    /**
     * -1 in both fields means no sound-setting permission flow is running. Both request methods
     * set them, and every way a flow ends resets them: cancel, denial or completion.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so each new message is set on the
     * same Toast object.
     */
    private Toast toast = null;
    /**
     * Color of the controls and of active indicators
     */
    private int activeColor = -536870913;
    /**
     * Color of inactive indicators
     */
    private int inactiveColor = -536870913;
    /**
     * If service is bound.
     */
    private boolean serviceBound = false;
    /**
     * If service is binding. Prevents repeated binds.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches. Each one gates both the context menu entry and the action taken when that
     * entry is chosen. shareActionEnabled governs the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each Blinker tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main looper. Track info callbacks use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last display rotation.
     */
    private int displayRotation = -1;
    /**
     * If set, when service starts it will start this track. Overrides autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for monitoring AudioService
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the running service. audioService may still be
            // null after this, so every use below checks for it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // Restarts the paused-state blink, which the activity could not drive while it was
            // unbound.
            if (null != audioService && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            // Reconciles the two playlists. If the service has a non-empty playlist that is the
            // same as the activity's, the activity and adapter adopt the service's object, so both
            // share one current index and state. A different non-empty service list is left
            // untouched. An empty or missing one is replaced with the activity's list.
            if (null != playlist && null != audioService) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && 0 != servicePlaylist.size()) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class resets
                        // startIndex to 0, and most also clear auto-start. Playback starts only
                        // through an explicit play request such as playTrackAt below.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack takes precedence over autoPlayFirst, and both are cleared after
                // one use, so a later reconnection does not restart playback. For example, a
                // launch with AutoPlayTrack=3 plays index 3 on the first connection only. If the
                // playlist is still null here, refreshAdapter does the auto-play later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences, not from the
            // service.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is selected and the cache asset prefetched before the sync task
            // starts, so the task reads the cache the service has just been pointed at.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile(CACHE_ASSET_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The activity must be set before execute, because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask.activity = Audio446461.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheStateListener = null;
        }
    };

    /**
     * Controller for blinking the current time
     */
    private Blinker statusBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick toggles the current-time view between visible and invisible.
            // stopStatusBlink stops the ticks and forces the view visible again.
            if (null != blinkingTextView) {
                blinkingTextView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The service is read once into a local so that every call in this tick uses the same
            // reference, even if onDestroy clears the field.
            final AudioService svc = audioService;
            if (null != svc && null != seekBar) {
                final int position = svc.getPosition();
                // -1 means the service has no position. The bar still receives -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (-1 != position) {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The runnable reposts itself every 1000 ms only while the service is playing. A
                // pause or stop ends the loop, and updatePlayerControls starts it again.
                if (svc.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Formats the share text as title (album, artist, year), followed by the URL if the item has one.
     *
     * @param audioItem to format
     * @return formatted text string
     */
    private String getNowPlayingText(final AudioItem audioItem)
    {
        // do/while(false) lets each early exit break out and still reach the wrapping step at the
        // end. Example: title "Song", no album, artist "Band", year "1999", an item with a URL U.
        // The result is "Song (Band, 1999) U", then passed through listening_to.
        String nowPlayingText = "";
        do {
            if (null == audioItem) break;
            // Without a title, the text is the uri when one exists and empty otherwise. Album,
            // artist and year are then ignored.
            if (null == audioItem.title || 0 == audioItem.title.length()) {
                if (null != audioItem.uri && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
                break;
            }
            final String title1 = audioItem.title;
            final String album1 = audioItem.album;
            final String artist1 = audioItem.artist;
            final String year1 = audioItem.year;
            boolean hasAlbum = (null != album1 && album1.length() > 0);
            boolean hasArtist = (null != artist1 && artist1.length() > 0);
            boolean hasYear = (null != year1 && year1.length() > 0);
            nowPlayingText = title1;
            // The non-empty parts go inside the parentheses in the order album, artist, year,
            // joined by ", ". For example, only a year of 2001 gives "Title (2001)", and nothing
            // at all leaves just "Title".
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album1;
                    if (hasArtist) {
                        nowPlayingText += ", ";
                        nowPlayingText += artist1;
                    }
                    if (hasYear) {
                        nowPlayingText += ", ";
                        nowPlayingText += year1;
                    }
                } else if (hasArtist) {
                    nowPlayingText += artist1;
                    if (hasYear) {
                        nowPlayingText += ", ";
                        nowPlayingText += year1;
                    }
                } else if (hasYear) {
                    nowPlayingText += year1;
                }
                nowPlayingText += ")";
            }
            // A URL-bearing item gets its uri appended after a space. With an empty text, the uri
            // stands alone.
            if (audioItem.hasUrl()) {
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += audioItem.uri;
            }
        } while (false);
        // The result is wrapped in the listening_to string only when the inner text is not empty.
        if (nowPlayingText.length() > 0) nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return (nowPlayingText);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE permission on Android 6+, or sets the sound if already granted.
     *
     * @param requestCode to send to onRequestPermissionsResult.
     * @param trackIndex  selected track
     */
    private void requestWriteStoragePermission(final int requestCode, final int trackIndex)
    {
        // Both values are stored first because the rationale dialog's callbacks,
        // onRequestPermissionsResult and onActivityResult all read them back later.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // When the permission is already granted, the sound is set at once and the pending state
        // is cleared below. Otherwise the method returns, and the permission callback finishes the
        // job.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Rationale path: the system prompt is requested only after the user presses OK.
            // Cancel, any other button, or dismissing the dialog abandons the flow by resetting
            // both fields to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio446461.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Maps the request code to a RingtoneManager type. An unrecognised code sets nothing but
        // still clears the pending state.
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_STORAGE_FOR_ALARM:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts the process of loading playlist from local storage.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        // Asks the playlist manager service to load the saved JSON playlist. The answer arrives
        // later at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass
        // 24 hours, or 0 from onCreate when a track info dialog is being restored.
        final Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.LOAD", null, this, Audio446461_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields from stream metadata.
     *
     * @param item     the stream
     * @param metadata stream metadata or null
     */
    private void setStreamTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        String shoutcastText;
        // The metadata is compared by reference against the shared TrackInfo2.empty() value.
        // showTrackInfo receives that value when the fetch is skipped, so it falls into the
        // plain-title branch.
        if (null != metadata && metadata != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song, the title becomes the item title, a blank line, then
            // the song title. For example, "Radio" and "Tune" give "Radio", an empty line, "Tune",
            // using the platform line separator.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString((0 != metadata.status) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year, so these are blanked. onPrepareDialog then hides
        // their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream.
     *
     * @param item     the stream
     * @param metadata stream metadata or null
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        // Clearing the task and item marks the lookup as finished. The progress dialog's cancel
        // listener and onSaveInstanceState then no longer see it.
        pendingTask = null;
        pendingItem = null;
        if (null != handler) {
            // Posted through the handler, so the dialog swap runs on the main looper whichever
            // thread calls this.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog is used rather than a dismiss, so the progress dialog is
                    // dropped from the managed set. A later lookup then builds a fresh one.
                    removeDialog(ACTIVITY_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    // New info always opens scrolled to the top. Only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(ACTIVITY_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Updates display of shuffle indicator.
     *
     * @param shuffleMode the Playlist.ShuffleMode value to display
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final Resources resources = getResources();
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            // SHUFFLE only changes the tint and keeps whatever image is set. The other cases also
            // reset the image to the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Actually sets shuffle mode
     *
     * @param shuffleMode shuffle mode to set
     * @param message     optional message to display or null
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // The mode is written to the activity's playlist, to the service's playlist and to the
        // PLAYLIST_MODE preference. getShuffleMode reads the preference back, so the stored value
        // is what the toggle and menus use.
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (null != audioService) currentPlaylist = audioService.getPlaylist();
        if (null != currentPlaylist) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's list has just been shuffled above. A service list that matches it
                // is not shuffled again; only a different list is shuffled on its own.
                if (null == playlist || !currentPlaylist.matches(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates display of repeat indicator.
     *
     * @param repeatMode the Playlist.RepeatMode value to display
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final Resources resources = getResources();
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            // ONE_TRACK is the only mode with its own icon. OFF and ALL_TRACKS share the plain
            // repeat icon and are told apart by the inactive or active tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Actually sets repeat mode
     *
     * @param repeatMode repeat mode to set
     * @param message    optional message to display or null
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // Unlike shuffle, repeat is pushed to the service through its own setter and set on the
        // activity's playlist. The REPEAT_MODE preference is what the indicator cycle and the
        // options menu read back.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows OK-Cancel confirmation
     *
     * @param text           to display
     * @param listener       for response
     * @param cancelListener for cancellation
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and callers tell them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing the dialog without a button goes to
        // cancelListener instead.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates Play/Pause buttons
     *
     * @param pause If true, Pause is shown; otherwise Play is shown.
     */
    private void updatePlayButtons(final boolean pause)
    {
        // Pause shows only when it is requested and the service holds this activity's playlist. A
        // service busy with another list never shows Pause here. Exactly one of the two buttons is
        // visible after this call.
        boolean playingCurrent = (pause && isPlayingCurrentPlaylist());
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) playButton.setVisibility((playingCurrent) ? View.GONE : View.VISIBLE);
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) pauseButton.setVisibility((playingCurrent) ? View.VISIBLE : View.GONE);
    }

    /**
     * @return true if the cached file exists
     */
    private boolean cachedFileExists(final String fileName)
    {
        // False without a cache service or for a null or empty name. Otherwise it checks whether
        // the on-disk path the service maps the name to exists.
        return (null != audioCacheService && null != fileName && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists());
    }

    /**
     * @return true if the URL is not the last one that gave bad metadata
     */
    private boolean isNewMetadata(final String url)
    {
        // A null url never counts as new.
        return (null != url && !url.equals(lastBadHtml));
    }

    private static String formatTime(final int milliseconds)
    {
        // Callers pass service positions and durations in milliseconds.
        return (TimeFormatter.format(milliseconds));
    }

    /**
     * Asks user to grant WRITE_SETTINGS permission for ringtone/notification/alarm option.
     *
     * @param requestCode to send to onRequestPermissionsResult.
     * @param trackIndex  selected track
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // The confirmation is always shown first. OK opens the system write-settings screen for
        // this package. Its outcome returns to onActivityResult with REQUEST_WRITE_SETTINGS, which
        // continues with the storage step using the stored code and track.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        Audio446461.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track if it is the same playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void applyLoadedPlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if (null != audioService && null != newPlaylist) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service list with the new one. A match needs no index transfer. A
                // non-matching list that is also not the same playlist stays in the service
                // untouched, and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 4 playing item A. If the new list has A at
                    // 4, the index stays 4. If A moved to 2, indexOf finds 2. If only A's uri
                    // survives, indexOfUri finds its row.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while the new playlist holds the item the
                    // service is playing there. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URL. If it is not found the index
                    // becomes -1.
                    if (-1 == index || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a playlist, on
                // both the matching and the carried-over paths.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new list is also handed over when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(final String message)
    {
        // A null or empty message shows nothing. The single cached Toast otherwise gets the new
        // text and is shown again.
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies colors
     *
     * @param color the color to use, or -1 for the toolbar theme's primary color
     */
    private void applyThemeColors(int color)
    {
        // -1 means take the toolbar theme's primary color. If no toolbar theme resolves,
        // activeColor keeps its previous value.
        if (-1 == color) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != themeId) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        // The inactive color is derived from the theme's colors relative to activeColor, and falls
        // back to activeColor itself when no theme resolves.
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != themeId) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeId), activeColor);
        }
        // Any control missing from the inflated layout is skipped.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (null != playImage) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (null != pauseImage) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) trackTitle.setTextColor(activeColor);
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (null != trackTime) trackTime.setTextColor(activeColor);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (null != prevImage) prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (null != nextImage) nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator later retint them per mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleImage) shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatImage) repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView trackTotalTime = (TextView) findViewById(R.id.time_total);
        if (null != trackTotalTime) trackTotalTime.setTextColor(activeColor);
    }

    /**
     * Starts SetRingtoneService for the selected track.
     *
     * @param trackIndex Selected track index being requested to set
     * @param soundType  RingtoneManager type
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int soundType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a phone radio. The first failure shows a long toast naming the
        // problem and stops.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            do {
                final Playlist selectedPlaylist = playlist;
                if (null == selectedPlaylist) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                final AudioItem audioItem = (selectedPlaylist.isValidIndex(trackIndex)) ? selectedPlaylist.getItem(trackIndex) : null;
                if (null == audioItem) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    break;
                }
                final boolean hasPhoneService = hasPhoneService();
                if (!hasPhoneService && RingtoneManager.TYPE_RINGTONE == soundType) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    break;
                }
                // The actual work goes to SetRingtoneService, with the item, the playlist folder
                // and the sound type. SetRingtoneReceiver is registered for the service's
                // RINGTONE_SET and ERROR broadcasts.
                final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", selectedPlaylist.folder);
                serviceIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(serviceIntent);
            } while (false);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates total time string
     *
     * @param totalTime to display
     */
    private void setTotalTime(final String totalTime)
    {
        // The view is looked up on first use and cached. If the layout has no time_total view, the
        // text is dropped.
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) totalTimeView.setText(totalTime);
    }

    /**
     * Starts playing the given track through the service.
     *
     * @param trackIndex index in the playlist
     */
    private void playTrackAt(final int trackIndex)
    {
        // The playlist's cursor moves even when nothing is played, for example when the adapter
        // has no item at that position or the service is not bound yet.
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter item at trackIndex and a bound service.
        if (((null != adapter) ? (AudioItem) adapter.getItem(trackIndex) : null) != null && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The request is sent as a start command carrying TRACK_INDEX, so the service keeps
            // running on its own, apart from the binding.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlayerControls refill the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not bound, the same intent is used to bind. updatePlayerControls
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    /**
     * Updates current track time string
     *
     * @param currentTime to display
     */
    private void setCurrentTime(final String currentTime)
    {
        // Cached on first lookup. This is the same view the status Blinker toggles.
        if (null == blinkingTextView) {
            blinkingTextView = (TextView) findViewById(R.id.time_current);
        }
        if (null != blinkingTextView) blinkingTextView.setText(currentTime);
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * @param soundType either notification, alarm or ringtone type
     * @return string name for that sound type. Throws IllegalArgumentException if invalid value.
     */
    private String getRingtoneTypeName(final int soundType)
    {
        int stringResource = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + soundType));
        }
        return (getString(stringResource));
    }

    /**
     * Updates currently playing status message
     *
     * @param title message to display. Can be empty to erase if playing.
     */
    private void setTrackTitle(final String title)
    {
        // statusText is stored even when no view exists. onSaveInstanceState and the comparisons
        // with the no_track string rely on it.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) trackTitleView.setText(title);
    }

    /**
     * Restarts the expansion process
     */
    private void expandPlaylist()
    {
        // A playlist built from the asset path and the stored modes is placed in the manager's
        // static slot before the EXPAND intent is sent. The array ids and the save-after-expanding
        // flag travel in the intent. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops the
        // spinner started at the end.
        final Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446461_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446461/playlist_871500_495624_446461";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio446461_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RESOURCE);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RESOURCE);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RESOURCE);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RESOURCE);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the playlist in the list, restores the scroll position and handles pending auto-play.
     */
    private void refreshAdapter()
    {
        // Does nothing before onCreate has set up the RecyclerView.
        if (null == recyclerView) {
            return;
        }
        // The first call creates the adapter with this activity as listener in all three roles.
        // Later calls only swap in the current playlist.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446461));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from the activity's own preferences, which savePlaylistState
        // writes under listIndex, not from the shared mode file. The default is row 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            final int index = preferences.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play waits for both a playlist and a service. If either is missing, the flags stay
        // set for onServiceConnected.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. Examples: stopped gives play; paused on this
                // list gives no play; playing anything gives no play.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request there is nothing to do.
                if (!autoPlayFirst) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preference file shared by every instance of the activity. It holds the shuffle
        // and repeat modes, apart from getPreferences, which holds the list position.
        return (getSharedPreferences(PREF_VIEW_STATE, Context.MODE_PRIVATE));
    }

    /**
     * Gets view state for indicators in Options menu.
     *
     * @return stored repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // valueOf never returns null and throws IllegalArgumentException for an unknown stored
        // name. With preferences present, mode is therefore set, and the playlist and service
        // fallbacks apply only when getPrefs returns null.
        final SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode = null;
        if (null != preferences) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null == mode) {
            if (null != playlist) return (playlist.repeatMode);
            if (null != audioService) return (audioService.getRepeatMode());
            mode = Playlist.RepeatMode.OFF;
        }
        return (mode);
    }

    /**
     * Reads preferences for the shuffle mode.
     *
     * @return ShuffleMode to use
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same rule as getRepeatMode: the stored PLAYLIST_MODE name is used, SEQUENTIAL is the
        // default, and an unknown name makes valueOf throw.
        final SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (null != preferences) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == mode) {
            if (null != playlist) return (playlist.shuffleMode);
            if (null != audioService) return (audioService.getShuffleMode());
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (mode);
    }

    /**
     * Stores current playlist view position and state.
     */
    private void savePlaylistState()
    {
        // Skipped until onCreate has created the layout manager.
        if (null == layoutManager) return;
        // -1 means no row is fully visible, for example an empty list or a row taller than the
        // screen. It is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (-1 == index) {
            index = 0;
        }
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putInt("listIndex", index);
                if (null != playlist) {
                    // The playback state name and current index are stored alongside the scroll
                    // position when a playlist exists.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * @return true if shown, playing or prepared player is the current playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds the same playlist as the activity, in any playback state
        // including stopped.
        return (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True if has WRITE_SETTINGS permission
     */
    private boolean canWriteSettings()
    {
        // Below API 23 this permission is granted at install time, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return (true);
    }

    /**
     * Returns true if device has a telephone radio, which supports ringtones.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE rules a phone
        // out.
        return (null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    /**
     * Starts indeterminate progress on the refresh action if menu item is available
     */
    private void startRefreshSpinner()
    {
        // Expanding the refresh item's action view shows the progress. Without the menu item, the
        // request is remembered and replayed by onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerShown = false;
        } else {
            // remember to do it in onCreateOptionsMenu
            refreshSpinnerShown = true;
        }
    }

    /**
     * Stops indeterminate progress on the refresh action
     */
    private void stopRefreshSpinner()
    {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Any deferred spinner request is dropped too, so a later onCreateOptionsMenu does not
        // start it.
        refreshSpinnerShown = false;
    }

    /**
     * Updates seek bar, times, title and play buttons from the service.
     */
    private void updatePlayerControls()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null == seekBar) return;
        // The controls are live only while the service holds this activity's playlist. Otherwise
        // the lower block resets them: bar disabled, 0:00 times, no_track title, blinking stopped.
        if (null != audioService && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, so its progress values are the same
                // millisecond positions passed to TimeFormatter.
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is taken only when no title view is cached, no
                // text is stored, or the shown text is no_track. A restored status or error
                // message is not overwritten.
                if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                String currentTimeString;
                if (-1 != position) {
                    seekBar.setProgress(position);
                    currentTimeString = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTime(currentTimeString);
                final int duration = audioService.getDuration();
                setTotalTime((-1 != duration) ? TimeFormatter.format(duration) : "0:00");
                // Starts the once-a-second progressUpdater loop while playing.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // A listener is attached on every call. A user drag seeks the service only if it still
            // holds this playlist at that moment, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    if (fromUser && null != audioService) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopStatusBlink();
        // The rows are rebound after the reset.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) adapter.notifyDataSetChanged();
    }

    /**
     * Saves current playlist through the playlist manager.
     */
    private void savePlaylist()
    {
        // The playlist goes through the manager's static slot, and the intent carries only the
        // filename. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
        final Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.action.SAVE", null, this, Audio446461_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio446461_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the current time
     */
    private void startStatusBlink()
    {
        if (null != statusBlinker) {
            statusBlinker.start();
        }
    }

    /**
     * Stops blinking and shows the current time
     */
    private void stopStatusBlink()
    {
        // Needs the time view to exist. Otherwise the blinker is left as it is.
        if (null != statusBlinker && null != blinkingTextView) {
            statusBlinker.stop();
            blinkingTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the stored shuffle and repeat modes.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions are ignored, such as RecyclerView's -1 for a row no longer in the
        // adapter.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Each entry uses the action's group id and the row position as item id. Track info needs
        // an actual item. The other four entries depend on their feature flags, and ringtone also
        // requires a phone radio.
        if (null != playlist && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio446461_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        final Resources resources = getResources();
        // Parent activity class names come from the activity_000_classes string array.
        String[] parentNames = resources.getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    /**
     * Called with the result from requestWriteSettingsPermission.
     *
     * @param requestCode to match the request
     * @param resultCode  flag
     * @param data        result data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Returning from the system write-settings screen. If the permission is now granted and a
        // request is still pending, the flow continues with the storage permission step. Otherwise
        // it is abandoned. super runs for every request code.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (null == view) return;
        final int id = view.getId();
        // Play hands the activity's playlist to the service and starts at its current index, or 0
        // without a playlist. Nothing happens before the service is bound.
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and Next go to the service only when it holds this playlist. Otherwise only the
            // activity's playlist cursor moves and the rows redraw; no audio starts. With no
            // playlist at all, a toast explains.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (null != playlist) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (null != playlist) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored preference, not the playlist field, and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new mode.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row position. -1 marks an item that onCreateItemContextMenu did not
        // build, and it is passed to super.
        final int rowid = item.getItemId();
        if (-1 == rowid) {
            return (super.onContextItemSelected(item));
        }
        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog. onPrepareDialog for
            // ACTIVITY_GETTING_TRACK_INFO starts the actual lookup task.
            case CONTEXT_MENU_TRACK_INFO_ID: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(rowid);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(ACTIVITY_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_RINGTONE_ID: {
                if (ringtoneEnabled) {
                    // Three-step flow: WRITE_SETTINGS through the system screen when missing (API
                    // 23 and up only), then WRITE_EXTERNAL_STORAGE, then SetRingtoneService. For
                    // example, with settings allowed but storage not, the storage prompt appears
                    // and onRequestPermissionsResult finishes the job.
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(REQUEST_STORAGE_FOR_RINGTONE, rowid);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_RINGTONE, rowid);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_ID: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(REQUEST_STORAGE_FOR_NOTIFICATION, rowid);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_NOTIFICATION, rowid);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_ID: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(REQUEST_STORAGE_FOR_ALARM, rowid);
                    } else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_FOR_ALARM, rowid);
                    }
                }
                break;
            }
            // The share text is the formatted item. It falls back to listening_to with the theme
            // name when the item yields no text at all.
            case CONTEXT_MENU_SHARE_ID: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (null != playlist) {
                        final AudioItem audioItem = playlist.getItem(rowid);
                        if (null != audioItem) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(rowid);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two PendingIntents get distinct request codes from IdGenerator.
                        // PendingIntents with equal intents and request codes would otherwise
                        // resolve to the same token.
                        final int requestCode = IdGenerator.next();
                        // Send intent that goes back to a service in this application
                        final Playlist localList = playlist;
                        final String title = audioItem.title;
                        // The return intent targets AudioService's PLAY action with the row, the
                        // playlist id, the manager action prefix, the title, and a pending intent
                        // that loads the saved playlist file. The cache service can then start
                        // playback once the download completes.
                        Intent returnIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
                        returnIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", rowid);
                        returnIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (null != localList) {
                            returnIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", localList.id);
                        }
                        returnIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446461_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            returnIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio446461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        returnIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, returnIntent, 0);
                        if (null == pendingIntent) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return (true);
                        }
                        // A bound cache service is called directly. Otherwise the same request
                        // goes as a DOWNLOAD start command with AUTOPLAY true and the pending
                        // intent.
                        if (null != audioCacheService) {
                            audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case CONTEXT_MENU_BUFFER_ID: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(rowid);
                    // Buffering downloads without auto-play. Live streams and items that are not
                    // downloadable are skipped.
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_ABORT_DOWNLOAD_ID: {
                // Aborting needs a bound cache service. There is no start-command fallback here.
                if (null != playlist && null != audioCacheService) {
                    final AudioItem audioItem = playlist.getItem(rowid);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_ID:
            // Play and Resume behave identically; playTrackAt decides what happens.
            case CONTEXT_MENU_RESUME_ID: {
                playTrackAt(rowid);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE_ID: {
                if (null != audioService && null != playlist) {
                    // Pause, Stop and Rewind act only on the row that is the current index of a
                    // playlist the service holds.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowid)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP_ID: {
                if (null != audioService && null != playlist) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowid)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REWIND_ID: {
                if (null != audioService && null != playlist) {
                    boolean changed = false;
                    // Rewinding the current row seeks to 0 and clears its cached download
                    // progress. Any other row still has its progress cleared when the cache
                    // service is bound. The rows redraw only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowid)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setDownloadProgress(playlist.getUri(rowid), 0);
                        }
                        changed = true;
                    } else if (null != audioCacheService) {
                        // Not currently playing but clear anyway.
                        audioCacheService.setDownloadProgress(playlist.getUri(rowid), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE_ID: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(rowid);
                    // Deleting goes to the bound cache service, or otherwise to a DELETE start
                    // command carrying the uri.
                    if (null != audioItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return (super.onContextItemSelected(item));
        }
        return (true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446461_activity_title);
        // The controls stub is replaced by music_controls. setInflatedId(-1) (View.NO_ID) lets the
        // inflated root keep its own id, which onToolbarSwatchReady looks up as music_controls.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (null == viewStub.inflate()) viewStub.setVisibility(View.GONE);
        }
        if (null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) playButton.setOnClickListener(this);
        if (null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (null != prev) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (null != next) next.setOnClickListener(this);
        // handle shuffle, repeat indicators if present
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (-1 == themeIndex) themeIndex = ThemeHelper.getDefaultColor(this);
        boolean wasShowingTrackInfo;
        // Restores the track info state. A pending lookup item also counts as showing, so the
        // playlist load below is given a maximum age of 0.
        if (null != savedInstanceState) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once. The service-driven refresh later replaces
            // it only under the rules in updatePlayerControls.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinnerShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        final Intent activityIntent = getIntent();
        if (null != activityIntent) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is not already busy, an expandable playlist is loaded asynchronously.
        // Otherwise the playlist is built synchronously from resources and shown at once.
        if (!Audio446461_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE, TRACK_FILES_RESOURCE);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms normally, and 0 when a track
                // info dialog was showing or pending.
                loadPlaylist((!trackInfoShowing && !wasShowingTrackInfo) ? 24L * 60 * 60 * 1000 : 0L);
            } else {
                // do it synchronously so can immediately interact
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446461/playlist_871500_495624_446461";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, TRACK_FILES_RESOURCE, TRACK_TITLES_RESOURCE, TRACK_DESCRIPTIONS_RESOURCE, TRACK_TYPES_RESOURCE);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // Manager was working on it
            if (null == savedInstanceState) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE, TRACK_FILES_RESOURCE);
            }
            // A running expansion shows the refresh spinner. PLAYLIST_EXPANDED or an expansion
            // error stops it.
            if (Audio446461_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) displayRotation = display.getRotation();
        // -1 derives the colors from the toolbar theme. onToolbarSwatchReady may apply them again
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id) {
            case ACTIVITY_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
            case ACTIVITY_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the item and
                // removes the dialog. Before a task exists, cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(ACTIVITY_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Shown as a toolbar action when enabled, removed from the menu otherwise.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists. A spinner that was requested
        // before the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerShown) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track info lookup and drops the service reference. progressUpdater
        // and the async callbacks check the reference for null before using it.
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls so the current track is the top row, or toasts no_current_track when the
                // index is invalid.
                if (null != playlist && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshAdapter restores it
                // when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat menu items need a playlist. Without one they fall through to super.
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // With a track in the service, its now-playing text (unless empty or no_track) is
            // wrapped by listening_to, and a URL item's uri is appended. Otherwise the playlist's
            // current item is formatted. An empty result falls back to listening_to with the theme
            // name.
            case R.id.share: {
                String nowPlayingText = "";
                if (null != audioService && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (null != playlist && -1 != playlist.getCurrentIndex()) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                final String shareText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex)) : nowPlayingText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items apply the mode but report the event unhandled, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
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

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshAdapter can restore it.
        savePlaylistState();
        // Cleared here. onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // showDialog calls this on every show. Each section (artist, album, year, shoutcast,
        // description) shows its heading, line and text only when its field is non-empty. The
        // title falls back to track_has_no_title.
        if (ACTIVITY_TRACK_INFO == id) {
            if (trackInfoShowing && null != trackInfoView) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    textView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
                    if (null != artistLine) artistLine.setVisibility(View.VISIBLE);
                    if (null != artistTextView) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) artistHeading.setVisibility(View.GONE);
                    if (null != artistLine) artistLine.setVisibility(View.GONE);
                    if (null != artistTextView) artistTextView.setVisibility(View.GONE);
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
                    if (null != albumLine) albumLine.setVisibility(View.VISIBLE);
                    if (null != albumTextView) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) albumHeading.setVisibility(View.GONE);
                    if (null != albumLine) albumLine.setVisibility(View.GONE);
                    if (null != albumTextView) albumTextView.setVisibility(View.GONE);
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
                    if (null != yearLine) yearLine.setVisibility(View.VISIBLE);
                    if (null != yearTextView) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) yearHeading.setVisibility(View.GONE);
                    if (null != yearLine) yearLine.setVisibility(View.GONE);
                    if (null != yearTextView) yearTextView.setVisibility(View.GONE);
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
                    if (null != shoutcastTextView) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
                    if (null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
                    if (null != shoutcastTextView) shoutcastTextView.setVisibility(View.GONE);
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
                    if (null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
                    if (null != descriptionTextView) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is posted, so the scroll happens after the new
                        // description text is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio446461.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
                    if (null != descriptionLine) descriptionLine.setVisibility(View.GONE);
                    if (null != descriptionTextView) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (ACTIVITY_GETTING_TRACK_INFO == id) {
            // For the progress dialog, this is where the lookup starts. Each branch stores the
            // task in pendingTask, so cancel and onDestroy can stop it.
            final AudioItem item = pendingItem;
            if (null == item) {
                // With no item to look up, an error runnable is posted instead.
                if (null != handler) handler.post(new Audio446461TrackInfoErrorRunnable(this));
                return;
            }
            // A live stream fetches metadata unless its uri equals lastBadHtml. In that case the
            // info is shown at once with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewMetadata(item.uri)) {
                    pendingItem = item;
                    final TrackInfoListener listener = new TrackInfoListener(this, item);
                    final MetadataTask task = new MetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackInfo2.empty());
                return;
            }
            pendingItem = item;
            final TrackInfoResultHandler listener = new TrackInfoResultHandler(this, item);
            // Assets are opened under the playlist folder. For example, folder "music" and uri
            // "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3".
            if (item.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(listener);
                pendingTask = assetTask;
                try {
                    final String url = item.uri;
                    final String folder = (null != playlist) ? playlist.folder : null;
                    final String source = (null != folder && !"".equals(folder)) ? folder + "/" + url : url;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (null != handler) handler.post(new Audio446461ShowTrackInfoRunnable(this, item));
                    return;
                }
            }
            // Every other item is looked up by its uri.
            final StreamInfoTask streamTask = new StreamInfoTask(listener);
            pendingTask = streamTask;
            streamTask.execute(new String[]{item.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu) {
                final MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results)
    {
        switch (requestCode) {
            case REQUEST_STORAGE_FOR_RINGTONE:
                // One permission is requested, so only the first result is checked. An empty
                // array, from an interrupted request, counts as denial. Every path clears the
                // pending state afterwards.
                if (results.length > 0 && PackageManager.PERMISSION_GRANTED == results[0]) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_FOR_NOTIFICATION:
                if (results.length > 0 && PackageManager.PERMISSION_GRANTED == results[0]) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_FOR_ALARM:
                if (results.length > 0 && PackageManager.PERMISSION_GRANTED == results[0]) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react. EXPANDED reruns the expansion, SAVED reloads the saved
        // file with a 24-hour maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio446461_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is under way. onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves instance state.
     *
     * @param outState destination for saving data
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved, so onCreate can rerun it after recreation.
        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured from the live view only while the dialog shows. Otherwise
        // no TrackInfoScrollY is written, and onCreate uses 0.
        if (trackInfoShowing && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShown);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stays true until onStop, so repeated onStart calls never bind twice.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to service
            Intent serviceIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop. A null field
        // means not registered.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Ringtone support
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (null == playlistManagerReceiver) {
            final IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the controls up to date with whatever service reference is already held, before
        // the new binding connects.
        updatePlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio446461_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight. Both flags reset, so the next onStart
        // binds again.
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor)
    {
        // -1 means no swatch color, and the background is left alone. The primary color is applied
        // regardless, where -1 means use the toolbar theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for messages from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when a service exists and
                // either has no playlist or holds the same playlist as the one about to be
                // replaced.
                boolean playingSamePlaylist = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio446461_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. applyLoadedPlaylist reconciles with the service,
                    // refreshAdapter shows the list and may auto-play, and savePlaylist writes it
                    // back through the manager.
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    savePlaylist();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    if (null != audioService && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without savePlaylist: the EXPAND intent already asked
                // the manager to save after expanding.
                boolean playingSamePlaylist = (null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio446461_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446461.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for notifications from controlling service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                // The state string must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Paused shows Play and blinks the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startStatusBlink();
                        break;
                    // Playing refreshes all controls, which restarts the progress loop, and shows
                    // Pause.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopStatusBlink();
                        break;
                    // Preparing shows the new title and Pause, and resets the time to 0:00 before
                    // a position exists.
                    case Preparing:
                        if (null != audioService) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopStatusBlink();
                        if (null != seekBar) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopStatusBlink();
                        // A stopped player blanks the title unless it is already no_track.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The bar and label jump to the broadcast position, in milliseconds.
                    final int seekPosition = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any non-empty text is
                // shown as blank unless the current title is null or no_track.
                if (null != nowPlayingText && 0 != nowPlayingText.length()) {
                    if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. It is not overwritten until a later
                // now-playing or state change.
                final String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute. doInBackground reads the playlist and both services through this
         * reference on the worker thread.
         */
        Audio446461 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            final Playlist list = activity.playlist;
            boolean changed = false;
            if (null != list && null != activity.audioCacheService) {
                // Global cache settings are read once per run.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                final AudioService service = activity.audioService;
                // With a service, saved and downloaded flags are reconciled and the play states
                // synced. Without one, only the saved and downloaded flags are reconciled.
                if (null != service) {
                    final boolean playingThisPlaylist = list.isSameAs(service.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item.
                    final AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    final int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem audioItem = list.getItem(index);
                        if (null == audioItem) continue;
                        final String url = audioItem.uri;
                        final boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isLoaded(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Rules: a saved item whose storage is off or whose file is missing is
                            // marked unsaved. A DOWNLOADED item becomes saved if its file exists,
                            // and is reset to NONE otherwise.
                            if (cacheItem.saved) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState status = cacheItem.state;
                            // Queued items download when auto-download is on. Items still marked
                            // PLAYING or STREAMING that are not the service's current item become
                            // STOPPED.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while the service plays and
                        // PAUSED while paused. In any other state it is left unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            final CacheItem.CacheState newStatus;
                            if (service.isPlaying()) {
                                newStatus = service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!service.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                } else {
                    final int count = list.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem audioItem = list.getItem(index);
                        if (null == audioItem) continue;
                        final String url = audioItem.uri;
                        if (activity.audioCacheService.isLoaded(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Without a service, the same saved and downloaded rules apply. Items
                            // that already agree with disk are skipped by continue, so changed is
                            // set only on an update.
                            if (cacheItem.saved) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setSaved(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;
            // The rows redraw only when something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && changed && null != activity.recyclerView) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
