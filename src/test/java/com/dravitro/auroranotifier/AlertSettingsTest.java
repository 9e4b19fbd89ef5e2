/*
 * Drives the alert settings tab (page index 2) of a real MainActivity under Robolectric, with the
 * shared replacement server. start() grants a chosen set of permissions, builds the activity,
 * clears every alert flag and waits for the fragment's view. answer() stands in for the system
 * permission prompt. Most tests click a control, read the request code of the permission asked
 * for, answer it, and check the next request or the stored preference. This checks the
 * notification-then-location chains end to end. Topic subscription is read back from
 * FirebaseMessaging.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {
    private static final String TOPIC = "auroranotifier-messages2";
    /**
     * These values match PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;
    private ReplacementServer server;
    private MainActivity activity;
    private AlertSettingsFragment settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        // Each test starts unsubscribed, so any subscription seen later came from that test's own
        // clicks.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC);
    }

    /** The third tab, with the permissions the phone has granted so far. */
    private void start(String... granted) throws Exception {
        // The permissions are put in place before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.app.prefs;
        // The main page's own prompts are done with.
        prefs.edit().putBoolean("hasAskedNotificationPermission", true).putBoolean("hasAskedLocationPermission", true)
                .putBoolean("alertActive", false).putBoolean("localAlertEnabled", false).putBoolean("forecast_notification", false)
                .putBoolean("observation_alert", false).putBoolean("bzbt_notification_active", false)
                .putBoolean("automatic_setup", false).commit();
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        // The page and its view may not exist yet right after setCurrentItem, so the test waits
        // until both do.
        Phone.waitUntil(() -> activity.pagerAdapter.pages[2] != null && activity.pagerAdapter.pages[2].getView() != null);
        settings = (AlertSettingsFragment) activity.pagerAdapter.pages[2];
    }

    private int lastRequest() {
        // Robolectric records each permission request, and its code tells which step of a chain
        // asked.
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    /** The user answers the system prompt, and Android hands the result to MainActivity. */
    private void answer(int requestCode, String permission, int result) {
        if (result == GRANTED) {
            // The grant goes into the shadow first, so code run from the result callback sees the
            // permission as held. A denial changes nothing there.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {result});
        // Runs whatever the callback posted to the main thread, such as the next request in a
        // chain.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSwitchOnStoresAndSubscribesAndOffUnsubscribesWhenNoAlertIsLeft() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION);
        settings.alertActiveCheckBox.performClick();
        assertTrue(prefs.getBoolean("alertActive", false));
        assertTrue(settings.alertActiveCheckBox.isChecked());
        // Turning the master alert on also subscribes to the topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(TOPIC));

        settings.alertActiveCheckBox.performClick();
        assertFalse(prefs.getBoolean("alertActive", true));
        // start() cleared every other alert flag, so switching this one off leaves no alert and
        // unsubscribes.
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(TOPIC));
    }

    @Test
    public void notificationThenLocationChains() throws Exception {
        start();
        settings.localAlertCheckBox.performClick();
        // With no permissions held, the local alert first asks for notifications under 204. Once
        // that is granted, it asks for coarse location under 208.
        assertEquals(204, lastRequest());
        answer(204, Manifest.permission.POST_NOTIFICATIONS, GRANTED);
        assertEquals(208, lastRequest());
        answer(208, Manifest.permission.ACCESS_COARSE_LOCATION, GRANTED);
        assertTrue(prefs.getBoolean("localAlertEnabled", false));
        // The local alert turns sunBased on as well.
        assertTrue(prefs.getBoolean("sunBased", false));
    }

    @Test
    public void observationAndAutomaticSetupChains() throws Exception {
        start();
        settings.observationAlertCheckBox.performClick();
        assertEquals(205, lastRequest());
        answer(205, Manifest.permission.POST_NOTIFICATIONS, GRANTED);
        assertEquals(209, lastRequest());
        // The notification permission is withdrawn before the location answer. The observation
        // alert is still stored, so the location grant alone is enough.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(209, Manifest.permission.ACCESS_COARSE_LOCATION, GRANTED);
        assertTrue(prefs.getBoolean("observation_alert", false));

        settings.automaticSetupButton.performClick();
        // Location is already held here, so automatic setup only asks for notifications, under
        // 212.
        assertEquals(212, lastRequest());
        answer(212, Manifest.permission.POST_NOTIFICATIONS, GRANTED);
        assertTrue(prefs.getBoolean("automatic_setup", false));
    }

    @Test
    public void aDeniedLocationShowsTheLocationError() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS);
        settings.localAlertCheckBox.performClick();
        // Notifications are already granted, so the click goes straight to the location request.
        assertEquals(208, lastRequest());
        answer(208, Manifest.permission.ACCESS_COARSE_LOCATION, DENIED);
        assertFalse(prefs.getBoolean("localAlertEnabled", true));
        assertEquals(activity.getString(R.string.error_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void slidersStoreWhenTheTouchEndsAndTheHoursArePicked() throws Exception {
        start();
        SeekBar kp = settings.kpLevelSeek;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(kp).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(kp);
        kp.setProgress(17);
        // Progress 17 shows Kp 6.00 in the label at once, but nothing is stored while the finger
        // is down.
        assertEquals("Alert level (Kp: 6.00)", settings.kpLevelText.getText().toString());
        assertFalse(prefs.getFloat("kpLevelFloat", 0f) == 6f);
        listener.onStopTrackingTouch(kp);
        // Only onStopTrackingTouch stores the value.
        assertEquals(6f, prefs.getFloat("kpLevelFloat", 0f), 0);

        settings.alertFromButton.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        // The picked 20:15 is stored as hour 20 only, and the button shows that hour with zero
        // minutes.
        picker.updateTime(20, 15);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Lets the time-set callback run before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, prefs.getInt("alertFrom", 0));
        assertEquals("20:00", settings.alertFromButton.getText().toString());
    }

    @Test
    public void automaticSetupAppliesTheLastSettingsAndLocksTheManualControls() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The string sets id 10 to 300, which is Kp 3, and id 11 to 1. SettingsParserTest shows
        // that 11=1 turns alertActive on, which explains the subscription checked below.
        prefs.edit().putString("last_automaticSetupString", "10=300,11=1").commit();
        settings.automaticSetupButton.performClick();
        assertTrue(prefs.getBoolean("automatic_setup", false));
        assertEquals(3f, prefs.getFloat("kpLevelFloat", 0f), 0);
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(TOPIC));
        // While automatic setup is on, the manual Kp slider is disabled.
        assertFalse(settings.kpLevelSeek.isEnabled());

        settings.manualSetupButton.performClick();
        assertFalse(prefs.getBoolean("automatic_setup", true));
        assertTrue(settings.kpLevelSeek.isEnabled());
    }

    @Test
    public void theTestNotificationPostsTheAlertAndItsGroupSummary() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS);
        settings.testNotificationButton.performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is posted with id 1 and its group summary with id 9, both on the same channel.
        assertEquals("my_channel_02", shadowOf(manager).getNotification(1).getChannelId());
        assertEquals("my_channel_02", shadowOf(manager).getNotification(9).getChannelId());
        // The channel's name is compared with a string resource given by its number.
        assertEquals(activity.getString(2131820638), manager.getNotificationChannel("my_channel_02").getName().toString());
    }

    @Test
    public void sixTapsShowTheDiagnosticsAndPicturesAlertTellsTheServer() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (int i = 0; i < 6; i++) {
            // Six taps on the debug text open the diagnostics panel and set forecastEnabled.
            settings.debugTextView.performClick();
        }
        assertTrue(activity.app.forecastEnabled);
        android.widget.TextView status = settings.getView().findViewById(R.id.batteryStatusTextView);
        assertTrue(status.getText().toString().contains("OK"));
        // Without the alert channel (Android 6 and 7 have none) the panel still shows.
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel("my_channel_02");
        settings.debugTextView.performClick();
        assertTrue(status.getText().toString().contains("OK"));

        prefs.edit().putBoolean("pictures_alert", false).commit();
        // The stored flag and the box both start off, so the click turns the alert on and tells
        // the server.
        settings.picturesAlertCheckBox.setChecked(false);
        settings.picturesAlertCheckBox.performClick();
        // The test polls until the server has logged at least one such request, rather than
        // checking at once.
        Phone.waitUntil(() -> Phone.requests(server, "enabledPictureAlert:image_id=") >= 1);
    }

    @Test
    public void showingTheTabPutsTheSwitchesInLineWithThePermissions() throws Exception {
        start(Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putBoolean("localAlertEnabled", true).putBoolean("alertActive", true).commit();
        // Only notifications are held. onPageShown turns off the local alert, which needs
        // location, and leaves the master alert on.
        settings.onPageShown();
        assertFalse(prefs.getBoolean("localAlertEnabled", true));
        assertTrue(prefs.getBoolean("alertActive", false));
        assertFalse(settings.localAlertCheckBox.isChecked());
    }
}
