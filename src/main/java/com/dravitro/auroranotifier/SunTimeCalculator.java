/*
 * Computes sunrise, sunset and solar noon for one date and place, and the sun's current altitude,
 * from a Julian-day solar position formula. The four-argument constructor derives the transit, the
 * declination and the hour angle at which the sun reaches the given altitude angle, and stores
 * Date values and hour and minute fractions. The getters only read those fields: they return -99
 * when the sun never reaches the angle and -1 when it never drops below it.
 */
package com.dravitro.auroranotifier;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunTimeCalculator {

    double latitude = 0;
    double longitude = 0;
    boolean neverRises = false;
    boolean neverSets = false;

    /**
     * Left null when either flag is set, and also when the acos argument is exactly 1 or -1.
     */
    Date solarNoon = null;
    Date sunsetTime = null;
    Date sunriseTime = null;

    /**
     * Hours after noon (sunset) or before noon (sunrise), plus the leftover minutes; the getters
     * turn them into clock values.
     */
    double sunsetHourFraction = 0;
    double sunsetMinuteFraction = 0;
    double sunriseHourFraction = 0;
    double sunriseMinuteFraction = 0;

    double solarTransitJd;
    double sunsetJd;
    double sunriseJd;
    double declination;

    public double getCurrentSunAltitude() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        double hoursOffset = hour + minute / 60.0 - 12.0;
        double hoursOffsetDays = hoursOffset / 24.0;
        // floor(transit - 0.5) + 1 is the whole Julian day nearest the transit, which is noon UTC
        // on it. Adding the offset from noon gives now on that date, and subtracting the transit
        // leaves the hour angle in days.
        double previousTransit = Math.floor(
                solarTransitJd - 0.5) + 1;
        double hourAngleDays = previousTransit
            + hoursOffsetDays - solarTransitJd;
        // Altitude in degrees; at hour angle 0 it gives 90 - |lat - dec|, for example 30 at 60 N
        // with declination 0.
        return 180 * Math.asin(
                Math.cos(latitude * Math.PI / 180) * Math.cos(
                declination * Math.PI / 180)
                * Math.cos(hourAngleDays * 2 * Math.PI)
                + (Math.sin(latitude * Math.PI / 180) * Math.sin(
                declination * Math.PI / 180)))
                / Math.PI;
    }

    public SunTimeCalculator(double latitude, double longitude, double angle) {
        this(latitude, longitude, angle, null);
    }

    /**
     * A sunrise 5.5 hours before noon gives 11 - 5 = 6 here and 60 - 30 = 30 for the minute, so
     * 06:30; the wrap keeps the hour in 0-23.
     */
    public int getSunriseHour() {
        if (neverRises) {
            return -99;
        } else if (neverSets) {
            return -1;
        } else {
            int result = (
                    int) (11 - Math.floor(sunriseHourFraction));
            if (result >= 24) {
                result -= 24;
            } else if (result < 0) {
                result += 24;
            }
            return result;
        }
    }

    public int getSunriseMinute() {
        if (neverRises) {
            return -99;
        } else if (neverSets) {
            return -1;
        } else {
            int result = (
                    int) (60.0
                    - Math.floor(sunriseMinuteFraction));
            // A whole number of hours leaves a minute fraction of 0, which gives 60, clamped to
            // 59.
            if (result == 60) {
                result = 59;
            }
            return result;
        }
    }

    public int getSunsetHour() {
        if (neverRises) {
            return -99;
        } else if (neverSets) {
            return -1;
        } else {
            // A sunset fraction of 6.25 gives 18 here and 15 in getSunsetMinute.
            int result = (
                    int) (12.0 + Math.floor(sunsetHourFraction));
            if (result >= 24) {
                result -= 24;
            } else if (result < 0) {
                result += 24;
            }
            return result;
        }
    }

    public int getSunsetMinute() {
        if (neverRises) {
            return -99;
        } else if (neverSets) {
            return -1;
        } else {
            int result = (int) Math.floor(sunsetMinuteFraction);
            if (result == 60) {
                result = 59;
            }
            return result;
        }
    }

    public boolean isNeverRises() {
        return neverRises;
    }

    public boolean isNeverSets() {
        return neverSets;
    }

    public SunTimeCalculator(double latitude, double longitude, double angle,
    Date date) {
        this.latitude = latitude;
        this.longitude = longitude;
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        TimeZone tz = cal.getTimeZone();
        // Milliseconds become whole seconds before division; for example, +2 h gives 7200000 /
        // 1000 / 3600.0 = 2.0.
        double tzHours = tz.getOffset(cal.getTimeInMillis()) / 1000 / 3600.0;
        double tzDays = tzHours / 24;
        double day = cal.get(Calendar.DAY_OF_MONTH);
        double month = cal.get(Calendar.MONTH) + 1;
        double year = cal.get(Calendar.YEAR);
        // Converts the Gregorian date to a Julian day number; a is 1 only for January and
        // February. For 1 January 2000, a = 1, y = 6799, m = 10 and juliandate = 2451545, so
        // currentJd is 0.0008.
        double a = Math.floor((14 - month) / 12);
        double y = year + 4800 - a;
        double m = month + (12 * a) - 3;
        double juliandate = day + Math.floor(
                (153 * m + 2) / 5) + (
                365 * y) + Math.floor(y / 4) - Math.floor(
                y / 100) + Math.floor(y / 400) - 32045;
        double currentJd = juliandate - 2451544.9992;
        // East longitudes are positive, so 25 E shifts by -0.0694 day.
        double localTimeDiff = -longitude / 360;
        currentJd += localTimeDiff;
        double a1 = 357.5291;
        double a2 = 0.98560028 * currentJd;
        double solarMeanAnomaly = a1 + a2;
        // Keeps the fraction and wraps the whole degrees into 0-359, for example 725.3 becomes
        // 5.3.
        solarMeanAnomaly = solarMeanAnomaly - Math.floor(solarMeanAnomaly)
                + ((int) Math.floor(solarMeanAnomaly) % 360);
        double eclipticLongitude = solarMeanAnomaly
                + 102.9372
                + (1.9148 * Math.sin(
                solarMeanAnomaly * Math.PI / 180)
                + .02 * Math.sin(
                2 * solarMeanAnomaly * Math.PI / 180)
                + .0003 * Math.sin(
                3 * solarMeanAnomaly * Math.PI / 180));
        eclipticLongitude += 180;
        eclipticLongitude = eclipticLongitude - Math.floor(eclipticLongitude)
                + ((int) Math.floor(eclipticLongitude) % 360);
        solarTransitJd = currentJd + 2451545.0
                + .0053 * Math.sin(solarMeanAnomaly * Math.PI / 180)
                - .0069 * Math.sin(2 * eclipticLongitude * Math.PI / 180);

        double sinDeclination = Math.sin(23.44 * Math.PI / 180)
                * Math.sin(eclipticLongitude * Math.PI / 180);
        declination = 180 * Math.asin(sinDeclination) / Math.PI;

        // Cosine of the hour angle at the target altitude. On the equator with declination 0 and
        // angle 0 it is 0; acos gives 90 degrees, so sunsetDay is 0.25, six hours either side of
        // the transit.
        double numerator = Math.sin(angle * Math.PI / 180)
                - Math.sin(latitude * Math.PI / 180)
                * sinDeclination;
        double denominator = Math.cos(latitude * Math.PI / 180)
                * Math.cos(declination * Math.PI / 180);
        double acosArgument = numerator / denominator;
        // Outside (-1, 1) there is no crossing; exactly 1 or -1 sets neither flag.
        if (acosArgument < 1 && acosArgument > -1) {
            double acosToDegrees = 180 * Math.acos(acosArgument) / Math.PI;
            double sunsetDay = acosToDegrees / 360;
            sunsetJd = solarTransitJd + sunsetDay;
            sunsetJd += tzDays;
            sunriseJd = solarTransitJd - sunsetDay;
            sunriseJd += tzDays;

            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // juliandate marks noon UTC, so the transit minus it is the offset from the 12:00 UTC
            // just set.
            int solarNoonSeconds = (int) Math.round(
                    (solarTransitJd - juliandate)
                            * 24 * 3600);
            cal.add(Calendar.SECOND, solarNoonSeconds);
            solarNoon = cal.getTime();

            int sunriseOrSunsetSeconds = (int) Math.round(
                    sunsetDay * 24 * 3600);
            // The sunset time is noon plus the half-day; sunrise restarts from solarNoon because
            // cal already holds the sunset time.
            cal.add(Calendar.SECOND, sunriseOrSunsetSeconds);
            sunsetTime = cal.getTime();

            cal.setTime(solarNoon);
            cal.add(Calendar.SECOND, -sunriseOrSunsetSeconds);
            sunriseTime = cal.getTime();

            // Julian days start at noon, so the fraction is the time after noon and the floor
            // minus sunriseJd is the time before it.
            int sunsetFloor = (int) Math.floor(sunsetJd);
            double fractionOfSunset = sunsetJd - sunsetFloor;
            double fractionOfSunrise = sunsetFloor - sunriseJd;
            fractionOfSunset *= 24.0;
            sunsetHourFraction = fractionOfSunset;
            sunsetMinuteFraction = 60.0
            * (fractionOfSunset
                    - Math.floor(fractionOfSunset));
            fractionOfSunrise *= 24.0;
            sunriseHourFraction = fractionOfSunrise;
            sunriseMinuteFraction = 60.0
            * (fractionOfSunrise
                    - Math.floor(fractionOfSunrise));
        } else if (acosArgument > 1) {
            // The sun stays below the angle all day (polar night for the usual -0.83).
            neverRises = true;
        } else if (acosArgument < -1) {
            neverSets = true;
        }
    }
}
