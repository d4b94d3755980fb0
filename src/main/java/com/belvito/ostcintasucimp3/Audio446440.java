/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * play, pause, stop, previous, next, shuffle, repeat and a seek bar. In onStart it binds
 * AudioService and AudioCacheService and registers local receivers for playback, ringtone and
 * playlist-manager broadcasts; onStop saves the playlist, unbinds both services and unregisters
 * the receivers. The playlist is either built directly from resource arrays or loaded, expanded
 * and saved by Audio446440_PlaylistManager, whose broadcasts replace the playlist field and pass
 * it to the service. A per-track context menu covers track info, sharing, cache downloads and
 * setting a track as a system sound after permission steps, and the shuffle and repeat modes are
 * stored in shared preferences.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. refreshList passes `this` into the adapter for all
 * three roles.
 */
public class Audio446440 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private int toolbarColor;
    /**
     * Starting tint for the active controls. applyColors replaces it in onCreate, and again in
     * onToolbarSwatchReady, from the toolbar theme or the swatch's foreground color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyColors first sets it
     * equal to activeColor and then derives a secondary color from the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only in the connection callback. bindRequested is set before
     * bindService, so onStart does not bind twice while a connection is still pending, and onStop
     * can unbind even if the callback never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These share, ringtone, notification and alarm flags are only read here. Together they decide
     * which context-menu entries onCreateItemContextMenu adds and whether onContextItemSelected
     * and onCreateOptionsMenu act on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text passed to setTrackTitleText. It is saved and restored across recreation, and
     * several places compare it with the no_track string to decide whether a new title may replace
     * it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Flipped by the blinker on each tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog copies them into the dialog views
     * each time the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(TRACK_INFO_TASK) and
     * cleared when results arrive, when the progress dialog is cancelled or when an asset cannot
     * be opened. Because it is saved as a parcelable, a pending lookup survives recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a URL by hasNewHtml to decide whether a live stream gets a metadata lookup.
     * It is volatile because it may be read from more than one thread, and it is only written here
     * when restored from saved state.
     */
    volatile String lastBad7Html;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task started each time the cache service connects. onStop cancels it,
     * and the task checks isCancelled between items so it stops early.
     */
    private CacheSyncTask metadataTask;
    /**
     * True when the playlist goes through the playlist manager, which loads, expands and saves it,
     * rather than being built once from resource arrays. onRestart and onStop use it to decide
     * whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the service and a playlist are present. onCreate
     * clears it, and autoPlayTrack takes precedence over it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the framework retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    private static boolean flagEnabled = true;

    /**
     * Builds the event name from a constant, so the result is always "audio_event". The callers
     * after user actions discard it.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared by every instance. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one item. For example, title "Song", album "Best", year "1999" and
     * a URL give "Song (Best, 1999) " followed by the uri, all inside the listening_to string.
     * Without a title only the uri is used. A null item gives an empty description that is not
     * wrapped in listening_to.
     */
    private String getItemDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parts inside the parentheses keep the order album, artist, year, and missing
                // parts are skipped. For example, artist "X" and year "2001" with no album give
                // "Song (X, 2001)", and a year alone gives "Song (2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    description = title + " (";
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty result stays empty and is not wrapped, so the share handlers can detect length
        // 0 and substitute the theme name instead.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * Runs off the main thread and brings each playlist item's cache record in line with the files
     * on disk and with what the service is playing. It returns a Boolean telling whether any
     * record changed. The activity field must be set before execute(), as cacheConnection does,
     * because every read goes through that field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without both a playlist and a bound cache service, nothing is inspected and the
            // result is false.
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService1 = activity.cacheService;
                }
            } else {
                // The cache settings are read once per run. With keepCached off, every existence
                // check below is false, so saved and downloaded records are reset even if their
                // files still exist.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The current item is only compared when the service holds this same playlist.
                    // Otherwise the comparison is made against an empty item, so no row is treated
                    // as the one playing.
                    boolean samePlaylist = playlist.isSameAs(
                            audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);
                            // Only URLs that already have a cache record are reconciled. Items
                            // without a record are skipped, apart from the playback marking below.
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                // A saved record whose file is missing, or whose file name is
                                // blank, is marked unsaved.
                                if (ci.saved) {
                                    boolean exists = keepCached && activity.cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCached && activity.cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = ci.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets a status that reflects the live
                            // player: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused. A stopped service leaves the status unchanged.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isLoaded(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                if (ci.saved) {
                                    boolean exists = keepCached && activity.cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCached && activity.cacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(ci.fileName)).exists();
                                    if (exists) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes an Object, which onPostExecute
            // casts back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The whole list is redrawn only when the run finished without cancellation, something
            // changed and the RecyclerView exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 until onCreate fills in the default color. The share handlers pass it to ThemeHelper to
     * get a fallback "listening to" text.
     */
    int themeId = -1;
    private Playlist playlist;
    /**
     * Pending sound request kept across the confirmation dialog, the runtime permission request
     * and the system write-settings screen. Here -1 means none, and each path resets both fields
     * when it finishes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should run once the refresh menu item exists.
     * onCreateOptionsMenu reads it, and it is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheController cacheWatcher;
    /**
     * A single reused Toast, created lazily by showToast.
     */
    private Toast toast = null;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. Playback
     * starts when the service connects or when refreshList runs, whichever comes first with both
     * service and playlist present, and the field is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and a phone radio for the ringtone type. Only then does SetRingtoneService start,
     * with the item, the playlist folder and the RingtoneManager type. Each failed check shows a
     * toast and stops.
     */
    private void setTrackSound(int trackIndex, int soundType) {
        boolean canSetExternalStorage = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (!canSetExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasPhoneService = hasPhoneService();
                // Only the ringtone type needs telephony. Notification and alarm sounds go through
                // on devices whose phone type is NONE.
                if (!hasPhoneService && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                ringtoneIntent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts. Any other value
     * throws, and the callers in this class pass only those three types.
     */
    private String getSoundTypeName(int soundType) {
        String typeString = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeString;
    }

    /**
     * The values 1–3 match LIST_REQUEST_RINGTONE, LIST_REQUEST_NOTIFICATION_SOUND and
     * LIST_REQUEST_ALARM_SOUND. Each also serves as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which sound to set from the code alone.
     * PERMISSION_REQUEST_WRITE_SETTINGS is kept apart from them as the activity-result code.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The pending type and index are stored before anything else, so the dialog, the permission
     * result or onActivityResult can resume the request. If storage permission is already granted
     * the sound is set at once and the pending state cleared. Otherwise either a rationale dialog
     * or a direct permission request follows, with the sound type as the request code.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // At this point permissionRequestCode equals soundType, so the
                                // result arrives under the same code as the direct request below.
                                ActivityCompat.requestPermissions(Audio446440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button abandon the request.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // For example, soundType 2 sets the notification sound. A value outside 1–3 sets
            // nothing but still clears the pending state.
            switch (soundType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Shown when the app may not write system settings. OK opens the system write-settings screen
     * for this package with result code 50, and onActivityResult then resumes with the stored type
     * and index. Cancelling or dismissing clears them.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        permissionRequestCode = soundType;
        permissionItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    /**
     * Before Android M there is no runtime write-settings check, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * allowed age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist. onCreate passes 0
     * when a track info dialog is showing or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.action.LOAD",
                null, this, Audio446440_PlaylistManager.class);
        loadIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446440_playlist.json");
        loadIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Managed dialog ids: TRACK_INFO_TASK is the progress dialog shown while info is fetched, and
     * TRACK_INFO_DIALOG is the result dialog.
     */
    private static final int TRACK_INFO_TASK = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Runs before each showDialog display. For the info dialog it copies the stored fields into
     * the views; each of the artist, album, year, stream and description sections shows its
     * heading, divider and text only when its field is non-empty. For the progress dialog,
     * preparing it is what starts the background lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The views are filled only while the info dialog is meant to be visible and its
                // view has been inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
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
                            // The saved scroll offset is applied through post, so it runs after
                            // the new text has been laid out rather than against the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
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
                break;
            // Non-live items report through Audio446440TrackInfoCallback. Assets are read by
            // AssetInfoTask from an asset file descriptor, and anything else by StreamInfoTask
            // from the URI. Both end in showTrackInfo, which clears the lookup state.
            case TRACK_INFO_TASK:
                if (gettingTrackInfo != null) {
                    final AudioItem item = gettingTrackInfo;
                    // Live items use MetadataTask only when hasNewHtml accepts the url. Otherwise
                    // the info dialog opens with TrackInfo2.empty() and no lookup runs.
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (hasNewHtml(url)) {
                            gettingTrackInfo = item;
                            MetadataTask.ResultCallback listener = new Audio446440ArtworkListener(this, item);
                            MetadataTask infoTask = new MetadataTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback listener = new Audio446440TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
                                // missing folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                infoTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_TASK);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_TASK);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Created on the thread that constructs the activity. showTrackInfo and the lookup error paths
     * post dialog changes through it, so the task callbacks never touch dialogs directly.
     */
    private final Handler handler = new Handler();

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no phone service. A missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * If the refresh item exists its action view is expanded as the spinner. Otherwise
     * progressActive is set, so onCreateOptionsMenu can start the spinner once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a spinner stopped before the menu exists does not start
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Pure check with no side effects: true when the URL is non-null and differs from
     * lastBad7Html. While that field is null, any non-null URL counts as new.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = false;
        if (html != null && !html.equals(lastBad7Html)) {
            hasNewHtml = true;
        }
        return hasNewHtml;
    }

    /**
     * Called by the lookup callbacks. The lookup fields are cleared at once, and the dialog work
     * is posted to the handler's thread: remove the progress dialog, compose the fields, then show
     * the info dialog. Artist, album and year are set empty here, so those sections stay hidden;
     * the description comes from the item itself.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        gettingTrackInfo = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_INFO_TASK);
                    String trackInfoShoutcast = "";
                    // Both null and the TrackInfo2.empty() instance skip the stream statistics,
                    // leaving the title alone and the stream section empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title the two are separated by a blank line. For
                            // example, item "Radio" and song "Tune" give "Radio", an empty line,
                            // then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online/offline status (nonzero status
                        // means online), current and unique listeners, peak, maximum and bitrate,
                        // joined with the platform line separator.
                        trackInfoShoutcast +=
                                getString((info.status != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    Audio446440.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio446440.this.trackInfoArtist = "";
                    Audio446440.this.trackInfoAlbum = "";
                    Audio446440.this.trackInfoYear = "";
                    Audio446440.this.trackInfoDescription = item.description;
                    // A new info result always opens scrolled to the top. Only recreation restores
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty text is ignored. The single Toast is reused, so rapid messages, such as
     * repeated shuffle or repeat taps, replace each other's text instead of queueing one toast per
     * tap.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * On connect the service object is taken from the binder and the UI refreshed. If the service
     * already holds a non-empty playlist that is the same as this one, the activity adopts the
     * service's instance and the adapter shows it, so both share one current index and state. If
     * the service has no playlist or an empty one, it gets this one. A different non-empty service
     * playlist is left in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState pbs = audioService.getPlaybackState();
                if (pbs == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-start turned off every time this
                        // activity hands a playlist to the service; the other handoffs follow the
                        // same pattern.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter serviceAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (serviceAdapter != null) {
                            serviceAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launching intent wins over a pending play of track 0,
                // and both requests are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, prefetches this list's cache file, and then starts a fresh
     * CacheSyncTask so the row states match the disk. cacheServiceBound is already true at this
     * point, because onStart sets it when binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.prefetchFile("Audio446440_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Audio446440.this;
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };

    // Toggles the current time between visible and invisible on each tick.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once per second and reschedules itself only while the service
     * reports playing, so it stops on its own after a pause or stop. A position of -1 means none,
     * and the time then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The seek bar may have been dropped in onStop, so it is looked up again before being reset.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Passes newPlaylist to the service while keeping the service's current item selected. Both
     * callers have already stored newPlaylist in the playlist field, so the matches check compares
     * the service list with the new one. When the service playlist differs and is not the same
     * list, the service is left untouched. When the service has no playlist, the new one is handed
     * over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while newPlaylist holds the item
                    // the service is playing there. Otherwise the item is searched in newPlaylist,
                    // first as an item and then by uri; if neither finds it, newPlaylist keeps its
                    // own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, if the service is on an item at index 3 of its list and
                    // newPlaylist holds that item at 5, index becomes 5 and is applied. If the
                    // search gives -1, isValidIndex rejects it.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over so the list can show which row is
                // playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint. Anything else restores the plain
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (indicator != null) {
            int colorKey;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorKey = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    colorKey = inactiveColor;
                    break;
            }
            indicator.setColorFilter(colorKey, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and then to the service playlist. The service list
     * is shuffled again only when it is a different list, or when its order no longer matches the
     * activity list just shuffled, so a shared instance is not shuffled twice. The mode is stored
     * under PLAYLIST_MODE for getShuffleMode, and the toast appears only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. The final
     * SRC_IN tint is active for either repeat mode and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (indicator != null) {
            int colorKey;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorKey = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorKey = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorKey);
                    colorKey = activeColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorKey = inactiveColor;
                    break;
            }
            indicator.setColorFilter(colorKey, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told directly, the activity playlist is updated, and the mode is stored under
     * REPEAT_MODE for getRepeatMode. Menu choices pass a null message, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * OK and Cancel share one listener, which tells them apart by the button value. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this activity's playlist;
     * otherwise the play button is shown. Exactly one of the two is visible, and the buttons are
     * looked up again if onStop dropped them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying;
        if (showPause) {
            showPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Two states. When the service is absent or holds another playlist, the seek bar is disabled
     * and zeroed, the title shows no_track, the time starts blinking and the list is redrawn.
     * Otherwise the seek bar is enabled and sized to the track duration, the times are filled in
     * (a value of -1 shows "0:00"), progress polling starts while playing, and user drags seek the
     * service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown yet, so a title or error message set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String currentTime = "";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                        // A drag seeks the service only while it is on this playlist, but the time
                        // label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(p);
                            }
                            setCurrentTimeText(TimeFormatter.format(p));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar s) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go through the service only when it holds this
     * playlist; otherwise they just move the local current index and redraw, without starting
     * playback. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context-menu group ids. The menu item id carries the playlist index of the row, so each
     * handler reads the track from itemId.
     */
    private static final int LIST_REQUEST_RINGTONE = 1;
    private static final int LIST_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int LIST_REQUEST_ALARM_SOUND = 3;
    private static final int LIST_REQUEST_SHARE = 4;
    private static final int LIST_REQUEST_TRACK_INFO = 6;
    private static final int LIST_REQUEST_DOWNLOAD_AND_PLAY = 11;
    private static final int LIST_REQUEST_DOWNLOAD = 12;
    private static final int LIST_REQUEST_CANCEL_DOWNLOAD = 13;
    private static final int LIST_REQUEST_PLAY = 14;
    private static final int LIST_REQUEST_LOAD = 15;
    private static final int LIST_REQUEST_PAUSE = 16;
    private static final int LIST_REQUEST_STOP = 17;
    private static final int LIST_REQUEST_RESTART = 18;
    private static final int LIST_REQUEST_DELETE_FROM_CACHE = 19;

    /**
     * Dispatches on the group id and treats the item id as a playlist index. An item id of -1 or
     * an unknown group goes to the superclass; every handled group returns true, even when its
     * guard stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case LIST_REQUEST_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        gettingTrackInfo = trackInfoItem;
                        showDialog(TRACK_INFO_TASK);
                    }
                }
                break;
            // When system settings cannot be written, the write-settings request comes first, and
            // onActivityResult later moves on to the storage permission step. Both steps keep the
            // sound type and index.
            case LIST_REQUEST_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case LIST_REQUEST_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                itemId);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case LIST_REQUEST_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(
                                PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;
            case LIST_REQUEST_PLAY:
            case LIST_REQUEST_LOAD:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current item of this playlist
            // inside the service; otherwise nothing happens.
            case LIST_REQUEST_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case LIST_REQUEST_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current item of the service's playlist, playback seeks to 0 and the cached
            // download progress is reset. For any other row only the download progress is reset,
            // which needs the cache service. The list is redrawn only if something was done.
            case LIST_REQUEST_RESTART:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(itemId), 0);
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
            case LIST_REQUEST_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            // An item with neither a title nor a URI gives an empty description,
                            // so the theme name fills the share text instead.
                            String description = getItemDescription(shareItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ThemeHelper.getThemeName(this,
                                        themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for AudioService, with the track index, playlist id, manager
            // prefix, optional title and a PendingIntent that reloads the playlist. It wraps that
            // intent in another PendingIntent, which the cache service fires when the download
            // completes. Each PendingIntent gets a new IdGenerator request code, so requests for
            // different tracks are not treated as the same PendingIntent and do not overwrite each
            // other's extras.
            case LIST_REQUEST_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() &&
                            (!downloadItem.type.isLiveStream())) {
                        int requestAutoplay = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = downloadItem.title;
                        Intent assetPlayIntent = new Intent(
                                "com.belvito.ostcintasucimp3.audio.action.PLAY", null, this,
                                AudioService.class);
                        assetPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", itemId);
                        assetPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            assetPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        assetPlayIntent.putExtra(
                                "com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio446440_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            assetPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio446440_PlaylistManager.
                                createLoadIntent(this, "Audio446440_playlist.json");
                        assetPlayIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent downloadCompletePendingIntent =
                                PendingIntent.getService(this, requestAutoplay,
                                        assetPlayIntent, 0);
                        if (downloadCompletePendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent, which carries the URI, the autoplay
                            // flag and the completion PendingIntent.
                            if (cacheService != null) {
                                cacheService.requestDownload(downloadItem.uri, false,
                                        true, downloadCompletePendingIntent);
                            } else {
                                Intent requestDownloadIntent =
                                        new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(), AudioCacheService.class);
                                requestDownloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                        downloadItem.uri);
                                requestDownloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY",
                                        true);
                                requestDownloadIntent.putExtra(
                                        "com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                        downloadCompletePendingIntent);
                                startService(requestDownloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay. Like download-and-play, it skips non-downloadable
            // items and live streams.
            case LIST_REQUEST_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() &&
                            (!downloadItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri);
                        } else {
                            Intent requestDownloadIntent =
                                    new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            requestDownloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                    downloadItem.uri);
                            requestDownloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                            startService(requestDownloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback as there is
            // for download and delete.
            case LIST_REQUEST_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null) {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            case LIST_REQUEST_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent requestDeleteIntent =
                                    new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            requestDeleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                    deleteItem.uri);
                            startService(requestDeleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446440_activity_title);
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

    /**
     * A toolbarSwatchColor of -1 means no swatch, and the active color then comes from the toolbar
     * theme's primary color, if that theme resolves. The inactive color falls back to the active
     * one unless the theme gives a secondary color. Transport buttons and time and title texts get
     * the active color; the shuffle and repeat indicators start with the inactive one.
     */
    private void applyColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarSwatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeTemp = (TextView) findViewById(R.id.time_current);
        if (timeTemp != null) {
            timeTemp.setTextColor(activeColor);
        }
        playImage = (ImageView) findViewById(R.id.prev);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.next);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeTemp = (TextView) findViewById(R.id.time_total);
        if (timeTemp != null) {
            timeTemp.setTextColor(activeColor);
        }
    }

    /**
     * Preference file for the shuffle and repeat modes. The list position and playback state go to
     * getPreferences instead, in savePlaybackState and refreshList.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * valueOf either returns a constant or throws, so the playlist, service and SEQUENTIAL
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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
     * Same lookup as getShuffleMode, keyed by REPEAT_MODE with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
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

    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control stub and wires the buttons, sets up the list, then restores dialog and
     * status state from savedInstanceState. After that it chooses how to get the playlist. The
     * restoring must happen before that choice, because a showing or pending info dialog changes
     * the max age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446440_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // setInflatedId(NO_ID) leaves the inflated controls with their own layout id, so
            // findViewById(R.id.music_controls) in onToolbarSwatchReady finds the controls layout.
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeHelper.getDefaultColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup also counts as track info in progress, even if the dialog
            // was not yet showing.
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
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
                setTrackTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // manager. Otherwise it is built right away from the resource arrays, with the stored
        // modes and the class name as its id, and shown. If the manager is busy, its broadcast
        // will deliver the playlist; expandability is computed only on a fresh start, since saved
        // state already holds it.
        if (!Audio446440_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446440_track_types,
                    R.array.Audio446440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio446440/playlist_871500_495624_446440";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio446440_track_files,
                        R.array.Audio446440_track_titles,
                        R.array.Audio446440_track_descriptions,
                        R.array.Audio446440_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio446440_track_types, R.array.Audio446440_track_files);
            }
            if (Audio446440_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyColors(-1);
    }

    /**
     * The info dialog inflates trackInfoView once, and onPrepareDialog refills that same view.
     * Cancelling the progress dialog cancels the lookup task and removes the dialog, so the next
     * lookup gets a fresh one and a fresh prepare pass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case TRACK_INFO_TASK: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(TRACK_INFO_TASK);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Binds the audio service with a START intent unless bound or already requested, and binds the
     * cache service, marking it bound at once. It registers the three local receivers, each of
     * which onStop nulls so they are registered again on every start. The closing refresh may run
     * before the service connects; the connection callback refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. If writing is now allowed and a request is
     * pending, it moves on to the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type, and the track index comes from the stored pending state.
     * The pending state is cleared whatever the outcome, so a denied request has to be started
     * again from the context menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Share is forced into the toolbar as an icon when enabled. The refresh item is kept and
     * remembered only for expandable playlists, and a spinner deferred by startRefreshSpinner
     * starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        } else {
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
     * Cancels any running lookup and drops the lookup item and the service reference before
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is recorded even when the view is missing, so the text survives in saved state
     * and guards later title updates.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then needs both an adapter item at that index and
     * a service object. It hands the playlist to the service and sends a play intent with the
     * index. trackTitleView is dropped so the next title update looks it up again. If the
     * connection is gone, the same intent is used to bind again; otherwise the UI refreshes at
     * once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible, so
            // refreshList can scroll back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.
                                putString("playerState",
                                        playlist.playbackState.name());
                        editor.
                                putInt("currentTrack",
                                        playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped. Many controls and the broadcast receiver use it as their guard.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Builds a fresh playlist from the resource path and stored modes and gives it to the manager
     * as its current playlist before starting the EXPAND intent. The intent carries the resource
     * array ids and asks the manager to save after expanding. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio446440_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio446440/playlist_871500_495624_446440";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio446440_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio446440_track_files);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio446440_track_titles);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio446440_track_descriptions);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio446440_track_types);
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446440_playlist.json");
        expandIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as its listener; later calls swap the
     * playlist into it. The list then scrolls to the saved row. A pending autoplay starts only if
     * the service is stopped, or paused on a different playlist, so a paused session of this list
     * is not restarted. The request is consumed either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio446440));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Menus are built only for valid indexes. The ringtone entry also needs a phone radio,
     * matching the check setTrackSound makes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(LIST_REQUEST_TRACK_INFO, itemId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && (hasPhoneService())) {
                contextMenu.add(LIST_REQUEST_RINGTONE, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(LIST_REQUEST_NOTIFICATION_SOUND, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(LIST_REQUEST_ALARM_SOUND, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(LIST_REQUEST_SHARE, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. A repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle choices leave handled false, so they are also passed to the superclass. Repeat
     * choices need a playlist. Refresh saves the list position before re-expanding. Go-to-current
     * scrolls the current row to the top, or shows a toast when there is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // The now-playing text is used only when it is present and not the no_track
                // placeholder, followed by the current item's URL if it has one. Without a service
                // track, the playlist's current item is described instead, and the theme name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getItemDescription(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position on every pause lets refreshList restore it after recreation or
        // a refresh.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status from the manager leads to another
     * expansion, and SAVED reloads the stored file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446440_PlaylistManager.readStatus(this);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing. Every key
     * written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * and unbinds both services. The player is unbound even when only requested, and all three
     * receivers are unregistered. Cached view references are dropped because they are looked up
     * again lazily, and the spinner is stopped along with its deferred flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio446440_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A backgroundColor of -1 leaves the controls' background alone. The foreground color goes to
     * applyColors, which falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the stored
     * modes, sync it into the service and refresh the list and indicators. Only the loaded path
     * saves the playlist and refreshes playback UI, and only the expanded path stops the spinner.
     * NOT_LOADED falls back to expanding. Among errors, only ERROR_EXPANDING has an effect, which
     * is stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean pendingPlaylistChanged = false;
                // Worked out before the playlist field is replaced: the service gets the new list
                // only if it had none, or was holding the list this one replaces.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        pendingPlaylistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446440_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (pendingPlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState pbs = audioService.getPlaybackState();
                        if (pbs == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean pendingPlaylistChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        pendingPlaylistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio446440_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (pendingPlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * updates buttons, title and time by state and then redraws the list. POSITION_CHANGED moves
     * the seek bar. An ERROR message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.stop();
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
                if (seekBar != null) {
                    String currentTime = "";
                    int position = intent.
                            getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. While the service is stopped, any
                // other text is blanked unless no_track is already displayed, the same rule the
                // Stopped state applies.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitleText(title);
            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other index plays that row.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The blinker starts only after the time view has been found, and the view is made visible so
     * every blink cycle begins from a shown state.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager saves whatever playlist it holds as current, so setCurrentPlaylist must run
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.belvito.ostcintasucimp3.Audio446440.PlaylistManager.action.SAVE",
                null, this, Audio446440_PlaylistManager.class);
        saveIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME",
                "Audio446440_playlist.json");
        Audio446440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
