/*
 * Drives a playlist screen for audio tracks: it shows the track list, a seek bar with play, pause,
 * previous, next, shuffle and repeat controls, and per-track context menus, while actual playback
 * happens in a bound AudioService. The playlist is either built at once from string-array
 * resources or loaded and expanded by Audio574426_PlaylistManager, which replies through local
 * broadcasts. When that list reaches the activity, it is reconciled with whatever list the service
 * already holds. A second bound service, AudioCacheService, tracks downloaded copies, and a
 * background CacheSyncTask brings their flags in line with the files on storage. Setting a track
 * as a ringtone, notification or alarm sound passes through a chain of settings and storage
 * permission requests. Showing track info uses a progress dialog while a lookup task runs, then a
 * details dialog.
 */
package com.renverix.arijit.singh;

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
import android.content.res.Resources;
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
import android.support.v7.app.ActionBar;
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
import java.util.ArrayList;
import java.util.Objects;

/**
 * Serves as the click listener for its own control buttons, and as the item-click and context-menu
 * callback for the PlaylistAdapter it creates in setupAdapter.
 */
public class Audio574426 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Stays at -1 until onCreate finds this class in the activity_000_classes array. It is passed
     * to ActivityTitles.get to build the fallback share text.
     */
    int activityIndex = -1;
    private int accentColor;

    /**
     * Holds the sound choice that is waiting on a permission: 1 for ringtone, 2 for notification,
     * 3 for alarm. It doubles as the permission request code, and pendingItemIndex holds the track
     * index. Both are -1 when nothing is pending, and every dialog or permission outcome resets
     * them.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast created on first use by showToast. Reusing it means a new message replaces
     * the one on screen rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * These starting values stay in place until applyThemeColors assigns tints from the argument
     * or the toolbar theme. The accent tint colours the main controls and the active shuffle or
     * repeat icon; the secondary tint colours an inactive shuffle or repeat icon.
     */
    private int accentColorTint = -536870913, secondaryColorTint = -536870913;

    /**
     * The last text passed to setTrackTitle, even when the title view was not found. It is saved
     * in the instance state, and several paths compare it with the no_track string to decide
     * whether the title may be overwritten or blanked.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Assigned on connection and set to null only in onDestroy. After onStop unbinds, the
     * reference remains until then.
     */
    private AudioService audioService;
    /**
     * These flags decide which context-menu entries are offered and whether their selection is
     * acted on. They are private and never reassigned in this class, so every entry stays enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Static, so the ad check in hasAds is resolved once and the result is shared by every
     * instance of this activity in the process.
     */
    private static AndromoActivity.CachedBoolean sharedState = new AndromoActivity.CachedBoolean();

    /**
     * These mirror serviceBound and bindRequested for the AudioCacheService connection and are
     * handled the same way in onStart and onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private AudioCacheService audioCacheService;

    private static boolean ready = true;

    /**
     * Started from the cache connection callback, because it needs audioCacheService. onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily by the setters and by updatePlaybackUi. onStop sets seekBar and
     * trackTitleView to null so they are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The visibility the blink task gives the current-time view on its next run. Each run applies
     * it and then flips it, so the time alternates between shown and hidden.
     */
    private boolean statusVisibleToggle = false;
    /**
     * Created during construction on the thread that builds the activity. Work posted to it
     * therefore runs on that thread, which is where the dialog code expects to run.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of setupAdapter or the service connection sees both a playlist and a service first
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 be played once both a playlist and the service exist. onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu's refresh entry, kept only while needRefresh is true.
     * refreshInProgress records that a spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can show it later; it is also saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set when the playlist
     * comes from the expandable path.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. It is saved in the
     * instance state so the dialog's contents and scroll position can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the manager's load and expand path instead of fixed
     * resources. When true, onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * The list the activity displays. After the service connects, or a load is synced, it may be
     * the very same object the service plays from, so changing it can change the service's list
     * too.
     */
    private Playlist playlist;
    private CacheController pendingCacheTask;

    /**
     * The inflated body of the track-info dialog. The trackInfo strings below are what
     * onPrepareDialog writes into it; they are filled by fillTrackInfo and saved in the instance
     * state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when Track info is chosen from the context
     * menu and cleared when a result arrives, the lookup fails, the progress dialog is cancelled
     * or the activity is destroyed. While it is non-null, a recreated activity treats a lookup as
     * pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared with the next live stream's uri in isDifferentBadHtml. When the two match,
     * onPrepareDialog shows empty info instead of starting a new lookup. Saved in the instance
     * state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Puts a progress view on the refresh menu item. If the menu item does not exist yet, the flag
     * stays true so that onCreateOptionsMenu calls this again once it does; once the spinner is
     * shown, the flag is cleared.
     */
    private void startRefreshing() {
        refreshInProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }

    /**
     * Removes the spinner and clears any deferred request. Called when expansion finishes or
     * fails, and from onStop.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Receives the AudioService binding. On connect it refreshes the controls and then reconciles
     * the service's playlist with the activity's, before running any pending auto-play so that the
     * play request targets the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
                {
            // The binder is expected to be a ServiceBinder; the service instance is read through
            // its service reference.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this list makes the current time blink, just as a Paused broadcast
            // does.
            if ( (null != Audio574426.this.audioService)
              && (Audio574426.this.isPlayingThisPlaylist())
              && (Audio574426.this.audioService.getState() == AudioService.State.Paused) ) {
                Audio574426.this.startBlinking();
            }

            // The sync needs both a list and a service. If the activity has no playlist yet, the
            // PlaylistManagerReceiver does the equivalent once the list arrives.
            if ( (null != Audio574426.this.playlist) && (null != Audio574426.this.audioService) ) {
                Playlist list = Audio574426.this.audioService.getPlaylist();
                if ( (null != list) && (0 != list.size()) ) {
                    // When the service already plays a list that isSameAs this one, the activity
                    // adopts the service's object so both share the same current index and state.
                    // A non-empty service list that is a different list is left untouched, and the
                    // activity keeps its own.
                    if (Audio574426.this.playlist.isSameAs(list)) {
                        Audio574426.this.playlist = list;
                        // Start position and resume flag are reset before the list is handed over,
                        // in the same way playTrackAt and the list-loaded handlers do.
                        Audio574426.this.audioService.startPosition = 0;
                        Audio574426.this.audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio574426.this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it is given the activity's list.
                    Audio574426.this.audioService.setPlaylist(Audio574426.this.playlist);
                    Audio574426.this.audioService.startPosition = 0;
                    Audio574426.this.audioService.setResumePlayback(false);
                }

                // An explicit track from the intent wins over the generic "play from the start"
                // request. Both flags are cleared here so setupAdapter does not start playback a
                // second time.
                if (Audio574426.this.autoPlayTrack >= 0) {
                    Audio574426.this.playTrackAt(Audio574426.this.autoPlayTrack);
                    Audio574426.this.autoPlayTrack = -1;
                    Audio574426.this.autoPlayPending = false;
                } else if (Audio574426.this.autoPlayPending) {
                    Audio574426.this.playTrackAt(0);
                    Audio574426.this.autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are redrawn at this point because getShuffleMode and
            // getRepeatMode can now fall back on the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference remains until onDestroy, and
            // onStop still unbinds because bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. It moves the service onto the shared cache file,
     * merges this activity's own cache file into it, and then starts CacheSyncTask, which needs
     * the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
                {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // Switch the service over to the shared cache file, saving the one it had open.
            AudioCacheService cacheService = audioCacheService;
            // There are three cases: an open cache under a different non-empty name is saved and
            // closed first; an open cache with no name is selected with true; and when the service
            // has no cache object at all, the shared file is selected with false. If
            // "audio_cache.dat" is already current, nothing happens.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if ( (cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0) ) {
                            cacheService.selectCache("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            AudioCacheService mergeService = audioCacheService;
            // The merge is skipped when the service has marked the activity's file as not found,
            // or when that file is itself the open cache. AudioCacheLoader is started through the
            // cache service's context, with MERGE_AND_DELETE set.
            if ( ("Audio574426_cache.dat".length() > 0)
              && (!AudioCacheService.isMarkedNotFound(mergeService, "Audio574426_cache.dat"))
              && (!"Audio574426_cache.dat".equals(mergeService.currentFileName)) ) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.renverix.arijit.singh.extra.FILENAME", "Audio574426_cache.dat");
                intent.putExtra("com.renverix.arijit.singh.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            // A new task is created on every connection. onStop cancels the previous one before a
            // later connection can happen.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio574426.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping pendingCacheTask here means no cache work stays tied to a service that is
            // gone.
            cacheServiceBound = false;
            Audio574426.this.pendingCacheTask = null;
        }
    };

    /**
     * Each time the ViewHider runs this task, it shows or hides the current-time view according to
     * statusVisibleToggle and then flips the toggle, which makes the paused time blink.
     * startBlinking schedules it, and showStatusText stops it and forces the view visible.
     */
    private ViewHider viewHider = new ViewHider(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                                statusVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                statusVisibleToggle = !statusVisibleToggle;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then posts itself again 1000 ms
     * later for as long as the service reports it is playing. Once playback stops, the chain ends
     * by itself. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 is the service's "no position" value. It is still passed to the seek bar,
                    // while the label shows a fixed "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // The chain is posted on the seek bar, so it depends on the seek bar staying
                    // non-null. Progress is not polled while paused.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the bottom controls into line with the service. Controls are enabled only when the
     * service plays this activity's list; otherwise everything resets to zero and the no_track
     * title, and the list is redrawn so that no row looks active.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call. onStop drops the reference and the layout may be new
        // after a restart.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ( (audioService != null) && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // has not been cached, no title was set, or the title is the no_track text.
                    // playTrackAt clears trackTitleView for exactly this reason, so that a newly
                    // started track brings its own title.
                    if ( (null == trackTitleView)
                      || (null == this.statusText)
                      || (this.statusText.equals(getString(R.string.no_track))) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position and duration both use -1 for "unknown", which shows as "0:00". For
                    // example, a position of 61000 is formatted by TimeFormatter; -1 leaves the
                    // bar at 0.
                    int seekPosition = audioService.getPosition();
                    String positionString = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionString);
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationString);
                    // Starts the once-per-second progressUpdater chain when playback is already
                    // running at the time the screen is refreshed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only changes made by the user's drag are
                // acted on, so the setProgress calls made by the updater do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Seeking requires the service to play this list. The time label follows
                        // the drag whenever a service exists, even if the seek was not sent.
                        if (fromUser) {
                            if ( (null != Audio574426.this.audioService)
                              && (isPlayingThisPlaylist()) ) {
                                Audio574426.this.audioService.seekTo(progress);
                            }
                            if (null != Audio574426.this.audioService) {
                                Audio574426.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // updatePlayPauseButtons checks again that the list is this one, so the pause
                // button appears only for this playlist's playback.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This reset path runs when there is no service or the service plays a different
                // list. showStatusText also stops any blinking left over from a paused state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks Audio574426_PlaylistManager to write the list to "Audio574426_playlist.json". The
     * intent carries only the file name; the Playlist object itself is handed over through the
     * static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renverix.arijit.singh.Audio574426.PlaylistManager.action.SAVE", null, this, Audio574426_PlaylistManager.class);
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.FILENAME", "Audio574426_playlist.json");
        Audio574426_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the current time visible. It is a no-op when the time view has
     * not been looked up yet.
     */
    private void showStatusText() {
        if ((viewHider != null) && (currentTimeView != null)) {
            viewHider.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time while playback is paused.
    private void startBlinking() {
        // Scheduling through the hider's own handler and task, guarded by its running flag, keeps
        // a second pause event from starting a second blink chain.
        if (viewHider != null) {
            ViewHider hider = viewHider;
            if (!hider.running) {
                hider.handler.postDelayed(hider.task, hider.delayMillis);
                hider.running = true;
            }
        }
    }

    /**
     * Both modes are resolved through getShuffleMode and getRepeatMode, so the saved preferences
     * take priority over the list's or the service's modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Used when playback stops. The seek bar is found if it is not yet cached; the total time
     * label is left as it is.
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
     * False when the cache service is not bound or the name is null or empty. Otherwise the name
     * is turned into a path by the cache service and checked on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null)
            && (fileName != null)
            && (fileName.length() > 0)
            && (new File(audioCacheService.getCacheFilePath(fileName)).exists());
    }

    /**
     * Builds the share text for one track. The title comes first, then any of ensemble, composer
     * and conductor in parentheses, separated by commas; the uri is appended when the item allows
     * sharing it, and the result is wrapped in the listening_to string. With no title, only the
     * uri is used.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningTo = "";
        if (null != item) {
            if ( (null != item.title)
              && (item.title.length() > 0) ) {
                listeningTo = item.title;
                String ensemble = item.ensemble;
                String composer = item.composer;
                String conductor = item.conductor;
                boolean hasEnsemble = (null != ensemble) && (ensemble.length() > 0);
                boolean hasComposer = (null != composer) && (composer.length() > 0);
                boolean hasConductor = (null != conductor) && (conductor.length() > 0);
                // For example, title "T", ensemble "E" and conductor "C" with no composer give "T
                // (E, C)". If shareUri() is true and the uri is "u", this becomes "T (E, C) u".
                if (hasEnsemble || hasComposer || hasConductor) {
                    listeningTo += " (";
                    if (hasEnsemble) {
                        listeningTo += ensemble;
                        if (hasComposer) {
                            listeningTo += ", " + composer;
                        }
                        if (hasConductor) {
                            listeningTo += ", " + conductor;
                        }
                    } else if (hasComposer) {
                        listeningTo += composer;
                        if (hasConductor) {
                            listeningTo += ", " + conductor;
                        }
                    } else if (hasConductor) {
                        listeningTo += conductor;
                    }
                    listeningTo += ")";
                }
                // Only titled items reach this point, so listeningTo is non-empty and always gets
                // the space before the uri.
                if (item.shareUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // An item without a title and without a uri leaves listeningTo empty, so the
                // result is the listening_to format filled with an empty string.
                if ( (null != item.uri) && (item.uri.length() > 0 ) ) {
                    listeningTo = item.uri;
                }
            }
        }
        // The format string is always applied, so callers receive non-empty text unless
        // listening_to itself can come out empty.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Asks the playlist manager to load the saved JSON list. The max age is passed on unchanged;
     * onCreate and onRestart use 86,400,000 ms, which is one day. The reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renverix.arijit.singh.Audio574426.PlaylistManager.action.LOAD", null, Audio574426.this, Audio574426_PlaylistManager.class);
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.FILENAME", "Audio574426_playlist.json");
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public final String[] getActivityClassNames() {
        // The same array is scanned in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio574426_activity_title);
    }

    /**
     * The result is cached in the static sharedState. The first operand compares two equal
     * literals and is always false, so the value comes down to whether AdSupport.find returns a
     * non-null object for this activity.
     */
    @Override
    protected final boolean hasAds() {
        AndromoActivity.CachedBoolean state = Audio574426.sharedState;
        if (!state.resolved) {
            state.value = (!"none".equals("none")) ||
                    (null != AdSupport.find(Audio574426.this));
            state.resolved = true;
        }
        return state.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class reload runs first; after it, the content-area ads are shown again in
     * contentAdLayout.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ContentAds.show(this, layout);
    }

    /**
     * A background colour of -1 keeps the current accent colour and leaves the controls bar as it
     * is. The tint is handled separately by applyThemeColors, where -1 means "derive from the
     * theme".
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int toolbarColorTint) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(toolbarColorTint);
    }

    /**
     * Resolves the tint for the control bar and applies it to every control. A tint of -1 is
     * replaced by the toolbar theme's primary text colour; if the toolbar_theme attribute does not
     * resolve, accentColorTint keeps its previous value. The secondary tint is derived from the
     * theme's secondary text colour relative to the accent tint.
     */
    private void applyThemeColors(int colorTint) {
        if (colorTint == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.accentColorTint = colorTint;
            }
        } else {
            this.accentColorTint = colorTint;
        }
        // The secondary tint starts out equal to the accent tint, so without a toolbar theme the
        // inactive icons look the same as the active ones.
        secondaryColorTint = this.accentColorTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColorTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.accentColorTint);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.accentColorTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.accentColorTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColorTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColorTint);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.accentColorTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.accentColorTint, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the secondary tint here. updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent tint when a mode is on.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColorTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColorTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColorTint);
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     * Anything else starts playback of that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Audio574426.getEventName();
        getString(R.string.Audio574426_activity_title);
    }

    /**
     * The menu item id carries the track index and the group id carries the action;
     * onContextItemSelected decodes both. The options appear only for a valid index, and Track
     * info only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ( (null != playlist) && (playlist.isValidIndex(trackIndex)) ) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is Track info; groups 1, 2, 3 and 4 below are ringtone, notification
                // sound, alarm sound and share.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only on a device with a phone radio, since setAsSound refuses
            // that type otherwise.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context actions by group id, using the item id as the track index. Groups 1 to 3
     * set a sound, 4 shares, 6 shows track info, and 11 to 19 manage downloads and playback of
     * that track. Unknown groups and items with id -1 go to the base class. Handled groups return
     * true even when their preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 means the item carries no track index, so the base activity handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info first shows progress dialog 3; onPrepareDialog then starts the lookup for
        // pendingTrackInfoItem.
        if (groupId == 6) {
            // track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // If system settings can already be written, the flow goes straight to the
                    // storage permission step. Otherwise the user is first sent to the
                    // write-settings screen, and onActivityResult resumes from there with the
                    // saved pending values.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Only the selected track is shared. If its text came out empty, the activity
                // title fills the listening_to format instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = buildListeningToText(audioItem);
                            if (listeningTo.length() == 0) {
                                String activityTitle = ActivityTitles.get(this, this.activityIndex);
                                listeningTo = getString(R.string.listening_to, activityTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                break;
            // Download and play: it builds a PendingIntent that plays this track index on the
            // internal player, carrying the playlist id, the manager's action prefix and a nested
            // PendingIntent that reloads the saved list file. The cache service fires it when the
            // download completes. Live streams and items that cannot be cached are skipped.
            case 11:
                // download the track and play it when done
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ( (audioItem != null)
                      && (audioItem.isCacheable())
                      && (!audioItem.type.isLiveStream()) ) {
                        // Two separate RequestCodes.next() values keep the play PendingIntent and
                        // the load PendingIntent from matching each other, because PendingIntents
                        // with the same request code and equal intents are treated as the same
                        // one.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renverix.arijit.singh.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renverix.arijit.singh.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renverix.arijit.singh.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.renverix.arijit.singh.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.renverix.arijit.singh.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574426_PlaylistManager.getActionPrefix());
                        if ( (title != null) && (!title.isEmpty()) ) {
                            playIntent.putExtra("com.renverix.arijit.singh.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio574426_PlaylistManager.createLoadIntent(this, "Audio574426_playlist.json");
                        playIntent.putExtra("com.renverix.arijit.singh.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // When the cache service is bound, the download is handed to it directly
                        // with the play intent. Otherwise a DOWNLOAD intent with AUTOPLAY set
                        // starts the service, which then receives the same PendingIntent.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, service);
                            } else {
                                Intent serviceIntent = new Intent("com.renverix.arijit.singh.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.renverix.arijit.singh.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.renverix.arijit.singh.extra.AUTOPLAY_INTENT", service);
                                startService(serviceIntent);
                            }
                            Audio574426.getEventName();
                            getString(R.string.Audio574426_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the track
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if ( (audioItem != null)
                      && (audioItem.isCacheable())
                      && (!audioItem.type.isLiveStream()) ) {
                        // A plain download: AUTOPLAY is false, so nothing plays afterwards. The
                        // unbound path starts the cache service with an intent; the bound path
                        // calls it directly.
                        if (null == audioCacheService) {
                            Intent serviceIntent = new Intent(
                                    "com.renverix.arijit.singh.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.renverix.arijit.singh.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel a queued or running download
                if ( (this.playlist != null) && (audioCacheService != null) ) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        // A cancel is sent only for a queued or running download. The intent is
                        // addressed to FileDownloader and carries the uri, the current time and
                        // the name of the cache file the item belongs to.
                        if ( (service.cache != null) && (uri != null) && (uri.length() > 0) ) {
                            CacheItem.Status status = service.cache.getStatus(uri);
                            if ( (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) ) {
                                Intent cancelIntent = new Intent("com.renverix.arijit.singh.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.renverix.arijit.singh.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.renverix.arijit.singh.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups 14 and 15 simply play the chosen track.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                Audio574426.getEventName();
                getString(R.string.Audio574426_activity_title);
                break;
            case 16:
                // pause
                if ( (audioService != null)
                  && (null != playlist)
                  && (playlist.isSameAs(audioService.getPlaylist()))
                  && (playlist.isCurrentIndex(trackIndex)) ) {
                    // Pause, and stop below, act only when the service plays this list and the
                    // chosen track is the list's current one; any other row does nothing. Start
                    // position and resume flag are reset before the service action is sent.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(
                            audioService.getPauseAction(),
                            null, Audio574426.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                if ( (audioService != null)
                  && (null != playlist)
                  && (playlist.isSameAs(audioService.getPlaylist()))
                  && (playlist.isCurrentIndex(trackIndex)) ) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, Audio574426.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // rewind the track
                if ( (audioService != null) && (null != playlist) ) {
                    boolean changed = false;
                    if ( (playlist.isSameAs(audioService.getPlaylist()))
                      && (playlist.isCurrentIndex(trackIndex)) ) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (null == audioCacheService) {
                            Intent serviceIntent = new Intent(
                                    "com.renverix.arijit.singh.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Marks the track as current and, when the adapter has an item at that index and a service
     * reference exists, hands the service this list and sends its play action with the index.
     * Without a service, only the current index moves.
     */
    private void playTrackAt(int trackIndex) {
        if (null != playlist) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ( (null != item)
          && (null != this.audioService) ) {
            this.audioService.setPlaylist(this.playlist);
            audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renverix.arijit.singh.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the title view lets updatePlaybackUi replace the old title with the new
            // track's now-playing text.
            trackTitleView = null;
            // A service object left from an earlier connection may be unbound; binding again with
            // the play intent reconnects, and the connection callback refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the pending sound choice and then checks the storage write permission. When it is
     * granted, the sound is set at once and the pending values are cleared. Otherwise the
     * permission is requested with requestId as the code, so onRequestPermissionsResult can finish
     * the job; a rationale dialog comes first when the platform asks for one.
     */
    private void requestStoragePermission(int requestId, int itemIndex) {
        pendingRingtoneType = requestId;
        pendingItemIndex = itemIndex;
        int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (result != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the message is shown first. OK requests the permission,
            // while Cancel, any other button and dismissal all clear the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                                // The request code comes from the field, which still holds
                                // requestId because it was set on entry.
                                ActivityCompat.requestPermissions(Audio574426.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                String[] permissions = { "android.permission.WRITE_EXTERNAL_STORAGE" };
                ActivityCompat.requestPermissions(this, permissions, requestId);
            }
        } else {
            // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
            // Any other code sets nothing but still clears the pending values.
            switch (requestId) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * permission with request code 50. The pending choice stays stored for onActivityResult;
     * Cancel and dismissal clear it.
     */
    private void requestSettingsPermission(int requestId, int itemIndex) {
        pendingRingtoneType = requestId;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renverix.arijit.singh"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant passed to
     * onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid and has an item, that the item is not a live stream, and that a ringtone is
     * only set on a device with telephony. It then passes the item, the list folder and the sound
     * type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String statusMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(Audio574426.this, statusMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio574426.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio574426.this, SetRingtoneService.class);
                        intent.putExtra("com.renverix.arijit.singh.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renverix.arijit.singh.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renverix.arijit.singh.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio574426.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio574426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String statusMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Audio574426.this, statusMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the failure toasts. Any other type
     * throws IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays. The seed list handed
     * over through setCurrentPlaylist carries only the id, modes and owner; the tracks come from
     * the four array ids in the intent. SAVE_AFTER_EXPANDING asks for the result to be written to
     * the playlist file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renverix.arijit.singh.Audio574426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio574426/playlist_0";
        expander.expandType = Playlist.ExpandType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The seed list must be set before the service is started, because the intent carries only
        // resource ids.
        Audio574426_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574426_track_files);
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574426_track_titles);
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574426_track_descriptions);
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574426_track_types);
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.FILENAME", "Audio574426_playlist.json");
        intent.putExtra("com.renverix.arijit.singh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position. With a list and a service present, it also performs any pending
     * auto-play, but only when the service is stopped or is paused on a different list, so
     * playback the user already has on this list is not restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if ( (null != playlist) && (null != audioService) ) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // For example, with autoPlayTrack 3 and the service paused on this same list,
                // nothing plays, yet autoPlayTrack is still reset to -1, so the request is dropped
                // rather than retried.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and nothing pending there is nothing to do;
                // autoPlayPending is already false in that case.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveScrollPosition, or to row 0 when
     * nothing is stored. These per-activity preferences are separate from the shared file returned
     * by getPrefs.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's state name and current index when a list
     * exists. When no row is fully visible, RecyclerView reports -1, which is stored as 0. The
     * write is synchronous because commit is used.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the screen in order: action bar, inflation of the control bar, button listeners, the
     * list view, this activity's index, state restored from a recreation and auto-play from the
     * intent. It then obtains a playlist, either by asking the manager to load one or by building
     * one straight from resources. Ads, display rotation and theme tints are handled last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoPending;
        ActionBar supportActionBar = this.getSupportActionBar();
        if ( null != supportActionBar) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio574426_activity_title);
        }

        // The control bar starts out as a ViewStub and is inflated here with the music_controls
        // layout. An inflated id of -1 leaves the inflated view with the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (null == musicControlsView) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Finds this activity's position by comparing its class name with the package name plus
        // each array entry. For example, entry "Audio574426" matches
        // "com.renverix.arijit.singh.Audio574426". Without a match the index stays -1.
        if (this.activityIndex == -1) {
            String className = this.getClass().getName();
            String prefix = getPackageName() + ".";
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0, count = activityNames.length; i < count; ++i) {
                String className2 = prefix + activityNames[i];
                if (className.equals(className2)) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // After a recreation, either an open track-info dialog or an unfinished lookup counts as
        // pending. That is used below to request a fresher playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            this.pendingTrackInfoItem = item;
            if (item != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // The restored refresh flags make onCreateOptionsMenu keep the refresh entry and show
            // its spinner again if expansion was still running.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Only the track index extra is used. The notification flag is read but not acted on.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already busy, this path starts the work. An expandable list is
        // loaded from the saved file and arrives through PLAYLIST_LOADED; a fixed list is built
        // from the four track arrays at once and shown immediately.
        if (!Audio574426_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandPlaylist = Playlist.isExpandable(this);
            this.playlistExpandable = expandPlaylist;
            if (expandPlaylist) {
                this.needRefresh = true;
                long maxAgeMillis = 0;
                // The load's max age is one day (86,400,000 ms) normally, and 0 when track info
                // was showing or being fetched before the recreation.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 86400000;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio574426/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(
                         resources.getStringArray(R.array.Audio574426_track_files),
                         resources.getStringArray(R.array.Audio574426_track_titles),
                         resources.getStringArray(R.array.Audio574426_track_descriptions),
                         resources.getStringArray(R.array.Audio574426_track_types)
                           );
                expander.expandType = Playlist.ExpandType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        } else {
            // A load or expansion is already running, so none is started. A fresh launch only
            // recomputes the flags, and an expansion in progress gets its spinner.
            if (savedInstanceState == null) {
                boolean expandPlaylist = Playlist.isExpandable(this);
                this.needRefresh = expandPlaylist;
                this.playlistExpandable = expandPlaylist;
            }
            if (Audio574426_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }
        // The hardware volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        ContentAds.show(this, contentAdLayout);
        // The rotation is read once at creation from the default display.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 derives the tint from the toolbar theme, because no toolbar colours are known
        // yet at this point.
        this.applyThemeColors(-1);
    }

    /**
     * Code 50 is the return from the write-settings screen. If permission was granted and a choice
     * is still pending, the flow moves on to the storage permission step; otherwise the choice is
     * dropped. All results are still passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if ( (pendingRingtoneType != -1)
                  && (pendingItemIndex != -1) ) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The codes 1 to 3 are the ones requestStoragePermission used. A granted result sets the
     * pending track as the matching sound type; a denied one just ends the flow. The pending
     * values are cleared in every case, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Inflates the list menu, pins the share action with its icon when showShareAction is on, and
     * keeps the refresh entry only when the list can be refreshed. Menu creation may come after
     * expansion has started, which is why a deferred spinner is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's createOptionsMenu with the same inflater, not
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens, so it
     * reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int itemId;
        MenuItem checkedItem;
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu modeMenu = shuffleMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                itemId = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL is shown as on.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                checkedItem = modeMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu modeMenu = repeatMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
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
                checkedItem = modeMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Repeat choices require a playlist, while shuffle choices are
     * applied even without one. Shuffle choices leave handled false, so they are also passed to
     * the base class. Share, refresh, go-to-current and stop are always reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        String statusText;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text is built in order of preference: the service's now-playing text (unless
            // it is the no_track text) plus the current item's uri when sharing it is allowed;
            // otherwise the list's current item through buildListeningToText; otherwise the
            // activity title.
            case R.id.share:
                statusText = "";
                if ( (null != audioService) && (audioService.isPrepared()) ) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ( (null != nowPlayingText)
                      && (nowPlayingText.length() > 0)
                      && ( ! nowPlayingText.equals(Audio574426.this.getString(R.string.no_track)) ) ) {
                        statusText = Audio574426.this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ( (null != item)
                      && (item.shareUri()) ) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += item.uri;
                    }
                } else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    // This branch is used only when the service has nothing prepared and the list
                    // has a current index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    statusText = buildListeningToText(currentItem);
                }
                if (statusText.length() == 0) {
                    String activityTitle = ActivityTitles.get(this, this.activityIndex);
                    statusText = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved before expanding so that setupAdapter can restore it
            // once the rebuilt list arrives.
            case R.id.refresh:
                this.saveScrollPosition();
                this.expandPlaylist();
                Audio574426.getEventName();
                this.getString(R.string.Audio574426_activity_title);
                handled = true;
                break;
            // This entry only shows a "no current track" toast and does not scroll anywhere.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and list state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    /**
     * Only expandable lists are refreshed here. A manager status of EXPANDED triggers a fresh
     * expansion, and SAVED triggers a reload with a one-day max age; other statuses leave the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio574426_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * the dialog is showing and its view exists, so a closed dialog keeps the stored
     * trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ( (showingTrackInfo) && (trackInfoView != null) ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The deferred spinner flag is saved, so a refresh that began before the recreation shows
        // its spinner again on the new menu.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Dialog 2 is the track-info details view and dialog 3 is the indeterminate progress shown
     * while a lookup runs. Both are managed dialogs, so onPrepareDialog fills them each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.track_info_dialog_title);
                alertDialog.setView(trackInfoView);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        showingTrackInfo = false;
                    }
                };
                alertDialog.setPositiveButton(android.R.string.ok, buttonListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                alertDialog.setOnCancelListener(cancelListener);
                dialog = alertDialog.create();
                break;
            case 3:
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, clears the pending item
                // and removes the dialog, so the next request builds a fresh one. With no task
                // running, a cancel does nothing further.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, it fills the view from the trackInfo fields. For dialog 3, it starts the right
     * lookup for pendingTrackInfoItem: stream metadata for live streams, an asset file descriptor
     * for asset tracks, or the uri otherwise. The task callbacks end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // The fields are written only while showingTrackInfo is true. Each section below
                // has a heading, a separator line and a text view that are shown only when the
                // value is non-empty and hidden with GONE otherwise. An empty title falls back to
                // track_has_no_title.
                if ( (this.showingTrackInfo) && (trackInfoView != null) ) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null ) {
                        String title;
                        if ( (trackInfoTitle != null)
                          && (trackInfoTitle.length() > 0) ) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( (this.trackInfoArtist != null)
                      && (this.trackInfoArtist.length() > 0) ) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( (this.trackInfoAlbum != null)
                      && (this.trackInfoAlbum.length() > 0) ) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( (this.trackInfoYear != null)
                      && (this.trackInfoYear.length() > 0) ) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (this.trackInfoShoutcast != null)
                      && (this.trackInfoShoutcast.length() > 0) ) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( (this.trackInfoDescription != null)
                      && (this.trackInfoDescription.length() > 0) ) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description exists,
                            // and the call is posted so it runs after the new text has been laid
                            // out.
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
            case 3:
                // With no pending item, for example after a cancel, the dialog is removed through
                // a post instead of being left showing.
                final AudioItem trackItem = this.pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // For a live stream whose uri equals lastBadHtml, no request is made and
                        // the dialog goes straight to empty info.
                        if (isDifferentBadHtml(trackItem.uri)) {
                            this.pendingTrackInfoItem = trackItem;
                            TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
                                @Override
                                public final void onTrackInfo(TrackInfo trackInfo) {
                                    showTrackInfo(trackItem, trackInfo);
                                }
                            };
                            ShoutcastTrackInfoTask task = new ShoutcastTrackInfoTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                            return;
                        }
                        showTrackInfo(trackItem, TrackInfo.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = trackItem;
                    TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(trackItem, trackInfo);
                        }
                    };
                    // Asset tracks are read through an AssetFileDescriptor. A file that cannot be
                    // opened clears the lookup state and removes the progress dialog through a
                    // post, without showing any details.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = task;
                        try {
                            String name = trackItem.uri;
                            // Asset tracks live under the playlist folder when one is set, for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3". After a
                            // recreation the list may not be loaded yet.
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if ( (playlistFolder != null) && ( ! ("").equals(playlistFolder) ) ) {
                                name = playlistFolder + "/" + name;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every other track is looked up by its uri.
                    UrlTrackInfoTask task = new UrlTrackInfoTask(trackInfoCallback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send the matching service action. Previous and next go to the service
     * only when it plays this list; otherwise they move this list's current index and redraw it.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast
     * for each change.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int viewId = view.getId();
            // Play hands the service this list and the list's current index, or 0 when there is no
            // list, on the internal player type. It does nothing until a service reference exists.
            if (viewId == R.id.play) {
                if ( (null != this.audioService) ) {
                    this.audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra(
                            "com.renverix.arijit.singh.extra.TRACK_INDEX",
                            (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.renverix.arijit.singh.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio574426.getEventName();
                    this.getString(R.string.Audio574426_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if ( (this.audioService != null) ) {
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(),
                            null, Audio574426.this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if ( (this.audioService != null) ) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(),
                            null, Audio574426.this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While another list is playing, the arrows only move which row of this list is
                // current and do not start playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastText;
                switch (repeatMode) {
                    case OFF:
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                        break;
                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                        break;
                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Playback counts as this screen's only when both objects exist and the service's list
     * isSameAs this one. The control updates and the service broadcast handler depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (null != audioService)
            && (null != playlist)
            && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Telephony is assumed when no TelephonyManager is available. Only a phone type of NONE counts
     * as a device without telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Only a fully mounted, writable state counts. CacheSyncTask also accepts read-only media when
     * it checks for cached files.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
    }

    /**
     * Off draws the shuffle icon with the secondary tint; on keeps the current drawable and
     * applies the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColorTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, reshuffling when shuffle is
     * turned on, and then redraws the icon, saves the mode name under "PLAYLIST_MODE" in the
     * shared preferences and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageString) {
        Playlist serviceList = null;
        if (playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list reuses this list's shuffle order when one exists and its size matches
        // the service's item count, so both follow the same order. For example, 10 shuffled
        // entries against 10 service items are copied; against 12 items the service shuffles on
        // its own; an empty service list also takes the copy.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // Reuse this list's shuffle order when it fits the service's list.
                if ( (null == playlist)
                  || (null == this.playlist.shuffleOrder)
                  || ( (null != serviceList.items)
                    && (serviceList.items.size() != 0)
                    && (this.playlist.shuffleOrder.size() != serviceList.items.size()) ) ) {
                } else {
                    serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    needShuffle = false;
                }
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The saved mode is what getShuffleMode returns later, so it outlives both the list and
        // the service.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (messageString != null) {
            if (messageString.length() > 0) {
                showToast(messageString);
            }
        }
    }

    /**
     * The value saved in the shared preferences comes first, defaulting to SEQUENTIAL. The list's
     * mode, then the service's, is used only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Hands the loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without both a service and a new list. When the service has no list, it
        // simply takes the new one.
        if ( (audioService != null) && (newList != null) ) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The index is reconciled only when the activity's list differs from the service's
                // list. If the service's list is a different list from the new one, the method
                // returns without handing anything over.
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean unchanged = true;
                // Field-by-field comparison of the activity's list with the service's list. When
                // they are the same object, or every listed field matches (the current index
                // too), the current index is left alone and only the state is copied over.
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        if ( !Objects.equals(serviceList.kind, current.kind)
                          || !Objects.equals(serviceList.id, current.id)
                          || !Objects.equals(serviceList.label, current.label)
                          || !Objects.equals(serviceList.folder, current.folder)
                          || !Objects.equals(serviceList.shuffleMode, current.shuffleMode)
                          || !Objects.equals(serviceList.source, current.source)
                          || !Objects.equals(serviceList.repeatMode, current.repeatMode)
                          || !Objects.equals(serviceList.version, current.version)
                          || !Objects.equals(serviceList.items, current.items)
                          || !Objects.equals(serviceList.shuffleOrder, current.shuffleOrder)
                          || (serviceList.getCurrentIndex() != current.getCurrentIndex()) ) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first by equals and then by a case-insensitive uri match. For example, a
                    // playing item with uri "a.mp3" found at position 5 makes 5 the new list's
                    // current index.
                    int currentTrack = serviceList.getCurrentIndex();
                    if ( (currentTrack == -1)
                      || (!AudioItem.same(serviceList.getItem(currentTrack), audioService.getCurrentItem())) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if ( (currentItem != null) && (newList.items != null) ) {
                            int trackCount = newList.items.size();
                            for (int i = 0; i < trackCount; i++) {
                                if (currentItem.equals(newList.items.get(i))) {
                                    currentTrack = i;
                                    break;
                                }
                            }
                        }
                        if ( (currentItem != null) && (currentTrack == -1) ) {
                            String currentUrl = currentItem.uri;
                            if ( (newList.items != null) && (currentUrl != null) ) {
                                int trackCount = newList.items.size();
                                for (int i = 0; i < trackCount; i++) {
                                    if (currentUrl.equalsIgnoreCase(newList.items.get(i).uri)) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index unchanged.
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binds to the audio and cache services unless a bind is already pending, registers the three
     * local receivers if they are not yet registered, and refreshes the controls. onStop undoes
     * each step, so these run once per visible period.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio574426.this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The START action and the internal player type travel on the binding intent.
                // BIND_AUTO_CREATE creates the service if it is not running.
                Intent intent = new Intent("com.renverix.arijit.singh.audio.action.START", null, Audio574426.this, AudioService.class);
                intent.putExtra("com.renverix.arijit.singh.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registering the receivers locally means only broadcasts sent through
        // LocalBroadcastManager inside this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renverix.arijit.singh.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renverix.arijit.singh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renverix.arijit.singh.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renverix.arijit.singh.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renverix.arijit.singh.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renverix.arijit.singh.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renverix.arijit.singh.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Until the service connects, this shows the reset, no_track state; the connection
        // callback refreshes it again.
        this.updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds both services (including binds still pending), unregisters the
     * receivers, drops cached views and clears the spinner state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio574426_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still pending, or whose service disconnected, is undone as well.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The view references are dropped so the next onStart and updatePlaybackUi look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshing();
    }

    /**
     * Cancels any running track-info lookup and clears the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * True for a non-null uri that differs from the last recorded one; a null uri gives false.
     */
    private boolean isDifferentBadHtml(String html) {
        return ( (null != html)
              && ( ! html.equals(lastBadHtml) ) );
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with an empty
     * text and then reused.
     */
    private void showToast(String message) {
        if ( (null != message ) && (message.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called from the lookup callbacks. It clears the lookup state at once, then posts the dialog
     * switch to the activity's handler: the progress dialog is removed, the fields are filled, the
     * scroll is reset to the top and dialog 2 is shown with showingTrackInfo set.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio574426.this.removeDialog(3);
                    fillTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * These static helpers let other classes in the package show empty info or clear single pieces
     * of the lookup state on a given activity.
     */
    static void showEmptyTrackInfo(Audio574426 activity, AudioItem item, ResolvedTrack track) {
        activity.showTrackInfo(item, TrackInfo.empty());
    }

    static void resetTrackInfoScroll(Audio574426 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoTask(Audio574426 activity) {
        activity.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Audio574426 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Fills the dialog fields from the item and the lookup result. With a result, the song title
     * is added below the track title after a blank line, and stream figures are formatted: status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always emptied, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem trackItem, TrackInfo trackInfo) {
        String shoutcastText;
        if ( (null != trackInfo) && (trackInfo != TrackInfo.empty()) ) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, track title "T" and song title "S" give "T", a blank line, then "S"; an
            // empty song title leaves just "T".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            int statusId;
            // Any non-zero status is shown as online, and zero as offline.
            if (trackInfo.status != 0) {
                statusId = R.string.metadata_status_online;
            } else {
                statusId = R.string.metadata_status_offline;
            }
            String status = getString(statusId);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            String peakListenersString = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
            String maxListenersString = getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
            String averageBitRateString = getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
            shoutcastText = status + lineSeparator + currentListeners + lineSeparator +
                    peakListenersString + lineSeparator + maxListenersString + lineSeparator +
                    averageBitRateString;
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        // Stream figures belong to live streams; a file's lookup brings only its embedded title.
        if (!trackItem.type.isLiveStream()) {
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Because artist, album and year are empty, onPrepareDialog hides those sections. Only
        // title, stream details and description can show.
        trackInfoDescription = trackItem.description;
    }

    /**
     * Looks up the time view on first use and silently skips the update when the layout has none.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the title survives saving and restoring
     * the state even when no view was found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * A named preferences file shared by every activity that uses this name. It holds the shuffle
     * and repeat modes, unlike getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renverix.arijit.singh.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. Null is returned only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = repeatMode.name();
            String repeatModeName = prefs.getString("REPEAT_MODE", name);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = shuffleMode.name();
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", name);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Pause is shown only when the service is playing this activity's list; otherwise play is
     * shown. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying
                && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolved like getShuffleMode: the saved preference first, and the list's or service's mode
     * only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service, the list, the icon and the saved "REPEAT_MODE" preference all get the new mode.
     * A toast appears only when a non-empty message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString) {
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
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (statusString != null) {
            if (statusString.length() > 0) {
                showToast(statusString);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint, ONE_TRACK uses the repeat-one icon
     * with the accent tint, and ALL_TRACKS uses the plain icon with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (repeatMode) {
                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int repeatTintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageButton.setColorFilter(repeatTintColor);
                    imageButton.setColorFilter(accentColorTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Runs in the background after the cache service connects and brings each track's cache entry
     * in line with reality. A cached flag is cleared when the file is gone, a DOWNLOADED entry is
     * flagged or reset depending on the file, queued downloads are started when online, and the
     * current track gets a play state. It returns true when anything changed, so the list is
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's fields from
         * its worker thread.
         */
        Audio574426 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = this.activity.playlist;
            if ( (null != playlist)
              && (null != this.activity.audioCacheService) ) {
                // Both a mounted and a read-only state count here, since the task only checks that
                // cached files exist.
                String externalStorageState = Environment.getExternalStorageState();
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(externalStorageState))
                        || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                boolean networkAvailable = NetworkChecker.isConnected();
                if (null != this.activity.audioService) {
                    boolean currentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays a different list, an empty item stands in as the
                    // current item, so no track of this list matches it.
                    if (currentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String key = item.uri;
                        boolean isCurrentItem = false;
                        // Tracks are matched to the current item by normalized, case-insensitive
                        // uri.
                        if ( (currentItem != null)
                          && (item.uri != null)
                          && (currentItem.uri != null) ) {
                            String trackUrl = AudioItem.normalizeUri(item.uri);
                            String currentUrl = AudioItem.normalizeUri(currentItem.uri);
                            isCurrentItem = trackUrl.equalsIgnoreCase(currentUrl);
                        }
                        if (this.activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            // A cached entry whose file is missing, or whose storage is
                            // unavailable, loses its cached flag. A DOWNLOADED entry becomes
                            // cached when its file exists, and otherwise falls back to NONE.
                            if (cacheItem.cached) {
                                boolean cacheAvailable = externalStorageAvailable
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if ( ! cacheAvailable) {
                                    this.activity.audioCacheService.setItemFlag(key, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean cacheAvailable = externalStorageAvailable
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cacheAvailable) {
                                    this.activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                                result = true;
                            }
                            CacheItem.Status cacheItemStatus = cacheItem.status;
                            // Queued items are downloaded only when the network is up and the item
                            // is cacheable and not a live stream. A track marked PLAYING or
                            // STREAMING that is no longer the current item of this list is set to
                            // STOPPED.
                            if (networkAvailable && cacheItemStatus == CacheItem.Status.QUEUED) {
                                if ( (item.isCacheable())
                                  && ( ! item.type.isLiveStream() ) ) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            } else if ( ( (cacheItemStatus == CacheItem.Status.PLAYING)
                                       || (cacheItemStatus == CacheItem.Status.STREAMING) )
                                     && ( (!currentPlaylist) || (!isCurrentItem) ) ) {
                                this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Other service states leave it
                        // unchanged.
                        if ( (currentPlaylist) && (isCurrentItem) ) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
                                }
                                result = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Entries that need no change
                    // skip setting result.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        String key = item.uri;
                        if (this.activity.audioCacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                            if (cacheItem.cached) {
                                boolean cacheAvailable = externalStorageAvailable
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cacheAvailable) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(key, false);
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean cacheAvailable = externalStorageAvailable
                                        && this.activity.isCachedFileAvailable(cacheItem.fileName);
                                if (cacheAvailable) {
                                    this.activity.audioCacheService.setItemFlag(key, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for an uncancelled run that changed something and while the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            if ( ( ! this.isCancelled() ) && (result)
              && (null != this.activity.recyclerView) ) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the service's local broadcasts and updates the controls. Everything is ignored
     * unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!Audio574426.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renverix.arijit.singh.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renverix.arijit.singh.extra.STATE");
                intent.getIntExtra("com.renverix.arijit.singh.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State constant. After any state
                // change, the list is redrawn so rows can show the new state.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (Audio574426.this.audioService != null) {
                            String nowPlayingTitle = Audio574426.this.audioService.getNowPlayingText();
                            Audio574426.this.setTrackTitle(nowPlayingTitle);
                        }
                        // While preparing, the pause button is already shown and the position
                        // resets, so the controls respond before the audio starts.
                        Audio574426.this.updatePlayPauseButtons(true);
                        Audio574426.this.showStatusText();
                        if (Audio574426.this.seekBar != null) {
                            Audio574426.this.seekBar.setProgress(0);
                        }
                        Audio574426.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio574426.this.resetSeekBar();
                        Audio574426.this.updatePlayPauseButtons(false);
                        Audio574426.this.showStatusText();
                        // On stop, a real track title is blanked, but the no_track text is kept.
                        if ( (null != Audio574426.this.statusText)
                          && ( ! Audio574426.this.statusText.equals(getString(R.string.no_track)) ) ) {
                            Audio574426.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio574426.this.updatePlaybackUi();
                        Audio574426.this.updatePlayPauseButtons(true);
                        Audio574426.this.showStatusText();
                        break;
                    // Pausing shows play again and starts the blinking time.
                    case Paused:
                        Audio574426.this.updatePlayPauseButtons(false);
                        Audio574426.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio574426.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renverix.arijit.singh.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates pushed by the service move the bar and the label directly,
                // independent of the one-second updater.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.renverix.arijit.singh.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renverix.arijit.singh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renverix.arijit.singh.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows as no_track. Text that arrives while the service is
                // stopped and a real title is shown blanks the title, matching the handling of the
                // Stopped state.
                if ( (null == nowPlayingText)
                  || (nowPlayingText.length() == 0) ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ( (audioService != null)
                          && (audioService.getState() == AudioService.State.Stopped)
                          && (statusText != null)
                          && ( ! statusText.equals(getString(R.string.no_track)) ) ) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renverix.arijit.singh.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renverix.arijit.singh.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place until the next title change.
                String errorMessage = intent.getStringExtra("com.renverix.arijit.singh.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The ringtone service's success and error broadcasts are recognised here, but neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renverix.arijit.singh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renverix.arijit.singh.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, takes the saved repeat and shuffle modes, is reconciled with the service and shown. A
     * failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Ownership is decided before the list is replaced. The service is treated as
                // using this screen's list when it has no list or its list isSameAs the old one,
                // and in that case it is handed the new list explicitly after the sync.
                boolean serviceOwnsPlaylist = false;
                if (null != Audio574426.this.audioService) {
                    serviceOwnsPlaylist = ( (null == audioService.getPlaylist())
                            || (audioService.getPlaylist().isSameAs(playlist)) );
                }
                Playlist.RepeatMode repeatMode = Audio574426.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio574426.this.getShuffleMode();
                // The manager passes the list back through its static current playlist, not
                // through the broadcast intent.
                Playlist list = Audio574426_PlaylistManager.getCurrentPlaylist();
                if (null != list) {
                    Audio574426.this.playlist = list;
                    Audio574426.this.playlist.repeatMode = repeatMode;
                    Audio574426.this.playlist.shuffleMode = shuffleMode;
                    Audio574426.this.syncServicePlaylist(Audio574426.this.playlist);
                    Audio574426.this.setupAdapter();
                    Audio574426.this.updateModeIcons();
                    Audio574426.this.savePlaylist();
                    // After a load, the list is also saved back, the controls are refreshed and a
                    // paused track restarts the blink. The expanded branch below does none of
                    // these and instead stops the spinner.
                    if (serviceOwnsPlaylist) {
                        Audio574426.this.audioService.setPlaylist(Audio574426.this.playlist);
                        Audio574426.this.audioService.startPosition = 0;
                    }
                    Audio574426.this.updatePlaybackUi();
                    if ( (null != Audio574426.this.audioService)
                      && (Audio574426.this.isPlayingThisPlaylist())
                      && (Audio574426.this.audioService.getState() == AudioService.State.Paused) ) {
                        Audio574426.this.startBlinking();
                    }
                }
            } else if ("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources, and the
                // spinner starts.
                Audio574426.this.expandPlaylist();
            } else if ("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOwnsPlaylist = false;
                if (null != Audio574426.this.audioService) {
                    serviceOwnsPlaylist = ( (null == audioService.getPlaylist())
                            || (audioService.getPlaylist().isSameAs(playlist)) );
                }
                Playlist.RepeatMode repeatMode = Audio574426.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio574426.this.getShuffleMode();
                Playlist list = Audio574426_PlaylistManager.getCurrentPlaylist();
                if (null != list) {
                    Audio574426.this.playlist = list;
                    Audio574426.this.playlist.repeatMode = repeatMode;
                    Audio574426.this.playlist.shuffleMode = shuffleMode;
                    Audio574426.this.syncServicePlaylist(Audio574426.this.playlist);
                    Audio574426.this.setupAdapter();
                    Audio574426.this.updateModeIcons();
                    if (serviceOwnsPlaylist) {
                        Audio574426.this.audioService.setPlaylist(Audio574426.this.playlist);
                        Audio574426.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager supplied no list.
                Audio574426.this.stopRefreshing();
            } else if ("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renverix.arijit.singh.Audio574426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING leads
                // to any action here.
                String statusString = intent.getStringExtra("com.renverix.arijit.singh.PlaylistManager.extra.STATUS");
                if ( (null != statusString) ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio574426.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared with an empty onReceive, so any broadcast it is given has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
