/*
 * Runs the Facebook session login, or a permission upgrade, inside its own activity, because the
 * SDK starts its screens for result from an activity and needs that result back. onCreate chooses
 * the request, onActivityResult hands results to the shared session, and call turns each state
 * change into a status string. The activity finishes once there is an outcome.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

/**
 * Opens FenneliaSDKFacebook.session with the permissions that the intent carries, or asks the open
 * session for them when "reauthorize" is set, then reports the outcome through
 * FenneliaSDKFacebook.onStatus and finishes.
 */
public class LoginActivity extends Activity implements Session.StatusCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate");
        super.onCreate(savedInstanceState);
        // The activity stores itself in a static field on FenneliaSDKFacebook before it starts any
        // request.
        FenneliaSDKFacebook.facebookLoginActivity = this;

        Intent intent = getIntent();
        // The intent must carry a permissions array, or Arrays.asList fails on the null.
        List<String> permissions = Arrays.asList(intent.getStringArrayExtra("permissions"));
        // Any type other than "publish", in any letter case, asks for read permissions; "read" and
        // a missing type both do.
        boolean publish = "publish".equalsIgnoreCase(intent.getStringExtra("type"));
        Session session = FenneliaSDKFacebook.session;

        try {
            // With "reauthorize", the session that is already open is asked for more permissions;
            // otherwise the session is opened.
            if (intent.getBooleanExtra("reauthorize", false)) {
                Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions).setCallback(this);
                if (publish)
                    session.requestNewPublishPermissions(request);
                else
                    session.requestNewReadPermissions(request);
            } else {
                Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(permissions).setCallback(this);
                if (publish)
                    session.openForPublish(request);
                else
                    session.openForRead(request);
            }
        } catch (UnsupportedOperationException exception) {
            // The session throws this when it cannot take the request; the error is reported and
            // the activity finishes, since no callback will come.
            FenneliaSDKFacebook.log("ERROR - LoginActivity.onCreate, " + exception.getMessage());
            FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", exception.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FenneliaSDKFacebook.log("INFO - LoginActivity.onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on so that the session can finish its login; without it, call would
        // never hear the outcome.
        FenneliaSDKFacebook.session.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        FenneliaSDKFacebook.log("INFO - LoginActivity.call, state=" + state);
        // An opened session counts as success even when an exception is present. A state change
        // with no exception, such as one while the session is still opening, returns without
        // finishing, so the activity waits for a later call.
        if (session.isOpened())
            FenneliaSDKFacebook.onStatus("OPEN_SESSION_SUCCESS", session.getAccessToken());
        else if (exception instanceof FacebookOperationCanceledException)
            FenneliaSDKFacebook.onStatus("OPEN_SESSION_CANCEL", exception.getMessage());
        else if (exception != null)
            FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", exception.getMessage());
        else
            return;
        finish();
    }
}
