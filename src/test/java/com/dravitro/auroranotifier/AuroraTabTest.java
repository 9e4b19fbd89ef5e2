/*
 * Opens the fourth tab, which only exists for a premium user, using the replacement server and a
 * fixed location. The tests check what AuroraFragment builds from the server's answers. Data
 * arrives asynchronously, so each test waits with Phone.waitUntil for a visible graph, a row count
 * or status text before asserting. Graph layout is checked through the GraphView series and
 * viewport. Downloaded maps are checked through the image views, the cache file and a stored
 * timestamp, and the refresh timer through switching tabs.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.jjoe64.graphview.GraphView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AuroraTabTest {
    private MainActivity activity;
    private AuroraFragment aurora;

    /** A premium user (through a purchase the test puts into the billing stand-in) on the fourth tab. */
    @Before
    public void setUp() throws Exception {
        Phone.server();
        Phone.at(69.65, 18.96);
        BillingClient.clearTestPurchases();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The purchase is added after the activity is built, so the test waits for the pager to
        // reach four pages.
        BillingClient.addTestPurchase("premium", true);
        Phone.waitUntil(() -> activity.pagerAdapter.getCount() == 4);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3);
        Phone.waitUntil(() -> activity.pagerAdapter.pages[3] != null && activity.pagerAdapter.pages[3].getView() != null);
        aurora = (AuroraFragment) activity.pagerAdapter.pages[3];
    }

    @After
    public void tearDown() {
        // Clearing here as well as in setUp keeps one test's purchase from carrying into the next.
        BillingClient.clearTestPurchases();
    }

    @Test
    public void cloudForecastForTheNext16HoursWithTheNowLineAndTheThreeLayers() throws Exception {
        Phone.waitUntil(() -> aurora.firstGraph.getVisibility() == View.VISIBLE);
        assertEquals("Cloud cover forecast, next 16 hours (%):", aurora.firstTitle.getText().toString());
        // Total cover, the dashed "now" line, and the three layer series.
        assertEquals(5, aurora.firstGraph.getSeries().size());
        assertEquals(100.0, aurora.firstGraph.getViewport().getMaxY(false), 0);
        // This is the current time rounded down to the whole hour in milliseconds: 10:47 becomes
        // 10:00.
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        // 16 hours is 57,600,000 ms, allowed to differ by 1.
        assertEquals(16 * 3600000.0, aurora.firstGraph.getViewport().getMaxX(false) - aurora.firstGraph.getViewport().getMinX(false), 1);
        // The window starts no later than the start of the current hour.
        assertTrue(aurora.firstGraph.getViewport().getMinX(false) <= hour);
    }

    @Test
    public void oneGraphForEachServerTableAndTheSectorPlot() throws Exception {
        // graphs and titles hold one entry per server table, and the third graph is the sector
        // plot.
        Phone.waitUntil(() -> aurora.graphs.size() == 3 && aurora.thirdGraph.getVisibility() == View.VISIBLE);
        assertEquals("Kp:", ((TextView) aurora.titles.get(0)).getText().toString());
        assertEquals("Solar wind speed (km/s):", ((TextView) aurora.titles.get(2)).getText().toString());
        assertEquals(View.VISIBLE, ((GraphView) aurora.graphs.get(1)).getVisibility());
        assertEquals("Aurora probability in sector 91 (%):", aurora.thirdTitle.getText().toString());

        // A second answer reuses the rows.
        aurora.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Half a second lets the refresh's answer arrive, then the main looper runs what it
        // posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // There are still three graphs, so a second answer updates the existing rows instead of
        // adding more.
        assertEquals(3, aurora.graphs.size());
    }

    @Test
    public void ovationMapsAreDownloadedShownAndTheStatusSet() throws Exception {
        // The status view and its expected text are looked up by numeric resource ids.
        TextView status = aurora.getView().findViewById(2131296784);
        Phone.waitUntil(() -> status.getText().length() > 0);
        assertEquals(activity.getString(2131820667), status.getText().toString());
        assertNotNull(aurora.northView.getDrawable());
        assertNotNull(aurora.southView.getDrawable());
        // The northern map is also kept in the cache directory.
        assertTrue(new File(activity.getCacheDir(), "pmapN.jpg").exists());
        // The download time is stored, under the key spelled as the code spells it.
        assertTrue(activity.app.prefs.getLong("timeLastImageDowload", 0) > 0);
    }

    @Test
    public void infoMenuAndAutoRefreshOnlyWhileShown() {
        aurora.onOptionsItemSelected(new RoboMenuItem(R.id.auroraInfo));
        assertEquals("About the graphs", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The timer runs while this tab is shown.
        assertNotNull(aurora.refreshTimer);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(0);
        // Leaving the tab stops the timer and clears the field.
        assertNull(aurora.refreshTimer);
    }
}
