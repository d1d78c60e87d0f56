// Stand-in for the Facebook SDK's Session (3.x API). Its token cache is the stand-in's own
// preferences, per app id. Opening with a request, or asking for new permissions, starts the
// stand-in's login screen for result; onActivityResult with RESULT_OK grants what was asked with a
// token of its own making, RESULT_CANCELED closes the session as a failed login.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {

    /** The action of the stand-in's login screen. */
    public static final String LOGIN_ACTION = "com.facebook.stand_in.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String CACHE = "com.facebook.stand_in.token_cache";

    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest extends OpenRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            setPermissions(permissions);
        }

        @Override
        public NewPermissionsRequest setCallback(StatusCallback callback) {
            super.setCallback(callback);
            return this;
        }
    }

    private final SharedPreferences cache;
    private final String applicationId;
    private SessionState state;
    private AccessToken accessToken;
    private OpenRequest pendingRequest;

    private Session(Context context, String applicationId) {
        this.applicationId = applicationId;
        this.cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String token = cache.getString(applicationId + ".token", null);
        if (token != null) {
            List<String> permissions = Arrays.asList(TextUtils.split(cache.getString(applicationId + ".permissions", ""), ","));
            accessToken = new AccessToken(token, permissions);
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    /**
     * Facebook's setActiveSession also broadcasts that the active session was unset and set; this
     * stub only stores it.
     */
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final String getAccessToken() {
        return accessToken == null ? null : accessToken.token;
    }

    public final void open(AccessToken token, StatusCallback callback) {
        checkCreated();
        opened(token, SessionState.OPENED, callback);
    }

    public final void openForRead(OpenRequest request) {
        checkCreated();
        if (request == null) {
            if (state == SessionState.CREATED_TOKEN_LOADED)
                opened(accessToken, SessionState.OPENED, null);
        } else {
            startLogin(request);
        }
    }

    public final void openForPublish(OpenRequest request) {
        openForRead(request);
    }

    public final void requestNewReadPermissions(NewPermissionsRequest request) {
        if (!isOpened())
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        startLogin(request);
    }

    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewReadPermissions(request);
    }

    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || pendingRequest == null)
            return false;
        OpenRequest request = pendingRequest;
        pendingRequest = null;
        if (resultCode == Activity.RESULT_OK) {
            List<String> granted = new ArrayList<String>(request.permissions);
            SessionState next = SessionState.OPENED;
            if (isOpened()) {
                granted.addAll(accessToken.permissions);
                next = SessionState.OPENED_TOKEN_UPDATED;
                GraphServer.close(accessToken.token);
            }
            opened(new AccessToken("EAA" + UUID.randomUUID().toString().replace("-", ""), granted), next, request.callback);
        } else {
            // The stub closes the session on any canceled login, even one that only asked for new
            // permissions; Facebook's Session keeps an already open session open in that case and
            // passes the cancel exception to the callback.
            closed(SessionState.CLOSED_LOGIN_FAILED);
            if (request.callback != null)
                request.callback.call(this, state, new FacebookOperationCanceledException("User canceled log in."));
        }
        return true;
    }

    public final void closeAndClearTokenInformation() {
        cache.edit().remove(applicationId + ".token").remove(applicationId + ".permissions").commit();
        closed(SessionState.CLOSED);
    }

    private void checkCreated() {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request or is not in a created state.");
    }

    private void startLogin(OpenRequest request) {
        pendingRequest = request;
        Intent login = new Intent(LOGIN_ACTION)
                .putExtra("client_id", applicationId)
                .putExtra("scope", TextUtils.join(",", request.permissions));
        request.activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
    }

    private void opened(AccessToken token, SessionState next, StatusCallback callback) {
        accessToken = token;
        state = next;
        cache.edit().putString(applicationId + ".token", token.token)
                .putString(applicationId + ".permissions", TextUtils.join(",", token.permissions)).commit();
        GraphServer.open(token.token);
        if (callback != null)
            callback.call(this, state, null);
    }

    private void closed(SessionState next) {
        if (accessToken != null)
            GraphServer.close(accessToken.token);
        state = next;
    }
}
