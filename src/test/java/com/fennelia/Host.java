package com.fennelia;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.fennelia.pushnotifications.PushIntentService;
import com.fennelia.sdk.FenneliaUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: launching the game and reading what the plug-in sent to Unity. */
public final class Host {

    public static ActivityController<FenneliaUnityPlayerActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(FenneliaUnityPlayerActivity.class, launcher).setup();
    }

    /** The messages sent to object's method, oldest first. */
    public static List<String> sent(String object, String method) {
        List<String> messages = new ArrayList<String>();
        String prefix = object + " " + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            if (item.msg.startsWith(prefix))
                messages.add(item.msg.substring(prefix.length()));
        return messages;
    }

    /** Runs the main thread and the AsyncTasks that it starts, until neither has work left. */
    public static void finishAsyncTasks() throws Exception {
        do {
            idle();
            FutureTask<Void> marker = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The device delivers a GCM message: the broadcast, then the service that its receiver starts. */
    public static void deliverPush(String alert) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("alert", alert), null);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        Service service = Robolectric.buildService(PushIntentService.class, started).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    /** The device's billing service is the given store. */
    public static void bindBillingService(IBinder store) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** The store's buy screen behind the intent sender that a purchase flow started. */
    public static Intent buyScreen(IntentSender sender) {
        return shadowOf(((RoboIntentSender) sender).getPendingIntent()).getSavedIntent();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
