/*
 * Checks FcmManager's registration and deregistration through PushManager's callbacks under
 * Robolectric. Each callback adds a labelled string to a blocking queue, which the test reads in
 * order with a timeout. Whether a KonyMain is built decides the path. With one resumed, the token
 * is expected at the success callback. Without one, a notification carrying the token is expected
 * and no callback may run. Expected tokens come from FirebaseInstanceId directly, which returns
 * the same token for a sender until deleteInstanceId.
 */
package com.solvavo.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvavo.android.KonyMain;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ny0k.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmManagerTest {

    /**
     * Callbacks may add from another thread, and the blocking queue lets the test thread wait for
     * them.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final FcmManager manager = new FcmManager();

    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Runs before each test and replaces the static callbacks, so results land in this instance's
     * queue.
     */
    @Before
    public void setCallbacks() {
        PushManager.setCallbacks(
                args -> results.add("registered " + args[0]),
                args -> results.add("registration failed " + args[0]),
                args -> results.add("deregistered"),
                args -> results.add("deregistration failed " + args[0]));
    }

    /**
     * Waits up to 10 seconds, then fails with "no callback ran" instead of returning null.
     */
    private String nextResult() throws InterruptedException {
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback ran", result);
        return result;
    }

    private String register(String senderId) throws InterruptedException {
        manager.registerForRemoteNotifications(senderId);
        return nextResult();
    }

    @Test
    public void registrationInForegroundReachesSuccessCallbackOnly() throws Exception {
        Robolectric.buildActivity(KonyMain.class).setup();

        String result = register("1234");

        // Asking again for sender "1234" with scope "FCM" gives the same token the manager
        // received, because no deletion happened in between.
        assertEquals("registered " + FirebaseInstanceId.getInstance().getToken("1234", "FCM"), result);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void registrationInBackgroundPostsTokenNotification() throws Exception {
        // No activity is built, so the app state stays 0 and a notification is expected instead of
        // a callback. The loop checks every 10 ms for up to 1000 rounds, about 10 seconds, because
        // posting may happen off the test thread.
        manager.registerForRemoteNotifications("1234");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        for (int i = 0; i < 1000 && posted.isEmpty(); i++) {
            Thread.sleep(10);
            posted = shadowOf(notifications).getAllNotifications();
        }

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("push_com.solvavo.android", notification.getChannelId());
        NotificationChannel channel = notifications.getNotificationChannel("push_com.solvavo.android");
        // PRIORITY_DEFAULT, or any unlisted priority, maps to IMPORTANCE_DEFAULT through
        // toChannelImportance, and the badge follows NotificationConfig.showBadgeDefault.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertTrue(channel.canShowBadge());
        assertEquals("Push registration", shadowOf(notification).getContentTitle());
        assertEquals("This device is registered for push notifications", shadowOf(notification).getContentText());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        String token = intent.getBundleExtra("push-notification-regid").getString("push-msg-regid");
        assertEquals(FirebaseInstanceId.getInstance().getToken("1234", "FCM"), token);
        // On the background path no callback may run at all.
        assertTrue(results.isEmpty());
    }

    @Test
    public void emptySenderIdReachesFailureCallback() throws Exception {
        Robolectric.buildActivity(KonyMain.class).setup();

        // FirebaseInstanceId throws for an empty sender, and the failure must reach the failure
        // callback. startsWith accepts whatever message follows.
        assertTrue(register("").startsWith("registration failed "));
    }

    @Test
    public void deregistrationSucceedsAndRenewsToken() throws Exception {
        Robolectric.buildActivity(KonyMain.class).setup();
        String before = register("1234");

        manager.deregisterRemoteNotifications();

        assertEquals("deregistered", nextResult());
        String after = register("1234");
        assertTrue(after.startsWith("registered "));
        // The two strings differ only if the token changed, so deregistration must have reset the
        // instance ID.
        assertNotEquals(before, after);
    }
}
