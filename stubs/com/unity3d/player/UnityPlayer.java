// Stand-in for the Unity engine's UnityPlayer: it holds the game's activity and logs each message
// that the plug-in sends to a Unity object, so that a run or a test sees it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + " " + method + " " + message);
    }
}
