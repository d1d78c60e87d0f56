/*
 * Handles each push intent that PushBroadcastReceiver hands over and decides whether the payload
 * goes straight to Unity or into the system notification tray. A regular GCM message that arrives
 * while PushNotifications reports the app in the foreground is turned into a JSON string and added
 * to PushNotifications.notifications, which Unity drains. Any other message, including send-error
 * and deleted types, becomes a notification whose tap reopens FenneliaUnityPlayerActivity with the
 * extras attached, and that activity queues them on resume. The wake lock is released in a finally
 * block, so it is released even when handling throws.
 */
package com.fennelia.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.sdk.FenneliaUnityPlayerActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * The {@code PushBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this 
 * service while the service does its work. When the service is finished, it calls 
 * {@code completeWakefulIntent()} to release the wake lock.
 */

public class PushIntentService extends IntentService {

    private static final String TAG = PushIntentService.class.getName();

    /**
     * Every notification is posted with this same id, so a new message replaces the one already in
     * the tray rather than stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

            String messageType = gcm.getMessageType(intent);

            // An intent with empty extras is ignored, and only the finally block runs for it.
            if (!extras.isEmpty()) {

                // Send-error and deleted types are shown like a normal background message, and the
                // text comes from the "alert" extra, which may be absent.
                if ((GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).equals(messageType)) {
                    sendNotification(intent, extras);
                } else if ((GoogleCloudMessaging.MESSAGE_TYPE_DELETED).equals(messageType)) {
                    sendNotification(intent, extras);
                } else if ((GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE).equals(messageType)) {

                    // The foreground flag is set by FenneliaUnityPlayerActivity's onResume and
                    // onPause through PushNotifications.resume and pause. When it is true, no tray
                    // notification is posted, and if the app is not running on Unity the message
                    // goes nowhere.
                    if (PushNotifications.isInForeground()) {
                        Log.i(TAG, "UnitySendMessage: " + extras.toString());
                        if (AppHelper.isRunningOnUnity()){
                            String notification = PushUtils.buildJsonNotification(extras);
                            PushNotifications.notifications.add(notification);
                        }
                    }
                    else {
                        Log.i(TAG, "Received: " + extras.toString());
                        sendNotification(intent, extras);
                    }
                }
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            PushBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Builds and posts the tray notification. The activity that a tap opens later recovers the
     * extras and queues them for Unity.
     */
    private void sendNotification(Intent intent, Bundle extras) {

        // Get a NotificationManager.

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Get icon.

        Resources appR = getResources();
        // getIdentifier returns 0 when no drawable has that name, so "gcm_icon" is tried first and
        // "app_icon" second. If neither exists, icon stays 0.
        int icon = appR.getIdentifier("gcm_icon", "drawable", getPackageName());

        if (icon == 0)
            icon = appR.getIdentifier("app_icon", "drawable", getPackageName());

        // Intent to launch the main Activity.

        Intent notifyIntent = new Intent(this, FenneliaUnityPlayerActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a running FenneliaUnityPlayerActivity, which
        // then receives this intent in onNewIntent instead of a new instance being created.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The whole extras bundle travels under EXTRA_MESSAGE.
        // FenneliaUnityPlayerActivity.onResume reads it back, queues it and then removes it.
        notifyIntent.putExtra(PushNotifications.EXTRA_MESSAGE, extras);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by those of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification.

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(getApplicationName(getApplicationContext()))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("alert")))
                .setContentText(extras.getString("alert"));

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Auto-cancel removes the notification when it is tapped. The sound and vibrate defaults
        // are ORed on top of whatever the builder set.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Returns true only for null or "". A string made only of whitespace counts as non-empty.
     */
    public static boolean isEmpty(String str) {
        if (null == str || str.equals(""))
            return true;
        else
            return false;
    }

    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // labelRes is the resource id of the application label, and it is resolved through
        // getString.
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }
}
