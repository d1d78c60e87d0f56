// Stand-in for Facebook's Graph server: a small in-memory graph. It accepts the tokens of open
// sessions; POST stores its parameters as a new object, GET answers the object at a path ("me"
// is the session's user), DELETE removes it.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class GraphServer {

    static final String USER_ID = "100000000000001";

    private static final Set<String> openTokens = new HashSet<String>();
    private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
    private static int lastId = 0;

    static synchronized void open(String token) {
        openTokens.add(token);
    }

    static synchronized void close(String token) {
        openTokens.remove(token);
    }

    /** @return the JSON that the server answers, or a FacebookRequestError */
    static synchronized Object handle(String token, HttpMethod method, String path, Bundle parameters) {
        if (token == null || !openTokens.contains(token))
            return new FacebookRequestError("(#190) Invalid OAuth access token.");
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.equals("me") || path.startsWith("me/"))
            path = USER_ID + path.substring(2);
        if (!objects.containsKey(USER_ID))
            objects.put(USER_ID, object("id", USER_ID, "name", "Stand-in Player"));
        try {
            switch (method) {
                // Any open token may post here whatever permissions its session holds, while the
                // real Graph API refuses a publish without a publish permission.
                case POST:
                    JSONObject created = new JSONObject();
                    for (String key : parameters.keySet())
                        created.put(key, parameters.get(key));
                    String id = USER_ID + "_" + (++lastId);
                    created.put("id", id);
                    objects.put(id, created);
                    return object("id", id);
                case DELETE:
                    if (objects.remove(path) != null)
                        return new JSONObject().put("success", true);
                    break;
                default:
                    if (objects.containsKey(path))
                        return objects.get(path);
            }
        } catch (JSONException e) {
            return new FacebookRequestError(e.getMessage());
        }
        return new FacebookRequestError("(#803) Unknown path: " + path);
    }

    private static JSONObject object(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2)
                json.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
