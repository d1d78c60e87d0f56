// Stand-in for the Facebook SDK's GraphObjectList: a list that the Graph server answered.
package com.facebook.model;

import org.json.JSONArray;

public class GraphObjectList {

    private final JSONArray json;

    public GraphObjectList(JSONArray json) {
        this.json = json;
    }

    public JSONArray getInnerJSONArray() {
        return json;
    }
}
