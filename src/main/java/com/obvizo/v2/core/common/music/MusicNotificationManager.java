/*
 * Builds and keeps up to date a media-style foreground notification for a MusicService, and turns
 * taps on its buttons back into media-session commands. The constructor gets the session token and
 * controller from the service and creates one PendingIntent per button action. startNotification
 * reads the current metadata and playback state, registers the controller callback and this object
 * as a receiver for its own action broadcasts, and puts the service in the foreground. The
 * callback rebuilds and reposts the notification whenever state or metadata changes, until
 * stopNotification undoes all of it. createNotification also refreshes mSectionId and
 * mIsLiveStream, which the receiver filter, onReceive and the deep link all read later.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.villedurobertofficiel.R;

public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Shared by the five action PendingIntents and the content intent; the action broadcasts stay
     * distinct because their intent actions differ, and FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent for the same action.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * Used both for notify and for the foreground start, so each update replaces the foreground
     * notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * The builder uses this id on every version, but the channel itself is created only on Android
     * O and later.
     */
    private static final String CHANNEL_ID = "media_channel";
    private static final String CHANNEL_NAME = "gb_media_channel";

    /**
     * Supplies the context, the session token and the foreground start/stop calls.
     */
    private MusicService mMusicService;

    /**
     * Replaced by updateSessionToken when the session token changes; stays null if the service had
     * no token at construction.
     */
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Last known state and metadata, taken from the controller in startNotification and then kept
     * current by mCb.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private NotificationManagerCompat mNotificationManager;

    private MediaSessionCompat.Token mSessionToken;

    private final int mNotificationColor;
    /**
     * True between a startNotification that built a notification and stopNotification, or as set
     * by setStarted; it decides whether a new controller gets mCb and whether
     * setNotificationPlaybackState keeps the service in the foreground.
     */
    private boolean mNotificationDisplayed;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    /**
     * Recomputed from metadata on every build, and read by the stop action and the deep link.
     */
    private String mSectionId;
    private String mPlaylistId;
    /**
     * A live section shows stop instead of pause and has no chronometer.
     */
    private boolean mIsLiveStream;

    /**
     * The callback used to change the notification state to reflect new player state.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;

            // Any state other than stopped or none reposts the notification, so buffering and
            // paused states stay visible.
            if (state.getState() != PlaybackStateCompat.STATE_STOPPED && state.getState() != PlaybackStateCompat.STATE_NONE) {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else {
                // Passing false leaves the notification in place after foreground ends; since
                // setOngoing is false when not playing, the user can swipe it away.
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        // The session owner dropped the session, so the controller is re-fetched; a
        // RemoteException is swallowed and the current controller stays in use.
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    /**
     * @param service the music service
     */
    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // The service must be set first, since this reads its token; mNotificationDisplayed is
        // still false here, so mCb is not registered yet.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();

        // setPackage limits each action broadcast to this app's own package.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.villedurobertofficiel.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.villedurobertofficiel.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.villedurobertofficiel.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.villedurobertofficiel.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.villedurobertofficiel.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Starts the notification if settings allow it
     */
    public void startNotification(String sectionId, String playlistId) {
        //if notification is disabled -> don't start
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Read directly because mCb may not be registered yet and so has not delivered any values.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // This must run before the filter is built, because it sets mIsLiveStream from the current
        // metadata.
        Notification notification = createNotification();
        // Callback and receiver are (re)registered on the first display or when the playlist
        // changes; a repeat call for the same playlist only refreshes the foreground notification
        // below.
        if ((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && notification != null) {
            mPlaylistId = playlistId;
            mController.registerCallback(mCb);
            try {
                // Unregistering first keeps the receiver from being registered twice; the
                // IllegalArgumentException thrown when it was not registered is ignored.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvizo.villedurobertofficiel.next");
            // Only one of stop and pause is listened for, matching the button addPlayPauseAction
            // shows for the live-stream flag at this moment.
            filter.addAction(mIsLiveStream ? "com.obvizo.villedurobertofficiel.stop" : "com.obvizo.villedurobertofficiel.pause");
            filter.addAction("com.obvizo.villedurobertofficiel.play");
            filter.addAction("com.obvizo.villedurobertofficiel.prev");

            mMusicService.registerReceiver(this, filter);
        }
        // Runs even when nothing was re-registered, so the foreground notification always shows
        // the latest content.
        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Low importance keeps media updates silent; it runs on every build, and Android treats
     * creating an existing channel id as an update rather than a duplicate.
     */
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Guarded by the flag, so repeated calls do nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // true removes the notification together with the foreground state.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                // Shares the try with cancel so that an unregistered receiver does not abort
                // anything else.
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the notification as started or stopped without creating a notification.
     */
    public void setStarted(boolean started) {
        // Only the flag changes. No callback or receiver is registered, so a later
        // startNotification with the last playlist registers nothing.
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Broadcasts without an action are ignored.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.obvizo.villedurobertofficiel.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.villedurobertofficiel.play":
                // Play restarts the current item by its media id, which relies on mMetadata having
                // been set when the notification was built.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.villedurobertofficiel.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.villedurobertofficiel.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.obvizo.villedurobertofficiel.stop": {
                // For a live stream, a section setting chooses between a custom ACTION_RESET and a
                // plain stop; mSectionId is the one from the last build.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            }
            default:
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     *
     * @throws RemoteException
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // True when a token appears, changes or disappears; for example, a null old token and a
        // non-null fresh one build a new controller, while a non-null old token and a null fresh
        // one only unregister mCb and clear the token.
        if (mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                // Detaching from the old controller first stops the old session from calling back
                // into this object.
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // When the notification is not showing, registration is left to startNotification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping the notification opens the splash activity with the deep link as data; SINGLE_TOP
     * reuses that activity if it is already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        // The link needs both the section id (from "__SECTION_ID__") and the item id. If either is empty,
        // an empty link is used instead.
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if (TextUtils.isEmpty(mSectionId) || TextUtils.isEmpty(itemId))
            return "";
        // For example, section "news" and item "42" give the scheme constant followed by
        // "#!section=news&item=42".
        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", mSectionId, itemId);
    }

    /**
     * Builds the player notification.
     *
     * @return the notification, or null when metadata or playback state is missing
     */
    private Notification createNotification() {
        // A null result makes every caller skip notify and the foreground start.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }
        mSectionId = mMetadata.getString("__SECTION_ID__");
        // String.valueOf passes the text "null" when the metadata has no section id.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, CHANNEL_ID);

        MediaDescriptionCompat description = mMetadata.getDescription();

        String fetchArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap art = null;
        // Without a URL the app icon is used; with a URL that the cache cannot yet return, a
        // generic audio icon is used instead.
        if (fetchArtUrl == null || fetchArtUrl.isEmpty()) {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        } else {
            art = AlbumArtCache.getInstance().getBigImage(fetchArtUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        }

        // The play/pause button's index is 0 without a previous action, 1 with one. For example,
        // previous, pause and next give the index 1, so compact view shows only pause.
        int playPauseIndex = 0;
        // Previous is added only if the session advertises ACTION_SKIP_TO_PREVIOUS in its action
        // bitmask, and it shifts play/pause to index 1.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous),
                    mPreviousIntent));
            playPauseIndex++;
        }
        addPlayPauseAction(notificationBuilder);
        // Next is always added after play/pause, so it never changes playPauseIndex.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(new NotificationCompat.Action(
                    R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next),
                    mNextIntent));
        }
        notificationBuilder.setColorized(true);

        MediaStyle mediaStyle = new MediaStyle();
        // The session token links the notification to the system media controls, and the cancel
        // button sends a media stop key through createActionIntent.
        mediaStyle
                .setShowActionsInCompactView(playPauseIndex)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(mediaStyle);

        notificationBuilder
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // setNotificationPlaybackState below can turn the chronometer off again for states other
        // than playing.
        if (!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        // Must run after the actions are added; as a side effect it may take the service out of
        // the foreground.
        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    /**
     * Sends a stop key-down event as a media-button broadcast to this package; request code 0
     * keeps it apart from the REQUEST_CODE intents.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the button pauses, or stops for a live stream; for example, a live stream
        // that is playing shows the stop icon with the pause label. In any other state it plays.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // On the first startNotification the flag is still false when this runs, so the service
        // briefly leaves the foreground and is put back right after by
        // startForegroundForMusicService.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Setting when to now minus the position makes the chronometer show the elapsed
            // position; for example, a position of 30000 ms sets when 30 s in the past, so it
            // reads 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // When not playing, the time and chronometer are hidden so a paused item does not keep
            // counting.
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
