/*
 * Forwards every broadcast it receives to AccountChangeService, copying only the data URI, so the
 * service alone decides whether the account state actually changed.
 */
package com.sonyericsson.socialengine.plugins.picasa.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that handles account changes,
 * and forward account changed intents to the {@link AccountChangeService}.
 */
public class AccountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent appIntent = new Intent(
                AccountChangeService.HANDLE_ACCOUNT_CHANGE,
                intent.getData(), context, AccountChangeService.class);
        context.startService(appIntent);
    }
}
