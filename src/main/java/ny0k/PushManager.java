/*
 * Shares push-notification state between the activity and the push managers. KonyMain writes the
 * foreground flag. Subclasses report registration and deregistration outcomes through the static
 * notify methods, which forward to whichever script callbacks setCallbacks last stored. A callback
 * left null is skipped, so that outcome is dropped. toChannelImportance maps notification
 * priorities onto channel importance levels.
 */
package ny0k;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.solvavo.vm.Function;

/**
 * Base of the push managers. Results reach the script's callbacks, which the script host sets.
 */
public abstract class PushManager {

    /**
     * Declared volatile so that a read on any thread sees the latest write from the activity
     * lifecycle.
     */
    private static volatile int appState;

    private static Function registrationSuccess;
    private static Function registrationFailure;
    private static Function deregistrationSuccess;
    private static Function deregistrationFailure;

    public abstract void registerForRemoteNotifications(String senderId);

    public abstract void deregisterRemoteNotifications();

    /**
     * All four callbacks are replaced together, so passing null for one turns that outcome off.
     */
    public static void setCallbacks(Function onRegistrationSuccess, Function onRegistrationFailure,
            Function onDeregistrationSuccess, Function onDeregistrationFailure) {
        registrationSuccess = onRegistrationSuccess;
        registrationFailure = onRegistrationFailure;
        deregistrationSuccess = onDeregistrationSuccess;
        deregistrationFailure = onDeregistrationFailure;
    }

    /**
     * 0 while no KonyMain is in the foreground, 1 while one is resumed.
     */
    public static int getAppState() {
        return appState;
    }

    public static void setAppState(int state) {
        appState = state;
    }

    public static void notifyRegistrationSuccess(String token) {
        call(registrationSuccess, token);
    }

    public static void notifyRegistrationFailure(String message) {
        call(registrationFailure, message);
    }

    public static void notifyDeregistrationSuccess() {
        call(deregistrationSuccess);
    }

    public static void notifyDeregistrationFailure(String message) {
        call(deregistrationFailure, message);
    }

    /**
     * A null callback is skipped. The args arrive as one Object array, so a no-argument notify
     * passes an empty array.
     */
    private static void call(Function callback, Object... args) {
        if (callback != null) {
            callback.executeAsync(args);
        }
    }

    /**
     * HIGH and MAX both map to IMPORTANCE_HIGH. Any other value, such as PRIORITY_DEFAULT (0),
     * falls to IMPORTANCE_DEFAULT.
     */
    public static int toChannelImportance(int priority) {
        switch (priority) {
        case NotificationCompat.PRIORITY_MIN:
            return NotificationManager.IMPORTANCE_MIN;
        case NotificationCompat.PRIORITY_LOW:
            return NotificationManager.IMPORTANCE_LOW;
        case NotificationCompat.PRIORITY_HIGH:
        case NotificationCompat.PRIORITY_MAX:
            return NotificationManager.IMPORTANCE_HIGH;
        default:
            return NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
