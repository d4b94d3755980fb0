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
 * Implements the view click listener for the panel buttons and the adapter's row-click and
 * row-context-menu callbacks, so taps and long presses on list rows are routed back into this
 * activity.
 */
public class Audio446455 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    // this is used to determine if our parent activity exists and can be navigated to
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so repeated onStart calls cannot
     * register it twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in onCreate; onStart and onStop use it without a null check, so it must exist before the
     * first start.
     */
    private LocalBroadcastManager broadcastManager;

    // list of audio items
    private Playlist playlist;
    /**
     * Used to restore the saved scroll row in refreshPlaylistAdapter, to read the first fully
     * visible row in savePlaybackState and to jump to the current track from the menu.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view was not found. Several
     * paths compare it with the no_track string to decide whether the title may be overwritten or
     * cleared, and it is saved and restored under StatusText.
     */
    private String statusText;
    /**
     * A single Toast is created on first use and reused, so each new shuffle or repeat message
     * replaces the text of the one already on screen.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons, title and times, and for shuffle or repeat indicators when
     * their mode is on; applyThemeColors recomputes it.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat indicators when their mode is off; applyThemeColors starts it
     * equal to activeColor and then takes the toolbar theme's secondary color when that theme
     * resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background of the music control panel, assigned only when onToolbarSwatchReady receives a
     * swatch other than 0xFFFFFFFF.
     */
    private int toolbarColor;
    /**
     * 0xFFFFFFFF acts as the unset marker: onCreate replaces it with ThemeHelper's default color,
     * and share messages use it to look up the theme name when no track text is available.
     */
    int themeColor = 0xFFFFFFFF;

    /**
     * Request codes that travel through pendingRequestCode, the runtime permission request and
     * onRequestPermissionsResult; each one selects a single RingtoneManager type for setAsSound.
     */
    private static final int CONFIRM_SAVE_FOR_RINGTONE = 1;
    private static final int CONFIRM_SAVE_FOR_NOTIFICATION = 2;
    private static final int CONFIRM_SAVE_FOR_ALARM = 3;

    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds and are
     * checked again in onContextItemSelected before the action runs.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;

    /**
     * Created while the activity is constructed, so runnables posted to it run on that same
     * thread; track-info results and dialog removals go through it so they touch views there.
     */
    private final Handler handler = new Handler();
    /**
     * When true the share item is forced into the toolbar as an icon, otherwise it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded through
     * the playlist manager. In that case onStop saves the playlist and onRestart reloads or
     * re-expands it. The value is also saved under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are present. onCreate
     * sets it to false; refreshPlaylistAdapter and onServiceConnected read it and clear it after
     * use.
     */
    private boolean needsReload;

    /**
     * This value and the trackInfo strings below hold the content of dialog 2. showTrackInfo fills
     * them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry
     * them across recreation; the scroll offset restores the position of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata task currently running for dialog 3. It is kept so that cancelling the progress
     * dialog or onDestroy can cancel it, and showTrackInfo clears it when a result is delivered.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * True from showTrackInfo until the OK button or cancel of dialog 2; saved under
     * ShowingTrackInfo and, when true after recreation, forces an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * The row whose details were requested. It is set before showDialog(3) because onPrepareDialog
     * reads it to choose and start the right task, and it is parcelled on save so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Only equality with an item's uri matters: hasNewHtml returns false for this uri, so dialog 3
     * shows empty info for that live stream instead of starting a MetadataTask. It is saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Holds the refresh item only when onCreateOptionsMenu kept it; while it is null
     * startRefreshAnimation can only record the request in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when an expansion starts before the refresh menu item exists; onCreateOptionsMenu
     * replays the animation from it, and it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
     * expandable, and it is saved under NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * One CacheSyncTask is started per cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The action and row waiting for a permission answer, with -1 meaning none. They must survive
     * the confirmation dialog, the system permission prompt and the write-settings screen; the
     * answer and cancel paths set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Both buttons are looked up lazily and cached, because they live in the inflated control
     * panel rather than in the main layout.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * serviceBound is set by the connection callback; bindRequested marks that bindService was
     * called. Together they keep onStart from binding twice, and either one tells onStop that
     * unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef when the connection opens and set to null only in
     * onDestroy; most controls check it for null before use.
     */
    private AudioService audioService;

    /**
     * Holds the return value of bindService from onStart, so it is true from the moment of the
     * request, while cacheService may still be null until the connection callback runs.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheController pendingTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Phase of the blinking current-time view; the blinker's runnable flips it on every tick.
     */
    private boolean titleVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once both the playlist and the service are ready and then reset to -1, so it fires only
     * once.
     */
    private int autoPlayIndex = -1;

    /**
     * Reconciles the cache service's per-uri state with the playlist and the player: it clears
     * saved flags whose file has vanished, turns DOWNLOADED entries into saved or back to NONE,
     * restarts queued downloads when auto-download is on, and marks the row the service is
     * playing. The work runs in the background and the adapter is refreshed only if something
     * changed. The activity field must be assigned before execute because doInBackground reads it
     * at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446455 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set by any setSaved or setStatus call below; it decides whether onPostExecute
            // redraws the list.
            Boolean changed = false;
            // The playlist and service are read once into locals, so the whole loop works on the
            // same objects even if the activity fields are replaced meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            // Without a playlist or a connected cache service nothing is reconciled and the task
            // reports no change.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run rather than per item.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a player connected, cache state is also compared with what is playing; the
                // else branch only repairs saved and downloaded entries.
                if (audioService != null) {
                    // The service's current item is compared only when it plays this same
                    // playlist; otherwise AudioItem.empty() is what each row is compared against.
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem current = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // Checked on every item, so the cancel issued by onStop ends the loop
                        // early instead of finishing the whole playlist.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(current);
                            // Only uris the cache service already knows are reconciled; unknown
                            // rows can still get a playing status further down.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean saved = false;
                                    // When caching is disabled or the entry has no file name,
                                    // saved stays false, so the saved flag is cleared even if a
                                    // file still exists on disk.
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File savedFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        saved = savedFile.exists();
                                    }
                                    // if it doesn't exist any more then we need to remove saved flag
                                    if (!saved) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File savedFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        saved = savedFile.exists();
                                    }
                                    // if it still exists then we can set the saved flag
                                    if (saved) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        // if it does not exist, then reset to none
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started only when auto-download is enabled,
                                // and never for live streams or items that are not downloadable.
                                if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // if we are playing, check if it matches current uri and if not, set to stopped
                                    if (!playingCurrentPlaylist || !matches) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is playing gets its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped. This runs whether or not the cache knew the
                            // uri.
                            if (playingCurrentPlaylist && matches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // we are not playing anything, update only the cached items
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                boolean saved;
                                // A saved entry whose file still exists needs no change, so
                                // continue skips the changed flag for it.
                                if (cacheItem.saved) {
                                    saved = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File savedFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        saved = savedFile.exists();
                                    }
                                    if (saved) continue;
                                    // mark the items as not saved
                                    activity.cacheService.setSaved(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    saved = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File savedFile = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        saved = savedFile.exists();
                                    }
                                    if (saved) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries in any other state are left untouched and do not
                                    // count as a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into an Object because the task is declared with raw AsyncTask types.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the share text for a row: the title, then in parentheses whichever of artist, album
     * and year are non-empty, then the uri when the item has a url, all wrapped in the
     * listening_to string. Example: title Song, artist A, album empty, year Y gives "Song (A, Y)".
     * Without a title only the uri is used, even if the item has no url. With no title and no uri,
     * or a null item, it returns an empty string, and callers then fall back to a theme-name
     * message.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The comma placement depends on which parts exist: artist leads, album and year
                // follow with ", " only when something precedes them.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The uri is appended after a space only when hasUrl is true, so local file names
                // do not end up in shared text.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                trackDescription = title;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }
        // Wrapping happens only for non-empty text, so an empty result stays empty for the
        // caller's fallback test.
        if (trackDescription.length() > 0) trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    /**
     * Records the request in pendingRequestCode and pendingItemIndex, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted. If it already is, setAsSound runs at once for the type
     * matching requestCode and the pending state is reset. Otherwise the permission is requested,
     * first through a confirmation dialog when the platform says a rationale should be shown; the
     * answer arrives in onRequestPermissionsResult, which reads pendingItemIndex.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // On OK the system prompt is shown with the stored code; Cancel, any other button or a
            // dismissal clears the pending request so a later answer cannot act on a stale row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio446455.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the code selects the sound type, an unknown code does
            // nothing, and the pending state is cleared in every case.
            switch (requestCode) {
                case CONFIRM_SAVE_FOR_RINGTONE:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONFIRM_SAVE_FOR_NOTIFICATION:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONFIRM_SAVE_FOR_ALARM:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // blinks the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible; stopTitleBlink forces it
        // visible again so stopping on an invisible tick does not leave the time hidden.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to LOAD the saved playlist JSON with the given maximum age
     * in milliseconds. onCreate passes 0 when track info was showing or being fetched before
     * recreation and 86400000 (24 hours) otherwise; onRestart passes 86400000. The manager's
     * broadcasts are handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.action.LOAD", null, this, Audio446455_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446455_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivery point for track metadata. It clears the in-flight markers, then on the handler's
     * thread removes progress dialog 3, fills the trackInfo fields and opens dialog 2, whose views
     * onPrepareDialog builds from those fields. A null or empty result shows only the item title
     * and no status block; otherwise the song title follows the item title after a blank line and
     * the status lists online state, listeners, peak, maximum and bitrate. Artist, album and year
     * are reset to empty on every call.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog entirely, so it is not
                    // restored with the activity once the result is in.
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");

                    String status = "";
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Example: item title T and song title S give T, two line separators, then
                        // S; an empty song title leaves just T.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                        // A non-zero status selects the online string, zero the offline string;
                        // each listener figure goes on its own line.
                        status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top; only a saved scroll offset
                    // from recreation restores another position.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL and any other value
     * reset the shuffle drawable and tint it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, stores it under
     * PLAYLIST_MODE and shows the message if one is given. The service playlist is shuffled on its
     * own only when there is no local playlist or its order differs from the freshly shuffled
     * local one, so a list that already has the new order is not shuffled twice.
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
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleModeSetting call, for
                // instance from onClick's toggle, reads the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in inactiveColor; ALL_TRACKS shows the
     * same icon ending with an activeColor SRC_IN filter; ONE_TRACK switches to the repeat-one
     * icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE so getRepeatModeSetting and onPrepareOptionsMenu see it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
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
     * The same listener is attached to both buttons and tells them apart by the which argument; a
     * back press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio446455.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);
        builder.create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is playing this activity's
     * playlist; in every other case play is shown, so another playlist playing in the background
     * still leaves play available here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, false for null. Example:
     * lastBadHtml null and uri u gives true; lastBadHtml equal to u gives false.
     */
    private boolean hasNewHtml(String uri) {
        if (uri != null) {
            return !uri.equals(lastBadHtml);
        } else {
            return false;
        }
    }

    /**
     * Records the pending request, then offers to open the system screen for modifying system
     * settings for this package with request code 50. onActivityResult resumes with the
     * storage-permission step if writing settings is then allowed; Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playing position. Nothing
     * happens without a service or a new playlist. If the service's playlist does not match the
     * activity's playlist and is not the same playlist as newPlaylist, the service is left
     * untouched. Otherwise the current index is carried over when possible, the service's playback
     * state is copied, and the service receives newPlaylist with startIndex 0.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService == null) return;
        if (newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                boolean samePlaylist = servicePlaylist.isSameAs(newPlaylist);
                if (!samePlaylist) {
                    return;
                } else {
                    // The service's index is kept only while the new playlist holds the item the
                    // service is playing there. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri alone.
                    int playstate = servicePlaylist.getCurrentIndex();
                    if (playstate == -1 || !AudioItem.areSame(newPlaylist.getItem(playstate), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        playstate = -1;
                        if (item != null) {
                            // Example: the service sits at index 4 playing item X, and the
                            // reloaded list has X at index 2; the check at index 4 fails, indexOf
                            // finds 2, and the new list's current index becomes 2.
                            playstate = newPlaylist.indexOf(item);
                            if (playstate == -1) {
                                // if there is no match, try to match again using the uri alone
                                playstate = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // A result of -1 fails this check, so the new playlist keeps whatever current
                    // index it already had.
                    if (newPlaylist.isValidIndex(playstate)) {
                        newPlaylist.setCurrentIndex(playstate);
                    }
                }
            }
            // Copied so the new playlist reports the same playback state the service has right
            // now.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Empty or null messages are ignored, so callers can pass null to change a mode silently.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio446455.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * 0xFFFFFFFF means no swatch yet: activeColor then comes from the toolbar theme's primary
     * color when that theme attribute resolves, and otherwise keeps its previous value.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary color when
     * resolvable. Transport buttons, title and times are tinted activeColor; the shuffle and
     * repeat indicators get inactiveColor until updateShuffleIndicator or updateRepeatIndicator
     * runs again.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == 0xFFFFFFFF) {
            int resource = ThemeUtils.resolveResourceId(Audio446455.this, R.attr.toolbar_theme);
            if (resource != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(Audio446455.this, resource));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;

        int resource = ThemeUtils.resolveResourceId(Audio446455.this, R.attr.toolbar_theme);
        if (resource != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(Audio446455.this, resource), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * a non-null item, the item is not a live stream, and, for a ringtone, that the device has
     * telephony. Each failure shows a long toast; on success the item, playlist folder and sound
     * type go to SetRingtoneService. getSoundTypeName throws for types other than ringtone,
     * notification or alarm, and every caller here passes one of those three.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio446455.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio446455.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent saveItent = new Intent(Audio446455.this, SetRingtoneService.class);
                            saveItent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            saveItent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            saveItent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(saveItent);
                        }
                    }
                } else {
                    Toast.makeText(Audio446455.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio446455.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio446455.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service. When the service plays
     * this playlist, the seek bar is enabled with the track duration as its maximum, the current
     * position and times are shown, the title is refreshed if needed, the once-per-second
     * progressUpdater starts while playing, and the seek listener is installed. Otherwise
     * everything resets to 0:00 and the no_track title, blinking stops and the list is redrawn.
     * Nothing happens when the layout has no seek bar.
     */
    private void bindPlayerControls() {
        final String timeFormat = "0:00";
        final String timeZero = "0:00";

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced from the service only when the view is not cached yet,
                    // no status exists, or it still reads no_track, so error text or a now-playing
                    // text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String timeText = timeZero;
                    // A position of -1 means unknown; the bar then shows 0 and the time stays
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    String totalTimeText = timeZero;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // this is where we will handle user input for seeking
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from code do not feed back
                        // into the player; the seek itself needs this playlist to be playing,
                        // while the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText(timeFormat);
                setTotalTimeText(timeZero);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // recyclerView is set in onCreate before any onStart, so it is available here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Polls the service once per second: it writes the position to the seek bar and the current
     * time, and reposts itself only while the service reports isPlaying, so the chain ends on
     * pause or stop. It also ends once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeFormat = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeFormat = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(timeFormat);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays a row: marks it current locally, gives the service this playlist with autostart off,
     * and sends the play action with TRACK_INDEX through startService so the service keeps running
     * independently of the binding. If not bound it binds, and the controls refresh in
     * onServiceConnected; otherwise they refresh at once. Nothing happens when the adapter has no
     * item at that position or the service is not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);

            startService(intent);
            // Clearing the cached title view makes bindPlayerControls treat the title as missing,
            // so it takes the new now-playing text from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerControls();
            }
        }
    }

    // analytics event name
    private static String getEventName() {
        // Lower-casing "Audio" and appending "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons and the
     * saved state still see the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Handles the player's local broadcasts but ignores all of them unless the service is playing
     * this activity's playlist, so playback started elsewhere does not change these controls.
     * STATE_CHANGED drives buttons, blinking, seek bar and title; POSITION_CHANGED moves the seek
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name: valueOf throws for an unknown name
                // and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets position and time, so
                    // the screen does not show the previous track's progress while loading.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing re-runs bindPlayerControls so the duration, seek maximum and
                    // progress updates start for the new track.
                    case Playing:
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused leaves the seek bar as it is and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;

                    // Stopped resets position and buttons, and clears the title unless it already
                    // shows no_track, which is kept as the idle label.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so the row indicators match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless the title currently reads no_track. Example: stopped with title
                // Song gives an empty title; stopped with title no_track shows the received text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                // A null error message leaves the current title in place.
                if (error != null) {
                    setTrackTitle(error);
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
     * Acts only when both the blinker and the time view exist, and forces the time visible after
     * stopping.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a connected service whose playlist isSameAs this activity's playlist;
     * controls, receivers and the seek listener use it as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved shuffle and repeat modes, pass it to the service while keeping
     * position, rebuild the adapter and indicators; LOADED also saves it and resyncs the controls,
     * while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion from resources.
     * An ERROR only stops the animation when its status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service without a playlist counts as the same, and no service
                // gives false.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatModeSetting();
                Playlist.ShuffleMode shuffle = getShuffleModeSetting();
                Playlist current = Audio446455_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // applyPlaylist may leave the service alone; the samePlaylist branch below
                    // still assigns the new list when the old one was shared.
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Saving right after a load stores the list with the modes just applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    bindPlayerControls();
                    // bindPlayerControls does not start the blinker, so a paused service needs it
                    // started here.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if nothing is saved, then we have to expand it
                expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatModeSetting();
                Playlist.ShuffleMode shuffle = getShuffleModeSetting();
                Playlist current = Audio446455_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not the manager had a playlist to deliver.
                stopRefreshAnimation();
            } else if ("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws for any other
                    // string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Builds a playlist shell with the saved modes and the class name as id, publishes it as the
     * manager's current playlist, and asks the manager to EXPAND it from the four track resource
     * arrays and save the result to the JSON file. The refresh animation starts now, or is
     * deferred until the menu exists; PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // The application context is used for the component, so the intent does not keep this
        // activity as its context.
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446455_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio446455/playlist_871500_495624_446455";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.playlistId = getClass().getName();
        Playlist playlist = expander.build();
        Audio446455_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446455_track_files);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446455_track_titles);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446455_track_descriptions);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446455_track_types);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446455_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll row saved under listIndex by savePlaybackState. With both a playlist and a service it
     * consumes a pending autoplay index, or else a reload request: playback starts only if the
     * service is stopped, or paused on a different playlist, so ongoing playback is not
     * interrupted. Both flags are cleared even when nothing plays.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio446455.this, Audio446455.this, Audio446455.this, playlist, R.layout.audio_list_row_audio446455));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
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
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                needsReload = false;
            } else if (needsReload) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                needsReload = false;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_DETAIL, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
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

    @Override
    public void onDelayedAdLoad() {
        // The base class handles its own delayed ad work first; then a content ad is loaded into
        // contentAdLayout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Group ids for context-menu entries; onContextItemSelected switches on these values together
     * with its numeric cases, so each must stay distinct.
     */
    private final static int MENU_TRACK_DETAIL = 6;
    private final static int MENU_SET_RINGTONE = 1;
    private final static int MENU_SET_NOTIFICATION_SOUND = 2;
    private final static int MENU_SET_ALARM = 3;
    private final static int MENU_SHARE = 4;

    /**
     * A named file shared under one name, holding PLAYLIST_MODE and REPEAT_MODE; the list position
     * and player state use the per-activity getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * On connect, selects the cache data file, prefetches this activity's cache file and starts a
     * fresh CacheSyncTask; the task's activity field is assigned before execute because the
     * background work reads it immediately.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.prefetchFile("Audio446455_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio446455.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last reference here; only the bound flag and pendingTask are
            // reset.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Once connected: refresh the controls, resume blinking if this playlist is paused, then
     * reconcile playlists. An empty service takes this playlist; a service already holding the
     * same playlist replaces ours, so both share the service's instance and position; a different
     * non-empty playlist is left alone. A pending autoplay index or reload then plays without
     * checking whether the service is busy, unlike refreshPlaylistAdapter. Finally the indicators
     * are redrawn from the saved settings.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            bindPlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playState = audioService.getPlaybackState();
                if (playState == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance keeps the current index and shuffle
                        // order the service is actually using, and the adapter is switched to the
                        // same object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsReload = false;
                } else if (needsReload) {
                    playTrackAt(0);
                    needsReload = false;
                }
            }
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never returns null, so the fallbacks
     * to the playlist and the service apply only when prefs is null; a stored name that is not a
     * ShuffleMode throws.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF, with the same fallback order as getShuffleModeSetting;
     * a stored name that is not a RepeatMode throws.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when none is fully visible, for
     * refreshPlaylistAdapter's scroll restore, plus the playlist's playback state name and current
     * index. Nothing is written without a layout manager. Runs in onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstRow == RecyclerView.NO_POSITION) firstRow = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstRow);
                    if (playlist != null) {
                        // playbackState must not be null here, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one, then asks the manager to SAVE it to
     * the same JSON file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.action.SAVE", null, this, Audio446455_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446455_playlist.json");
        Audio446455_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API 23 the system setting must be granted per app; on older releases there is no such
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true; // just return true if permission isn't supported.
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * returns false, which hides and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is checked again, and when allowed the pending
     * request continues to the storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * An empty grant array (a cancelled prompt) or a denial skips setAsSound. The pending state is
     * reset afterwards for every request code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONFIRM_SAVE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONFIRM_SAVE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONFIRM_SAVE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The item id is the row position and the group id selects the action. Sound actions need
     * write-settings access first and then storage permission before setAsSound. A case that
     * breaks out of the switch still returns true at the end; only unknown groups and an item id
     * of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SET_RINGTONE:
                    if (canSetRingtone) {
                        // Without write-settings access the storage step is deferred until
                        // onActivityResult reports the access was granted.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONFIRM_SAVE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONFIRM_SAVE_FOR_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONFIRM_SAVE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONFIRM_SAVE_FOR_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                case MENU_SET_ALARM:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONFIRM_SAVE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONFIRM_SAVE_FOR_ALARM, index);
                        }
                        return true;
                    }
                    break;
                case MENU_TRACK_DETAIL:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            // showDialog(3) triggers onPrepareDialog, which starts the metadata
                            // task for gettingTrackInfo.
                            showDialog(3);
                        }
                    }
                    return true;

                case MENU_SHARE:
                    Intent intent = null;
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = buildTrackDescription(audioItem);
                                // An empty description falls back to a listening_to message with
                                // the theme name.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio446455.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio446455.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio446455.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                        return true;
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14: // play
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Stop acts only on the row that is current in the playlist the service is
                        // playing; any other row is consumed without effect.
                        boolean validIndex = playlist.isCurrentIndex(index);
                        if (samePlaylist && validIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                        return true;
                    }
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean validIndex = playlist.isCurrentIndex(index);
                        if (samePlaylist && validIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                        return true;
                    }
                    break;
                case 18: // stop and reset the position
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean validIndex = playlist.isCurrentIndex(index);
                        boolean refresh = false;
                        // With a bound cache service the row's download progress is reset in both
                        // branches; the list is redrawn only if something was reset, otherwise the
                        // case breaks and the method still returns true.
                        if (samePlaylist && validIndex) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, because
                            // PendingIntents with the same code and an equal intent differ only by
                            // extras and would otherwise share one token and overwrite each
                            // other's extras.
                            int orderId = IdGenerator.next();
                            // played once the download has completed
                            Playlist curPlaylist = playlist;
                            int trackIndex = index;
                            String title = audioItem.title;
                            // The play request carries the row index, playlist id, manager action
                            // prefix, optional title and a pending LOAD of the playlist JSON; it
                            // is not sent now but wrapped so the cache side can start playback
                            // once the file is downloaded.
                            Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                            if (curPlaylist != null) {
                                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", curPlaylist.id);
                            }
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446455_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio446455_PlaylistManager.createLoadIntent(this, "Audio446455_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            final PendingIntent pendingPlayIntent = PendingIntent.getService(this, orderId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // With the cache service bound the request goes through it;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending
                                // play request is sent to AudioCacheService directly.
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    // start the download without waiting to see if
                                    // it already exists in cache
                                    Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Non-downloadable items and live streams are consumed here without any
                        // action.
                        return true;
                    }
                    break;
                case 19: // delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The bound service deletes directly; without it a DELETE intent for
                            // the uri is sent instead.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 12: // add to the download queue
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The bound service queues directly; without it a DOWNLOAD intent with
                            // AUTOPLAY false is sent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13: // cancel the download
                    // Cancelling needs the bound cache service; without it the case breaks and
                    // still returns true.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // Play gives the service this playlist and sends the play action with the playlist's
            // current index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Previous and next go to the service only when it is playing this playlist; otherwise
            // they just move the local current index and redraw the list, without starting
            // playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio446455.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio446455.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatModeSetting();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                break;
        }
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshAnimating = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh item if there is one and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return true if this activity has a parent that can be reached via Up button, else returns false
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;

            case 3: {
                ProgressDialog getInfoProgress = new ProgressDialog(this);
                getInfoProgress.setMessage(getString(R.string.getting_track_info));
                getInfoProgress.setIndeterminate(true);
                getInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = getInfoProgress;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START",
                    null, Audio446455.this, AudioService.class);
            startIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvito.ostcintasucimp3.Audio446455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        bindPlayerControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag set whenever the activity is handing over a non-configuration instance; the
        // returned object comes from super unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) titleView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied at once, so it runs
                                // after the dialog content set here has been handled.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null) titleView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Metadata loading starts each time the progress dialog is prepared. The running
                // task is kept in infoTask so a cancel can stop it.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Non-live items are probed directly: assets through an AssetFileDescriptor,
                    // anything else through a StreamInfoTask on the uri. Live streams use a
                    // MetadataTask unless their uri equals lastBadHtml, in which case empty info
                    // is shown at once. Results go to the callback object.
                    if (!audioItem.type.isLiveStream()) {
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback callback = new Audio446455TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder f and uri a.mp3 give the asset path f/a.mp3; a
                                // null or empty folder uses the uri alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    } else if (hasNewHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        MetadataTask.ResultCallback callback = new Audio446455MetadataCallback(this, audioItem);
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the handler's
                    // thread and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio446455.this, R.string.error_retrieving_metadata, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio446455_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Either flag means bindService was called, so the player connection must be unbound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio446455.this);

        setToolbarTitle(R.string.Audio446455_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the ids from the music_controls layout
            // and later findViewById calls reach the panel and its buttons by those ids.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // create the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == 0xFFFFFFFF) themeColor = ThemeHelper.getDefaultColor(this);

        boolean reloadPodcastList = false;

        if (savedInstanceState != null) {
            // A track-info dialog that was showing, or a fetch that was pending, makes the later
            // playlist load use a maximum age of 0.
            reloadPodcastList = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reloadPodcastList;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) reloadPodcastList = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsReload = false;
        // if the playlist manager is busy, its broadcasts will deliver the playlist
        if (!Audio446455_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446455_track_types, R.array.Audio446455_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a normal first start loads with a maximum age of 86400000 ms (24
                // hours); a recreation with the info dialog open passes 0.
                startPlaylistLoad(showingTrackInfo || reloadPodcastList ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446455/playlist_871500_495624_446455";
                expander = expander.fromResources(this, R.array.Audio446455_track_files, R.array.Audio446455_track_titles, R.array.Audio446455_track_descriptions, R.array.Audio446455_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446455_track_types, R.array.Audio446455_track_files);
                // Only a fresh start computes the flags here; after recreation the saved values
                // from the bundle already apply.
                refreshNeeded = playlistExpandable;
            }
            if (Audio446455_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // record the initial screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with theme-derived colors; onToolbarSwatchReady applies the real swatch colors
        // later.
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track label is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = buildTrackDescription(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio446455.this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                // Jumps to the current row at offset 0 when its index is valid, otherwise shows a
                // no_current_track toast.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(Audio446455.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items and the shuffle entries are passed on to super.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Pass standard analytics event data
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Pass standard analytics event data
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446455_activity_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) controlPanel.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio446455_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

}
