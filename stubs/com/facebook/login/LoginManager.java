/*
 * Stand-in for the Facebook SDK's login (not the SDK). A login or permission request starts the
 * login screen for result, with the permissions, whether they are read or publish ones and the
 * login behaviour as extras. The person's answer comes back through the activity's
 * onActivityResult and the CallbackManager: RESULT_OK with the string extras "user_id" and
 * "user_name" and the string-list extras "granted" and "declined"; RESULT_CANCELED; or an
 * "error" extra. Success sets the current AccessToken (adding to the same user's earlier
 * grants) and Profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    public static final String LOGIN_ACTIVITY = "com.facebook.FacebookActivity";
    /**
     * Every token this stub makes is a random UUID that expires a fixed 60 days after login, while
     * the SDK takes both the token and its expiry from Facebook's answer.
     */
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager _instance;

    private LoginBehavior _loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        if (_instance == null) {
            _instance = new LoginManager();
        }
        return _instance;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        _loginBehavior = loginBehavior;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        _startLogin(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        _startLogin(activity, permissions, "publish");
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * The cast throws ClassCastException for any other CallbackManager, while the SDK rejects one
     * it did not create with a FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> _onLoginResult(resultCode, data, callback));
    }

    private void _startLogin(Activity activity, Collection<String> permissions, String permissionType) {
        Intent intent = new Intent().setClassName(activity, LOGIN_ACTIVITY)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("permission_type", permissionType)
                .putExtra("login_behavior", _loginBehavior.name());
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private void _onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra("error")) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        String userId = data.getStringExtra("user_id");
        Set<String> granted = _stringSet(data, "granted");
        Set<String> declined = _stringSet(data, "declined");

        Set<String> permissions = new HashSet<>();
        Set<String> declinedPermissions = new HashSet<>();
        AccessToken previous = AccessToken.getCurrentAccessToken();
        if (previous != null && previous.getUserId().equals(userId)) {
            permissions.addAll(previous.getPermissions());
            declinedPermissions.addAll(previous.getDeclinedPermissions());
        }
        permissions.addAll(granted);
        permissions.removeAll(declined);
        declinedPermissions.addAll(declined);
        declinedPermissions.removeAll(granted);

        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), userId, permissions, declinedPermissions,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(userId, data.getStringExtra("user_name")));
        callback.onSuccess(new LoginResult(accessToken, granted, declined));
    }

    private static Set<String> _stringSet(Intent data, String name) {
        ArrayList<String> values = data.getStringArrayListExtra(name);
        return values == null ? new HashSet<>() : new HashSet<>(values);
    }
}
