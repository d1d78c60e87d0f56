/*
 * Holds the static push state shared by the calls Unity makes, the activity lifecycle hooks and
 * PushIntentService. Registration first checks Play services, then reuses a registration id cached
 * in SharedPreferences when it was stored under the current versionCode. Otherwise it registers
 * with GCM on an AsyncTask and stores the new id together with that version. Either way the id
 * reaches the Unity object "Fennelia" through SetDeviceTokenForRemoteNotifications. Incoming
 * payloads collect in a synchronized list that getRemoteNotifications drains as a whole.
 */
package com.fennelia.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushNotifications {

    static String TAG = "PushNotifications";

    private static final String module = PushNotifications.class.getName();

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog that checkPlayServices shows.
     */
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PUSH_EXTRA_DATA = "com.fennelia.PushData";

    /**
     * Becomes true on resume and false on pause. PushIntentService reads it from its worker thread
     * to choose between queueing a message and posting it to the tray.
     */
    private static boolean _isInForeground;
    /**
     * Counter handed out by getNotificationId and set back to 0 by clearNotifications.
     */
    private static int _count;

    static GoogleCloudMessaging gcm;
    /**
     * SENDER_ID must be set before registerInBackground runs, because the background task reads it
     * when it calls register.
     */
    static String SENDER_ID;
    static String regid;

    /**
     * Holds JSON strings added by PushIntentService and FenneliaUnityPlayerActivity.onResume, and
     * is drained by getRemoteNotifications.
     */
    public static List<String> notifications = Collections.synchronizedList(new ArrayList<String>());


    // Native Interface
    ///////////////////////////////////////////////////////////////////

    public static void registerForRemoteNotifications(String senderId) {
        Log.i(module, "registerForRemoteNotifications");
        // When Play services are unavailable, nothing is registered and Unity receives no token. A
        // later call has to try again.
        if (checkPlayServices()) {
            SENDER_ID = senderId;
            gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());

            regid = getRegistrationId(AppHelper.getActivity());

            // getRegistrationId returns "" both when no id is stored and when the app version has
            // changed, so either case leads to a fresh registration.
            if (regid == null || regid.equals("")) {
                registerInBackground();
            } else {
                Log.i(module, "Already registered: registrationId = " + regid);
                if (AppHelper.isRunningOnUnity()) {
                    UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
                }
            }
        }
    }

    public static void clearNotifications() {
        // cancelAll removes every notification this app has posted, including the one under
        // PushIntentService.NOTIFICATION_ID.
        NotificationManager mNotificationManager = (NotificationManager) AppHelper.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        _count = 0;
    }


    // Internal methods
    //////////////////////////////////////////////////////////////////

    public static void pause() {
        Log.i(module, "pause");
        _isInForeground = false;
	}

	public static void resume() {
        Log.i(module, "resume");
        _isInForeground = true;
	}

    public static boolean isInForeground() {
        return _isInForeground;
    }

    public static int getNotificationId() {
        // Post-increment returns the current value before advancing it, so right after
        // clearNotifications the calls return 0, then 1, and so on.
        return _count++;
    }

    protected static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId == null || registrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.

        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        // The file name is the current activity's simple class name, so an id stored from one
        // activity class is found only while the same class is current.
        return AppHelper.getActivity().getSharedPreferences(AppHelper.getActivity().getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            // The manifest versionCode is the key that decides whether a stored registration id is
            // still valid.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * GCM register blocks on the network, so it runs in an AsyncTask instead of on the caller's
     * thread. On success the id is stored and sent to Unity. On failure only a log line is
     * written, because onPostExecute ignores the returned message.
     */
    protected static void registerInBackground() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        // gcm may still be null if this task runs before
                        // registerForRemoteNotifications has created it, so it is created here
                        // from the current activity.
                        gcm = GoogleCloudMessaging.getInstance(AppHelper.getActivity());
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;

                    storeRegistrationId(AppHelper.getActivity(), regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    Log.e(TAG, msg);
                }
                catch(Exception e){
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }

        }.execute(null, null, null);
    }

    protected static boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppHelper.getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // A recoverable problem, such as missing or outdated Play services, shows a dialog
                // to the user. The method still returns false, so registration does not continue
                // on this call.
                GooglePlayServicesUtil.getErrorDialog(resultCode, AppHelper.getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously, which is acceptable here because this runs on the
        // AsyncTask's background thread.
        editor.commit();

        if (AppHelper.isRunningOnUnity())
            UnityPlayer.UnitySendMessage("Fennelia", "SetDeviceTokenForRemoteNotifications", regid);
    }

    public static String[] getRemoteNotifications()
    {
        // The queue is copied and then cleared under its lock, so each notification is handed to
        // Unity once, and none that PushIntentService adds meanwhile is lost.
        synchronized (notifications) {
            // If the queue is empty, an empty array is returned.
            String [] array = notifications.toArray(new String[notifications.size()]);
            notifications.clear();
            return array;
        }
    }
}
