/*
 * Holds constants shared across the plugin: the provider authority, the PLUGIN_CHANGED broadcast
 * action, the two preference keys the provider reads and writes, and the 1600-pixel cap on each
 * image side.
 */
package com.sonyericsson.socialengine.plugins.picasa;

/**
 * This is the class which shares different stuff used across the plugin
 */
public class Utils {

    /**
     * Upper limit for how many pixels a side of a loaded image can have.
     */
    public static final int PICASA_IMAGE_UPPER_LIMIT = 1600;

    /**
     * Sent when something changes on the this plugin.
     */
    public static final String PLUGIN_CHANGED = "com.sonyericsson.socialengine.PLUGIN_CHANGED";

    /**
     * Stores the latest known state of the plugin.
     */
    public static final String PREFS_ENABLED = "plugin_enabled";

    /**
     * The account type that AccountManager uses for Google accounts.
     */
    public static final String ACCOUNT_TYPE = "com.google";

    /**
     * The authority to be used for the picasa plugin provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.socialengine.plugins.picasa";

    /**
     * Stores the state of having Picasa account or not.
     */
    public static final String PREFS_ACCOUNT_ENABLED = "account_enabled";

}
