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
 * Acts as the click listener for the play, pause, previous, next, shuffle and repeat controls
 * wired up in onCreate. It also serves as both the item-click and the context-menu listener of the
 * PlaylistAdapter that refreshPlaylistView creates.
 */
public class Audio446419 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/** Name of the shared preferences file for activity data. */
	private static final String PREFS_NAME = "com.belvito.ostcintasucimp3.AudioActivity";

	/** Key for list item index. */
	private static final String LIST_INDEX_KEY = "listIndex";

	/** Key for player state. */
	private static final String PLAYER_STATE_KEY = "playerState";

	/** Key for current track. */
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/** Key for repeat mode. */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/** Key for playlist shuffle mode. */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private static boolean enabled = true;

	/** Class that helps with the parent activity hierarchy. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Toolbar color. */
	private int toolbarColor;

	/** Toolbar title. */
	private String statusText;

	/** Audio service. */
	private AudioService audioService;

	/** Audio service receiver. */
	private AudioServiceReceiver audioReceiver;

	/** Whether or not the audio cache service is bound. */
	private boolean cacheBound;

	/** Audio cache service. */
	private AudioCacheService cacheService;

	/** Set ringtone receiver. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Playlist manager service receiver. */
	private PlaylistManagerReceiver playlistReceiver;

	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** Cache sync task. */
	private CacheSyncTask syncTask;

	/** Track info dialog view. */
	private View trackInfoView;

	/** Track info scroll position in the description TextView. */
	int trackInfoScrollY;

	/** Track info title. */
	String trackInfoTitle;

	/** Track info album. */
	String trackInfoAlbum;

	/** Track info artist. */
	String trackInfoArtist;

	/** Track info year. */
	String trackInfoYear;

	/** Track info shoutcast data. */
	String trackInfoShoutcast;

	/** Track info description. */
	String trackInfoDescription;

	/** Audio item whose track info is currently being retrieved, or null. */
	AudioItem pendingItem;

	/** Metadata task currently running. */
	TrackInfoTask pendingTask;

	/** Latest URI for which the server returned bad metadata HTML. */
	volatile String lastBadHtml;

	/** True if the current playlist is expandable. */
	private boolean playlistExpandable;

	/** Whether we should start playing the first track once the service is connected. */
	private boolean autoPlayPending;

	/** Set when we are retaining the instance for a configuration change. */
	private boolean retainingForConfig;

	/** Recycler view. */
	protected RecyclerView recyclerView;

	/** Layout manager. */
	protected LinearLayoutManager layoutManager;

	/** Refresh action menu item. Non-null when the refresh action is available. */
	private MenuItem refreshMenuItem;

	/** Whether to show a progress indicator in the refresh action when it's ready. */
	private boolean refreshPending;

	/** Whether or not to show the refresh action. */
	private boolean needRefreshAction;

	/** Whether or not we are currently showing the track info. */
	boolean showingTrackInfo;

	/** Playlist. */
	private Playlist playlist;

	/** Audio cache session; cleared when the cache service disconnects. */
	private AudioCacheController cacheSession;

	/** Seek bar. */
	private SeekBar seekBar;

	/** Current time TextView. */
	private TextView currentTimeView;

	/** Total time TextView. */
	private TextView totalTimeView;

	/** Track title TextView. */
	private TextView trackTitleView;

	/** Play button. */
	private ImageButton playButton;

	/** Pause button. */
	private ImageButton pauseButton;

	/** Content ID used for the share text. */
	int sourceId = -1;

	/** If we are requesting permission then this contains the permission request ID; otherwise it is -1. */
	private int pendingPermissionRequest = -1;

	/** If we are setting a sound after requesting permission then this contains the track index; otherwise it is -1. */
	private int pendingPermissionType = -1;

	/** Type for player controls. */
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast. */
	private Toast toast = null;

	/** Active controls color. */
	private int accentColor = -536870913;

	/** Inactive controls color. */
	private int inactiveColor = -536870913;

	/** Whether or not we are bound to the audio service. */
	private boolean serviceBound = false;

	/** Whether binding to the audio service has been requested. */
	private boolean serviceBindRequested = false;

	// Flags that determine which context menu actions are allowed.

	/** Is the set-the-ringtone action allowed? */
	private boolean ringtoneAllowed = true;

	/** Is the set-the-notification-sound action allowed? */
	private boolean notificationAllowed = true;

	/** Is the set-the-alarm action allowed? */
	private boolean alarmAllowed = true;

	/** Is the share action allowed? */
	private boolean shareAllowed = true;

	/** Whether or not to show the share menu option. */
	private boolean shareMenuShown = true;

	/**
	 * Visibility that the blinker applies on its next tick. Each tick applies it and then flips
	 * it, so the current time view alternates between visible and invisible while the player is
	 * paused.
	 */
	private boolean titleBlinkOn = false;

	/** Handler. */
	private final Handler handler = new Handler();

	/** Display rotation. */
	private int displayRotation = -1;

	/** If this is non-negative then we will auto-play the specified track once the activity and service are started. */
	private int autoPlayTrack = -1;

	// Dialog IDs.

	/** Track info dialog ID. */
	private static final int TRACK_INFO_DIALOG = 2;

	/** Getting track info dialog ID. */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Save state keys.

	/** Key for whether to start the refresh progress indicator as soon as the action is available. */
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

	/** Key for whether we need the refresh action. */
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

	/** Key for whether the playlist is expandable. */
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/** Key for the audio item getting its track info. */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	/** Key for whether or not we are showing the track info. */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

	/** Key for the last bad HTML URI. */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	/** Key for the track info title. */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

	/** Key for the track info album. */
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

	/** Key for the track info artist. */
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

	/** Key for the track info year. */
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

	/** Key for the track info shoutcast data. */
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

	/** Key for the track info description. */
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	/** Key for the track info description scroll Y. */
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/** Key for the status text. */
	private static final String STATUS_TEXT_KEY = "StatusText";

	// Context menu groups.

	/** Set ringtone. */
	final static int MENU_SET_RINGTONE = 1;

	/** Set notification sound. */
	final static int MENU_SET_NOTIFICATION_SOUND = 2;

	/** Set alarm sound. */
	final static int MENU_SET_ALARM_SOUND = 3;

	/** Share. */
	final static int MENU_SET_SHARE = 4;

	/** Get track info. */
	final static int MENU_GET_TRACK_INFO = 6;

	/** Download and play when cached. */
	final static int MENU_CACHE_PLAY = 11;

	/** Download. */
	final static int MENU_DOWNLOAD = 12;

	/** Cancel download. */
	final static int MENU_CANCEL = 13;

	/** Play. */
	final static int MENU_PLAY = 14;

	/** Play (second group). */
	final static int MENU_PLAY_SECONDARY = 15;

	/** Pause. */
	final static int MENU_PAUSE = 16;

	/** Stop. */
	final static int MENU_STOP = 17;

	/** Reset the track position. */
	final static int MENU_RESET_DOWNLOADED = 18;

	/** Delete. */
	final static int MENU_DELETE = 19;

	/** Connection to the audio service. */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Gets the service instance from the binder and refreshes the controls. It then reconciles
		// the activity's playlist with the service's one and starts any auto-play that was waiting
		// for the connection. If the service has a non-empty playlist that isSameAs ours, the
		// activity adopts the service's object. If the service has no playlist or an empty one,
		// ours is given to it.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before the reconciliation below, so it compares the service with the activity's
			// current playlist. While the activity has no playlist yet, isPlayingCurrentPlaylist
			// is false and the controls fall back to the no-track state.
			refreshPlayerUi();

			// Restores the paused indicator on connect. The Paused branch of AudioServiceReceiver
			// does the same for state changes that arrive later.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is not the same as ours is left untouched, so
				// playback started from another playlist keeps going. Only a missing or empty one
				// is replaced.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// From here on the activity's playlist field holds the object the service
						// returned, so later index changes made on it are visible to both sides.
						playlist = servicePlaylist;
						// startIndex is reset and pending play cleared every time the service's
						// playlist is assigned or adopted here. Later assignments in this class
						// follow the same pattern.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						// The adapter has to be pointed at the adopted object as well; otherwise
						// the list would keep drawing the old instance.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// autoPlayTrack comes from the "AutoPlayTrack" intent extra read in onCreate, and
				// -1 means none. An explicit track wins over autoPlayPending, which plays index 0.
				// Both flags are cleared, so refreshPlaylistView will not start the same track a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are read back from the persisted modes, not from the service, so they
			// match what the shuffle and repeat buttons will toggle from.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/** Connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the cache data file and prefetches this screen's cache file. It then starts a
		// CacheSyncTask to bring each playlist item's cache state in line with the disk. onStop
		// cancels that task.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.prefetchFile("Audio446419_cache.dat");

			syncTask = new CacheSyncTask();
			// The task reads playlist, audioService and cacheService through this reference while
			// it runs, so it must be assigned before execute.
			syncTask.activity = Audio446419.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/** Blinks the current time view while the player is paused. */
	private Blinker titleBlinker = new Blinker(new Runnable() {
		// Runs once per Blinker tick. It does nothing until setCurrentTime has looked up
		// currentTimeView.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/** Updates the seek bar and current time once a second while playing. */
	private Runnable progressRunnable = new Runnable() {
		// Reschedules itself every 1000 ms through the seek bar, but only while the service
		// reports playing. When playback stops the chain ends. refreshPlayerUi, which the Playing
		// broadcast also calls, starts the chain again.
		@Override
		public final void run() {
			// After onDestroy clears audioService, a pending run stops here without rescheduling.
			if (audioService == null) {
				return;
			}

			// onStop sets seekBar to null, which also ends the chain until refreshPlayerUi looks
			// the view up again.
			if (seekBar != null) {
				int progress = audioService.getPosition();

				// A position of -1 means the service has none. The label then shows "0:00", and
				// SeekBar clamps the -1 progress to its minimum of 0.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Build the now-playing text used for sharing.
	 *
	 * @param item The audio item.
	 * @return The share text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the share text from the item. Example: title "Song", album "A", no artist, year
		// "1999" gives "Song (A, 1999)". If hasUrl is true, the URI follows after a space. An item
		// without a title gives its URI alone, and a null item or one with neither gives "".
		String s = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String s2 = item.title;

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// The parentheses are added only when at least one of album, artist or year is
			// non-empty. The parts appear in that order, separated by ", ".
			if (hasAlbum || hasArtist || hasYear) {
				s2 += " (";

				if (hasAlbum) {
					s2 += album;
					if (hasArtist) {
						s2 += ", " + artist;
					}
					if (hasYear) {
						s2 += ", " + year;
					}
				} else if (hasArtist) {
					s2 += artist;
					if (hasYear) {
						s2 += ", " + year;
					}
				} else if (hasYear) {
					s2 += year;
				}

				s2 += ")";
			}

			s = s2;

			if (item.hasUrl()) {
				if (s.length() > 0) {
					s += " ";
				}
				s += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			s = item.uri;
		}

		// Only non-empty text is wrapped in the listening_to string. Callers test for "" to choose
		// their own fallback, such as the theme name in the share actions.
		return s.length() > 0 ? getString(R.string.listening_to, s) : s;
	}

	/** Request permission to save a file on the device, then set the sound. */
	private void requestStoragePermission(int request, int type) {
		// Stores the request before anything else, because the rationale dialog's OK button and
		// onRequestPermissionsResult read these fields later. request 1, 2 and 3 stand for
		// ringtone, notification and alarm. type carries the playlist index of the track, which
		// the context menu passes.
		pendingPermissionRequest = request;
		pendingPermissionType = type;

		// Without the permission, the method either explains and then asks, or asks straight away.
		// In both cases it returns here, and onRequestPermissionsResult finishes the work under
		// the same request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain why the permission is needed before asking again.

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored request code rather than the parameter, so the
								// code stays tied to the pending fields that the result handler
								// reads.
								ActivityCompat.requestPermissions(Audio446419.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
								break;
							}

							// Any button other than OK falls through to the negative case and
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Dismissing the dialog with back or an outside touch also forgets the
						// request, so no later result can replay it.
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
			}
			return;
		}

		// The app already has the WRITE_EXTERNAL_STORAGE permission.

		switch (request) {
			case 1: {
				setRingtoneFor(type, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setRingtoneFor(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setRingtoneFor(type, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Clearing these keeps onActivityResult from restarting a request that has already run.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Start the loading of the playlist in the playlist manager service.
	 *
	 * @param maxAge How many milliseconds old the saved playlist file may be.
	 */
	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager to load the saved playlist file. The result comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
		// NOT_LOADED makes the receiver expand the playlist from resources instead.
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.action.LOAD", null, this, Audio446419_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446419_playlist.json");
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Fill in the track info fields from the item and its stream metadata. */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		// Fills the fields that onPrepareDialog shows. Artist, album and year are always emptied
		// here, so those rows of the dialog are hidden. When no metadata came back, only the item
		// title and description remain.
		String shoutcast;

		// info is compared by reference with the object that TrackInfo2.empty() returns, which
		// callers pass when no metadata could be fetched.
		if (info != null && info != TrackInfo2.empty()) {
			String newLine = System.getProperty("line.separator");
			// Example: item title "Radio X" with song title "Live Set" gives "Radio X", two line
			// separators, then "Live Set". An empty song title leaves just "Radio X".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
			// Five lines joined by the line separator: online or offline status (online whenever
			// status is non-zero), current and unique listeners, peak listeners, maximum listeners
			// and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Open the track info dialog. */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the pending lookup first. Once it is cleared, onSaveInstanceState no longer saves
		// the item and the progress dialog's cancel listener no longer cancels a task.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			// The handler was created along with the activity, so the dialog work posted here runs
			// on the main thread even when a task callback calls this method.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the managed progress dialog rather than only hiding
					// it, so it is not shown again on restore.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					// New info always opens at the top of the description. onPrepareDialog scrolls
					// to this value.
					trackInfoScrollY = 0;

					// Must be set before showDialog. onPrepareDialog leaves the views unfilled
					// while showingTrackInfo is false.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Indicate whether shuffle is on or off. */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL resets the shuffle icon and tints it with the inactive color. SHUFFLE keeps
		// the current drawable and tints it with the accent color. Any other value is handled like
		// SEQUENTIAL and returns early.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				case SHUFFLE: {
					color = accentColor;
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the shuffle mode for the playlist and audio service playlist.
	 *
	 * @param shuffleMode The shuffle mode.
	 * @param toastMessage The toast to display, if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Applies the mode to the activity's playlist first, shuffling it if needed, and then to
		// the service's playlist. The mode is then persisted and the indicator updated, so the
		// next getShuffleMode call returns the new value.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// Shuffles the service's playlist only when its order differs from the
					// activity's freshly shuffled one, so a playlist whose order already matches
					// is not shuffled a second time.
					if (!audioPlaylist.hasSameOrder(playlist)) {
						audioPlaylist.shuffle();
					}
				} else {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored as the enum name under PLAYLIST_MODE_KEY. getShuffleMode turns it back with
		// valueOf, and the mode is applied again whenever a new playlist is loaded or expanded.
		// commit writes synchronously.
		SharedPreferences state = getPrefs();

		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/** Indicate the repeat state. */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one
		// icon in the accent color, and ALL_TRACKS shows the plain icon in the accent color. So
		// OFF and ALL_TRACKS differ only by tint. The filter set at the end replaces any earlier
		// filter on the view.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			int color;

			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}

				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode for the playlist and audio service.
	 *
	 * @param repeatMode The repeat mode.
	 * @param toastMessage The toast to display, if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service gets the mode through its setter, while the activity's playlist field is
		// written directly. Both must change, or the indicator and the service would disagree
		// after the next playlist load.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences state = getPrefs();

		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				// Persisted as the enum name. getRepeatMode reads it back, and the repeat button
				// cycles from that stored value.
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, so each caller switches on the button id. Dismissing
	 * without a button goes only to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/** Show the pause button while playing and the play button otherwise. */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service plays this activity's playlist. Playing
		// another playlist counts as not playing here. Exactly one of the two buttons is visible;
		// the other is GONE.
		boolean isPlaying = playing && isPlayingCurrentPlaylist();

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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/** Whether the cached file at the given location exists. */
	private boolean isCachedFileValid(String path) {
		// cacheService.getCachePath resolves the stored name to a full path. A null or empty name,
		// or an unbound cache service, counts as not cached. CacheSyncTask calls this for each
		// saved or downloaded item.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	/** Whether the URI differs from the last one that returned bad HTML. */
	private boolean isNewBadHtml(String uri) {
		// False for a null URI, and false for the URI recorded in lastBadHtml. onPrepareDialog
		// uses this to skip a metadata request for that URI and show only the item's own data.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int request, int type) {
		// Stores the request like requestStoragePermission does. OK opens the system
		// write-settings screen for this package with request code 50. onActivityResult then
		// checks canWriteSettings again and continues to requestStoragePermission with the stored
		// values.
		pendingPermissionRequest = request;
		pendingPermissionType = type;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belvito.ostcintasucimp3"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/** Hand a newly loaded playlist to the audio service, keeping the service's current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives a newly loaded playlist to the service. If the service's playlist does not match
		// the activity's playlist field (the receiver has just assigned the new playlist to it)
		// and is not the same as the new one, the method returns and the service keeps what it
		// plays. Otherwise the service's playback state is copied onto the new playlist before the
		// hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {
				Playlist.prepare();

				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept only if the new playlist holds the service's current
					// item there. Otherwise the item is looked up in the new playlist,
					// first by item equality and then by URI.
					int trackIndex = audioPlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// Guards against -1 from a failed lookup or a service with no current track.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copying the service's playback state lets the list and controls show playing or
				// paused for the new object.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This is reached when the service had no playlist or passed the checks above.
			// startIndex is reset on every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created and reused, so a quick series of messages replaces the text rather than
	 * queuing separate toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 means "take the color from the theme": the toolbar_theme attribute is resolved and
		// its primary color becomes the accent. If the attribute is missing, the accent keeps its
		// previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, theme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		// The inactive color defaults to the accent. When a toolbar theme exists, it is replaced
		// by the theme's secondary color, computed against the accent.
		inactiveColor = accentColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, theme), accentColor);
		}

		// Play, pause, previous, next, the title and both time labels take the accent color. The
		// shuffle and repeat indicators take the inactive color.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
			textView.setTextColor(accentColor);
		}
	}

	/** Start the service that sets the track at the given index as a ringtone, notification or alarm sound. */
	private void setRingtoneFor(int index, int type) {
		// Checks run in a fixed order, and each failure shows a long toast and returns: external
		// storage mounted, a playlist present, a valid index, not a live stream, and a phone
		// present when the type is ringtone. Only then is SetRingtoneService started with the
		// item, the playlist folder and the type.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		} else {
			item = null;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone. Notification and alarm sounds are still allowed on
		// devices without one.
		if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrackAt(int index) {
		// Moves the playlist's current index first, so the list highlights the track even if
		// playback cannot start. The service is told to play only when the adapter has an item at
		// that index and the service reference is set.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// The play command is sent as an intent to the service's own class, with the index in
			// TRACK_INDEX. The playlist was handed over just before, so the index refers to this
			// playlist.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
			startService(playIntent);

			// With the view reference cleared, refreshPlayerUi treats the title as unset and
			// writes the service's now-playing text over any older title.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the play intent, and
			// onServiceConnected refreshes the controls once the connection exists.
			// serviceBindRequested keeps onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Return the label for a ringtone type (1 ringtone, 2 notification, 4 alarm). */
	private String getTypeLabel(int type) {
		// Example: TYPE_ALARM gives the alarm_sound label. Any value other than ringtone,
		// notification or alarm throws IllegalArgumentException, so callers must pass one of those
		// three.
		int labelId;

		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			labelId = R.string.alarm_sound;
		}

		return getString(labelId);
	}

	private void setTrackTitle(String text) {
		// Store the track title so it can be restored.

		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/** Ask the playlist manager service to expand the playlist from the array resources. */
	private void expandPlaylist() {
		// Before starting the service, builds a playlist with the persisted shuffle and repeat
		// modes and this class's name as id, and registers it as the manager's current playlist.
		// It then starts the EXPAND action with the four track array resources, with saving
		// afterwards enabled. The PLAYLIST_EXPANDED broadcast delivers the result, and refresh
		// progress shows until then.
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446419_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio446419/playlist_871500_495624_446419";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio446419_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446419_track_files);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446419_track_titles);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446419_track_descriptions);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446419_track_types);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446419_playlist.json");
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/** Refresh the data in the list adapter. */
	private void refreshPlaylistView() {
		// Creates the adapter on the first call, passing this activity for all three listener
		// roles. Later calls only swap the playlist. It then scrolls to the row saved by
		// savePlaybackState and runs any auto-play that is waiting.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446419));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// These per-activity preferences are a different store from the getPrefs file that holds
		// the shuffle and repeat modes.
		SharedPreferences state = getPreferences(MODE_PRIVATE);

		if (state != null) {
			int listIndex = state.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Playback starts only if the service is stopped, or paused on a different playlist. A
			// service paused on this playlist stays paused. Example: launched with AutoPlayTrack 2
			// and the service stopped, track 2 plays. If the service is paused on this playlist,
			// nothing plays and the request is dropped.
			if (autoPlayTrack >= 0) {
				boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !fromPlaylist) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no pending play, the method returns early and leaves autoPlayPending
				// unchanged.
				if (!autoPlayPending) {
					return;
				}

				boolean fromPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !fromPlaylist) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/** Get the shared preferences for the audio activities. */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Return the last repeat mode used. */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins, and OFF is the default when the key is absent. The fallbacks
		// to the playlist, the service and finally OFF apply only when no preferences object was
		// returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences state = getPrefs();

		if (state != null) {
			repeatMode = Playlist.RepeatMode.valueOf(state.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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

	/** Return the last shuffle mode used. */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup order as getRepeatMode: the stored preference with SEQUENTIAL as default,
		// then the playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences state = getPrefs();

		if (state != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(state.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaybackState() {
		// Saves the first completely visible row, or 0 when none is, together with the playlist's
		// playback state name and current index. refreshPlaylistView scrolls back to the saved
		// row. Nothing is written when the layout manager does not exist.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) { // none visible
				listIndex = 0;
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Gates almost every playback update in this class. Broadcasts, seek dragging and
		// previous/next only act on the service while this returns true.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Runtime write-settings permission exists only from Android M, so older versions always
		// report true and skip the settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Check whether the device has a phone.
	 *
	 * @return False only when the device reports no phone type.
	 */
	private boolean isPhoneAvailable() {
		// A missing telephony manager counts as having a phone. Only an explicit PHONE_TYPE_NONE
		// hides the ringtone option.
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress() {
		boolean pending;

		// Before onCreateOptionsMenu has captured the refresh item, the request is kept in
		// refreshPending. onCreateOptionsMenu replays it, and onSaveInstanceState keeps it across
		// recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		refreshPending = pending;
	}

	/** Reset the seek bar and current time. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void hideRefreshProgress() {
		// Collapses the action view if the item exists and always clears the pending flag.
		// Otherwise a later menu creation would show progress again.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshPending = false;
	}

	private void refreshPlayerUi() {
		// Always looks the seek bar up again, because onStop sets it to null. Without a seek bar
		// in the layout, nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		// When the service is absent or plays another playlist, every control falls back to its
		// no-track state, the blink stops and the list is redrawn.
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

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			// The seek bar's range equals the service's duration, so position values from the
			// service and from POSITION_CHANGED broadcasts map directly onto it.
			seekBar.setMax(audioService.getDuration());

			// Keeps a title already written by a broadcast, such as an error message. The title is
			// rewritten only when none is set, when it shows no_track, or when the view reference
			// was dropped.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int progress = audioService.getPosition();
			String time;

			if (progress != -1) {
				seekBar.setProgress(progress);
				time = TimeFormatter.format(progress);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}

			setCurrentTime(time);

			int duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A new listener is attached on every refresh. User drags seek the service only while it
		// plays this playlist, but the time label follows the drag in any case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.format(progress));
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
	}

	/** Start save-playlist service. */
	private void savePlaylist() {
		// The playlist is registered as the manager's current one right before SAVE, because the
		// manager saves that registered object rather than anything in the intent. The result
		// arrives as PLAYLIST_SAVED.
		Intent intent = new Intent("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.action.SAVE", null, this, Audio446419_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", "Audio446419_playlist.json");
		Audio446419_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/** Stop the current time view blinking. */
	private void stopTitleBlink() {
		// Forces the view visible after stopping, so the time is not left hidden halfway through a
		// blink.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Every entry uses the playlist index as its item id and the action as its group id.
		// onContextItemSelected reads both back. The ringtone entry is only offered on devices
		// with a phone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(MENU_SET_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio446419_activity_title);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the setting is now
		// granted, the chain continues to the storage permission with the stored request; if not,
		// the request is dropped.
		if (requestCode == 50) { // WRITE_SETTINGS request
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play always hands this playlist to the service and starts at its current index, or 0
		// without a playlist. The intent carries player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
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
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// they just move the activity playlist's cursor and redraw the list, without starting
			// playback. Without a playlist, an error toast is shown.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode rather
			// than the button's look.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with its
			// own toast.
			switch (getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items with id -1 are not built by this class and go straight to the superclass. For the
		// others, the id is the playlist index and the group is the action.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Only records the item and shows the progress dialog. onPrepareDialog starts the actual
		// lookup from pendingItem.
		if (groupId == MENU_GET_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId) {
			// Request codes 1, 2 and 3 match the switches in requestStoragePermission and
			// onRequestPermissionsResult. If settings cannot be written, the write-settings screen
			// comes first and onActivityResult continues the chain.
			case MENU_SET_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			}

			case MENU_SET_NOTIFICATION_SOUND: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			}

			case MENU_SET_ALARM_SOUND: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			}

			case MENU_SET_SHARE: {
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// Empty share text falls back to "listening to" plus the theme name
							// from ThemeHelper for sourceId.
							String shareMessage = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceId)) : text;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}

			// Builds a PendingIntent that starts AudioService on this track once the download
			// finishes. It carries the index, playlist id, manager prefix, title, and a nested
			// PendingIntent that lets the service reload the playlist file.
			case MENU_CACHE_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents whose request code and intent are equal would otherwise
						// be merged, and an older play request would be reused.
						int playRequestCode = IdGenerator.next();
						Playlist current = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.belvito.ostcintasucimp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

						if (current != null) {
							playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_ID", current.id);
						}

						playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_MANAGER_PREFIX", Audio446419_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.belvito.ostcintasucimp3.extra.TITLE", title);
						}

						// Lets the audio service reload the playlist if needed.

						Intent loadIntent = Audio446419_PlaylistManager.createLoadIntent(this, "Audio446419_playlist.json");
						playIntent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent audioIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

						if (audioIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service takes the request directly. Otherwise a DOWNLOAD
						// intent with the AUTOPLAY extras gives the cache service the same
						// request.
						if (cacheService != null) {
							cacheService.requestDownload(audioItem.uri, false, true, audioIntent);
						} else {
							Intent downloadIntent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY_INTENT", audioIntent);
							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			case MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.belvito.ostcintasucimp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			case MENU_CANCEL: {
				// Cancelling needs a bound cache service. Unlike download and delete, there is no
				// intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			case MENU_PLAY:
			case MENU_PLAY_SECONDARY: {
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_PAUSE: {
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing. A long-press on any other row does nothing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case MENU_STOP: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case MENU_RESET_DOWNLOADED: {
				if (audioService != null && playlist != null) {
					boolean refreshUi = false;

					// For the service's current track, playback is also rewound to 0. For other
					// rows, only the download progress is reset, which needs the cache service.
					// The list is redrawn only if something was reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setDownloadProgress(playlist.getUri(index), 0);
						}

						refreshUi = true;
					} else if (cacheService != null) {
						cacheService.setDownloadProgress(playlist.getUri(index), 0);
						refreshUi = true;
					}

					if (refreshUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case MENU_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// Deleting goes to the bound cache service, or to an intent with the
						// DELETE action when it is not bound.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.belvito.ostcintasucimp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.belvito.ostcintasucimp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: inflate the controls, wire the listeners, prepare the list, restore saved
		// state, read the auto-play extra, start or build the playlist, then set the volume
		// stream, ad and colors. The playlist part needs the restored track info flags, which
		// select the load's maximum age.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio446419_activity_title);

		// Inflate the player controls.

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
			// the stub's id.
			musicControls.setInflatedId(-1);

			if (musicControls.inflate() == null) {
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

		// sourceId feeds the theme name used as the share text fallback.
		if (sourceId == -1) {
			sourceId = ThemeHelper.getDefaultColor(this);
		}

		// Restore the saved state.

		boolean trackInfoPending;

		if (savedInstanceState != null) {
			// A track info dialog that was open, or a lookup still in progress (pendingItem
			// saved), both mark track info as pending. That changes the maximum age passed to the
			// playlist load below.
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means no track was requested. refreshPlaylistView or onServiceConnected starts
			// the requested track, whichever runs when both the playlist and the service are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Initialize the playlist.

		if (!Audio446419_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the manager is idle, an expandable playlist is loaded through the manager and
			// arrives later by broadcast. Any other playlist is built directly from the four array
			// resources and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio446419_track_types, R.array.Audio446419_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Reuse a saved playlist up to a day old, unless track info is being shown.

				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio446419/playlist_871500_495624_446419";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio446419_track_files, R.array.Audio446419_track_titles, R.array.Audio446419_track_descriptions, R.array.Audio446419_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();

				playlist = loaded.build();

				refreshPlaylistView();
			}
		} else {
			// If the manager is already busy, its broadcast will deliver the playlist. On a fresh
			// start the flags are computed here; after recreation they were restored from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446419_track_types, R.array.Audio446419_track_files);
			}

			if (Audio446419_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Control the audio volume via hardware keys.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the accent color from the toolbar theme. onToolbarSwatchReady applies the
		// toolbar's control color later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing the dialog by OK or by cancel clears the flag, so
						// onSaveInstanceState stops saving the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the running lookup and forgets the item.
				// When no task is pending, the dialog just closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				return progressDialog;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, then keeps or removes share and refresh. Keeping refresh captures its
		// item, and a progress request made before the menu existed is replayed.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or remove the share action based on the setting.

		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show or remove the refresh action based on the setting.

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancel the metadata task.

		if (pendingTask != null) {
			// Cancels the task so its result does not reach this destroyed activity. cancel(true)
			// also interrupts a task that is blocked.
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Items not handled here, and those that leave handled false, go on to the superclass.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls the current track to the top of the list. With no valid current index, a
				// toast is shown instead.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistView can restore it after
				// the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			case R.id.share: {
				String shareMessage = "";

				// The service's now-playing text, unless it is no_track, followed by the current
				// item's URL. With no track in the service, the activity playlist's current item
				// is used. The theme name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();

					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, text);
					}

					AudioItem streamItem = audioService.getCurrentItem();

					if (streamItem != null && streamItem.hasUrl()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}

						shareMessage += streamItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}

			default: {
				handled = false;
				break;
			}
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

		// Saves the list position and player state every time the screen leaves the foreground,
		// not only when it finishes.
		savePlaybackState();

		retainingForConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For TRACK_INFO_DIALOG it fills the kept view from the
		// trackInfo fields. For GETTING_TRACK_INFO_DIALOG it starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				// An empty or null title shows track_has_no_title.
				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			// Show only the artist, album, year, shoutcast, and description that are set.

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each of artist, album, year, shoutcast and description shows its heading, divider
			// and text only when non-empty. Otherwise all three views are GONE, so no empty
			// sections are left.
			boolean show = trackInfoArtist != null && trackInfoArtist.length() > 0;

			if (show) {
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

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			show = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

			if (show) {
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

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			show = trackInfoYear != null && trackInfoYear.length() > 0;

			if (show) {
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

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			show = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

			if (show) {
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

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			show = trackInfoDescription != null && trackInfoDescription.length() > 0;

			if (show) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Posted so the scroll runs after the dialog has laid out the new text. A
						// scroll before layout would be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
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

				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = pendingItem;

			// No item is pending, for example after the lookup finished and the dialog was
			// re-shown. The dialog is removed in a posted step, since this runs inside the
			// dialog's own preparation.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				return;
			}

			// Live streams are queried with MetadataTask unless their URI is the one recorded as
			// giving bad HTML. In that case the dialog shows the item's own data at once.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.uri)) {
					pendingItem = item;

					MetadataTask task = new MetadataTask(new TrackInfoResultCallback(this, item));

					pendingTask = task;
					task.execute(new String[] { item.uri });
					return;
				}

				// The last request for this URI returned bad HTML, so show the item data only.

				showTrackInfo(item, TrackInfo2.empty());
				return;
			}

			pendingItem = item;

			TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

			// Asset tracks open a file descriptor from the APK's assets. Example: folder "music"
			// with URI "a.mp3" opens "music/a.mp3", and an empty or null folder opens "a.mp3". All
			// other tracks go to StreamInfoTask with the URI.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				pendingTask = task;

				try {
					String uri = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

					task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					return;
				} catch (IOException e) {
					e.printStackTrace();

					pendingTask = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(item, TrackInfo2.empty());
							}
						});
					}
					return;
				}
			}

			StreamInfoTask task = new StreamInfoTask(listener);
			pendingTask = task;
			task.execute(new String[] { item.uri });
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted modes each time the menu is
		// prepared. The checked marks follow the buttons and the preferences.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(id);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(id);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored index once
		// the first permission is granted. The pending fields are cleared afterwards, whatever the
		// outcome.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded after a restart. A manager status of EXPANDED
		// triggers a new expansion, and SAVED reloads the file if it is at most one day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio446419_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		retainingForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved so that onCreate can see a lookup was in progress.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll position is read only while the dialog is open. Otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null) {
				trackInfoScrollY = child.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The audio service is bound only once per start. serviceBindRequested also covers a bind
		// that playTrackAt has already issued. The START intent carries player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.belvito.ostcintasucimp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache flag takes bindService's return value, so a failed bind is tried again on
			// the next onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio state receiver.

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

		// Register the set ringtone receiver.

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belvito.ostcintasucimp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist manager service receiver.

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the controls with whatever service state is known now. onServiceConnected redraws
		// them once the bind completes.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		// Undoes onStart step by step: the playlist is saved if the manager is idle, the sync task
		// is cancelled, both services are unbound, the receivers are unregistered and cached views
		// are dropped. The next onStart can then bind and register again.
		super.onStop();

		if (playlistExpandable && !Audio446419_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbinds even when the bind was only requested, since bindService was already called with
		// this connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBindRequested = false;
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

		// The views are looked up again on next use. The cleared title view reference also lets
		// refreshPlayerUi write the title again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int controlColor) {
		// Use the toolbar color for the player controls background.

		if (titleColor != -1) {
			toolbarColor = titleColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Set ringtone receiver. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.belvito.ostcintasucimp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.belvito.ostcintasucimp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Playlist manager service receiver. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles results from the playlist manager. LOADED and EXPANDED install the new
			// playlist with the persisted modes, sync it to the service and redraw the list.
			// NOT_LOADED starts an expansion. ERROR is read only to stop the refresh progress
			// after a failed expansion.
			String action = intent.getAction();

			if ("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean replaceServicePlaylist = true;

				// Decided against the old playlist, before the field is replaced. The service's
				// playlist is replaced only when it has none or the same one as this screen.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					replaceServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio446419_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					// replaceServicePlaylist can only be true when audioService was non-null.
					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			if ("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same as LOADED, but the playlist is not saved here and refresh progress is hidden
			// whether or not a playlist arrived.
			if ("com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceServicePlaylist = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					replaceServicePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio446419_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (replaceServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
				return;
			}

			// PLAYLIST_SAVED needs no action. Only ERROR reads the status extra, and only
			// ERROR_EXPANDING changes the screen.
			if (!"com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belvito.ostcintasucimp3.Audio446419.PlaylistManager.broadcast.ERROR".equals(action)) {
				String state = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS");

				if (state != null) {
					switch (PlaylistStatus.valueOf(state)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/** Audio cache service receiver. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Audio service receiver. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service plays a playlist other than this
			// screen's.
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.belvito.ostcintasucimp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.STATE");
				intent.getIntExtra("com.belvito.ostcintasucimp3.extra.PLAYER_TYPE", 0);

				// Preparing shows the new title and the pause button with the position reset.
				// Stopped resets the position and blanks the title unless it reads no_track.
				// Playing runs a full refresh, which restarts the progress loop. Paused shows the
				// play button and starts the blink.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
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
					}

					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after every state change, so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.belvito.ostcintasucimp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Positions use the same units as the seek bar, whose maximum refreshPlayerUi
					// sets from the service's duration.
					int position = intent.getIntExtra("com.belvito.ostcintasucimp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.belvito.ostcintasucimp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Once the service has stopped, a non-empty update
				// blanks the title instead of showing it, matching the Stopped handling.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
				return;
			}

			// Only ERROR changes the screen here: its message, when present, replaces the title.
			if (!"com.belvito.ostcintasucimp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belvito.ostcintasucimp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.belvito.ostcintasucimp3.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Brings the cache states of the playlist items in line with the files on disk and the player state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute. doInBackground reads the playlist, service and cache
		 * service through it.
		 */
		Audio446419 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// For every item with a loaded cache entry: a saved entry whose file is missing, or
			// whose cache is disabled, is marked unsaved. An unsaved DOWNLOADED entry becomes
			// saved if its file is valid, or goes back to NONE otherwise. Returns whether any
			// entry changed.
			Playlist current = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;

			if (current != null && activity.cacheService != null) {
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (player != null) {
					boolean isServicePlaylist = current.isSameAs(player.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item. isPlayingItem is
					// also combined with isServicePlaylist before any status is written.
					AudioItem playingItem = isServicePlaylist ? player.getCurrentItem() : AudioItem.empty();
					int size = current.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = current.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						boolean isPlayingItem = audioItem.isSameAs(playingItem);

						if (activity.cacheService.isLoaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.saved) {
								if (!(storageReady && activity.isCachedFileValid(cacheItem.fileName))) {
									activity.cacheService.setSaved(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && activity.isCachedFileValid(cacheItem.fileName)) {
									activity.cacheService.setSaved(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// With auto-download on, QUEUED downloadable non-stream items start
							// downloading. A PLAYING or STREAMING entry that is not the service's
							// current item is marked STOPPED.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.download(audioItem.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isPlayingItem)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing, and
						// PAUSED while paused. In any other player state its status is left as it
						// is.
						if (isServicePlaylist && isPlayingItem) {
							CacheItem.CacheState newStatus;

							if (player.isPlaying()) {
								if (player.isStreaming()) {
									newStatus = CacheItem.CacheState.STREAMING;
								} else {
									newStatus = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!player.isPaused()) {
									continue;
								}
								newStatus = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setStatus(uri, newStatus);
							changed = true;
						}
					}
				} else {
					// Without a connected service, only the saved and downloaded checks run;
					// playing states are not touched.
					int size = current.size();

					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = current.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;

						if (activity.cacheService.isLoaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.saved) {
								if (storageReady && activity.isCachedFileValid(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setSaved(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (storageReady && activity.isCachedFileValid(cacheItem.fileName)) {
									activity.cacheService.setSaved(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// The list is redrawn only if something changed and the task was not cancelled. onStop
			// cancels it before the activity's views go away.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
