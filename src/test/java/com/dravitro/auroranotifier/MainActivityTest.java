/*
 * Starts MainActivity under Robolectric with default free state and checks the three tab labels
 * and the title text. It then selects each ViewPager page in turn so that each fragment creates
 * its view. Idling the main looper after setup and after each page switch lets queued fragment
 * transactions run before any view is read.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFreeWithThreeNamedTabsAndEachPageBuildsItsView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Aurora now", tabs.getTabAt(0).getText().toString());
        assertEquals("Observations", tabs.getTabAt(1).getText().toString());
        assertEquals("Alerts", tabs.getTabAt(2).getText().toString());
        assertEquals(" Aurora Notifier", activity.titleView.getText().toString());

        ViewPager pager = activity.findViewById(R.id.container);
        // Each page is selected and the looper idled before its view is checked, so the assertion
        // does not depend on which neighbouring pages the pager had already built.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(activity.pagerAdapter.pages[i].getView());
        }
        assertTrue(activity.pagerAdapter.pages[1] instanceof ObservationFragment);
        assertTrue(activity.pagerAdapter.pages[2] instanceof AlertSettingsFragment);
        // Drives the activity through the rest of its lifecycle, so its teardown also runs inside
        // the test.
        controller.pause().stop().destroy();
    }
}
