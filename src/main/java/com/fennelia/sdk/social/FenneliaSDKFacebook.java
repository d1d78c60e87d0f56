/*
 * Static bridge between Unity and the Facebook SDK, built around a single shared Session. init
 * stores the app id and calls _init. _init moves a legacy token out of the "facebook-session"
 * preferences and then reopens any cached token. Login, reauthorization and dialogs start
 * LoginActivity or DialogActivity with intent extras, and graph requests run on a RequestThread.
 * Results reach the Unity object "Fennelia" through onStatus as a JSON object with eventName and
 * message. Apart from init, the methods use session or appID and expect init to have run first.
 */
package com.fennelia.sdk.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FenneliaSDKFacebook{

    public static LoginActivity facebookLoginActivity;
    public static Session session;
    public static Facebook facebook;
    public static String TAG = "GamedonisSocialFacebook";

    private static String appID;
    private static String urlSchemeSuffix;
    /**
     * When true, log writes debug lines under TAG. When false, log writes nothing.
     */
    private static Boolean PRINT_LOG = true;

    public static void log(String text)
    {
        if(PRINT_LOG)
            Log.d(TAG, text);
    }

    /**
     * Init
     */

    public static void init(String appID, String urlSchemeSuffix) {

        log("INFO - InitFunction, appID: " + appID);

        FenneliaSDKFacebook.appID = appID;
        FenneliaSDKFacebook.urlSchemeSuffix = urlSchemeSuffix;

        _init(appID);
    }

    private static void _init(String appID) {
        Context context = AppHelper.getActivity();
        // A fresh Session is built on every call. It replaces the shared static one only after the
        // migration step below.
        Session session = new Session.Builder(context).setApplicationId(appID).build();

        SharedPreferences sdk2SavedSession = context.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        String sdk2Token = sdk2SavedSession.getString("access_token", null);
        if (sdk2Token != null) {
            log("INFO - InitFunction, SDK 2.0 token detected");

            // The legacy token is cleared before the session is opened with it, so the migration
            // is tried only once, even if the open fails.
            SharedPreferences.Editor editor = sdk2SavedSession.edit();
            editor.putString("access_token", null);
            editor.commit();

            // Only the token string is carried over. The expiry, source and permissions arguments
            // are left null.
            AccessToken token = AccessToken.createFromExistingAccessToken(sdk2Token, null, null, null, null);
            try {
                session.open(token, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (exception != null) {
                            log("INFO - InitFunction, Session migration failed with error: " + exception.toString());
                        } else {
                            // A migrated session becomes the active session only when the open
                            // callback reports no exception.
                            Session.setActiveSession(session);
                            if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                                log("INFO - InitFunction, Session opened from migrated token, the token have been updated");
                            } else {
                                log("INFO - InitFunction, Session opened from migrated token");
                            }
                        }
                    }
                });
            } catch (UnsupportedOperationException exception) {
                String error = exception != null ? exception.toString() : "null exception";
                log("INFO - InitFunction, Session migration failed with error: " + error);
            }
        }

        // The shared session is replaced only now, after any migration attempt, so the other
        // static methods work on this new session.
        FenneliaSDKFacebook.session = session;

        log("INFO - InitFunction, session=" + FenneliaSDKFacebook.session);

        // CREATED_TOKEN_LOADED means the SDK found a cached token for this session. openForRead
        // with a null request then opens the session with that token.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
            Session.setActiveSession(session);
            log("INFO - cachedAccessToken=" + (session.getAccessToken() != null ? "[access token present]" : null));
            try {
                session.openForRead(null);
            } catch (UnsupportedOperationException exception) {
                String error = exception != null ? exception.toString() : "null exception";
                log("ERROR - Couldn't open session from cached token: " + error);
            }
        }
    }

    public static boolean isSessionOpen() {
        if (session != null && session.isOpened())
            return true;

        return false;
    }

    public static void openSessionWithPermissions(String[] permissions, String type) {

        // The permissions are copied element by element into a new array. An empty input gives an
        // empty array, and a null input throws.
        String[] permissionsOk = new String[permissions.length];
        for (int j = 0; j < permissions.length; j++)
            permissionsOk[j] = permissions[j];

        // LoginActivity reads "type" and "permissions". The open path passes them in a Bundle,
        // while reauthorize puts them straight on the intent and adds "reauthorize" set to true.
        Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);
        Bundle b = new Bundle();
        b.putString("type",type);
        b.putStringArray("permissions", permissionsOk);

        i.putExtras(b);
        AppHelper.getActivity().startActivity(i);
    }

    public static void reauthorizeSessionWithPermissions(String[] permissions, String type) {

		String[] permissionsOk = new String[permissions.length];
		for (int j = 0; j < permissions.length; j++)
			permissionsOk[j] = permissions[j];
			
		Intent i = new Intent(AppHelper.getActivity(), LoginActivity.class);
		i.putExtra("permissions", permissionsOk);
		i.putExtra("reauthorize", true);
        i.putExtra("type", type);
		AppHelper.getActivity().startActivity(i);
	}
	
	public static void closeSessionAndClearTokenInformation() {
		// When the session is already closed, nothing happens. Otherwise the token is cleared and
		// _init builds a new session from the stored appID, so later calls still have a session
		// object.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			Log.i(TAG, "Facebook Session Closed");

            _init(appID);
		}
	}
	
	public static void requestWithGraphPath(String graphPath, String parameters, String httpMethod, String callback)
	{
		RequestThread t = null;

        // A null or empty parameter string gives a null bundle.
        Bundle bundle = getBundleFromMap(parameters);

		t = new RequestThread(graphPath, bundle, httpMethod, callback);

		t.start();
	
	}
	
	public static void dialog(String method, String parameters, String callback){

        Bundle bundle = getBundleFromMap(parameters);

		Intent i = new Intent(AppHelper.getActivity(), DialogActivity.class);

        // These keys must match what DialogActivity.onCreate reads, which is why both use
        // DialogActivity.extraPrefix.
        i.putExtra(DialogActivity.extraPrefix + ".method", method);
        i.putExtra(DialogActivity.extraPrefix + ".parameters", bundle);
        i.putExtra(DialogActivity.extraPrefix + ".callback", callback);

		AppHelper.getActivity().startActivity(i);
	}

    /**
     * Status session
     */

	public static String getAccessToken(){
		return session.getAccessToken();
	}

    /**
     * Callbacks function
     */

    public static void onStatus(String eventName, String message){

        // The message is put in as a string. For example, a cancel reported for callback "cb1"
        // reaches Unity as an object whose eventName is "cb1" and whose message is the text {
        // "cancel": true }.
        Map<String, String> data = new HashMap<String, String>();
        data.put("eventName", eventName);
        data.put("message", message);

        if (AppHelper.isRunningOnUnity())
            UnityPlayer.UnitySendMessage("Fennelia", "OnFacebookStatus", Json.toJson(data).toString());
    }

    /**
     * Utils
     */

    private static Bundle getBundleFromMap(String parameters) {
        Bundle bundle = null;
        if (parameters != null && parameters.length() > 0) {
            bundle = new Bundle();

            // The JSON text must be an object. Each top-level entry goes into the bundle by its
            // runtime type, and a value that matches none of the branches, such as a nested
            // object, an array or null, is left out.
            Map<String, Object> mapParameters = Json.fromJson(parameters, Map.class);
            Iterator<Map.Entry<String, Object>> iter = mapParameters.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                Object val = entry.getValue();

                if (val instanceof String)
                    bundle.putString(entry.getKey(), (String) val);
                else if (val instanceof Boolean)
                    bundle.putBoolean(entry.getKey(), (Boolean) val);
                else if (val instanceof Byte)
                    bundle.putByte(entry.getKey(), (Byte) val);
                else if (val instanceof Long)
                    bundle.putLong(entry.getKey(), (Long) val);
                else if (val instanceof Double)
                    bundle.putDouble(entry.getKey(), (Double) val);
                else if (val instanceof Integer)
                    bundle.putInt(entry.getKey(), (Integer) val);
                else if (val instanceof Float)
                    bundle.putFloat(entry.getKey(), (Float) val);
                else if (val instanceof Short)
                    bundle.putShort(entry.getKey(), (Short) val);
            }
        }

        return bundle;
    }
}
