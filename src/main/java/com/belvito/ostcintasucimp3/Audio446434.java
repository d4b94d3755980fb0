/*
 * Shows one fixed list of audio tracks with player controls and drives playback through a bound
 * AudioService, with an AudioCacheService bound beside it for downloads and cached files. The list
 * is either built at once from resource arrays or requested from Audio446434_PlaylistManager,
 * whose load, expand and save results come back as local broadcasts; each new list is handed to
 * the player service and redrawn. Between onStart and onStop both services are bound and three
 * receivers are registered, so service state changes, positions and now-playing text update the
 * seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both the activity's playlist and the service's. Per-track
 * context menu actions set ringtones after permission prompts, share text, show a track info
 * dialog and control cached downloads.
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

public class Audio446434 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether a parent activity
     * can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Status bar color from the last toolbar swatch, painted behind the music controls; it stays
     * unset until onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Several paths
     * compare it with R.string.no_track to decide whether the title may be replaced, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it is null before
     * the first connection; each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested turns true as soon as bindService is called, before the connection
     * arrives, so a second onStart does not bind again; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started anew on each cache service connection and cancelled in onStop, so a stopped activity
     * does not keep syncing cache states.
     */
    private Audio446434.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog (id 2). onPrepareDialog reads these fields, the two lookup
     * paths fill them, and onSaveInstanceState stores them so a recreated activity can show the
     * same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while the progress dialog (id 3) is up, null otherwise.
     * It is saved as a parcelable, and a non-null value after recreation makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream whose uri equals this value skips the status query; the value is saved and
     * restored with the instance state. volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by Audio446434_PlaylistManager; then
     * onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the player service exist; whichever of
     * playerConnection or refreshPlaylistView sees both first consumes it. autoPlayTrack, when
     * set, wins over it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null while the menu has not been built or when needsRefresh kept it
     * out.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by updateRefreshAction when the refresh animation was asked for before refreshMenuItem
     * existed; onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable
     * and it is restored from saved state.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is meant to be visible; its OK button or a cancel clears it, and
     * it is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. When the player already holds an equivalent list, playerConnection
     * swaps in the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    private AudioCacheController cacheObserver;
    /**
     * View references are looked up lazily and cached; onStop clears seekBar and the title view so
     * the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with ThemeHelper's default color, which the
     * share fallback text passes to ThemeHelper.getThemeName.
     */
    int accentColor = -1;
    /**
     * Pending ringtone request carried across permission prompts and the system settings screen:
     * the kind (1 ringtone, 2 notification, 3 alarm) and the list position. Both return to -1
     * whenever a request finishes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors; these tint the controls and the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested turns true when
     * bindService is called; onStart binds only when both are false, and onStop unbinds when a
     * bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label; each Blinker tick applies it and then flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so it posts to the main looper; lookup
     * callbacks use it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; played once the
     * playlist and service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it binds the controls, restarts the paused
     * blink, reconciles the two playlists and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to hand back a ServiceBinder whose serviceRef points at
            // the AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            bindPlayerControls();

            // A service already paused on this list starts the blinking time label as soon as it
            // connects.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service list is replaced by ours; otherwise the service's
                // list is adopted only when isSameAs reports the two as the same, and a different
                // list is left to the service.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // startIndex and the auto-start flag are reset on every hand-over in this
                        // class, before any explicit play request.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // autoPlayTrack takes precedence over autoPlayPending; both are consumed here so
                // refreshPlaylistView does not play a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connect selects the cache files and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.prefetchFile("Audio446434_cache.dat");
            // The task gets its owner before execute, because doInBackground reads the activity's
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio446434.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up; showTrackTitle stops the
            // blinker and leaves the label visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second while playing. It reposts itself only
     * while isPlaying holds, so pausing or stopping ends the loop, and a Playing broadcast
     * restarts it through bindPlayerControls.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the label then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line: the title, then artist, album and year in brackets joined by ", "
     * with empty parts left out, then the uri when the item has a track uri. For example, title
     * "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Without a title only the uri
     * is used, and the result goes through R.string.listening_to unless it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one of artist, album or year is
                // non-empty, so a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // The uri follows after a space only for items whose hasUrl is true; for example
                // title "Song" with album "Live" becomes "Song (Live) " followed by the uri.
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + item.uri;
                }
                nowPlayingText = itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Callers check for the empty result and put in their own fallback text.
        return nowPlayingText.length() == 0 ? nowPlayingText : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Carries a ringtone request (1 ringtone, 2 notification, 3 alarm) through the storage
     * permission check. With the permission held it sets the sound at once; otherwise it asks, and
     * onRequestPermissionsResult finishes the job using the same number as its request code.
     */
    private void requestWritePermissionForRingtone(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // A rationale dialog comes first when the platform asks for one; OK then raises the system
        // prompt, while Cancel or dismissal drop the pending request.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored kind, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio446434.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                return;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, btnListener, cancelListener);
                return;
            }
            // No rationale needed: the prompt is raised directly and the pending fields stay set
            // for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
            return;
        }

        // Permission already held. Codes become RingtoneManager types, for example 3 gives
        // TYPE_ALARM, and any other code sets nothing; the pending fields are cleared either way.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks Audio446434_PlaylistManager to load the saved JSON playlist, passing maxAge as its max
     * age in milliseconds; the outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.LOAD", null,
                this, Audio446434_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446434_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from a status result. A result other than
     * TrackInfo2.empty() puts the current song under the item title after two line separators, so
     * "Radio" and song "Tune" give "Radio", a blank line, then "Tune", and builds the status text;
     * artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcastText;
        if (result != null && result != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            // One line each: online or offline by status (0 means offline), current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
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
     * Entry point for a finished live stream status query. The task fields are cleared at once,
     * and the dialog work is posted to handler so it runs on the main thread whatever thread calls
     * in: the progress dialog goes, the fields are filled, and the info dialog opens scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in secondaryColor; SHUFFLE keeps the current image
     * and uses primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode and shows toastText
     * when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled when this activity has no list or when hasSameOrder
            // reports the two orders as different; a service list that shares our order is left as
            // it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences before returning.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, then redraws the indicator
     * and stores the name under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back presses
     * and outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only when isPlaying is true
     * and the service holds this activity's list, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or for a null or empty path; otherwise checks whether a file
     * exists at the cache path the service gives for this name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows a dialog asking for the system settings write grant; OK opens the system screen for
     * this package with request code 50, and onActivityResult moves on to the storage permission
     * step when the grant was given. Cancel or dismissal clear the pending request.
     */
    private void requestSettingsPermissionForRingtone(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, btnListener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // A service with no list just receives the loaded one, without any index or state
            // carried over.
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    // The service plays a list that neither matches ours nor is the same as the
                    // loaded one, so it keeps its own and nothing is handed over.
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only when the loaded list holds the service's
                    // current item there. Otherwise the item is searched in the loaded list, first as an
                    // item and then by uri. A track that is not found leaves the loaded index
                    // unchanged.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's playback state, so a list handed over
                // mid-play reports the same state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            // startIndex is reset on this hand-over as on the others in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast so a new message replaces the shown text instead of queuing another
     * toast; null or empty messages are ignored.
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
     * Sets primaryColor and secondaryColor and tints the controls. A colorAccent of -1 means take
     * the primary color from the toolbar theme; if that theme attribute does not resolve,
     * primaryColor keeps its previous value. secondaryColor starts as primaryColor and is replaced
     * by the theme's secondary color when a theme is found.
     */
    private void applyThemeColors(int colorAccent) {
        if (colorAccent == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                colorAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeId));
                primaryColor = colorAccent;
            }
        } else {
            primaryColor = colorAccent;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeId),
                    primaryColor);
        }

        // Play, pause, prev, next, title and both times use primaryColor; the shuffle and repeat
        // indicators use secondaryColor until updateShuffleIndicator and updateRepeatIndicator
        // recolor them per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item at a list position after checks in this order:
     * external storage mounted, a playlist, an item at that index, not a live stream, and for
     * TYPE_RINGTONE a phone-capable device. Each failed check shows a long toast and stops.
     * ringtoneType is a RingtoneManager constant, which getRingtoneTypeName needs for the
     * messages.
     */
    private void setRingtoneFromItem(int listViewItemPosition, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(listViewItemPosition)) {
                    selectedItem = playlist.getItem(listViewItemPosition);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays one row: marks it current in the activity's list, hands the list to the service and
     * sends the play action with TRACK_INDEX. The row must exist in the adapter; nothing is sent
     * when the adapter yields no item or there is no service, though the list's current index is
     * still set.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, binding with the same intent finishes the job through
            // playerConnection; otherwise the controls are rebound right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlayerControls();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String baseClassName = "Audio";
        return baseClassName.toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager constants 1, 2 and 4 (ringtone, notification, alarm) to display
     * names; any other value throws IllegalArgumentException. The context menu's alarm code 3 is
     * turned into TYPE_ALARM before it reaches here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists yet, so the saved instance state and
     * the no_track checks see the last requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays through Audio446434_PlaylistManager. A
     * playlist built from the path, source, stored modes and this class's name as id is published
     * first as the manager's current playlist, then EXPAND names the arrays and asks for the
     * result to be saved. The refresh animation starts, and PLAYLIST_EXPANDED later stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio446434_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446434/playlist_871500_495624_446434";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio446434_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446434_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446434_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446434_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446434_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446434_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Shows the activity's list in the RecyclerView, creating the adapter on first use, and
     * scrolls to the row stored under listIndex. Then it runs any pending auto-play, which needs
     * the service stopped, or paused on a different list, so a service paused on this same list is
     * not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio446434));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: stopped, or paused and on another list. Example: a
                // service paused on this list gives false, and autoPlayTrack is still reset below.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here and autoPlayPending is left as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Player preferences file holding PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", 0);
    }

    /**
     * Stored REPEAT_MODE name, OFF when absent. Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist, then the service, then OFF are consulted
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPlayerPreferences();
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPlayerPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, with 0 when no row is fully visible,
     * plus the list's playback state name and current index, in this activity's own preferences.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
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
     * True when the service holds a list equivalent to ours; it says nothing about whether audio
     * is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android M on, writing system settings needs a grant given in the system settings
     * screen; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as capable; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu item does not exist
     * yet, refreshAnimating is set so onCreateOptionsMenu can replay the call; after an expand it
     * is false.
     */
    private void updateRefreshAction() {
        boolean needsReset;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsReset = false;
        } else {
            needsReset = true;
        }
        refreshAnimating = needsReset;
    }

    /**
     * Collapses the action view and drops any pending animation request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Syncs the player views with the service. When the service holds this list, the seek bar is
     * enabled with the track duration as range, title and times are filled, the progress loop
     * starts while playing and a seek listener is attached. Otherwise every view goes idle:
     * disabled bar at 0, 0:00 times, no_track title, play button shown and no blinking.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no view is cached, no text was
                    // set, or the title still says no_track, so a newer title already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;
                    // -1 means no position yet and shows 0:00; the duration below follows the same
                    // rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener. Only user drags count, and they seek
                // only while the service still holds this list; the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
            showTrackTitle();

            // Rows are redrawn after the controls go idle.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is published as the manager's current playlist before the SAVE intent goes out,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.action.SAVE", null,
                this, Audio446434_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446434_playlist.json");
        Audio446434_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the elapsed time label visible; both are skipped until the label
     * has been looked up.
     */
    private void showTrackTitle() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row without a position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id the list position, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry also needs a phone-capable device, and an invalid
     * position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446434_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestSettingsPermissionForRingtone. If the grant is now given and a request is pending,
     * the storage permission step follows; without the grant the pending request is dropped. super
     * always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestWritePermissionForRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the list to the service and starts at the list's
     * current index, or 0 without a list; pause and stop send service actions. Prev and next go
     * through the service only when it holds this list; otherwise they move the list's current
     * index and redraw, and without a list they show an error toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
                // toast.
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
     * Decodes a context menu entry: the item id is the list position and the group id the action.
     * Group 6 opens track info, groups 1 to 4 handle the sound kinds and sharing, 11 to 19 control
     * downloads and playback of that row, and unknown groups go to super, as does an id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean needsUpdate = false;
                groups:
                switch (groupId) {
                    case 1:
                        // Each sound kind first needs the write-settings grant; with it the
                        // storage permission step runs, without it the settings dialog comes first
                        // and returns through onActivityResult. A disabled kind ends at the final
                        // return true.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestWritePermissionForRingtone(1, position);
                                return true;
                            }
                            requestSettingsPermissionForRingtone(1, position);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestWritePermissionForRingtone(2, position);
                                return true;
                            }
                            requestSettingsPermissionForRingtone(2, position);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestWritePermissionForRingtone(3, position);
                                return true;
                            }
                            requestSettingsPermissionForRingtone(3, position);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem shareItem = playlist.getItem(position);
                                if (shareItem != null) {
                                    String nowPlaying = buildNowPlayingText(shareItem);
                                    // Empty share text is replaced by listening_to with the theme
                                    // name for accentColor.
                                    String shareText = nowPlaying.length() == 0
                                            ? getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, accentColor)) : nowPlaying;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Inside this inner switch a plain break leaves only the inner switch and
                        // reaches the analytics calls, while break groups leaves the outer switch
                        // and lands on the final return true.
                        switch (groupId) {
                            // Download, then play. A PendingIntent that plays this position on
                            // AudioService, carrying the list id, manager prefix, title and a
                            // nested PendingIntent that reloads the saved list, goes to the cache
                            // service to fire after the download. Each PendingIntent gets its own
                            // request code from IdGenerator, which keeps it distinct from other
                            // pending intents for the same service.
                            case 11:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(position);
                                    if (downloadItem != null && downloadItem.isDownloadable()
                                            && !downloadItem.type.isLiveStream()) {
                                        int playRequestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String stationTitle = downloadItem.title;
                                        Intent playIntent = new Intent(
                                                "com.belvito.ostcintasucimp3.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                                                position);
                                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra(
                                                "com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio446434_PlaylistManager.getPrefix());
                                        if (stationTitle != null && !stationTitle.isEmpty()) {
                                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE",
                                                    stationTitle);
                                        }
                                        Intent loadIntent = Audio446434_PlaylistManager.createLoadIntent(this,
                                                "Audio446434_playlist.json");
                                        playIntent.putExtra(
                                                "com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                                playRequestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // A bound cache service takes the request directly;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY true and
                                            // the play intent starts the cache service.
                                            if (audioCacheService != null) {
                                                audioCacheService.requestDownload(downloadItem.uri, false, true,
                                                        playPendingIntent);
                                                break;
                                            }
                                            Intent cacheDownloadIntent = new Intent(
                                                    "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheDownloadIntent.putExtra(
                                                    "com.belvito.ostcintasucimp3.extra.FROM_URI",
                                                    downloadItem.uri);
                                            cacheDownloadIntent.putExtra(
                                                    "com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                            cacheDownloadIntent.putExtra(
                                                    "com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(cacheDownloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;

                            // Download only, with AUTOPLAY false on the intent path; live streams
                            // and items that are not downloadable are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(position);
                                    if (downloadItem != null && downloadItem.isDownloadable()
                                            && !downloadItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(downloadItem.uri);
                                            return true;
                                        }
                                        Intent cacheDownloadIntent = new Intent(
                                                "com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                                downloadItem.uri);
                                        cacheDownloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY",
                                                false);
                                        startService(cacheDownloadIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            // Cancelling needs the bound cache service; there is no intent path
                            // for it.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem downloadItem = playlist.getItem(position);
                                    if (downloadItem != null) {
                                        audioCacheService.cancelDownload(downloadItem.uri);
                                        return true;
                                    }
                                }
                                break groups;

                            // Both codes play the row.
                            case 14:
                            case 15:
                                playTrack(position);
                                break;

                            // Pause here, and stop below, act only when the row is the current
                            // track of the list the service holds.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;

                            // Restart: the current row of the playing list seeks to 0; for any row
                            // the stored download progress goes back to 0 when the cache service
                            // is bound, and the list redraws when something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                                        }
                                        needsUpdate = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setDownloadProgress(playlist.getUri(position), 0);
                                        needsUpdate = true;
                                    }
                                    if (needsUpdate) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;

                            // Removes the row's cached file, directly or through a DELETE intent
                            // when the cache service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(position);
                                    if (downloadItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCache(downloadItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                                downloadItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the views and starts getting the list. The music controls are inflated into their
     * stub, control buttons report to onClick, and saved state restores the info dialog, title and
     * refresh flags. If the playlist manager is not already loading, an expandable list is
     * requested from it and a plain one is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446434_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button reports to onClick, which tells them apart by view id.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1, so the default color is filled in on first creation.
        if (accentColor == -1) {
            accentColor = ThemeHelper.getDefaultColor(this);
        }

        boolean pending;
        if (savedInstanceState != null) {
            // pending becomes true when the info dialog was showing or a lookup was in progress;
            // then the saved list is loaded with max age 0 instead of a day.
            pending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pending = true;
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
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play request is kept until the playlist and the service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no second request is made; on a fresh start the
        // flags are recomputed from the resources, and a running expansion shows the refresh
        // animation.
        if (!Audio446434_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446434_track_types,
                    R.array.Audio446434_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 milliseconds is 24 hours.
                loadPlaylist(!showingTrackInfo && !pending ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the stored modes and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446434/playlist_871500_495624_446434";
                Playlist.PlaylistExpander expanderWithFiles = expander.fromResources(this,
                        R.array.Audio446434_track_files,
                        R.array.Audio446434_track_titles,
                        R.array.Audio446434_track_descriptions,
                        R.array.Audio446434_track_types);
                expanderWithFiles.source = Playlist.PlaylistSource.AUTOMATIC;
                expanderWithFiles.shuffleMode = getShuffleMode();
                expanderWithFiles.repeatMode = getRepeatMode();
                expanderWithFiles.playlistId = getClass().getName();
                playlist = expanderWithFiles.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446434_track_types,
                        R.array.Audio446434_track_files);
            }
            if (Audio446434_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it. Dialog 3 is the progress dialog shown during a lookup;
     * cancelling it while a task runs cancels the task and removes the dialog, so the next
     * showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the toolbar with its icon when showShareAction is set, and
     * removed otherwise. The refresh item is kept only when needsRefresh holds, and an animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; pendingItem is cleared whether or
     * not a task ran.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track scrolls the current row to the top, or toasts when there is none; refresh
     * saves the scroll position and re-expands the list. Repeat items need a playlist. Share uses
     * the service's now-playing text plus the item's uri when the service has a track, otherwise
     * the list's current item, and falls back to listening_to with the theme name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistPosition();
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

            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service text counts only when non-empty and not the no_track text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = shareMessage.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, accentColor))
                        : shareMessage;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;

            // Both shuffle items leave handled false, so the item also goes to
            // super.onOptionsItemSelected.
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
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list's scroll position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the lookup behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description each show heading, divider line and
                // text only when their field is non-empty, and hide all three otherwise.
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
                        // The scroll restore is posted so it runs after the dialog content has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // pendingItem is read once here; a null item just removes the progress dialog again.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query Shoutcast status unless their uri was recorded in
                // lastBadHtml. A recorded uri shows the info dialog at once with
                // TrackInfo2.empty(), which leaves the Shoutcast section empty.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTask.ResultCallback listener = new Audio446434MetadataCallback(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Other items get tag details (title, artist, album, year) through a
                // TrackInfoCallback that posts its UI work to handler.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // A missing or empty title in the result falls back to the
                                    // item title; artist, album and year may stay null, which
                                    // hides their sections.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as a file descriptor at the playlist folder joined with the
                // uri, so folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the uri as it is.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try {
                        String trackUri = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + trackUri : trackUri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException fnfException) {
                        fnfException.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // All remaining items are read from their uri by a StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes; a repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleOptionItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatOptionItem = repeatSubMenu.findItem(resId);
                if (repeatOptionItem != null) {
                    repeatOptionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones requestWritePermissionForRingtone used; a grant sets the sound for
     * the stored position, mapping 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * and a denial sets nothing. Other codes go to super. The pending request is cleared in every
     * case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable lists, a restart refreshes ads and asks the manager's stored status: EXPANDED
     * expands the list again, SAVED reloads the saved file with a one-day max age, and other
     * states leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446434_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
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

    /**
     * Stores what onCreate reads back under the same keys. pendingItem is written only when set,
     * and the scroll offset only while the info dialog shows, taken from its live scroll view;
     * otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and the cache service, each only when neither
     * bound nor requested, then registers the three receivers with LocalBroadcastManager, so only
     * broadcasts sent through it in this process reach them. bindPlayerControls runs at once;
     * onStop does not clear audioService, so after a restart it may see the previous binding's
     * service until playerConnection connects again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playerConnection then takes over.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds both services, unregisters the receivers, forgets the cached title view
     * and seek bar, and collapses the refresh animation. An unbind is issued only when a bind was
     * requested, as unbinding a connection that was never bound throws IllegalArgumentException.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio446434_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }

        if (serviceBindRequested) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A statusBarColor of -1 leaves the controls background alone; tintColor goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int tintColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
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
     * Reacts to the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * new list with the stored modes, hand it to the service and redraw; PLAYLIST_NOT_LOADED falls
     * back to expanding the resources; an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service had no list or held
                // the old one, in which case it gets the new list below.
                boolean playlistsSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446434_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is written back at once.
                    savePlaylist();
                    if (playlistsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls and the paused blink are refreshed here as after a service
                    // connection; the expanded branch below leaves them as they are.
                    bindPlayerControls();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }
            if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistsSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio446434_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Any expansion result ends the refresh animation, even when no list came back.
                hideRefreshAction();
                return;
            }
            // Only ERROR reads a STATUS name; PlaylistStatus.valueOf throws for a name that is not
            // a constant.
            if (!"com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvito.ostcintasucimp3.Audio446434.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        default:
                            return;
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
     * Player broadcasts are handled only while the service holds this activity's list, so another
     * list's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name an AudioService.PlaybackState constant; valueOf throws for any
                // other value, including null.
                String stateName = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTrackTitle();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebinds the controls, which sets the duration and restarts the
                    // once-a-second progress loop.
                    case Playing:
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        break;

                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text shows no_track. Non-empty text is blanked when the service has
            // stopped and the title is not no_track, matching the Stopped handling above.
            if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // ERROR puts its message, when present, in the title's place.
            if (!"com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the owner's playlist
         * and both services through it.
         */
        Audio446434 owner;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            // Needs both a playlist and the cache service. autoSave comes from isCacheEnabled and
            // autoQueue from isAutoDownloadEnabled.
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean autoSave = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = ownerPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's item, and the current-row step
                    // below also requires samePlaylist.
                    AudioItem currentAudioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = ownerPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so onStop's cancel takes effect
                    // between rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem affectedItem = ownerPlaylist.getItem(i);
                        if (affectedItem != null) {
                            String affectedUri = affectedItem.uri;
                            boolean isSameTrack = affectedItem.isSameAs(currentAudioItem);
                            if (owner.audioCacheService.isLoaded(affectedUri)) {
                                CacheItem affectedCacheItem = owner.audioCacheService.getCacheItem(affectedUri);
                                // A saved entry stays saved only while caching is enabled and its
                                // file still exists; otherwise it is marked unsaved. A downloaded
                                // entry not yet saved becomes saved under the same conditions, or
                                // drops back to NONE. Example: caching off and state DOWNLOADED
                                // gives NONE.
                                if (affectedCacheItem.saved) {
                                    if (!(autoSave && owner.cachedFileExists(affectedCacheItem.fileName))) {
                                        owner.audioCacheService.setSaved(affectedUri, false);
                                        changed = true;
                                    }
                                } else if (affectedCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoSave && owner.cachedFileExists(affectedCacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(affectedUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(affectedUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = affectedCacheItem.state;
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (affectedItem.isDownloadable() && !affectedItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(affectedItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isSameTrack)) {
                                    owner.audioCacheService.setStatus(affectedUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, while a
                            // stopped player leaves it unchanged.
                            if (samePlaylist && isSameTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(affectedUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the saved and downloaded rules apply, and no
                    // row gets a playing state.
                    int itemCount = ownerPlaylist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem affectedItem = ownerPlaylist.getItem(i);
                        if (affectedItem != null) {
                            String affectedUri = affectedItem.uri;
                            if (owner.audioCacheService.isLoaded(affectedUri)) {
                                CacheItem affectedCacheItem = owner.audioCacheService.getCacheItem(affectedUri);
                                if (affectedCacheItem.saved) {
                                    if (autoSave && owner.cachedFileExists(affectedCacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setSaved(affectedUri, false);
                                } else {
                                    if (affectedCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoSave && owner.cachedFileExists(affectedCacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(affectedUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(affectedUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // changed tells onPostExecute whether any entry was updated; starting a download alone
            // does not set it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object parameter) {
            Boolean result = (Boolean) parameter;
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
