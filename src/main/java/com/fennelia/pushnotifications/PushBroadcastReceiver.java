package com.fennelia.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each to PushIntentService under a partial wake lock, which the
 * service releases with completeWakefulIntent.
 */
public class PushBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setClass(context, PushIntentService.class));
    }
}
