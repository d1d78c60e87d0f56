package com.fennelia.common;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AppHelper {

    private static final String module = AppHelper.class.getName();

    private static Activity currentActivity;
    private static boolean isUnityApp = true;

    /**
     * Get the Activity for create a View.
     *
     * @return Activity where to create a View
     */
    public static Activity getActivity() {
        // An activity set through setActivity takes precedence over UnityPlayer.currentActivity.
        if (currentActivity != null)
            return currentActivity;
        Log.d(module, "getActivity : " + UnityPlayer.currentActivity.getLocalClassName());
        return UnityPlayer.currentActivity;
    }

    /**
     * @param pActivity Activity current
     */
    public static void setActivity(Activity pActivity) {
        // Any explicit activity turns Unity messaging off. Nothing resets this flag, so
        // isRunningOnUnity stays false afterwards.
        isUnityApp = false;
        currentActivity = pActivity;
    }

    public static boolean isRunningOnUnity() {
        return isUnityApp;
    }

}
