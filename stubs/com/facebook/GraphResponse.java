/*
 * Stand-in for the Facebook SDK (not the SDK): a Graph request's answer, either JSON or an error.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject _jsonObject;
    private final FacebookRequestError _error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        _jsonObject = jsonObject;
        _error = error;
    }

    public JSONObject getJSONObject() {
        return _jsonObject;
    }

    public FacebookRequestError getError() {
        return _error;
    }
}
