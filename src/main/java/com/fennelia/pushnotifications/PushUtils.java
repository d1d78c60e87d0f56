package com.fennelia.pushnotifications;

import android.os.Bundle;

import com.fennelia.common.Json;

import java.util.HashMap;
import java.util.Map;

public class PushUtils {

    /**
     * @return the JSON text of the bundle's keys and values
     */
    public static String buildJsonNotification(Bundle extras) {
        Map<String, Object> notification = new HashMap<String, Object>();
        for (String key : extras.keySet())
            notification.put(key, extras.get(key));
        return Json.toJson(notification).toString();
    }
}
