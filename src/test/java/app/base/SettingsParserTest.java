/*
 * Feeds comma-separated id=value strings through SettingsParser and reads back what lands in the
 * app's shared preferences. The first test shows how latitude bands work. With isCapital true, the
 * stored latitude picks one of the banded ids: at latitude 55 that is id 14, so 450 becomes Kp
 * 4.5. Id 10 is the unbanded value, also divided by a hundred. The second test shows that a parse
 * is all or nothing: one malformed entry leaves every key unwritten.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravitro.auroranotifier.AuroraApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsParserTest {
    private AuroraApplication app;

    @Before
    public void setUp() {
        app = (AuroraApplication) RuntimeEnvironment.getApplication();
        // The parser writes through app.prefs, so pointing it at a known preferences file lets the
        // assertions read the same store. Mode 0 is private.
        app.prefs = app.getSharedPreferences("MainActivity", 0);
    }

    @Test
    public void latitudeBandsPickTheEntryOfTheStoredLatitude() {
        app.prefs.edit().putFloat("lastLatitude", 55f).commit();
        new SettingsParser(app).applySettings("10=300,13=350,14=450,15=550,34=40,11=1,53=2", true);
        assertEquals(4.5f, app.prefs.getFloat("kpLevelFloat", -1), 0.001f);
        assertEquals(40f, app.prefs.getFloat("localProbabilityThreshold", -1), 0.001f);
        assertTrue(app.prefs.getBoolean("alertActive", false));
        assertFalse(app.prefs.getBoolean("bzbt_notification_active", true));
        assertTrue(app.prefs.getBoolean("sunBased", false));

        // Without isCapital the stored latitude is not used, so only the unbanded id applies.
        new SettingsParser(app).applySettings("10=200,14=450", false);
        assertEquals(2.0f, app.prefs.getFloat("kpLevelFloat", -1), 0.001f);
    }

    @Test
    public void oneBadEntryWritesNothing() {
        // The last entry has no "=", so even the valid entries 10 and 41 before it must not be
        // written.
        new SettingsParser(app).applySettings("10=300,41=1,bad", true);
        assertFalse(app.prefs.contains("kpLevelFloat"));
        assertFalse(app.prefs.contains("observation_alert"));
        assertFalse(app.prefs.contains("sunBased"));
    }
}
