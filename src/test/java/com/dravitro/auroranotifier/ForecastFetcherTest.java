/*
 * Tests ForecastFetcher in two ways. parseTimeStep turns one forecast time-step JSON object into a
 * private TimeStepClouds. Its four DataPoint layers all take the step's UTC time in epoch
 * milliseconds as x and a cloud fraction as y. It returns null when the time cannot be parsed.
 * fetchForecastAsync, with its static cache emptied and the replacement server down, must still
 * call its callback, with ok false.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.jjoe64.graphview.series.DataPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastFetcherTest {

    /** TimeStepClouds is private to ForecastFetcher: its layers are read by name. */
    private static DataPoint layer(Object clouds, String name) throws Exception {
        Field field = clouds.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Reads the field through reflection, because the test cannot reach it directly.
        return (DataPoint) field.get(clouds);
    }

    @Test
    public void timeStepGivesTheFourCloudLayersAtItsUtcTime() throws Exception {
        ForecastFetcher fetcher = new ForecastFetcher((AuroraApplication) RuntimeEnvironment.getApplication());
        JSONObject step = new JSONObject("{\"time\": \"2024-01-02T06:30:00Z\", \"data\": {\"instant\": {\"details\":"
                + " {\"cloud_area_fraction\": 80.5, \"cloud_area_fraction_low\": 10,"
                + " \"cloud_area_fraction_medium\": 20, \"cloud_area_fraction_high\": 70}}}}");
        Object clouds = fetcher.parseTimeStep(step);
        // The Z suffix marks the time as UTC, so the epoch millisecond count carries no local-zone
        // offset.
        assertEquals(1704177000000L, (long) layer(clouds, "totalCover").getX());
        assertEquals(80.5, layer(clouds, "totalCover").getY(), 0);
        assertEquals(10, layer(clouds, "lowCover").getY(), 0);
        assertEquals(20, layer(clouds, "mediumCover").getY(), 0);
        assertEquals(70, layer(clouds, "highCover").getY(), 0);

        // An unparseable year gives null rather than an exception.
        assertNull(fetcher.parseTimeStep(new JSONObject("{\"time\": \"xxxx-01-02T06:30:00Z\"}")));
    }

    @Test
    public void aForecastThatCannotBeFetchedIsReportedAsAFailure() throws Exception {
        // A fresh start: nothing cached yet, and the forecast service is down.
        for (String name : new String[] {"cachedUrl", "cachedBody", "expiresDate"}) {
            Field field = ForecastFetcher.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so null as the target clears them for every ForecastFetcher.
            // This keeps a response cached by an earlier test from being served.
            field.set(null, null);
        }
        ReplacementServer server = Phone.server();
        server.setDown(true);
        Boolean[] success = new Boolean[1];
        try {
            new ForecastFetcher((AuroraApplication) RuntimeEnvironment.getApplication())
                    .fetchForecastAsync(69.65, 18.96, (ok, totals, lows, mediums, highs) -> success[0] = ok);
            Phone.waitUntil(() -> success[0] != null);
        } finally {
            // The server is brought back up even if the wait fails, so later tests on the shared
            // server are not affected.
            server.setDown(false);
        }
        assertFalse(success[0]);
    }
}
