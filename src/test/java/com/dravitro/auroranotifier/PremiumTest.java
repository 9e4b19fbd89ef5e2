package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private ReplacementServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Phone.server();
        BillingClient.clearTestPurchases();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int tabs() {
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount();
    }

    private boolean premium() {
        return activity.app.prefs.getBoolean("prem", false);
    }

    @Test
    public void theStandInAnswersUnpaidAndTheUserStaysFree() {
        assertTrue(activity.app.billingManager.connected);
        assertEquals(3, tabs());
        assertFalse(premium());
        assertFalse(activity.titleView.getText().toString().contains("Premium"));
        assertEquals("NOK 49.00", activity.app.billingManager.premiumPrice);

        activity.app.billingManager.purchase("premium");
        idle();
        assertFalse(premium());
        assertEquals(3, tabs());
    }

    @Test
    public void aPurchaseMakesThePremiumAppAndItsRefundTakesItBack() throws Exception {
        BillingClient.addTestPurchase("premium", true);
        idle();
        assertTrue(premium());
        assertEquals(4, tabs());
        assertEquals(" Aurora Notifier Premium", activity.titleView.getText().toString());
        assertEquals("Graphs", ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).getText().toString());
        Phone.waitUntil(() -> Phone.requests(server, "premium_upgrade:showPrice=") >= 1);

        BillingClient.clearTestPurchases();
        controller.pause().resume();
        idle();
        assertFalse(premium());
        assertEquals(3, tabs());
    }

    @Test
    public void anUnacknowledgedPurchaseIsAcknowledged() {
        Purchase purchase = BillingClient.addTestPurchase("premium", false);
        idle();
        assertTrue(purchase.isAcknowledged());
        assertTrue(premium());
    }

    /** The Plus extension, an app of its own, answers through its provider. */
    public static class PlusProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void thePlusExtensionAddsAPlusToTheTitle() {
        Robolectric.buildContentProvider(PlusProvider.class).create("com.dravitro.auroranotifierplus.AuroraNotifierPlusProvider");
        controller.stop().start();
        assertEquals(" Aurora Notifier+", activity.titleView.getText().toString());
    }
}
