/*
 * Exercises the first tab of MainActivity, the MainFragment, against the ReplacementServer taken
 * in setUp before each test. A test may configure the server or set the device position first,
 * then calls start(), which builds the activity and waits for page 0. The fragment fills its views
 * after requests return, so assertions wait on view text instead of fixed delays. Expected values
 * are fetched from the same server through ServiceClient, so they follow whatever readings it
 * holds.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    private ReplacementServer server;
    /**
     * Set by start(); only the tests that pause and resume the activity use the controller, the
     * rest read the activity and its main fragment.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainFragment main;

    @Before
    public void setUp() throws Exception {
        // Taken before every test, so a test can configure, shift or take down the server before
        // start() builds the activity and sends its first requests.
        server = Phone.server();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Page 0 is read only after it exists; setup alone is not relied on to have created it.
        Phone.waitUntil(() -> activity.pagerAdapter.pages[0] != null);
        main = (MainFragment) activity.pagerAdapter.pages[0];
    }

    /**
     * Asks the server for Get2:json and returns its "current" object, the readings the fragment
     * displays, so the expected values come from the server's data.
     */
    private JSONObject current() throws Exception {
        return new JSONObject(new ServiceClient(activity.app).request("Get2:json")).getJSONObject("current");
    }

    private String kp() {
        return main.kpText.getText().toString();
    }

    @Test
    public void kpRowSolarWindSectorAndDetailsComeFromTheServer() throws Exception {
        Phone.at(69.65, 18.96);
        start();
        // Waits for both the ovation text and a numeric Kp row, because they fill separately and
        // an earlier check could see placeholder text.
        Phone.waitUntil(() -> main.ovationText.getText().length() > 0 && kp().matches("Kp: [0-9.]+"));
        JSONObject current = current();
        // selected_index 2: the Hp30 reading, its label and a half-hour range, green while fresh.
        assertEquals(main.formatKp((float) current.getDouble("hp30"), ""), kp());
        assertEquals("Hp30 index", main.hpLabel.getText().toString());
        assertEquals(Color.rgb(0, 255, 0), main.ovationText.getCurrentTextColor());
        assertEquals(2, activity.app.prefs.getInt("last_selected_index", -1));
        // Only the prefix is fixed: "Bt: " plus the server's bt as Java prints a double, then "
        // nT, Bz: ".
        assertTrue(main.btText.getText().toString().startsWith("Bt: " + current.getDouble("bt") + " nT, Bz: "));
        assertEquals(Color.rgb(0, 255, 0), main.btText.getCurrentTextColor());
        // Tromsø lies in the sector of 65-70 N, 0-20 E, the 91st of the grid.
        String[] probabilities = current.getString("ovation_str").split(":")[1].split(",");
        assertTrue(main.ovationSectorText.getText().toString().startsWith("Ovation sector: " + probabilities[90] + "%"));
        // The device latitude is stored as a float, hence the 0.001 tolerance against 69.65.
        assertEquals(69.65f, activity.app.prefs.getFloat("lastLatitude", 0), 0.001f);
        Phone.waitUntil(() -> main.detailText.getText().toString().startsWith("Clouds: "));
        assertTrue(main.detailText.getText().toString().contains("Latitude: 69.65000"));
    }

    @Test
    public void staleReadingsShowTheirDateInRed() throws Exception {
        // Moving the server clock eight hours back makes the readings the activity gets eight
        // hours old; the test expects dated text, a red ovation row and a grey Bt row.
        server.shiftClock(Duration.ofHours(-8));
        start();
        // The pattern allows leading spaces, then an opening parenthesis, a four-digit year, a
        // two-digit month and day separated by dashes, and a space.
        Phone.waitUntil(() -> main.ovationText.getText().toString().matches(" *\\(\\d{4}-\\d\\d-\\d\\d .*"));
        assertEquals(Color.rgb(255, 0, 0), main.ovationText.getCurrentTextColor());
        assertEquals(Color.rgb(127, 127, 127), main.btText.getCurrentTextColor());
    }

    @Test
    public void withoutTheHp30SelectionKpIsShown() throws Exception {
        // On the server, selected_index 0 selects Kp and 1 selects Hp60, while the first test sees
        // 2 stored for Hp30.
        server.configure("selected_index", "0");
        start();
        Phone.waitUntil(() -> kp().matches("Kp: [0-9.]+"));
        assertEquals(main.formatKp((float) current().getDouble("kp"), ""), kp());
        assertEquals("Kp index", main.hpLabel.getText().toString());
    }

    @Test
    public void theHp60SelectionShowsTheHp60Reading() throws Exception {
        server.configure("selected_index", "1");
        start();
        Phone.waitUntil(() -> main.hpLabel.getText().length() > 0 && kp().matches("Kp: [0-9.]+"));
        assertEquals(main.formatKp((float) current().getDouble("hp60"), ""), kp());
        assertEquals("Hp60 index", main.hpLabel.getText().toString());
    }

    @Test
    public void outsideTheGridTheOutsideProbabilityIsShown() throws Exception {
        // Latitude 35 lies outside the sector grid, so the sector row must show the server's
        // probability for outside the grid.
        Phone.at(35.0, 18.96);
        start();
        Phone.waitUntil(() -> main.ovationSectorText.getText().length() > 0);
        ServiceClient client = new ServiceClient(activity.app);
        // Asks nearest_sector directly to learn the outside probability the fragment should show.
        client.jsonRequest = "{\"latitude\" : \"35.0\", \"longitude\" : \"19.0\"}";
        int outside = new JSONObject(client.request("Get2:nearest_sector")).getInt("probability_outside_sector");
        assertTrue(main.ovationSectorText.getText().toString().startsWith("Ovation sector: " + outside + "%"));
        // An ovation_sector of -1 marks the outside case, and the row stays visible instead of
        // being hidden.
        assertEquals(-1, activity.app.prefs.getInt("ovation_sector", 0));
        assertEquals(View.VISIBLE, main.ovationRow.getVisibility());
    }

    @Test
    public void whenTheServiceIsDownItSaysConnectingThenShowsTheLastValue() throws Exception {
        // With the server down, the Kp row first reads "Connecting…" and then "Kp: -", with the
        // ovation text in red.
        server.setDown(true);
        start();
        Phone.waitUntil(() -> kp().equals("Connecting…"));
        Phone.waitUntil(() -> kp().equals("Kp: -"));
        assertEquals(Color.rgb(255, 0, 0), main.ovationText.getCurrentTextColor());
    }

    /**
     * Sends the given number of ACTION_DOWN events to the globe, each 1 px right of the last.
     * After each one it advances the main looper 120 ms and also sleeps 120 ms of real time, so
     * both the Android clock and wall-clock timing see the same gap between downs.
     */
    private void tap(int times) throws Exception {
        for (int tap = 0; tap < times; tap++) {
            long t = SystemClock.uptimeMillis();
            main.globeView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100 + tap, 100, 0));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            Thread.sleep(120);
        }
    }

    @Test
    public void doubleTapZoomsTheGlobeAndTheViewIsSavedForItsMode() throws Exception {
        start();
        // The first two downs on a fresh globe, 120 ms apart, are a double tap.
        tap(2);
        // Pausing makes the fragment save its globe state, read back here from the keys ending in
        // 0: the zoom flag and the two angles.
        controller.pause();
        assertTrue(activity.app.prefs.getBoolean("zoomedIn0", false));
        assertEquals(29f, activity.app.prefs.getFloat("xAngle0", 0), 0);
        assertEquals(53f, activity.app.prefs.getFloat("yAngle0", 0), 0);
        // The resumed tab builds a new globe: its first pair zooms out, a third quick tap does not toggle.
        controller.resume();
        tap(3);
        controller.pause();
        assertFalse(activity.app.prefs.getBoolean("zoomedIn0", true));
    }

    @Test
    public void menuDialogsSettingsScreenOnRefreshAndPremiumReset() throws Exception {
        start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // Help opens an AlertDialog, and only the opening words of its message are checked.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The top row shows"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The settings dialog is added through the fragment manager under the tag "from_menu", so
        // the test waits until that transaction has run.
        Phone.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("from_menu") != null);
        DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("from_menu");
        CheckBox details = settings.getDialog().findViewById(R.id.settings_check_detailed);
        assertTrue(details.isChecked());
        // Each checkbox click writes its preference at once; nightEarth is compared with its
        // earlier value, so the check holds whichever way it started.
        details.performClick();
        assertFalse(activity.app.prefs.getBoolean("detailText", true));
        CheckBox nightEarth = settings.getDialog().findViewById(R.id.settings_check_nightearth);
        boolean night = activity.app.prefs.getBoolean("nightEarth", false);
        nightEarth.performClick();
        assertEquals(!night, activity.app.prefs.getBoolean("nightEarth", night));
        settings.getDialog().cancel();

        // RoboMenuItem keeps its checked state, which lets the test see the toggle that the
        // fragment sets on the item.
        MenuItem screenOn = new RoboMenuItem(R.id.action_screenon);
        main.onOptionsItemSelected(screenOn);
        assertTrue(screenOn.isChecked());
        assertTrue(main.getView().getKeepScreenOn());
        assertEquals("The screen stays on while this page is shown.", ShadowToast.getTextOfLatestToast());

        // Waits for the first json request so that the count taken next is a baseline, which the
        // refresh menu must then raise.
        Phone.waitUntil(() -> Phone.requests(server, "Get2:json") >= 1);
        long before = Phone.requests(server, "Get2:json");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        Phone.waitUntil(() -> Phone.requests(server, "Get2:json") > before);

        // commit writes prem before updateTabs runs; the reset must clear it and leave the pager
        // with three pages.
        activity.app.prefs.edit().putBoolean("prem", true).commit();
        activity.updateTabs(true);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_reset_premium));
        assertFalse(activity.app.prefs.getBoolean("prem", true));
        assertEquals(3, activity.pagerAdapter.getCount());
    }

    @Test
    public void notificationThenLocationPermissionAreAsked() throws Exception {
        start();
        // The activity asks for notifications with code 202 first; granting that brings up a
        // "Location" explanation, and accepting it asks for location with code 210.
        assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(202, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location", shadowOf(explanation).getTitle().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(210, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A denied location result (-1) must switch off local alerts, the automatic-setup check
        // and automatic setup.
        activity.onRequestPermissionsResult(210, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {-1});
        assertFalse(activity.app.prefs.getBoolean("localAlertEnabled", true));
        assertFalse(activity.app.prefs.getBoolean("willCheckIfCanSetAutomatic", true));
        assertFalse(activity.app.prefs.getBoolean("automatic_setup", false));
    }

    @Test
    public void aFailureSinceTheLastReportIsReportedAndTheCountersReset() throws Exception {
        start();
        // A failure flag and a counter are seeded after start; a failure_report request must carry
        // the counter, and both values are then reset.
        activity.app.prefs.edit().putBoolean("has_failed_since_last", true).putInt("nFailedClouds", 2).commit();
        Phone.waitUntil(() -> Phone.requests(server, "failure_report") == 1);
        // The request text is searched for "nFailedClouds":2, so the counter must be sent as an
        // unquoted JSON number.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("failure_report") && r.contains("\"nFailedClouds\":2")));
        Phone.waitUntil(() -> !activity.app.prefs.getBoolean("has_failed_since_last", true));
        assertEquals(0, activity.app.prefs.getInt("nFailedClouds", -1));
    }

    @Test
    public void aMessageIntentShowsTheLastKp() throws Exception {
        start();
        Phone.waitUntil(() -> kp().matches("Kp: [0-9.]+"));
        // Clearing the row first proves the intent handler writes it; the expected text comes from
        // app.minKp, not from the "Kp 5" message.
        main.kpText.setText("");
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("message", "Kp 5"));
        assertEquals(main.formatKp(activity.app.minKp, ""), kp());
    }

    @Test
    public void adsShowTwoDaysAfterInstallWhenTheServerSaysSo() throws Exception {
        server.configure("with_ads", "true");
        start();
        // An installedTime 3 * 24 * 3600000 ms back is past the two-day wait; once adon is set,
        // restartIfRunning rebuilds the page so that an ad view is added to rootLayout.
        activity.app.prefs.edit().putLong("installedTime", System.currentTimeMillis() - 3 * 24 * 3600000L).commit();
        Phone.waitUntil(() -> activity.app.prefs.getBoolean("adon", false));
        main.restartIfRunning();
        Phone.waitUntil(() -> main.adView != null);
        assertEquals(main.rootLayout, main.adView.getParent());
    }

    @Test
    public void thePremiumButtonStartsAPurchaseThatTheStandInLeavesUnpaid() throws Exception {
        // Install time is also set three days back here, before the page is rebuilt and the
        // premium button appears.
        start();
        activity.app.prefs.edit().putLong("installedTime", System.currentTimeMillis() - 3 * 24 * 3600000L).commit();
        main.restartIfRunning();
        Phone.waitUntil(() -> main.premiumButton != null);
        // The price text is required only when showPrice is set.
        assertTrue(main.premiumButton.getText().toString().contains("NOK 49.00")
                || !activity.app.prefs.getBoolean("showPrice", false));
        main.premiumButton.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the click and an idle looper no purchase has completed, so prem stays false.
        assertFalse(activity.app.prefs.getBoolean("prem", false));
    }
}
