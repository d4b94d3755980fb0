/*
 * Runs a music screen. A RecyclerView lists the playlist, and buttons and a seek bar send play,
 * pause, stop, skip and seek intents to a bound AudioService. Local broadcasts and a one-second
 * poller feed the service's state back into the controls. The playlist comes either straight from
 * resource arrays or from Audio446426_PlaylistManager, which passes it through a static slot; its
 * broadcasts replace currentPlaylist, which is then synced into the service. A background task
 * reconciles AudioCacheService entries with cache files and player state. Row menus show track
 * info, share, set ringtone, notification or alarm sounds after permission steps, and start
 * downloads; bindings and receivers live from onStart to onStop.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio446426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Keys in the activity's own getPreferences file. LISTINDEX holds the first fully visible row,
     * which refreshAdapter reads back to restore the scroll. savePlaybackState also writes the
     * current track index and the playback state name under the next two keys.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String CURRENTTRACK = "currentTrack";
    private static final String PLAYERSTATE = "playerState";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is passed to loadPlaylist as
     * the maximum age extra; onCreate passes 0 instead while a track info dialog or fetch is being
     * restored.
     */
    private static final long A_DAY = 24 * 60 * 60 * 1000L;
    /**
     * Name of the shared preferences file that stores the PLAYLIST_MODE and REPEAT_MODE enum
     * names. It is a different file from the getPreferences one that holds the scroll position.
     */
    private static final String PREFS = "com.belvito.ostcintasucimp3.AudioActivity";

    // dialog ids
    private static final int SHOWTRACKINFO2 = 2;
    /**
     * Managed dialog ids for showDialog: SHOWTRACKINFO2 is the info dialog and METADATA the
     * progress dialog shown while info is fetched. They live apart from the context menu groups
     * below, so equal values such as 2 do not clash.
     */
    private static final int METADATA = 3;

    // context menu groups, also used as permission request codes for the sound types
    private static final int SET_RINGTONE = 1;
    /**
     * requestSetSound maps these group values, not RingtoneManager types, to setSound; for example
     * group 2 becomes RingtoneManager.TYPE_NOTIFICATION before setSound runs.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    /**
     * TRACK_INFO is tested before the switch in onContextItemSelected, so it is handled without
     * reaching the default branch that defers to super.
     */
    private static final int TRACK_INFO = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult re-checks
     * canWriteSettings when a result arrives under this code.
     */
    private static final int CONFIRM_WRITE_SETTINGS = 50;

    /**
     * File name shared by the load, expand and save requests to the playlist manager, so all three
     * work on the same stored playlist.
     */
    private static final String URLPLAYLIST = "Audio446426_playlist.json";

    /**
     * Local broadcast actions from the audio service, registered together in onStart for
     * AudioServiceReceiver. The receiver ignores them while this activity's playlist is not the
     * one the service plays.
     */
    private static final String ACTION_STATE_CHANGED = "com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.belvito.ostcintasucimp3.broadcast.ERROR";

    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
     * A null field therefore means "not registered" and prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Current cache reconciliation task, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate fills in ThemeHelper.getDefaultColor; both share paths use it to
     * name the theme in their fallback text.
     */
    int themeId = -1;
    /**
     * Track info dialog state. applyTrackInfo fills the strings, and onPrepareDialog reads them to
     * show or hide each section. onSaveInstanceState and onCreate carry the strings and the
     * description scroll offset across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; a non-null value means a fetch or its progress dialog is
     * pending. It is saved as "GettingTrackInfo", so a recreated activity restarts the fetch when
     * the METADATA dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog refuses to
     * fill the dialog while it is false, and onSaveInstanceState measures the scroll offset only
     * while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Set from the binder in onServiceConnected. serviceBinding is true from a bindService call
     * until onStop, and serviceBound from connection until a disconnect or onStop. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining = false;

    /**
     * The playlist this activity shows, which can be a different object from the service's
     * playlist. isPlaylistPlaying compares the two with isSameAs, and onServiceConnected replaces
     * this field with the service's instance when they match.
     */
    private Playlist currentPlaylist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The sound-setting request waiting on a permission step: pendingType is a SET_* group and
     * pendingIndex the row. Both are -1 when nothing is waiting, and they are reset after a grant,
     * denial or cancel.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Views cached on first lookup. onStop nulls trackTitleText and seekBar, and playTrack nulls
     * trackTitleText, so the next setter finds them again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a real title is showing, and saved as
     * "StatusText".
     */
    private String statusText;

    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and its two consumers, refreshAdapter and onServiceConnected, clear it after use.
     */
    private boolean playFirstTrack;

    /**
     * Row to play when the screen opens, read from the "AutoPlayTrack" intent extra; -1 means
     * none. refreshAdapter and onServiceConnected reset it to -1 after acting on it.
     */
    private int autoPlayTrack = -1;
    /**
     * ARGB colors with alpha 0xDF, 223 of 255 or about 87% opaque, used until applyToolbarColor
     * replaces them. activeColor tints the transport controls, and inactiveColor the off state of
     * the shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Toolbar swatch color, applied to the controls' background in onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * One Toast that showToast creates on first use and then reuses for every later message.
     */
    private Toast toast = null;

    private static boolean firstRun = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Whether the playlist is managed through load and expand. It decides whether the refresh
     * action exists, whether onStop saves the playlist and whether onRestart reloads it. It is
     * saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item; it is null before the options menu exists, or when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshItem;

    /**
     * Set when a refresh animation is requested before refreshItem exists. onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * True while cacheConnection is bound. onStart stores the bindService result here, so onStop
     * unbinds only a binding that was made.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Volatile, so a write on one thread is visible to readers on another. isDifferentFromLast
     * compares a live stream url with it, and it survives recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // toggles the visibility of the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the stored visibility and then flips it, so the label alternates
            // between visible and invisible. Because blinkVisible starts false, the first tick
            // hides the label; a null label makes the tick do nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Nulled when the cache service disconnects.
     */
    private AudioCacheController cacheController;

    /**
     * Read by the blinker when it runs, not when it is built, so declaring it after the blinker
     * field works.
     */
    private boolean blinkVisible = false;

    /**
     * Gates for the row context menu entries and for the matching branches in
     * onContextItemSelected. shareMenuEnabled separately controls the share action in the toolbar
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate from the expandable
     * check and saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * Created on the thread that builds the activity, the UI thread, so runnables posted here may
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Progress poller. It reschedules itself on the seek bar every 1000 ms only while the service
     * reports playing, so it stops by itself after a pause or stop. It returns at once once onStop
     * has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // getPosition returns -1 when no position is known; the label then reads 0:00 instead
            // of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Hands source to the service unless the service already plays an unrelated list. If the
     * service's list neither matches currentPlaylist nor isSameAs source, the method returns and
     * the service keeps its own list. Otherwise the service's current track is located in source
     * and its playback state copied over, so a freshly loaded list keeps the highlighted track and
     * state. A service with no playlist gets source as it is.
     */
    private void syncPlaylist(Playlist source) {
        if (audioService != null && source != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass currentPlaylist as source, so this compares the service list with
                // the new list itself. A match skips the index search below.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (servicePlaylist.isSameAs(source)) {
                        // The service's index is kept when source holds the service's current
                        // track there; otherwise the track is searched for in source, first as an
                        // item and then by url, and the index is -1 when neither finds it.
                        int index = servicePlaylist.getCurrentIndex();
                        // Example: the service is on index 3, and the reloaded list moved that
                        // track to row 5. areSame fails at 3, indexOf returns 5, and source's
                        // current index becomes 5.
                        if (index == -1 || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = source.indexOf(item);
                                if (index == -1) {
                                    index = source.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1 or out of range leaves source's own current index
                        // untouched.
                        if (source.isValidIndex(index)) {
                            source.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }

                // Reached when the lists match or the index was resolved. The new list takes over
                // the service's Preparing, Playing, Paused or Stopped state, so the row display
                // matches the player.
                source.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(source);
            // startIndex is reset to 0 after each setPlaylist call this activity makes on the
            // service.
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored, so playTrack only ever receives zero or larger.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Formats "title (artist, album, year)" leaving out empty parts, e.g. title T, album B and
     * year Y give "T (B, Y)", artist A alone gives "T (A)". Without a title the url is used. Only
     * non-empty text is wrapped in listening_to, so a null item gives empty text.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // With a url, the address follows the title after one space. For example title
                // "T", artist "A" and a url give "T (A) " followed by the url. The title is
                // non-empty on this path, so the space is added.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Example: the text "T (A)" becomes the single argument of the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Starts setting a sound of the given group type for the given row once storage write
     * permission is settled. Without the permission it asks for it, through a rationale dialog
     * first when the system says one should be shown. The group value is the request code, so
     * onRequestPermissionsResult can resume. With the permission, the group maps to its
     * RingtoneManager type and setSound runs at once.
     */
    private void requestSetSound(final int audio446426_type, final int audio446426_index) {
        // The pending pair is recorded before any dialog or request, because the permission
        // callback carries only the request code and needs pendingIndex to know the row.
        pendingType = audio446426_type;
        pendingIndex = audio446426_index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds this request's group, because the pair
                                // was set at the top of the method.
                                ActivityCompat.requestPermissions(Audio446426.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale is due, so the system permission prompt is shown directly with the
                // group as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, audio446426_type);
            }
        } else {
            // Group to RingtoneManager type: SET_RINGTONE to TYPE_RINGTONE, SET_NOTIFICATION to
            // TYPE_NOTIFICATION and SET_ALARM to TYPE_ALARM; the pending pair is then cleared.
            switch (audio446426_type) {
                case SET_RINGTONE:
                    setSound(audio446426_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setSound(audio446426_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setSound(audio446426_index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing its name and the
     * maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, which expands from resources in the second case.
     */
    private void loadPlaylist(long playlistLoadMillis) {
        Intent loadIntent = new Intent("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.action.LOAD", null, this, Audio446426_PlaylistManager.class);
        loadIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", URLPLAYLIST);
        loadIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistLoadMillis);

        startService(loadIntent);
    }

    /**
     * True for a non-null url that differs from lastBadHtml; with lastBadHtml null, any non-null
     * url counts as different. onPrepareDialog skips the metadata fetch for a live stream whose
     * url is not different.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields. Real metadata, meaning non-null and not the shared
     * TrackInfo2.empty() instance, appends the song title after a blank line. For example
     * "Station" and "Song" give "Station", two line breaks, "Song". It also builds five status
     * lines: online or offline, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared, so those dialog sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcast = "";
        String title = null;

        // The empty marker is compared by reference, so another object that holds no data still
        // takes the metadata branch.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                title = item.title + lineSep + lineSep + metadata.getSongTitle();
            } else {
                title = item.title;
            }

            // A metadata.status of 0 reads as offline; any other value reads as online.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            title = item.title;
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for a finished info fetch. It clears the task and pending item at once. It then
     * posts to the UI handler, which drops the progress dialog, fills the fields, resets the
     * scroll to the top and shows the info dialog. That work runs on the UI thread whichever
     * thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instance, so the next fetch builds
                    // a new one.
                    removeDialog(METADATA);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWTRACKINFO2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }


    /**
     * SEQUENTIAL resets the icon and uses inactiveColor; SHUFFLE keeps the current icon and uses
     * activeColor. Any other value sets its own inactive tint and returns. A missing indicator
     * view makes the method a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int color;

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both the local and the service playlist, shuffling on SHUFFLE. It then
     * updates the indicator, persists the mode name under PLAYLIST_MODE and shows message when it
     * is non-empty; menu items pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or
            // hasSameOrder(localPlaylist) returns false. So a service list whose order
            // hasSameOrder reports as equal to the freshly shuffled local one is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (localPlaylist == null || !servicePlaylist.hasSameOrder(localPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS the plain icon, both tinted with activeColor by the SRC_IN filter after the
     * switch. A missing indicator view makes the method a no-op.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int color;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeColor;

                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, then on the
     * indicator. It persists the name under REPEAT_MODE with a synchronous commit and toasts a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null) {
            localPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back or an outside touch
     * goes to cancelListener instead. Callers reset the pending request on every path other than
     * OK.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and the list it plays is this
     * activity's; otherwise play shows. Example: the service plays a different screen's list, so
     * isPlaying is true but isPlaylistPlaying is false, and play stays visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playable = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a connected cache service or with a null or empty file name. Otherwise it
     * tests whether a file exists at the path the cache service gives for that name.
     */
    private boolean isCacheFilePresent(String cacheFileName) {
        return cacheService != null && cacheFileName != null && cacheFileName.length() > 0 && new File(cacheService.getCachePath(cacheFileName)).exists();
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
     * passes. From 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this
     * false, which hides the ringtone entry and makes setSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request and offers to open the system write-settings screen. OK starts
     * that screen for a result under CONFIRM_WRITE_SETTINGS, and onActivityResult resumes with
     * requestSetSound, where the storage permission is handled as the second step.
     */
    private void requestWriteSettings(final int audio446426_type, final int audio446426_index) {
        pendingType = audio446426_type;
        pendingIndex = audio446426_index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri opens the settings page of this package rather
                        // than a general list.
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, CONFIRM_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. Every message goes through the single cached Toast, whose text
     * is replaced before show.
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
     * Derives and applies the control colors. An rgb of -1 takes the primary color of the toolbar
     * theme, leaving activeColor unchanged when that theme attribute is missing; other values are
     * used as given. inactiveColor becomes the theme's secondary color relative to activeColor, or
     * equals activeColor without a toolbar theme. Play, pause, skip, title and time views take
     * activeColor, and shuffle and repeat take inactiveColor until their indicators are updated.
     */
    private void applyToolbarColor(int rgb) {
        if (rgb == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                rgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
                activeColor = rgb;
            }
        } else {
            activeColor = rgb;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView rew = (ImageView) findViewById(R.id.prev);
        if (rew != null) {
            rew.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView ffwd = (ImageView) findViewById(R.id.next);
        if (ffwd != null) {
            ffwd.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones, telephony. It toasts the first failure and stops there. If all pass, it hands
     * the item, its playlist folder and the RingtoneManager type to SetRingtoneService, whose
     * RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
     */
    private void setSound(int index, int audio446426_type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(audio446426_type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields null here rather than reaching getItem.
        AudioItem item = localPlaylist.isValidIndex(index) ? localPlaylist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(audio446426_type)), Toast.LENGTH_LONG).show();
            return;
        }

        // The phone-type check applies to ringtones only; notification and alarm sounds still go
        // ahead without telephony.
        if (!hasTelephony() && audio446426_type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
        intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", audio446426_type);
        startService(intent);
    }

    /**
     * Looks the view up lazily and does nothing when the layout has no total time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Makes the given row current locally. With a service, it hands the service this playlist with
     * autoStart off and sends the play action carrying the index. The item comes from the adapter;
     * a null item stops before the service is touched, though the local index is already set.
     * Without a binding it binds with the same intent; with one it refreshes the controls at once.
     */
    private void playTrack(int index) {
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null) {
            localPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(localPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Drops the cached title view, so the next setTrackTitle looks it up again.
            trackTitleText = null;

            if (!serviceBound) {
                // bindService is asynchronous; onServiceConnected runs updatePlayback once the
                // binding completes.
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayback();
            }
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Returns "audio_event", the lowercased type name followed by a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value. setSound passes only the three supported types.
     */
    private String getTypeName(int type) {
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringRes);
    }

    /**
     * statusText is set even when the view is missing, so the text is still saved and compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. The expander's
     * playlist, with the saved path, modes and this class name as id, goes into the manager's
     * static slot before the EXPAND intent starts. That intent names the resource arrays and the
     * file and asks for a save afterwards. The refresh animation runs until a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446426/playlist_871500_495624_446426";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio446426_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446426_track_files);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446426_track_titles);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446426_track_descriptions);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446426_track_types);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", URLPLAYLIST);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist: the first call creates the PlaylistAdapter, and later calls swap its
     * playlist. It scrolls to the saved LISTINDEX row, then starts auto play if requested.
     * autoPlayTrack wins over playFirstTrack. Either plays only when the service is stopped, or
     * paused on another list, so a list paused by the user is not restarted. Example:
     * autoPlayTrack 2 with the service paused on this list plays nothing and resets autoPlayTrack
     * to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio446426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Row 0 is used when no scroll row has been saved yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int startTrack = prefs.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startTrack);
            }
        }

        // Without a playlist or a service the auto-play requests stay set, so onServiceConnected
        // can act on them later.
        if (currentPlaylist == null || audioService == null) {
            return;
        }

        boolean samePlaylist;

        if (autoPlayTrack >= 0) {
            samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (playFirstTrack) {
            samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        playFirstTrack = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * The saved name wins whenever the preferences exist, defaulting to OFF; the playlist and the
     * service are consulted only when getPrefs returns null. Enum.valueOf throws
     * IllegalArgumentException on a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode != null) {
            return repeatMode;
        }

        if (currentPlaylist != null) {
            return currentPlaylist.repeatMode;
        }

        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (currentPlaylist != null) {
            return currentPlaylist.shuffleMode;
        }

        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * current track index and the playback state name in the activity's private preferences. It is
     * called from onPause and before a refresh, so refreshAdapter can restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastPosition == -1) {
            lastPosition = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        editor.putInt(LISTINDEX, lastPosition);
        if (currentPlaylist != null) {
            editor.putString(PLAYERSTATE, currentPlaylist.playbackState.name());
            editor.putInt(CURRENTTRACK, currentPlaylist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True only when both exist and this activity's list isSameAs the service's list. The buttons,
     * seek bar and receivers use it to tell "this list is playing" from "another list is playing".
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Before onCreateOptionsMenu
     * has run, refreshItem is null and the request waits in refreshPending.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // the menu is not ready yet, start once it is created
            refreshPending = true;
        }
    }

    /**
     * Zeroes the seek bar, finding it first if needed, and resets the time label to 0:00.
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
     * Collapses the refresh action view and clears any waiting request, so a later menu creation
     * does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Brings the controls in line with the service. When the service is missing or plays another
     * list, the bar is disabled, times read 0:00, the title says no_track, the time blinks and
     * rows are redrawn. Otherwise the bar's maximum is the duration, so progress values are
     * positions in the same unit. The title is filled if none is showing, times are set, the
     * poller starts while playing, and user drags seek the service.
     */
    private void updatePlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track the bar stays enabled at 0, and the title and times keep their
        // previous text.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // Replaces only a missing or no_track title, so text set by a NOW_PLAYING_TEXT_CHANGED
            // broadcast is not overwritten.
            if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String curTimeString;
            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                curTimeString = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(0);
                curTimeString = "0:00";
            }
            setCurrentTime(curTimeString);

            String totalTimeString;
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                totalTimeString = TimeFormatter.format(totalTime);
            } else {
                totalTimeString = "0:00";
            }
            setTotalTime(totalTimeString);

            // Starts the one-second poller only while playing; a paused track keeps the position
            // just set.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener replaces the previous one on each call. Programmatic setProgress calls
        // report fromUser false and are ignored. A drag while another list plays only moves the
        // label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                if (isPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }

                String timeText = TimeFormatter.format(progress);
                setCurrentTime(timeText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());

    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent starts. The PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.action.SAVE", null, this, Audio446426_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", URLPLAYLIST);
        Audio446426_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stopping leaves the label in whatever visibility the last tick set.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing until the time view has been looked up; the label is set visible right after
     * the blinker starts.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect, takes the service from the binder's reference, syncs the controls and reconciles
     * playlists. An empty service playlist receives currentPlaylist. A matching one replaces
     * currentPlaylist and the adapter's list, so the screen follows the service's current index
     * and order. Pending auto play then starts without the stopped-or-paused test that
     * refreshAdapter applies. Indicators are refreshed from the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0,
                                       IBinder binder) {
            // serviceRef.get() can yield null, which the null checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayback();
            // A paused track of this list stops the blink that updatePlayback or an earlier state
            // change may have started.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A null or empty service playlist counts as having no list, so the service simply
                // takes this one.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSameAs(playlist)) {
                    currentPlaylist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets onStart bind again; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects the cache file, prefetches this screen's cache file and starts a new
     * reconciliation task. On disconnect, clears the bound flag and the controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.prefetchFile("Audio446426_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio446426.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Reconciles the cache service's per-url records with cache files and the player on a
     * background thread. Its Boolean result reports whether any record changed. It reads the
     * playlist, player and cache service from activity, which the connection callback sets before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446426 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            AudioService player = activity.audioService;
            boolean anyChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made while the loop runs takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (player != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(player.getPlaylist());
                    // When another list plays, the AudioItem.empty() placeholder stands in for the
                    // current item, and isPlaylistPlaying false keeps the status updates below
                    // from firing.
                    AudioItem currentItem = isPlaylistPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before every item, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A saved record needs the cache enabled and its file on disk; if
                            // either is missing, the saved flag is cleared. An unsaved DOWNLOADED
                            // record becomes saved when both hold, otherwise it drops back to
                            // NONE. Example: cache disabled and an unsaved DOWNLOADED record gives
                            // status NONE and anyChanged true.
                            if (cacheItem.saved) {
                                if (!cacheEnabled || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(url, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto download on, queued items that are downloadable and not
                            // live are started. Starting a download is not counted as a change.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrent)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }

                        // The current row's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Other player states leave the record
                        // alone.
                        if (isPlaylistPlaying && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                anyChanged = true;
                            } else if (player.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the saved and downloaded checks run, and no status is
                    // moved to PLAYING, PAUSED or STOPPED.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.isLoaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                if (!cacheEnabled || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(url, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setSaved(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread. Rows are redrawn only when the task was not cancelled, something
         * changed and recyclerView is still set.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            if (isCancelled() || !anyChanged.booleanValue()) {
                return;
            }

            if (activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while this activity's list is the one
     * playing. Another screen's playback therefore leaves this title, bar and buttons alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant: valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException on
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title and the pause button, with the time
                    // blinking at 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                       // Playing runs the full refresh, which also starts the poller, then forces
                       // the pause button and the blink.
                       updatePlayback();
                       updatePlayButtons(true);
                       startBlink();
                        break;
                    // Paused shows the play button and stops the blink, leaving the last position
                    // on screen.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlink();
                        break;
                    // Stopped clears a real title to empty text but keeps no_track, so the title
                    // slot is blank after a stop rather than naming the old track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows, so the highlighted row follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when missing and is shown in the same unit
                // as the bar's maximum.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTime(timeText);
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, incoming text is replaced by "", so a stopped player keeps a blank
                // title. A no_track or null status lets the text through.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (ACTION_ERROR.equals(action)) {
                // Error messages take the title slot and stay until the next title update.
                String status = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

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
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's static playlist as
     * currentPlaylist with the saved repeat and shuffle modes, sync it into the service and
     * rebuild the adapter and indicators. They give it to the service when the service had no list
     * or played the old one. LOADED also saves the list and refreshes the controls. NOT_LOADED
     * starts an expand from resources, and EXPANDED or an ERROR_EXPANDING error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Evaluated before currentPlaylist is replaced, so it compares the service with
                // the old list. A service without a list counts as playing ours and receives the
                // new one; a null service gives false.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist playlist = Audio446426_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Saved modes override whatever the loaded file carried.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back to URLPLAYLIST through the manager.
                    savePlaylistToFile();

                    if (playlistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updatePlayback();

                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            stopBlink();
                        }
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Same test as for LOADED, taken before the swap.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio446426_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    currentPlaylist = sharedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs a reaction, ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Routes the transport buttons. Play hands currentPlaylist to the service and plays its
     * current index, or 0 with no list; pause and stop go straight to the service. Previous and
     * next act on the service when this list plays, and otherwise only move the local current
     * index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: the user moved the local index to 4 with next while nothing played;
                    // play now starts row 4.
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(currentPlaylist != null) {
                    // Rows are redrawn so the moved current index shows without the service being
                    // involved.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
     * The menu item id carries the row position and the group id the action, as added in
     * onCreateItemContextMenu. Id -1 and unknown groups go to super. Every case that breaks falls
     * through to the final return true, so an action that could not run is still reported as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only stores the item and shows the progress dialog; onPrepareDialog then starts the
        // fetch for pendingItem.
        if (groupId == TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(METADATA);
                }
            }
            return true;
        }

        switch (groupId) {
            case SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Two steps: system write-settings access first when it is missing, then the
                    // storage permission inside requestSetSound.
                    if (canWriteSettings()) {
                        requestSetSound(SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(SET_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION, position);
                    }
                    return true;
                }
                break;

            case SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(SET_ALARM, position);
                    } else {
                        requestWriteSettings(SET_ALARM, position);
                    }
                    return true;
                }
                break;

            case SHARE_TRACK:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // getNowPlayingText gives empty text for an item with no title or
                            // url.
                            String title = getNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                // Fallback example: with no usable text, the shared line is
                                // listening_to formatted with the theme name.
                                title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

            case 11: {
                // download the track and play it when done
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep these PendingIntents apart. PendingIntents
                        // that differ only in extras match each other, and with flags 0 the
                        // earlier one would come back with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        // The play intent carries the track index, playlist id, manager action
                        // prefix, an optional title and a PendingIntent for the playlist load
                        // request. All of it is handed to the cache service with the download
                        // request.
                        Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446426_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio446426_PlaylistManager.createLoadIntent(this, URLPLAYLIST);
                        playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the request goes through it directly.
                            // Otherwise a DOWNLOAD intent carries the url and the same play
                            // PendingIntent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12: {
                // download the track without playing it
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the DOWNLOAD intent uses AUTOPLAY false
                        // and carries no play intent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound service; without it the case breaks.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Plays the row like a tap on it.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // pause the current track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // stop the current track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                // restart the track from the beginning
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // For the current row of this playing list the track seeks to 0 and its
                    // download progress resets. For other rows only the progress resets, and only
                    // when the cache service is bound.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(currentPlaylist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: {
                // delete the cached file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes through the bound service when present, otherwise through
                        // a DELETE intent carrying the url.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a list screen rather than a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Codes 1 to 3 are the SET_* groups that requestSetSound used. If the first result is granted,
     * setSound runs for pendingIndex. An empty result array, as for an interrupted request, counts
     * as a denial. The pending request is cleared afterwards whatever the outcome, including for
     * other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string also serves as the activity title for analytics.
        return getString(R.string.Audio446426_activity_title);
    }


    /**
     * Adds entries whose item id is the row position, so onContextItemSelected reads the row from
     * getItemId. No playlist or an invalid row gives an empty menu. A null item keeps the generic
     * header title and skips the track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) {
            return;
        }

        if (!currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and telephony; the other sound entries need only
        // their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An rgb of -1 means no swatch and leaves the controls' background alone. The darker color
     * goes to applyToolbarColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarDarkerColor) {
        if (rgb != -1) {
            swatchColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarDarkerColor);
    }

    /**
     * On return from the write-settings screen the result code is not read; canWriteSettings is
     * checked again. With access and a pending request the flow continues to the storage
     * permission step; otherwise the request is dropped. Every code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case CONFIRM_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSetSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446426_activity_title);

        // The controls layout is inflated in place of the stub; NO_ID keeps the inflated root's
        // own id instead of replacing it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton rewButton = (ImageButton) findViewById(R.id.prev);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }
        ImageButton ffwdButton = (ImageButton) findViewById(R.id.next);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null test here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultColor(this);
        }

        // set when track info is shown or being fetched, forces a fresh playlist load
        boolean needsToLoad = false;

        // Restores the dialog and refresh state saved by onSaveInstanceState; a restored title is
        // applied at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needsToLoad = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");


            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed forces a fresh load too.
            if (pendingItem != null) {
                needsToLoad = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its file with a maximum age of A_DAY, or 0 while track info is being restored.
        // Otherwise the playlist is built straight from the resource arrays and shown. If the
        // service is not yet connected, auto play waits for onServiceConnected.
        if (!Audio446426_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446426_track_types, R.array.Audio446426_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long playlistLoadMillis = !showingTrackInfo && !needsToLoad ? A_DAY : 0;
                loadPlaylist(playlistLoadMillis);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446426/playlist_871500_495624_446426";
                expander = expander.fromResources(this, R.array.Audio446426_track_files, R.array.Audio446426_track_titles, R.array.Audio446426_track_descriptions, R.array.Audio446426_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                currentPlaylist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its broadcast delivers the playlist later. A fresh start
            // recomputes the expandable flags that a restore already carries, and an expand in
            // progress restarts the animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446426_track_types, R.array.Audio446426_track_files);
            }

            if (Audio446426_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }


        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme colors until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once per id until removeDialog discards it; onPrepareDialog fills
     * it before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;

        switch (id) {
            case SHOWTRACKINFO2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case METADATA:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling while a task runs aborts it and removes the dialog, so the next
                // request builds a fresh one; with no task the dialog only closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(METADATA);
                        }
                    }
                });

                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showDialog, including the one the framework repeats after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOWTRACKINFO2) {
            // Skips filling when no info is current or the view is missing.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }


            boolean visible;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (heading, divider and text) is shown only with non-empty text
            // and hidden as a whole otherwise. applyTrackInfo clears artist, album and year, so
            // those three are hidden after it.
            visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (visible) {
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
            visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (visible) {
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
            visible = trackInfoYear != null && trackInfoYear.length() > 0;
            if (visible) {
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
            visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (visible) {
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
            visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (visible) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when the restored offset
                    // trackInfoScrollY can take effect.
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
        } else if (id == METADATA) {
            final AudioItem item = pendingItem;
            // A null pendingItem, as after a cancel, removes the progress dialog through a post
            // instead of inside this callback.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(METADATA);
                        }
                    });
                }

                return;
            }

            if (item.type.isLiveStream()) {

                // A live stream whose url equals lastBadHtml, or is null, skips fetching and shows
                // the info dialog with the empty metadata.
                if (!isDifferentFromLast(item.uri)) {
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;

                // The callback receives this activity and the item, and the task fetches stream
                // metadata for the url.
                MetadataTask.ResultCallback listener = new Audio446426MetadataCallback(this, item);

                trackInfoTask = new MetadataTask(listener);

                ((MetadataTask) trackInfoTask).execute(item.uri);
            } else {
                pendingItem = item;

                TrackInfoCallback listener = new Audio446426TrackInfoCallback(this, item);

                // Assets are opened inside the playlist folder when one is set; for example folder
                // "music" and uri "a.mp3" give "music/a.mp3". A failed open clears the fetch and
                // removes the progress dialog.
                if (item.isAsset()) {
                    trackInfoTask = new AssetInfoTask(listener);
                    try {
                        String url = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(url);
                        ((AssetInfoTask) trackInfoTask).execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(METADATA);
                                }
                            });
                        }
                    }
                } else {
                    // Other non-live items are read from their url by a StreamInfoTask.
                    trackInfoTask = new StreamInfoTask(listener);
                    ((StreamInfoTask) trackInfoTask).execute(item.uri);
                }
            }
        }
    }


    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only for managed playlists, and a refresh that waited for the menu starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Cancels a running info fetch and drops the references to it, the pending item and the
     * service before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Options menu. Share builds text from the service when it has a track, otherwise from the
     * local current item, with the theme name as fallback. Refresh saves the scroll, then expands
     * from resources. Shuffle items leave handled false so super also sees them, and repeat items
     * need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";

                // Example: now-playing text "Song" and a url give listening_to with "Song", one
                // space, then the url. A no_track text is skipped, leaving only the url.
                if (audioService != null && audioService.hasTrack()) {
                    String liveTitle = audioService.getNowPlayingText();
                    if (liveTitle != null && liveTitle.length() > 0 && !liveTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, liveTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio446426.this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;

            case R.id.refresh:

                // Saving first lets refreshAdapter restore the current scroll row after the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.goto_current_track: {
                if (currentPlaylist != null && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
                    // Offset 0 puts the current row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(currentPlaylist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Setting handled false after applying the mode passes the item on to super, whose
                // return value becomes the result.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the scroll row and state on every pause, so a later refreshAdapter can restore
        // the row.
        savePlaybackState();

        retaining = false;

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Managed playlists only. After an EXPANDED status the list is expanded again, and after
        // SAVED it is loaded with a one-day maximum age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446426_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(A_DAY);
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
        // Set when the framework retains state across a configuration change; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate. The description scroll offset is measured only while the
     * info dialog shows; otherwise the restore reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a binding exists or is pending, then
     * binds the cache service. It registers the three local receivers and refreshes the controls.
     * On a first start audioService is still null here, so the controls show no_track until
     * onServiceConnected updates them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the binding cannot be made, leaving cacheBound false
            // and giving onStop nothing to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only within this process.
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
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayback();
    }

    /**
     * Saves a managed playlist unless the manager is already saving or expanding, cancels the
     * cache task and unbinds both services. It unregisters and nulls the receivers so onStart
     * registers fresh ones, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio446426_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceBinding alone is enough here, so a bind still in flight is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleText = null;

        // With seekBar null, a progressUpdater run still queued returns without rescheduling.
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        // R.layout.audio_main is this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }


}
