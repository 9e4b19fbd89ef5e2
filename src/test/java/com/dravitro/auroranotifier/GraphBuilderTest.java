/*
 * Checks that GraphBuilder.parseGraphs turns a JSON object holding a "tables" array into GraphData
 * entries, each keeping its own title, bar flag, maxY and plot window. Timestamps are set relative
 * to the current clock and formatted in UTC, so the "all" window keeps both points while the
 * future window drops the one three days back. A table with an unparsable timestamp gives no
 * entry, and input that is not JSON gives null.
 */
package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class GraphBuilderTest {

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" with the zone fixed to UTC, so the strings do not depend on
     * the machine's default time zone.
     */
    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Test
    public void tablesKeepTheirOwnPlotWindows() {
        long now = System.currentTimeMillis();
        // Three days back is 3 * 24 * 3600 * 1000 = 259,200,000 ms; the 3L makes the product a
        // long.
        String old = utc(new Date(now - 3L * 24 * 3600 * 1000));
        String soon = utc(new Date(now + 3600 * 1000));
        String json = "{\"tables\": ["
                + "{\"title\": \"Kp\", \"plot_window\": \"all\", \"bar_graph\": true, \"maxY\": 9,"
                + " \"timestamps\": [\"" + old + "\", \"" + soon + "\"], \"values\": [3, 5]},"
                + "{\"title\": \"Forecast\", \"plot_window\": \"all_future_show_from_today\","
                + " \"timestamps\": [\"" + old + "\", \"" + soon + "\"], \"values\": [2, 4],"
                + " \"verticalLine\": \"" + soon + "\"},"
                + "{\"title\": \"broken\", \"timestamps\": [\"not a date\"], \"values\": [1]}]}";

        GraphBuilder.GraphData[] graphs = new GraphBuilder(RuntimeEnvironment.getApplication()).parseGraphs(json);
        // Three tables go in and two come out: the third has no plot_window and the timestamp "not
        // a date", and is left out without failing the other two.
        assertEquals(2, graphs.length);

        assertEquals("Kp", graphs[0].title);
        assertTrue(graphs[0].barGraph);
        assertEquals(2, graphs[0].points.length);
        assertEquals(9.0, graphs[0].maxY, 0);
        // The "all" window maps to rangeType 0 and keeps both points, the past one and the future
        // one.
        assertEquals(0, graphs[0].rangeType);

        // The future window drops the point from three days ago.
        assertEquals("Forecast", graphs[1].title);
        assertEquals(1, graphs[1].rangeType);
        assertEquals(2, graphs[1].points.length); // the kept point and its zero companion
        assertEquals(4.0, graphs[1].points[0].getY(), 0);
        assertEquals(0.0, graphs[1].points[1].getY(), 0);
        assertTrue(graphs[1].verticalLine != null);

        assertNull(new GraphBuilder(RuntimeEnvironment.getApplication()).parseGraphs("not json"));
    }
}
