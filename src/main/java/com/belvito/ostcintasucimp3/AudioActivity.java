/*
 * Loads a playlist through a per-screen manager service, lists it, drives playback through a bound
 * AudioService and shows per-track info dialogs. onCreate asks the manager for a saved list up to
 * a day old. A not-loaded broadcast triggers expansion from resource arrays, and loaded or
 * expanded broadcasts go to showPlaylist. onStart binds the service and registers both receivers,
 * and onStop undoes both. Track info runs context menu, then dialog 3, then onPrepareDialog, then
 * getTrackInfo, then a subclass callback that fills the trackInfo fields and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The audio screen that Audio446414, 446421, 446423, 446439, 446443, 446445, 446450, 446463 and
 * 446467 share: it lists the screen's playlist through the screen's playlist manager, plays it
 * through AudioService and shows a track's info through the screen's own callbacks.
 */
public abstract class AudioActivity extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    // this is used to determine if our parent activity exists and can be navigated to
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group id of Track info. The item id of each entry carries the playlist position.
     */
    private final static int MENU_TRACK_DETAIL = 6;

    /**
     * These are resource ids of the toolbar title and of the four track arrays (files, titles,
     * descriptions, types). The arrays are sent to the manager on expansion and used to decide
     * whether the list is expandable.
     */
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    // Asset folder of the playlist, e.g. "Audio446414/playlist_871500_495624_446414"
    private final String folder;
    /**
     * This manager service class receives the LOAD and EXPAND intents. actionPrefix starts every
     * manager action and broadcast name this screen sends or listens for.
     */
    private final Class<?> managerClass;
    private final String actionPrefix;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // list of audio items
    private Playlist playlist;
    private RecyclerView recyclerView;

    /**
     * Created with the activity. Lookup results and the error and fallback runnables are posted
     * through it, so the dialog calls run from its queue and not inside the caller.
     */
    private final Handler handler = new Handler();
    /**
     * Set once in onCreate from the types and files arrays. Only when it is true does the options
     * menu get a refresh item.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh started before the menu existed, so onCreateOptionsMenu can start
     * the spinner late.
     */
    private boolean refreshAnimating;

    /**
     * These values feed dialog 2. showTrackInfo or a subclass callback fills them, and
     * onPrepareDialog reads them. A null or empty string hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the running lookup so that onDestroy and cancelling dialog 3 can cancel it. A
     * delivered result sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the row chosen for Track info. The prepare step of dialog 3 reads it to start the
     * lookup.
     */
    AudioItem pendingItem;
    /**
     * Set to true once dialog 2's fields are filled, and set to false by OK or cancel.
     * onPrepareDialog refills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Holds a stream uri whose status page a metadata callback reported as unreadable.
     * getTrackInfo skips the network task for that uri afterwards.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    private boolean serviceBound = false;
    /**
     * Stops onStart from binding a second time while the first bind has not connected yet.
     * serviceBound turns true only in onServiceConnected.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder on connect and dropped in onDestroy. Every control path checks it for
     * null first.
     */
    private AudioService audioService;

    /**
     * Holds the last text given to the track title, even without a view. bindPlayerControls
     * compares it with the no-track string before overwriting.
     */
    private String statusText;
    /**
     * The blinker flips this flag on each tick to alternate the time view's visibility.
     */
    private boolean titleVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Each subclass passes its fixed title, the track-array resource ids, the asset folder, the
     * manager class and the action prefix. They cannot change afterwards.
     */
    protected AudioActivity(int titleId, int filesId, int titlesId, int descriptionsId, int typesId,
            String folder, Class<?> managerClass, String actionPrefix) {
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
        this.folder = folder;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
    }

    /** The playlist the screen's manager holds. */
    abstract Playlist getManagerPlaylist();

    /**
     * Stores a playlist in the screen's manager. expandPlaylist calls it with a fresh skeleton
     * before asking the service to expand.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** Starts the track-info lookup for dialog 3 with the screen's own callbacks. */
    abstract void getTrackInfo(AudioItem item);

    /**
     * A live stream's status page, unless it could not be read before; the tags of an asset or of
     * a remote file. The fallback shows the item alone when an asset cannot be opened, and the
     * error runnable ends the wait when no track is pending.
     */
    void getTrackInfo(AudioItem item, MetadataTask.ResultCallback statusCallback,
            TrackInfoCallback tagCallback, Runnable fallback, Runnable error) {
        // With no item, only the error runnable is queued and no task starts.
        if (item == null) {
            handler.post(error);
        } else if (item.type.isLiveStream()) {
            // A null uri, or one recorded in lastBadHtml, skips the task and shows the item with
            // the empty result. That shows title and description only.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                MetadataTask task = new MetadataTask(statusCallback);
                // The task is stored before execute so that a cancel from dialog 3 or from
                // onDestroy can reach it. The same holds for the other two task kinds.
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, TrackInfo2.empty());
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(tagCallback);
            trackInfoTask = task;
            try {
                // Assets inside a folder are opened by joined path, so folder "tracks" and uri
                // "a.mp3" open "tracks/a.mp3".
                String assetPath = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
                // openFd throws IOException when the asset cannot be opened, for example a missing
                // file. The catch then posts the fallback.
                task.execute(getAssets().openFd(assetPath));
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(fallback);
            }
        } else {
            // Any other item is handled as a remote file, and its tags are read from the uri.
            StreamInfoTask task = new StreamInfoTask(tagCallback);
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Clears the task references first, then builds the dialog text on the handler's thread.
     * Artist, album and year are blanked, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        pendingItem = null;
        // The fields and dialog calls run from the handler's queue, whatever thread called
        // showTrackInfo.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String separator = System.getProperty("line.separator");

                String status = "";
                // The check against TrackInfo2.empty() compares references. Such a result is
                // handled like null: title only, and the status stays empty.
                if (result == null || result == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                } else {
                    // The song goes below the title after two line breaks, and the listener and
                    // bitrate lines appear only for a real result.
                    trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                    // A status of 0 picks the offline text and any other value the online text.
                    // Listener counts and bitrate follow, one per line, joined with the platform
                    // line separator.
                    status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                // An empty status here hides the status section of dialog 2.
                trackInfoShoutcast = status;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag must be set before showDialog, because onPrepareDialog fills the view
                // only while it is true.
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    // blinks the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        public void run() {
            // Ticks do nothing until the current-time view has been looked up by
            // setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Asks the manager to load this screen's saved playlist file, no older than maxAgeMillis.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that answer it.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private String getPlaylistFileName() {
        // Each concrete screen gets its own file. For example, a subclass named Audio446414 uses
        // Audio446414_playlist.json.
        return getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * The manager's current playlist, built with this screen's folder and id, is set before the
     * service starts. The track arrays are passed as resource ids.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, getApplicationContext(), managerClass);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = folder;
        // The playlist id is the concrete subclass's full class name, and its asset path is this
        // screen's folder.
        expander.playlistId = getClass().getName();
        // The manager holds this skeleton before the service starts, so the EXPAND request works
        // on this screen's list.
        setManagerPlaylist(expander.build());

        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // The expanded list is saved under the same file name that startPlaylistLoad reads, so the
        // next load can find it.
        intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an expanding error or onStop stops it.
        startRefreshAnimation();
    }

    /**
     * Shows a playlist from the manager. When the service plays this screen's list, the new
     * playlist keeps the service's track and state and replaces the service's copy.
     */
    private void showPlaylist(Playlist newPlaylist) {
        // A null playlist from the manager leaves the screen as it was.
        if (newPlaylist == null) return;
        playlist = newPlaylist;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // The service receives the new list only if it has none or holds the same list. A
            // playlist from another screen stays in the service untouched.
            if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                if (servicePlaylist != null) {
                    // The service's current item is looked up in the new list. If its index is not
                    // valid, the new list keeps its own current index.
                    int index = playlist.indexOf(audioService.getCurrentItem());
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                    playlist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
        // The adapter is set in onCreate. The null check only guards the list refresh.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
        // Rebinding refreshes the seek bar, times, title and buttons for the list now shown.
        bindPlayerControls();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each comparison prepends actionPrefix, matching the names registered in onStart.
            if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                showPlaylist(getManagerPlaylist());
            } else if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // if nothing is saved, then we have to expand it
                expandPlaylist();
            } else if ((actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(getManagerPlaylist());
                stopRefreshAnimation();
            } else if ((actionPrefix + "broadcast.ERROR").equals(action)) {
                // Only an expanding error stops the refresh spinner.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS"))) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays a different playlist, so another
            // screen's playback never changes this screen's controls.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE"));
                switch (state) {
                    case Preparing:
                        // Preparing shows the new track's text and the pause button at once, and
                        // zeroes the position before the track is ready.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing rebinds every control. That reads duration and position again
                        // and starts the one-second ticker.
                        bindPlayerControls();
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused shows the play button and starts blinking the current time. The
                        // other states stop the blink.
                        titleBlinker.start();
                        break;

                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        break;
                }
                // After every state change the rows are redrawn so the per-track play state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text shows the no-track string instead.
                setTrackTitle(nowPlaying == null || nowPlaying.length() == 0 ? getString(R.string.no_track) : nowPlaying);
            } else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the title as it was.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * At most one of play and pause is visible. Pause shows only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // For example, playing=true while the service plays another screen's list still leaves
        // play showing and pause hidden.
        boolean playingPlaylist = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(playingPlaylist ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playingPlaylist ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so bindPlayerControls can still
        // compare it.
        statusText = title;
        // The view is looked up once and cached. It stays null, and the text is not shown, when
        // the layout has no such view.
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    /**
     * Works only once the current-time view has been looked up. It leaves the view visible.
     */
    private void stopTitleBlink() {
        if (currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void bindPlayerControls() {
        // The seek bar is looked up again on every call. A layout without one skips every control
        // update below.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // The seek bar is live only while the service plays this activity's playlist. Otherwise
        // every control is reset to the placeholder state.
        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's range is the track duration, so its progress values and the service
                // positions share one unit.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing or the no-track text is showing, so a
                // message already shown, such as an error, is kept.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position or duration of -1 means it is unknown and shows "0:00".
                int position = audioService.getPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The one-second progress ticker stops by itself when playback stops.
                if (audioService.isPlaying()) {
                    // The first tick comes one second later. progressUpdater keeps posting itself
                    // only while the service still reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Each bind installs a new listener. Programmatic progress changes have fromUser false
            // and do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist.
                    if (fromUser && isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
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
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
        }
    }

    /**
     * Refreshes position and time once a second, rescheduling itself while the service reports
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Once the service reference or the seek bar is gone, the runnable stops rescheduling,
            // which ends the cycle.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // An unknown position of -1 is clamped to 0 by the seek bar, and the text shows
                // 0:00.
                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Selects the position locally first, then hands the whole playlist to the service and starts
     * that track by index.
     */
    private void playTrackAt(int position) {
        // Without a playlist or a connected service, a tap does nothing.
        if (playlist == null || audioService == null) return;
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        // Autostart is turned off. Playback comes from the play intent, whose TRACK_INDEX extra
        // names the tapped position.
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", position);
        startService(intent);
        // The controls are rebound right away, before any state broadcast arrives.
        bindPlayerControls();
    }

    private void startAudioService(String action) {
        // Before the service connects, these control actions are dropped.
        if (audioService != null) {
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) playTrackAt(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu and no header at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // The position is stored as the item id. For example, a long press on row 4 adds an
            // item with id 4 in group MENU_TRACK_DETAIL.
            menu.add(MENU_TRACK_DETAIL, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position and the group id chooses the action.
        int index = item.getItemId();
        if (playlist == null || !playlist.isValidIndex(index)) {
            return super.onContextItemSelected(item);
        }
        // Pause, stop and rewind act only on the track the service is playing from this list. On
        // any other row they consume the event and do nothing.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
        switch (item.getGroupId()) {
            case MENU_TRACK_DETAIL:
                // pendingItem must be set before showDialog, because dialog 3's prepare step reads
                // it to start the lookup.
                pendingItem = playlist.getItem(index);
                showDialog(3);
                return true;
            case 14: // play
            case 15:
                playTrackAt(index);
                return true;
            case 16: // pause
                if (current) startAudioService(audioService.getPauseAction());
                return true;
            case 17: // stop
                if (current) startAudioService(audioService.getStopAction());
                return true;
            case 18: // reset the position
                if (current) audioService.seekTo(0);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                // The playlist is handed to the service again on every tap, even if it already
                // holds it.
                if (audioService != null && playlist != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback starts at the playlist's current index.
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                startAudioService(audioService.getPauseAction());
                break;

            case R.id.prev:
            case R.id.next:
                // When the service is on another playlist, prev and next move only the local
                // selection and start nothing.
                if (isPlayingCurrentPlaylist()) {
                    // Prev and next go through the service only while it plays this list, so its
                    // own track order and state stay in charge.
                    startAudioService(v.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
                } else if (playlist != null) {
                    if (v.getId() == R.id.prev) {
                        playlist.previous();
                    } else {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                    }
                    // Rows are redrawn so the moved local selection shows.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's serviceRef. audioService is set before
            // any control reads it below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist is given this activity's playlist without starting
                // playback; one that holds this list shares its instance with the screen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // After this, the screen and the service share one playlist instance, and the
                    // adapter is pointed at it too.
                    playlist = servicePlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
                }
            }
            bindPlayerControls();
            // A pause that began before this connection restarts the blink here.
            if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
                titleBlinker.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The pending request is consumed here because the item now exists and the animation
            // starts directly.
            refreshAnimating = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // onCreateOptionsMenu starts the animation once the item is there
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always cleared, so a menu created after a stop does not start spinning.
        refreshAnimating = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleId);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout replaces the stub. The button lookups below work only after inflate.
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            findViewById(id).setOnClickListener(this);
        }
        // no shuffle or repeat on these screens
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The nine screens' rows are the same as Audio446411's
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio446411));

        // Decided once at creation. The refresh action and the expand path depend on the types and
        // files arrays.
        playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
        // A saved playlist up to one day old is accepted: 86,400,000 ms is 86,400 s, or 24 hours.
        startPlaylistLoad(86400000L);

        // While this screen is in front, hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed. The START intent carries player type 0,
        // the same value as the play button's intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts use fixed names, while the manager broadcasts registered below carry
        // this screen's prefix.
        IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
        filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
        filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, filter);

        filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // Until the service connects, this shows the idle control state, unless an earlier
        // connection left a reference that still plays this list.
        bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding also resets bindRequested so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Both receivers from onStart are unregistered, so no broadcast reaches the screen while
        // it is stopped.
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Stopping here also clears refreshAnimating, so a pending expansion does not resume
        // spinning on its own.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A track-info task still running is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The service reference is dropped before super.onDestroy, so no later control call can
        // reach it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh action is offered only for expandable playlists.
        if (playlistExpandable) {
            getMenuInflater().inflate(R.menu.audio_refresh_menu, menu);
            // The item is kept so that an expansion started before or after menu creation can spin
            // it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh runs the same expansion that a missing saved playlist triggers, and saves
            // the result.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept for onPrepareDialog to fill. It is rebuilt each time
                // dialog 2 is created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Both closing paths clear the flag, so a later prepare without
                                // new data leaves the view untouched.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog getInfoProgress = new ProgressDialog(this);
                getInfoProgress.setMessage(getString(R.string.getting_track_info));
                // The wait has no known length. It ends when a result, error or fallback runnable
                // removes dialog 3.
                getInfoProgress.setIndeterminate(true);
                getInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup and forgets the
                        // pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingItem = null;
                        // removeDialog drops the cached dialog, so the next showDialog(3) creates
                        // a fresh one through onCreateDialog.
                        removeDialog(3);
                    }
                });
                return getInfoProgress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The view is filled only for fresh data. If the activity prepares the dialog
                // again after it was closed, nothing changes.
                if (showingTrackInfo && trackInfoView != null) {
                    ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                    // The scroll position is restored from trackInfoScrollY, which every fill sets
                    // back to 0.
                    trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
                }
                break;

            // A null pendingItem, as after a cancel, makes getTrackInfo only post the error
            // runnable.
            case 3:
                // The lookup starts each time the progress dialog is prepared.
                getTrackInfo(pendingItem);
                break;
        }
    }

    /**
     * A section's heading, divider and text are shown together when the value is non-empty and
     * hidden together otherwise.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when the section is hidden, so stale text from an earlier track is
        // replaced.
        textView.setText(value);
        textView.setVisibility(visibility);
    }
}
