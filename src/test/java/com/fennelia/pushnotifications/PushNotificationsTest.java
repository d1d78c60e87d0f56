/*
 * Tests PushNotifications registration and message delivery. Registration needs the Play Services
 * package and a sender id; it sends the resulting id to Unity and keeps it in preferences. A
 * delivered message is queued for the game in the foreground and shown as a notification while the
 * game is paused, and tapping that notification brings the payload back through the activity's new
 * intent.
 */
package com.fennelia.pushnotifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.fennelia.Host;
import com.fennelia.common.Json;
import com.fennelia.sdk.FenneliaUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * The Unity method that receives each registration id.
     */
    private static final String TOKEN = "SetDeviceTokenForRemoteNotifications";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The package only has to be present; registration does nothing while it is missing.
     */
    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private String storedId() {
        // The registration id lives in the preferences file named after the game activity.
        SharedPreferences prefs = app.getSharedPreferences("FenneliaUnityPlayerActivity", Context.MODE_PRIVATE);
        return prefs.getString(PushNotifications.PROPERTY_REG_ID, null);
    }

    private List<String> tokens() {
        return Host.sent("Fennelia", TOKEN);
    }

    @Test
    public void registersOnceAndThenSendsTheStoredId() throws Exception {
        Host.launch();
        installPlayServices();
        // The first registration makes an id prefixed with the sender id and a colon, sends it and
        // stores it.
        PushNotifications.registerForRemoteNotifications("4815162342");
        Host.finishAsyncTasks();
        String id = tokens().get(0);
        assertTrue(id.startsWith("4815162342:"));
        assertEquals(id, storedId());

        // A second call sends the stored id again without making a new one.
        PushNotifications.registerForRemoteNotifications("4815162342");
        Host.finishAsyncTasks();
        assertEquals(2, tokens().size());
        assertEquals(id, tokens().get(1));

        // Raising the installed versionCode makes the stored id stale, so a new one is made, sent
        // and stored.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        PushNotifications.registerForRemoteNotifications("4815162342");
        Host.finishAsyncTasks();
        assertNotEquals(id, tokens().get(2));
        assertEquals(tokens().get(2), storedId());
    }

    @Test
    public void registersNothingWithoutPlayServicesOrSenderId() throws Exception {
        Host.launch();
        // Neither the missing package nor the empty sender id leads to a sent or stored id.
        PushNotifications.registerForRemoteNotifications("4815162342");
        Host.finishAsyncTasks();
        installPlayServices();
        PushNotifications.registerForRemoteNotifications("");
        Host.finishAsyncTasks();
        assertEquals(0, tokens().size());
        assertEquals(null, storedId());
    }

    private void receiveMessage(String alert) {
        Host.deliverPush(alert);
        // The wake lock taken for the delivery must be released once the service has run.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * getRemoteNotifications returns each queued payload as JSON, and exactly one is expected.
     */
    private static void assertQueued(String alert) {
        String[] queued = PushNotifications.getRemoteNotifications();
        assertEquals(1, queued.length);
        assertEquals(alert, Json.fromJson(queued[0], Map.class).get("alert"));
    }

    @Test
    public void queuesInTheForegroundAndNotifiesInTheBackground() throws Exception {
        ActivityController<FenneliaUnityPlayerActivity> game = Host.launch();
        receiveMessage("Your turn");
        assertQueued("Your turn");
        // Reading the queue empties it.
        assertEquals(0, PushNotifications.getRemoteNotifications().length);

        // While paused the game gets a notification instead, and nothing is queued.
        game.pause();
        receiveMessage("Come back");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Galtevel Plugins", shadowOf(notification).getContentTitle());
        assertEquals("Come back", shadowOf(notification).getContentText());
        assertEquals(0, PushNotifications.getRemoteNotifications().length);

        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(FenneliaUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping starts the game activity, and its new intent and resume queue the message.
        game.newIntent(tap).resume();
        assertQueued("Come back");

        // clearNotifications removes every notification shown.
        PushNotifications.clearNotifications();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
