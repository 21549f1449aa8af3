/*
 * Stand-in for the Facebook SDK and its Graph API server (not them): a request for a Graph path,
 * answered on the main looper from the token it carries and the current profile. It knows "me"
 * (the token's user id and the profile's name, or just the "fields" asked for); a missing or
 * expired token and any other path are answered with an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken _accessToken;
    private final String _graphPath;
    private final Callback _callback;
    private Bundle _parameters = new Bundle();
    private HttpMethod _httpMethod = HttpMethod.GET;
    private Object _tag;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        _accessToken = accessToken;
        _graphPath = graphPath;
        _callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        _parameters = parameters;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        _httpMethod = httpMethod;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> _callback.onCompleted(_answer()));
    }

    private GraphResponse _answer() {
        if (_accessToken == null || _accessToken.isExpired() || _accessToken != AccessToken.getCurrentAccessToken()) {
            return _error(190, "OAuthException", "Error validating access token.");
        }
        if (!"me".equals(_graphPath) || _httpMethod != HttpMethod.GET) {
            return _error(2500, "OAuthException", "Unknown path components: /" + _graphPath);
        }
        try {
            Profile profile = Profile.getCurrentProfile();
            JSONObject me = new JSONObject()
                    .put("id", _accessToken.getUserId())
                    .put("name", profile == null ? "" : profile.getName());
            String fields = _parameters.getString("fields");
            if (fields != null) {
                // Names absent from me are dropped silently, where the Graph API answers an
                // unknown field with an error.
                me = new JSONObject(me, fields.split(","));
            }
            return new GraphResponse(me, null);
        } catch (Exception e) {
            return _error(1, "GraphMethodException", String.valueOf(e));
        }
    }

    private static GraphResponse _error(int errorCode, String errorType, String errorMessage) {
        return new GraphResponse(null, new FacebookRequestError(400, errorCode, errorType, errorMessage));
    }
}
