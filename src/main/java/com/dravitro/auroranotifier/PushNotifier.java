/*
 * processData handles one message from start to end. It counts the call and posts any broadcast
 * text at any hour, then stops unless it is alert time. It fetches cloud cover once if any alert
 * needs it, then goes through the Kp, local probability, solar wind, forecast and observation
 * alerts in that order. Settings, last levels, counters and status strings all live in app.prefs,
 * which each check reads and updates so that the next message alerts only on a rise. Each alert
 * kind posts with its own fixed id, so a new one replaces the earlier alert of its kind.
 */
package com.dravitro.auroranotifier;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.base.NotificationChannels;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Turns one push message into notifications, against the alerts that the settings screens switch
 * on. Runs on the worker's thread, which has no Looper, so it makes only blocking requests. The
 * message carries the readings under the names that Get2:json uses: kp, bz, bt, speed,
 * ovation_str, plus forecast_kp, broadcast_message_nb and broadcast_message_en.
 */
public class PushNotifier {

    AuroraApplication app;
    Context context;

    /** "And clouds" levels: 0 alerts only under a few clouds, 1 also under more. */
    private static final double[] CLOUD_LIMITS = {30, 70};

    public PushNotifier(Context context) {
        this.context = context;
        app = (AuroraApplication) context.getApplicationContext();
        // The worker may run in a fresh process, before any activity has opened the prefs.
        if (app.prefs == null)
            app.prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Whether the sun is above the horizon now at the stored position; false without one. */
    public boolean isDaylight() {
        // -300 is the missing value, so anything below -250 means no position has been stored.
        float latitude = app.prefs.getFloat("lastLatitude", -300);
        float longitude = app.prefs.getFloat("lastLongitude", -300);
        if (latitude < -250 || longitude < -250)
            return false;
        return new SunTimeCalculator(latitude, longitude, -0.83).getCurrentSunAltitude() > -0.83;
    }

    /**
     * Whether now is alert time: with sunBased, the location permission and a stored position,
     * whenever it is dark; otherwise from the hour alertFrom until the hour alertUntil, which may
     * run past midnight.
     */
    public boolean checkAlertConditions(boolean coarseLocationPermission) {
        if (app.prefs.getBoolean("sunBased", false) && coarseLocationPermission
                && app.prefs.getFloat("lastLatitude", -300) > -250)
            return !isDaylight();
        int from = app.prefs.getInt("alertFrom", 17);
        int until = app.prefs.getInt("alertUntil", 2);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With from 9 and until 17, hours 9 to 16 pass. The default 17 to 2 wraps past midnight:
        // hours 23 and 1 pass, but 2 and 12 do not. Equal hours give an empty window, so no alert
        // time at all.
        if (from <= until)
            return hour >= from && hour < until;
        return hour >= from || hour < until;
    }

    public void processData(Map<String, String> data) {
        SharedPreferences.Editor editor = app.prefs.edit();
        // Counts every call, whether or not anything gets posted.
        editor.putInt("nTotalNotificationHandler", app.prefs.getInt("nTotalNotificationHandler", 0) + 1);
        editor.apply();

        String language = Locale.getDefault().getLanguage();
        // Norwegian locales prefer the nb text and all others the en text, and each falls back to
        // the other.
        boolean norwegian = language.equals("nb") || language.equals("nn") || language.equals("no");
        String broadcast = data.get(norwegian ? "broadcast_message_nb" : "broadcast_message_en");
        if (broadcast == null)
            broadcast = data.get(norwegian ? "broadcast_message_en" : "broadcast_message_nb");
        // Posted on the quiet channel with id 7 before the alert-time check, so broadcasts go out
        // at any hour.
        if (broadcast != null)
            post(7, context.getString(R.string.app_name), broadcast, true);

        boolean permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!checkAlertConditions(permission))
            return;

        // Fetched at most once per message and shared by all alerts; it stays null when no box
        // needs it or the fetch fails.
        Double cloudCover = null;
        if (needsClouds())
            cloudCover = currentCloudCover();
        // A sky that is fully overcast shows no aurora, whichever alert it is.
        if (app.prefs.getBoolean("notTotallyOvercast", false) && cloudCover != null && cloudCover >= 99.5)
            return;

        // -1 marks a missing or unreadable value, and the > -0.5 test lets any real reading
        // through.
        float kp = number(data.get("kp"), -1);
        if (app.prefs.getBoolean("alertActive", false) && kp > -0.5) {
            float last = app.prefs.getFloat("lastKpFloat", 0f);
            boolean within = app.prefs.getBoolean("lastWithinTime", false);
            // An alert needs kp at or above the threshold and either a rise above the last reading
            // or no recent reading. With threshold 4, last 4.3 and a recent reading, kp 4.7 posts
            // but a repeat of 4.3 does not.
            if (kp >= app.prefs.getFloat("kpLevelFloat", 4f) && (kp > last || !within)
                    && clear("kp_and_clouds", cloudCover))
                post(2, context.getString(R.string.alert_kp_title),
                        context.getString(R.string.alert_kp_text, kp), false);
            // Stored whether or not anything was posted, so the next message compares against this
            // reading.
            app.prefs.edit().putFloat("lastKpFloat", kp).putBoolean("lastWithinTime", true).apply();
        }

        String ovation = data.get("ovation_str");
        if (app.prefs.getBoolean("localAlertEnabled", false) && ovation != null && permission) {
            float probability = sectorProbability(ovation);
            if (probability > -0.5) {
                // Fires only on a rise. With threshold 15 and a last value of 20, a reading of 25
                // posts and a repeat of 25 does not; after a drop to 10, a reading of 18 posts
                // again.
                if (probability >= app.prefs.getFloat("localProbabilityThreshold", 15f)
                        && probability > app.prefs.getFloat("lastProbability", 0f)
                        && clear("probability_and_clouds", cloudCover))
                    post(3, context.getString(R.string.alert_probability_title),
                            context.getString(R.string.alert_probability_text, Math.round(probability)), false);
                app.prefs.edit().putFloat("lastProbability", probability).apply();
            }
        }

        // Missing readings take values that fail the test below: bz 10000, bt -1 and speed -1. The
        // pref defaults are just as strict, so nothing posts until the limits are set.
        float bz = number(data.get("bz"), 10000);
        float bt = number(data.get("bt"), -1);
        float speed = number(data.get("speed"), -1);
        // Instead of tracking a last level, the solar-wind alert is held back while its earlier
        // notification is still shown.
        if (app.prefs.getBoolean("bzbt_notification_active", false)
                && bz <= app.prefs.getFloat("bz_minimum_negative", -10000)
                && bt >= app.prefs.getFloat("bt_minimum", 10000)
                && speed >= app.prefs.getFloat("speed_minimum", 100000)
                && !isShown(4))
            post(4, context.getString(R.string.alert_solar_wind_title),
                    context.getString(R.string.alert_solar_wind_text, bz, bt, Math.round(speed)), false);

        float forecastKp = number(data.get("forecast_kp"), -1);
        if (app.prefs.getBoolean("forecast_notification", false) && forecastKp > -0.5) {
            float lastLevel = app.prefs.getFloat("lastNotificationLevelFloat", 0f);
            // Above the threshold, only a rise posts. Dropping below resets the last level to 0,
            // so the next crossing posts again. With threshold 5, the readings 5.3, 5.3, 5.7, 4
            // and 5.3 post on the first, third and fifth.
            if (forecastKp >= app.prefs.getFloat("kpLevelForecast", 5f)) {
                if (forecastKp > lastLevel && clear("forecast_and_clouds", cloudCover))
                    post(5, context.getString(R.string.alert_forecast_title),
                            context.getString(R.string.alert_forecast_text, forecastKp), false);
                app.prefs.edit().putFloat("lastNotificationLevelFloat", forecastKp).apply();
            } else {
                app.prefs.edit().putFloat("lastNotificationLevelFloat", 0f).apply();
            }
        }

        if (app.prefs.getBoolean("observation_alert", false))
            checkObservations(cloudCover);
    }

    /**
     * Null or unparsable text gives the missing value.
     */
    private static float number(String text, float missing) {
        try {
            return text == null ? missing : Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return missing;
        }
    }

    private boolean needsClouds() {
        return app.prefs.getBoolean("notTotallyOvercast", false) || app.prefs.getBoolean("kp_and_clouds", false)
                || app.prefs.getBoolean("probability_and_clouds", false) || app.prefs.getBoolean("forecast_and_clouds", false)
                || app.prefs.getBoolean("observations_and_clouds", false);
    }

    /** Whether an alert with its "and clouds" box may go out under this cloud cover. */
    private boolean clear(String box, Double cloudCover) {
        // An unchecked box or an unknown cover lets the alert through.
        if (!app.prefs.getBoolean(box, false) || cloudCover == null)
            return true;
        // Level 0 allows up to 30% cover and any other level up to 70%, so 50% passes at level 1
        // but blocks the alert at level 0.
        return cloudCover <= CLOUD_LIMITS[app.prefs.getInt(box + "_cloud_level", 0) == 0 ? 0 : 1];
    }

    private static String now() {
        // Formatted in the device's default time zone, for the status strings.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /** The total cloud cover of this hour at the stored position, or null when it is not known. */
    private Double currentCloudCover() {
        float latitude = app.prefs.getFloat("lastLatitude", -300);
        float longitude = app.prefs.getFloat("lastLongitude", -300);
        if (latitude < -250 || longitude < -250)
            return null;
        ForecastFetcher.ForecastResult result = new ForecastFetcher(app).fetchForecast(latitude, longitude);
        // Only totals[0] is read as this hour's cover, and an empty or null result counts as a
        // failure.
        boolean ok = result.totals != null && result.totals.length > 0 && result.totals[0] != null;
        count(ok, "Clouds");
        Double cover = ok ? result.totals[0].getY() : null;
        app.prefs.edit().putString("last_status_checkClouds", now() + (ok ? " OK " + Math.round(cover) + "%" : " failed")).apply();
        return cover;
    }

    /** The probability of the stored position's sector, or of the outside area; -1 when not known. */
    private float sectorProbability(String ovation) {
        SectorFinder finder = new SectorFinder(app);
        finder.parseSectorIds(ovation);
        int sector = finder.findSector(finder.sectorId);
        // The check counts as a success unless the finder's request failed, even when no sector
        // matches.
        count(!finder.requestFailed, "Sector");
        // Sectors are numbered from 1, so sector 3 reads sectorIds[2]. Sector 0 or one out of
        // range falls back to the outside probability, and then to -1.
        if (sector > 0 && finder.sectorIds != null && sector <= finder.sectorIds.length)
            return finder.sectorIds[sector - 1];
        if (finder.outsideSector)
            return finder.outsideProbability;
        return -1;
    }

    /** Counts the observations reported since the last notification that are near or south enough. */
    private void checkObservations(Double cloudCover) {
        ServiceClient client = new ServiceClient(app, "service2.example");
        // The request names the app version and the user id.
        String response = client.request("Get2:observation_locations_long:Version="
                + Integer.toString(app.versionCode) + ":Regid=" + app.userId);
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long since = app.prefs.getLong("lastNotificationObservation", 0);
            int threshold = app.prefs.getInt("obervation_latitude_threshold", 75);
            boolean nearOrSouth = app.prefs.getBoolean("observations_near_or_south", false);
            float distance = app.prefs.getFloat("observation_distance", 500f);
            float myLatitude = app.prefs.getFloat("lastLatitude", -300);
            float myLongitude = app.prefs.getFloat("lastLongitude", -300);
            JSONArray list = new JSONObject(response).getJSONArray("observation_locations");
            int count = 0;
            long newest = since;
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                // Entries without a timestamp get 0, which is never newer than the stored time, so
                // they are skipped.
                long time = o.has("timestamp_utc") ? utc.parse(o.getString("timestamp_utc")).getTime() : 0;
                double latitude = o.getDouble("latitude");
                // Entries already seen, or north of the latitude threshold (75 by default), are
                // skipped.
                if (time <= since || latitude > threshold)
                    continue;
                // With this box on and a stored position, an entry is kept if it is within the
                // distance or not north of the user. At latitude 60 with a 500 km limit, an entry
                // at 65 that is 800 km away is skipped, while one at 58 is kept at any distance.
                if (nearOrSouth && myLatitude > -250) {
                    float[] km = new float[1];
                    // distanceBetween writes metres into km[0], hence the division by 1000.
                    Location.distanceBetween(myLatitude, myLongitude, latitude, o.getDouble("longitude"), km);
                    if (km[0] / 1000 > distance && latitude > myLatitude)
                        continue;
                }
                count++;
                // newest is saved only when a notification goes out, so entries counted without
                // one are counted again the next time.
                newest = Math.max(newest, time);
            }
            count(true, "Observation");
            app.prefs.edit().putString("last_status_checkObservation", now() + " OK " + count + " new").apply();
            if (count >= app.prefs.getInt("observation_minimum_number", 1) && clear("observations_and_clouds", cloudCover)) {
                post(6, context.getString(R.string.alert_observation_title),
                        context.getResources().getQuantityString(R.plurals.alert_observation_text, count, count), false);
                app.prefs.edit().putLong("lastNotificationObservation", newest)
                        .putInt("lastNotificationObservationAmount", count).apply();
            }
        } catch (Exception e) {
            // No answer, or one that cannot be read.
            count(false, "Observation");
            app.prefs.edit().putString("last_status_checkObservation", now() + " failed").apply();
        }
    }

    private void count(boolean success, String check) {
        // A failed cloud fetch, for example, bumps nFailedClouds.
        String key = (success ? "nSuccess" : "nFailed") + check;
        SharedPreferences.Editor editor = app.prefs.edit();
        editor.putInt(key, app.prefs.getInt(key, 0) + 1);
        if (!success)
            editor.putBoolean("has_failed_since_last", true);
        editor.apply();
    }

    /** Whether the notification is still shown; before API 23 this cannot be asked, so false. */
    private boolean isShown(int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this app's posted notifications are listed, so id 4 identifies the solar-wind
        // alert.
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == id)
                return true;
        }
        return false;
    }

    /** Posts like the test notification; a tap opens the first tab with the text and acknowledges it. */
    private void post(int id, String title, String text, boolean quiet) {
        // The channel is created before posting, since from API 26 a notification needs an
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            new NotificationChannels(context).createChannel(quiet);
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("newMessage", true)
                .putExtra("msg_in_app_title", title)
                .putExtra("msg_in_app", text);
        // The id doubles as the request code, so each alert kind keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setSmallIcon(R.drawable.notification_icon_foreground)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setGroup("com.dravitro.auroranotifier.NOTIFICATIONS");
        // Quiet posts, such as the broadcast, go to the quiet channel and alerts to the other one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(quiet ? "channel_id_quiet" : "my_channel_02");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        // MainActivity acknowledges on the resume that follows a tap, warm or cold, once for this
        // pref; the intent carries no acknowledgement extra, so onNewIntent does not send it too.
        app.prefs.edit().putBoolean("send_acknowledgement", true).apply();
    }
}
