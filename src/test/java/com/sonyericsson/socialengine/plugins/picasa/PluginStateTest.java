/*
 * Robolectric tests that drive the plug-in's meta_data row through its content provider. They read
 * the enabled column, update it with ContentValues, send the system's account-changed broadcast,
 * and count the PLUGIN_CHANGED broadcasts the application has sent. SocialEngineHost sets up the
 * accounts. After each update the test idles the main looper, and after each account change it
 * runs the started services, so queued work finishes before the asserts.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SocialEngineHost;

/**
 * The plug-in's state in meta_data, its update, and account changes, as the host and Android
 * drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStateTest {

    private static final Uri META_DATA = Uri.parse("content://" + Utils.AUTHORITY + "/meta_data");

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void metaDataTellsWhetherAGoogleAccountExists() {
        // With no account yet, the row reports "0". Adding an account is expected to turn it into
        // "1" without any update call.
        assertEquals("0", enabled());
        SocialEngineHost.addGoogleAccount(mApp, "alice@gmail.com", "alice-token");
        assertEquals("1", enabled());
    }

    @Test
    public void updateStoresTheFlagAndBroadcasts() {
        SocialEngineHost.addGoogleAccount(mApp, "alice@gmail.com", "alice-token");
        setEnabled(false);
        assertEquals("0", enabled());
        // The count covers every broadcast sent in this test, so 1 and then 2 means each update
        // sends exactly one PLUGIN_CHANGED.
        assertEquals(1, pluginChangedCount());
        setEnabled(true);
        assertEquals("1", enabled());
        assertEquals(2, pluginChangedCount());
    }

    @Test
    public void enablingWithoutAccountAsksToAddOne() {
        SocialEngineHost.addGoogleAccount(mApp, "none", null);
        setEnabled(true);
        assertEquals(0, pluginChangedCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains(Utils.PREFS_ENABLED));
        Intent addAccount = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(addAccount);
        // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((addAccount.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("0", enabled());
    }

    @Test
    public void accountChangesBroadcastOnlyWhenTheStateFlips() {
        SocialEngineHost.addGoogleAccount(mApp, "alice@gmail.com", "alice-token");
        setEnabled(true);
        // The count is taken after the enabling update, so only broadcasts from account changes
        // are measured. The first change adds one; the second, with the same accounts, adds none.
        int before = pluginChangedCount();
        accountsChanged();
        assertEquals(before + 1, pluginChangedCount());
        accountsChanged();
        assertEquals(before + 1, pluginChangedCount());

        // The stored flag stays, but without an account the plug-in reads as disabled.
        shadowOf(AccountManager.get(mApp)).removeAllAccounts();
        accountsChanged();
        assertEquals(before + 2, pluginChangedCount());
        // Reading with a default of true makes a missing key fail too, so this checks that false
        // was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp)
                .getBoolean(Utils.PREFS_ACCOUNT_ENABLED, true));
        assertEquals("0", enabled());
    }

    private void accountsChanged() {
        mApp.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // Running the started services makes any work the broadcast started finish before the
        // caller counts broadcasts.
        SocialEngineHost.runStartedServices(mApp);
    }

    private void setEnabled(boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        mApp.getContentResolver().update(META_DATA, values, null, null);
        // Idling the main looper runs what the update posted to the main thread, so its effects
        // are visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String enabled() {
        try (Cursor cursor = mApp.getContentResolver().query(META_DATA, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The flag comes back as a string, hence the "0" and "1" compares. A missing row fails
            // the test at moveToFirst.
            return cursor.getString(cursor.getColumnIndexOrThrow("enabled"));
        }
    }

    private int pluginChangedCount() {
        int count = 0;
        // Robolectric keeps every broadcast sent since the test began, so the result is a running
        // total, not a count since the last call.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (Utils.PLUGIN_CHANGED.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
