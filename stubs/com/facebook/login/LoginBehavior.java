/*
 * Stand-in for the Facebook SDK (not the SDK): how the login screen signs the person in.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK,
    WEB_ONLY,
    DEVICE_AUTH,
}
