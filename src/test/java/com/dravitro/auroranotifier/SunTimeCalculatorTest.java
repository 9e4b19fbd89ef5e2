package com.dravitro.auroranotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunTimeCalculatorTest {
    private TimeZone savedZone;

    @Before
    public void osloTime() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
    }

    @After
    public void restoreTime() {
        TimeZone.setDefault(savedZone);
    }

    private static Date noon(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, 12, 0);
        return cal.getTime();
    }

    private static int minutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    @Test
    public void osloSunriseAndSunsetAtMidsummer() {
        SunTimeCalculator calc = new SunTimeCalculator(59.91, 10.75, -0.83, noon(2024, 6, 21));
        assertFalse(calc.isNeverRises());
        assertFalse(calc.isNeverSets());
        // Published times: 03:54 and 22:44 local summer time.
        assertEquals(minutes(3, 54), minutes(calc.getSunriseHour(), calc.getSunriseMinute()), 3);
        assertEquals(minutes(22, 44), minutes(calc.getSunsetHour(), calc.getSunsetMinute()), 3);
    }

    @Test
    public void polarNightNeverRisesAndMidnightSunNeverSets() {
        SunTimeCalculator winter = new SunTimeCalculator(69.65, 18.96, -0.83, noon(2024, 12, 21));
        assertTrue(winter.isNeverRises());
        assertFalse(winter.isNeverSets());
        assertEquals(-99, winter.getSunriseHour());

        SunTimeCalculator summer = new SunTimeCalculator(69.65, 18.96, -0.83, noon(2024, 6, 21));
        assertTrue(summer.isNeverSets());
        assertFalse(summer.isNeverRises());
        assertEquals(-1, summer.getSunsetHour());
    }
}
