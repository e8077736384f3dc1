/*
 * Tracks whether any account of type "com.google" exists, and broadcasts a plugin-changed intent
 * only when that state flips. Each intent runs on the IntentService worker thread, where the live
 * account check is compared with a flag saved in default shared preferences. On a change the new
 * value is stored and a broadcast is sent carrying the plugin's content URI. The incoming intent's
 * action and data are never read.
 */
package com.sonyericsson.socialengine.plugins.picasa.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.socialengine.plugins.picasa.Utils;

/**
 * Service to handle account changes for the Picasa plugin.
 */
public class AccountChangeService extends IntentService {

    private static final String WORKER_THREAD_NAME =
            "com.sonyericsson.socialengine.plugins.picasa.sync.AccountChangeService";
    public static final String HANDLE_ACCOUNT_CHANGE =
            "com.sonyericsson.socialengine.plugins.picasa.sync.HANDLE_ACCOUNT_CHANGED";

    public AccountChangeService() {
        super(WORKER_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context appContext = this.getApplicationContext();
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        boolean isEnabled = isAccountEnabled();
        // The false default means a first run with no Google accounts sends nothing, while a first
        // run with one or more accounts stores true and broadcasts.
        boolean wasEnabled = appPrefs.getBoolean(Utils.PREFS_ACCOUNT_ENABLED, false);
        if (isEnabled != wasEnabled) {
            Editor editor = appPrefs.edit();
            editor.putBoolean(Utils.PREFS_ACCOUNT_ENABLED, isEnabled);
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the next queued intent compares against the new value.
            editor.apply();
            Uri pluginRootUri =
                    new Uri.Builder().scheme("content").authority(Utils.AUTHORITY).build();
            Intent pluginChangeIntent = new Intent(Utils.PLUGIN_CHANGED, pluginRootUri);
            this.sendBroadcast(pluginChangeIntent);
        }
    }

    /**
     * Return whether the account is enabled or not.
     *
     * @return True if at least one Google account exists, false otherwise.
     */
    boolean isAccountEnabled() {
        Context context = this.getApplicationContext();
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(Utils.ACCOUNT_TYPE);
        // An empty array, meaning no Google accounts, yields false.
        return accounts.length > 0;
    }
}
