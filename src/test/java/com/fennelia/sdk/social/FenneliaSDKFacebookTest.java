/*
 * Tests FenneliaSDKFacebook's static API: session start from cached or migrated tokens, login for
 * read and publish permissions, graph requests and dialogs. Results arrive as OnFacebookStatus
 * messages carrying an eventName and a message, possibly from other threads, so status polls for
 * them. Logins go through LoginActivity, and the test supplies the result of its login screen.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.SessionState;
import com.fennelia.Host;
import com.fennelia.common.Json;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FenneliaSDKFacebookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() {
        Host.launch();
        // Each test starts from a session made by init, which a freshly launched app leaves in
        // CREATED.
        FenneliaSDKFacebook.init("4242", "");
    }

    private List<String> statuses() {
        return Host.sent("Fennelia", "OnFacebookStatus");
    }

    /** Waits for the count-th OnFacebookStatus and reads it. */
    private Map<?, ?> status(int count) throws InterruptedException {
        // Polls every 10 ms, up to 500 times or about five seconds, until count statuses exist; if
        // fewer arrive, get throws for the missing index.
        for (int i = 0; i < 500 && statuses().size() < count; i++)
            Thread.sleep(10);
        return Json.fromJson(statuses().get(count - 1), Map.class);
    }

    /** The device starts LoginActivity, whose login screen the user approves or backs out of. */
    private LoginActivity login(int result) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The screen that LoginActivity started for result is answered with the given code and no
        // data.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, result, null);
        // The SDK keeps the running LoginActivity, and the activity finishes after the result.
        assertSame(activity, FenneliaSDKFacebook.facebookLoginActivity);
        assertTrue(activity.isFinishing());
        return activity;
    }

    private void assertLoggedIn(int count) throws InterruptedException {
        assertEquals("OPEN_SESSION_SUCCESS", status(count).get("eventName"));
        // A successful login reports the access token as its message.
        assertEquals(FenneliaSDKFacebook.getAccessToken(), status(count).get("message"));
    }

    @Test
    public void initOpensFromACachedOrMigratedToken() {
        assertEquals(SessionState.CREATED, FenneliaSDKFacebook.session.getState());
        assertFalse(FenneliaSDKFacebook.isSessionOpen());

        // init takes over a token found in these preferences, opening the session and removing the
        // token from there.
        SharedPreferences sdk2 = app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        sdk2.edit().putString("access_token", "sdk2-token").commit();
        FenneliaSDKFacebook.init("4242", "");
        assertTrue(FenneliaSDKFacebook.isSessionOpen());
        assertNull(sdk2.getString("access_token", null));

        // Another init opens from the token now cached elsewhere, and no log line under the SDK
        // tag shows it.
        FenneliaSDKFacebook.init("4242", "");
        assertTrue(FenneliaSDKFacebook.isSessionOpen());
        assertEquals("sdk2-token", FenneliaSDKFacebook.getAccessToken());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FenneliaSDKFacebook.TAG))
            assertFalse(item.msg, item.msg.contains("sdk2-token"));

        // Closing clears the token and puts the session back in CREATED.
        FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
        assertEquals(SessionState.CREATED, FenneliaSDKFacebook.session.getState());
        assertNull(FenneliaSDKFacebook.getAccessToken());
    }

    @Test
    public void logsInForReadingAndPublishing() throws Exception {
        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"public_profile", "email"}, "read");
        login(Activity.RESULT_OK);
        assertLoggedIn(1);
        String readToken = FenneliaSDKFacebook.getAccessToken();

        // Reauthorising for publish runs the login screen again and gives a new token.
        FenneliaSDKFacebook.reauthorizeSessionWithPermissions(new String[]{"publish_actions"}, "publish");
        login(Activity.RESULT_OK);
        assertLoggedIn(2);
        assertNotEquals(readToken, FenneliaSDKFacebook.getAccessToken());

        // Opening while a session is already open is answered with OPEN_SESSION_ERROR once
        // LoginActivity is set up, with no login screen answered.
        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"email"}, "read");
        Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("OPEN_SESSION_ERROR", status(3).get("eventName"));

        FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"publish_actions"}, "publish");
        login(Activity.RESULT_OK);
        assertLoggedIn(4);

        FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"email"}, "read");
        // Backing out of the login screen reports a cancel and leaves the session closed.
        login(Activity.RESULT_CANCELED);
        assertEquals("OPEN_SESSION_CANCEL", status(5).get("eventName"));
        assertFalse(FenneliaSDKFacebook.isSessionOpen());
    }

    @Test
    public void answersGraphRequestsToTheCallback() throws Exception {
        // With no session the request still calls back with the graph error, and init then
        // restores a session.
        FenneliaSDKFacebook.session = null;
        FenneliaSDKFacebook.requestWithGraphPath("me", null, "GET", "OnMe");
        assertTrue(status(1).get("message").toString().contains("Invalid OAuth access token"));
        FenneliaSDKFacebook.init("4242", "");

        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"publish_actions"}, "publish");
        login(Activity.RESULT_OK);
        // Status 2 is the login; the post is status 3, whose message is the JSON answer holding
        // the new object's id.
        FenneliaSDKFacebook.requestWithGraphPath("me/feed", "{\"message\":\"High score!\",\"score\":42}", "POST", "OnPosted");
        Map<?, ?> posted = Json.fromJson((String) status(3).get("message"), Map.class);
        assertEquals("OnPosted", status(3).get("eventName"));

        FenneliaSDKFacebook.requestWithGraphPath((String) posted.get("id"), null, "GET", "OnRead");
        Map<?, ?> read = Json.fromJson((String) status(4).get("message"), Map.class);
        assertEquals("High score!", read.get("message"));
        // The parsed JSON holds numbers as doubles, so the posted 42 reads back as 42.0, and the
        // read answer carries no access_token field.
        assertEquals(42.0, read.get("score"));
        assertNull(read.get("access_token"));

        // An unsupported method is still answered to the callback, with a message naming the
        // method.
        FenneliaSDKFacebook.requestWithGraphPath("me", "", "FETCH", "OnMe");
        assertEquals("OnMe", status(5).get("eventName"));
        assertTrue(status(5).get("message").toString().contains("FETCH"));
    }

    /**
     * Starts the dialog, sets up the DialogActivity it launched and returns the message of the
     * count-th status.
     */
    private String dialog(String method, String parameters, int count) throws InterruptedException {
        FenneliaSDKFacebook.dialog(method, parameters, "OnDialog");
        Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("OnDialog", status(count).get("eventName"));
        return (String) status(count).get("message");
    }

    @Test
    public void answersDialogsToTheCallback() throws Exception {
        FenneliaSDKFacebook.openSessionWithPermissions(new String[]{"publish_actions"}, "publish");
        login(Activity.RESULT_OK);
        // With the login as status 1, a feed dialog answers with the posted id as digits_digits.
        // The request dialog's params may list request and to in either order, and share with null
        // parameters answers with cancel.
        assertTrue(dialog("feed", "{\"name\":\"New level\"}", 2).matches("\\{ \"params\": \"\\d+_\\d+\" \\}"));
        String request = dialog("apprequests", "{\"to\":\"777\",\"message\":\"Join me\"}", 3);
        assertTrue(request, request.matches("\\{ \"params\": \"(request=\\d+_\\d+&to=777|to=777&request=\\d+_\\d+)\" \\}"));
        assertEquals("{ \"cancel\": true }", dialog("share", null, 4));
    }
}
