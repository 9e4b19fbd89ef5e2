/*
 * Handles the broadcast sent when this app's own package is replaced. If the stored preferences
 * show any of six alert or notification options enabled, it subscribes the device to a Firebase
 * Cloud Messaging topic again so that pushes keep arriving.
 */
package com.dravitro.auroranotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

public class AppUpdateReceiver extends BroadcastReceiver
{
    AuroraApplication app;

    // After an app update, renews the messaging topic when any notification is enabled.
    private void resubscribeIfEnabled(Context context, Intent intent)
    {
        app = ((AuroraApplication)context.getApplicationContext());

        // The preferences are loaded from the same file only if nothing in this process has set
        // them yet; they stay on the application object for later users.
        if (app.prefs == null)
            app.prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

        if (app.prefs.getBoolean("alertActive", false) || app.prefs.getBoolean("observation_alert", false)
                || app.prefs.getBoolean("automatic_setup", false) ||
            app.prefs.getBoolean("bzbt_notification_active", false) || app.prefs.getBoolean("localAlertEnabled", false)
                || app.prefs.getBoolean("forecast_notification", false))
            FirebaseMessaging.getInstance().subscribeToTopic("auroranotifier-messages2");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
            resubscribeIfEnabled(context, intent);
    }
}
