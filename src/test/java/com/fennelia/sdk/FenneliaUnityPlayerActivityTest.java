/*
 * Checks that the game activity registers itself with AppHelper and queues a notification payload
 * from its intent once.
 */
package com.fennelia.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.fennelia.Host;
import com.fennelia.common.AppHelper;
import com.fennelia.pushnotifications.PushNotifications;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class FenneliaUnityPlayerActivityTest {

    @Test
    public void launchesAndQueuesANotificationPayloadOnce() {
        ActivityController<FenneliaUnityPlayerActivity> game = Host.launch();
        assertSame(game.get(), AppHelper.getActivity());
        assertArrayEquals(new String[0], PushNotifications.getRemoteNotifications());

        Bundle payload = new Bundle();
        payload.putString("alert", "Your turn");
        // A payload in the new intent is queued as JSON on resume, and resuming again with the
        // same intent adds nothing.
        game.pause();
        game.newIntent(new Intent().putExtra(PushNotifications.EXTRA_MESSAGE, payload));
        game.resume();
        assertArrayEquals(new String[]{"{\"alert\":\"Your turn\"}"}, PushNotifications.getRemoteNotifications());
        game.pause().resume();
        assertEquals(0, PushNotifications.getRemoteNotifications().length);

        Intent opened = new Intent().putExtra(PushNotifications.EXTRA_MESSAGE, payload);
        // A fresh activity launched with the payload queues it from its starting intent.
        Robolectric.buildActivity(FenneliaUnityPlayerActivity.class, opened).setup();
        assertEquals(1, PushNotifications.getRemoteNotifications().length);
    }
}
