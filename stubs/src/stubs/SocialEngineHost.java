/*
 * Stand-in for the host app (the social app on the phone) and for Android around it: the start.
 * Run in Robolectric from the command line, for example
 *   mvn -q test -Dtest=SocialEngineHost -Dhost.uri=content://com.sonyericsson.socialengine.plugins.picasa/albums
 * it adds the Google account (ShadowAccountManager stands in for Google sign-in), starts the
 * web-album server stand-in, and does one host action through the application's ContentResolver,
 * with the provider that Android creates from the manifest. Settings (system properties):
 *   host.action   query (default), insert, update or accounts
 *   host.uri      the content uri to query, or to insert into and then query
 *   host.message  the comment text to insert; left out, the insert puts no message value
 *   host.enabled  true or false, for update
 *   host.account  the Google account name (default alice@gmail.com), or none
 *   host.token    the account's token (default alice-token)
 *   picasa.data   the web-album server's data file (default stubs/webalbums.xml)
 * It is not a test: surefire's default run does not pick it up.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sonyericsson.socialengine.plugins.picasa.sync.AccountChangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Does what the host and Android do with the plug-in, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialEngineHost {

    private static final String META_DATA = "content://com.sonyericsson.socialengine.plugins.picasa/meta_data";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addGoogleAccount(app, System.getProperty("host.account", "alice@gmail.com"),
                System.getProperty("host.token", "alice-token"));
        PicasaWebServer.start();
        ContentResolver resolver = app.getContentResolver();
        String action = System.getProperty("host.action", "query");
        String uri = System.getProperty("host.uri", META_DATA);
        if ("insert".equals(action)) {
            ContentValues values = new ContentValues();
            String message = System.getProperty("host.message");
            if (message != null) {
                values.put("message", message);
            }
            System.out.println("inserted: " + resolver.insert(Uri.parse(uri), values));
            print(resolver.query(Uri.parse(uri), null, null, null, null));
        } else if ("update".equals(action)) {
            ContentValues values = new ContentValues();
            values.put("enabled", Boolean.parseBoolean(System.getProperty("host.enabled", "true")));
            resolver.update(Uri.parse(META_DATA), values, null, null);
            shadowOf(Looper.getMainLooper()).idle();
            printPluginChanged(app);
            Intent activity = shadowOf(app).getNextStartedActivity();
            System.out.println("activity started: " + activity);
            print(resolver.query(Uri.parse(META_DATA), null, null, null, null));
        } else if ("accounts".equals(action)) {
            app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            runStartedServices(app);
            printPluginChanged(app);
            System.out.println("account_enabled: " + PreferenceManager
                    .getDefaultSharedPreferences(app).getAll().get("account_enabled"));
        } else {
            print(resolver.query(Uri.parse(uri), null, null, null, null));
        }
    }

    /**
     * Adds a Google account with the photo service and its token, as Google sign-in would; the
     * account name "none" adds none.
     */
    public static void addGoogleAccount(Application app, String name, String token) {
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAuthenticator("com.google");
        if (!"none".equals(name)) {
            Account account = new Account(name, "com.google");
            shadowOf(accountManager).addAccount(account);
            shadowOf(accountManager).setFeatures(account, new String[] {"service_lh2"});
            accountManager.setAuthToken(account, "lh2", token);
        }
    }

    /**
     * Delivers pending broadcasts, then runs each service started meanwhile as Android would,
     * until its worker is done.
     */
    public static void runStartedServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<AccountChangeService> service =
                    Robolectric.buildService(AccountChangeService.class, started);
            service.create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            service.destroy();
        }
    }

    private static void printPluginChanged(Application app) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.sonyericsson.socialengine.PLUGIN_CHANGED".equals(intent.getAction())) {
                System.out.println("broadcast: " + intent);
                count++;
            }
        }
        System.out.println("PLUGIN_CHANGED broadcasts: " + count);
    }

    private static void print(Cursor cursor) {
        if (cursor == null) {
            System.out.println("cursor: null");
            return;
        }
        System.out.println("columns: " + Arrays.toString(cursor.getColumnNames()));
        while (cursor.moveToNext()) {
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            System.out.println("row: " + Arrays.toString(row));
        }
        Bundle extras = cursor.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("extra: " + key + "=" + extras.get(key));
        }
        System.out.println("rows: " + cursor.getCount());
        cursor.close();
    }
}
