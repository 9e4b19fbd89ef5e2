/*
 * Turns requests to switch on alert features into permission checks, stored preference flags and
 * Firebase topic subscriptions. Each request method stores a one-shot callback and checks the
 * notification permission, the coarse location permission or both, each under its own request
 * code. If every permission is already granted, it calls the matching finish method at once.
 * Otherwise the system prompt is shown, and the flow resumes when that code is passed to
 * handlePermissionResult on grant or to showResultDialog on denial. Finish methods write a boolean
 * flag, subscribe the alert features to one messages topic, then report to the callback and clear
 * it.
 */
package com.dravitro.auroranotifier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import app.base.NotificationChannels;

// Request codes 203-207 and 212 ask for the notification permission,
// 208, 209, 211 and 213-216 for the coarse location permission.
public class NotificationAlertController {

    /**
     * Must be an Activity whenever a permission is requested or the rationale is checked, since
     * those paths cast it; it is also used for dialogs and string lookup.
     */
    Context context = null;
    AlertSettingsFragment settings = null;
    /**
     * Holds the per-feature boolean flags written by the finish methods and read by
     * anyAlertEnabled, plus the hasRejectedAtLeastOnce marker.
     */
    SharedPreferences preferences = null;

    /**
     * One pending callback per feature. A new request for the same feature replaces it, and the
     * finish method calls it once and then sets it to null, so a repeated result for that code
     * reaches nobody.
     */
    BooleanCallback automaticCallback = null;
    BooleanCallback bzbtCallback = null;
    BooleanCallback forecastCallback = null;
    BooleanCallback alertCallback = null;
    BooleanCallback localAlertCallback = null;
    BooleanCallback observationCallback = null;
    BooleanCallback sunBasedCallback = null;
    BooleanCallback overcastCallback = null;
    BooleanCallback preferenceCallback = null;
    /**
     * Key to set true when a 213 or 214 location request completes; it is held across the system
     * prompt because the result methods receive only the request code.
     */
    String pendingPreferenceKey = null;

    public NotificationAlertController(Context context,
                                       AlertSettingsFragment settings,
                                       SharedPreferences preferences) {
        this.context = context;
        this.settings = settings;
        this.preferences = preferences;
    }

    /**
     * Shared shape of the finish methods: on success, persist the feature flag and, for alert
     * features, subscribe to the topic; in either case, notify and drop the callback. A false
     * result writes nothing, so a flag that was already true stays true.
     */
    void finishObservationAlert(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("observation_alert", true);
            editor.apply();
            // Every alert feature subscribes to this same topic, so enabling any one of them joins
            // the same stream.
            FirebaseMessaging.getInstance()
                    .subscribeToTopic("auroranotifier-messages2");
        }

        if (observationCallback != null) {
            observationCallback.onResult(enabled);
            observationCallback = null;
        }
    }

    /**
     * Only stores the flag; unlike the alert features, this one subscribes to no topic.
     */
    void finishSunBased(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("sunBased", true);
            editor.apply();
        }

        if (sunBasedCallback != null) {
            sunBasedCallback.onResult(enabled);
            sunBasedCallback = null;
        }
    }

    /**
     * Completes requestPreference with its caller-chosen key; the flag is written only on success
     * with a pending key.
     */
    void finishPreference(boolean enabled, String key) {
        if (enabled && pendingPreferenceKey != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.apply();
        }

        if (preferenceCallback != null) {
            preferenceCallback.onResult(enabled);
            preferenceCallback = null;
        }
    }

    /**
     * Leaves the topic only when none of the six flags read by anyAlertEnabled is true; this
     * method reads flags but clears none.
     */
    void unsubscribeIfNoAlerts() {
        boolean anyAlert = anyAlertEnabled();
        if (!anyAlert) {
            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic("auroranotifier-messages2");

        }
    }

    void clearState() {
    }

    /**
     * Denial path: ends the pending flow for the code with false, so its callback reports failure,
     * then shows an error dialog. Example: 208, the location step of the local alert, calls
     * finishLocalAlert(false) and shows the location message.
     */
    public void showResultDialog(int requestCode) {
        if (requestCode == 203) {
            finishAlertActive(false);

        } else if (requestCode == 204) {
            finishLocalAlert(false);

        } else if (requestCode == 205) {
            finishObservationAlert(false);
        } else if (requestCode == 206) {
            finishBzbtNotification(false);
        } else if (requestCode == 207) {
            finishForecastNotification(false);
        } else if (requestCode == 208) {
            finishLocalAlert(false);
        } else if (requestCode == 209) {
            finishObservationAlert(false);
        } else if (requestCode == 212) {
            finishAutomaticSetup(false);
        } else if (requestCode == 211) {
            finishAutomaticSetup(false);
        } else if (requestCode == 215) {
            finishSunBased(false);
        } else if (requestCode == 216) {
            finishOvercast(false);
        } else if (requestCode == 213 || requestCode == 214) {
            // Permission denied: drop the pending preference key
            finishPreference(false, pendingPreferenceKey);
            pendingPreferenceKey = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Location codes get the location error text; notification codes and any unlisted code get
        // the generic error text.
        if (requestCode != 208
                && requestCode != 209
                && requestCode != 211
                && requestCode != 213
                && requestCode != 214
                && requestCode != 215
                && requestCode != 216) {
            builder.setMessage(context.getString(R.string.error_text));
            builder.setTitle(context.getString(R.string.error_title_text));
        } else {
            builder.setMessage(context.getString(R.string
                    .error_location));
            builder.setTitle(context.getString(R.string.error_title_text));
        }
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Two-step request: notification first (212), then location (211). A false return means a
     * prompt is pending; when 212 reaches handlePermissionResult, that method checks location
     * under 211 itself, so the chain continues without calling this again.
     */
    public boolean requestAutomaticSetup(BooleanCallback callback) {
        automaticCallback = callback;
        boolean ok = ensureNotificationPermission(212);
        if (ok) {
            ok = ensureLocationPermission(211);
        }
        if (ok) {
            finishAutomaticSetup(true);
        }
        return ok;
    }

    public boolean requestBzbtNotification(BooleanCallback callback) {
        bzbtCallback = callback;
        boolean ok = ensureNotificationPermission(206);
        if (ok) {
            finishBzbtNotification(true);
        }
        return ok;
    }

    public boolean requestForecastNotification(BooleanCallback callback) {
        forecastCallback = callback;
        boolean ok = ensureNotificationPermission(207);
        if (ok) {
            finishForecastNotification(true);
        }
        return ok;
    }

    public boolean requestAlertActive(BooleanCallback callback) {
        alertCallback = callback;
        boolean ok = ensureNotificationPermission(203);
        if (ok) {
            finishAlertActive(true);
        }
        return ok;
    }

    public boolean requestLocalAlert(BooleanCallback callback) {
        localAlertCallback = callback;
        boolean ok = ensureNotificationPermission(204);
        if (ok) {
            ok = ensureLocationPermission(208);
        }
        if (ok) {
            finishLocalAlert(true);
        }
        return ok;
    }

    /**
     * Needs location only; finishOvercast subscribes to no topic.
     */
    public boolean requestOvercast(BooleanCallback callback) {
        overcastCallback = callback;
        boolean ok = ensureLocationPermission(216);
        if (ok) {
            finishOvercast(true);
        }
        return ok;
    }

    public boolean requestObservation(BooleanCallback callback) {
        observationCallback = callback;
        boolean ok = ensureNotificationPermission(205);
        if (ok) {
            ok = ensureLocationPermission(209);
        }
        if (ok) {
            finishObservationAlert(true);
        }
        return ok;
    }

    public boolean requestSunBased(BooleanCallback callback) {
        sunBasedCallback = callback;
        boolean ok = ensureLocationPermission(215);
        if (ok) {
            finishSunBased(true);
        }
        return ok;
    }

    /**
     * requestCode is used as given for the location prompt, but the result methods match only 213
     * and 214, so another code finishes nothing later. A key pending from an earlier call is
     * overwritten.
     */
    public boolean requestPreference(int requestCode, String preferenceKey,
                                     BooleanCallback callback) {
        preferenceCallback = callback;
        pendingPreferenceKey = preferenceKey;
        boolean ok = ensureLocationPermission(requestCode);
        if (ok) {
            finishPreference(true, preferenceKey);
        }
        return ok;
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts the
     * asynchronous system prompt and returns false, and the answer arrives later under
     * requestCode.
     */
    public boolean ensureLocationPermission(int requestCode) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, requestCode);
            return false;
        } else {
            return true;
        }
    }

    public boolean ensureNotificationPermission(int requestCode) {
        // Before Android 13 notifications need no runtime permission, so this returns true without
        // prompting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Shows the warning only when prompts are judged blocked; the request is issued
                // either way.
                showNotificationError();
                ActivityCompat.requestPermissions((Activity) context, new String[] {
                        Manifest.permission.POST_NOTIFICATIONS
                }, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Grant path: the request code alone selects the next step, with no grant result passed in.
     * The first step of a two-step request checks location next; for example, 204 calls
     * ensureLocationPermission(208), and if that prompts, the flow finishes later when 208 arrives
     * here.
     */
    public void handlePermissionResult(int requestCode) {
        if (requestCode == 208
                || requestCode == 209
                || requestCode == 211
                || requestCode == 213
                || requestCode == 214
                || requestCode == 215
                || requestCode == 216) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            editor.putBoolean("sunBased", true);
            editor.apply();

        }

        if (requestCode == 203) {
            finishAlertActive(true);
        } else if (requestCode == 204) {
            if (ensureLocationPermission(208)) {
                finishLocalAlert(true);
            }
        } else if (requestCode == 205) {
            if (ensureLocationPermission(209)) {
                finishObservationAlert(true);
            }
        } else if (requestCode == 209) {
            finishObservationAlert(true);
        } else if (requestCode == 206) {
            finishBzbtNotification(true);
        } else if (requestCode == 207) {
            finishForecastNotification(true);
        } else if (requestCode == 208) {
            finishLocalAlert(true);
        } else if (requestCode == 212) {
            if (ensureLocationPermission(211)) {
                finishAutomaticSetup(true);
            }
        } else if (requestCode == 211) {
            finishAutomaticSetup(true);
        } else if (requestCode == 215) {
            finishSunBased(true);
        } else if (requestCode == 216) {
            finishOvercast(true);
        } else if (requestCode == 213
                || requestCode == 214) {
            // Uses the key saved by requestPreference, then clears it, so a repeated 213 or 214
            // writes nothing.
            finishPreference(true, pendingPreferenceKey);
            pendingPreferenceKey = null;
        }
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permission is read on every version, but its result counts only from Android 13; earlier
     * versions report true.
     */
    public boolean hasNotificationPermission() {
        int perm = ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return perm == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Only these six flags count as alerts; sunBased, notTotallyOvercast and pictures_alert do not
     * keep the topic subscription.
     */
    public boolean anyAlertEnabled() {
        boolean anyAlert = preferences.getBoolean("alertActive", false)
                || preferences.getBoolean("observation_alert", false)
                || preferences.getBoolean("automatic_setup", false)
                || preferences.getBoolean("bzbt_notification_active", false)
                || preferences.getBoolean("localAlertEnabled", false)
                || preferences.getBoolean("forecast_notification", false);
        return anyAlert;
    }

    /**
     * Shows nothing unless isNotificationPermanentlyDenied returns true, and that call may also
     * write the rejection marker; the message resource is parsed as HTML.
     */
    public void showNotificationError() {
        boolean doNotAskForNotificationsAgain =
                isNotificationPermanentlyDenied();
        if (doNotAskForNotificationsAgain) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(android.text.Html.fromHtml(
                    context.getString(R.string.notification_permission_warning)))
                    .setTitle("Error");
            builder.setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Combines the rationale flag with a stored marker. First ask: rationale false and marker
     * false give false. After one denial the rationale is true, so the marker is saved and the
     * result is false. After a denial that blocks prompts the rationale is false and the marker
     * true, giving true.
     */
    public boolean isNotificationPermanentlyDenied() {
        boolean shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.POST_NOTIFICATIONS);
        boolean hasRejectedAtLeastOnce =
                preferences.getBoolean("hasRejectedAtLeastOnce", false);
        boolean doNotAskForNotificationsAgain =
                !shouldShowRequestPermissionRationale
                        && hasRejectedAtLeastOnce;
        if (!doNotAskForNotificationsAgain &&
        shouldShowRequestPermissionRationale) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            editor.putBoolean("hasRejectedAtLeastOnce", true);
            editor.apply();
        }
        return doNotAskForNotificationsAgain;
    }

    /**
     * Posts two notifications in one group: id 1 with inbox-style content and id 9 as the group
     * summary. Reusing fixed ids replaces earlier test notifications instead of stacking them.
     */
    public void sendTestNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        long millis = java.lang.System.currentTimeMillis();
        // From Android 8 posting goes through a channel, so the channel is created first and both
        // builders name my_channel_02 on the same versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels notifier = new NotificationChannels(
                    context);
            notifier.createChannel(false);
        }
        NotificationCompat.InboxStyle bigTextStyle =
                new NotificationCompat.InboxStyle();
        bigTextStyle.setSummaryText(
                Html.fromHtml("This is only for test"));
        // Splitting on the HTML break gives three pieces: the first becomes the expanded title and
        // the other two become inbox lines.
        String[] lines = "Testing notification<br/>about northern ligths<br/>etc.".split(
                "<br/>");
        if (lines.length >= 1) {
            bigTextStyle.setBigContentTitle(Html.fromHtml(lines[0]));
        }
        for (int i = 1; i < lines.length; i++) {
            bigTextStyle.addLine(Html.fromHtml(lines[i]));
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(
                        context)
                        .setContentTitle("Test notification")
                        .setTicker(
                                "Testing notification")
                        .setSmallIcon(
                                R.drawable.notification_icon_foreground)
                        .setWhen(
                                millis)
                        .setContentText(Html.fromHtml(
                                "Testing notification<br/>over "
                                        + "multiple lines"))
                        .setAutoCancel(true)
                        .setStyle(bigTextStyle)
                        .setGroup("com.dravitro.auroranotifier.NOTIFICATIONS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("my_channel_02");
        }
        mNotificationManager.notify(1, builder.build());

        NotificationCompat.Builder builder2 =
                new NotificationCompat.Builder(context)
                        .setContentTitle("Test notification (group)")
                        .setContentText(Html.fromHtml("Testing notification"
                                + "<br/>over multiple lines (group)"))
                        .setTicker("Testing notification (group)")
                        .setSmallIcon(R.drawable.notification_icon_foreground)
                        .setWhen(millis
                        )
                        .setAutoCancel(true)
                        .setGroup("com.dravitro.auroranotifier.NOTIFICATIONS")
                        .setGroupSummary(true)
                        .setGroupAlertBehavior(2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder2.setChannelId("my_channel_02");
        } else {
            // Before Android 8 lights are set per notification: green, on for 100 ms and off for
            // 600 ms.
            builder2.setLights(Color.GREEN,
                    100, 600);
        }
        mNotificationManager.notify(9, builder2.build());
    }

    /**
     * Result hook used by every request and enable method; enabled is false on denial.
     */
    public interface BooleanCallback {
        void onResult(boolean enabled);
    }

    /**
     * Needs no permission: sets the flag and reports success at once; the callback must not be
     * null.
     */
    public void enablePicturesAlert(BooleanCallback callback) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pictures_alert", true);
        editor.apply();
        callback.onResult(true);
    }

    void finishAutomaticSetup(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("automatic_setup", true);
            editor.apply();

            FirebaseMessaging.getInstance()
                    .subscribeToTopic("auroranotifier-messages2");
        }

        if (automaticCallback != null) {
            automaticCallback.onResult(enabled);
            automaticCallback = null;
        }
    }

    void finishBzbtNotification(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("bzbt_notification_active", true);
            editor.apply();

            FirebaseMessaging.getInstance()
                    .subscribeToTopic("auroranotifier-messages2");
        }

        if (bzbtCallback != null) {
            bzbtCallback.onResult(enabled);
            bzbtCallback = null;
        }
    }

    void finishForecastNotification(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("forecast_notification", true);
            editor.apply();

            FirebaseMessaging.getInstance()
                    .subscribeToTopic("auroranotifier-messages2");
        }

        if (forecastCallback != null) {
            forecastCallback.onResult(enabled);
            forecastCallback = null;
        }
    }

    void finishAlertActive(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("alertActive", true);
            editor.apply();

            FirebaseMessaging.getInstance()
                    .subscribeToTopic("auroranotifier-messages2");
        }

        if (alertCallback != null) {
            alertCallback.onResult(enabled);
            alertCallback = null;
        }
    }

    void finishLocalAlert(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("localAlertEnabled", true);
            editor.apply();

            FirebaseMessaging.getInstance()
                    .subscribeToTopic("auroranotifier-messages2");
        }

        if (localAlertCallback != null) {
            localAlertCallback.onResult(enabled);
            localAlertCallback = null;
        }
    }

    /**
     * Writes notTotallyOvercast and subscribes to no topic; anyAlertEnabled does not count this
     * flag.
     */
    void finishOvercast(boolean enabled) {
        if (enabled) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("notTotallyOvercast", true);
            editor.apply();
        }

        if (overcastCallback != null) {
            overcastCallback.onResult(enabled);
            overcastCallback = null;
        }
    }
}
