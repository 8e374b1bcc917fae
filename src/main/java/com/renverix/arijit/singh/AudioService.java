/*
 * Keeps one MediaPlayer at a time: play() releases the old one, builds a new player for the item
 * and prepares it asynchronously, and onPrepared seeks and starts it. State changes go through
 * setState, which mirrors the state onto the current Playlist and broadcasts it. A PLAY for a list
 * not yet held stores the wanted list and index, fires the supplied load intent, and continues in
 * onPlaylistLoaded once that list arrives. Positions left on pause or on a track change are kept
 * per uri and used when resume playback is on.
 */
package com.renverix.arijit.singh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds to it (action START) and
 * drives it with start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); every change is reported by
 * local broadcast. Everything here runs on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; only Playing and Paused count as prepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.renverix.arijit.singh.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The running instance, for the playlist manager's hand-overs after a load or an expansion.
    private static AudioService instance;

    // Where the next track starts when there is no position to resume; reset once used.
    public int startPosition;

    /**
     * Starts Stopped and is changed only through setState, so the playlist and listeners see each
     * change.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Milliseconds to seek to once the player is prepared; seekTo writes here while preparing.
     */
    private int preparePosition;
    /**
     * When true, play() starts a track at its left position instead of startPosition.
     */
    private boolean resumePlayback;
    // Where each track (by uri) was left, for resume playback.
    private final HashMap<String, Integer> leftPositions = new HashMap<>();
    // A PLAY that waits for the playlist manager to load its list.
    private String waitingPlaylistId;
    /**
     * Track index to play once the waited list arrives; -1 means none was given.
     */
    private int waitingIndex = -1;
    private LocalBroadcastManager broadcaster;

    /** After a load (worker thread): taken by a service with no list or one waiting for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main looper so the hand-over runs on the same thread as the rest of the
        // service.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if ( (service == null) || (loaded == null) ) {
                return;
            }
            // A list counts as waited only if its id equals the one stored by onPlay; e.g. waiting
            // for "b" while holding "a" replaces "a" once "b" loads.
            boolean waited = (loaded.id != null) && loaded.id.equals(service.waitingPlaylistId);
            if (waited || (service.playlist == null)) {
                service.setPlaylist(loaded);
            }
            if (waited) {
                service.waitingPlaylistId = null;
                // The waited index was stored together with the id, so the PLAY asked for before
                // the load now runs.
                service.playOrResume(service.waitingIndex);
            }
        });
    }

    /** After an expansion (worker thread): taken by a service with no list. */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // Unlike a load, an expansion never replaces a list the service already holds.
            if ( (service != null) && (expanded != null) && (service.playlist == null) ) {
                service.setPlaylist(expanded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy only if still this service, so a later instance is not
        // unset by an earlier one's teardown.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (playlist != null) {
            // Leaves the list marked Stopped, since the player is gone.
            playlist.state = State.Stopped;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ( ACTION_NEXT.equals(action) && (playlist != null) ) {
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if ( ACTION_PREVIOUS.equals(action) && (playlist != null) ) {
            play(playlist.previous());
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loads only when both an id and a load intent are given and the held list differs;
        // otherwise plays from the current list.
        if ( (listId != null) && (loadIntent != null)
          && ( (playlist == null) || !listId.equals(playlist.id) ) ) {
            // Play once the manager has loaded that list and b() hands it over.
            waitingPlaylistId = listId;
            waitingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingPlaylistId = null;
                String title = intent.getStringExtra(EXTRA_TITLE);
                fail((title != null) ? title : "");
            }
            return;
        }
        playOrResume(index);
    }

    // An index outside the list means the list's current track, else the first. The paused track
    // continues where it stopped.
    private void playOrResume(int index) {
        if (playlist == null) {
            return;
        }
        // E.g. index -1 with current index 3 plays track 3; if the current index is invalid too,
        // track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Paused on this same item keeps the prepared player, so start() continues it without a
        // new prepare.
        if ( (state == State.Paused) && AudioItem.same(playlist.getItem(index), currentItem) ) {
            player.start();
            setState(State.Playing);
        } else {
            play(playlist.isValidIndex(index) ? index : 0);
        }
    }

    // Starts the list's track at index, leaving the current one.
    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Saves the old track's position before its player is released.
        leaveTrack();
        playlist.setCurrentIndex(index);
        // Compared before currentItem is replaced; TRACK_CHANGED goes out only for a different
        // item.
        boolean changed = !AudioItem.same(item, currentItem);
        currentItem = item;
        Integer left = leftPositions.get(item.uri);
        // E.g. with resume on and the uri left at 42000 ms, playback starts at 42000; otherwise at
        // startPosition, which is then reset to 0 for the next track.
        preparePosition = (resumePlayback && (left != null)) ? left : startPosition;
        startPosition = 0;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the list's folder, e.g. folder "tracks" and uri
                // "a.mp3" open "tracks/a.mp3".
                String path = ( (folder == null) || folder.isEmpty() ) ? item.uri : folder + "/" + item.uri;
                // MediaPlayer allows closing the descriptor once setDataSource returns, so
                // try-with-resources closes it here.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation finishes in onPrepared; the listeners set above must be in place before
            // this call.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(displayName(item));
            return;
        }
        if (changed) {
            send(new Intent(BROADCAST_TRACK_CHANGED));
        }
        setState(State.Preparing);
        sendNowPlayingText();
    }

    private void pause() {
        if (state == State.Playing) {
            // Stored before pausing so play() can resume this uri at the same spot.
            rememberPosition();
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        leaveTrack();
        currentItem = null;
        setState(State.Stopped);
        sendNowPlayingText();
    }

    // Player could not open or play the track: stopped, with an error message.
    private void fail(String name) {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name));
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already replaced or released are ignored.
        if (mp != player) {
            return;
        }
        // A position of 0 skips the seek and starts from the beginning.
        if (preparePosition > 0) {
            mp.seekTo(preparePosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track starts from the beginning next time.
        releasePlayer();
        leftPositions.remove(currentItem.uri);
        // -1 from next means the list has nothing after this track, which stops playback.
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(displayName(currentItem));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void rememberPosition() {
        // Only a prepared player has a meaningful position; while Preparing or Stopped the old
        // value stays.
        if ( (player != null) && isPrepared() && (currentItem != null) ) {
            leftPositions.put(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void leaveTrack() {
        rememberPosition();
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so later calls see no player and the old one's callbacks fail the identity
            // check.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Copies the state onto the list too, so it can be read from the playlist without the
        // service.
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, added in this one place.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private static String displayName(AudioItem item) {
        if (item == null) {
            return "";
        }
        return ( (item.title != null) && !item.title.isEmpty() ) ? item.title : item.uri;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist list) {
        playlist = list;
        if (list != null) {
            // A new list takes on the service's current state.
            list.state = state;
        }
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public boolean isPrepared() {
        return (state == State.Playing) || (state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /**
     * -1 signals no prepared player, both while preparing and when stopped.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            send(intent);
        } else if (state == State.Preparing) {
            preparePosition = ms;
        }
    }

    public String getNowPlayingText() {
        // Empty when stopped; otherwise the title, or the uri when the title is empty.
        return (state == State.Stopped) ? "" : displayName(currentItem);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the defaults are sequential order and no repeat.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Action strings for start intents, so callers need not know the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
