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

import com.belvito.ostcintasucimp3.Playlist.AdvanceReason;
import com.belvito.ostcintasucimp3.Playlist.PlaylistSource;
import com.belvito.ostcintasucimp3.Playlist.RepeatMode;
import com.belvito.ostcintasucimp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity with a playlist and a local download cache.
 */
public class Audio446416 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();


	/**
	 * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
	 * it, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcast;


    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under STATUS_TEXT, and it is compared against the no_track string to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;


    /**
     * Group ids for the per-row context menu. onContextItemSelected switches on the group id,
     * while the item id carries the row position, so these values must stay distinct from the
     * cache and playback group ids below, which share the same switch.
     */
    private static final int CONTEXT_MENU_RINGTONE     = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM        = 3;
    private static final int CONTEXT_MENU_SHARE        = 4;
    private static final int CONTEXT_MENU_TRACKINFO = 6;


    /**
     * Request codes passed to requestPermissions and kept in pendingRequestCode;
     * onRequestPermissionsResult and applyWithStoragePermission map each one back to a
     * RingtoneManager type. REQUEST_ID_SET_PREF stays apart from them because it marks the return
     * from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_ID_RINGTONE      = 1;
    private static final int REQUEST_ID_NOTIFICATION  = 2;
    private static final int REQUEST_ID_ALARM         = 3;
    private static final int REQUEST_ID_SET_PREF      = 50;

	/**
	 * Group ids for cache and playback actions on a row; as with the ids above, the item id of
	 * such a menu item is the track position that onContextItemSelected acts on.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY   = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL   = 13;
	private static final int CONTEXT_MENU_PLAY_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY     = 15;
	private static final int CONTEXT_MENU_PAUSE    = 16;
	private static final int CONTEXT_MENU_STOP     = 17;
	private static final int CONTEXT_MENU_RESET    = 18;
	private static final int CONTEXT_MENU_DELETE   = 19;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
	 * DIALOG_WAIT starts the metadata fetch, and DIALOG_INFO shows its result.
	 */
	private static final int DIALOG_INFO    = 2;
	private static final int DIALOG_WAIT = 3;

	/**
	 * File name handed to Audio446416_PlaylistManager for saving, loading and expanding, so all
	 * three actions read and write the same JSON file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio446416_playlist.json";
	/**
	 * Key in this activity's getPreferences storage for the first fully visible row;
	 * savePlaybackPosition writes it and refreshTrackList scrolls back to it.
	 */
	private static final String LISTINDEX_PREF = "listIndex";

	/**
	 * Keys written by savePlaybackPosition next to the list index: the playlist's playback state
	 * name and its current index.
	 */
	private static final String PREF_PLAYLIST_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the named preferences file from getPrefs. Values are stored as enum names and read
	 * back with valueOf, so renaming a RepeatMode or ShuffleMode constant makes an already stored
	 * value throw on the next read.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Intent extra naming a track to play once the service is available; a missing extra reads as
	 * -1, which means none.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * Bundle keys for onSaveInstanceState and onCreate. GETTING_TRACK_INFO holds the AudioItem
	 * whose info was being fetched, so the restored wait dialog can start the fetch again.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";

	/**
	 * Bundle keys for the refresh-menu flags, so a recreated activity keeps or hides the Refresh
	 * item and resumes its spinner.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	/**
	 * Bundle keys for the texts and scroll offset of the track info dialog.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATUS_TEXT = "StatusText";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed as the maximum playlist age to
	 * loadPlaylistWithMaxAge on a normal start and in onRestart, whereas 0 is passed when track
	 * info was open before recreation.
	 */
	private static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	// Brand name not yet determined
	int brandIndex = -1;

	/**
	 * Request code and track position waiting for a permission answer; -1 in either means nothing
	 * is pending. They outlive the trip to the system settings screen, which lets onActivityResult
	 * continue with the storage step.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Last primary color from onToolbarSwatchReady, also applied as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * Created in onCreate; used to restore the saved list row, to jump to the current track and to
	 * find the first fully visible row when saving.
	 */
	protected LinearLayoutManager layoutManager;


	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;


	// Minimize number of toasts shown when messages are sent repeatedly
	private Toast toast = null;

	/**
	 * Both are overwritten by applyToolbarTheme at the end of onCreate and again in
	 * onToolbarSwatchReady. activeColor tints the transport buttons, texts and an enabled shuffle
	 * or repeat indicator; inactiveColor tints the indicators when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected; serviceStarted marks that bindService
	 * was called while the connection may still be pending. Together they keep onStart from
	 * binding twice and let onStop unbind in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	// Flags for enabling and disabling "context menu" choices
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * shareEnabled gates the per-row Share entry and its handling; shareVisible decides whether
	 * onCreateOptionsMenu pins the toolbar share action or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Service instance taken from the binder; null until onServiceConnected and set back to null
	 * in onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Connection for AudioService. On connect it reconciles playlists: if the service holds a
	 * non-empty playlist that isSameAs ours, the activity adopts the service's object; if the
	 * service has none, ours is handed over; if it holds a different non-empty one, neither side
	 * changes. Pending auto-play is then consumed, but only when the activity has a playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder binder = (ServiceBinder)arg1;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation below, so isPlayingThisPlaylist compares
			// against the playlist the service held before this connection.
			refreshPlayerUi();

			// Resume blinking if the service is paused on this playlist
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {  // If both have a playlist...
				// ... get the current playlist (if any) from the service...
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already has a playlist: accept it if it is the same one
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance means the activity and service share one
						// Playlist, so the current index the list shows is the one the service
						// plays from.
						playlist = servicePlaylist;
						// Resets the service's start index to 0 and turns its auto-start off
						// before any explicit playTrackAt below.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// The auto-play track from the launching intent wins over autoPlayOnStart; both
				// are cleared so a later reconnection doesn't play again.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayOnStart = false;
				}

				// Auto-play the first track if requested
				else if (autoPlayOnStart) {
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}

			// The icons follow the stored preferences rather than the playlist, since
			// getPlaylistMode and getRepeatMode read the preferences first.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			// Only the flag is cleared; audioService keeps its old reference until the next
			// connection or onDestroy.
			serviceBound = false;
		}

	};


	//---------- ACTIVITY INSTANCE STATE ----------

	// If true, autoplay when the service connects
	private boolean autoPlayOnStart;

	/**
	 * Set true when the system asks for non-configuration state and back to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Registered in onStart and unregistered in onStop; null means not registered, which is how
	 * onStart avoids registering twice.
	 */
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Phase of the blink: the Blinker runnable shows the current-time view when true and hides it
	 * when false, then flips the value, so successive ticks alternate.
	 */
	private boolean titleBlinkOn = false;

	//---------- AUDIO CACHE SERVICE ----------

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private AudioCacheController cacheLoader;
	/**
	 * Connection for AudioCacheService. On connect it selects the cache file, prefetches this
	 * screen's cache file and starts a CacheSyncTask to reconcile the playlist's cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder binder = (ServiceBinder)arg1;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.prefetchFile("Audio446416_cache.dat");

			// Kept in cacheSyncTask so onStop can cancel it. The task reads activity.playlist in
			// onPreExecute, so if the playlist is still loading and null at this moment, the whole
			// run changes nothing.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio446416.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoader = null;
		}

	};

	//---------- UI ----------

	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips currentTimeView between visible and invisible; startTitleBlink and
			// stopTitleBlink drive the blinker while the player is paused on this playlist.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks do their dialog work on that thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * These views are looked up lazily by the setters; onStop clears titleView and seekBar so they
	 * are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;


	/**
	 * Rotation of the default display at creation; stays -1 if the display was null.
	 */
	private int displayRotation = -1;


	/**
	 * Track index from EXTRA_AUTOPLAY_TRACK, or -1; consumed once by onServiceConnected or
	 * refreshTrackList, which reset it to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * Handles the music control buttons. Play, pause and stop go through startService with the
	 * service's own action strings. Previous and next go to the service only while it plays this
	 * playlist; otherwise they just move the local playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Handing over the activity's playlist first makes Play start this screen's
					// list even if the service held another one. With no playlist, the service is
					// given null and index 0 is requested.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					// The requested index is the playlist's current index, so a track chosen with
					// prev or next while idle is the one that starts.
					intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

					intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) // Update audio service playlist order as well
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) // Update audio service playlist order as well
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// Any mode other than SEQUENTIAL counts as on, so a press from it switches back to
				// SEQUENTIAL.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Each press advances OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing the new mode
				// in a toast.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, reading the row position from the item id.
	 * Every known group returns true even when nothing was done; unknown groups and item id -1 go
	 * to the superclass. Ringtone, notification and alarm may finish later, in onActivityResult or
	 * onRequestPermissionsResult, after the permission prompts.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selected = menuItem.getItemId();

		// -1 is not a row position, so the event is left to the superclass.
		if (selected == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// The group id names the action and the item id carries the playlist position, as
		// onCreateItemContextMenu sets them up. Every branch below reads the track index from selected.
		switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					// canWriteSettings is true below API 23, so only newer devices without the
					// permission go through the settings screen first.
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_ID_RINGTONE, selected);
					} else {
						applyWithWriteSettingsPermission(REQUEST_ID_RINGTONE, selected);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_ID_NOTIFICATION, selected);
					} else {
						applyWithWriteSettingsPermission(REQUEST_ID_NOTIFICATION, selected);
					}
				}
				break;

			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyWithStoragePermission(REQUEST_ID_ALARM, selected);
					} else {
						applyWithWriteSettingsPermission(REQUEST_ID_ALARM, selected);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(selected);
						if (item != null) {
							// describeTrack returns an empty string when the item has neither
							// title nor uri; the theme name from brandIndex fills in then.
							String msg = describeTrack(item);

							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, brandIndex));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(
									this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;


			case CONTEXT_MENU_TRACKINFO:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(selected);
					if (item != null) {
						item.type.isLiveStream();
						// onPrepareDialog reads pendingItem to choose and start the metadata task,
						// so it must be set before showDialog.
						pendingItem = item;

						showDialog(DIALOG_WAIT);
					}
				}
				break;

			//////// PLAY

			case CONTEXT_MENU_PLAY_STREAM:
			case CONTEXT_MENU_PLAY:
				// Both play choices act the same: playTrackAt hands the whole playlist to the
				// service and requests this index.
				playTrackAt(selected);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			//////// DOWNLOAD AND PLAY

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (this.playlist != null) {
					AudioItem currentItem = this.playlist.getItem(selected);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						// Intent to play the current item
						int requestId = IdGenerator.next();

						Playlist currentPlaylist = this.playlist;

						String unsafeTitle = currentItem.title;

						Intent intent = new Intent(
								"com.belvito.ostcintasucimp3.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", selected);
						intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio446416_PlaylistManager.getActionPrefix());

						if (unsafeTitle != null && !unsafeTitle.isEmpty()) {
							intent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", unsafeTitle);
						}

						// Playlist loading intent
						Intent loadingIntent = Audio446416_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadingPendingIntent = PendingIntent.getService(
								this,
								IdGenerator.next(),
								loadingIntent,
								0);
						intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", loadingPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestId, intent, 0);

						if (pendingIntent != null) {
							// With the cache service bound, the request goes to it directly;
							// otherwise an explicit DOWNLOAD intent starts the service with the
							// uri, the autoplay flag and the play PendingIntent as extras.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(currentItem.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent(
										"com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", currentItem.uri);
								serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			//////// DOWNLOAD

			case CONTEXT_MENU_DOWNLOAD: {
				if (this.playlist != null) {
					AudioItem currentItem = this.playlist.getItem(selected);
					// Live streams and items that aren't downloadable are ignored without a
					// message.
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(currentItem.uri);
						} else {
							Intent serviceIntent = new Intent(
									"com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", currentItem.uri);
							serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
			}
			break;

			//////// CANCEL

			case CONTEXT_MENU_CANCEL:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent route when it is missing.
				if (this.playlist != null && audioCacheService != null) {
					AudioItem currentItem = this.playlist.getItem(selected);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;

			//////// DELETE

			case CONTEXT_MENU_DELETE:
				if (this.playlist != null) {
					// Delete the current item if it is saved
					AudioItem currentItem = this.playlist.getItem(selected);
					if (currentItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(currentItem.uri);
						} else {
							Intent serviceIntent = new Intent(
									"com.belvito.ostcintasucimp3.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", currentItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			//////// RESET

			case CONTEXT_MENU_RESET:
				if (audioService != null && this.playlist != null) {
					// deactivate only decides whether the list redraws; it is true once a rewind
					// or a progress reset happened.
					boolean deactivate = false;

					// If current item, rewind the player and reset the download progress
					if (this.playlist.isSameAs(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(selected)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setDownloadProgress(this.playlist.getUri(selected), 0);
						}

						deactivate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setDownloadProgress(this.playlist.getUri(selected), 0);
						deactivate = true;
					}

					if (deactivate) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			//////// STOP

			case CONTEXT_MENU_STOP:
				// Stop and pause act only on the row that is the service's current track in this
				// same playlist; other rows are ignored.
				if (audioService != null && this.playlist != null &&
						this.playlist.isSameAs(audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(selected)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			//////// PAUSE

			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && this.playlist != null &&
						this.playlist.isSameAs(audioService.getPlaylist()) &&
						this.playlist.isCurrentIndex(selected)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}


	/**
	 * Called when the activity is starting.
	 * @param savedInstanceState A Bundle containing the activity's previously saved
	 *   state, or null if it is being created for the first time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores the track-info and refresh state from the bundle,
		// then gets a playlist in one of three ways: wait for a manager already loading or
		// expanding, ask the manager to load the saved file when the track resources need
		// expanding, or build the playlist directly from resources. The playlist may therefore
		// still be null when onStart binds the services.
		super.onCreate(savedInstanceState);

		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio446416_activity_title);

		// The controls layout replaces the stub; setInflatedId(NO_ID) leaves the inflated root
		// with the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not cached; updatePlayPauseButtons uses the same lazy
		// lookup.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}


		// trackList is used without a null check, so the layout must contain R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// brandIndex starts at -1, so this runs on each creation; it picks the theme whose name
		// fills in empty share texts.
		if (brandIndex == -1) {
			brandIndex = ThemeHelper.getDefaultColor(this);
		}

		// True if track info was being shown or fetched before the restart
		boolean restarted = false;

		if (savedInstanceState != null) {
			// A track info dialog open before recreation makes the playlist load below use max age
			// 0.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			restarted = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			// A fetch in progress is remembered; when the managed wait dialog is restored and
			// prepared again, onPrepareDialog starts a new fetch for this item.
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				restarted = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			// Restores the title before any service connects; refreshPlayerUi may replace it
			// later.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = false;

		// No new request is sent while the manager is busy; its broadcast later delivers the
		// playlist to PlaylistManagerReceiver.
		if (Audio446416_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Both flags get the same value, and only on a fresh start; after recreation they
				// came from the bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio446416_track_types, R.array.Audio446416_track_files);
			}

			// refreshItem is still null at this point, so startRefreshAnimation only sets
			// refreshPending, and onCreateOptionsMenu starts the spinner once the menu exists.
			if (Audio446416_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio446416_track_types, R.array.Audio446416_track_files);
			if (playlistExpandable) {
				// Indicate that playlist needs to be refreshed.
				refreshNeeded = true;

				// With track info open before recreation the maximum age is 0; otherwise it is one
				// day.
				if (showingTrackInfo || restarted) {
					loadPlaylistWithMaxAge(0);
				} else {
					// Limit the age of the playlist
					loadPlaylistWithMaxAge(MAX_AGE_MILLISECS);
				}
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This key and the playlistId must match those in expandPlaylist, because
				// isSameAs decides between the two builds.
				expander.path = "Audio446416/playlist_871500_495624_446416";
				Playlist.PlaylistExpander expanderWithTracks = expander.fromResources(this,
						R.array.Audio446416_track_files,
						R.array.Audio446416_track_titles,
						R.array.Audio446416_track_descriptions,
						R.array.Audio446416_track_types);
				expanderWithTracks.source = PlaylistSource.AUTOMATIC;
				// Modes come from the stored preferences so a rebuilt list keeps the user's
				// shuffle and repeat choice.
				expanderWithTracks.shuffleMode = getPlaylistMode();
				expanderWithTracks.repeatMode = getRepeatMode();
				expanderWithTracks.playlistId = getClass().getName();
				playlist = expanderWithTracks.build();

				// Creates the adapter; audioService is normally still null here, so the auto-play
				// part of refreshTrackList is skipped and left to onServiceConnected.
				refreshTrackList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		displayAdBanner();

		// Remember the display's rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch text color, so the colors come from the toolbar theme.
		applyToolbarTheme(-1);

	}

	/**
	 * Callback used to create dialogs managed by the activity.
	 * @param id The dialog ID
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_INFO inflates its layout and keeps it in trackInfoView for onPrepareDialog to
		// fill; OK and cancel both clear showingTrackInfo so the dialog isn't brought back after
		// recreation. DIALOG_WAIT's cancel listener stops a running task and removes the dialog,
		// so the next showDialog builds a fresh one.
		Dialog dialog;
		switch (id) {
			case DIALOG_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);

				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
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

			break;

			case DIALOG_WAIT: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled and cleared along with pendingItem.
						if (trackInfoTaskRef != null) {
							trackInfoTaskRef.cancel(true);
							trackInfoTaskRef = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT);
						}
					}
				});

				dialog = progressDialog;
			}

			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Get the activity title for analytics.
	 *
	 * @return A String naming the activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio446416_activity_title);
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
	 * Runs when the user returns from the write-settings screen opened by
	 * applyWithWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the WRITE_SETTINGS screen: continue if the permission is now granted.

		if (requestCode == REQUEST_ID_SET_PREF) {
			if (canWriteSettings()) {
				// Both pending values must still be set; the storage permission step then runs,
				// which may prompt again or apply at once.
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					applyWithStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				// Returning without the permission drops the pending action.
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a row in the playlist is clicked.
	 *
	 * @param position The position index of the item clicked.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Callback used create the context menu.
	 * @param menu The menu
	 * @param position The item position
	 */

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the row position as its item id and the action as its group id, which
		// onContextItemSelected decodes. An invalid position leaves the menu empty, and the
		// Ringtone entry is offered only when the phone type isn't PHONE_TYPE_NONE.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(CONTEXT_MENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}


	}


	/**
	 * Delayed callback after the activity comes to the foreground.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		displayAdBanner();
	}

	/**
	 * Callback for when the activity is no longer needed.
	 */
	@Override
	protected void onDestroy() {
		// Cancels any metadata task still running before the activity goes away.
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}

		pendingItem = null;
		// Clearing the reference makes later callbacks that check audioService see no service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Callback for creating the activity's options menu.
	 * @param menu The menu
	 * @return true if menu ready, false otherwise
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned or removed according to shareVisible. The refresh item is
		// kept only when refreshNeeded and stored in refreshItem for the spinner; a spinner
		// requested before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Always show the share action in the toolbar
		if (shareVisible) {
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

		if (refreshNeeded) {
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

	/**
	 * Callback for when the user selects an item in the options menu.
	 * @param item The item that was selected
	 * @return true to consume the item, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch sets handled; unhandled items, including both shuffle entries, then go to
		// the superclass, whose answer decides the result.
		boolean handled;

		switch (item.getItemId()) {
			case R.id.share: {
				String msg = "";

				// Try getting the current audio service item first
				if (audioService != null && audioService.hasTrack()) {
					String now = audioService.getNowPlayingText();
					if (now != null && now.length() > 0) {
						if (!now.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, now);
						}
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.hasUrl()) {
							if (msg.length() > 0) {
								msg += " ";
							}
							msg += item1.uri;
						}
					}
				}

				// Otherwise use the playlist's current item
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						// describeTrack already wraps its text in listening_to, so no further
						// wrapping happens on this path.
						msg =  describeTrack(item1);
					}
				}

				// Empty when the service shows no_track and its item has no url, or when no
				// current track exists; the theme name fills in then.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, brandIndex));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);

				handled = true;
			}

			break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;


			// handled stays false, so the superclass also receives the shuffle choice.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Without a playlist the repeat choice is left to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;


			// The list position is saved first so refreshTrackList can scroll back to it when the
			// expanded playlist arrives.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;


			case R.id.goto_current_track:
				// Scrolls so the current track is the top row; an invalid current index shows a
				// toast instead.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
					handled = true;
					break;
				}
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;

			default:
				handled = false;
		}

		// If we haven't yet handled the selected menu item,
		// pass it to the parent class.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Callback for when the activity goes into the background.
	 */
	@Override
	protected void onPause() {
		// Saves the list row and playback state every time the screen leaves the foreground.
		super.onPause();

		savePlaybackPosition();
		retainingConfig = false;
	}

	/**
	 * Callback before the dialog is shown on the screen.
	 * @param dialogId The dialog ID
	 * @param dialog The dialog
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// For DIALOG_INFO, each optional field shows its heading, divider and text only when
		// non-empty and hides all three otherwise; the title falls back to a no-title string. For
		// DIALOG_WAIT it starts the fetch for pendingItem: live streams use MetadataTask unless
		// the uri last failed, other items read tags from the asset or URL.
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case DIALOG_INFO: {
				// Filled only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}

						titleTextView.setText(title);
					}

					View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Only the description's visibility is tracked, because the saved scroll
					// offset is restored only when the description is shown.
					boolean shown = false;

					View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							shown = true;
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}

					// Restore the saved scroll position once the description is shown
					if (shown) {
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog view has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

				break;
			}

			case DIALOG_WAIT: {
				// Held in a final local so the callbacks below keep this item after pendingItem is
				// cleared.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A uri recorded in lastBadHtml skips the request and shows the item's own
						// fields with empty metadata.
						if (isNewHtml(item.uri)) {
							pendingItem = item;

							MetadataTask.ResultCallback callback = new MetadataTask.ResultCallback() {
								@Override
								public void onResult(TrackInfo2 info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code) {
									// Only these two codes record the uri in lastBadHtml, so the
									// next request for it skips the fetch; other errors leave it
									// to be tried again.
									if (code == -3 || code == -1) {
										lastBadHtml = url;
									}
									showTrackInfo(item, TrackInfo2.empty());
								}
							};

							// Set up the MetadataTask to fetch the info
							MetadataTask task = new MetadataTask(callback);
							trackInfoTaskRef = task;

							// Task will call the callback when info is ready
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;

						// The file's tags win only where non-empty; for example, tag title "" and
						// item title "Song" give "Song", while tag artist "A" replaces the item's
						// artist.
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								String actualTitle = null;
								String actualAlbum = null;
								String actualArtist = null;
								String actualYear = null;

								if (info != null) {
									// Prefer the file's metadata where it has any
									actualTitle = info.title;
									actualAlbum = info.album;
									actualArtist = info.artist;
									actualYear = info.year;
								}

								trackInfoTitle = (actualTitle == null || actualTitle.length() == 0) ?
										item.title : actualTitle;
								trackInfoAlbum = (actualAlbum == null || actualAlbum.length() == 0) ?
										item.album : actualAlbum;
								trackInfoArtist = actualArtist == null || actualArtist.length() == 0 ?
										item.artist : actualArtist;
								trackInfoYear = actualYear == null || actualYear.length() == 0 ?
										item.year : actualYear;

								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;

								trackInfoTaskRef = null;
								pendingItem = null;

								// The dialog swap is posted to mainHandler so it runs on the main
								// thread whichever thread calls back.
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_WAIT);
											showDialog(DIALOG_INFO);
										}
									});
								}
							}

							// On failure the playlist item's own fields fill the dialog.
							public void onInfoFailed() {
								showingTrackInfo = true;
								trackInfoTitle = item.title;
								trackInfoAlbum = item.album;
								trackInfoArtist = item.artist;
								trackInfoYear = item.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								trackInfoTaskRef = null;
								pendingItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_WAIT);
											showDialog(DIALOG_INFO);
										}
									});
								}
							}
						};

						if (item.isAsset()) {
							// Set up the task to read the asset's metadata
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTaskRef = task;

							String uri = item.uri;
							// Asset uris are relative to the playlist's folder when it has one:
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							try {
								String folder = playlist != null ? playlist.folder : null;
								String assetUri;

								if (folder == null || "".equals(folder)) {
									assetUri = uri;
								} else {
									assetUri = folder + "/" + uri;
								}

								// openFd throws IOException for a missing or compressed asset; the
								// catch then shows the item with empty metadata.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTaskRef = null;
								pendingItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							// Set up the task to read the metadata from the URL
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTaskRef = task;
							task.execute(item.uri);
						}
					}
				} else {
					// No item to fetch, so the wait dialog is removed on the next pass of the main
					// loop.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_WAIT);
							}
						});
					}
				}
			}

			break;
		}
	}

	/**
	 * Callback before the options menu is shown.
	 * @param menu The menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem subMenuItem;

		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffleMode = getPlaylistMode();
				subMenuItem = subMenu.findItem(
						(shuffleMode == ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Starts at the OFF entry, so a mode outside the switch still checks an entry.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}

				subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for when the user responds to a permissions request.
	 * @param requestCode Code to indicate which request was made
	 * @param permissions Array of permission or empty if permission interaction was canceled
	 * @param grantResults Result of the user's response, same length as the permissions array
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The request code matches the request type; the action is taken if the user permits.

		switch (requestCode) {
			case REQUEST_ID_RINGTONE:
				// An empty grantResults means the request was interrupted, and the action is
				// dropped like a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_ID_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_ID_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared for every request code, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Callback for when the activity goes into the foreground.
	 */
	@Override
	protected void onRestart() {
		// Acts only for expandable playlists, by the manager's saved status: EXPANDED triggers a
		// new expansion and SAVED loads the file with the one-day maximum age; any other status
		// does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio446416_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Playlist is saved but not loaded in memory.
				loadPlaylistWithMaxAge(MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * Callback for when the activity needs its saved instance state restored.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Callback for when the activity first returns to the foreground or starts.
	 */
	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Callback for retaining extra configuration data.
	 * @return The retained configuration data
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Callback for saving the activity's instance state.
	 * @param outState The bundle into which saved data is stored
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves what onCreate restores. The scroll offset is read from the live dialog only while
		// it is shown; otherwise no offset is written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Callback for when the activity starts.
	 */
	@Override
	protected void onStart() {
		// Binds both services and registers the receivers, each step guarded so a second onStart
		// without onStop doesn't repeat it, then refreshes the controls from whatever service
		// reference is held.
		super.onStart();

		// Get user preference for the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service

		if (!serviceBound && !serviceStarted) {
			// Set before binding so onStop unbinds even when the connection hasn't arrived yet.
			serviceStarted = true;

			Intent intent = new Intent(
					"com.belvito.ostcintasucimp3.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A failed bind leaves cacheBound false, so onStop won't try to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// Register broadcast receiver for audio service messages
		if (serviceReceiver == null) {
			filter = new IntentFilter("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED");
			filter.addAction("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.belvito.ostcintasucimp3.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcast.registerReceiver(serviceReceiver, filter);
			}
		}

		// Register broadcast receiver for ringtone change messages
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register broadcast receiver for playlist change messages
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// With no service reference yet, this shows the idle controls until onServiceConnected
		// refreshes them.
		refreshPlayerUi();

	}

	/**
	 * Callback for when the activity goes into the background.
	 */
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the cache sync task, unbinds both services, unregisters all three receivers and
		// stops the refresh spinner.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio446416_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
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


		// Also unbinds when only serviceStarted is set, that is when bindService was called but no
		// connection arrived.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}


		if (serviceReceiver != null) {
			localBroadcast.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next start looks these views up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Callback when toolbar colors are obtained.
	 *
	 * @param primaryColor The primary color suggested by the palette
	 * @param textColor    A text color from the palette
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no primary color; the text color is applied either way, and -1 there again
		// means theme colors.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * Callback for when the user presses the Home button.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Nothing to do here
	}

	/**
	 * Set the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	//---------- AUDIO SERVICE RECEIVER SUBCLASS ----------

	/**
	 * BroadcastReceiver for messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receive the callback message.
		 * @param context The context
		 * @param intent The intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores every broadcast while the service plays a different playlist. STATE_CHANGED
			// sets the buttons, blinking and seek bar by state and redraws the list;
			// POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the
			// title.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
				String action2 = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
				intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name; valueOf throws on null or an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(action2);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopTitleBlink();

						// A stopped player blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}

						break;

					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title currently shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitleText(nowPlayingText);
			} else if ("com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reflected by the NOW_PLAYING_TEXT_CHANGED broadcast
			} else if ("com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}

	}

	//---------- AUDIO CACHE SERVICE RECEIVER SUBCLASS ----------

	/**
	 * BroadcastReceiver for audio cache service messages; they need no handling here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//---------- RINGTONE SERVICE RECEIVER SUBCLASS ----------

	/**
	 * BroadcastReceiver for setting ringtones, notification sounds and alarm sounds.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Callback for when a broadcast message has been received.
		 *
		 * @param context The context
		 * @param intent  The intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//---------- PLAYLIST RECEIVER SUBCLASS ----------

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies results from Audio446416_PlaylistManager. LOADED and EXPANDED both adopt the
		 * manager's current playlist, reapply the stored modes, sync it to the service and refresh
		 * the list; LOADED also saves it and refreshes the player controls, while EXPANDED stops
		 * the spinner. NOT_LOADED falls back to expanding, and an expansion error stops the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// replace is computed before playlist changes, so it compares the service's list
				// with the activity's previous one.
				boolean replace = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist updatedPlaylist = Audio446416_PlaylistManager.getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// Saving right after loading writes the playlist back with the modes just
					// reapplied.
					savePlaylist();

					// When replace holds, the service gets the new list even where
					// syncServicePlaylist returned early.
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// Restore paused blinking of the title, if necessary
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file couldn't be used, so the playlist is rebuilt from the track
				// resources.
				expandPlaylist();
			} else if ("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replace = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist updatedPlaylist = Audio446416_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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
	 * Hand an updated playlist to the audio service, keeping the service's current track if it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			// With no playlist in the service, the new one is handed over without touching its
			// index or playback state.
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Both callers pass the playlist field itself, so playlist and updatedPlaylist are
				// the same object here; a service list that neither matches nor isSameAs it is
				// left in the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}

					// Keeps the service's track current: its old index is tried in the new list
					// first, then the track is searched by item and by uri. For example, a track
					// at index 3 that moved to index 5 after expanding is found by indexOf, and 5
					// becomes current.
					int currentServiceItemIndex = servicePlaylist.getCurrentIndex();

					// If the updated list doesn't hold the service's current track at that index, look the track up
					if (currentServiceItemIndex == -1 || !AudioItem.areSame(updatedPlaylist.getItem(currentServiceItemIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentServiceItemIndex = updatedPlaylist.indexOf(item);
							if (currentServiceItemIndex == -1) {
								currentServiceItemIndex = updatedPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentServiceItemIndex = -1;
						}
					}

					if (updatedPlaylist.isValidIndex(currentServiceItemIndex)) {
						updatedPlaylist.setCurrentIndex(currentServiceItemIndex);
					}
				}

				// The new list takes the service's playback state, so savePlaybackPosition later
				// stores the real state.
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(updatedPlaylist);
			audioService.startIndex = 0;
		}
	}

	//---------- SET TRACK AS RINGTONE, NOTIFICATION SOUND OR ALARM ----------

	private boolean hasPhoneService() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no phone.
		boolean result = true;
		TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephoneManager != null) {
			if (telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Save the playlist to its JSON file.
	 */
	private void savePlaylist() {
		// The playlist travels through the manager's static current-playlist slot, not the intent,
		// which carries only the file name.
		String filename = PLAYLIST_FILENAME;
		Intent intent = new Intent(
				"com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.action.SAVE",
				null, this, Audio446416_PlaylistManager.class);

		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);

		Audio446416_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);

	}

	/**
	 * This is true only when the service holds a playlist that isSameAs treats as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	//---------- SHUFFLE ----------

	private boolean canWriteSettings() {
		// WRITE_SETTINGS became a special permission in API 23; older versions grant it at
		// install, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/*** Set the shuffle mode and update the indicator
	 *
	 * @param shuffleMode The new shuffle mode
	 * @param msg         Shown as a toast if non-null and non-empty
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		// Updates the activity's playlist, the service's playlist, the icon and the stored
		// preference, then shows the message. Turning shuffle off only changes the mode; the
		// current order is kept.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		AudioService audioService2 =
				audioService == null ?
						null :
						audioService;

		Playlist servicePlaylist = audioService2 == null ?
				null :
				audioService2.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// Skipping when the orders already match keeps a Playlist shared by the
					// activity and the service from being shuffled a second time.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name; getPlaylistMode reads it back with valueOf.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}

		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Refresh the shuffle icon's color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the current drawable
		// and tints it active.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorId = 0;
			switch (shuffleMode) {
				case SEQUENTIAL:
					colorId = inactiveColor;

					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;


				case SHUFFLE:
					colorId = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	//---------- REPEAT ----------

	/**
	 * Refresh the repeat icon graphic and color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		// OFF and ALL_TRACKS use the plain repeat drawable and differ in tint, inactive versus
		// active; ONE_TRACK uses the repeat-one drawable with the active tint.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorId = 0;
			switch (repeatMode) {
				case OFF:
					colorId = inactiveColor;

					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					colorId = activeColor;

					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;

				case ALL_TRACKS:
					colorId = activeColor;

					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

					return;
			}

			repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/*** Set the repeat mode and update the indicator
	 *
	 * @param repeatMode The new repeat mode
	 * @param msg        Shown as a toast if non-null and non-empty
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		// Writes the mode to the service, the activity's playlist and the preferences so all three
		// agree; unlike shuffle, nothing is reordered.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	//---------- TRACK INFO AND PLAYLIST STATE ----------

	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog, saved and restored across recreation and reset to 0 for
	 * each new track.
	 */
	int trackInfoScrollY = 0;

	/**
	 * Texts shown by DIALOG_INFO, set by the fetch callbacks or setTrackInfo and saved in the
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the item whose info is being fetched and trackInfoTaskRef the task doing it;
	 * both are cleared once results are shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Uri of the last stream whose metadata request failed with one of the codes checked in
	 * onPrepareDialog; isNewHtml compares against it, and the MetadataTask error callback writes
	 * it.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable: the track resources are expanded by the manager. refreshNeeded: keep the
	 * Refresh menu item. refreshPending: a spinner start waiting for the menu to exist.
	 */
	private boolean playlistExpandable;

	private boolean refreshPending;
	private boolean refreshNeeded;
	/**
	 * Set only in onCreateOptionsMenu and null when the refresh item was removed.
	 */
	private MenuItem refreshItem;

	protected RecyclerView trackList;

	/**
	 * May be replaced by the service's instance in onServiceConnected or by the manager's in
	 * PlaylistManagerReceiver; the adapter is given the new list each time.
	 */
	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;


	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;


	//---------- UI UTILITIES ----------

	/**
	 * Set the title's text.
	 * @param text The text
	 */
	private void setTrackTitleText(String text) {
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons see the intended text.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Set the total time text.
	 * @param text The text
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Set the current time text.
	 * @param text The text
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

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
	 * Without a menu item yet, the request is parked in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTitleBlink() {
		// The time view is forced visible afterwards, since the blinker may have stopped on its
		// invisible phase.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*** Show either the play or the pause button */
	private void updatePlayPauseButtons(boolean playing) {
		// playing counts only for this playlist; for example, a service playing another screen's
		// list shows the Play button here.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show a Toast-type notification message, reusing a single Toast.
	 * @param msg The String message
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Fill in the track info fields from the item and, for streams, from its metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastInfo = "";

		// info is compared by identity with TrackInfo2.empty(), so only a different instance is
		// treated as metadata.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			String actualTitleAndDescription = item.title;

			// Title "Radio" and song "Tune" give "Radio", two line separators, then "Tune"; an
			// empty song title leaves just "Radio".
			if (info.getSongTitle().length() > 0) {
				actualTitleAndDescription += lineSeparator;
				actualTitleAndDescription += lineSeparator;
				actualTitleAndDescription += info.getSongTitle();
			}

			trackInfoTitle = actualTitleAndDescription;

			// status, current listeners, unique listeners, peak listeners, max listeners, bit rate
			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo += lineSeparator;

			shoutcastInfo += getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners);
			shoutcastInfo += lineSeparator;

			shoutcastInfo += getString(R.string.metadata_peak_listeners,
					info.peakListeners);
			shoutcastInfo += lineSeparator;

			shoutcastInfo += getString(R.string.metadata_max_listeners,
					info.maxListeners);
			shoutcastInfo += lineSeparator;

			shoutcastInfo += getString(R.string.metadata_bitrate,
					info.bitrate);
		} else {
			trackInfoTitle = item.title;
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always blank on this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap as one step, so the wait dialog
	 * disappears just before the info dialog appears.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTaskRef = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT);

					setTrackInfo(item, info);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	boolean showingTrackInfo;

	/**
	 * False for a null uri and for the uri in lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Needs the bound cache service to turn the file name into a path; false when unbound or the
	 * name is null or empty.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Updates the media's progress while the service is playing it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself on the seek bar every 1000 ms while the service is playing and
			// stops once it isn't or the seek bar was cleared; refreshPlayerUi starts it. A
			// position of -1 shows 0:00, and setProgress(-1) is clamped to 0 by ProgressBar.
			int position = -1;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						int adjustedPosition = position;

						seekBar.setProgress(adjustedPosition);
						setCurrentTimeText(TimeFormatter.format(adjustedPosition));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * With WRITE_EXTERNAL_STORAGE granted, applies the action at once and clears the pending
	 * values. Otherwise it asks, first explaining in a dialog when the system says a rationale is
	 * due, and leaves the request pending for onRequestPermissionsResult.
	 */
	private void applyWithStoragePermission(int requestCode, final int arg) {
		// If the write storage permission has not been granted then get it before proceeding
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
						PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_ID_RINGTONE:
					setTrackAs(arg, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_ID_NOTIFICATION:
					setTrackAs(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ID_ALARM:
					setTrackAs(arg, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user has already denied the request at least once: explain first

				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode when the user confirms, which still
								// holds the code stored above.
								ActivityCompat.requestPermissions(Audio446416.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							// If the user cancels just clear the codes
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;

								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};

				showConfirmDialog(msg, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio446416.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * After a confirmation, opens the system WRITE_SETTINGS screen for this package; the pending
	 * request waits for onActivityResult with REQUEST_ID_SET_PREF to continue with the storage
	 * step. Cancel, the negative button or back drops it.
	 */
	private void applyWithWriteSettingsPermission(final int requestCode, final int arg) {
		DialogInterface.OnClickListener clickListener;
		// Ask for the write settings permission; the storage permission is requested afterwards
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		String msg = getString(R.string.write_settings_permission_request);
		clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
						startActivityForResult(writeSettingsIntent, REQUEST_ID_SET_PREF);
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;

						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};

		showConfirmDialog(msg, clickListener, cancelListener);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String msg,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A named preferences file, unlike getPreferences used for the list row, which is tied to this
	 * activity's class name.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
				"com.belvito.ostcintasucimp3.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The lookup yields a mode whenever getPrefs returns a file, defaulting to OFF, so the
	 * playlist and service fallbacks run only when it returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(s);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * As with getRepeatMode, the stored name or SEQUENTIAL is used whenever a preferences file
	 * exists; the other fallbacks apply only without one.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String s = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(s);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * -1 means no text color; activeColor then comes from the toolbar theme's primary color, or
	 * keeps its value if the theme doesn't resolve. inactiveColor is the theme's secondary color
	 * relative to activeColor, else equal to it. The indicators are reset to the inactive tint,
	 * and updateShuffleIcon and updateRepeatIcon set their mode colors afterwards.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeResourceId));
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int themeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeResourceId), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}


		ImageView previousIcon = (ImageView) findViewById(R.id.prev);
		if (previousIcon != null) {
			previousIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleModeIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleModeIcon != null) {
			shuffleModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeIcon != null) {
			repeatModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	private void expandPlaylist() {
		// Create an intent for creating the playlist in the background
		Intent intent = new Intent(
				"com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio446416_PlaylistManager.class);

		// Set up the playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio446416/playlist_871500_495624_446416";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		// A playlist built from the expander settings alone goes into the manager's slot before
		// the EXPAND request, whose extras pass the four track resource ids.
		Audio446416_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446416_track_files);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446416_track_titles);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446416_track_descriptions);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446416_track_types);

		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is asked to save the result to the same file that loadPlaylistWithMaxAge
		// reads.
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until onStop.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. The auto-play part runs only with both a playlist and a service.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(
					this, this,
					this, this.playlist, R.layout.audio_list_row_audio446416));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LISTINDEX_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			/*
			If pendingAutoPlayTrack is >= 0 then play that track; otherwise,
			play track 0 if autoPlayOnStart is set. Both settings are one-shots.
			*/

			if (pendingAutoPlayTrack >= 0) {
				boolean replace = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: a stopped service always plays, a paused one only if
				// it holds another playlist, and a playing service is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !replace) {
					playTrackAt(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				// Play the first track
				boolean replace = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !replace) {
					playTrackAt(0);
				}
			} else {
				// Neither one-shot is set, so there is nothing to reset.
				return;
			}

			// Reset so it doesn't get triggered again later
			autoPlayOnStart = false;
		}
	}

	/**
	 * Sets the current index on the activity's playlist even when nothing can be played; the play
	 * intent goes out only when the adapter has an item at that index and a service reference
	 * exists.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;

			audioService.setAutoStart(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);

			startService(intent);

			// Cleared so the next setTrackTitleText looks the view up again, and so
			// refreshPlayerUi puts the now-playing text in the title.
			titleView = null;

			// Binds again with the same intent if no connection is held; otherwise the controls
			// are refreshed now.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/*** Set up the seek bar so it shows the right position
	 *  based on whether the audio service is playing this playlist
	 */
	private void refreshPlayerUi() {
		// The seek bar is enabled only while the service plays this playlist: max and progress
		// then come from the service, a seek listener is attached and the progress loop starts.
		// Otherwise everything resets to 0:00 and no_track, and the list redraws.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean replace = (audioService != null) && isPlayingThisPlaylist();

			if (replace) {
				seekBar.setEnabled(true);

				// Set the total time
				if (audioService.hasTrack()) {
					// The service's duration and position are used as they are, in the units
					// TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());

					// The now-playing text replaces the title only when there is none worth
					// keeping, for example after playTrackAt cleared titleView.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int currentPosition;

					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int stepNumber,
					                              boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									// Dragging seeks only while the service plays this playlist;
									// the time label follows the thumb either way.
									audioService.seekTo(stepNumber);
								}

								setCurrentTimeText(TimeFormatter.format(stepNumber));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				String title = getString(R.string.no_track);

				setTrackTitleText(title);
				stopTitleBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * PlaylistManagerReceiver handles the reply; a PLAYLIST_NOT_LOADED answer leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		// Intent for loading the playlist in the background
		Intent intent = new Intent(
				"com.belvito.ostcintasucimp3.Audio446416.PlaylistManager.action.LOAD",
				null, this, Audio446416_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and 0 is stored
			// instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX_PREF, listIndex);

					if (playlist != null) {
						String state = playlist.playbackState.name();
						editor.putString(PREF_PLAYLIST_STATE, state);
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid offset, not a live
	 * stream, and a phone service for ringtones. Only then is SetRingtoneService started with the
	 * item, folder and type; each failed check shows its own toast.
	 */
	private void setTrackAs(int offset, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(offset) ?
						playlist.getItem(offset) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Devices without phone service can't take a ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelId);
	}

	/**
	 * For example, title "Song", artist "A", album "B" and uri "x.mp3" give "Song (A, B) x.mp3".
	 * With no title, the uri alone is used. Only a non-empty result is wrapped in the listening_to text.
	 */
	private String describeTrack(AudioItem item) {
		String msg = "";

		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses list whichever of artist, album and year exist, comma-separated;
				// with only album "B" and year "1999", the text is "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					// Add the artist, album or year if they exist
					msg += trackName + " (";

					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
						}

						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}

					msg += ")";
				} else {
					msg += trackName;
				}

				if (item.hasUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}

					msg += item.uri;
				}
			} else {
				String trackUrl = item.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					msg = item.uri;
				}
			}
		}

		String trackInfo = msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
		return trackInfo;
	}


	/**
	 * Brings the cache states of the playlist's items in line with the files on disk and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the task reaches the services and the
		 * playlist through it.
		 */
		Audio446416 activity;

		/**
		 * Playlist and its items, taken on the main thread before the background work starts.
		 */
		private Playlist playlist;
		private AudioItem[] items;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread, so the items are copied here and the
			// background loop doesn't read the live Playlist.
			playlist = activity.playlist;
			if (playlist != null) {
				items = new AudioItem[playlist.size()];
				for (int i = 0; i < items.length; i++) {
					items[i] = playlist.getItem(i);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// No error message if cancelled
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// changed reports whether any cache status or saved mark was set, so onPostExecute
			// redraws the list only then.
			boolean changed = false;
			AudioService player = activity.audioService;

			if (playlist != null && items != null && activity.audioCacheService != null) {
				// keepMode says whether saved files are kept; fetch says whether queued items
				// should start downloading.
				boolean keepMode = CacheSettings.isCacheEnabled();
				boolean fetch = CacheSettings.isAutoDownloadEnabled();

				if (player != null) {
					boolean isThisPlaylist = playlist.isSameAs(player.getPlaylist());
					// For a different playlist, AudioItem.empty() is used as the current item, so
					// each row is compared against it instead of the player's track.
					AudioItem currentItem = isThisPlaylist ?
							player.getCurrentItem() :
							AudioItem.empty();

					int numItems = items.length;
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = items[i];
						if (item != null) {
							String uri = item.uri;

							boolean isSameTrack = item.isSameAs(currentItem);

							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.saved) {
									// A saved file that isn't kept or is missing loses its "Saved" mark
									if (!(keepMode && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepMode && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading when auto-download is on; a row
								// marked playing or streaming that isn't the player's current
								// track in this playlist is set to STOPPED.
								if (fetch && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isSameTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The player's current track gets STREAMING, PLAYING or PAUSED from
							// the live player, whether or not the cache holds it.
							if (isThisPlaylist && isSameTrack) {
								if (player.isPlaying()) {
									boolean isStreaming = player.isStreaming();

									AudioCacheService cache = activity.audioCacheService;

									cache.setStatus(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (player.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				// Audio service not available
				{
					// Without a player, only the saved and downloaded marks are reconciled;
					// playback states stay as they are.
					int numItems = items.length;
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = items[i];
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem data = activity.audioCacheService.getCacheItem(uri);

								if (data.saved) {
									if (keepMode && activity.cacheFileExists(data.fileName)) {
										continue;
									}

									activity.audioCacheService.setSaved(uri, false);
								} else {
									if (data.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (keepMode && activity.cacheFileExists(data.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				// Redraws only when something changed and the list still exists.
				if (changed && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}


	/**
	 * Loads into contentAdLayout; called from onCreate and again from onDelayedAdLoad.
	 */
	private void displayAdBanner() {
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

}
