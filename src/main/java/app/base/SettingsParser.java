/*
 * Parses a comma-separated list of id=value integer pairs and writes the matching alert thresholds
 * and switches to app.prefs through one editor applied at the end. Some ids carry a value for one
 * latitude band and apply only when isCapital is true and the stored lastLatitude falls into that
 * band. Any malformed pair throws, is swallowed by the catch, and discards the whole batch,
 * including the sunBased flag, because apply is never reached.
 */
package app.base;

import android.content.SharedPreferences;

import com.dravitro.auroranotifier.AuroraApplication;

public class SettingsParser {

    AuroraApplication app;

    public SettingsParser(AuroraApplication app) {
        this.app = app;
    }

    public void applySettings(String queryResult, boolean isCapital) {
        try {
            // get the settings
            String[] settings = queryResult.split(",");

            // preparations
            SharedPreferences.Editor _editor = app.prefs.edit();
            _editor.putBoolean("sunBased", true);
            // -300 means no latitude: every band test requires more than -250, so with isCapital
            // false, or no lastLatitude stored, all banded ids are ignored.
            float _lastLatitude = -300.0f;
            if(isCapital) {
                 _lastLatitude = app.prefs.getFloat("lastLatitude", -300.0f);
            }

            // iterate all settings
            for (int i = 0; i < settings.length; i++) {
                String[] setting = settings[i].split("=");
                String sId = setting[0];
                // A pair without an equals sign, including the one from an empty input, throws
                // here; anything after a second equals sign is ignored.
                String sValue = setting[1];
                // parseInt does not trim, so a space as in 10= 350 makes the whole batch fail.
                int id = Integer.parseInt(sId);
                int value = Integer.parseInt(sValue);

                // Ids not listed below are skipped without error.
                switch (id) {

                    // kp settings
                    case 10:
                        // Kp values arrive scaled by 100, e.g. 350 is stored as 3.5.
                        _editor.putFloat("kpLevelFloat", value / 100.0f);
                        break;
                    // Ids 12 to 16 cover the bands below 40, 40 to 50, 50 to 60, 60 to 70 and 70
                    // and up, lower bound inclusive. Southern latitudes are not mirrored, so -65
                    // falls into the below-40 band of id 12.
                    case 16:
                        if (_lastLatitude > -250 && _lastLatitude >= 70.0f) {
                            _editor.putFloat("kpLevelFloat", value / 100.0f);
                        }
                        break;
                    case 15:
                        if (_lastLatitude > -250 && _lastLatitude >= 60.0f && _lastLatitude < 70.0f) {
                            _editor.putFloat("kpLevelFloat", value / 100.0f);
                        }
                        break;
                    case 14:
                        if (_lastLatitude > -250 && _lastLatitude >= 50.0f && _lastLatitude < 60.0f) {
                            _editor.putFloat("kpLevelFloat", value / 100.0f);
                        }
                        break;
                    case 13:
                        if (_lastLatitude > -250 && _lastLatitude >= 40.0f && _lastLatitude < 50.0f) {
                            _editor.putFloat("kpLevelFloat", value / 100.0f);
                        }
                        break;
                    case 12:
                        if (_lastLatitude > -250 && _lastLatitude < 40.0f) {
                            _editor.putFloat("kpLevelFloat", value / 100.0f);
                        }
                        break;
                    case 11:
                        // Only exactly 1 turns a switch on; any other value, such as 2, turns it
                        // off. The same holds for ids 21, 31, 41, 42 and 53.
                        if (value == 1) {
                            _editor.putBoolean("alertActive", true);
                        } else {
                            _editor.putBoolean("alertActive", false);
                        }
                        break;

                    // forecast settings
                    case 26:
                        // Ids 22 to 26 use the same bands for kpLevelForecast, and id 20 sets it
                        // without a band check.
                        if (_lastLatitude > -250 && _lastLatitude >= 70.0f) {
                            _editor.putFloat("kpLevelForecast", value / 100.0f);
                        }
                        break;
                    case 25:
                        if (_lastLatitude > -250 && _lastLatitude >= 60.0f && _lastLatitude < 70.0f) {
                            _editor.putFloat("kpLevelForecast", value / 100.0f);
                        }
                        break;
                    case 24:
                        if (_lastLatitude > -250 && _lastLatitude >= 50.0f && _lastLatitude < 60.0f) {
                            _editor.putFloat("kpLevelForecast", value / 100.0f);
                        }
                        break;
                    case 23:
                        if (_lastLatitude > -250 && _lastLatitude >= 40.0f && _lastLatitude < 50.0f) {
                            _editor.putFloat("kpLevelForecast", value / 100.0f);
                        }
                        break;
                    case 22:
                        if (_lastLatitude > -250 && _lastLatitude < 40.0f) {
                            _editor.putFloat("kpLevelForecast", value / 100.0f);
                        }
                        break;
                    case 21:
                        if (value == 1) {
                            _editor.putBoolean("forecast_notification", true);
                        } else {
                            _editor.putBoolean("forecast_notification", false);
                        }
                        break;
                    case 20:
                        _editor.putFloat("kpLevelForecast", value / 100.0f);
                        break;

                    // location probability settings
                    case 30:
                        // Probability thresholds are stored unscaled, unlike Kp: 40 is stored as
                        // 40.0.
                        _editor.putFloat("localProbabilityThreshold", value);
                        break;
                    case 31:
                        if (value == 1) {
                            _editor.putBoolean("localAlertEnabled", true);
                        } else {
                            _editor.putBoolean("localAlertEnabled", false);
                        }
                        break;
                    case 32:
                        // Ids 32 to 36 run in the opposite direction: 32 is the below-40 band and
                        // 36 is 70 and up.
                        if (_lastLatitude > -250 && _lastLatitude < 40.0f) {
                            _editor.putFloat("localProbabilityThreshold", value);
                        }
                        break;
                    case 33:
                        if (_lastLatitude > -250 && _lastLatitude >= 40.0f && _lastLatitude < 50.0f) {
                            _editor.putFloat("localProbabilityThreshold", value);
                        }
                        break;
                    case 34:
                        if (_lastLatitude > -250 && _lastLatitude >= 50.0f && _lastLatitude < 60.0f) {
                            _editor.putFloat("localProbabilityThreshold", value);
                        }
                        break;
                    case 35:
                        if (_lastLatitude > -250 && _lastLatitude >= 60.0f && _lastLatitude < 70.0f) {
                            _editor.putFloat("localProbabilityThreshold", value);
                        }
                        break;
                    case 36:
                        if (_lastLatitude > -250 && _lastLatitude >= 70.0f) {
                            _editor.putFloat("localProbabilityThreshold", value);
                        }
                        break;

                    // observation settings
                    case 40:
                        // Stored as an int, while the other numeric settings are stored as floats.
                        _editor.putInt("observation_minimum_number", value);
                        break;
                    case 41:
                        if (value == 1) {
                            _editor.putBoolean("observation_alert", true);
                        } else {
                            _editor.putBoolean("observation_alert", false);
                        }
                        break;
                    case 42:
                        if (value == 1) {
                            _editor.putBoolean("observations_near_or_south", true);
                        } else {
                            _editor.putBoolean("observations_near_or_south", false);
                        }
                        break;
                    case 43:
                        _editor.putFloat("observation_distance", value);
                        break;

                    // bz, bt and speed settings
                    case 50:
                        _editor.putFloat("bz_minimum_negative", value);
                        break;
                    case 51:
                        _editor.putFloat("bt_minimum", value);
                        break;
                    case 52:
                        _editor.putFloat("speed_minimum", value);
                        break;
                    case 53:
                        if (value == 1) {
                            _editor.putBoolean("bzbt_notification_active", true);
                        } else {
                            _editor.putBoolean("bzbt_notification_active", false);
                        }
                        break;
                }
            }
            _editor.apply();
        }
        catch (Exception e)
        {

        }
    }
}
