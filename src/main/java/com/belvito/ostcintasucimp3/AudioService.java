/*
 * Plays the tracks of a Playlist through one MediaPlayer, reporting state, track, text, seeks and
 * errors as local broadcasts under the "broadcast." prefix. onStartCommand turns the play, pause,
 * stop, next and previous actions into calls to play, move and stop. play makes a fresh player for
 * each new track and prepares it asynchronously; PlayerListener starts it, picks the next track by
 * repeat mode, or fails. A PLAY for a playlist that is not held waits: the id and index are kept,
 * a load broadcast is awaited and the load intent is sent. The static hooks take the shared lock
 * and hand loaded playlists to the main thread.
 */
package com.belvito.ostcintasucimp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.belvito.ostcintasucimp3.Playlist.RepeatMode;
import com.belvito.ostcintasucimp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Plays the tracks of the playlist that the audio screens hand over, and tells them by local broadcasts.
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped follows stop, failure and the
     * end of a list that does not repeat.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.belvito.ostcintasucimp3.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * setState reuses this id, so each Preparing or Playing state replaces the same foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // Shared with the playlist managers' worker threads.
    private static final Object lock = new Object();
    /**
     * Set in onCreate and cleared in onDestroy only while it is still this instance, so
     * onPlaylistLoaded can reach a running service from another thread.
     */
    private static AudioService running;
    /**
     * Kept even when no service runs; the load receiver reads this under the lock rather than
     * anything in the broadcast.
     */
    private static Playlist loadedPlaylist;
    /**
     * Weak keys let replaced playlists be collected once nothing else holds them; holdsPlaylist
     * treats a held playlist found here as stale.
     */
    private static final Set<Playlist> expandedPlaylists =
        Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>());

    /**
     * Played by setPlaylist only while autoStart is true.
     */
    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until release; position, duration and seeking check it so the
     * player is not queried before it is ready.
     */
    private boolean prepared;
    /**
     * True when the source was the item's uri rather than an asset or an existing cached file.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * stop passes this to stopSelf, so a start request that came later keeps the service alive.
     */
    private int lastStartId;
    // An autoplay request waiting for its playlist to be loaded.
    private String pendingId;
    private int pendingIndex;
    /**
     * Registered only while a request waits and a manager prefix was given.
     */
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-thread handler so playPending, posted from worker threads, touches the player and
     * pending fields on the same thread as the other callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerListener listener = new PlayerListener();

    // ---- //

    public static void onPlaylistLoaded(final Playlist loaded) {
        // The playlist is stored even without a running service; a waiting receiver picks it up on
        // the next PLAYLIST_LOADED broadcast.
        synchronized (lock) {
            loadedPlaylist = loaded;
            final AudioService service = running;
            if (service != null) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing unless the loaded id matches a pending request.
                        service.playPending(loaded);
                    }
                });
            }
        }
    }

    public static void onPlaylistExpanded(Playlist before) {
        synchronized (lock) {
            // Marks the old object, so a later PLAY with its id reloads instead of playing the
            // stale playlist.
            expandedPlaylists.add(before);
        }
    }

    // ---- //

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; older versions need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        synchronized (lock) {
            running = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            if (running == this) {
                running = null;
            }
        }
        // Cleared first so a playPending already posted to the handler finds no pending id and
        // plays nothing.
        pendingId = null;
        unregisterLoadReceiver();
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        // The current value is the default, so an intent without the extra keeps the previous
        // type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            // No current track (-1) plays the first.
            int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0));
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A null id plays within the held playlist; an unknown or replaced one waits for a
            // load.
            if (id != null && !holdsPlaylist(id)) {
                waitForPlaylist(id, index, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"),
                    (PendingIntent)intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; a pause during Preparing is ignored and the track
            // starts when ready.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            move(1);
        } else if (getPreviousAction().equals(action)) {
            move(-1);
        }
        // The system will not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    // ---- //

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        if (playlist != null && playlist != p) {
            // setState updates only the held playlist, so a replaced one is marked Stopped here.
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = p;
        if (autoStart) {
            // play(startIndex) may start a track; a following play of the same item leaves it
            // preparing.
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(ms);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist these defaults are returned and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    // ---- //

    // True when the held playlist has this id and has not been replaced by an expansion.
    private boolean holdsPlaylist(String id) {
        if (playlist == null || !id.equals(playlist.id)) {
            return false;
        }
        synchronized (lock) {
            return !expandedPlaylists.contains(playlist);
        }
    }

    private void waitForPlaylist(String id, int index, String managerPrefix, PendingIntent loadIntent) {
        // Only one request waits: a new PLAY replaces the id, index and receiver of the previous
        // one.
        pendingId = id;
        pendingIndex = index;
        unregisterLoadReceiver();
        // With no prefix no receiver is registered; the request can still be met by
        // onPlaylistLoaded while the service runs.
        if (managerPrefix != null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Playlist loaded;
                    synchronized (lock) {
                        loaded = loadedPlaylist;
                    }
                    playPending(loaded);
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        if (loadIntent != null) {
            try {
                // Asks for the load; a canceled intent drops the request, as no load will follow.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingId = null;
            }
        }
    }

    private void playPending(Playlist loaded) {
        if (loaded != null && pendingId != null && pendingId.equals(loaded.id)) {
            // Cleared before playing so a second load broadcast for the same id does nothing.
            pendingId = null;
            unregisterLoadReceiver();
            // If autoStart is set this may already start startIndex; play(pendingIndex) then
            // replaces it unless it is the same item.
            setPlaylist(loaded);
            play(pendingIndex);
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    // Plays the track at index; the paused current track resumes.
    private void play(int index) {
        // With no playlist, or no item from getItem, nothing changes.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Recorded before the same-item check so the index moves even when the running track
        // continues.
        playlist.setCurrentIndex(index);
        // areSame compares uri, title and type, so a duplicate entry at another index keeps the
        // running player; it resumes only if paused.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Drops the old player and the prepared flag before the new source is set.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            setDataSource(item);
        } catch (Exception e) {
            // IOException, or the runtime exceptions setDataSource throws for a bad source.
            fail();
            return;
        }
        // Preparation runs off the main thread; onPrepared starts playback.
        player.prepareAsync();
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
    }

    // An asset from the playlist folder, else the cached file, else the URL.
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(
                folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            }
            streaming = false;
        } else {
            // An unregistered map or an entry not fully downloaded streams from the uri.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            // The file is checked as well, since an entry marked saved may point at a file no
            // longer on storage.
            streaming = path == null || !new File(path).exists();
            player.setDataSource(streaming ? item.uri : path);
        }
    }

    private void move(int delta) {
        int count = playlist != null ? playlist.size() : 0;
        if (count > 0) {
            int index = playlist.getCurrentIndex();
            // Wraps both ways: with 5 tracks, index 4 and delta 1 gives (4+1+5)%5 = 0; index 0 and
            // delta -1 gives 4; no current track (-1) plays 0.
            play(index < 0 ? 0 : (index + delta + count) % count);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf(lastStartId);
    }

    private void fail() {
        // Built before stop, which clears currentItem and would leave the title empty.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player so a failed source leaves no stale flag.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Foreground only while preparing or playing; Paused and Stopped remove the notification.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .build());
        } else {
            stopForeground(true);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // ---- //

    private class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before start so getPosition and seekTo work from here on.
            prepared = true;
            mp.start();
            setState(PlaybackState.Playing);
        }

        // The next track by the playlist's repeat mode; the end of the list stops unless it repeats.
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Example with 3 tracks at index 2: ONE_TRACK replays 2, ALL_TRACKS goes to 0, OFF
            // leaves -1 and stops.
            int next = -1;
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (playlist.repeatMode == RepeatMode.ONE_TRACK) {
                    next = index;
                } else if (index + 1 < playlist.size()) {
                    next = index + 1;
                } else if (playlist.repeatMode == RepeatMode.ALL_TRACKS) {
                    next = 0;
                }
            }
            if (playlist != null && playlist.isValidIndex(next)) {
                // Without release, play would see the same item with a live player and return, so
                // ONE_TRACK would never restart.
                release();
                play(next);
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error handled, so onCompletion is not called as well.
            return true;
        }
    }
}
