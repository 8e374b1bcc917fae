/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * by a local broadcast and storing a status in shared preferences. onHandleIntent dispatches on
 * the intent action and runs one job at a time. A cancel intent is handled in onStartCommand on
 * the main thread; it sets volatile flags and cancels the current loader or expander, and the
 * worker checks these after each step. A successfully loaded or expanded playlist becomes the
 * static current playlist, shared through static accessors, and AudioService is told about it.
 * Other components read the stored status through the static status helpers.
 */
package com.renverix.arijit.singh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574426_PlaylistManager
	extends IntentService {

	/**
	 * Every action and broadcast string starts with the prefix, so senders and receivers must use
	 * these exact strings.
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.renverix.arijit.singh.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS = "com.renverix.arijit.singh.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.renverix.arijit.singh.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renverix.arijit.singh.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renverix.arijit.singh.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renverix.arijit.singh.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renverix.arijit.singh.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.renverix.arijit.singh.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.renverix.arijit.singh.PlaylistManager.extra.STATUS";
	private static final int DEFAULT_MAX_AGE_MINUTES = 24 * 60;

	/**
	 * Static, so it outlives each service instance within the process; only setCurrentPlaylist
	 * writes it, called from the two broadcast methods.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread, in onStartCommand and onDestroy, and the worker thread
	 * both read these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only the cancel action sets this, and nothing clears it for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;

	public Audio574426_PlaylistManager() {
		super("Audio574426_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.renverix.arijit.singh.Audio574426.PlaylistManager.";
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio574426_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, because savePlaylist puts its own save loader in
		// this same field.
		if ((status != PlaylistStatus.SAVING) && 
				(loader != null) && 
				((loader.loadState == Playlist.PlaylistLoader.LoadState.QUEUED) || 
				(loader.loadState == Playlist.PlaylistLoader.LoadState.RUNNING))) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && 
				((expander.state == Playlist.PlaylistExpander.ExpandState.QUEUED) || 
				(expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is acted on here because IntentService queues intents for onHandleIntent one
			// after another, so a queued cancel would only run after the current job ends; it is
			// still passed to super and later ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1440 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic
				// before widening to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MINUTES * 60 * 1000);
				Playlist pl = null;

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load, so even a playlist that did load is
					// reported as CANCELLED_LOADING through an error broadcast.
					if (cancelRequested || 
							((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						broadcastPlaylistLoaded(filename, pl);
					} else {
						// The status extra tells receivers why no playlist came back: STALE,
						// NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
						Intent note = new Intent();
						note.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						note.addCategory(Intent.CATEGORY_DEFAULT);
						note.putExtra(EXTRA_STATUS, status.name());
						note.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(note);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = Audio574426_PlaylistManager.currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// All four resource ids must be supplied; a missing one reads as 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int desResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// With a null filename this test is true, so a requested save goes ahead and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					String currentId = (pl != null) ? pl.id : null;
					Playlist expanded = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so that a cancel from onStartCommand or
							// onDestroy reaches the expander while expand runs.
							expander = new Playlist.PlaylistExpander(pl.id, pl.ownerKey);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(desResId);
								String[] types = res.getStringArray(typesResId);
								expander.title = pl.title;
								expander.type = pl.type;
								expander.description = pl.description;
								expander.key = pl.key;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Checked after expanding, so a cancel during expand wins over a result that
					// was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (!cancelRequested) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService, the broadcast and the current playlist all get the
							// expanded one.
							AudioService.onPlaylistExpanded(expanded);
							broadcastPlaylistExpanded(expanded);
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentId);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again and saves the current playlist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio574426_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return Audio574426_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		Audio574426_PlaylistManager.currentPlaylist = pl;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or its file is missing or
	 * unreadable; status records which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || (loader.loadState == Playlist.PlaylistLoader.LoadState.FAILED)) {
					if (loader.loadState == Playlist.PlaylistLoader.LoadState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}
				// Age is measured from the time before the load. A timestamp later than now gives
				// a negative age and counts as stale. Example: maxAge 86,400,000 and a timestamp
				// 25 hours old give 90,000,000, so STALE.
				long age = timeNow - loader.timestamp;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					pl = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before it becomes current, which happens in
					// broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;

		if (pl != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field with one that wraps the playlist; onDestroy
				// leaves it alone while status is SAVING.
				loader = new Playlist.PlaylistLoader(pl);
				if (loader == null) {
					return;
				}

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null playlist, an empty or null filename, or an IOException all end as ERROR_SAVING
		// with an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) return;

		Intent note = new Intent();
		note.setAction(BROADCAST_PLAYLIST_LOADED);
		note.addCategory(Intent.CATEGORY_DEFAULT);
		// A loaded playlist becomes current only here, just before receivers are told.
		setCurrentPlaylist(playlist);
		note.putExtra(EXTRA_FILENAME, filename);
		note.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(note);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) return;

		Intent note = new Intent();
		note.setAction(BROADCAST_PLAYLIST_EXPANDED);
		note.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		note.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(note);
	}

	private void broadcastSaved(String filename) {
		Intent note = new Intent();
		note.setAction(BROADCAST_PLAYLIST_SAVED);
		note.addCategory(Intent.CATEGORY_DEFAULT);
		note.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(note);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent note = new Intent();
		note.setAction(BROADCAST_PLAYLIST_ERROR);
		note.addCategory(Intent.CATEGORY_DEFAULT);
		note.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			note.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			note.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(note);
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, and it must
		// match the name used in saveStatus.
		String prefsName = getActionPrefix().substring(
				0,
				getActionPrefix().length() - 1);
		SharedPreferences prefs = cw.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status is kept in memory for the broadcasts and in preferences for readStatus callers.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		String prefsName = getActionPrefix().substring(
				0,
				getActionPrefix().length() - 1);
		SharedPreferences prefs = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}
}
