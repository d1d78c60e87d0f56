/*
 * Robolectric tests that drive Google sign-in through FenneliaSDKGoogle and GoogleLoginActivity,
 * and read the status messages that Host records for the "Fennelia" object's "OnGoogleStatus". The
 * signIn helper runs init and signIn, then builds the started login activity itself. With a Google
 * account on the device, sign-in completes right away. Without one, the activity opens the account
 * chooser for result, and returnFromChooser replays the player leaving and coming back. Each
 * status message is JSON with an eventName and a message; on success the message is a
 * dot-separated token whose middle part holds the claims.
 */
package com.fennelia.sdk.social.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import com.fennelia.Host;
import com.fennelia.common.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKGoogleTest {

    /**
     * Both the shadow AccountManager and the list of started activities are read from this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void addAccount() {
        // The account type "com.google" is the same type that the chooser intent filters on in
        // asksTheAccountChooserWithoutAnAccount.
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
    }

    /** The script's init and signIn; the device then starts GoogleLoginActivity. */
    private ActivityController<GoogleLoginActivity> signIn(String clientId) throws Exception {
        // The call that starts GoogleLoginActivity is only recorded, so the test builds the
        // activity from that intent; setup() runs its create, start and resume, and
        // finishAsyncTasks lets pending work send its status before the helper returns.
        Host.launch();
        FenneliaSDKGoogle.init(clientId);
        FenneliaSDKGoogle.signIn();
        Intent login = shadowOf(app).getNextStartedActivity();
        ActivityController<GoogleLoginActivity> controller = Robolectric.buildActivity(GoogleLoginActivity.class, login).setup();
        Host.finishAsyncTasks();
        return controller;
    }

    /** The chooser covers the login, the player adds an account or not, and comes back. */
    private void returnFromChooser(ActivityController<GoogleLoginActivity> login, Intent chooser, int result) throws Exception {
        // The steps follow a real return from the chooser: stop while it covers the login, add the
        // account while stopped, then restart, deliver the result and resume.
        login.pause().stop();
        if (result == Activity.RESULT_OK)
            addAccount();
        login.restart();
        shadowOf(login.get()).receiveResult(chooser, result, new Intent());
        login.resume();
        Host.finishAsyncTasks();
    }

    private long count(String eventName) {
        // Counts every recorded message that contains the name, so a duplicate report of the same
        // event gives 2.
        return Host.sent("Fennelia", "OnGoogleStatus").stream().filter(m -> m.contains(eventName)).count();
    }

    private Map<?, ?> lastStatus() {
        List<String> sent = Host.sent("Fennelia", "OnGoogleStatus");
        // Parses only the most recent message; with none sent, get(-1) throws.
        return Json.fromJson(sent.get(sent.size() - 1), Map.class);
    }

    private void assertSignedIn(GoogleLoginActivity activity) {
        assertEquals("OPEN_SESSION_SUCCESS", lastStatus().get("eventName"));
        // Index 1 of the dot split is the token's payload, which is URL-safe Base64; its claims
        // must name client-7 as audience and carry the account's address.
        String payload = ((String) lastStatus().get("message")).split("\\.")[1];
        String claims = new String(Base64.decode(payload, Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"aud\":\"client-7\"") && claims.contains("player@example.com"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signsInWithTheDevicesGoogleAccount() throws Exception {
        addAccount();
        assertSignedIn(signIn("client-7").get());
    }

    @Test
    public void asksTheAccountChooserWithoutAnAccount() throws Exception {
        ActivityController<GoogleLoginActivity> login = signIn("client-7");
        ShadowActivity.IntentForResult chooser = shadowOf(login.get()).getNextStartedActivityForResult();
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null)
                .getComponent(), chooser.intent.getComponent());
        returnFromChooser(login, chooser.intent, Activity.RESULT_OK);
        assertSignedIn(login.get());
        // Exactly one success, although the activity gets both the result and a resume, either of
        // which could report it.
        assertEquals(1, count("OPEN_SESSION_SUCCESS"));
    }

    @Test
    public void reportsACanceledChooserAndAMissingClientId() throws Exception {
        ActivityController<GoogleLoginActivity> login = signIn("client-7");
        returnFromChooser(login, shadowOf(login.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED);
        assertEquals("OPEN_SESSION_CANCEL", lastStatus().get("eventName"));
        assertEquals(1, count("OPEN_SESSION_CANCEL"));
        assertTrue(login.get().isFinishing());

        addAccount();
        // An empty client id must end in OPEN_SESSION_ERROR even though an account is now present.
        signIn("");
        assertEquals("OPEN_SESSION_ERROR", lastStatus().get("eventName"));
    }
}
