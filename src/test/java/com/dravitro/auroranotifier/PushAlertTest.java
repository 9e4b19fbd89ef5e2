package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
    private AuroraApplication app;
    private NotificationManager notifications;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        app = (AuroraApplication) RuntimeEnvironment.getApplication();
        app.prefs = app.getSharedPreferences("MainActivity", 0);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A WorkManager of this test's own, on a database in memory.
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // A position where the sun is up now, so only the alert hours decide.
        int utcHour = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        app.prefs.edit().putFloat("lastLatitude", 0f).putFloat("lastLongitude", (12 - utcHour) * 15f)
                .putBoolean("alertActive", true).putFloat("kpLevelFloat", 4f).commit();
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Alert hours around now (inside) or starting in an hour (outside). */
    private void alertHours(boolean inside) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int from = inside ? hour : (hour + 1) % 24;
        app.prefs.edit().putInt("alertFrom", from).putInt("alertUntil", (from + 1) % 24).commit();
    }

    private static Map<String, String> message(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(MyFCMWorker.class.getName()).get();
    }

    /** Delivers a message as the push service would, and waits for the work it queues, if any. */
    private int deliver(Map<String, String> data) throws Exception {
        int before = work().size();
        MyFCMMessagingService service = Robolectric.setupService(MyFCMMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = work();
            if (work.size() > before && work.stream().allMatch(w -> w.getState().isFinished())) {
                break;
            }
            Thread.sleep(50);
        }
        return work().size() - before;
    }

    private int posted() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    @Test
    public void kpAboveTheLevelInTheWindowAlertsOncePerRise() throws Exception {
        alertHours(true);
        assertEquals(1, deliver(message("kp", "5.3")));
        assertEquals(1, posted());
        Notification alert = shadowOf(notifications).getNotification(2);
        assertEquals("my_channel_02", alert.getChannelId());
        assertTrue(app.prefs.getBoolean("lastWithinTime", false));

        assertEquals(1, deliver(message("kp", "5.3")));
        assertEquals(1, posted());
        assertEquals(2, app.prefs.getInt("nTotalNotificationHandler", 0));
    }

    @Test
    public void outsideTheWindowNothingIsQueuedAndTheLastValuesAreReset() throws Exception {
        alertHours(false);
        app.prefs.edit().putFloat("lastKpFloat", 5f).putFloat("lastProbability", 30f).putBoolean("lastWithinTime", true).commit();
        assertEquals(0, deliver(message("kp", "7")));
        assertEquals(0, posted());
        assertEquals(0f, app.prefs.getFloat("lastKpFloat", -1f), 0);
        assertEquals(0f, app.prefs.getFloat("lastProbability", -1f), 0);
        assertFalse(app.prefs.getBoolean("lastWithinTime", true));
    }

    @Test
    public void broadcastIsPostedEvenOutsideTheWindow() throws Exception {
        alertHours(false);
        deliver(message("broadcast_message_en", "Strong storm tonight", "broadcast_message_nb", "Kraftig storm i natt"));
        assertEquals(1, posted());
        Notification broadcast = shadowOf(notifications).getNotification(7);
        assertEquals("Strong storm tonight", shadowOf(broadcast).getContentText().toString());
    }

    @Test
    public void newTokenRegistersAndSendsTheSettings() {
        app.prefs.edit().putFloat("kpLevelFloat", 4.5f).commit();
        Robolectric.setupService(MyFCMMessagingService.class).onNewToken("token-1");
        List<String> requests = server.requests();
        requests.removeIf(r -> !r.endsWith(":Regid=token-1"));
        assertTrue(requests.get(0).startsWith("New:Version="));
        assertEquals("Settings:Alert=true:Level=5:Regid=token-1", requests.get(1));
        assertEquals("token-1", app.prefs.getString("regId", ""));
    }

    private Intent tap() {
        return shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent();
    }

    /** Waits for the n-th Notified request, then gives a second one time to arrive. */
    private void acknowledged(int n) throws Exception {
        Phone.waitUntil(() -> Phone.requests(server, "Notified:") >= n);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, Phone.requests(server, "Notified:"));
    }

    @Test
    public void openingTheNotificationShowsTheMessageAndAcknowledgesItOnceColdOrWarm() throws Exception {
        alertHours(true);
        deliver(message("kp", "6"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Kp is 6.0"));
        acknowledged(1);

        // A higher Kp while the app runs in the background, then a tap on its notification.
        controller.pause().stop();
        deliver(message("kp", "7"));
        controller.newIntent(tap());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Kp is 7.0"));
        controller.restart().start().resume();
        acknowledged(2);
    }

    @Test
    public void anUpdateResubscribesWhenAnAlertIsOn() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("auroranotifier-messages2");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("auroranotifier-messages2"));
    }

    @Test
    public void theSectorProbabilityAndNewObservationsNearbyAlert() throws Exception {
        alertHours(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        app.prefs.edit().putFloat("lastLatitude", 69.65f).putFloat("lastLongitude", 18.96f)
                .putBoolean("alertActive", false).putBoolean("localAlertEnabled", true)
                .putFloat("localProbabilityThreshold", 15f).putBoolean("observation_alert", true).commit();
        for (String nick : new String[] {"anna", "bo"}) {
            ServiceClient client = new ServiceClient(app);
            client.jsonRequest = "{\"latitude\": 69.0, \"longitude\": 19.0, \"nick\": \"" + nick
                    + "\", \"when_seen\": \"just_now\", \"amount\": 3, \"uuid\": \"" + nick + "\"}";
            assertEquals("OK", client.request("/Observation/"));
        }
        // Tromsø is sector 91 of the grid: 40% there, nothing elsewhere.
        StringBuilder ovation = new StringBuilder("3:");
        for (int sector = 1; sector <= 144; sector++) {
            ovation.append(sector == 91 ? "40" : "0").append(sector < 144 ? "," : "");
        }
        assertEquals(1, deliver(message("ovation_str", ovation.toString())));
        assertTrue(shadowOf(shadowOf(notifications).getNotification(3)).getContentText().toString().contains("40%"));
        assertTrue(shadowOf(shadowOf(notifications).getNotification(6)).getContentText().toString().startsWith("2 new"));
        assertEquals(1, app.prefs.getInt("nSuccessSector", 0));
        assertEquals(2, app.prefs.getInt("lastNotificationObservationAmount", 0));

        // The same probability and no new observation: nothing more.
        assertEquals(1, deliver(message("ovation_str", ovation.toString())));
        assertEquals(2, posted());
    }
}
