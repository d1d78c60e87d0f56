// Stand-in for the Facebook SDK's Request: one Graph API call, answered by the stand-in's
// GraphServer with the request's access token, or else the session's.
package com.facebook;

import android.os.Bundle;

public class Request {

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public Request(Session session, String graphPath) {
        this(session, graphPath, null, HttpMethod.GET);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
    }

    public Response executeAndWait() {
        String token = parameters.getString("access_token");
        if (token == null && session != null)
            token = session.getAccessToken();
        parameters.remove("access_token");
        return new Response(GraphServer.handle(token, httpMethod, graphPath, parameters));
    }
}
