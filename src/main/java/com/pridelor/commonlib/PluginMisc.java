package com.pridelor.commonlib;

/**
 * Holds the type of the last push message, set by PushService or by the activity that a push
 * notification opened; native code reads it through getPushType.
 */
public class PluginMisc {
    /**
     * Starts as "" so a read before any push gets an empty string, not null.
     */
    private static String _pushType = "";

    public static void setPushType(String pushType) {
        _pushType = pushType;
    }

    public static String getPushType() {
        return _pushType;
    }
}
