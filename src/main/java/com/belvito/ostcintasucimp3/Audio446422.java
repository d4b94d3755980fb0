/*
 * Shows one screen's track list with play controls and keeps it in step with a playback service
 * and an audio cache service. onCreate builds the views and gets the playlist either from the
 * playlist manager service, which answers by local broadcast, or straight from resource arrays.
 * onStart binds both services and registers three local receivers, and onStop undoes this. The
 * service connections hand this screen's playlist to the player and start a pass that reconciles
 * each row's cache state. Shuffle and repeat modes live in shared preferences, and
 * pendingRequestCode with pendingTrackIndex carry a sound-setting request across permission
 * prompts.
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

/**
 * Acts as click listener for the control buttons and as both the row-click and the
 * row-context-menu listener of PlaylistAdapter; refreshPlaylistView passes this activity in all
 * three roles when it creates the adapter.
 */
public class Audio446422 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * parentChecker is static, so every instance of this screen shares one; isParentReachable asks
     * it with the tag "material".
     */
    private static boolean enabled = true; private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from a toolbar swatch in onToolbarSwatchReady and used only as the background of the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text handed to setTrackTitle, kept even when no title view exists. It is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * incoming text may replace it.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast and created on first use; each new message replaces the
     * text of this one toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Both tint colors start equal and are replaced in applyThemeColors; activeColor tints play,
     * pause, prev, next and the time and title text, inactiveColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Player instance taken from the binder in playerConnection; onDestroy clears it, while
     * onServiceDisconnected leaves it set.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is called, before the connection arrives,
     * so onStart does not bind twice and onStop still unbinds a binding whose connection has not
     * been delivered yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled instead decides whether the toolbar
     * share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set from the return value of bindService in onStart, so it stays false when the cache
     * service could not be bound, and set again when the connection arrives.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Current phase of the blinking time label; each blinker tick shows or hides the label and
     * flips this flag.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so runnables posted here run on the activity's main thread;
     * showTrackInfo and the asset error path post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed once, by
     * whichever of playerConnection or refreshPlaylistView first has both a playlist and a player,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means not yet resolved; onCreate then takes ThemeHelper's default. The value names the
     * theme in share text when no track text can be built.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position of a sound-setting
     * request that waits on a dialog or a permission; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list this screen shows. It may be replaced by a loaded or expanded list, or by the
     * player's own instance when both describe the same list.
     */
    private Playlist playlist;
    private AudioCacheController playbackTask;

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute; the task reads the playlist, player and cache
         * service through this reference instead of taking parameters.
         */
        Audio446422 activity;
        @Override
        protected final Boolean doInBackground(final Void... params) {
            // Turns true whenever a cache state or saved flag is written, so onPostExecute redraws
            // the list only when something changed.
            boolean changed = false;
            // The playlist and player are read once here, so a later reassignment of those fields
            // does not affect this pass; the cache service is read through the activity on every
            // use.
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned so no redraw happens.
            if (list == null || activity.cacheService == null) {
                if (list != null) {
                    AudioCacheService cs = activity.cacheService;
                }
                return changed;
            }
            // Both settings are read once per pass: keep decides whether downloaded files stay
            // marked as saved, auto decides whether queued items get downloaded.
            boolean keep = CacheSettings.isCacheEnabled();
            boolean auto = CacheSettings.isAutoDownloadEnabled();
            // With a player bound, rows also get playing, streaming or paused states mirrored from
            // it; without one, only the saved and downloaded states are reconciled in the second
            // loop below.
            if (player != null) {
                boolean sameList = list.isSameAs(player.getPlaylist());
                // When the player holds another list, playItem is AudioItem.empty(), and the
                // sameList checks below keep any row of this list from counting as the playing
                // one.
                AudioItem playItem = sameList ? player.getCurrentItem() : AudioItem.empty();
                final int n = list.size();
                // isCancelled is checked before each row, so cancel(true) from onStop ends the
                // pass between rows.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    final AudioItem item = list.getItem(i);
                    if (item == null)
                        continue;
                    final String uri = item.uri;
                    final boolean isPlayItem = item.isSameAs(playItem);
                    // Only rows with a loaded cache entry get their saved flag and download state
                    // checked; the playing-state update further down runs for the player's item
                    // even without one.
                    if (activity.cacheService.isLoaded(uri)) {
                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // A saved row stays saved only while keeping is enabled and its file
                        // exists. For example, with keeping turned off, a saved row is unmarked
                        // and counts as a change.
                        if (cacheItem.saved) {
                            if (!(keep && activity.cachedFileExists(cacheItem.fileName))) {
                                activity.cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded row that is not yet saved becomes saved when keeping is
                            // on and its file exists, and otherwise drops back to NONE; either way
                            // the row counts as changed.
                            if (keep && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setSaved(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // status comes from the cacheItem fetched before the writes above, so it
                        // reflects the state as read at the start of this row.
                        final CacheItem.CacheState status = cacheItem.state;
                        // With auto-download on, a queued row is started here, but only when the
                        // item is downloadable and not a live stream; other queued rows stay
                        // queued.
                        if (auto && status == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A row still marked PLAYING or STREAMING that is not the player's
                            // current item is moved to STOPPED, clearing a playing mark left from
                            // an earlier track.
                            if (!sameList || !isPlayItem) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The player's current row is marked STREAMING or PLAYING while playback runs
                    // and PAUSED while paused; in any other player state its mark is left
                    // unchanged.
                    if (sameList && isPlayItem) {
                        if (player.isPlaying()) {
                            if (player.isStreaming()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (player.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Second loop, used when no player is bound: the same saved and downloaded
                // reconciliation as above, skipping rows without a loaded cache entry.
                final int n = list.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    final AudioItem item = list.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    if (!activity.cacheService.isLoaded(uri)) {
                        continue;
                    }
                    final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                    if (cacheItem.saved) {
                        if (!(keep && activity.cachedFileExists(cacheItem.fileName))) {
                            activity.cacheService.setSaved(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (keep && activity.cachedFileExists(cacheItem.fileName)) {
                            activity.cacheService.setSaved(uri, true);
                        } else {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task ends silently and an unchanged pass skips the redraw; otherwise the
            // whole adapter is notified, since any row may have changed.
            if (isCancelled()) {
                return;
            }
            if (!changed) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * A fresh task is created on each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * False for a null or empty name or with no cache service; otherwise the name is turned into a
     * full path by getCachePath and checked on disk.
     */
    private boolean cachedFileExists(final String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Builds the listening_to text for an item. Details in brackets follow the title in album,
     * artist, year order, joined by commas and skipping empty ones: title "Intro" with only artist
     * "Band" gives "Intro (Band)". An item with a URL gets its path appended after a space. With
     * no title, only the path is used; with neither, the result is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Each part after the first present one gets a comma: album "Live" and year "1999"
                // with no artist give " (Live, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title += details;
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            } else {
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format; an empty result stays empty
        // so callers can detect it and substitute a fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Stores the request first so dialog callbacks and onRequestPermissionsResult, which run
     * later, know which sound and track to set. Without storage permission it either explains and
     * asks, or asks directly; with it, the sound is set at once and the pending request cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The listener runs after the dialog closes, so it reads the request
                            // code from the field rather than from the method's parameter.
                            ActivityCompat.requestPermissions(Audio446422.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or dismissing clears the pending request so a later
                            // permission or settings result cannot replay it.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 and 3 back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the same values used as context menu group ids for ringtone,
            // notification and alarm; any other code sets nothing but still clears the pending
            // request.
            switch (requestCode) {
                case 1:
                    setRingtoneFromContextMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromContextMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromContextMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives later at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or an ERROR broadcast.
     */
    private void startPlaylistLoad(final long timeoutMillis) {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.action.LOAD", null,
        		Audio446422.this, Audio446422_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446422_playlist.json");
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    /**
     * On connection the cache service is told which cache data file to use and to prefetch this
     * screen's cache file; the reconciliation task starts only afterwards because it returns early
     * while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.prefetchFile("Audio446422_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio446422.this;
            playlistCacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag and playbackTask are cleared; cacheService keeps its last
            // reference.
            cacheServiceBound = false;
            playbackTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; pauseTitleBlink
     * starts the ticks, and stopTitleBlink stops them and makes the label visible again. A tick
     * before the label has been looked up does nothing.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Item whose details are being fetched for the track info dialog. It is saved under
     * "GettingTrackInfo", so after recreation the progress dialog and its fetch start again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment the track info dialog is shown until its OK button or cancel clears it;
     * onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URI by isDifferentFromLastBad; when they are equal the
     * metadata fetch is skipped and empty info is shown. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track list can be expanded from resources through the playlist manager; then
     * onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, or null while the menu has not been built or when the refresh action
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner should show but the refresh item does not exist yet;
     * onCreateOptionsMenu then expands it. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true only for expandable
     * lists.
     */
    private boolean needRefreshAction;

    /**
     * Clears the task and pending item first, so a later saved state no longer restarts the fetch,
     * then builds the dialog text on the handler's thread.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // With no info, the dialog shows only the item title and an empty block of server
                // details, which onPrepareDialog hides.
                if (info == null || info == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    // The song title goes below the item title after a blank line, and the details
                    // text lists online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    final String lineBreak = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String text = "";
                    if (info.status != 0) {
                        text += getString(R.string.metadata_status_online);
                    } else {
                        text += getString(R.string.metadata_status_offline);
                    }
                    text += lineBreak;
                    text += getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners);
                    text += lineBreak;
                    text += getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                    text += lineBreak;
                    text += getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    text += lineBreak;
                    text += getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = text;
                }
                // Artist, album and year are cleared so those sections are hidden; the description
                // comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A freshly fetched dialog starts scrolled to the top; onPrepareDialog applies
                // this after layout.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog creates the dialog on first use, and onPrepareDialog fills its fields
                // from the values set here each time it is shown.
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastBad(item.uri);
            }
        });
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint, SHUFFLE keeps the icon and uses the
     * active tint, and any other mode resets the icon with the inactive tint and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the player's list, shuffling each when shuffle
     * is turned on, updates the indicator, and stores the mode name under "PLAYLIST_MODE", where
     * loadShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled again only when this screen has no list or
            // hasSameOrder reports that the player's order differs from this screen's list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a loadShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint; other values reset the
     * icon, tint it inactive and return early.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the player, then to this screen's list, then to the indicator, and stores
     * its name under "REPEAT_MODE" for loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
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
     * Both buttons share one listener, which tells them apart by the button id; dismissing with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener responseListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, responseListener)
                .setNegativeButton(android.R.string.cancel, responseListener).setOnCancelListener(cancelListener).create().show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pause button shows only when playing is true and the player holds this screen's list, so
     * exactly one of play and pause is visible after each call. Both buttons are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * False for a null message; otherwise true when it differs from lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(final String message) {
        return message != null && !message.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks for confirmation; OK opens the system screen for this package's
     * write-settings permission, whose result returns to onActivityResult under request code 50,
     * which resumes the request through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int id) {
                    switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
                            startActivityForResult(intent, 50);
                            break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the loaded playlist to the player, keeping its current track where the player already plays it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a player or a new list. When the player has no list at all, the new
        // list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the player's list does not match this screen's previous list, the player is
                // handed the new list only if isSameAs says the two are the same list; otherwise
                // the method returns and the player keeps its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The player's own index is kept only if the new list holds the player's current
                    // item there. Otherwise the item is looked up in the new list,
                    // first as the same item and then by path; -1 means not found and leaves the
                    // new list's index alone.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Only a valid index is applied, so a -1 from the lookups leaves the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's playback state is copied into the new list so its rows show the
                // same state the player has.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by resetting startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts; it is registered in onStart and
     * unregistered in onStop, so answers arriving while the screen is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the player has no list
                // or holds the same list this screen had, in which case it is given the new list
                // again after syncing.
                boolean playIfReady = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio446422_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list becomes the manager's current playlist again and a save is
                    // requested.
                    savePlaylist();
                    if (playIfReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A player paused on this list restarts the blinking time label that marks the
                    // paused state.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseTitleBlink();
                    }
                }
            } else if ("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved list could be loaded, so the list is rebuilt from resources through the
            	// manager, which answers with PLAYLIST_EXPANDED or ERROR.
            	expandPlaylist();
            } else if ("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except that no save is sent here, since
                // expandPlaylist asked the manager to save after expanding, and the refresh
                // spinner is hidden even when no list came back.
                boolean playIfReady = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio446422_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playIfReady) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
            	hideRefreshSpinner();
            } else if ("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name; only a failed expansion gets a reaction,
                // hiding the refresh spinner that expandPlaylist showed.
                final String statusName = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                    	break;
                    case ERROR_SAVING:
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

    /**
     * Builds an empty playlist shell with the stored modes and this class's name as id, makes it
     * the manager's current playlist, then asks the manager to fill it from the track resource
     * arrays and save it afterwards. The spinner shows until PLAYLIST_EXPANDED or an expanding
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio446422_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.path = "Audio446422/playlist_871500_495624_446422";
	    expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.playlistId = getClass().getName();
        Audio446422_PlaylistManager.setCurrentPlaylist(expander.build());
	    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID",
	    		R.array.Audio446422_track_files);
	    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID",
	    		R.array.Audio446422_track_titles);
	    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	    		R.array.Audio446422_track_descriptions);
	    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	    		R.array.Audio446422_track_types);
	    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446422_playlist.json");
	    intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, then scrolls to the row
     * saved under "listIndex" (0 by default) in this activity's own preferences, which are
     * separate from the file behind getPrefs.
     */
    private void refreshPlaylistView() {
    	if (recyclerView == null) {
    		return;
    	}
        if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
    				playlist, R.layout.audio_list_row_audio446422));
    	} else {
    		PlaylistAdapter rowAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (rowAdapter != null) {
    			rowAdapter.setPlaylist(playlist);
    		}
    	}
    	final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
    		}
    	}
    	// A requested track plays only when the player is stopped, or paused on another list, so
    	// running playback is not interrupted; the request is cleared either way. Example:
    	// autoPlayTrack 3 with the player stopped plays row 3 and resets autoPlayTrack to -1.
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack >= 0) {
    	        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
    	    		playTrackAt(autoPlayTrack);
    	    	}
    	    	autoPlayTrack = -1;
    		} else if (autoPlayFirst) {
    	        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
    	    		playTrackAt(0);
    	    	}
    		} else {
    			// With nothing requested the method returns here, before the autoPlayFirst reset.
    			return;
    		}
        	autoPlayFirst = false;
    	}
    }

    /**
     * Shared preferences file that holds "REPEAT_MODE" and "PLAYLIST_MODE"; it is different from
     * the activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", 0);
    }

    /**
     * The stored enum name, defaulting to OFF, is parsed with valueOf, which throws for a name
     * that is not a RepeatMode. The fallback to the playlist, then the player, then OFF is used
     * only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            String key = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", key));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
            	} else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode: the stored name defaults to SEQUENTIAL, and the fallback
     * chain runs only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            String key = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", key));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1), plus the
     * list's playback state and current index. Called from onPause and before a refresh;
     * refreshPlaylistView reads the row back.
     */
    private void savePlaylistState() {
    	if (layoutManager == null) {
    		return;
    	}
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when a player is bound, this screen has a list, and isSameAs says the player's
     * list is that list; most controls and all player broadcasts act only in this case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the write-settings permission is granted by the user at runtime and
     * checked here; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * On connection the screen shows the player's state and, if the player is paused on this list,
     * starts the blinking label.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    pauseTitleBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no list or an empty one gets this screen's list without
                // auto-start. A player already holding the same list keeps its instance, which
                // this screen and its adapter then share; a player on another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter rowAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (rowAdapter != null) {
                            rowAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Unlike refreshPlaylistView, a pending autoplay here starts without checking
                // whether the player is already playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Contents of the track info dialog, set by showTrackInfo and restored in onCreate so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Ids of the managed track info dialog and its progress dialog, handled by onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each run shows the player's position and posts itself again one second later only while the
     * player is playing, so the updates end on their own after pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on each call because onStop drops it. When the player is not
     * on this list, the controls show an idle state: disabled bar, zero times, the no_track title
     * and no blinking.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // With a track, the bar's maximum is the track duration, and the title is filled
                // from the player only when none has been set yet or it still says no_track; -1
                // for position or duration shows "0:00".
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    // Starts the once-per-second progress updates while the player is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                // Only touch changes seek, and only while the player holds this list; the time
                // label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar,
                                                        final int progress,
                                                        final boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The label is looked up lazily and cached; nothing is shown while it cannot be found.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes the row current in the list, then, if the adapter has an item there and a player is
     * bound, hands the list to the player and sends a play intent with the row as TRACK_INDEX.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio446422.this, audioService.getClass());
                intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and playerConnection
                // refreshes the UI once connected; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Checks, each with its own toast on failure, that external storage is mounted, a playlist
     * exists, the row is valid, the item is not a live stream, and, for a ringtone, that a phone
     * radio exists. Then SetRingtoneService gets the item, the list's folder and the sound type.
     */
    private void setRingtoneFromContextMenu(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast toast =
                        Toast.makeText(Audio446422.this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast =
                        Toast.makeText(Audio446422.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(Audio446422.this, SetRingtoneService.class);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast toast =
                    Toast.makeText(Audio446422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(Audio446422.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast =
                    Toast.makeText(Audio446422.this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Names the sound type for messages; only the three RingtoneManager types used by this screen
     * are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * statusText is set before the view lookup, so the text is remembered and saved even when the
     * title view cannot be found.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Only the seek bar and the current time are reset; the total time keeps its last value.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinking that marks a paused player; stopTitleBlink ends it.
     */
    private void pauseTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Both indicators reflect the stored preferences, not the player's current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing through playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only for a row with an item, and the
     * ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            if (hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having a radio; only PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446422_activity_title);
    }

    /**
     * Sets up in this order: broadcast manager, toolbar title, the controls bar and its button
     * listeners, the list view, restored state, the autoplay request, the playlist, then volume
     * stream, ad, display rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446422_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout, so
            // onToolbarSwatchReady can find it by that id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view and its layout manager must exist before the playlist is shown below,
        // since refreshPlaylistView returns early without the recycler view and scrolls through
        // the layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ThemeHelper.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // A restored pending track info item marks track info as pending, which makes the playlist
        // load below pass a maximum age of 0 instead of 86400000.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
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
        autoPlayFirst = false;
        // When the manager is not already loading or expanding, an expandable list is loaded from
        // its saved JSON and a plain list is built straight from the resource arrays; when it is
        // busy, its later broadcast supplies the list.
        if (!Audio446422_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446422_track_types,
                    R.array.Audio446422_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; the age is 0 while a track info dialog is showing or
                // pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built here synchronously and shown at once, with the
                // stored modes and this class's name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio446422/playlist_871500_495624_446422";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio446422_track_files,
                        R.array.Audio446422_track_titles,
                        R.array.Audio446422_track_descriptions,
                        R.array.Audio446422_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load, only the expandable flag is worked out
            // again; after recreation it was restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446422_track_types,
                        R.array.Audio446422_track_files);
            }
            if (Audio446422_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate; the dialog's scroll position is read live from its
     * scroll view while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * -1 resolves the active color from the toolbar theme attribute; when that attribute resolves
     * to 0 the active color keeps its previous value. The inactive color is the theme's secondary
     * color derived from the active one, or equal to it without the attribute.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, attrId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, attrId), activeColor);
        }
        // Play, pause, prev, next and the time and title labels take the active tint; the shuffle
        // and repeat indicators start with the inactive one until their update methods tint them
        // again.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission and use the track index stored then; an
     * empty grant array, as for an interrupted request, sets nothing. Any other code goes to the
     * superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
            	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromContextMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromContextMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromContextMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Makes the label visible after stopping, so blinking never leaves it hidden; nothing happens
     * before the label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no refresh item yet, refreshSpinning stays true so onCreateOptionsMenu expands the item
     * once the menu exists; after expanding, the flag is cleared.
     */
    private void showRefreshSpinner() {
    	refreshSpinning = true;
    	if (refreshMenuItem != null) {
        	MenuItemCompat.expandActionView(refreshMenuItem);
        	refreshSpinning = false;
        }
    }

    /**
     * Collapses the refresh item if it exists and clears the pending-spinner flag in any case.
     */
    private void hideRefreshSpinner() {
    	if (refreshMenuItem != null) {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
   		refreshSpinning = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager's static current playlist is set before the SAVE intent, which carries only the
     * file name.
     */
    private void savePlaylist() {
    	Intent intent = new Intent(
    			"com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.action.SAVE",
    			null, Audio446422.this, Audio446422_PlaylistManager.class);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446422_playlist.json");
        Audio446422_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists react: a last status of EXPANDED expands again, SAVED loads the saved
     * file with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
        	AdManager.refresh();
        	PlaylistStatus status = Audio446422_PlaylistManager
        			.readStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
        	} else if (status == PlaylistStatus.SAVED) {
        		startPlaylistLoad(86400000L);
        	}
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, and unregisters the three receivers, nulling them so
     * onStart registers new ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
        	if (!Audio446422_PlaylistManager.isSavingOrExpanding(this)) {
            	savePlaylist();
        	}
        }
    	if (playlistCacheTask != null) {
    		playlistCacheTask.cancel(true);
    		playlistCacheTask = null;
    	}
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // serviceBinding covers a bind whose connection has not arrived yet, so such a binding is
        // released here too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
	    if (audioServiceReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find the current ones.
        trackTitleView = null;
        seekBar = null;
    	hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and the player reference dropped before the
        // superclass finishes destroying the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is forced into the toolbar with its icon when sharing is enabled and removed
     * otherwise; the refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is applied now.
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
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		if (refreshSpinning) {
    			showRefreshSpinner();
    		}
    	} else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem checkItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the player with a START intent unless a bind is done or under way, binds the cache
     * service, registers the three local receivers once each, then refreshes the controls, which
     * show an idle state until playerConnection delivers the player.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START",
                    null, Audio446422.this, AudioService.class);
            intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, leaving the flag false
            // so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The player broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        // Every playlist manager answer that PlaylistManagerReceiver handles.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.belvito.ostcintasucimp3.Audio446422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        updatePlaybackUi();
    }

    AudioServiceReceiver audioServiceReceiver;
    /**
     * Updates the controls from the player's local broadcasts, but ignores every broadcast while
     * the player is not on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
                intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; valueOf throws for any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Stopped resets the bar and buttons, stops blinking, and blanks the title unless
                // it already says no_track.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing refreshes all controls, which also starts the progress updates.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    pauseTitleBlink();
                    break;
                // Preparing shows the new track's text and the pause button and zeroes the bar
                // while the player gets ready.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position is shown only while a seek bar is cached, since onStop clears
                // it.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Text arriving while the player is stopped blanks the
                // title instead, unless the title already says no_track.
                String text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title with the message.
                String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * permission is checked directly rather than through resultCode; when granted, the pending
     * request goes on to setSoundWithPermission, which may still ask for storage permission, and
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the list position and current track each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retaining = false;
    }

    SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used to register and unregister every receiver of this screen.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first so refreshPlaylistView can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // With a player that has a track, the share text uses the player's now-playing text,
            // unless it is no_track, followed by the item's URL; otherwise it is built from this
            // list's current item. Empty text falls back to listening_to with the theme name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat entries act only when a list exists; otherwise handled stays false and the
            // superclass decides the result.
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
            // Scrolls the current row to the top of the list; without a valid current row a toast
            // says there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast toast =
                        Toast.makeText(Audio446422.this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio446422.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled above, including the shuffle entries, return what the superclass
        // reports.
        if (handled) {
            return true;
        } else if (!super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The track info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
     * closing the dialog by OK or cancel clears showingTrackInfo so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the fetch and clears the pending item, so
                // a recreation does not start it again.
                ProgressDialog dialog =
                        new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Managed dialogs pass through here each time they are shown, including when restored after
     * recreation, so the progress dialog restarts the fetch for a restored pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is shown with its heading and divider only when its text is
                // non-empty; an empty title shows track_has_no_title instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView field =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (field != null) {
                            field.setText(trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackInfoArtist);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        field = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackInfoAlbum);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        field = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackInfoYear);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackInfoShoutcast);
                                field.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        field = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (field != null) {
                                field.setText(trackInfoDescription);
                                field.setVisibility(View.VISIBLE);
                                // The scroll is applied in a posted runnable so it runs after the
                                // new text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (field != null) {
                                field.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch metadata by URI unless the URI equals lastBadHtml, in which
                // case empty info is shown at once. Other items are read from an asset descriptor
                // or as a stream by URI.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        String fileName = item.uri;
                        boolean differs = isDifferentFromLastBad(fileName);
                        if (differs) {
                            pendingTrackInfoItem = item;
                            MetadataTask.ResultCallback listener = new Audio446422MetadataCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{fileName});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback infoListener = new Audio446422TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the list's folder when it has one:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals((folder))) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is cleared and the
                                // dialog shows empty info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as after the fetch was cancelled, the restored
                    // progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout of this screen, set through the superclass's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls bar's background alone; the primary color is always
     * passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
                                        final int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Play hands this list to the player and plays the list's current index, or 0 without a list;
     * pause and stop send the player's own actions.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio446422.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio446422.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio446422.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the player only while it holds this list; otherwise
                // they just move this list's current row and redraw, so the next play starts
                // there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio446422.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio446422.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio446422.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio446422.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each time with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 goes straight to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
            // Ringtone, notification and alarm first need the write-settings permission; without
            // it the system screen is opened, and with it the storage permission check follows.
            // The item counts as handled while either request is pending.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares the row's text from buildNowPlayingText, or listening_to with the theme name
            // when that is empty; a missing row or list shows a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                        } else {
                            Toast toast = Toast.makeText(Audio446422.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio446422.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stores the row as pending and shows the progress dialog, whose onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;
            // Downloads a non-live row and plays it afterwards: the play intent names the row, the
            // playlist id and a pending load of the saved playlist, and is wrapped in a
            // PendingIntent with a fresh request code so separate requests stay distinct.
            case 11:
                if (playlist != null) {
                    AudioItem originalItem = playlist.getItem(trackIndex);
                    if (originalItem != null) {
                        if (originalItem.isDownloadable()) {
                            if (originalItem.type.isLiveStream()) {
                                break;
                            }
                            final int requestCode = IdGenerator.next();
                            final AudioItem downloadItem = originalItem;
                            final Playlist callbackPlaylist = playlist;
                            PendingIntent resultIntent = null;
                            Intent futureIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null,
                                    this, AudioService.class);
                            futureIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
                            int player = 0;
                            futureIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", player);
                            if (callbackPlaylist != null) {
                                futureIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID",
                                        callbackPlaylist.id);
                            }
                            futureIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio446422_PlaylistManager.getActionPrefix());
                            String title = downloadItem.title;
                            if (title != null && !title.isEmpty()) {
                                futureIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE",
                                        title);
                            }
                            String toLoad = "Audio446422_playlist.json";
                            Intent loadIntent =
                                    Audio446422_PlaylistManager.createLoadIntent
                                    (this, toLoad);
                            futureIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            resultIntent = PendingIntent.getService(this, requestCode,
                                    futureIntent, 0);
                            if (resultIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // cache service is started with a DOWNLOAD intent that carries the
                                // same autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.requestDownload(downloadItem.uri, false, true,
                                            resultIntent);
                                } else {
                                    Intent showIntent =
                                            new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    showIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                            downloadItem.uri);
                                    showIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
                                    showIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT",
                                            resultIntent);
                                    startService(showIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                            return true;
                        }
                    }
                }
                break;
            // Starts a download of a non-live row without autoplay, directly through a bound cache
            // service or by starting it with a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem originalItem = playlist.getItem(trackIndex);
                    if (originalItem != null && originalItem.isDownloadable() && !originalItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(originalItem.uri);
                            return true;
                        }
                        Intent prefetchIntent =
                                new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        prefetchIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI",
                                originalItem.uri);
                        prefetchIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
                        startService(prefetchIntent);
                        return true;
                    }
                }
                break;
            // Cancels the row's download, which needs a bound cache service.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem originalItem = playlist.getItem(trackIndex);
                    if (originalItem != null) {
                        cacheService.cancelDownload(originalItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pauses the player only when this row is current in the list the player holds.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean trackChanged = false;
                        boolean sameList =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio446422.this, audioService.getClass());
                            startService(intent);
                            trackChanged = true;
                        }
                        if (trackChanged) {
                            return true;
                        }
                    }
                }
                break;
            // Stops the player only when this row is current in the list the player holds.
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean trackChanged = false;
                        boolean sameList =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio446422.this, audioService.getClass());
                            startService(intent);
                            trackChanged = true;
                        }
                        if (trackChanged) {
                            return true;
                        }
                    }
                }
                break;
            // For the current row, seeks to the start and resets its download progress; for
            // another row only the progress is reset, and only with a bound cache service.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean trackChanged = false;
                        boolean sameList =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (sameList) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                cacheService.setDownloadProgress(uri, 0);
                            }
                            trackChanged = true;
                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                cacheService.setDownloadProgress(uri, 0);
                                trackChanged = true;
                            }
                        }
                        if (trackChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Deletes the row's cached file through a bound cache service, or by starting the
            // service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem originalItem = playlist.getItem(trackIndex);
                    if (originalItem != null) {
                        String uri = originalItem.uri;
                        if (cacheService != null) {
                            cacheService.deleteCache(uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            // Every case that breaks out of the switch ends here and reports the item as handled;
            // only unknown group ids reach the superclass, through the default case.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
}
