/*
 * Tests MusicService under Robolectric through a MediaControllerCompat and the notification it
 * posts. Each test plays playlists built by item() and podcast(), drives them by transport
 * controls or by sending a notification action's PendingIntent, then checks the session state and
 * notification 103. After each call that queues work, idle() runs the main looper, so callbacks,
 * preparation and notification updates have happened before anything is checked.
 * MusicServiceExample reuses the static helpers.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.villedurobertofficiel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    /**
     * A fresh service and controller for each test, so playlists and notifications do not carry
     * over between tests.
     */
    @Before
    public void startService() {
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    /**
     * Registers the item's URL with ShadowMediaPlayer as 60000 ms long with no preparation delay,
     * so prepareAsync completes on the next idle and completion comes 60 s later. The section id
     * doubles as the playlist id, and itemId is the id that the deep link carries.
     */
    static MediaMetadataCompat item(String mediaId, String sectionId, String itemId, String artUrl) {
        String url = "https://audio.test/" + mediaId + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", sectionId)
                .putString("__UNFORMATTED_ID__", itemId)
                .putString("__LARGE_THUMBNAIL__", artUrl)
                .build();
    }

    static MediaMetadataCompat podcast(int episode) {
        return item("podcast-1/ep-" + episode, "podcast-1", "ep-" + episode, null);
    }

    /**
     * The playlist travels as an ArrayList under EXTRA_PLAYLIST, the form onPlayFromMediaId reads.
     */
    static void play(MediaControllerCompat controller, String mediaId, MediaMetadataCompat... playlist) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(playlist)));
        controller.getTransportControls().playFromMediaId(mediaId, extras);
        idle();
    }

    /**
     * Runs the main-looper tasks already due without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String mediaId, MediaMetadataCompat... playlist) {
        play(mController, mediaId, playlist);
    }

    /**
     * The notification posted under id 103, or null when none is shown.
     */
    private Notification shown() {
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private List<String> labels() {
        return Arrays.stream(shown().actions).map(action -> action.title.toString()).collect(Collectors.toList());
    }

    /**
     * Sends the PendingIntent of the button with that label and returns the action so a test can
     * check its icon. A label that is not shown gives -1 from indexOf, and the array access
     * throws.
     */
    private Notification.Action press(String label) throws Exception {
        Notification.Action action = shown().actions[labels().indexOf(label)];
        action.actionIntent.send();
        idle();
        return action;
    }

    private String playingId() {
        return mController.getMetadata().getDescription().getMediaId();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    private int largeIconWidth() {
        return shown().getLargeIcon().getBitmap().getWidth();
    }

    /**
     * Checks three things: an item of section podcast-archive plays with no notification; the
     * middle of three items shows title, artist and all three buttons on a low-importance channel;
     * the first of two items drops Previous.
     */
    @Test
    public void playbackStartShowsTheForegroundNotification() {
        play("archive/1", item("archive/1", "podcast-archive", "1", null));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(shown());

        play("podcast-1/ep-2", podcast(1), podcast(2), podcast(3));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Title podcast-1/ep-2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist podcast-1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Previous", "Pause", "Next"), labels());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mService.getSystemService(NotificationManager.class).getNotificationChannel("media_channel").getImportance());
        play("podcast-1/ep-1", podcast(1), podcast(2));
        assertEquals(Arrays.asList("Pause", "Next"), labels());
    }

    @Test
    public void buttonsSkipPauseAndRestart() throws Exception {
        play("radio", item("radio", "radio-live", "radio", null));
        play("podcast-1/ep-2", podcast(1), podcast(2), podcast(3));

        press("Previous");
        assertEquals("podcast-1/ep-1", playingId());
        press("Next");
        assertEquals("podcast-1/ep-2", playingId());
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("podcast-1/ep-2", playingId());
    }

    @Test
    public void liveStopButtonResetsOrStopsPerSection() throws Exception {
        play("radio", item("radio", "radio-live", "radio", null), item("council", "council-live", "council", null));

        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(R.drawable.ic_stop_white_24dp, press("Pause").getIcon().getResId());
        assertEquals(PlaybackStateCompat.STATE_NONE, state());

        // Null extras keep the current two-item list, so this selects its second item.
        mController.getTransportControls().playFromMediaId("council", null);
        idle();
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void notificationFollowsTheSession() {
        play("podcast-1/ep-1", podcast(1));

        mController.getTransportControls().pause();
        idle();
        assertEquals(Arrays.asList("Play"), labels());
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);

        mController.getTransportControls().stop();
        idle();
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertFalse(shadowOf(mService).getNotificationShouldRemoved());
        assertEquals("Title podcast-1/ep-1", shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void artIsTheAppIconTheTrackIconThenTheFetchedArt() throws Exception {
        play("podcast-1/ep-1", podcast(1));
        assertEquals(48, largeIconWidth());

        File png = File.createTempFile("art", ".png");
        play("missing", item("missing", "podcast-1", "missing", new File(png + ".gone").toURI().toString()));
        assertEquals(24, largeIconWidth());

        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        play("art", item("art", "podcast-1", "art", png.toURI().toString()));
        // Polls up to 500 times 10 ms while the loader thread works. idle() is needed in the loop
        // because the cache write is posted to the main looper, so getBigImage stays null until
        // that task runs.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(png.toURI().toString()) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(32, largeIconWidth());
    }

    @Test
    public void contentIntentOpensTheSplashscreenWithTheItemLink() {
        play("podcast-1/ep-2", podcast(2));

        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("villedurobertofficiel://#!section=podcast-1&item=ep-2", open.getDataString());

        play("no-id", item("no-id", "podcast-1", null, null));
        assertEquals("", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void destroyRemovesTheNotificationAndLaterButtonsDoNothing() throws Exception {
        play("podcast-1/ep-1", podcast(1), podcast(2));
        Notification playing = shown();

        mServiceController.destroy();
        assertNull(shown());
        playing.actions[1].actionIntent.send();
        idle();
        assertNull(shown());
    }

    @Test
    public void itemEndPlaysTheNextThenStops() {
        play("podcast-1/ep-1", podcast(1), podcast(2));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("podcast-1/ep-2", playingId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void settingsOfAnUnknownSectionAreOffAndUntyped() {
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("unknown"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("unknown"));
    }
}
