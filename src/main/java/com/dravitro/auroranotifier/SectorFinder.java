/*
 * Finds the sector id for the device's last stored position, reusing a sector cached in
 * SharedPreferences when it is still valid and otherwise asking the server for the nearest sector.
 * findSector reads the position and the cached bounds and returns the cached id when the position
 * lies within the bounds and the caller's points version is not newer than the stored one.
 * Otherwise it sends a nearest_sector request whose JSON reply applySectorResponse writes back
 * into the preferences. Stored values at or below -250, which default to -300, mean unset.
 * outsideSector, outsideProbability and requestFailed report the outcome of the last lookup to the
 * caller.
 */
package com.dravitro.auroranotifier;

import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SectorFinder {
    /**
     * Becomes true after a response that carried probability_outside_sector but no sector id;
     * outsideProbability then holds that value.
     */
    public boolean outsideSector = false;
    public int outsideProbability = -1;
    AuroraApplication app;
    /**
     * Takes the client's failed flag from the last findSector request and is reset at the start of
     * each call.
     */
    public boolean requestFailed = false;
    /**
     * Set by parseSectorIds; it stays -1, and sectorIds stays null, until a well-formed string is
     * parsed.
     */
    int sectorId = -1;
    int[] sectorIds = null;

    public SectorFinder(AuroraApplication app) {
        this.app = app;
    }

    /**
     * Tests a position against the stored bounds with a 0.1 degree tolerance, counting lower
     * bounds as inside and upper bounds as outside; for example, latitude bounds 60 to 70 accept
     * about 59.9 up to just under 70.1.
     */
    public boolean isInCachedSector(float latitude, float longitude) {
        int lastMinLat = app.prefs.getInt("lastMinLatForSector", -300);
        int lastMaxLat = app.prefs.getInt("lastMaxLatForSector", -300);
        int lastMinLon = app.prefs.getInt("lastMinLonForSector", -300);
        int lastMaxLon = app.prefs.getInt("lastMaxLonForSector", -300);
        // Any unset bound means there is no cached sector to match.
        if (lastMinLat <= -250 || lastMaxLat <= -250 || lastMinLon <= -250 || lastMaxLon <= -250) {
            return false;
        }
        float lat = latitude;
        if (((double) lat) < ((double) lastMinLat) - 0.1d || ((double) lat) >= ((double) lastMaxLat) + 0.1d) {
            return false;
        }
        float lon = longitude;
        // Longitude is compared as passed in, whereas findSector first shifts its own longitude
        // into the 0 to 360 range.
        if (((double) lon) < ((double) lastMinLon) - 0.1d || ((double) lon) >= ((double) lastMaxLon) + 0.1d) {
            return false;
        }
        return true;
    }

    /**
     * A sector_id in the reply caches the id, the queried position, the four bounds and any points
     * version, and that id is returned. Without one, a probability_outside_sector value clears the
     * cached sector and version and sets outsideSector. "None", JSON that does not parse, or a
     * reply with neither key returns -1.
     */
    public int applySectorResponse(String response, float latitude, float longitude) {
        System.currentTimeMillis();
        if (!response.equals("None")) {
            try {
                SharedPreferences.Editor editor = app.prefs.edit();
                JSONObject rootObj = new JSONObject(response);
                int newSectorId = -1;
                if (rootObj.has("sector_id")) {
                    newSectorId = rootObj.getInt("sector_id");
                }
                // Missing bound keys fall back to -300, which the cache checks read as unset.
                int sectorMaxLon = -300;
                int sectorMinLat = rootObj.has("latitude_from") ? rootObj.getInt("latitude_from") : -300;
                int sectorMaxLat = rootObj.has("latitude_to") ? rootObj.getInt("latitude_to") : -300;
                int sectorMinLon = rootObj.has("longitude_from") ? rootObj.getInt("longitude_from") : -300;
                if (rootObj.has("longitude_to")) {
                    sectorMaxLon = rootObj.getInt("longitude_to");
                }
                int probabilityOutside = -1;
                if (rootObj.has("probability_outside_sector")) {
                    probabilityOutside = rootObj.getInt("probability_outside_sector");
                }
                int ovationPointsVersion = -1;
                if (rootObj.has("ovationPointsVersion")) {
                    ovationPointsVersion = rootObj.getInt("ovationPointsVersion");
                }
                if (newSectorId != -1) {
                    editor.putInt("ovation_sector", newSectorId);
                    editor.putFloat("lastLatitudeForOvationSector", latitude);
                    editor.putFloat("lastLongitudeForOvationSector", longitude);
                    editor.putInt("lastMinLatForSector", sectorMinLat);
                    editor.putInt("lastMaxLatForSector", sectorMaxLat);
                    editor.putInt("lastMinLonForSector", sectorMinLon);
                    editor.putInt("lastMaxLonForSector", sectorMaxLon);
                    // Only a version of 0 or more is written, so a reply without one leaves the
                    // earlier stored version in place.
                    if (ovationPointsVersion > -1) {
                        editor.putInt("ovationPointsVersion", ovationPointsVersion);
                    }
                    editor.apply();
                    this.outsideSector = false;
                    return newSectorId;
                }
                if (probabilityOutside != -1) {
                    editor.putInt("ovation_sector", -1);
                    // With the cached id at -1, findSector will not reuse the cache, and a stored
                    // version of -1 fails its version check for any caller version of 0 or more.
                    editor.putInt("ovationPointsVersion", -1);
                    editor.apply();
                    this.outsideSector = true;
                    this.outsideProbability = probabilityOutside;
                }
            } catch (JSONException e) {
            }
        }
        return -1;
    }

    // Expected format: "id:id1,id2,..."
    public void parseSectorIds(String sectorIdsString) {
        // Example: "12:3,4,5" sets sectorId to 12 and sectorIds to {3,4,5}, while a string that
        // does not split into exactly two parts on ":" leaves both fields as they were.
        if (sectorIdsString != null) {
            try {
                String[] parts = sectorIdsString.split(":");
                if (parts.length == 2) {
                    this.sectorId = Integer.parseInt(parts[0]);
                    String[] ids = parts[1].split(",");
                    this.sectorIds = new int[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        this.sectorIds[i] = Integer.parseInt(ids[i]);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the cached id while it is still valid, otherwise the id from the server's reply, or
     * -1 when there is no stored position, no response or no sector. The server call returns its
     * response directly, so this method waits for it.
     */
    public int findSector(int ovationPointsVersion) {
        this.requestFailed = false;
        float latitude = app.prefs.getFloat("lastLatitude", -300.0f);
        float longitude = app.prefs.getFloat("lastLongitude", -300.0f);
        // Example: -20 becomes 340, while the unset value -300 is left alone so the checks below
        // still treat it as unset.
        if (longitude > -250.0f) {
            if (longitude < 0.0f) {
                longitude += 360.0f;
            } else if (longitude > 360.0f) {
                longitude -= 360.0f;
            }
        }
        float lastLatitudeForOvationSector = app.prefs.getFloat("lastLatitudeForOvationSector", -300.0f);
        float lastLongitudeForOvationSector = app.prefs.getFloat("lastLongitudeForOvationSector", -300.0f);
        int lastMinLat = app.prefs.getInt("lastMinLatForSector", -300);
        int lastMaxLat = app.prefs.getInt("lastMaxLatForSector", -300);
        int lastMinLon = app.prefs.getInt("lastMinLonForSector", -300);
        int lastMaxLon = app.prefs.getInt("lastMaxLonForSector", -300);
        int cachedSectorId = app.prefs.getInt("ovation_sector", -1);
        // The cached sector stays valid as long as the points' version has not gone up
        // and the position lies within its bounds.
        boolean sectorPointsVersionIsNotChanged = false;
        // The cache is rejected when the caller's version is 0 or more and above the stored one,
        // or when any bound is unset; for example, caller 5 against stored 4 rejects, while caller
        // 4 or -1 goes on to the bounds test.
        if (((ovationPointsVersion <= -1 || ovationPointsVersion <= app.prefs.getInt("ovationPointsVersion", -1)) ? 1 : 0) == 0 || lastMinLat <= -250 || lastMaxLat <= -250 || lastMinLon <= -250 || lastMaxLon <= -250) {
            sectorPointsVersionIsNotChanged = false;
        } else if (((double) latitude) >= ((double) lastMinLat) - 0.1d && ((double) latitude) < ((double) lastMaxLat) + 0.1d && ((double) longitude) >= ((double) lastMinLon) - 0.1d && ((double) longitude) < ((double) lastMaxLon) + 0.1d) {
            sectorPointsVersionIsNotChanged = true;
        }
        if (cachedSectorId != -1 && sectorPointsVersionIsNotChanged) {
            return cachedSectorId;
        }
        // Only a known position is sent, as strings with one decimal in US format, so 64.84 is
        // sent as "64.8".
        if (latitude > -250.0f && longitude > -250.0f) {
            ServiceClient request = new ServiceClient(this.app);
            request.jsonRequest = "{\"latitude\" : \"" + String.format(Locale.US, "%1.1f", Float.valueOf(latitude)) + "\", \"longitude\" : \"" + String.format(Locale.US, "%1.1f", Float.valueOf(longitude)) + "\"}";
            String response = request.request("Get2:nearest_sector");
            this.requestFailed = request.failed;
            if (response != null) {
                // Gets the shifted longitude, so the stored query position keeps the 0 to 360
                // form.
                return applySectorResponse(response, latitude, longitude);
            }
        }
        return -1;
    }
}
