/*
 * Drives the game's plugins end to end under Robolectric, in the order a player would meet them:
 * launch, an alert dialog, push registration and messages in the foreground and background, the
 * device id, Google and Facebook sign-in, a Graph request and a dialog, then billing setup, a
 * product query and a purchase. Before each step, async work is drained and the UnitySendMessage
 * log lines that the previous step caused are printed. The output therefore reads as a transcript
 * of what the native side reported back to Unity. All steps share one Application and one count of
 * lines already printed.
 */
package com.fennelia.example;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.android.vending.billing.PlayStore;
import com.fennelia.Host;
import com.fennelia.inapppurchase.BillingPlugin;
import com.fennelia.inapppurchase.BillingProxyActivity;
import com.fennelia.openudid.OpenUDIDPlugin;
import com.fennelia.pushnotifications.PushNotifications;
import com.fennelia.sdk.social.DialogActivity;
import com.fennelia.sdk.social.FenneliaSDKFacebook;
import com.fennelia.sdk.social.LoginActivity;
import com.fennelia.sdk.social.RequestThread;
import com.fennelia.sdk.social.google.FenneliaSDKGoogle;
import com.fennelia.sdk.social.google.GoogleLoginActivity;
import com.fennelia.sdk.FenneliaUnityPlayerActivity;
import com.fennelia.utilities.FenneliaUI;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the game launched as Android launches it, then the calls that a Unity script makes.
 * Each UnitySendMessage is printed as it happens.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The application the test runs in; packages, accounts, notifications and started activities
     * are planted or read through its shadows.
     */
    private final Application device = RuntimeEnvironment.getApplication();
    /**
     * How many UnityPlayer log entries have already been printed, so that each step prints only
     * the entries added since the step before it.
     */
    private int printed = 0;

    /**
     * Async tasks are finished before the log is read, so messages that background work of the
     * previous step posts are printed under that step rather than under a later one.
     */
    private void step(String what) throws Exception {
        Host.finishAsyncTasks();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The loop starts at printed and leaves it at sent.size(); with 3 entries printed and 5
        // logged, it prints entries 3 and 4 and leaves printed at 5.
        for (; printed < sent.size(); printed++)
            System.out.println("  UnitySendMessage " + sent.get(printed).msg);
        System.out.println("> " + what);
    }

    /**
     * A single test whose steps run in order, each on the state the earlier ones left: the
     * background push comes after game.pause, and the purchase comes after the store is bound and
     * billing is started.
     */
    @Test
    public void run() throws Exception {
        step("launch the game");
        // The controller is kept so that later steps can pause the game and hand it a new intent,
        // as Android does.
        ActivityController<FenneliaUnityPlayerActivity> game = Host.launch();

        step("FenneliaUI.showAlertDialog, then a click on \"Rate\"");
        // The JSON names a cancel button and two other buttons, and each button carries a target
        // and a function.
        FenneliaUI.showAlertDialog("{\"title\":\"Enjoying the game?\",\"message\":\"Tell us.\","
                + "\"cancelButtonTitle\":\"Not now\",\"cancelTarget\":\"Menu\",\"cancelFunction\":\"OnNotNow\","
                + "\"otherButtons\":[{\"title\":\"Rate\",\"target\":\"Menu\",\"function\":\"OnRate\"},"
                + "{\"title\":\"Share\",\"target\":\"Menu\",\"function\":\"OnShare\"}]}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // BUTTON_POSITIVE is the button that the step calls "Rate"; Host.idle then runs whatever
        // the click posted to the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        step("PushNotifications.registerForRemoteNotifications, with Google Play services on the device");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // A package with this name is installed so that registration runs with Google Play
        // services present on the device.
        shadowOf(device.getPackageManager()).installPackage(playServices);
        PushNotifications.registerForRemoteNotifications("1234567890");

        step("a GCM message in the foreground, then PushNotifications.getRemoteNotifications");
        // The game is still resumed here, so the message is delivered in the foreground, and
        // getRemoteNotifications prints what it holds afterwards.
        Host.deliverPush("A friend sent you a gift");
        System.out.println("  " + Arrays.toString(PushNotifications.getRemoteNotifications()));

        step("a GCM message in the background, and a tap on its notification");
        // Pausing first makes the next message arrive while the game is in the background, where
        // it is posted to NotificationManager; the first posted notification is read back.
        game.pause();
        Host.deliverPush("Your energy is full");
        NotificationManager manager = (NotificationManager) device.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        System.out.println("  notification: " + shadowOf(notification).getContentTitle()
                + " / " + shadowOf(notification).getContentText());
        // Sending the content intent only records an activity start. That recorded intent is
        // handed to the game as a new intent and the game is resumed, as a tap on the notification
        // would do.
        notification.contentIntent.send();
        game.newIntent(shadowOf(device).getNextStartedActivity()).resume();

        step("PushNotifications.getRemoteNotifications");
        System.out.println("  " + Arrays.toString(PushNotifications.getRemoteNotifications()));

        step("OpenUDIDPlugin.getOpenUDID");
        System.out.println("  id: " + OpenUDIDPlugin.getOpenUDID());

        step("FenneliaSDKGoogle.init and signIn, with a Google account on the device");
        // A Google-type account is added so that signIn finds an account on the device.
        shadowOf(AccountManager.get(device)).addAccount(new Account("player@example.com", "com.google"));
        FenneliaSDKGoogle.init("1234567890-example.apps.googleusercontent.com");
        FenneliaSDKGoogle.signIn();
        // Robolectric only records the start of GoogleLoginActivity, so the test builds that
        // activity from the recorded intent and runs it through setup.
        Robolectric.buildActivity(GoogleLoginActivity.class, shadowOf(device).getNextStartedActivity()).setup();

        step("FenneliaSDKFacebook.init, then openSessionWithPermissions, which the player approves");
        FenneliaSDKFacebook.init("424242424242", "");
        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"public_profile", "user_friends"}, "read");
        // LoginActivity is built from the intent that openSessionWithPermissions started, and its
        // onCreate opens the session.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(device).getNextStartedActivity())
                .setup().get();
        // The activity that the session started for result is answered with RESULT_OK and no data,
        // which stands for the player's approval.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        step("FenneliaSDKFacebook.requestWithGraphPath(\"me\")");
        FenneliaSDKFacebook.requestWithGraphPath("me", null, "GET", "OnMe");
        // The Graph request runs on a RequestThread; joining every live one waits for its answer
        // before the next step prints.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof RequestThread)
                thread.join();

        step("FenneliaSDKFacebook.dialog(\"feed\")");
        FenneliaSDKFacebook.dialog("feed", "{\"name\":\"New high score\"}", "OnFeed");
        // The recorded DialogActivity intent is run through setup, in the same way as the login
        // screens above.
        Robolectric.buildActivity(DialogActivity.class, shadowOf(device).getNextStartedActivity()).setup();

        step("the store with two products; BillingPlugin.StartInAppBilling with its key, then RequestProducts");
        // The store gets two products, each with a title, a description and a price, and is bound
        // as the billing service before billing starts.
        PlayStore store = new PlayStore(device);
        store.addProduct("gems", "Gems", "A bag of 100 gems", "0,99 €");
        store.addProduct("no_ads", "No ads", "Plays without ads", "2,99 €");
        Host.bindBillingService(store);
        // StartInAppBilling gets the store's own public key, so the signatures on the store's
        // purchases pass IabHelper's verification.
        BillingPlugin.StartInAppBilling(store.getPublicKey());
        BillingPlugin.RequestProducts(new String[]{"gems", "no_ads"});

        step("BillingPlugin.PurchaseProduct(\"gems\"), and the store's buy screen");
        BillingPlugin.PurchaseProduct("gems");
        // PurchaseProduct starts BillingProxyActivity, and that activity starts the store's buy
        // intent sender for result.
        BillingProxyActivity proxy = Robolectric.buildActivity(BillingProxyActivity.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentSenderRequest buy = shadowOf(proxy).getLastIntentSenderRequest();
        Instrumentation.ActivityResult answer = store.answer(Host.buyScreen(buy.intentSender));
        // The store's answer is fed back under the same request code, because
        // IabHelper.handleActivityResult ignores any other code.
        proxy.onActivityResult(buy.requestCode, answer.getResultCode(), answer.getResultData());
        // The final step prints the messages that the purchase sent.
        step("done");
    }
}
