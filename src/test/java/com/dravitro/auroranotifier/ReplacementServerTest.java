package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ReplacementServerTest {
    private AuroraApplication app;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start().reset();
        app = (AuroraApplication) RuntimeEnvironment.getApplication();
        app.prefs = app.getSharedPreferences("MainActivity", 0);
    }

    @Test
    public void serviceClientGetsTheReadingInForce() throws Exception {
        String body = new ServiceClient(app).request("Get2:json:Version=1:language=en:Regid=r1");
        JSONObject current = new JSONObject(body).getJSONObject("current");
        double kp = current.getDouble("kp");
        assertTrue(kp >= 0 && kp <= 9);
        // The ovation string has one probability for each of the 144 grid sectors.
        assertEquals(144, current.getString("ovation_str").split(":")[1].split(",").length);
        assertTrue(ReplacementServer.start().requests().contains("Get2:json:Version=1:language=en:Regid=r1"));
    }

    @Test
    public void twoPositionsGiveTwoSectors() {
        SectorFinder finder = new SectorFinder(app);
        app.prefs.edit().putFloat("lastLatitude", 69.65f).putFloat("lastLongitude", 18.96f).commit();
        int tromso = finder.findSector(3);
        assertFalse(finder.requestFailed);
        assertEquals(65, app.prefs.getInt("lastMinLatForSector", 0));
        assertEquals(0, app.prefs.getInt("lastMinLonForSector", -1));

        app.prefs.edit().putFloat("lastLatitude", 60.39f).putFloat("lastLongitude", -5.32f).commit();
        int west = finder.findSector(3);
        assertNotEquals(tromso, west);
        assertEquals(60, app.prefs.getInt("lastMinLatForSector", 0));
        assertEquals(340, app.prefs.getInt("lastMinLonForSector", 0));
    }

    @Test
    public void forecastIsHourlyFromThisHourForThreeDays() {
        ForecastFetcher.ForecastResult result = new ForecastFetcher(app).fetchForecast(69.65, 18.96);
        assertEquals(72, result.totals.length);
        assertEquals(System.currentTimeMillis() / 3600000L * 3600000L, (long) result.totals[0].getX());
        for (int i = 0; i < 72; i++) {
            assertTrue(result.totals[i].getY() >= result.lows[i].getY());
            assertTrue(result.totals[i].getY() <= 100);
        }
    }
}
