/*
 * Stand-in for the Facebook SDK (not the SDK): the signed-in user's public profile, set by a
 * successful login screen and kept in memory.
 */
package com.facebook;

import android.net.Uri;

public final class Profile {
    private static Profile _current;

    private final String _id;
    private final String _name;

    public Profile(String id, String name) {
        _id = id;
        _name = name;
    }

    public static Profile getCurrentProfile() {
        return _current;
    }

    public static void setCurrentProfile(Profile profile) {
        _current = profile;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + _id + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
