/*
 * Stand-in for the Facebook SDK (not the SDK): what a successful login screen granted.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public final class LoginResult {
    private final AccessToken _accessToken;
    private final Set<String> _recentlyGrantedPermissions;
    private final Set<String> _recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        _accessToken = accessToken;
        _recentlyGrantedPermissions = recentlyGrantedPermissions;
        _recentlyDeniedPermissions = recentlyDeniedPermissions;
    }
}
