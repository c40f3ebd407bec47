/*
 * Stand-in for Android's media session service (system_server), which Robolectric lacks: sessions
 * keep metadata and playback state, tell their controllers' callbacks of changes and of their end,
 * and hand each transport call x(pkg, args...) to their callback as onX(pkg, pid, uid, args...).
 */
package androidhost;

import android.content.Context;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    @RealObject
    private MediaSessionManager realManager;

    @Override
    @Implementation(minSdk = 31)
    protected void __constructor__(Context context) {
        super.__constructor__(context);
        ReflectionHelpers.setField(realManager, "mService", Proxy.newProxyInstance(
                ISessionManager.class.getClassLoader(), new Class<?>[] {ISessionManager.class},
                (self, method, args) -> method.getName().equals("createSession")
                        ? new Session((ISessionCallback) args[1]).binder() : byDefault(method, args)));
    }

    private static Object byDefault(Method method, Object[] args) throws Exception {
        return method.invoke(ReflectionHelpers.createDeepProxy(method.getDeclaringClass()), args);
    }

    /** One session: a single binder that serves as both its ISession and its ISessionController. */
    private static final class Session implements InvocationHandler {
        private final ISessionCallback mCallback;
        private final List<ISessionControllerCallback> mListeners = new ArrayList<>();
        private Object mMetadata;
        private Object mState;

        Session(ISessionCallback callback) {
            mCallback = callback;
        }

        Object binder() {
            return Proxy.newProxyInstance(ISession.class.getClassLoader(),
                    new Class<?>[] {ISession.class, ISessionController.class, IBinder.class}, this);
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Exception {
            String name = method.getName();
            switch (name) {
                case "asBinder":
                case "getController":
                    return self;
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "getMetadata":
                    return mMetadata;
                case "getPlaybackState":
                    return mState;
                case "registerCallback":
                    mListeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    mListeners.remove(args[0]);
                    return null;
                case "setMetadata":
                    mMetadata = args[0];
                    return tell("onMetadataChanged", args[0]);
                case "setPlaybackState":
                    mState = args[0];
                    return tell("onPlaybackStateChanged", args[0]);
                case "destroySession":
                    tell("onSessionDestroyed");
                    mListeners.clear();
                    return null;
                default:
                    String callbackName = name.equals("sendCustomAction") ? "onCustomAction"
                            : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (Method callback : ISessionCallback.class.getMethods()) {
                        if (callback.getName().equals(callbackName) && callback.getParameterCount() == args.length + 2) {
                            Object[] callArgs = new Object[args.length + 2];
                            callArgs[0] = args[0];
                            // This stub passes this process's own pid and uid, whereas Android's
                            // session service passes those of the controller that made the call.
                            callArgs[1] = Process.myPid();
                            callArgs[2] = Process.myUid();
                            System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                            return callback.invoke(mCallback, callArgs);
                        }
                    }
                    // Calls with no matching callback, such as setFlags and getFlags, get the deep
                    // proxy's default answer, so this stub keeps no flags or extras, unlike
                    // Android's service, which stores them per session.
                    return byDefault(method, args);
            }
        }

        private Object tell(String callbackName, Object... args) throws Exception {
            for (ISessionControllerCallback listener : new ArrayList<>(mListeners)) {
                for (Method method : ISessionControllerCallback.class.getMethods()) {
                    if (method.getName().equals(callbackName)) {
                        method.invoke(listener, args);
                    }
                }
            }
            return null;
        }
    }
}
