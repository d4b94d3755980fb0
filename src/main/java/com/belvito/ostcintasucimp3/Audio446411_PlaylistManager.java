/*
 * State is shared across intents: the static current playlist is set by a successful LOAD or
 * EXPAND and read by EXPAND and SAVE. EXPAND and SAVE therefore need an earlier LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, through the
 * volatile fields, while the worker may still be busy. Status is persisted, so other components
 * can query it with readStatus without binding. Successful loads and expansions are also reported
 * straight to AudioService.
 */
package com.belvito.ostcintasucimp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread.
 * Progress goes to SharedPreferences for readStatus, and results go out as local broadcasts.
 */
public class Audio446411_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status, used for the STATUS extra in broadcasts and checked by
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset in this instance. Later intents handled by the same instance
	 * still see it: LOAD then reports CANCELLED_LOADING and EXPAND reports CANCELLED_EXPANDING.
	 */
	private volatile boolean					cancelled;
	/**
	 * Helpers for the running job, kept in fields so onStartCommand and onDestroy can cancel them
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private LocalBroadcastManager				broadcastManager;
	/**
	 * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist
	 * expose it to other classes.
	 */
	private static Playlist						currentPlaylist;

	public Audio446411_PlaylistManager() {
		super("Audio446411_PlaylistManager");
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix; onHandleIntent compares against
	 * the same full strings written out.
	 */
	public static String getActionPrefix() {
		return "com.belvito.ostcintasucimp3.Audio446411.PlaylistManager" + '.';
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio446411_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio446411_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio446411_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored string is an enum name and is
	 * parsed back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = context.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio446411_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist mCurrentPlaylist) {
		Audio446411_PlaylistManager.currentPlaylist = mCurrentPlaylist;
	}

	/**
	 * Updates both the field, for broadcasts, and the preferences, for readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor	e;

		this.status = status;
		prefs = this.getSharedPreferences("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit is synchronous, so readStatus sees the new value as soon as this
				// returns. Blocking is acceptable on the worker thread.
				e.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra tells receivers which stage failed, for example CANCELLED_LOADING or
	 * ERROR_SAVING. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		
		intent = new Intent();
		intent.setAction(Audio446411_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone while the status is SAVING. Any other running or
		// pending loader, and any running or pending expander, is marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only checks ages when
	 * maxAge is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		
		intent = new Intent(Audio446411_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio446411_PlaylistManager.class);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
	 * error. A failure or cancel without an exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now;
				long age;

				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					age = now - this.loader.timestamp;
					// Example: maxAge 86,400,000 (one day) and a timestamp two days old give age
					// 172,800,000, so the result is STALE and null. A timestamp in the future
					// makes age negative and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before the PLAYLIST_LOADED broadcast
					// is sent.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			this.setStatus(status);
		}
		return playlist;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING. Otherwise this.loader is replaced by a
	 * saving loader, which is why onDestroy spares it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent intent;
				intent = new Intent();
				intent.setAction(Audio446411_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action;

			action = intent.getAction();
			if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.LOAD".equals(action)) {
				String filename;
				Playlist playlist;
				
				this.setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age defaults to 1000*60*60*24 = 86,400,000 ms, one
				// day.
				long maxAge = intent.getLongExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, maxAge);
				// Any cancel flag overrides the result, even when a playlist was loaded;
				// currentPlaylist is then not replaced.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent;
						
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio446411_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers of PLAYLIST_LOADED can read it
						// with getCurrentPlaylist.
						Audio446411_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else {
					Intent broadcastIntent;
					
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio446411_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
					// see LOADING when the loader failed without an exception.
					broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
			else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist currentPlaylist;
				Playlist playlist = null;
				
				this.setStatus(PlaylistStatus.EXPANDING);
				currentPlaylist = Audio446411_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				{
					String playlistId = currentPlaylist.id;
					int filesResId;
					int titlesResId;
					int mDescriptionsResId;
					int mAudioTrackTypesResId;
					String filename;
					boolean saveAfterExpanding;
					
					// Four string-array resource ids are read in order, files, titles,
					// descriptions, track types, and passed to addTracks in that order.
					filesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					mDescriptionsResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					mAudioTrackTypesResId = intent.getIntExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save. A null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res;

						res = this.getResources();
						if (res != null) {
							// Stored in the field before the long addTracks and build steps, so a
							// CANCEL arriving meanwhile can reach it.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								String [] files;
								String [] titles;
								String [] descriptions;
								String [] trackTypes;
								
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(mDescriptionsResId);
								trackTypes = res.getStringArray(mAudioTrackTypesResId);
								this.expander.title = currentPlaylist.title;
								this.expander.author = currentPlaylist.author;
								this.expander.description = currentPlaylist.description;
								this.expander.category = currentPlaylist.category;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel during expansion overrides a built
					// playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion; the static
						// field is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent;
							
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio446411_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio446411_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status ends as
						// SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
				}
			}
			else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.SAVE".equals(action)) {
				String filename;
				Playlist currentPlaylist;
				
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				this.setStatus(PlaylistStatus.SAVING);
				currentPlaylist = Audio446411_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra("com.belvito.ostcintasucimp3.PlaylistManager.extra.FILENAME");
				this.savePlaylist(currentPlaylist, filename);
			}
			else if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * queueing behind the running job. The intent is still queued by super, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action;
	
			action = intent.getAction();
			if ("com.belvito.ostcintasucimp3.Audio446411.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// Cancel any loading in progress
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
