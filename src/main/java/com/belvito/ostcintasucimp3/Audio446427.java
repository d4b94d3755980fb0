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

public class Audio446427 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Given as the expander path both when the playlist is built straight from resources in
	 * onCreate and when an expansion is requested in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Audio446427/playlist_871500_495624_446427";
	/**
	 * File name the playlist manager loads from and saves to; it is also baked into the load
	 * intent attached to a download-and-play request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio446427_playlist.json";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms, one day, passed as the maximum age of a saved playlist on
	 * a normal start and in onRestart; onCreate passes 0 instead when track info is being
	 * restored.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before it
	 * moves on to the storage permission step.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Group ids tell onContextItemSelected which action was picked, while the item id carries the
	 * track position. The three sound groups also serve as runtime permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	/**
	 * Track info group: it stores the item and shows the progress dialog, and onPrepareDialog then
	 * starts the fetch.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Cache groups: each one maps to a download, cancel, play, pause, stop, position reset or
	 * delete action on the cache or audio service for the track whose position is the menu item
	 * id.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_CANCEL_AND_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_CACHED = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_CACHED = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_CACHE_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;
	/**
	 * Position of the first fully visible row; savePlaybackState writes it and refreshAdapter
	 * scrolls back to it.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	/**
	 * Written by savePlaybackState together with the playback state name, from the playlist's
	 * current index.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	/**
	 * Stored as enum names and read back with valueOf, in the file returned by the no-argument
	 * getPreferences() below.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Instance-state keys for flags that onCreate reads back on recreation.
	 */
	private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Stores progressWhenReady, so a refresh animation that was requested before the menu existed
	 * survives recreation.
	 */
	private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_STATUS_TEXT = "StatusText";
	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids. showDialog creates each dialog once in onCreateDialog, and
	 * onPrepareDialog runs every time the dialog is shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// Used for passing the 'autoPlay' value to the service
	private static final String EXTRA_AUTO_PLAY = "com.belvito.ostcintasucimp3.extra.AUTOPLAY";
	/**
	 * Read from the launch intent in onCreate; the value is not kept.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Milliseconds between seek bar updates while the service is playing.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private static final String parentClassesKey = "material";

	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistReceiver = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Vertical scroll of the track info dialog. It is read from the dialog when state is saved and
	 * applied again when the description is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Track info texts filled by showTrackInfo, saved in instance state and written into the
	 * dialog views by onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Playlist playlist;
	/**
	 * Item whose track info is being fetched. It is saved as a parcelable, so after recreation
	 * onPrepareDialog can start the fetch again for the same item.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController pendingTask;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Compared with a live stream's uri before its metadata is fetched; on a match the dialog
	 * shows empty info instead. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * serviceBound becomes true in onServiceConnected and serviceBindPending as soon as a bind is
	 * requested; together they keep onStart and playTrackAt from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * Reference taken from the binder on connect; it stays null until the first connection, so
	 * every use checks it.
	 */
	private AudioService service;
	/**
	 * Holds the return value of bindService and is set again on connect, so onStop unbinds only a
	 * bind that was accepted.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once it does.
	 */
	private boolean progressWhenReady;
	/**
	 * True while the track info dialog is open; either button or cancel sets it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager service rather than from resources
	 * built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshAdapter call starts track 0 and then clears
	 * it.
	 */
	private boolean pendingRefresh;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing, so it can be saved and
	 * compared with the no-track text.
	 */
	private String statusText;
	/**
	 * One toast is reused, so quick toggles replace the text instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Set when a non-configuration instance is retained and cleared on the next pause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * -1 marks the colour as unset; onCreate replaces it with the theme default.
	 */
	int themeColor = -1;
	/**
	 * Track and request code of a ringtone request waiting on a dialog or a permission result; -1
	 * means none is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Placeholders that applyThemeColors overwrites at the end of onCreate, before any indicator
	 * is tinted.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * Switches for the context and options menu entries; onContextItemSelected checks them again
	 * before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created with the activity, so runnables posted here run on the thread that made the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent. Once it is played by the service connection or by
	 * refreshAdapter it is reset to -1, so it fires only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it shares the playlist with the service, then starts
	 * any requested track and syncs the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference comes from the binder's serviceRef, and the checks below still test
			// service for null.
			service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, times, title and buttons reflect the service before the
			// playlist is reconciled.
			refreshControls();

			// A paused track of this playlist shows a steady time, so any blinking is stopped.
			if(service != null && isPlaylistPlaying() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
				blinker.stop();
			}

			if(playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				// If the service doesn't have the playlist, copy it to the service
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoStart(false);
				}
				// If the service playlist IS our playlist, use the service playlist
				else if(playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's object means index and playback state changes made by
					// the service show up directly in our list and adapter.
					playlist = servicePlaylist;
					service.startIndex = 0;
					service.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If we need to start playing a specific track at the start, do it now
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				// Otherwise start from the first track if a refresh is pending
				else if(pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators follow the stored modes, since the getters read the preferences before
			// the playlist or service.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service field keeps its last value, and
			// isPlaylistPlaying still checks it.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Picks the cache data file and prefetches this screen's file before the sync task
			// reads cache entries.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.prefetchFile("Audio446427_cache.dat");
			// The task reads playlist, service and cacheService from the activity, so it starts
			// only once the cache service exists.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio446427.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears the pending cache controller along with the flag.
			pendingTask = null;
		}
	};
	/**
	 * Used for making the current time digits "blink" or flash during playback
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		// Each call flips the current-time view once, so repeated calls from the Blinker make it
		// flash; while the view is not yet looked up, nothing changes.
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Used for updating the seek bar position during playback
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reads the service position into the seek bar and the time text, with -1 shown as "0:00".
		// It posts itself again only while the service is playing, so the loop ends on pause or
		// stop until refreshControls posts it again.
		public void run() {
			if(service != null) {
				if(seekBar != null) {
					int position = service.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(service.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio446427_activity_title);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Checks reachability with the shared static checker under the "material" key.
		return parentChecker.isReachable(this, parentClassesKey);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from a string array resource, returned as given.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onSaveInstanceState(Bundle state) {
		// Calls super first so the framework's own state, including managed dialogs, is saved
		// alongside these values.
		super.onSaveInstanceState(state);

		// A fetch still in progress is saved, so onCreate can mark track info as being restored.
		if(pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The key must match the one onCreate reads back.
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is open; otherwise no offset is
		// stored and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Flags restored in onCreate, where they decide the refresh item and the playlist source.
		state.putBoolean(KEY_PROGRESS, progressWhenReady);
		state.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(KEY_EXPANDABLE, playlistExpandable);
		state.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onUserLeaveHint(){}

	@Override
	protected void onPause() {
		// Saves the list scroll position and the current track each time the activity leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs when the activity is kept across a configuration change, so the flag is true from
		// then until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Reads the player type first, then binds both services, registers the receivers and
		// refreshes the controls.
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		// The pending flag is set before binding because the connection callback arrives later;
		// without it a second onStart could bind again.
		if(!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			// Bind to the service
			Intent binding = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
			binding.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
			bindService(binding, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// A failed bind returns false and leaves cacheBound false, so onStop does not unbind it.
		if(!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			// Audio service actions handled by AudioServiceReceiver. Registration goes through
			// LocalBroadcastManager, so only in-process broadcasts are delivered.
			IntentFilter audioFilter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				// Listen for changes to the audio service state
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if(ringtoneReceiver == null) {
			// Results of SetRingtoneService after setRingtoneFromTrack starts it.
			IntentFilter ringtoneFilter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if(playlistReceiver == null) {
			// Playlist manager results for load, save, expand and errors; PlaylistManagerReceiver
			// acts on the loaded, not-loaded, expanded and error actions.
			IntentFilter playlistFilter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Updates the controls right away, before the service connects, so the screen shows the
		// idle state.
		refreshControls();
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed. An expansion the manager has finished is picked
		// up again, and a saved playlist is reloaded if it is at most a day old.
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio446427_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the list unless the manager is still saving or expanding, so a running job is not
		// overlapped.
		if(playlistExpandable && !Audio446427_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, since it reads
		// cacheService from the activity.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// A bind still pending is unbound too, so a connection requested but not yet delivered
		// does not outlive the stop.
		if(serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes setTrackTitle and refreshControls look them up again after
		// restart, and a null title view lets refreshControls rewrite the title.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action and clears the pending-animation flag.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so its callback does not show a dialog on a destroyed activity.
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		service = null;
		super.onDestroy();
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk. When the audio
	 * service is known, it also marks the playing or paused track and stops stale entries. The
	 * result says whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Set by the caller before execute; the task reads playlist, service and cacheService
		 * through it.
		 */
		Audio446427 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(String[] params) {
			// Playlist and service are taken once at the start, so later swaps in the activity do
			// not affect this pass.
			Playlist list = activity.playlist;
			AudioService player = activity.service;
			boolean modified = false;

			if(list != null && activity.cacheService != null) {
				boolean keepItemsCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// Without a bound player, only the saved flag and the downloaded state are checked
				// against the files.
				if(player == null) {
					int size = list.size();
					for(int i = 0; i < size; ++i) {
						if(isCancelled()) {
							break;
						}

						AudioItem item = list.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A saved entry loses its saved flag when caching is off, it has
								// no file name, or the file is gone; for example, with caching
								// disabled, localFile is null and every saved entry is reset.
								if(cacheItem.saved) {
									File localFile = keepItemsCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getCachePath(cacheItem.fileName)) : null;
									if(localFile == null || !localFile.exists()) {
										activity.cacheService.setSaved(uri, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									File localFile = keepItemsCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getCachePath(cacheItem.fileName)) : null;
									if(localFile != null && localFile.exists()) {
										activity.cacheService.setSaved(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
				else {
					// match is true when the service plays this same list. Otherwise the empty
					// item stands in as current, and item.isSameAs then matches no track.
					boolean match = list.isSameAs(player.getPlaylist());
					AudioItem currentItem = match ? player.getCurrentItem(): AudioItem.empty();
					CacheItem.CacheState newState;
					int size = list.size();
					for(int i = 0; i < size; ++i) {
						if(isCancelled()) {
							break;
						}

						AudioItem item = list.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if(activity.cacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.saved) {
									File localFile = keepItemsCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getCachePath(cacheItem.fileName)) : null;
									if(localFile == null || !localFile.exists()) {
										activity.cacheService.setSaved(uri, false);
										modified = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									File localFile = keepItemsCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(activity.cacheService.getCachePath(cacheItem.fileName)) : null;
									if(localFile != null && localFile.exists()) {
										activity.cacheService.setSaved(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// The state is the one read into cacheItem before the updates
								// above. Queued items are downloaded when auto-download is on,
								// unless they are live streams or not downloadable.
								CacheItem.CacheState oldState = cacheItem.state;
								if(autoDownload && oldState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if(oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
									if(!match || !currentTrack) {
										newState = CacheItem.CacheState.STOPPED;
										activity.cacheService.setStatus(uri, newState);
										modified = true;
									}
								}
							}
							// The service's current track gets its state from the player
							// (STREAMING, PLAYING or PAUSED) even when it has no cache entry
							// loaded.
							if(match && currentTrack) {
								if(player.isPlaying()) {
									newState = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(uri, newState);
									modified = true;
								}
								else if(player.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
									activity.cacheService.setStatus(uri, newState);
									modified = true;
								}
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// A cancelled task or an unchanged cache leaves the list as it is; otherwise the whole
			// adapter is redrawn.
			if(!isCancelled() && modified) {
				// Cache state was changed, so update the UI
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs the user's grant; before that it is always
		// allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private String getRingtoneTypeLabel(int type) {
		// Maps a RingtoneManager type to its label string; any other type throws
		// IllegalArgumentException.
		int resId;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no cellular
		// radio, which hides and refuses the ringtone action.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and uses whichButton to tell OK from Cancel; the cancel
		// listener covers back or outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second step of a sound request after write-settings access: it checks the storage
	 * permission. With the permission granted it sets the sound at once; otherwise it asks, with a
	 * rationale dialog when Android suggests one. The request code is the menu group, so
	 * onRequestPermissionsResult knows which sound type to set.
	 */
	private void requestRingtonePermission(int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch(whichButton) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the stored field, since the dialog callback runs later than
								// this call.
								ActivityCompat.requestPermissions(Audio446427.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								// Declining clears both pending values, so no later result acts on
								// them.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission previously has been granted, proceed
			switch(requestCode) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows an explanation and, on OK, opens the system screen that grants write-settings access
	 * for this package. The pending values stay set until onActivityResult continues or clears
	 * them.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch(whichButton) {
					case Dialog.BUTTON_POSITIVE:
						// Application does not have permission to change user settings
						// So, ask them for permission first
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package: uri opens the settings page for this application only.
						intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and the device is a phone when a ringtone is asked for. It then
	 * starts SetRingtoneService with the item, the playlist folder and the type; every failed
	 * check shows a toast instead.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a cellular phone; notification and alarm sounds
					// are allowed on any device.
					if(!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action; an id of -1 goes
		// straight to the superclass.
		if(item.getItemId() != -1) {
			int trackIndex = item.getItemId();
			int groupId = item.getGroupId();

			switch(groupId) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					// A disabled entry still consumes the selection and does nothing.
					if(ringtoneMenuEnabled) {
						// Write-settings access is checked first; the storage permission step only
						// follows once it is granted.
						if(canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
						}
						else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
						}
						else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							requestRingtonePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
						}
						else {
							requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							audioItem.type.isLiveStream();
							// The progress dialog's prepare step reads pendingItem to start the
							// fetch, so it must be set before showDialog.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_SHARE:
					if(shareMenuEnabled) {
						Intent sendIntent = null;

						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null) {
								String shareSubject = buildShareText(audioItem);
								// An item with no title and no uri gives empty text, so the theme
								// name is shared instead.
								if(shareSubject.length() == 0) {
									shareSubject = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Live streams and items that are not downloadable are ignored.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download pending intent
							int id = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// Intent to start playing once downloaded
							Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
							// The playlist id, the manager prefix and the load intent let the
							// service find or reload this playlist when the download ends after
							// the activity is gone.
							if(currentPlaylist != null) {
								playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							// Add the prefix for the PlaylistManager
							playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446427_PlaylistManager.getPrefix());

							if(title != null && !title.isEmpty()) {
								playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
							}

							// Intent to load the playlist if the playlist reference was null
							Intent loadIntent = Audio446427_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent downloadCompleteRequest = PendingIntent.getService(this, id, playIntent, 0);
							if(downloadCompleteRequest != null) {
								// A bound cache service is called directly; otherwise the download
								// is started through a service intent that carries the autoplay
								// intent.
								if(cacheService != null) {
									cacheService.requestDownload(audioItem.uri, false, true, downloadCompleteRequest);
								}
								else {
									Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra(EXTRA_AUTO_PLAY, true);
									downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", downloadCompleteRequest);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Plain download with autoplay off, either through the bound service
							// or by a start intent when it is not bound.
							if(cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra(EXTRA_AUTO_PLAY, false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it the selection is
					// consumed with no effect.
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				// Both groups simply play the track, which also hands the playlist to the service.
				case CONTEXT_MENU_GROUP_CANCEL_AND_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_CACHED:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case CONTEXT_MENU_GROUP_PAUSE_CACHED:
					// Pause and stop apply only when the service plays this list and the chosen
					// track is its current one.
					if(service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						service.startIndex = 0;
						service.setAutoStart(false);
						Intent playIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
						startService(playIntent);
					}

					return true;
				case CONTEXT_MENU_GROUP_STOP_CACHED:
					if(service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						service.startIndex = 0;
						service.setAutoStart(false);
						Intent playIntent = new Intent(service.getStopAction(), null, this, service.getClass());
						startService(playIntent);
					}

					return true;
				case CONTEXT_MENU_GROUP_RESET_CACHE_POSITION:
					// For the service's current track, playback seeks to 0 and the cache progress
					// is cleared; for any other track only the cache progress is cleared.
					if(service != null && playlist != null) {
						if(playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							// Prepare the service to start the selected track from the beginning
							service.startIndex = 0;
							service.setAutoStart(false);
							service.seekTo(0);
							if(cacheService != null) {
								String fromUri = playlist.getUri(trackIndex);
								cacheService.setDownloadProgress(fromUri, 0);
							}

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else if(cacheService != null) {
							String fromUri = playlist.getUri(trackIndex);
							cacheService.setDownloadProgress(fromUri, 0);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case CONTEXT_MENU_GROUP_DELETE_CACHED:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen closes, access is checked again; if it was not granted,
		// the pending request is dropped.
		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {
				// Check if the permission was granted
				if(!canWriteSettings()) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}

				// Permission has been granted, proceed
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the menu group that asked, which picks the sound type to set for the
		// stored track.
		switch(requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE: {
				// An empty result array means the request was cancelled, so nothing is set.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, do the work
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, do the work
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, do the work
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including the default branch, so a stale index is never
		// reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same container onCreate uses.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills the info dialog from the trackInfo fields. Each of artist, album, year, stream
		// status and description is hidden with its heading and divider when empty, and shown
		// otherwise.
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textTitle != null) {
					// An empty or missing title shows the no-title placeholder text.
					textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View textHeading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textContent != null) {
						textContent.setText(trackInfoArtist);
						textContent.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textContent != null) {
						textContent.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textContent = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textContent != null) {
						textContent.setText(trackInfoAlbum);
						textContent.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textContent != null) {
						textContent.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textContent = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textContent != null) {
						textContent.setText(trackInfoYear);
						textContent.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textContent != null) {
						textContent.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textContent != null) {
						textContent.setText(trackInfoShoutcast);
						textContent.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textContent != null) {
						textContent.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textContent = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textContent != null) {
						textContent.setText(trackInfoDescription);
						textContent.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the
						// description text; scrolling earlier would have no height to move within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textContent != null) {
						textContent.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;

			if(item != null) {
				if(item.type.isLiveStream()) {
					if(isNewBadHtml(item.uri)) {
						pendingItem = item;
						MetadataTask myTask = new MetadataTask(new MetadataResultCallback(this, item));
						metadataTask = myTask;
						myTask.execute(item.uri);
					}
					else {
						// A stream whose uri matches lastBadHtml gets empty info right away
						// instead of another fetch.
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						try {
							String assetUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The folder, when set, is prefixed to the asset name; for example,
							// folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;

							assetTask.execute(getAssets().openFd(assetPath));
						}
						catch(IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask urlTask = new StreamInfoTask(callback);
						metadataTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			}
			else {
				// Failed to get item reference
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	private boolean isNewBadHtml(String uri) {
		// A null uri never counts as new, so no metadata fetch starts for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog, filled from the item and the stream result.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// Kill the dialog in the UI thread
		metadataTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The result is compared by reference with the empty sentinel; an empty result
					// keeps only the item title and leaves the stream status blank.
					if(result != null && result != TrackInfo2.empty()) {
						String lineBreak = System.getProperty("line.separator");

						// A song title is added after a blank line; for example, item title
						// "Radio" and song title "Tune" give "Radio", an empty line, then "Tune".
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
						// A non-zero status reads as online; the listener counts and the bitrate
						// follow, one per line.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if(position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every item uses its list position as the menu item id, which onContextItemSelected reads
		// back as the track index.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a cellular radio.
			if(ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Set before anything else, because onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio446427_activity_title);

		// Set up the buttons
		ViewStub toolbarBottomStub = (ViewStub) findViewById(R.id.music_controls);
		if(toolbarBottomStub != null) {
			toolbarBottomStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated controls with the id from their own layout.
			toolbarBottomStub.setInflatedId(View.NO_ID);
			View view = toolbarBottomStub.inflate();
			if(view == null) {
				toolbarBottomStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, since updatePlayPauseButtons toggles
		// them often; the other buttons only get the click listener.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once, so a colour already set is kept.
		if(themeColor == -1) {
			themeColor = ThemeHelper.getDefaultColor(this);
		}

		// Set when track info was showing or being fetched before the restart
		boolean restoringTrackInfo;
		// Restores the track info texts, the fetch in progress, the status text and the flags from
		// the saved state.
		if(state != null) {
			restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as restoring track info, so the load below uses no
			// maximum age.
			if(pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString(KEY_STATUS_TEXT);
			// A restored status is shown at once rather than waiting for the service.
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = state.getBoolean(KEY_PROGRESS);
			needRefreshAction = state.getBoolean(KEY_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(KEY_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// Get the track that will automatically start playing
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		pendingRefresh = false;

		// If the manager is idle, an expandable playlist is loaded from storage and anything else
		// is built here from resource arrays and shown at once. If the manager is busy, its result
		// comes later by broadcast and only the flags are set.
		if(!Audio446427_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio446427_track_types, R.array.Audio446427_track_files);
			if(playlistExpandable) {
				// The saved list may be at most a day old on a plain start; while track info is
				// shown or restored, 0 is passed as the maximum age.
				needRefreshAction = true;
				// Try to load the last playlist from storage
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MILLISECS_PER_DAY : 0L);
			}
			else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio446427_track_files, R.array.Audio446427_track_titles, R.array.Audio446427_track_descriptions, R.array.Audio446427_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				// The id is this class name, which the expansion path also uses, so lists from
				// either path can be compared.
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start with the manager busy, the flags are worked out here because no
			// saved state holds them.
			if(state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio446427_track_types, R.array.Audio446427_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh animation while an expansion runs; if the menu is not built yet,
			// the request waits in progressWhenReady.
			if(Audio446427_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			// Rotation recorded at creation.
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog inflates the view kept in trackInfoView, which onPrepareDialog fills; OK
		// and cancel both clear showingTrackInfo.
		switch(id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate progress shown while the fetch runs; cancelling it cancels the
				// task, and the result callback then removes it in the normal case.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// If we are to allow cancelling, we need an OnCancelListener
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and the dialog removed, so a later show
						// creates it anew.
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}

		return (super.onCreateDialog(id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share always shows as an action with its icon; otherwise the item is
		// removed.
		if(shareActionEnabled) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if(shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Reset on each menu build, so the animation helpers never use an item from an older menu.
		refreshItem = null;

		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed, now that the refresh item is
			// available.
			if(progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if(shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem checkItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkItem = repeatMenu.findItem(checkId);
				if(checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// used records whether this method handled the item; unhandled items, and the shuffle
		// choices, are passed on to the superclass.
		boolean used = true;
		Intent intent;
		String shareSubject;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch(item.getItemId()) {
			case R.id.refresh:
				// The list position and current track are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if(service != null) {
					intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				// Scrolls the current track to the top, or says there is no current track when the
				// index is invalid.
				if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				// Shuffle choices are applied here and still marked unused, so the superclass sees
				// them too.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				used = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				used = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one they are passed on.
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					used = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					used = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					used = false;
				}
				break;
			case R.id.share:
				shareSubject = "";
				// The text comes from the service's now-playing text plus the current uri, or from
				// the list's current item when the service has no track. It falls back to the
				// theme name.
				if(service != null && service.hasTrack()) {
					String nowPlaying = service.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareSubject = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem item1 = service.getCurrentItem();
					if(item1 != null && item1.hasUrl()) {
						if(shareSubject.length() > 0) {
							shareSubject += " ";
						}
						shareSubject += item1.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					shareSubject = buildShareText(playlist.getCurrentItem());
				}

				if(shareSubject.length() == 0) {
					shareSubject = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
				startActivity(intent);
				break;
			default:
				used = false;
				break;
		}

		if(!used) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return used;
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();

			if(id == R.id.play) {
				// Play hands our playlist to the service and starts the current index, or 0 when
				// there is no playlist.
				if(service != null) {
					service.setPlaylist(playlist);
					service.startIndex = 0;

					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(service != null) {
					Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// When the service plays this list, the service moves back; otherwise only the
				// list's selection moves and the rows redraw, with no playback.
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				// Same split as previous: service next when this list is playing, otherwise a
				// manual advance of the list only.
				if(isPlaylistPlaying()) {
					Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Flips between sequential and shuffle and names the new state in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn on shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					// Turn off shuffle
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch(repeatMode) {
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

	/**
	 * The stored mode wins, with SEQUENTIAL as the default. The playlist and service modes are
	 * used only if no preferences object is returned, and a stored name not in the enum makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences settings = getPreferences();
		if(settings != null) {
			result = Playlist.ShuffleMode.valueOf(settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			}
			else if(service != null) {
				result = service.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Same order as the shuffle getter, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences settings = getPreferences();
		if(settings != null) {
			result = Playlist.RepeatMode.valueOf(settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if(result == null) {
			if(playlist != null) {
				result = playlist.repeatMode;
			}
			else if(service != null) {
				result = service.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds the same list as ours, whatever its play state; controls and
		// broadcasts rely on it to ignore other playlists.
		return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
	}

	/**
	 * Moves the list to the index, hands the list to the service and sends a play action for that
	 * index. A bind is started with the same intent if none exists, otherwise the controls refresh
	 * at once.
	 */
	private void playTrackAt(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The item is looked up through the adapter, so an index the adapter cannot resolve starts
		// nothing.
		AudioItem selected = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
		if(selected != null && service != null) {
			service.setPlaylist(playlist);

			service.startIndex = 0;
			service.setAutoStart(false);

			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view lets refreshControls rewrite the title for the new track.
			trackTitleView = null;

			if(!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

	/**
	 * Hands the manager a playlist built from an expander that carries only path, source, modes
	 * and id, along with the resource array ids and the file name. The manager then expands, saves
	 * and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446427_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The playlist goes through a static slot in the manager rather than the intent, so it
		// must be set before startService.
		Audio446427_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446427_track_files);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446427_track_titles);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446427_track_descriptions);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446427_track_types);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.action.LOAD", null, this, Audio446427_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.action.SAVE", null, this, Audio446427_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list to save also goes through the manager's static slot, set before the service
		// starts.
		Audio446427_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the service a new list while keeping its current track where possible. If the
	 * service's list neither matches ours nor is the same as the new one, nothing is handed over;
	 * a service with no list just receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(service != null && newPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();

				// The playlist field is already the new list when the receivers call this, so the
				// comparison is against that object.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Keep the track the service is on as the current track
					int index = servicePlaylist.getCurrentIndex();
					// The service list's current index is kept only while newPlaylist holds the
					// service's current item there.
					if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), service.getCurrentItem())) {
						// The current item is searched for by equality, then by uri; for example,
						// a service on index 3 whose item now sits at 5 moves the new list to 5.
						AudioItem currentItem = service.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged; the service's playback state is copied either way.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copy the playback state
				newPlaylist.playbackState = service.getPlaybackState();
			}

			// startIndex goes to 0, and auto-start is left as it was.
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String formatString) {
		// Our list is reshuffled whenever shuffle is chosen. The service's list is shuffled
		// separately only when hasSameOrder reports it differs from ours, so a shared list is not
		// shuffled twice.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the getters see the new mode right away.
				editor.commit();
			}
		}

		if(formatString != null && formatString.length() > 0) {
			showToast(formatString);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String dialogText) {
		if(service != null) {
			// The mode is set on the service and on our list separately, since they may be
			// different objects, and then saved.
			service.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(dialogText != null && dialogText.length() > 0) {
			showToast(dialogText);
		}
	}

	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			// The toast is created once with empty text and gets the new text on each call.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			// Shuffle on keeps the current drawable tinted with the primary colour; any other mode
			// resets the icon and tints it with the accent colour.
			switch(shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			// Repeat one swaps in the single-repeat icon; one and all use the primary tint, while
			// off uses the accent tint.
			switch(repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void savePlaybackState() {
		if(layoutManager != null) {
			// With no fully visible row the position is saved as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			// Activity.getPreferences(int) uses this activity's own file, not the named file from
			// the no-argument getPreferences() below, so these values are stored apart from the
			// modes.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt(KEY_LIST_INDEX, position);

					// Save the current playback state
					if(playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPreferences() {
		// Named file that holds the shuffle and repeat modes.
		return getSharedPreferences("com.belvito.ostcintasucimp3.AudioActivity", MODE_PRIVATE);
	}

	private void startRefreshAnimation() {
		// Without a menu item, the request is kept in progressWhenReady and carried out in
		// onCreateOptionsMenu.
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even without a menu item, so a later menu build does not start a stale
		// animation.
		progressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchImageColor, int defaultColor) {
		// -1 means no swatch colour; the controls' background is then left as it is.
		if(swatchImageColor != -1) {
			toolbarColor = swatchImageColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultColor);
	}

	private void applyThemeColors(int defaultColor) {
		// -1 takes the primary colour from the toolbar theme; any other value is used as given.
		if(defaultColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, resId));
			}
		}
		else {
			primaryColor = defaultColor;
		}

		// The accent starts as the primary colour and is replaced by the theme's secondary colour
		// when the toolbar theme resolves.
		accentColor = primaryColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(resId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, resId), primaryColor);
		}

		ImageView iconPlay = (ImageView) findViewById(R.id.play);
		if(iconPlay != null) {
			iconPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iconPause = (ImageView) findViewById(R.id.pause);
		if(iconPause != null) {
			iconPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if(text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if(text != null) {
			text.setTextColor(primaryColor);
		}

		ImageView iconPrev = (ImageView) findViewById(R.id.prev);
		if(iconPrev != null) {
			iconPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iconNext = (ImageView) findViewById(R.id.next);
		if(iconNext != null) {
			iconNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iconShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(iconShuffle != null) {
			iconShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iconRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(iconRepeat != null) {
			iconRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if(text != null) {
			text.setTextColor(primaryColor);
		}
	}

	private void refreshAdapter() {
		// Creates the adapter the first time and only swaps its list afterwards, so scroll and
		// view state survive a refresh.
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446427));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null) {
			// Scrolls back to the row saved by savePlaybackState, 0 by default.
			int index = settings.getInt(KEY_LIST_INDEX, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if(playlist != null && service != null) {
			// A requested track, or a pending refresh, plays only if the service is stopped, or
			// paused on a different list. For example, with the service paused on this same list,
			// nothing restarts, but the request is still cleared.
			if(autoPlayTrack < 0) {
				if(pendingRefresh) {
					boolean changed = !playlist.isSameAs(service.getPlaylist());
					if(service.isStopped() || (service.isPaused() && changed)) {
						playTrackAt(0);
					}
					pendingRefresh = false;
				}
			}
			else {
				boolean changed = !playlist.isSameAs(service.getPlaylist());
				if(service.isStopped() || (service.isPaused() && changed)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;
			}
		}
	}

	private void refreshControls() {
		// The seek bar is looked up again each time, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			// With the service on this list, the bar follows the track; otherwise the controls go
			// idle with zeroed times, the no-track title and a blinking time.
			if(service != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				// If the service has a loaded track,
				if(service.hasTrack()) {
					// Then update the status display
					seekBar.setMax(service.getDuration());
					// The title is rewritten only when the view was dropped, no status is set or
					// the status is the no-track text, so a shown error message is kept otherwise.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(service.getNowPlayingText());
					}

					int position = service.getPosition();
					String currentTime;
					if(position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					int duration = service.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if(service.isPlaying()) {
						// Starts the once-a-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Replaced on each refresh; only moves made by the user seek, so the updater's own
				// setProgress calls do not loop back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && service != null) {
							// A drag while another list plays only changes the shown time.
							if(isPlaylistPlaying()) {
								service.seekTo(progress);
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

				updatePlayPauseButtons(service.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				startBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void startBlinking() {
		// Does nothing until the current-time view has been looked up, so blinking cannot start
		// before the view exists.
		if(blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service plays this list, so another list's playback shows
		// the play button.
		isPlaying = isPlaying && isPlaylistPlaying();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			// Exactly one of play and pause is visible at a time.
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and cached; a missing view makes the call do nothing.
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The status is stored before the view check, so it is saved even while the title view is
		// missing.
		statusText = text;

		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// region Broadcast receivers

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this list, then updates the
		 * controls for state, position, now-playing text and errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If we are playing a different playlist, ignore broadcasts
			if(!isPlaylistPlaying()) {
				return;
			}

			if("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
				intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
				// The state name must be a PlaybackState value; a null or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

				switch(newState) {
					// Preparing shows the loading title, the pause button and a blinking zero
					// time.
					case Preparing:
						// Display the loaded track name
						if(service != null) {
							String nowPlaying = service.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}

						updatePlayPauseButtons(true);
						startBlinking();

						// Update the seek bar
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing rereads everything from the service, which also restarts the
						// progress loop.
						refreshControls();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						// Paused stops the blinking, so the paused time stays steady.
						blinker.stop();
						break;
					case Stopped:
						// Reset the seek bar
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						startBlinking();

						// On stop a real title is blanked, while the no-track text is left alone.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Every state change redraws the rows, so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar
				if(seekBar != null) {
					// Position in the seek bar's units, 0 when absent.
					int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Display the loaded track name
				String nowPlaying = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track text; for a stopped service that still shows a
				// real title, the new text is blanked instead.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if(service != null) {
					if(service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results. A loaded or expanded list replaces ours, keeps the
		 * current modes and goes to the service; a missing list leads to an expansion, and an
		 * expansion error stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newPlaylist;

			if("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the swap: the service takes the new list only if it has none or
				// holds our old one.
				boolean replacePlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap so the new list inherits the stored choices.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				newPlaylist = Audio446427_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again through the manager.
					savePlaylist();

					if(replacePlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					refreshControls();

					// A paused track of this list keeps a steady time.
					if(service != null && isPlaylistPlaying() && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
						blinker.stop();
					}
				}
			}
			else if("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports no playlist loaded, a fresh expansion is requested
				// instead.
				expandPlaylist();
			}
			else if("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlaylist = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				newPlaylist = Audio446427_PlaylistManager.getLastPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(replacePlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}

				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist save complete
			}
			else if("com.belvito.ostcintasucimp3.Audio446427.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The status name must be a PlaylistStatus value; only ERROR_EXPANDING changes
					// the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status) {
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

	//endregion Broadcast receivers

	private String buildShareText(AudioItem item) {
		// Builds "Title (Album, Artist, Year) URI", leaving out empty parts, and drops the
		// parentheses when all three are empty. A non-empty result is then wrapped in the
		// listening_to string. For example, title "Song", album "LP" and year "1999" give
		// "Song (LP, 1999)" followed by the URI. Without a title the URI alone is used.
		String shareSubject = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						if(hasYear) {
							title += ", " + year;
						}
					}
					else if(hasArtist) {
						title += artist;
						if(hasYear) {
							title += ", " + year;
						}
					}
					else if(hasYear) {
						title += year;
					}

					title += ")";
				}

				shareSubject = title;
				if(item.hasUrl()) {
					if(shareSubject.length() > 0) {
						shareSubject += " ";
					}
					shareSubject += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0) {
				shareSubject = item.uri;
			}
		}
		// An empty result stays empty and is not wrapped, which lets callers test its length to
		// pick their own fallback text.
		String message = shareSubject.length() > 0 ? getString(R.string.listening_to, shareSubject) : shareSubject;

		return message;
	}
}
