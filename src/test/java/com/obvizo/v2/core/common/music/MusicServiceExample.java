/*
 * Drives a real MusicService through its notification's own buttons and prints each step. For each
 * label in turn it reads notification 103, prints its title, its text and its button labels, and
 * presses the named button.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MusicService made as Android makes it plays a two-item playlist, then the
 * notification's Next and Pause buttons are pressed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    @Test
    public void run() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        NotificationManager notifications = service.getSystemService(NotificationManager.class);

        MusicServiceTest.play(controller, "podcast-1/ep-1", MusicServiceTest.podcast(1), MusicServiceTest.podcast(2));
        // The final null presses nothing; that pass only prints the state the earlier presses
        // left.
        for (String button : new String[] {"Next", "Pause", null}) {
            Notification notification = shadowOf(notifications).getNotification(103);
            StringBuilder line = new StringBuilder().append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(':');
            Notification.Action pressed = null;
            for (Notification.Action action : notification.actions) {
                line.append(" [").append(action.title).append(']');
                // Keeps the last action whose title matches; a label that the notification lacks
                // leaves pressed null, so that pass only prints.
                pressed = action.title.equals(button) ? action : pressed;
            }
            System.out.println(line.append(button == null ? "" : ", pressing " + button));
            if (pressed != null) {
                pressed.actionIntent.send();
                // Idling runs the session callback and the notification update that the press
                // queued on the main looper.
                MusicServiceTest.idle();
            }
        }
    }
}
