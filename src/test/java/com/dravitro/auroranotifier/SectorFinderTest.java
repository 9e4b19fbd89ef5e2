package com.dravitro.auroranotifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectorFinderTest {
    private AuroraApplication app;
    private SectorFinder finder;

    @Before
    public void setUp() {
        app = (AuroraApplication) RuntimeEnvironment.getApplication();
        app.prefs = app.getSharedPreferences("MainActivity", 0);
        finder = new SectorFinder(app);
    }

    @Test
    public void sectorReplyCachesTheSectorAndItsBounds() {
        int id = finder.applySectorResponse("{\"sector_id\": 42, \"latitude_from\": 60, \"latitude_to\": 65,"
                + " \"longitude_from\": 10, \"longitude_to\": 20, \"ovationPointsVersion\": 7}", 62.5f, 15f);
        assertEquals(42, id);
        assertFalse(finder.outsideSector);
        assertEquals(42, app.prefs.getInt("ovation_sector", -1));
        assertEquals(7, app.prefs.getInt("ovationPointsVersion", -1));
        assertTrue(finder.isInCachedSector(65.05f, 10f));
        assertFalse(finder.isInCachedSector(65.2f, 10f));
        assertFalse(finder.isInCachedSector(62f, 9.8f));
    }

    @Test
    public void outsideReplyClearsTheSectorAndNoneChangesNothing() {
        app.prefs.edit().putInt("ovation_sector", 42).commit();
        assertEquals(-1, finder.applySectorResponse("{\"probability_outside_sector\": 12}", 40f, 15f));
        assertTrue(finder.outsideSector);
        assertEquals(12, finder.outsideProbability);
        assertEquals(-1, app.prefs.getInt("ovation_sector", 5));

        app.prefs.edit().putInt("ovation_sector", 42).commit();
        SectorFinder other = new SectorFinder(app);
        assertEquals(-1, other.applySectorResponse("None", 40f, 15f));
        assertFalse(other.outsideSector);
        assertEquals(42, app.prefs.getInt("ovation_sector", -1));
    }

    @Test
    public void sectorIdsAreParsedFromTheOvationString() {
        finder.parseSectorIds("5:10,20,30");
        assertEquals(5, finder.sectorId);
        assertArrayEquals(new int[] {10, 20, 30}, finder.sectorIds);

        SectorFinder other = new SectorFinder(app);
        other.parseSectorIds("5:");
        assertEquals(-1, other.sectorId);
    }
}
