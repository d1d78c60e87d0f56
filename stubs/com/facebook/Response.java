// Stand-in for the Facebook SDK's Response: what the Graph server answered to a Request.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response {

    private final Object answer;

    Response(Object answer) {
        this.answer = answer;
    }

    public GraphObject getGraphObject() {
        return answer instanceof JSONObject ? new GraphObject((JSONObject) answer) : null;
    }

    public GraphObjectList getGraphObjectList() {
        return answer instanceof JSONArray ? new GraphObjectList((JSONArray) answer) : null;
    }

    public FacebookRequestError getError() {
        return answer instanceof FacebookRequestError ? (FacebookRequestError) answer : null;
    }
}
