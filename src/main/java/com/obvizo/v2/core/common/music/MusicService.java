/*
 * Runs playback for one media session. A controller's playFromMediaId hands over a playlist and an
 * id. play() points mIndex at that item, publishes its metadata and prepares MediaPlayer
 * asynchronously. onPrepared then starts playback and starts the notification for the item's
 * section and playlist. onCompletion and the skip callbacks move mIndex by one within the list,
 * and every state goes out through setState, which derives the allowed actions from mIndex and the
 * list size.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist of {@link MediaMetadataCompat} items through its media session, and shows the
 * player notification while an item plays.
 */
public class MusicService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /** The extras key of {@code playFromMediaId} that hands over a new playlist (an ArrayList). */
    public static final String EXTRA_PLAYLIST = "__PLAYLIST__";

    private static final String TAG = "MusicService";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    /**
     * Items in play order; only onPlayFromMediaId replaces it, with the list from its extras.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Index of the current item in mPlaylist. It is -1 until the first play() and stays on the
     * last item when the list ends.
     */
    private int mIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        // Publishing the token lets MediaBrowser clients and MediaControllerCompat connect to this
        // session.
        setSessionToken(mSession.getSessionToken());

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        // The RemoteException is rethrown unchecked, so onCreate fails rather than leaving
        // mNotificationManager null for onPrepared and onDestroy to use.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras, and onLoadChildren ignores which id it
        // asks for.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        // Lists the current playlist as playable items whatever parentId is; before any playlist
        // arrives the list is empty.
        List<MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat item : mPlaylist) {
            items.add(new MediaItem(item.getDescription(), MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs once the prepareAsync from play() completes, turning BUFFERING into PLAYING. Only
        // then is the notification started, so an item whose source failed never shows one.
        player.start();
        setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition());
        MediaMetadataCompat item = mPlaylist.get(mIndex);
        mNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Example with two items: the end of index 0 plays index 1; at the end of index 1 the test
        // 2 < 2 fails, so STOPPED is published and mIndex stays 1.
        if (mIndex + 1 < mPlaylist.size()) {
            play(mIndex + 1);
        } else {
            setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN);
        }
    }

    /** Plays the playlist's item at that index from its start. */
    private void play(int index) {
        // mIndex is set first because setState below and the art callback both read it.
        mIndex = index;
        final MediaMetadataCompat item = mPlaylist.get(index);
        mSession.setMetadata(item);
        String artUrl = item.getString("__LARGE_THUMBNAIL__");
        // Art is fetched only for a non-empty URL that is not cached yet; a cached image is
        // already there for the first setMetadata.
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // Setting the metadata again rebuilds the notification, now with the art.
            AlbumArtCache.getInstance().fetch(artUrl, (url, bitmap) -> {
                // The fetch callback comes later, and it re-publishes only if this item is still
                // the current one. Art that arrives after a skip or a new playlist therefore does
                // not replace the playing item's metadata.
                if (mPlaylist.indexOf(item) == mIndex) {
                    mSession.setMetadata(item);
                }
            });
        }
        // reset puts MediaPlayer back in its idle state, the only state in which setDataSource is
        // accepted, whatever it was doing before.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + item.getDescription().getMediaId(), e);
            // On a source that cannot be set, the state becomes ERROR and prepareAsync is skipped,
            // so onPrepared never runs for this item.
            setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN);
            return;
        }
        mPlayer.prepareAsync();
        // BUFFERING at position 0 holds until onPrepared reports PLAYING.
        setState(PlaybackStateCompat.STATE_BUFFERING, 0);
    }

    /** Publishes the state with the actions that the current item allows. */
    private void setState(int state, long position) {
        // Play-from-id, pause and stop are always allowed. Example: with three items, mIndex 1
        // adds previous and next, mIndex 0 adds only next, and mIndex 2 adds only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex + 1 < mPlaylist.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1f)
                .build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // A playlist in the extras replaces the current one before the search; with no extras,
            // the id is looked up in the list already held.
            if (extras != null && extras.containsKey(EXTRA_PLAYLIST)) {
                mPlaylist = extras.getParcelableArrayList(EXTRA_PLAYLIST);
            }
            // Plays the first item whose media id matches; an id that matches none starts nothing.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // Only a playing player is paused, so a pause while buffering or stopped changes
            // neither the player nor the state.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED, mPlayer.getCurrentPosition());
            }
        }

        @Override
        public void onSkipToNext() {
            // At the last item this does nothing.
            if (mIndex + 1 < mPlaylist.size()) {
                play(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // At the first item this does nothing.
            if (mIndex > 0) {
                play(mIndex - 1);
            }
        }

        @Override
        public void onStop() {
            // A stopped MediaPlayer must be prepared again before it can start; play() handles
            // that by resetting it.
            mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // ACTION_RESET is the only custom action handled; any other is ignored. STATE_NONE,
            // unlike onStop's STOPPED, marks a player left with no source.
            if ("ACTION_RESET".equals(action)) {
                // Drops the source and what was buffered of it.
                mPlayer.reset();
                setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN);
            }
        }
    }
}
