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
 * Serves as the click listener for the transport and indicator buttons wired in onCreate and as
 * both adapter callbacks, so the PlaylistAdapter built in refreshPlaylistAdapter sends row taps to
 * onItemClick and row long presses to onCreateItemContextMenu, each with the row's playlist index.
 */
public class Audio446459 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each id, so a new id needs a case in both methods.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
     * holds the playlist index, so the same index can appear under several groups.
     * onCreateItemContextMenu adds the track info, ringtone, notification, alarm and share groups;
     * the other groups still have branches in onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESTART = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The six trackInfo strings and trackInfoScrollY hold the contents of the track info dialog
     * apart from its view, so they survive recreation through onSaveInstanceState and onCreate;
     * showTrackInfo writes them and onPrepareDialog reads them, hiding each section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; read from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog through a posted runnable, and reset to 0
     * for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being looked up. Set by the track info context item before the
     * progress dialog is shown, consumed by onPrepareDialog, cleared by showTrackInfo and on
     * cancel, and parcelled under GettingTrackInfo so onCreate knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup (metadata, asset or stream task); kept so that cancelling the
     * progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup reported error code -1 or -3.
     * isBadHtmlChanged compares against it so a repeated request for that stream shows basic info
     * without another lookup; saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing; several places
     * compare it with the no_track string to decide whether to replace it.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh item; it is set only for playlists that the
     * playlist manager loads or expands.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists, so that
     * onCreateOptionsMenu starts it later. Saved under StartProgressWhenActionReady so the request
     * survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand; decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Sound request in progress across the permission steps: the code is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is the playlist item. Both are -1 when nothing
     * is pending, and every refusal, cancel or completion puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * autoPlayTrack is the track to start once both the playlist and the audio service are
     * available, taken from the AutoPlayTrack intent extra, with -1 meaning none; autoPlayPending
     * asks for track 0 instead and loses to a set autoPlayTrack. Both are consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds playlist and service ready.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart; the intents built in this class pass
     * player type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    /**
     * Player service once connected; it is null until onServiceConnected, so every use checks it
     * first. onServiceDisconnected leaves it set and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected;
     * serviceBindRequested is set as soon as bindService is called, so onStart and playTrack do
     * not bind twice while a connection is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Connection for the player service. On connect it takes the service out of the binder,
     * refreshes the controls, reconciles the activity's playlist with the service's, and runs any
     * pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The service object comes from the binder's serviceRef and can be null, which is why
            // the following steps check audioService before using it.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and buttons reflect the service before
            // any playlist is swapped.
            updatePlayerControls();
            // When the service is paused on this activity's playlist, the time label starts
            // blinking, matching what the Paused broadcast does.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinkTimer != null)
                {
                    titleBlinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets the activity's playlist, with
                // start index 0 and auto start off, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the intent wins over autoPlayPending; both requests are
                // cleared once playback is started so a later reconnect does not start it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are drawn from the stored preferences, not from either playlist.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService for null still sees the old service.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for the download cache service. On connect it selects the cache file, prefetches
     * this screen's cache file and starts a CacheSyncTask, so the sync runs once per connection
     * rather than on each list change.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446459_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's playlist, services and list through this field, so
            // it must be set before execute.
            cacheSyncTask.activity = Audio446459.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // cacheController is dropped with the connection, while audioCacheService keeps its
            // reference.
            cacheController = null;
        }
    };
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = true;
    private boolean titleBlinkVisible = false;
    // Blinks the current-time view while playback is paused
    private Blinker titleBlinkTimer = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current flag and then flips it, so starting from false the
            // first tick hides the label, the second shows it, and so on. stopTitleBlink makes the
            // label visible again so stopping never leaves it hidden.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Kept for scrolling to the saved position and to the current track, and for reading the first
     * visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Theme value from ThemeHelper.getDefaultColor, set once in onCreate while still -1; passed to
     * ThemeHelper.getThemeName to build the fallback share text.
     */
    int appNameId = -1;
    /**
     * The playlist shown in the list. It is built from resources in onCreate or replaced by the
     * playlist manager's loaded playlist in PlaylistManagerReceiver, and onServiceConnected may
     * swap it for the service's own instance, so it can be the very object the service plays.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; lookup
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * One toast reused by showToast, so a new message replaces the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Initial tint values; applyToolbarColors replaces both in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Per-item context menu switches; each is checked both when the menu is built and when an item
     * is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Updates the seek bar and elapsed time once per second. It reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop and updatePlayerControls
     * starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * joined by commas with empty ones skipped, then the URL when the item has one. Example: title
     * Song, no album, artist Band, year 1999 and a URL u give Song (Band, 1999) u, all wrapped in
     * the listening_to string. An item without a title gives its URI alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a title alone never gets empty brackets.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }
                // The URL is added only in the titled branch; without a title the URI already is
                // the whole text.
                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in listening_to only when it is not empty, so a null item or an
        // item without title and URL gives "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second permission step for setting a sound: requestCode 1, 2 or 3 picks ringtone,
     * notification or alarm. It records the request, and if external storage write access is
     * missing it asks for it and returns at once, leaving onRequestPermissionsResult to finish
     * with the same code. With access already granted it sets the sound now and clears the pending
     * request.
     */
    private void setMediaWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains the need
            // first, and only its OK button goes on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // The positive button passes pendingRequestCode rather than
                                // requestCode; the two are equal unless another request overwrote
                                // the field while the dialog was open.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audio446459.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Nothing more happens here; the sound is set from onRequestPermissionsResult once the
            // user answers.
            return;
        }

        // Any code other than 1, 2 or 3 does nothing here apart from clearing the pending request.
        switch (requestCode)
        {
            case 1:
            {
                setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing how old
     * the saved copy may be in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver, which expands the
     * playlist when loading fails.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.LOAD",
                null,
                this,
                Audio446459_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446459_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info lookup and shows the result. The task and pending item are cleared at
     * once, so a later cancel or save finds nothing in flight; the dialog work is posted to the
     * handler so it runs on the main thread whichever thread called.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it creates it afresh.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String shoutcastInfo = "";
                    // A null result or the object returned by TrackInfo2.empty() leaves only the
                    // item title and an empty stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title Radio One with a current song Tune gives Radio One,
                        // a blank line, then Tune. An empty song title leaves the item title
                        // alone.
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                ? item.title + lineSep + lineSep + trackInfo.getSongTitle()
                                : item.title;
                        // A nonzero status reads as online. Each statistic line ends with the
                        // system line separator except the last one, the bitrate.
                        shoutcastInfo = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections and only title, stream and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog so onPrepareDialog fills it; the
                    // OK button or a cancel clears it again.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isBadHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: accent when shuffling, dim otherwise. Only the sequential and
     * default branches reset the drawable; the shuffle branch keeps whatever drawable the button
     * has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE (read back by getShuffleModeSetting) and
     * shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String infoMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles even if the list was already shuffled; choosing
            // SEQUENTIAL only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no activity list or the two
                // differ in order, so when both references hold the same object it is not shuffled
                // a second time.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleModeSetting call right afterwards
                // sees the new value.
                editor.commit();
            }
        }
        if (infoMessage != null && infoMessage.length() > 0)
        {
            showToast(infoMessage);
        }
    }

    /**
     * Sets icon and tint for the repeat button: the repeat-one icon for ONE_TRACK and the plain
     * repeat icon otherwise; accent for ONE_TRACK and ALL_TRACKS, dim for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, redraws the indicator
     * and stores the mode under REPEAT_MODE, which getRepeatModeSetting reads back; the message is
     * toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String infoMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (infoMessage != null && infoMessage.length() > 0)
        {
            showToast(infoMessage);
        }
    }

    /**
     * Stores the text even when there is no title view to show it. The view is looked up lazily
     * and dropped by playTrack and onStop; updatePlayerControls treats a null view as a sign that
     * the status text needs refreshing from the service.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by its which argument;
     * dismissing with back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when forPlay is true and the service
     * is playing this activity's playlist, so a service busy with another list leaves the play
     * button visible.
     */
    private void updatePlayPauseButtons(boolean forPlay)
    {
        boolean reallyPlaying = forPlay && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (reallyPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (reallyPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when html is non-null and differs from the last failed stream URI. Example: after a
     * failed lookup for URI u, isBadHtmlChanged(u) is false and any other URI gives true; null
     * always gives false.
     */
    private boolean isBadHtmlChanged(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First permission step for setting a sound: records the request and, after the user confirms,
     * opens the system screen where this package can be allowed to modify system settings, with
     * request code 50. onActivityResult picks that up and continues with setMediaWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the accent and dim colours and tints the player controls with them. A
     * statusBarColor of -1 means no colour was supplied, so the accent comes from the toolbar
     * theme's primary colour, keeping its previous value when the theme attribute is missing. The
     * dim colour is the theme's secondary colour with the accent as fallback, or the accent itself
     * without a toolbar theme.
     */
    private void applyToolbarColors(int statusBarColor)
    {
        int toolbarTheme;

        if (statusBarColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = statusBarColor;
        }
        dimColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), accentColor);
        }
        // Buttons, title and times get the accent; the shuffle and repeat indicators get the dim
        // colour until updateShuffleIndicator or updateRepeatIndicator retints them for the active
        // mode.
        ImageView view;
        view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones only, a phone radio, and toasts the reason for the first check that
     * fails. When all pass it starts SetRingtoneService with the item, the playlist folder and the
     * ringtone type.
     */
    private void setRingtoneOfType(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one playlist index through the service. The item is taken from the
     * adapter, so the index counts rows as the adapter holds them. Nothing is sent while
     * audioService is null, though the activity's current index still moves. The service gets this
     * activity's playlist and a play intent carrying the index; the controls update now when
     * bound, or in onServiceConnected after a new bind.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updatePlayerControls take the
                // status text from the service.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Negative positions, such as the RecyclerView no-position value -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Lower-cases the activity type word and appends _event, giving audio_event.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for one row. Every item carries the row's playlist index as its
     * item id, which onContextItemSelected reads back. The ringtone item needs both its switch and
     * a phone radio, and an index the playlist rejects gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                // Only a non-null item gets its title as header and the track info entry;
                // otherwise a generic header is used.
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio446459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the parent activities, read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return true;
    }

    /**
     * Request code 50 returns from the system write settings screen. Whether access was granted is
     * decided by asking canWriteSettings again rather than from resultCode; when granted and a
     * request is pending, the flow moves on to the storage permission step, otherwise the pending
     * request is dropped. The base class always receives the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    {
                        setMediaWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons wired in onCreate; a null view or an unknown id
     * does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play always hands the activity's playlist to the service and asks for its
                // current index, or 0 with no playlist; without a connected service the tap is
                // ignored.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    String pauseAction = audioService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, the service moves to the previous track;
                // otherwise only the activity's current index moves and the list is redrawn to
                // show it, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as for previous: the service skips ahead when it plays this playlist,
                // otherwise the local list advances with reason MANUAL.
                if (isPlayingCurrentPlaylist())
                {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the stored mode: SEQUENTIAL turns shuffle on and any other value
                // turns it off.
                Playlist.ShuffleMode currentMode = getShuffleModeSetting();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String infoMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, infoMessage);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String infoMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, infoMessage);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode currentMode = getRepeatModeSetting();
                Playlist.RepeatMode repeatMode;
                switch (currentMode)
                {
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
    }

    /**
     * Dispatches a context menu choice. The item id is the playlist index set by
     * onCreateItemContextMenu; -1 and unknown groups go to the base class. Every handled group
     * returns true even when it ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            boolean createIntent = false;
            switch (item.getGroupId())
            {
                // Each sound group goes through two permission steps: without system settings
                // write access it first asks for that and onActivityResult later calls
                // setMediaWithPermission; with access it goes straight to the storage step.
                // Example: ringtone for index 5 on a device lacking both permissions runs
                // requestWriteSettingsPermission(1, 5), then setMediaWithPermission(1, 5), then
                // onRequestPermissionsResult with code 1.
                case CONTEXT_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setMediaWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setMediaWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setMediaWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // An item that yields no text, having neither title nor URI, falls
                                // back to listening to the app name.
                                String defaultText = buildNowPlayingText(audioItem);
                                if (defaultText.length() == 0)
                                {
                                    String appName = ThemeHelper.getThemeName(this, appNameId);
                                    defaultText = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, defaultText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // A download is queued only for downloadable items that are not live streams. With
                // the cache service bound it is called directly, otherwise a DOWNLOAD intent with
                // AUTOPLAY false starts the service.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent svcIntent = new Intent(
                                        "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Download and play: a play intent for this index, carrying the playlist id, the
                // playlist manager's action prefix, the title and a pending intent that reloads
                // the saved playlist, is wrapped in a PendingIntent and handed to the cache
                // service as the autoplay intent for this download.
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because the system treats pending intents that differ only in extras
                            // as the same one; a shared code would make later requests reuse the
                            // first track's intent.
                            int requestCode = IdGenerator.next();
                            // This local shadows the field for the rest of the branch and refers
                            // to the same object.
                            Playlist playlist = this.playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio446459_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty())
                            {
                                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", audioTitle);
                            }
                            Intent loadIntent = Audio446459_PlaylistManager.createLoadIntent(
                                    this, "Audio446459_playlist.json");
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else
                                {
                                    Intent svcIntent = new Intent(
                                            "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                    svcIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(svcIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // When the pending intent cannot be made, the toast reports it and
                                // the method returns true without the analytics calls below.
                                return true;
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_GROUP_DELETE_DOWNLOAD:
                    // Deletes the cached file directly when the cache service is bound, otherwise
                    // through a DELETE intent.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent svcIntent = new Intent(
                                        "com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;
                // Both play groups start the row's track the same way a row tap does.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_CACHED:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_GROUP_PAUSE:
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            String pauseAction = audioService.getPauseAction();
                            Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            String stopAction = audioService.getStopAction();
                            Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart on the current track seeks the service to 0 and resets the row's
                // download progress; on any other row only the progress is reset, and only with a
                // bound cache service. The list is redrawn only when one of these happened.
                case CONTEXT_GROUP_RESTART:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                            }
                            createIntent = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setDownloadProgress(playlist.getUri(index), 0);
                                createIntent = true;
                            }
                        }
                        if (createIntent)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The lookup itself starts in onPrepareDialog, which reads pendingTrackItem, so it
                // must be set before showDialog.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in order: inflates the player controls, wires the buttons, sets up the
     * list, restores saved state, reads the auto play extra, then gets a playlist, either built
     * now from resources or requested from the playlist manager, and finally applies theme
     * colours. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = null;
        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446459_activity_title);
        // The stub is replaced by the music_controls layout; NO_ID as inflated id lets the
        // inflated root keep the id from its own layout file instead of receiving one from the
        // stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are looked up only to attach this activity as their listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: many methods call recyclerView.getAdapter()
        // without checking recyclerView for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
        {
            appNameId = ThemeHelper.getDefaultColor(this);
        }
        // Restores the dialog, status and refresh state written by onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A lookup that was in progress makes the playlist load below use a max age of 0.
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no track to start; the value is used once a
            // playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is requested from its saved
        // file and a plain one is built right here from the track resource arrays. When it is
        // already loading or expanding, the activity waits for its broadcast instead.
        if (!Audio446459_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio446459_track_types,
                    R.array.Audio446459_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is 86,400,000 ms, which is 24 hours, or 0 when a track info dialog
                // is showing or was being fetched.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // The playlist id is the activity's class name; expandPlaylist gives its base
                // playlist the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446459/playlist_871500_495624_446459";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio446459_track_files,
                        R.array.Audio446459_track_titles,
                        R.array.Audio446459_track_descriptions,
                        R.array.Audio446459_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleModeSetting();
                tracksExpander.repeatMode = getRepeatModeSetting();
                tracksExpander.playlistId = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With no saved state the expandable flag and refresh action are computed here; with
            // saved state the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446459_track_types, R.array.Audio446459_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its refresh animation back; before the menu exists
            // this only sets refreshAnimating.
            if (Audio446459_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme colours until onToolbarSwatchReady supplies the toolbar's colours.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates a fresh view each time it is
     * created and keeps it in trackInfoView, which onPrepareDialog fills and onSaveInstanceState
     * reads the scroll offset from.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // The OK button and a cancel both clear showingTrackInfo, so the
                            // dialog is no longer treated as open when state is saved.
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the item;
                // with no task running nothing is cleared.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. The share item is forced to show as an action with the share icon
     * when showShareAction is set, otherwise removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh animation requested before this point starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the player service reference; unbinding and unregistering
     * happen earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items always, and the repeat items when there is no
     * playlist, set handled to false so the base class also sees them; the method then returns
     * false only if the base class does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Share text prefers the service's now playing text, unless it is the no_track string,
            // plus the current item's URL. Example: text Song Band and URL u give the listening_to
            // string around Song Band followed by a space and u. With no service track it uses the
            // playlist's current item, and with nothing at all it shares listening to the app
            // name.
            case R.id.share:
            {
                String url = "";
                AudioItem audioItem;
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                    {
                        url = getString(R.string.listening_to, text);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (url.length() > 0)
                        {
                            url += " ";
                        }
                        url += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    audioItem = playlist.getCurrentItem();
                    url = buildNowPlayingText(audioItem);
                }
                if (url.length() == 0)
                {
                    String appName = ThemeHelper.getThemeName(this, appNameId);
                    url = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;
            }
            case R.id.goto_current_track:
            {
                // Scrolls so the current track is the top row; with no valid current index a toast
                // says there is none.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // List position and playback state are saved before expanding, because the
                // expanded playlist replaces the current one.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list scroll position and playlist state on every pause, so refreshPlaylistAdapter
     * can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info it fills each section from the
     * stored strings; for the progress dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;
        if (id == TRACK_INFO_DIALOG_ID)
        {
            // Each of the artist, album, year, stream and description sections has a heading, a
            // divider line and a text; all three are shown when the value is non-empty and set to
            // GONE otherwise, so empty sections take no space.
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the saved offset fits the content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
        {
            // The lookup depends on the item kind: live streams use MetadataTask unless this
            // stream failed before, assets use AssetInfoTask on an asset file descriptor, and
            // anything else uses StreamInfoTask on the URI. Each task is kept in trackInfoTask so
            // it can be cancelled.
            if (pendingTrackItem != null)
            {
                final AudioItem audioItem = pendingTrackItem;
                String url;
                if (audioItem.type.isLiveStream())
                {
                    // False means the URI is null or equals lastBadHtml, the last stream whose
                    // lookup reported code -1 or -3, so basic info is shown at once without a
                    // request.
                    if (isBadHtmlChanged(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        MetadataTask.ResultCallback listener = new MetadataTask.ResultCallback()
                        {
                            // No metadata at all is handled like an empty result: the dialog shows
                            // the item's title and description only.
                            public final void onNoTrackInfo()
                            {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }

                            @Override
                            public final void onResult(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public final void onError(String url, int code)
                            {
                                // -1, -3: the page came back unreadable; any other code: no answer
                                if (code != -1 && code != -3)
                                {
                                    // Other error codes show basic info without recording the
                                    // stream, so a later request tries again.
                                    onNoTrackInfo();
                                    return;
                                }
                                // Recording the URI makes isBadHtmlChanged false for it, so the
                                // next request for this stream skips the lookup.
                                lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        url = audioItem.uri;
                        metadataTask.execute(url);
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;
                    // Non-live items use one callback object, built from this activity and the
                    // item, for both asset and stream lookups.
                    TrackInfoCallback listener = new Audio446459TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            AssetFileDescriptor afd;
                            url = audioItem.uri;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder music and URI a.mp3 open music/a.mp3; with a null or
                            // empty folder the URI is used as is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                url = playlist.folder + "/" + url;
                            }
                            afd = getAssets().openFd(url);
                            assetInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the lookup is abandoned and basic
                            // info is shown through the handler, as for an empty result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        url = audioItem.uri;
                        streamInfoTask.execute(url);
                    }
                }
            }
            else
            {
                // Without a pending item there is no lookup to run, so the progress dialog is
                // removed on a later handler turn rather than during its own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry for the stored shuffle and repeat modes each time the menu opens;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu submenu;
        MenuItem subItem;
        int itemId;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = submenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                subItem = submenu.findItem(itemId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the storage requests made by setMediaWithPermission. On a grant, the
     * sound type for that code is set for pendingItemIndex; a refusal or an empty result does
     * nothing. The pending request is cleared in every case, including codes passed on to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists coming back from the background, the playlist manager's status
     * decides: EXPANDED starts a new expansion, SAVED requests a load with a 24-hour max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            PlaylistStatus status;

            AdManager.refresh();
            status = Audio446459_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained before returning the base class's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and refresh state that onCreate reads back. The pending track item
     * is written only when set, and the scroll offset is read from the live dialog only while
     * track info is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local broadcast receivers, then
     * refreshes the controls. Each receiver field is null after onStop, so the receivers are
     * registered once per start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard the bind: a bind already requested but not yet connected is not
        // repeated.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The flag takes bindService's return value, so a bind that fails is tried again at
            // the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService may still hold the reference from an earlier connection here;
        // onServiceConnected refreshes the controls again when the new connection arrives.
        updatePlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views. Both bind flags are cleared so the next onStart binds again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio446459_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find the views afresh when the activity
        // comes back.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Last toolbar primary colour applied as the player controls' background.
     */
    private int toolbarColor;

    /**
     * Called when the toolbar colours are known. A primary colour other than -1 becomes the
     * controls' background; statusBarColor goes to applyToolbarColors, where -1 falls back to the
     * theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor)
    {
        if (primaryColor != -1)
        {
            LinearLayout musicControls;
            toolbarColor = primaryColor;
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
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
     * True unless the device reports no phone radio. A missing TelephonyManager counts as having
     * one; PHONE_TYPE_NONE hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise only sets
     * refreshAnimating so onCreateOptionsMenu starts it later. The flag is false whenever the
     * animation actually started.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a stop before
     * the menu exists cancels a deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up on each call and
     * nothing is done without it. When the service plays this playlist it sets range, position,
     * times and status, starts the progress loop while playing and installs the seek listener;
     * otherwise it resets everything to the no_track state, stops the blink and redraws the list.
     */
    private void updatePlayerControls()
    {
        String timeText;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Range and positions use the same units as getDuration and getPosition, which
                    // TimeFormatter turns into labels.
                    seekBar.setMax(audioService.getDuration());
                    // Status text is taken from the service only when the title view was dropped,
                    // no text is set yet, or the text is no_track; otherwise a message already
                    // shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String text = audioService.getNowPlayingText();
                        setStatusText(text);
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags count; the seek is sent only while the service plays
                        // this playlist, but the time label follows the thumb in any case.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types and throws
     * IllegalArgumentException for any other; setRingtoneOfType is only called with those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int id = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    /**
     * Asks the playlist manager service to expand the track resources into a playlist and save it
     * to this screen's file. A base playlist with the stored shuffle and repeat settings is handed
     * to the manager first; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which
     * ends the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio446459_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446459/playlist_871500_495624_446459";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.playlistId = getClass().getName();
        Audio446459_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446459_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446459_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446459_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446459_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446459_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the activity's playlist to the list, creating the adapter on first use, scrolls to
     * the saved listIndex (0 if none), then handles any requested auto play. The requested track
     * plays only when the service is stopped, or paused on another list; autoPlayTrack is cleared
     * whether or not it played.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this,
                    (PlaylistAdapter.ItemClickListener)this,
                    (PlaylistAdapter.OnItemContextMenuListener)this,
                    playlist,
                    R.layout.audio_list_row_audio446459);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Example: autoPlayTrack 3 with the service paused on this same list does not play, but
        // the request is still cleared, so a later connection does not retry it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no auto play requested there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when never set. The playlist, then the service,
     * are consulted only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.ShuffleMode value = null;
        if (prefs != null)
        {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null)
        {
            if (playlist != null)
            {
                value = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                value = audioService.getShuffleMode();
            }
            else
            {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        SharedPreferences prefs = getPlayerPreferences();
        Playlist.RepeatMode value = null;
        if (prefs != null)
        {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null)
        {
            if (playlist != null)
            {
                value = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                value = audioService.getRepeatMode();
            }
            else
            {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * One preference file shared by every instance; setShuffleMode and setRepeatMode write the
     * keys that the two getters read.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row, or 0 when none is, under listIndex in this
     * activity's own preferences, plus the playlist's playback state name and current index.
     */
    private void savePlaybackState()
    {
        int index;
        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both the service and a playlist exist and the service's playlist is the same as
     * the activity's; most control updates and every player broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Hands the activity's playlist to the manager through its static setter, then asks the
     * manager service to save it to this screen's file; the playlist is handed over before the
     * intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.action.SAVE",
                null,
                this,
                Audio446459_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446459_playlist.json");
        Audio446459_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time label visible; does nothing until the label has been
     * looked up.
     */
    private void stopTitleBlink()
    {
        if (titleBlinkTimer != null && currentTimeView != null)
        {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing changes. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist does not match the activity's previous playlist, the
                // index is carried over only if the service's list is the same playlist as the new
                // one; a different list ends the method without handing anything over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while the new list has the item the service
                    // is playing there. On -1 or a mismatch the item is looked up in the new
                    // list, first as an item and then by URL. Example: the service says index 4,
                    // but the playing item now sits at 2 in the new list, so indexOf gives 2.
                    if (currentIndex == -1 || AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list rejects, such as -1, leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Playback state is copied from the service so the list shows the right play state
                // for the current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time a playlist is handed to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the player service's local broadcasts. Everything is ignored unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                // The state extra names an AudioService.PlaybackState constant; states without a
                // case below still get the list redraw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                RecyclerView.Adapter adapter;
                switch (playbackState)
                {
                    // Preparing shows the pause button and the new track's text and resets the
                    // position before playback begins.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping clears the status to empty unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            String statusText = "";
                            setStatusText(statusText);
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinkTimer != null)
                        {
                            titleBlinkTimer.start();
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing redraws everything, which also restarts the once-per-second
                        // progress loop.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                }
                // Every state change redraws the rows so their play state marks follow.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // shown as empty unless the status currently reads no_track; example: stopped with
                // status Song A, a new text Song B is shown as empty.
                String status = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0)
                {
                    status = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }
                setStatusText(status);
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action))
            {
                // A null message leaves the status as it is.
                String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's own, gets the stored shuffle and repeat modes, is synced to the service and
     * shown; a failed load triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean samePlaylist = true;
                // samePlaylist is worked out before the replacement: false without a service, true
                // when the service has no playlist, otherwise whether the service plays the
                // activity's current playlist. Only when true is the loaded list handed to the
                // service again below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio446459_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The loaded list is saved back to the file straight away.
                    savePlaylist();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // If the service is paused on this list, the time label blinks as it would
                    // after a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinkTimer != null)
                            {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file cannot be loaded, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            }
            else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, except that the list is not saved here, since expandPlaylist
                // asked the manager to save after expanding, and the refresh animation stops in
                // every case.
                boolean isActivePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isActivePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio446459_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isActivePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belvito.ostcintasucimp3.Audio446459.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only an expansion error stops the refresh animation; load and save errors
                    // are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task reads the playlist, both services and
         * the list through it.
         */
        Audio446459 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Checks each playlist item against the cache service and the files on disk, and returns
         * whether any cache state changed. It needs a playlist and a bound cache service, and
         * returns false otherwise.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The activity's playlist and audio service references are copied once, so the loop
            // keeps working on the same objects.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Cache and auto-download settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), and the samePlaylist checks below keep the playing-state
                    // updates for the current item off.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    int i = 0;
                    boolean changed = cacheChanged;
                    while (i < count)
                    {
                        // Cancellation is checked before each item, so onStop's cancel(true) ends
                        // the pass early; changes made so far stay.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioUrl = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isLoaded(audioUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                // A saved item whose file is gone, or which cannot be checked
                                // because caching is off or it has no file name, loses its saved
                                // flag. Example: with caching disabled fileExists stays false, so
                                // every saved item is marked unsaved.
                                if (cacheItem.saved)
                                {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists == false)
                                    {
                                        activity.audioCacheService.setSaved(audioUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes saved when its file exists and
                                    // goes back to NONE when not; either way it counts as a
                                    // change.
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setSaved(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, items still QUEUED are downloaded again,
                                // provided they are downloadable and not live.
                                if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current item on this list is set to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    {
                                        if (samePlaylist == false || itemIsCurrent == false)
                                        {
                                            activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED; a stopped current item keeps its state. This runs even
                            // for items the cache has not loaded.
                            if (samePlaylist && itemIsCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                    cacheChanged = changed;
                }
                else
                {
                    // Without a connected player service only the file checks run; queued
                    // downloads and play states are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.isLoaded(audioUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                if (cacheItem.saved)
                                {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists == false)
                                    {
                                        activity.audioCacheService.setSaved(audioUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String filePath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setSaved(audioUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
