// Stand-in for the Facebook SDK's GraphObject: one object that the Graph server answered.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
