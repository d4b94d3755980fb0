/*
 * Drives an audio playlist screen. It gets a playlist, shows it in a list, binds to a player
 * service and a cache service, and mirrors the player's state in the seek bar, time, title and
 * button views. The playlist is either built at once from resource arrays or comes later from a
 * playlist manager service, which broadcasts when a load or expand finishes; the new list is then
 * reconciled with the one the player holds. Shuffle and repeat modes live in shared preferences
 * and are copied into both the activity's playlist and the service's. onStart binds both services
 * and registers three local receivers, and onStop saves an expandable playlist, cancels the cache
 * sync task, unbinds and unregisters them. Context menu actions set a track as ringtone,
 * notification or alarm sound after the write-settings and storage permissions, share it, show its
 * metadata in a dialog, or drive its download in the cache.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own list click listener, context menu listener and view click listener, so
 * the adapter and the control buttons wired in onCreate all report back to the methods below.
 */
public class Audio446464 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener, View.OnClickListener {
    private static boolean flag = true;
    /**
     * Last toolbar background color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be replaced, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Player service taken from the binder. It stays null until the connection arrives and is set
     * back to null in onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as binding
     * starts, not only once the service has connected; cleared on unbind or disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio446464.SetRingtoneReceiver ringtoneReceiver;
    private Audio446464.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache state with the playlist. It is started on each cache
     * connection and kept here so onStop can cancel it.
     */
    private Audio446464.CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog, saved on recreation and applied
     * again after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are what the track info dialog shows. showTrackInfo fills them,
     * onPrepareDialog turns each empty one into a hidden section, and they are saved so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null only while a fetch is pending, and that
     * is what makes onSaveInstanceState store it under GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml to decide whether a live stream's metadata should be fetched.
     * It is volatile, and restored and saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. Such a playlist travels
     * through the playlist manager service (load, expand, save) instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play the first track once both playlist and service are ready; cleared
     * after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action should show progress. It stays true only when
     * startRefreshAnimation ran before the menu item existed, so onCreateOptionsMenu can start the
     * animation later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Color passed to the theme name lookup for share text; -1 means not yet resolved, and
     * onCreate replaces it with the default.
     */
    int themeColor;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is replaced whenever the manager delivers a loaded or expanded
     * list, and it may become the very instance the service holds after onServiceConnected adopts
     * the service's copy.
     */
    private Playlist playlist;
    private AudioCacheController pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Dialog ids for the managed showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * calls.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult compares against the
     * literal 50, so the two must stay equal.
     */
    private static final int REQUEST_EDIT_WRITE_SETTINGS = 50;
    /**
     * Request codes for the storage permission. ensureStorageAndSet maps them to ringtone types (1
     * to 1, 2 to 2, 3 to 4), and onRequestPermissionsResult applies the same mapping.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Pending ringtone request and track index, kept across the asynchronous permission dialogs;
     * -1 in either means nothing is pending.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    private PlayerType streamType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one.
     */
    private Toast toast;
    /**
     * Tint for active controls and for icons in their "on" state. inactiveColor tints shuffle and
     * repeat in their "off" state. Both are set by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound turns true when the player connects. serviceBinding is set whenever bindService
     * is issued and is cleared only in onStop. onStart skips binding when either is set, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches that gate the context menu entries and their handlers for ringtone, notification,
     * alarm and share, and the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blinker applies to the current time text; it flips on every tick.
     */
    private boolean blinkVisible;
    /**
     * Handler on the looper of the thread that builds the activity (the main thread for
     * activities), used to post dialog changes from task callbacks.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is used once, by
     * onServiceConnected or refreshPlaylistView, whichever gets both playlist and service first,
     * and then reset to -1.
     */
    private int autoPlayTrack;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Connection callbacks for the player and cache services. They are built in the constructor so
     * that bind and unbind calls always pass the same instances.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current time text while a track of this playlist is paused.
     */
    private Blinker blinker;
    /**
     * Self-rescheduling runnable that refreshes the seek bar and current time once a second while
     * the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets sentinel defaults, with -1 meaning unset for the theme color, pending permission,
     * rotation and auto-play track, then builds the two service connections, the blink callback
     * and the progress updater used by the lifecycle methods.
     */
    public Audio446464() {
        this.themeColor = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service instance is read from the binder's serviceRef. Everything below
                // checks audioService for null, because that lookup can give nothing.
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                // Views are brought up to date before the playlists are reconciled, so a paused or
                // playing state shows straight away.
                updatePlaybackUi();
                // Restarts the blinking time for a track of this playlist that was already paused,
                // the same cue a Paused broadcast gives.
                if(audioService != null && Audio446464.this.isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio446464.this.blinker != null) {
                    blinker.start();
                }

                // Reconciles the two playlists. If the service already holds this same playlist,
                // the activity adopts the service's instance so the current index and state agree.
                // If the service holds nothing or an empty list, the activity hands over its own.
                // A different, non-empty playlist in the service is left alone.
                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Hand-over also zeroes the service's start index and turns auto start
                            // off, as playTrackAt does.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }

                    // A pending auto-play track wins over auto-play-first. Both are cleared after
                    // one use, so a later reconnect does not start playback again.
                    if(autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if(autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }

                // Icons follow the modes stored in preferences, not the service's.
                updateShuffleIcon(Audio446464.this.getShuffleMode());
                updateRepeatIcon(Audio446464.this.getRepeatMode());
            }

            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its last reference, so callers
                // still see a non-null service after a disconnect.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Once connected, the cache service is pointed at its cache files, and then a new
            // CacheSyncTask reconciles cache states with the playlist off the main thread.
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                cacheService.selectCache("audio_cache.dat");
                cacheService.prefetchFile("Audio446464_cache.dat");
                syncTask = new CacheSyncTask();
                // The task reads the playlist and both services through this activity field, not
                // through captured copies.
                syncTask.activity = Audio446464.this;
                syncTask.execute();
            }

            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // A disconnect also drops pendingCacheTask.
                pendingCacheTask = null;
            }
        };
        this.blinker = new Blinker(new Runnable() {
            public final void run() {
                if(currentTimeText != null) {
                    // blinkVisible tells which state this tick applies: true shows the text (0),
                    // false hides it but keeps its space (4). stopBlinking forces it visible
                    // without touching this flag.
                    if(blinkVisible) {
                        currentTimeText.setVisibility(0);
                    } else {
                        currentTimeText.setVisibility(4);
                    }

                    blinkVisible = !blinkVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            public final void run() {
                // The loop ends on its own when there is no service or no seek bar. onStop clears
                // seekBar, so the loop stops after the activity stops.
                if(audioService == null) {
                    return;
                }

                if(Audio446464.this.seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                // A position of -1 from the service means none is known, and it is shown as 0:00.
                if (position != -1) {
                    Audio446464.this.seekBar.setProgress(position);
                    Audio446464.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio446464.this.seekBar.setProgress(position);
                    Audio446464.this.setCurrentTimeText("0:00");
                }

                // The runnable reposts itself only while playing, so pausing lets the loop end.
                // updatePlaybackUi posts it again when a Playing broadcast arrives.
                if(audioService.isPlaying()) {
                    Audio446464.this.seekBar.postDelayed(this, 1000L);
                }

            }
        };
    }

    /**
     * Builds the share text from the title, with the non-empty parts of artist, album and year in
     * brackets. Examples: "Song (Band, Album, 2001)", or "Song (2001)" when only a year is set.
     * Remote items get their uri appended after a space. Without a title the uri alone is used,
     * and a null item gives empty text. The result is wrapped in listening_to unless it is empty.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        String title;
        if(item != null) {
            // The labeled block lets the titled branch skip the uri-only fallback further down.
            build: {
                title = item.title;
                if(title != null && title.length() > 0) {
                    String artist = item.artist;
                    String album = item.album;
                    String year = item.year;
                    boolean hasArtist;
                    if(artist != null && artist.length() > 0) {
                        hasArtist = true;
                    } else {
                        hasArtist = false;
                    }

                    boolean hasAlbum;
                    if(album != null && album.length() > 0) {
                        hasAlbum = true;
                    } else {
                        hasAlbum = false;
                    }

                    boolean hasYear;
                    if(year != null && year.length() > 0) {
                        hasYear = true;
                    } else {
                        hasYear = false;
                    }

                    // Parts are joined with ", " in the order artist, album, year, skipping empty
                    // ones. Example: empty artist, album "Live", year "1999" gives "Song (Live,
                    // 1999)".
                    if(hasArtist || hasAlbum || hasYear) {
                        String details = title + " (";
                        if(hasArtist) {
                            details = details + artist;
                            if(hasAlbum) {
                                details = details + ", " + album;
                            }

                            if(hasYear) {
                                details = details + ", " + year;
                            }
                        } else if(hasAlbum) {
                            details = details + album;
                            if(hasYear) {
                                details = details + ", " + year;
                            }
                        } else if(hasYear) {
                            details = details + year;
                        }

                        text = details + ")";
                    } else {
                        text = title;
                    }

                    if(item.hasUrl()) {
                        // The space keeps the uri apart from the text, whether that text is just
                        // the title or the bracketed form.
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + item.uri;
                    }
                    break build;
                }

                // Reached only when the title is null or empty; an empty uri then leaves the text
                // empty.
                if(item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        title = text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
        return title;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage write permission
     * is held, and asks for the permission otherwise. The request code and index are stored first
     * so that the asynchronous answer (a dialog click or onRequestPermissionsResult) can finish
     * the job; every path that ends the flow sets both back to -1.
     */
    private void ensureStorageAndSet(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Any result other than 0 (permission granted) starts the permission flow.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The explanation dialog appears only when the system says a rationale should be
            // shown; otherwise the request goes straight to the system.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -2 is the negative button and -1 the positive one, as the buttons
                            // showConfirmDialog adds.
                            case -2:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case -1:
                                // The request code passed here comes back in
                                // onRequestPermissionsResult, where the stored track index is
                                // applied.
                                ActivityCompat.requestPermissions(Audio446464.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the action runs at once. Example: request code 3
            // (alarm) maps to ringtone type 4, the value getRingtoneTypeName turns into the alarm
            // sound label.
            switch(requestCode) {
                case 1:
                    this.setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    this.setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    this.setTrackAs(trackIndex, 4);
            }

            // Cleared here because the request finished synchronously; no callback will clear it.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * along as an extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.LOAD", (Uri)null, this, Audio446464_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446464_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives fetched metadata, or TrackInfo2.empty() when there is none, for the item whose info
     * was requested. It clears the pending fetch at once and posts the dialog change to the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Once these are null, onSaveInstanceState no longer stores GettingTrackInfo, so
        // recreating the activity will not start the fetch again.
        Audio446464.this.trackInfoTask = null;
        Audio446464.this.trackInfoItem = null;
        if(Audio446464.this.handler != null) {
            Audio446464.this.handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it builds a fresh one and onPrepareDialog starts a new fetch.
                    Audio446464.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String shoutcastText;
                    String separator;
                    fill: {
                        // A null info or the shared empty instance (checked by identity) falls
                        // through to the title-only branch, with no listener text.
                        if(info != null) {
                            if(info != TrackInfo2.empty()) {
                                separator = System.getProperty("line.separator");
                                if(info.getSongTitle().length() > 0) {
                                    // Example: item "Radio" and song "Tune" give "Radio", two line
                                    // separators, then "Tune". Without a song title the item title
                                    // is used alone.
                                    Audio446464.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                                } else {
                                    Audio446464.this.trackInfoTitle = item.title;
                                }

                                // A non-zero status picks the online label.
                                String status = Audio446464.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                String currentListeners = Audio446464.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                                String peakListeners = Audio446464.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                                String maxListeners = Audio446464.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                                String bitrate = Audio446464.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                                StringBuilder builder = new StringBuilder();
                                // Five lines in a fixed order: status, current and unique
                                // listeners, peak, maximum, bitrate.
                                shoutcastText = builder.append(status).append(separator).append(currentListeners).append(separator).append(peakListeners).append(separator).append(maxListeners).append(separator).append(bitrate).toString();
                                break fill;
                            }
                        }

                        Audio446464.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio446464.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    Audio446464.this.trackInfoArtist = "";
                    Audio446464.this.trackInfoAlbum = "";
                    Audio446464.this.trackInfoYear = "";
                    Audio446464.this.trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    Audio446464.this.trackInfoScrollY = 0;
                    Audio446464.this.showingTrackInfo = true;
                    // The fields are filled before showDialog, because showDialog calls
                    // onPrepareDialog, which copies them into the view.
                    Audio446464.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio446464.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * SHUFFLE only retints the button with the active color and keeps its current image; every
     * other mode sets the plain shuffle image and the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and then to the service's, updates the
     * icon, stores the mode and shows the message. The local list is shuffled first, so the check
     * below can tell whether the service list already follows it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if(this.playlist != null) {
                    // needsShuffle is false only when the service list already has the local
                    // order. With no local playlist there is nothing to match, so the service list
                    // is shuffled on its own.
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if(needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum name under PLAYLIST_MODE. getShuffleMode reads it back with
                // valueOf, so renaming enum constants would stop old stored values from matching.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message keeps the change silent; the options menu path passes null.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one image. ALL_TRACKS and ONE_TRACK end with the active tint,
     * while OFF and any other mode get the plain image and the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the service, then on the activity's playlist, updates the icon,
     * stores the name under REPEAT_MODE for getRepeatMode, and shows the message when there is
     * one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if(playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        // The buttons are found lazily and cached; onStop does not clear these two.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                // 8 removes the view from layout, and 0 shows it.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True for a non-null uri different from lastBadHtml; a null uri gives false. onPrepareDialog
     * uses this to decide whether to fetch metadata for a live stream.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * then continues with ensureStorageAndSet.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(settingsIntent, REQUEST_EDIT_WRITE_SETTINGS);
                        // Returns without clearing the pending request, because onActivityResult
                        // still needs it.
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                }

            }
        }, cancelListener);
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Derives the active and inactive control colors and tints the player controls. A color of -1
     * means take the primary color of the toolbar theme; if that theme cannot be resolved,
     * activeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // Without a toolbar theme the inactive color equals the active one, so shuffle and repeat
        // look the same in both states.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), this.activeColor);
        }

        // Play, pause, prev, next and both time and title texts get the active color. Shuffle and
        // repeat start inactive, and updateShuffleIcon or updateRepeatIcon may switch them later.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid and not a live stream, and for a ringtone that the device has telephony; then it
     * starts SetRingtoneService with the item, the playlist folder and the type. Each failed check
     * shows a long toast instead. The type must be 1, 2 or 4, or the failure messages throw in
     * getRingtoneTypeName.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        Intent intent;
                        // Only the ringtone (type 1) needs telephony; notification and alarm
                        // sounds are still allowed without it.
                        if(!this.hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is found lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    /**
     * Moves the playlist's current index, then, when the adapter has an item there and the service
     * exists, hands the playlist to the service and sends a play intent carrying the track index.
     * Without an item or a service only the index moves.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi pass its title check and show
            // the service's now-playing text for the new track.
            this.trackTitleText = null;
            // When the service isn't bound yet, it is bound with the same intent, and
            // onServiceConnected then refreshes the views. Otherwise they are refreshed here.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Same lazy lookup as the other text setters; the blinker and stopBlinking use the cached view
     * too.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Builds "audio_event": "Audio" lowercased, then the suffix.
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        return builder.append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for error toasts. Any other value
     * throws, with a message such as "Invalid type: 3".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch(ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            default:
                StringBuilder builder = new StringBuilder();
                throw new IllegalArgumentException(builder.append("Invalid type: ").append(ringtoneType).toString());
        }

        return this.getString(nameRes);
    }

    /**
     * statusText is updated even when the view is missing, so later checks and the saved state
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }

    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A seed playlist with the
     * path, current modes and an id is handed over through the static setter before the EXPAND
     * intent starts, and the manager is told to save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio446464_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446464/playlist_871500_495624_446464";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio446464_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446464_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446464_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446464_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446464_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446464_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist and restores the list position. Then, with both playlist and
     * service present, it may start a pending auto-play. The adapter is created only once; later
     * calls just swap its playlist.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio446464));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex is the first fully visible row saved by savePlaylistState, kept in the
            // activity's own preferences.
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                boolean otherPlaylist;
                boolean startPlayback;
                int trackIndex;
                // Auto-play starts when the service is stopped, or when it is paused on some other
                // playlist; it never interrupts playback. Example: service paused on this
                // playlist, so otherPlaylist is false and nothing starts.
                if(this.autoPlayTrack >= 0) {
                    trackIndex = this.autoPlayTrack;
                    if(!this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        otherPlaylist = true;
                    } else {
                        otherPlaylist = false;
                    }

                    if(this.audioService.isStopped()) {
                        startPlayback = true;
                    } else if(this.audioService.isPaused()) {
                        startPlayback = otherPlaylist;
                    } else {
                        startPlayback = false;
                    }

                    if(startPlayback) {
                        this.playTrackAt(trackIndex);
                    }

                    // The pending track is consumed even when playback was not started, so it
                    // cannot fire later.
                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayFirst) {
                        return;
                    }

                    trackIndex = 0;
                    if(!this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        otherPlaylist = true;
                    } else {
                        otherPlaylist = false;
                    }

                    if(this.audioService.isStopped()) {
                        startPlayback = true;
                    } else if(this.audioService.isPaused()) {
                        startPlayback = otherPlaylist;
                    } else {
                        startPlayback = false;
                    }

                    if(startPlayback) {
                        this.playTrackAt(trackIndex);
                    }
                }

                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
     * getPreferences(0) file used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode by name, defaulting to OFF. The playlist, service and OFF
     * fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPlayerPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPlayerPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index when there is a playlist. Runs in onPause and before a
     * manual refresh.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service exists and holds a playlist that isSameAs the activity's.
     * Receivers and UI updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean playing;
        if(this.audioService != null && this.playlist != null) {
            if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
                playing = true;
            } else {
                playing = false;
            }
        } else {
            playing = false;
        }

        return playing;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as telephony present; phone type 0 means the device has no
        // phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item available, the action view is expanded to show progress and nothing is
     * left pending. Without it, the request is remembered in refreshSpinning for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.refreshSpinning = pending;
    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Brings seek bar, times, title and buttons in line with the service. Without a service, or
     * when the service holds another playlist, everything is reset to an empty state. The seek bar
     * is looked up again on each call, because onStop clears it.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(Audio446464.this.seekBar != null) {
            if(audioService == null || !Audio446464.this.isPlayingPlaylist()) {
                Audio446464.this.seekBar.setEnabled(false);
                Audio446464.this.seekBar.setProgress(0);
                Audio446464.this.updatePlayPauseButtons(false);
                Audio446464.this.setCurrentTimeText("0:00");
                Audio446464.this.setTotalTimeText("0:00");
                Audio446464.this.setTrackTitle(Audio446464.this.getString(R.string.no_track));
                Audio446464.this.stopBlinking();
                // The list is refreshed too, so rows drop any playing mark.
                RecyclerView.Adapter adapter = Audio446464.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Audio446464.this.seekBar.setEnabled(true);
                int time;
                if(audioService.hasTrack()) {
                    // The duration is the seek bar maximum, so progress values are positions in
                    // the same unit as getPosition.
                    Audio446464.this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, none was set, or it
                    // shows no_track, so a now-playing text from a broadcast is not overwritten.
                    if(Audio446464.this.trackTitleText == null || Audio446464.this.statusText == null || Audio446464.this.statusText.equals(Audio446464.this.getString(R.string.no_track))) {
                        Audio446464.this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    time = audioService.getPosition();
                    if (time != -1) {
                        Audio446464.this.seekBar.setProgress(time);
                        Audio446464.this.setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        Audio446464.this.seekBar.setProgress(0);
                        Audio446464.this.setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();
                    String totalText;
                    // An unknown duration of -1 is shown as 0:00.
                    if (time != -1) {
                        totalText = TimeFormatter.format(time);
                    } else {
                        totalText = "0:00";
                    }

                    Audio446464.this.setTotalTimeText(totalText);
                    if(audioService.isPlaying()) {
                        // Starts the once-a-second updater; it keeps going only while the service
                        // plays.
                        Audio446464.this.seekBar.postDelayed(Audio446464.this.progressUpdater, 1000L);
                    }
                } else {
                    Audio446464.this.seekBar.setProgress(0);
                }

                Audio446464.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only changes made by the user seek, and only when the service holds this
                    // playlist; the time text follows the thumb in either case.
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService == null) {
                                return;
                            }

                            if(Audio446464.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            Audio446464.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                Audio446464.this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the activity's playlist to the manager through the static setter before sending SAVE,
     * because the intent carries only the file name. The PLAYLIST_SAVED reply is ignored by the
     * receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.action.SAVE", (Uri)null, this, Audio446464_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446464_playlist.json");
        Audio446464_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlinking() {
        // Does nothing until the time text view has been found; otherwise it stops the blinker and
        // leaves the text visible.
        if(this.blinker != null && this.currentTimeText != null) {
            this.blinker.stop();
            this.currentTimeText.setVisibility(0);
        }

    }

    // Keeps the position of the service's current track when a reloaded playlist replaces the old one.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is simply handed over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // If the service list matches the activity's previous list, the index is not
                // looked up again. If it is a different playlist altogether, the method returns
                // and the service keeps its own list.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only while the new playlist has the service's
                    // playing item there. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by uri. Example: the playing track moved from
                    // index 3 to index 5 after a reload, so indexOf finds it at 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 from every lookup leaves the new playlist's current index as
                    // loaded.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state, so play and pause rows
                // show the same as before the reload.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * False when no cache service is bound or the name is empty; otherwise it checks the file at
     * the path the cache service gives for that name. Called from CacheSyncTask's background
     * thread.
     */
    private boolean isCachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions are ignored.
        if(trackIndex >= 0) {
            this.playTrackAt(trackIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index. Each carries the track index as its item id
        // and a group id that onContextItemSelected switches on: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the other entries, but with a generic header and no info
                // entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setTrackAs.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio446464_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The literal 50 is REQUEST_EDIT_WRITE_SETTINGS. If the user allowed writing settings and
        // a request is pending, the flow goes on to the storage permission; otherwise the pending
        // request is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.ensureStorageAndSet(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent intent;
            if(id == R.id.play) {
                // Play hands the playlist to the service and starts the current index, or index 0
                // without a playlist. It needs a connected service; unlike playTrackAt it never
                // binds.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the local index moves, and the list is refreshed so the highlighted row
                // follows.
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: ONE_TRACK
                // becomes ALL_TRACKS with the repeating_all_songs toast.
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
                }
            }
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so the base class handles it.
        if(item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids choose the action and the item id is the track index. Groups 1 to 4 and 6 come
        // from onCreateItemContextMenu; 11 to 19 download, play, pause, stop, reset or delete a
        // track's cached file.
        boolean handled = true;
        PendingIntent playPendingIntent;
        Intent playIntent;
        Intent loadIntent;
        Intent cacheIntent;
        Intent shareIntent;
        switch(item.getGroupId()) {
            case 1:
                if(Audio446464.this.ringtoneEnabled) {
                    // Writing system settings is required first. Without it the user is sent to
                    // the settings screen, and the storage check follows from onActivityResult.
                    if(Audio446464.this.canWriteSettings()) {
                        Audio446464.this.ensureStorageAndSet(RINGTONE_REQUEST_CODE, item.getItemId());
                    } else {
                        Audio446464.this.requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, item.getItemId());
                    }
                }
                break;
            case 2:
                if(Audio446464.this.notificationEnabled) {
                    if(Audio446464.this.canWriteSettings()) {
                        Audio446464.this.ensureStorageAndSet(NOTIFICATION_REQUEST_CODE, item.getItemId());
                    } else {
                        Audio446464.this.requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, item.getItemId());
                    }
                }
                break;
            case 3:
                if(Audio446464.this.alarmEnabled) {
                    if(Audio446464.this.canWriteSettings()) {
                        Audio446464.this.ensureStorageAndSet(ALARM_REQUEST_CODE, item.getItemId());
                    } else {
                        Audio446464.this.requestWriteSettingsPermission(ALARM_REQUEST_CODE, item.getItemId());
                    }
                }
                break;
            case 4:
                if(!Audio446464.this.shareEnabled) {
                    break;
                }

                shareIntent = null;
                if(Audio446464.this.playlist != null) {
                    AudioItem sharedItem = Audio446464.this.playlist.getItem(item.getItemId());
                    if(sharedItem != null) {
                        String shareText = Audio446464.this.buildTrackText(sharedItem);
                        // An empty share text falls back to a listening_to text built from the
                        // theme name.
                        if(shareText.length() == 0) {
                            shareText = Audio446464.this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(Audio446464.this, Audio446464.this.themeColor)});
                        }

                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(Audio446464.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio446464.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    Audio446464.this.startActivity(shareIntent);
                }
                break;
            case 6:
                if(Audio446464.this.playlist != null) {
                    AudioItem infoItem = Audio446464.this.playlist.getItem(item.getItemId());
                    if(infoItem != null) {
                        infoItem.type.isLiveStream();
                        // trackInfoItem has to be set before showDialog, because onPrepareDialog
                        // for the progress dialog reads it to choose and start the fetch.
                        trackInfoItem = infoItem;
                        Audio446464.this.showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            case 11:
                if(Audio446464.this.playlist != null) {
                    AudioItem downloadItem = Audio446464.this.playlist.getItem(item.getItemId());
                    // Only downloadable, non-live items are downloaded. The play intent lets the
                    // cache start playback of this index once the download completes.
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents stay distinct.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = Audio446464.this.playlist;
                        String title = downloadItem.title;
                        playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, Audio446464.this, AudioService.class);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", item.getItemId());
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446464_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                        }

                        // The play intent also carries a pending intent that asks the playlist
                        // manager to load the saved JSON playlist.
                        loadIntent = Audio446464_PlaylistManager.createLoadIntent(Audio446464.this, "Audio446464_playlist.json");
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio446464.this, IdGenerator.next(), loadIntent, 0));
                        playPendingIntent = PendingIntent.getService(Audio446464.this, requestId, playIntent, 0);
                        if(playPendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent that starts the cache service.
                            if(Audio446464.this.cacheService != null) {
                                Audio446464.this.cacheService.requestDownload(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                cacheIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", (Uri)null, Audio446464.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                Audio446464.this.startService(cacheIntent);
                            }

                            getEventName();
                            Audio446464.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio446464.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if(Audio446464.this.playlist != null) {
                    AudioItem downloadItem = Audio446464.this.playlist.getItem(item.getItemId());
                    if(downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                        break;
                    }

                    // Plain download without auto-play: a direct call when bound, otherwise an
                    // intent with AUTOPLAY false.
                    if(Audio446464.this.cacheService != null) {
                        Audio446464.this.cacheService.download(downloadItem.uri);
                        break;
                    }

                    loadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", (Uri)null, Audio446464.this.getApplicationContext(), AudioCacheService.class);
                    loadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", downloadItem.uri);
                    loadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                    Audio446464.this.startService(loadIntent);
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; this case has no intent fallback.
                if(Audio446464.this.playlist != null && Audio446464.this.cacheService != null) {
                    AudioItem cancelItem = Audio446464.this.playlist.getItem(item.getItemId());
                    if(cancelItem != null) {
                        Audio446464.this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                Audio446464.this.playTrackAt(item.getItemId());
                getEventName();
                Audio446464.this.getActivityTitleForAnalytics();
                break;
            case 16:
                if(Audio446464.this.audioService != null && Audio446464.this.playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if(Audio446464.this.playlist.isSameAs(Audio446464.this.audioService.getPlaylist()) && Audio446464.this.playlist.isCurrentIndex(item.getItemId())) {
                        Audio446464.this.audioService.startIndex = 0;
                        Audio446464.this.audioService.setAutoStart(false);
                        playIntent = new Intent(Audio446464.this.audioService.getPauseAction(), null, Audio446464.this, Audio446464.this.audioService.getClass());
                        Audio446464.this.startService(playIntent);
                    }
                }
                break;
            case 17:
                if(Audio446464.this.audioService != null && Audio446464.this.playlist != null) {
                    if(Audio446464.this.playlist.isSameAs(Audio446464.this.audioService.getPlaylist()) && Audio446464.this.playlist.isCurrentIndex(item.getItemId())) {
                        Audio446464.this.audioService.startIndex = 0;
                        Audio446464.this.audioService.setAutoStart(false);
                        playIntent = new Intent(Audio446464.this.audioService.getStopAction(), null, Audio446464.this, Audio446464.this.audioService.getClass());
                        Audio446464.this.startService(playIntent);
                    }
                }
                break;
            case 18:
                if(Audio446464.this.audioService != null && Audio446464.this.playlist != null) {
                    boolean reset = false;
                    // For the current track of this playlist, reset also seeks to 0; for any other
                    // row it only resets the download progress, which needs the cache service. The
                    // list is redrawn only when something was reset.
                    if(Audio446464.this.playlist.isSameAs(Audio446464.this.audioService.getPlaylist()) && Audio446464.this.playlist.isCurrentIndex(item.getItemId())) {
                        Audio446464.this.audioService.startIndex = 0;
                        Audio446464.this.audioService.setAutoStart(false);
                        Audio446464.this.audioService.seekTo(0);
                        if(Audio446464.this.cacheService != null) {
                            Audio446464.this.cacheService.setDownloadProgress(Audio446464.this.playlist.getUri(item.getItemId()), 0);
                        }

                        reset = true;
                    } else if(Audio446464.this.cacheService != null) {
                        Audio446464.this.cacheService.setDownloadProgress(Audio446464.this.playlist.getUri(item.getItemId()), 0);
                        reset = true;
                    }

                    if(reset) {
                        RecyclerView.Adapter adapter = Audio446464.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(Audio446464.this.playlist != null) {
                    AudioItem deleteItem = Audio446464.this.playlist.getItem(item.getItemId());
                    if(deleteItem != null) {
                        // Deletes through the bound service when there is one, otherwise through a
                        // DELETE intent.
                        if(Audio446464.this.cacheService != null) {
                            Audio446464.this.cacheService.deleteCache(deleteItem.uri);
                            break;
                        }

                        cacheIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", (Uri)null, Audio446464.this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", deleteItem.uri);
                        Audio446464.this.startService(cacheIntent);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls and wires their buttons, sets up the list, restores saved state, reads
     * the auto-play extra, then gets the playlist: directly from resources, through the manager,
     * or by waiting for a manager job already under way. It finishes with volume keys, rotation
     * and control colors.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio446464_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            // When inflation returns nothing, the stub is hidden (8).
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; the share fallbacks use it.
        if(Audio446464.this.themeColor == -1) {
            Audio446464.this.themeColor = ThemeHelper.getDefaultColor(this);
        }

        boolean hasTrackInfo;
        if(savedState != null) {
            // A restored trackInfoItem means a fetch was under way when the activity went away,
            // which also counts as track info being shown.
            hasTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasTrackInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if(Audio446464.this.trackInfoItem != null) {
                hasTrackInfo = true;
            }

            Audio446464.this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            Audio446464.this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            Audio446464.this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            Audio446464.this.trackInfoYear = savedState.getString("TrackInfoYear");
            Audio446464.this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            Audio446464.this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            Audio446464.this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            Audio446464.this.statusText = savedState.getString("StatusText");
            if(Audio446464.this.statusText != null) {
                this.setTrackTitle(Audio446464.this.statusText);
            }

            // Restoring these keeps the refresh item and a pending spinner across recreation.
            Audio446464.this.refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            Audio446464.this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            Audio446464.this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // While the manager is already loading or expanding, no new job is started; its broadcast
        // will deliver the playlist. Expandability is worked out again only on a fresh start.
        if(!Audio446464_PlaylistManager.isLoadingOrExpanding(this)) {
            Audio446464.this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446464_track_types, R.array.Audio446464_track_files);
            if(Audio446464.this.playlistExpandable) {
                Audio446464.this.needRefreshAction = true;
                long maxAgeMillis;
                // A load normally passes a maximum age of 86400000 ms (24 hours); 0 is passed when
                // track info was being shown or fetched.
                if(!Audio446464.this.showingTrackInfo && !hasTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446464/playlist_871500_495624_446464";
                expander = expander.fromResources(this, R.array.Audio446464_track_files, R.array.Audio446464_track_titles, R.array.Audio446464_track_descriptions, R.array.Audio446464_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.playlistId = this.getClass().getName();
                Audio446464.this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedState == null) {
                Audio446464.this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446464_track_types, R.array.Audio446464_track_files);
                Audio446464.this.needRefreshAction = Audio446464.this.playlistExpandable;
            }

            // Resumes the spinner for an expand that is still running.
            if(Audio446464_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is the music stream, so the volume keys set media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            Audio446464.this.displayRotation = display.getRotation();
        }

        // -1 means the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // foreground color.
        this.applyThemeColors(-1);
    }

    protected Dialog onCreateDialog(int dialogId) {
        Object dialog;
        switch(dialogId) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                Audio446464.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(Audio446464.this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio446464.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio446464.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the pending fetch and removes the dialog, so the next
                    // request builds a fresh one. It does nothing when no task is running.
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Audio446464.this.trackInfoTask != null) {
                            Audio446464.this.trackInfoTask.cancel(true);
                            Audio446464.this.trackInfoTask = null;
                            Audio446464.this.trackInfoItem = null;
                            Audio446464.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return (Dialog) dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // The share item is always shown in the action bar (2) with the share icon; otherwise it
        // is removed.
        if(this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed starts now.
        if(Audio446464.this.needRefreshAction) {
            Audio446464.this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(Audio446464.this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            Audio446464.this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        // Stops a pending fetch so its result doesn't arrive after the activity is gone.
        if(Audio446464.this.trackInfoTask != null) {
            Audio446464.this.trackInfoTask.cancel(true);
            Audio446464.this.trackInfoTask = null;
        }

        Audio446464.this.trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, or tells the user there is
                // none.
                if(Audio446464.this.playlist != null && Audio446464.this.playlist.isValidIndex(Audio446464.this.playlist.getCurrentIndex())) {
                    Audio446464.this.layoutManager.scrollToPositionWithOffset(Audio446464.this.playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(Audio446464.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the base
                // class.
                if(Audio446464.this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(Audio446464.this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if(Audio446464.this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView can restore it when the
                // expanded list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // These shuffle cases leave handled false, so after switching the mode the item
                // also goes to the base class.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service (of any playlist), the share text is its now-playing
                // text plus the item's uri. Otherwise the local current item is described by
                // buildTrackText. The theme name is the last fallback.
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.themeColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
        }

        if(!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if(superHandled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    protected void onPause() {
        super.onPause();
        // Saves the list position and current track each time the activity goes to the background.
        this.savePlaylistState();
        Audio446464.this.retainingConfig = false;
    }

    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == TRACK_INFO_DIALOG_ID) {
            // Fills the track info view from the fields set by showTrackInfo or restored from
            // saved state. Each optional section (heading, divider and text) is shown only when
            // its text is non-empty and removed from layout otherwise.
            if(Audio446464.this.showingTrackInfo && Audio446464.this.trackInfoView != null) {
                TextView titleView = (TextView)Audio446464.this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String title;
                    if(Audio446464.this.trackInfoTitle != null && Audio446464.this.trackInfoTitle.length() > 0) {
                        title = Audio446464.this.trackInfoTitle;
                    } else {
                        // An empty title shows the track_has_no_title string instead.
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                TextView textView;
                View heading;
                View line;
                heading = Audio446464.this.trackInfoView.findViewById(R.id.artist_heading);
                line = Audio446464.this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)Audio446464.this.trackInfoView.findViewById(R.id.artist_text);
                if(Audio446464.this.trackInfoArtist != null && Audio446464.this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(Audio446464.this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = Audio446464.this.trackInfoView.findViewById(R.id.album_heading);
                line = Audio446464.this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)Audio446464.this.trackInfoView.findViewById(R.id.album_text);
                if(Audio446464.this.trackInfoAlbum != null && Audio446464.this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(Audio446464.this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = Audio446464.this.trackInfoView.findViewById(R.id.year_heading);
                line = Audio446464.this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)Audio446464.this.trackInfoView.findViewById(R.id.year_text);
                if(Audio446464.this.trackInfoYear != null && Audio446464.this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(Audio446464.this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = Audio446464.this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = Audio446464.this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)Audio446464.this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(Audio446464.this.trackInfoShoutcast != null && Audio446464.this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(Audio446464.this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = Audio446464.this.trackInfoView.findViewById(R.id.description_heading);
                line = Audio446464.this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)Audio446464.this.trackInfoView.findViewById(R.id.description_text);
                if(Audio446464.this.trackInfoDescription != null && Audio446464.this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(descriptionView != null) {
                        descriptionView.setText(Audio446464.this.trackInfoDescription);
                        descriptionView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)Audio446464.this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting delays the scroll until the new text has been laid out;
                            // scrolling now could be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio446464.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(descriptionView != null) {
                        descriptionView.setVisibility(8);
                    }
                }

                return;
            }
        } else if(dialogId == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Starts the fetch for the item chosen in the context menu, or for one restored from
            // saved state. Live streams use MetadataTask, assets AssetInfoTask, other files
            // StreamInfoTask; each calls back through its callback object.
            AudioItem requestedItem = Audio446464.this.trackInfoItem;
            if(requestedItem != null) {
                if(requestedItem.type.isLiveStream()) {
                    // A live stream equal to lastBadHtml is not fetched again; the dialog shows
                    // the title alone at once.
                    if(Audio446464.this.isNewBadHtml(requestedItem.uri)) {
                        Audio446464.this.trackInfoItem = requestedItem;
                        ArtworkCallback artworkCallback = new ArtworkCallback(this, requestedItem);
                        MetadataTask artworkTask = new MetadataTask(artworkCallback);
                        Audio446464.this.trackInfoTask = artworkTask;
                        artworkTask.execute(new String[]{requestedItem.uri});
                    } else {
                        Audio446464.this.showTrackInfo(requestedItem, TrackInfo2.empty());
                    }
                } else {
                    Audio446464.this.trackInfoItem = requestedItem;
                    MetadataCallback metadataCallback = new MetadataCallback(this, requestedItem);
                    if(requestedItem.isAsset()) {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataCallback);
                        Audio446464.this.trackInfoTask = assetMetadataTask;

                        try {
                            String assetPath = requestedItem.uri;
                            String folder = Audio446464.this.playlist != null ? Audio446464.this.playlist.folder : null;
                            // The playlist folder prefixes the asset path. Example: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty folder leaves
                            // the uri alone.
                            if(folder != null && !"".equals(folder)) {
                                StringBuilder builder = new StringBuilder();
                                assetPath = builder.append(folder).append("/").append(assetPath).toString();
                            }

                            AssetFileDescriptor descriptor = Audio446464.this.getAssets().openFd(assetPath);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // An asset that can't be opened ends the fetch, and a fallback
                            // runnable takes over on the handler.
                            e.printStackTrace();
                            Audio446464.this.trackInfoTask = null;
                            Audio446464.this.trackInfoItem = null;
                            if(Audio446464.this.handler != null) {
                                Audio446464.this.handler.post(new TrackInfoFallbackRunnable(this, requestedItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
                        Audio446464.this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                    }
                }
            } else if(Audio446464.this.handler != null) {
                // With no item to fetch, an error toast is posted instead.
                Audio446464.this.handler.post(new ToastErrorRunnable(this));
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes every time the menu is about to
        // show; any unexpected repeat mode checks the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem checkedItem = null;
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                MenuItem checkedItem = null;
                switch(mode) {
                    case OFF:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                }

                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case RINGTONE_REQUEST_CODE:
                // The permission counts as granted only when the first result is 0. The stored
                // track index is used, because the callback carries none.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.permissionTrackIndex, 1);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.permissionTrackIndex, 2);
                }
                break;
            case ALARM_REQUEST_CODE:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAs(this.permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared in every case, including a denial and codes handled by
        // the base class.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager status chooses what to do: EXPANDED expands again,
        // SAVED loads with a 24-hour age, any other status does nothing.
        if(Audio446464.this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446464_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the activity; onPause resets it.
        Audio446464.this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only while a fetch is pending; onCreate treats its presence
        // as track info being shown.
        if(Audio446464.this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", Audio446464.this.trackInfoItem);
        }

        outState.putString("LastBad7Html", Audio446464.this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", Audio446464.this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is saved.
        if(Audio446464.this.showingTrackInfo && Audio446464.this.trackInfoView != null) {
            View scrollView = Audio446464.this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                Audio446464.this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", Audio446464.this.trackInfoScrollY);
            }
        }

        // These keys must match the reads in onCreate.
        outState.putString("TrackInfoTitle", Audio446464.this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", Audio446464.this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", Audio446464.this.trackInfoArtist);
        outState.putString("TrackInfoYear", Audio446464.this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", Audio446464.this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", Audio446464.this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", Audio446464.this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", Audio446464.this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", Audio446464.this.playlistExpandable);
        outState.putString("StatusText", Audio446464.this.statusText);
    }

    protected void onStart() {
        super.onStart();
        // The stored player type is read again each time the activity becomes visible.
        Audio446464.this.streamType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        // Binding is skipped while a bind is in progress, so repeated onStart calls do not bind
        // twice. The START intent goes to AudioService itself, since the service may not be
        // connected yet.
        if(!this.serviceBound && !this.serviceBinding) {
            Audio446464.this.serviceBinding = true;
            startIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, Audio446464.this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), Audio446464.this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // it back to null, so every start registers it once.
        if(Audio446464.this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            Audio446464.this.audioReceiver = Audio446464.this.new AudioServiceReceiver();
            if(Audio446464.this.audioReceiver != null) {
                Audio446464.this.localBroadcastManager.registerReceiver(Audio446464.this.audioReceiver, audioFilter);
            }
        }

        if(Audio446464.this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            Audio446464.this.ringtoneReceiver = Audio446464.this.new SetRingtoneReceiver();
            if(Audio446464.this.ringtoneReceiver != null) {
                Audio446464.this.localBroadcastManager.registerReceiver(Audio446464.this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(Audio446464.this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            Audio446464.this.playlistReceiver = Audio446464.this.new PlaylistManagerReceiver();
            if(Audio446464.this.playlistReceiver != null) {
                Audio446464.this.localBroadcastManager.registerReceiver(Audio446464.this.playlistReceiver, playlistFilter);
            }
        }

        // Shows the current state straight away. Before the player connects this is the empty
        // state, and onServiceConnected refreshes it.
        this.updatePlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if(Audio446464.this.playlistExpandable && !Audio446464_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(Audio446464.this.syncTask != null) {
            Audio446464.this.syncTask.cancel(true);
            Audio446464.this.syncTask = null;
        }

        if(this.cacheBound) {
            this.unbindService(Audio446464.this.cacheConnection);
            Audio446464.this.cacheBound = false;
        }

        // serviceBinding is checked as well, so a bind whose connection hasn't arrived yet is
        // still undone.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(Audio446464.this.playerConnection);
            Audio446464.this.serviceBound = false;
            Audio446464.this.serviceBinding = false;
        }

        if(Audio446464.this.audioReceiver != null) {
            Audio446464.this.localBroadcastManager.unregisterReceiver(Audio446464.this.audioReceiver);
            Audio446464.this.audioReceiver = null;
        }

        if(Audio446464.this.ringtoneReceiver != null) {
            Audio446464.this.localBroadcastManager.unregisterReceiver(Audio446464.this.ringtoneReceiver);
            Audio446464.this.ringtoneReceiver = null;
        }

        if(Audio446464.this.playlistReceiver != null) {
            Audio446464.this.localBroadcastManager.unregisterReceiver(Audio446464.this.playlistReceiver);
            Audio446464.this.playlistReceiver = null;
        }

        // Dropping these makes the next updatePlaybackUi find the views again and refresh the
        // title from the service.
        Audio446464.this.trackTitleText = null;
        Audio446464.this.seekBar = null;
        this.stopRefreshAnimation();
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background unchanged. The foreground goes to
        // applyThemeColors, where -1 means derive the color from the toolbar theme.
        if(backgroundColor != -1) {
            Audio446464.this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(Audio446464.this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED install the new list, NOT_LOADED
         * expands from resources, SAVED is ignored, and errors matter only when expanding failed.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Computed before the playlist is replaced: the service is updated only when it
                // holds no playlist or the same one as the activity's old list, so a service busy
                // with another playlist is left alone.
                if(Audio446464.this.audioService == null || Audio446464.this.audioService.getPlaylist() != null && !Audio446464.this.audioService.getPlaylist().isSameAs(Audio446464.this.playlist)) {
                    updateService = false;
                }

                // The modes are read from preferences before the swap, so the user's stored choice
                // overrides whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = Audio446464.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio446464.this.getShuffleMode();
                Playlist loadedPlaylist = Audio446464_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio446464.this.playlist = loadedPlaylist;
                    Audio446464.this.playlist.repeatMode = repeatMode;
                    Audio446464.this.playlist.shuffleMode = shuffleMode;
                    Audio446464.this.syncWithServicePlaylist(Audio446464.this.playlist);
                    Audio446464.this.refreshPlaylistView();
                    Audio446464.this.updateShuffleIcon(Audio446464.this.getShuffleMode());
                    Audio446464.this.updateRepeatIcon(Audio446464.this.getRepeatMode());
                    // The loaded list is written straight back through the manager.
                    Audio446464.this.savePlaylist();
                    if(updateService) {
                        // updateService implies audioService was non-null when checked above.
                        Audio446464.this.audioService.setPlaylist(Audio446464.this.playlist);
                        Audio446464.this.audioService.startIndex = 0;
                    }

                    Audio446464.this.updatePlaybackUi();
                    if(Audio446464.this.audioService != null && Audio446464.this.isPlayingPlaylist() && Audio446464.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio446464.this.blinker != null) {
                        Audio446464.this.blinker.start();
                    }
                }
            } else if("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio446464.this.expandPlaylist();
            } else if("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if(Audio446464.this.audioService == null || Audio446464.this.audioService.getPlaylist() != null && !Audio446464.this.audioService.getPlaylist().isSameAs(Audio446464.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio446464.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio446464.this.getShuffleMode();
                Playlist expandedPlaylist = Audio446464_PlaylistManager.getLoadedPlaylist();
                if(expandedPlaylist != null) {
                    Audio446464.this.playlist = expandedPlaylist;
                    Audio446464.this.playlist.repeatMode = repeatMode;
                    Audio446464.this.playlist.shuffleMode = shuffleMode;
                    Audio446464.this.syncWithServicePlaylist(Audio446464.this.playlist);
                    Audio446464.this.refreshPlaylistView();
                    Audio446464.this.updateShuffleIcon(Audio446464.this.getShuffleMode());
                    Audio446464.this.updateRepeatIcon(Audio446464.this.getRepeatMode());
                    if(updateService) {
                        Audio446464.this.audioService.setPlaylist(Audio446464.this.playlist);
                        Audio446464.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio446464.this.stopRefreshAnimation();
            } else if(!"com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.belvito.ostcintasucimp3.Audio446464.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        // The status extra is parsed with valueOf; only ERROR_EXPANDING has an
                        // effect, stopping the spinner.
                        switch(PlaylistStatus.valueOf(status)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                Audio446464.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }

                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if(Audio446464.this.isPlayingPlaylist()) {
                if("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                    intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    // Stopped resets time and buttons and clears a real title to "". Preparing
                    // shows the new title and the pause button before sound starts. Playing
                    // refreshes everything and starts the progress loop. Paused starts blinking
                    // the time.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
                            if(Audio446464.this.seekBar == null) {
                                Audio446464.this.seekBar = (SeekBar)Audio446464.this.findViewById(R.id.seekbar);
                            }

                            if(Audio446464.this.seekBar != null) {
                                Audio446464.this.seekBar.setProgress(0);
                            }

                            Audio446464.this.setCurrentTimeText("0:00");
                            Audio446464.this.updatePlayPauseButtons(false);
                            Audio446464.this.stopBlinking();
                            if(Audio446464.this.statusText != null && !Audio446464.this.statusText.equals(Audio446464.this.getString(R.string.no_track))) {
                                Audio446464.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if(audioService != null) {
                                Audio446464.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            Audio446464.this.updatePlayPauseButtons(true);
                            Audio446464.this.stopBlinking();
                            if(Audio446464.this.seekBar != null) {
                                Audio446464.this.seekBar.setProgress(0);
                            }

                            Audio446464.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Audio446464.this.updatePlaybackUi();
                            Audio446464.this.updatePlayPauseButtons(true);
                            Audio446464.this.stopBlinking();
                            break;
                        case Paused:
                            Audio446464.this.updatePlayPauseButtons(false);
                            if(Audio446464.this.blinker != null) {
                                Audio446464.this.blinker.start();
                            }
                    }

                    // After any state change the list is redrawn, so the row marks follow the new
                    // state.
                    RecyclerView.Adapter adapter = Audio446464.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio446464.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                        Audio446464.this.seekBar.setProgress(position);
                        Audio446464.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    String text;
                    if("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. While the service is stopped and a real title
                        // is showing, new text blanks the title instead. Example: stopped with
                        // "Song" shown, any non-empty text sets "".
                        if(text != null && text.length() != 0) {
                            if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio446464.this.statusText != null && !Audio446464.this.statusText.equals(Audio446464.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Audio446464.this.getString(R.string.no_track);
                        }

                        Audio446464.this.setTrackTitle(text);
                    } else if(!"com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action) && "com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; TRACK_CHANGED has no effect here.
                        text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                        if(text != null) {
                            Audio446464.this.setTrackTitle(text);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's per-uri state with the activity's playlist on a background
     * thread, reading the playlist and services through the activity field. The list is redrawn
     * afterwards only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446464 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService playerService = activity.audioService;
            boolean changed = false;
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(playerService != null) {
                    boolean playingThis = currentPlaylist.isSameAs(playerService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // selection, so no row counts as selected.
                    AudioItem selectedItem = playingThis ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks for cancellation before every item, so onStop's cancel ends
                    // it early.
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean selected = audioItem.isSameAs(selectedItem);
                        if(activity.cacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A saved entry whose file is gone, or any saved entry while caching
                            // is off, loses its saved mark. A downloaded but unsaved entry becomes
                            // saved if its file exists and caching is on, and is reset to NONE
                            // otherwise.
                            if(cacheItem.saved) {
                                if(!(cacheEnabled && activity.isCachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are downloaded when auto download is on and the item
                            // allows it. A PLAYING or STREAMING mark on a row that is not the
                            // current track of this playlist becomes STOPPED.
                            if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !selected)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state it is left as it
                        // is.
                        if(playingThis && selected) {
                            CacheItem.CacheState playState;
                            if(playerService.isPlaying()) {
                                if(playerService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if(!playerService.isPaused()) {
                                    continue;
                                }

                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus(uri, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded marks are reconciled;
                    // play states are not touched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); ++index) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if(activity.cacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if(cacheItem.saved) {
                                if(cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setSaved(uri, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if(cacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if(!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
