/*
 * Fetches a cloud-cover forecast for a latitude and longitude from an HTTP weather service and
 * turns its JSON time series into four parallel arrays of graph points: total, low, medium and
 * high cover. fetchForecast keeps one response body in static fields shared by every instance,
 * guarded by a single lock, and reuses it until its Expires time passes or the coordinates change.
 * Each entry of the time series goes through parseTimeStep, which yields one point per cover level
 * for that time. fetchForecastAsync runs fetchForecast on a new thread and posts the result back
 * through a Handler to the thread that called it.
 */
package com.dravitro.auroranotifier;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jjoe64.graphview.series.DataPoint;

/**
 *
 * @brief Handling of the forecast
 *
 */
public class ForecastFetcher {

    final int requestCode = 12345;
    final String forecastUrl = "api.openweathermap.org/data/2.5/weather";

    /**
     * Kept in the constructor but not read by any method here.
     */
    private AuroraApplication application;

    /**
     * Set to true when a fetch or parse fails, or when the server errors and no cached body
     * exists; set back to false only by a fresh 200 response.
     */
    public boolean failed;

    public ForecastFetcher(AuroraApplication application) {
        this.application = application;
        failed = false;
    }

    /**
     * @brief Make cloud forecast synchronized for all threads
     */
    private static Object cacheLock = new Object();
    /**
     * Cache state for the single most recent URL, shared by all instances. Every read and write
     * happens inside synchronized (cacheLock).
     */
    private static String cachedUrl = null;
    private static String cachedBody = null;
    private static Date expiresDate = null;
    private static Date lastModifiedDate = null;
    private static String lastModifiedHeader = null;

    /**
     * Holds the four cover points for one forecast time. All four share the same timestamp.
     */
    private class TimeStepClouds {
        DataPoint totalCover;
        DataPoint lowCover;
        DataPoint mediumCover;
        DataPoint highCover;

        // Private constructor so the class can be created only here
        private TimeStepClouds(DataPoint totalCover,
                               DataPoint lowCover,
                               DataPoint mediumCover,
                               DataPoint highCover) {
            this.totalCover = totalCover;
            this.lowCover = lowCover;
            this.mediumCover = mediumCover;
            this.highCover = highCover;
        }
    }

    /**
     * Returns null when the step is null or its time text does not parse. A missing "time",
     * "data", "instant", "details" or cover key throws JSONException to the caller instead.
     */
    public TimeStepClouds parseTimeStep(JSONObject timeStep) throws JSONException {
        Date tstamp = null;
        DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateFormat tmf = new SimpleDateFormat("HH:mm:ss");
        tmf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (timeStep != null) {
            String tstampStr = timeStep.getString("time");
            // Assumes an ISO-style string whose first 10 characters are the date and whose
            // characters 11 to 18 are the time, skipping the separator at index 10 and anything
            // after the seconds.
            String dateStr = tstampStr.substring(0, 10);
            String timeStr = tstampStr.substring(11, 11 + 8);
            try {
                Date date = dtf.parse(dateStr);
                Date time = tmf.parse(timeStr);
                // Both parts are parsed in UTC, so the time part is its offset from the epoch's
                // midnight. For example, "12:30:00" gives 45,000,000 ms, and adding it to the
                // date's midnight gives the full instant.
                tstamp = new Date(date.getTime() + time.getTime());
            } catch (ParseException ex) {
            }
        }
        if (tstamp == null)
            return null;
        JSONObject data = null;
        if (timeStep != null)
            data = timeStep.getJSONObject("data");
        JSONObject instant = null;
        if (data != null)
            instant = data.getJSONObject("instant");
        JSONObject details = null;
        if (instant != null)
            details = instant.getJSONObject("details");

        // These starting values remain only if details is null.
        double fractionTotal = -1000;
        double fractionHigh = -1000;
        double fractionMedium = -1000;
        double fractionLow = -1000;

        if (details != null) {
            fractionTotal = details.getDouble("cloud_area_fraction");
            fractionHigh = details.getDouble("cloud_area_fraction_high");
            fractionMedium = details.getDouble("cloud_area_fraction_medium");
            fractionLow = details.getDouble("cloud_area_fraction_low");
        }
        return new TimeStepClouds(
                new DataPoint(tstamp, fractionTotal),
                new DataPoint(tstamp, fractionLow),
                new DataPoint(tstamp, fractionMedium),
                new DataPoint(tstamp, fractionHigh));
    }

    /**
     * This class is used to pass the result around
     */
    public class ForecastResult {
        /**
         * Parallel arrays with one slot per time-series entry. Null arrays mean the fetch or parse
         * failed.
         */
        DataPoint[] totals;
        DataPoint[] lows;
        DataPoint[] mediums;
        DataPoint[] highs;
        private ForecastResult(DataPoint[] totals,
                               DataPoint[] lows,
                               DataPoint[] mediums,
                               DataPoint[] highs) {
            this.totals = totals;
            this.lows = lows;
            this.mediums = mediums;
            this.highs = highs;
        }
    }

    /**
     * Fetch cloud forecast information. The response is cached until it expires.
     *
     * @param latitude Geographical location latitude
     * @param longitude Geographical location longitude
     */
    public ForecastResult fetchForecast(double latitude, double longitude) {
        try {
            // Everything in the try block, including the network call and JSON parsing, ends in
            // the catch below on any exception.
            Date now = new Date();
            // Fetch latest weather cloud information from the service
            String urlStr = "https://api.met.no/weatherapi/locationforecast/2.0/complete?" + String.format(Locale.US, "lat=%1.3f&lon=%1.3f", latitude, longitude);
            // The coordinates are formatted to three decimals with a dot separator under
            // Locale.US. For example, 60.1699 and 24.9384 become lat=60.170&lon=24.938, so nearby
            // points that round alike share the cache entry.
            String body = null;
            synchronized (cacheLock) {
                // A request is made only if nothing is cached, the URL differs, no expiry is
                // known, or the expiry has passed. Otherwise the stored body is reused. The lock
                // stays held during the request, so other callers wait up to the 20 s connect and
                // 30 s read timeouts.
                if (cachedUrl == null
                    || !urlStr.equals(cachedUrl)
                    || expiresDate == null
                    || expiresDate.getTime() < now.getTime()) {

                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.setRequestProperty("User-Agent", "AuroraNotifier 1.0");
                    // Sent only when the stored Last-Modified belongs to this same URL, so a 304
                    // reply can safely reuse cachedBody.
                    if (lastModifiedDate != null && cachedUrl != null && urlStr.equals(cachedUrl))
                        conn.setRequestProperty("If-Modified-Since", lastModifiedHeader);
                    int statusCode = conn.getResponseCode();
                    // Parse cache expiry time
                    String expiresStr = conn.getHeaderField("expires");
                    SimpleDateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Expiry is parsed before the status is checked, so a 304 or an error reply
                    // that carries Expires also pushes the next refetch forward.
                    if (expiresStr != null)
                        expiresDate = parser.parse(expiresStr);
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        lastModifiedHeader = conn.getHeaderField("last-modified");
                        if (lastModifiedHeader != null)
                            lastModifiedDate = parser.parse(lastModifiedHeader);
                        // Lines are joined with '\n'. The text is only parsed as JSON, so line
                        // endings do not matter.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) result.append(line).append('\n');
                        in.close();
                        body = result.toString();
                        cachedUrl = urlStr;
                        cachedBody = body;
                        failed = false;
                    } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // A 304 means the stored body is still current.
                        body = cachedBody;
                    } else {
                        // On any other status the stale body is kept. If nothing was cached, body
                        // stays null and JSONObject(null) throws, which leads to the catch.
                        body = cachedBody;
                        if (body == null)
                            failed = true;
                    }
                } else {
                    body = cachedBody;
                }
            }
            // Parse response to JSON
            JSONObject weather = new JSONObject(body);
            JSONObject prop = null;
            if (weather.has("properties"))
                prop = weather.getJSONObject("properties");
            // If "properties" or "timeseries" is absent, series stays null and series.length()
            // throws, which is also handled by the catch.
            JSONArray series = null;
            if (prop != null && prop.has("timeseries"))
                series = prop.getJSONArray("timeseries");
            DataPoint[] totals = new DataPoint[series.length()];
            DataPoint[] lows = new DataPoint[series.length()];
            DataPoint[] mediums = new DataPoint[series.length()];
            DataPoint[] highs = new DataPoint[series.length()];
            // Slots for steps whose time fails to parse stay null. Callers must allow null entries
            // inside the arrays.
            for (int index = 0; index < series.length(); index++) {
                TimeStepClouds tsc = parseTimeStep(series.getJSONObject(index));
                if (tsc != null) {
                    if (tsc.totalCover != null)
                        totals[index] = tsc.totalCover;
                    if (tsc.lowCover != null)
                        lows[index] = tsc.lowCover;
                    if (tsc.mediumCover != null)
                        mediums[index] = tsc.mediumCover;
                    if (tsc.highCover != null)
                        highs[index] = tsc.highCover;
                }
            }
            return new ForecastResult(totals, lows, mediums, highs);

        } catch (Exception e) {
            // Any failure yields a result with null arrays rather than null itself, and
            // fetchForecastAsync reports that as unsuccessful.
            failed = true;
            return new ForecastResult(null, null, null, null);
        }
    }

    /** @brief Cloud forecast callback interface. */
    public interface ForecastCallback {
        /**
         * On success the arrays are parallel and may contain null entries. On failure all four are
         * null.
         */
        void onForecast(boolean success, DataPoint[] totals, DataPoint[] lows, DataPoint[] mediums, DataPoint[] highs);
    };

    /**
     * Fetch cloud forecast information asynchronously and post the result to callback.
     *
     * @param latitude Geographical location latitude
     * @param longitude Geographical location longitude
     */
    public void fetchForecastAsync(final double latitude, final double longitude, final ForecastCallback callback) {
        // Created on the calling thread, so that thread must have a Looper. The callback later
        // runs on it, not on the worker thread.
        final Handler handler = new Handler();
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                // Runs the blocking, cache-aware fetch off the calling thread.
                final ForecastResult result = fetchForecast(latitude, longitude);
                handler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            // Success is judged only by totals being non-null, which matches the
                            // all-null result from fetchForecast's catch.
                            if (result != null && result.totals != null) {
                                callback.onForecast(true, result.totals, result.lows, result.mediums, result.highs);
                            } else {
                                callback.onForecast(false, null, null, null, null);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

}
