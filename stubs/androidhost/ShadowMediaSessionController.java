/*
 * Stand-in for Android's media session service, controller side: a MediaController runs its real
 * code against ShadowMediaSessionService instead of Robolectric's canned answers.
 */
package androidhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaController.class)
public class ShadowMediaSessionController extends ShadowMediaController {

    @RealObject
    private MediaController realController;

    @Override
    @Implementation
    protected MediaMetadata getMetadata() {
        return reflector(ControllerReflector.class, realController).getMetadata();
    }

    @Override
    @Implementation
    protected PlaybackState getPlaybackState() {
        return reflector(ControllerReflector.class, realController).getPlaybackState();
    }

    @Override
    @Implementation
    protected void registerCallback(MediaController.Callback callback, Handler handler) {
        reflector(ControllerReflector.class, realController).registerCallback(callback, handler);
    }

    @Override
    @Implementation
    protected void unregisterCallback(MediaController.Callback callback) {
        reflector(ControllerReflector.class, realController).unregisterCallback(callback);
    }

    @ForType(MediaController.class)
    private interface ControllerReflector {
        @Direct
        MediaMetadata getMetadata();

        @Direct
        PlaybackState getPlaybackState();

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        @Direct
        void unregisterCallback(MediaController.Callback callback);
    }
}
