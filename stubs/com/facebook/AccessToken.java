/*
 * Stand-in for the Facebook SDK (not the SDK): the signed-in user's token, set by a successful
 * login screen and kept in memory.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken _current;

    private final String _token;
    private final String _userId;
    private final Set<String> _permissions;
    private final Set<String> _declinedPermissions;
    private final Date _expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> declinedPermissions, Date expires) {
        _token = token;
        _userId = userId;
        // A null permissions or declined collection throws NullPointerException here, while the
        // SDK treats null as empty.
        _permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        _declinedPermissions = Collections.unmodifiableSet(new HashSet<>(declinedPermissions));
        _expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return _current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        _current = accessToken;
    }

    public String getToken() {
        return _token;
    }

    public String getUserId() {
        return _userId;
    }

    public Set<String> getPermissions() {
        return _permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return _declinedPermissions;
    }

    public boolean isExpired() {
        return new Date().after(_expires);
    }
}
