/*
 * Unity player activity that connects the activity lifecycle to push handling. Resume and pause
 * switch the PushNotifications foreground flag that PushIntentService reads. On each resume it
 * checks the current intent for a payload placed by a tapped notification, turns that payload into
 * a JSON string and adds it to the queue that Unity drains.
 */
package com.fennelia.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.pushnotifications.PushUtils;
import com.unity3d.player.UnityPlayerActivity;

public class FenneliaUnityPlayerActivity extends UnityPlayerActivity{

    private static String TAG = FenneliaUnityPlayerActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        // onNewIntent runs before onResume, so calling setIntent here lets onResume read the
        // tapped notification's extras and not those of the intent that first launched the
        // activity.
        if (intent != null)
            setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        PushNotifications.resume();

        Intent localIntent = getIntent();
        // The bundle is present only when the activity was opened from a notification that
        // PushIntentService built.
        Bundle extras = localIntent.getBundleExtra(PushNotifications.EXTRA_MESSAGE);

        if (extras!=null) {
            Log.i(TAG, "UnitySendMessage: " + extras.toString());
            if (AppHelper.isRunningOnUnity()){
                String notification = PushUtils.buildJsonNotification(extras);
                PushNotifications.notifications.add(notification);
            }

            // Removing the extra keeps later resumes of the same intent from queueing the same
            // notification again.
            localIntent.removeExtra(PushNotifications.EXTRA_MESSAGE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        PushNotifications.pause();
    }
}
