/*
 * Runs a playlist screen that lists audio tracks, binds to a playback service and an audio cache
 * service, and keeps its controls in step with the broadcasts those services send. onStart binds
 * both services and registers three local broadcast receivers. onStop saves the playlist when
 * allowed, cancels the cache sync task, unbinds the services and unregisters the receivers. The
 * playlist is either built straight from resource arrays or loaded or expanded by a playlist
 * manager service that answers by broadcast; the result is then handed to the playback service and
 * shown in the list. Taps and context menu picks become intents to the playback or cache service,
 * and ringtone, notification and alarm picks first pass write-settings and storage permission
 * steps. Shuffle and repeat modes live in shared preferences and are read back each time the UI
 * needs them.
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
 * Serves as the click listener for the playback controls and as the item click and context menu
 * listener for the playlist adapter, so the adapter reports taps and long presses back here by
 * list position.
 */
public class Audio446453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Ids for the managed dialogs opened with showDialog and closed with removeDialog;
     * onCreateDialog builds each one and onPrepareDialog fills it or starts loading for it.
     */
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; most methods test it
     * for null because playback commands can only be sent once the bind has completed.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects; while it is null, the context menu cache actions fall
     * back to sending intents to AudioCacheService through startService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started each time the cache service connects, and cancelled in onStop so its
     * loop stops early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and read later by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been built once.
     */
    private View trackInfoView;

    // Extended track information shown in the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown and
     * saved as a parcelable in onSaveInstanceState, so a recreated activity opens the progress
     * dialog again and restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task that is fetching track details; the progress dialog's cancel listener and onDestroy
     * cancel it through this field.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with an item's uri in isNewTrackInfo and saved and restored under the key
     * "LastBad7Html"; marked volatile so a write made on another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the playlist manager service (load or expand) rather
     * than being built straight from resources; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the playlist and the playback service are
     * available; the flag is cleared once that has been handled.
     */
    private boolean playFirstPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; it stays null until onCreateOptionsMenu runs, or
     * when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item that arrived before the menu existed, so
     * onCreateOptionsMenu can start the animation once the item is created.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action is kept in the options menu; true only for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog should be visible; the dialog's OK button and cancel
     * listener clear it, and it survives recreation through saved state.
     */
    boolean trackInfoShowing;
    /**
     * This screen's copy of the playlist. It can be replaced by the service's own copy when both
     * describe the same list, so changes made through either reference reach the service.
     */
    private Playlist playlist;
    private AudioCacheController cacheServiceConnectionTarget;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The value -1 means no theme has been chosen yet; onCreate then fills it from ThemeHelper's
     * default, and the share text uses the theme's name when no track text is available.
     */
    int themeId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex hold a ringtone-type request (codes 1 to 3) and
     * its track while permission dialogs or the settings screen are open; -1 in both means nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tint values; applyThemeColors replaces them from the toolbar theme or from the
     * swatch color it is given.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only when onServiceConnected arrives. bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while the first bind is
     * still pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by the blink runnable each time it runs, so the current time alternates between
     * hidden and shown while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work to it so that
     * work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /*
     * The audio service is provided by an object that implements
     * a "binder", an interface used with bindService to obtain
     * an instance of the service for direct access.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below allow for the
            // reference yielding no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marks the bind complete; from here on, playTrackAt refreshes the UI instead of
            // binding again.
            serviceBound = true;
            // Activity may have bound an already playing service; update
            // scrubber and displays.
            updatePlaybackUi();
            // Blinking has to start here because no STATE_CHANGED broadcast arrives for a service
            // that was already paused before this activity bound to it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Service playing and is paused, make playback time blink
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Three cases. If the service has no playlist, or an empty one, it receives ours. If
            // it holds the same list, we adopt its copy so the current index and playback state
            // shown match playback. If it holds a different list, it is left playing that list.
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    // Resets the start index and turns auto start off before any play request, as
                    // playTrackAt also does.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Use the service's copy of this playlist
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    // The adapter must be given the service's copy as well, otherwise the rows
                    // would keep showing the current track of the copy just dropped.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track requested by the launching intent takes precedence over playing the
                // first track; both requests are cleared so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    // Play track given in intent that started the activity
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // Play the first item in the list
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Indicators are drawn from the modes stored in preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, it selects the cache data files and starts
     * a CacheSyncTask that reconciles the playlist's cache entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Both calls happen before the sync task is created, so the task starts only after the
            // service has been given these file names.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446453_cache.dat");
            // The task gets its activity through a field rather than a constructor argument, so
            // the field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio446453.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheServiceBound becomes false here, so the next onStart binds again.
            cacheServiceConnectionTarget = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the current time view has been looked up, and blinkVisible only
            // flips when the view exists. Starting from false, the first run hides the time and
            // the second shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position to report; the label then
                    // shows "0:00".
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself one second later only while the service is
                    // playing, so it stops on its own after a pause or stop; updatePlaybackUi
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a string from the item's title, artist, album, year and url.
     */
    private String getNowPlayingText(final AudioItem item) {
        // An empty result is returned unwrapped, so callers can test for length zero and choose
        // their own fallback text.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                // Have title, add artist, album and/or year
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket holds whichever of artist, album and year exist, joined by ", ". For
                // example, title "Song" with artist "A", no album and year "1999" gives "Song (A,
                // 1999)"; with none of the three, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String imp = title + " (";
                    if (hasArtist) {
                        imp += artist;
                        if (hasAlbum) {
                            imp += ", " + album;
                        }
                        if (hasYear) {
                            imp += ", " + year;
                        }
                    } else if (hasAlbum) {
                        imp += album;
                        if (hasYear) {
                            imp += ", " + year;
                        }
                    } else if (hasYear) {
                        imp += year;
                    }
                    title = imp + ")";
                }
                // Add url
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // No title; just use url
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                }
            }
        }
        // Non-empty text goes through the listening_to format string, so "Song (A, 1999)" becomes
        // that string with the text filled in.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Receives information about state of audio when the media service is available.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread through the local broadcast manager, so it may update views
         * directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another list does not change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                    intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // valueOf throws for a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // While the next track prepares, the service's title is shown, the pause
                        // button appears and the time resets to zero.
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
                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again before the
                            // reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared only if it shows something other than the
                            // no_track text, so an idle screen keeps its message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi also sets the seek bar maximum and restarts the
                            // one-second progress updater.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // A pause shows the play button and makes the current time blink until
                            // a later state change calls stopBlinking.
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Ensure adapter has item's UI state updated
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 and moves both the seek bar and the time
                    // label.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track message. Non-empty text that arrives while
                    // the service is stopped and the title shows something else blanks the title
                    // instead of showing stale text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Service is stopped; clear the track title
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged; otherwise the error replaces it.
                    final String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this
     * activity's copy, a missing one triggers expansion, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since afterwards the comparison would be
                // made against the new list. It is also true when the service has no playlist at
                // all.
                final boolean serviceHadCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the swap and copied onto the loaded
                // list, so the user's saved choice wins over whatever the file held.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio446453_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Hands the list to the service while keeping the service's current track if
                    // it was already playing this list.
                    syncServicePlaylist(playlist);

                    // Set the new playlist to this context's list view holder
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Registers the loaded list as the manager's current playlist and asks the
                    // manager to save it to the playlist file.
                    savePlaylist();

                    if (serviceHadCurrentPlaylist) {
                        // A second hand-over to the service, made only when the service had this
                        // list or none before the load.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Service playing and is paused, make playback time blink
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built again from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceHadCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio446453_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    // Set the new playlist to this context's list view holder
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHadCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Hands the given playlist to the audio service, keeping the service's
     * current track and playback state when it plays the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing until the service is bound. Both callers assign the field playlist just
        // before calling, so playlist and newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match and is not the same list, the method
                // returns without handing anything over, so an unrelated list keeps playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Synchronize current track to that of the service
                    int indexToPlay = servicePlaylist.getCurrentIndex();
                    if (indexToPlay == -1 || !AudioItem.areSame(newPlaylist.getItem(indexToPlay), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexToPlay = newPlaylist.indexOf(currentItem);
                            if (indexToPlay == -1) {
                                indexToPlay = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexToPlay = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(indexToPlay)) {
                        newPlaylist.setCurrentIndex(indexToPlay);
                    }
                }
                // Copying the service's state lets the rows show playing or paused for the right
                // item.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or its list matches or is the same list; in
            // each case the new list replaces it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ask the user to confirm an action. onClickListener and onCancelListener callers
     * are responsible for taking appropriate action, particularly clearing any pending
     * responses if the user clicks the negative button or cancels the dialog.
     * @param message message to show
     * @param onClickListener listener for affirm and cancel buttons
     * @param onCancelListener listener if dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside touch goes to the cancel listener instead. The caller must clear any pending
        // request in both.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Updates play and pause button visibility. When play button is visible,
     * pause button is invisible and vice versa.
     * @param playing true if player is playing
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Playing alone is not enough: the pause button shows only when the service plays this
        // activity's list. For example, playing=true while another list plays still shows the play
        // button.
        final boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up lazily and cached, because this can run before onCreate has
        // found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports whether the given url differs from the last one that failed.
     */
    private boolean isNewTrackInfo(final String html) {
        // Returns false for a null uri, so a null is treated like the last failed one.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks for the WRITE_EXTERNAL_STORAGE permission and asks for it when
     * needed. Otherwise, sets the track as ringtone, notification or alarm sound.
     * @param requestCode type of sound to set, also used as permission request code
     * @param trackIndex track to use
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        int permissionCheck;
        // Save request data in case user must respond to permission request
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Storage permission not granted; show an explanation if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the code that
                                // onRequestPermissionsResult receives is whatever is pending when
                                // the user confirms.
                                ActivityCompat.requestPermissions(Audio446453.this, new String[] {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; the system dialog's answer arrives in
                // onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Storage permission granted
            switch (requestCode) {
            case 1:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared once the request has been handled, so a later settings or permission result
            // does not repeat it.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only the positive button leaves the request pending; the answer then comes back through
        // onActivityResult, which resumes with the storage check if writing is now allowed.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can let this package modify
                        // system settings.
                        final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void loadPlaylist(final long maxAge) {
        // Build and start Audio446453_PlaylistManager intent
        final Intent load = new Intent("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.action.LOAD", null, this, Audio446453_PlaylistManager.class);
        load.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446453_playlist.json");
        load.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Shows the stream information in the track info dialog.
     * @param trackInfo info on the stream, may be {@link TrackInfo2#empty()}
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing these first stops onSaveInstanceState from storing the item and restarting the
        // fetch after a rotation.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so this method can also be called from a
            // task callback off the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String info = "";
                    // Compares identity with the shared empty value; then only the item's own
                    // title is shown and the info text stays empty, which hides that section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        // No stream information
                        trackInfoTitle = item.title;
                    } else {
                        final String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A song title from the stream goes below the item title after a blank
                        // line, for example the title, two line separators, then the song.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += separator + separator + trackInfo.getSongTitle();
                        }

                        // A non-zero status reads as online; the lines after it show listener
                        // counts and the bitrate, one per line.
                        info += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        info += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                        info += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                        info += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                        info += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Tag fields are emptied so values from an earlier file do not appear for a
                    // stream.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // Checks the item's uri against lastBadHtml; the result is not used here.
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE tints the icon with the primary color; any other mode restores the plain shuffle
        // icon and tints it with the secondary color.
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int filterColor;
            switch (mode) {
            case SHUFFLE:
                filterColor = primaryColor;
                break;
            case SEQUENTIAL:
            default:
                filterColor = secondaryColor;
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            }
            shuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, redraws the indicator, stores
     * the mode in preferences and shows modeText if given.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String modeText) {
        // Set shuffle mode for this activity's playlist
        Playlist currentPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens when the mode is set; switching back to SEQUENTIAL does not call
            // anything to restore the order here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode for playback service playlist
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service's list is shuffled only if its order differs from ours, so when both
            // references point to one list that was just shuffled, it is not shuffled a second
            // time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && ((playlist != null) ? !currentPlaylist.hasSameOrder(playlist) : true)) {
                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save for next time
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode called right after already sees
                // the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS use the primary tint with their own icons; OFF applies the
        // secondary tint and returns before the shared setColorFilter at the end.
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int filterColor;
            switch (mode) {
            case ONE_TRACK:
                filterColor = primaryColor;
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                filterColor = primaryColor;
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            case OFF:
            default:
                filterColor = secondaryColor;
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the local list, redraws the indicator and stores the mode
     * under REPEAT_MODE; menu calls pass null text, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String modeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    private boolean isCachedFilePresent(final String path) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service maps the name to a path that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and, for ringtones only, telephony. Each failure shows its own toast and stops.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type go to SetRingtoneService;
                    // its outcome comes back as a broadcast to SetRingtoneReceiver.
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(final String title) {
        // The text is stored even when the view is not found; later code compares it with the
        // no_track message, and it is saved in instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(final String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void stopBlinking() {
        // Does nothing until the current time view has been looked up; otherwise it stops the
        // blinker and leaves the time visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the list position, and
        // onContextItemSelected decodes both. Track info is offered only for a non-null item, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 is not one of these position-based entries, so the superclass handles
        // it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Opening the progress dialog triggers onPrepareDialog, which starts the fetch for
        // pendingTrackInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                final AudioItem listItem = playlist.getItem(position);
                if (listItem != null) {
                    listItem.type.isLiveStream();
                    pendingTrackInfoItem = listItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need permission to write system settings, then storage permission;
        // the group number doubles as the request code.
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            return true;
        case 2:
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            return true;
        case 3:
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            return true;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    final AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        final String nowPlayingText = getNowPlayingText(listItem);
                        // An item with no title or uri gives empty text, and the share falls back
                        // to the theme name in the listening_to string.
                        final String text = nowPlayingText.length() == 0
                                ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId)) : nowPlayingText;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
        // Downloads the item and plays it when done. The play command is wrapped in a
        // PendingIntent that the cache service receives.
        case 11:
            // Download the item and play it when done
            if (playlist != null) {
                final AudioItem listItem = playlist.getItem(position);
                if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                    // Separate request codes from IdGenerator keep this PendingIntent and the load
                    // PendingIntent below from replacing each other or earlier ones.
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String title = listItem.title;
                    final Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446453_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio446453_PlaylistManager.createLoadIntent(this, "Audio446453_playlist.json");
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a pending intent the download is not started.
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(listItem.uri, false, true, autoplayIntent);
                    } else {
                        final Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", listItem.uri);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }
                    // Leaves the switch so the analytics calls after it run.
                    break;
                }
            }
            // Reached when there is no playlist or the item cannot be downloaded; nothing is done.
            return true;
        case 12:
            // Download the item without playing
            if (playlist != null) {
                final AudioItem listItem = playlist.getItem(position);
                if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(listItem.uri);
                    } else {
                        final Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", listItem.uri);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if (playlist != null && audioCacheService != null) {
                final AudioItem listItem = playlist.getItem(position);
                if (listItem != null) {
                    audioCacheService.cancelDownload(listItem.uri);
                }
            }
            return true;
        case 14:
        case 15:
            // Groups 14 and 15 play the track and then fall through to the analytics calls after
            // the switch.
            playTrackAt(position);
            break;
        case 16:
            // Pause and stop act only on the service's current track of this same list; for any
            // other row nothing happens.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return true;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;
        case 18:
            // On the current track, this rewinds playback to zero and resets its download
            // progress; on another row, only the progress is reset, and that needs the cache
            // service. The list is redrawn only if something changed.
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:
            // Deletes the item's cached copy, through the bound service or by sending a DELETE
            // intent to start it.
            if (playlist != null) {
                final AudioItem listItem = playlist.getItem(position);
                if (listItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(listItem.uri);
                    } else {
                        final Intent deleteIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", listItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        // Only group 11 with a started download and groups 14 and 15 reach these calls.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means no row; it is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs() {
        // A named file shared by shuffle and repeat modes, separate from the getPreferences store
        // that holds the list position and track.
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getAnalyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins; with nothing stored it is OFF. The fallbacks to the playlist and
        // the service apply only when no preferences object is returned.
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under the key PLAYLIST_MODE, with SEQUENTIAL as the
        // default.
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's list is the same as this activity's; most UI
        // updates and broadcast handling depend on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if this app can write to the system settings, either
     * by having the WRITE_SETTINGS permission or running before Marshmallow.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        // Below API level M the permission is granted at install, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Checks for phone availability.
     * @return false if the device has no phone
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
        if (tm == null) {
            return true;
        }
        int mobileType = tm.getPhoneType();
        if (mobileType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private void savePlaylist() {
        // Build and start Audio446453_PlaylistManager intent
        final Intent save = new Intent("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.action.SAVE", null, this, Audio446453_PlaylistManager.class);
        save.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446453_playlist.json");

        // The playlist is passed to the manager through its static current playlist, not the
        // intent, so it must be set before the service starts.
        Audio446453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void expandPlaylist() {
        // Build and start Audio446453_PlaylistManager intent
        final Intent expand = new Intent("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446453_PlaylistManager.class);

        // The manager gets a starting playlist carrying the path, modes and id, plus the resource
        // array ids it builds the tracks from. The id is the class name, as for the list onCreate
        // builds from resources.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio446453/playlist_871500_495624_446453";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio446453_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446453_track_files);
        expand.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446453_track_titles);
        expand.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446453_track_descriptions);
        expand.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446453_track_types);

        // File saving
        expand.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446453_playlist.json");
        // Asks the manager to write the list to the file after expanding, which is why the
        // EXPANDED handler does not save it again.
        expand.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);
        // Starts the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in refreshAnimating and
        // onCreateOptionsMenu starts it later.
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        // Also clears any remembered request, so a menu created later does not start the
        // animation.
        refreshAnimating = false;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only give it the current playlist.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio446453);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Return to the saved list position
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another list,
            // so a paused session of this list is not restarted. autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                final boolean serviceHadCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHadCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                final boolean serviceHadCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHadCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so playFirstPending stays as it is.
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Saves list position and playlist index to resume later
     */
    private void savePlaybackState() {
        // Save the first completely visible row
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible; row 0 is stored then.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        // The playback state and current index are stored with the list position
                        // in the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" parent type.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446453_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446453_activity_title);
        // The controls stub is inflated once. With NO_ID the inflated layout keeps its own id,
        // which onToolbarSwatchReady looks up as R.id.music_controls.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The layout must contain the recycler view, as it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultColor(this);
        }
        boolean trackInfoRequested;
        // Restores the track info dialog state, the title text and the refresh flags. A saved item
        // whose details were still loading counts as a track info request.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // An index of -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // If the manager is not busy, either a playlist file is loaded or the list is built from
        // resources right away. If it is busy, its pending broadcast will bring the playlist.
        if (!Audio446453_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446453_track_types, R.array.Audio446453_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Reload at once while track info is showing, otherwise accept a day-old playlist
                loadPlaylist(!trackInfoShowing && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Not expandable, so the playlist comes straight from the four resource arrays
                // with the stored modes and no manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio446453/playlist_871500_495624_446453";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio446453_track_files,
                        R.array.Audio446453_track_titles, R.array.Audio446453_track_descriptions, R.array.Audio446453_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed again; after
            // recreation they came from saved state.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446453_track_types,
                        R.array.Audio446453_track_files);
            }
            // Shows the spinner for an expansion already running.
            if (Audio446453_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means the colors are taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while
     * track information is gathered.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:

            // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and forgets the item, so it
            // is not restarted after recreation.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        }
        default:
            return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // Each section's heading, divider and text are hidden when its value is null or empty,
            // so only the fields found are shown.
            if (trackInfoShowing && trackInfoView != null) {
                final TextView titlew = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titlew != null) {
                    titlew.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistw = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(TextView.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(TextView.VISIBLE);
                    if (artistw != null) {
                        artistw.setText(trackInfoArtist);
                        artistw.setVisibility(TextView.VISIBLE);
                    }
                } else  {
                    if (artistHeading != null)
                        artistHeading.setVisibility(TextView.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(TextView.GONE);
                    if (artistw != null)
                        artistw.setVisibility(TextView.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumw = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(TextView.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(TextView.VISIBLE);
                    if (albumw != null) {
                        albumw.setText(trackInfoAlbum);
                        albumw.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(TextView.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(TextView.GONE);
                    }
                    if (albumw != null) {
                        albumw.setVisibility(TextView.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearw = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(TextView.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(TextView.VISIBLE);
                    if (yearw != null) {
                        yearw.setText(trackInfoYear);
                        yearw.setVisibility(TextView.VISIBLE);
                    }
                } else  {
                    if (yearHeading != null)
                        yearHeading.setVisibility(TextView.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(TextView.GONE);
                    if (yearw != null)
                        yearw.setVisibility(TextView.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastw = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(TextView.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(TextView.VISIBLE);
                    if (shoutcastw != null) {
                        shoutcastw.setText(trackInfoShoutcast);
                        shoutcastw.setVisibility(TextView.VISIBLE);
                    }
                }else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(TextView.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(TextView.GONE);
                    }
                    if (shoutcastw != null) {
                        shoutcastw.setVisibility(TextView.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionw = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(TextView.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(TextView.VISIBLE);
                    if (descriptionw != null) {
                        descriptionw.setText(trackInfoDescription);
                        descriptionw.setVisibility(TextView.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Restoring the scroll is posted so it runs after the new text has
                            // been laid out; otherwise the scroll view could not reach the saved
                            // offset.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(TextView.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(TextView.GONE);
                    }
                    if (descriptionw != null) {
                        descriptionw.setVisibility(TextView.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // The fetch starts while the progress dialog is being prepared, and its callback
            // removes that dialog and opens the info dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream: ask the server for its stream information unless this url failed last time
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        final MetadataTask.ResultCallback metadataLoaded = new Audio446453MetadataCallback(this, item);
                        final MetadataTask metadataTask = new MetadataTask(metadataLoaded);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Reads the tags of a file and shows them
                final TrackInfoCallback tagsLoaded = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // Null tags, or a null tag title, fall back to the item's own title; null
                        // tags leave the other fields empty.
                        trackInfoTitle = tags != null && tags.title != null ? tags.title : item.title;
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagsLoaded);
                    trackInfoLoader = assetTask;
                    try {
                        final String localFile = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder, for example folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; without a folder the uri is
                        // used as is.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + localFile : localFile;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset has its tags read from its
                // uri by StreamInfoTask.
                final StreamInfoTask fileTask = new StreamInfoTask(tagsLoaded);
                trackInfoLoader = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted step, after this
            // prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share is either pinned to the toolbar with its icon or removed from the menu.
        if( showShareAction ) {
            final MenuItem mi = menu.findItem(R.id.share);
            if( mi != null ) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable lists; a request remembered in
        // refreshAnimating starts the animation now that the item exists.
        if( refreshAvailable ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( refreshAnimating )
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are set from the stored modes each time the menu is shown, so they match
        // changes made with the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Scrolls the current track to the top, or reports that there is none when the index is
        // invalid.
        case R.id.goto_current_track:
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.refresh:
            // Saves the list position before expanding, so refreshPlaylistView can scroll back to
            // it afterwards.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat items are handled only when a playlist exists; otherwise the superclass
            // gets the item.
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
            break;
        case R.id.share:
            String text = "";
            // Prefers the service's now-playing text unless it is the no_track message, then adds
            // the current item's url; without a track, the list's current item is used. If all are
            // empty, the theme name is shared.
            if (audioService != null && audioService.hasTrack()) {
                final String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                // Append the url to any title
                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;
        case R.id.stop:
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else
            return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resumes a saved request with the storage step once writing is allowed; if the
                // user did not allow it, the request is dropped.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the matching sound for the saved track when the first result is
        // granted; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the answer was, so a refused request is not retried.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Reads the manager's last status. An expanded list is expanded again, while a saved
            // one is reloaded with the one-day limit. Non-expandable lists are left alone.
            final PlaylistStatus status = Audio446453_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is stored so onCreate can restart the fetch; the scroll offset is stored
        // only while the info dialog is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies without recreating the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding to the START action with BIND_AUTO_CREATE creates the service if needed;
        // onServiceConnected then syncs the playlist and UI.
        if (!serviceBound && !bindRequested) {
            // Service is not yet bound and bind has not yet been requested
            bindRequested = true;
            final Intent startServiceIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag holds bindService's return value, so a failed bind is tried again on the
            // next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it is null, and onStop unregisters it and sets it
        // back to null, so registrations stay paired.
        if (audioServiceReceiver == null) {
            // Register a listener for service broadcasts
            final IntentFilter broadcastFilter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Register a listener for SetRingtoneService broadcasts
            final IntentFilter ringtoneFilter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            // Register a listener for playlist manager broadcasts
            final IntentFilter playlistFilter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446453.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Draws the controls from whatever state is known now; the service connection and
        // broadcasts update them again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio446453_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop end early and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unbinds even if only the bind request was made, so a pending connection is not left open
        // after stop.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after restart, since several setters only search when
        // these fields are null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Kill off any pending track info loader
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the layout's color for the controls bar; the foreground color
        // then tints the controls, with -1 meaning the theme color.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if( view == null )
            return;

        int id = view.getId();
        // Play gives the service this list and its current index, or 0 when there is no list.
        if( id == R.id.play ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if( id == R.id.pause ) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if( id == R.id.stop ) {
            if( audioService != null ) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if( id == R.id.prev ) {
            // When the service plays another list or none, prev and next only move this list's
            // current index and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                final Playlist playlist = this.playlist;
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if( id == R.id.next ) {
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                final Playlist playlist = this.playlist;
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if( id == R.id.indicator_shuffle ) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if( id == R.id.indicator_repeat ) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
            // a toast at each step.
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

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or another list playing, the controls reset: seek bar disabled,
            // times at 0:00, the no_track title and the play button.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so positions reported by the service map
                    // directly to progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none has been shown or it shows no_track, so
                    // text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int curTime = audioService.getPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress updater, which stops itself once playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only user drags seek, and only while
                // this list is playing; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Displays a Toast containing the specified text.
     *
     * @param text the toast text
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One toast is reused, so quick taps replace its text instead of stacking several
            // toasts.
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
     * Tints the playback controls. The secondary color used for the shuffle
     * and repeat indicators is derived from the primary color.
     * @param primaryColor color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int primaryColor) {
        // With -1, the primary color comes from the toolbar theme if one is set; otherwise the
        // current value is kept.
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The secondary color starts equal to the primary and is derived from it when a toolbar
        // theme exists; it tints only the shuffle and repeat indicators.
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), this.primaryColor);
        }
        // Update the button icons with the new color
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Selects the track in the playlist and asks the audio service to play it,
     * binding to the service first if needed.
     * @param trackIndex index of the track to play
     */
    private void playTrackAt(final int trackIndex) {
        // The index is set even without a service, so a later play button press starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so an index the adapter cannot resolve plays
        // nothing.
        final AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forces a fresh lookup of the title view at the next title update.
            trackTitleView = null;
            // Without a completed bind, the service is bound with the play intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the files on
     * disk and the playback state of the service.
     * Returns a {@link Boolean} that is true if any rows should be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the background loop reads the activity's playlist, services
         * and cache check through it.
         */
        Audio446453 audio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist and service are read once at the start; the cache service is read
            // through the activity on each use.
            final Playlist playlist = audio.playlist;
            final AudioService audioService = audio.audioService;
            boolean notifyChanged = false;
            if (playlist != null && audio.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, items are compared against AudioItem.empty()
                    // instead of the service's item.
                    final AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // Runs on a background thread and uses the list and service read once above. The
                    // loop checks isCancelled on every item so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audio.audioCacheService.isLoaded(url)) {
                                final CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                                // A saved entry is marked unsaved when caching is off or its file
                                // is gone.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName))) {
                                        // File not there, saved no more
                                        audio.audioCacheService.setSaved(url, false);
                                        notifyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        audio.audioCacheService.setSaved(url, true);
                                    } else {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    notifyChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only if automatic download is
                                // enabled and the item is downloadable and not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Only download queued items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !isCurrentTrack)) {
                                    // No longer playing or streaming
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    notifyChanged = true;
                                }
                            }
                            // Update status of currently playing item
                            if (playingList && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setStatus(url, state);
                                notifyChanged = true;
                            }
                        }
                    }
                } else {
                    // Service isn't running; playing status moot
                    final int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (audio.audioCacheService.isLoaded(url)) {
                                final CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // File not there, saved no more
                                    audio.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        audio.audioCacheService.setSaved(url, true);
                                    } else {
                                        audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                notifyChanged = true;
                            }
                        }
                    }
                }
            }
            // The result reports whether any entry changed, which onPostExecute uses to decide on
            // a redraw.
            return new Boolean(notifyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean notifyChanged = (Boolean) result;
            if (!isCancelled() && notifyChanged && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
