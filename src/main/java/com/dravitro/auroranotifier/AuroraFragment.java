/*
 * Shows aurora data as a column of titled graphs, a cloud forecast, a sector plot and two ovation
 * images, and keeps them refreshed. reloadPlots starts each round: it fetches the forecast into
 * the first graph when coarse location is granted, and always requests the plot JSON. plotCallback
 * draws those plots into rows that it reuses or appends with addGraphRow, restores the saved
 * scroll position, then resolves a sector and requests ovationCallback. ovationCallback draws the
 * third graph and may start imageLoader on a background thread, which hands the scaled bitmaps to
 * imageHandler. The saved scroll position lives in app.retryCount and app.currentPage, and a Timer
 * repeats reloadPlots while the page is shown.
 */
package com.dravitro.auroranotifier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import app.base.NavigableFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuroraFragment extends NavigableFragment {

    /**
     * Inflated in onCreateView; imageHandler later looks up the ovation status text in it.
     */
    View rootView;

    /**
     * One parsed chart for GraphBuilder: the points, the x window from start to end, the y range,
     * a rangeMode code, a title and a bar flag. The vertical line fields are optional and are set
     * after construction; they default to null and 0.
     */
    private class PlotData {
        DataPoint[] points;
        Date start;
        Date end;
        double minY;
        double maxY;
        int rangeMode;
        String title;
        boolean barGraph;
        Date verticalLineTime = null;
        int verticalLineColor = 0;

        public PlotData(DataPoint[] aPoints, Date aStart, Date aEnd, double aMinY, double aMaxY, int aRangeMode, String aTitle, boolean aBarGraph)
        {
            points = aPoints;
            start = aStart;
            end = aEnd;
            rangeMode = aRangeMode;
            title = aTitle;
            minY = aMinY;
            maxY = aMaxY;
            barGraph = aBarGraph;
        }
    }

    /**
     * Chosen in parsePlot from the "plot_window" string; ALL is used when the key is absent or
     * holds an unknown value.
     */
    enum WindowType
    {
        ALL,
        TODAY_UNTIL_NOW,
        TODAY,
        ALL_FUTURE_SHOW_FROM_TODAY,
        THREE_DAYS_SHOW_FROM_TODAY,
        LAST_6_HOURS,
    }

    Bitmap northImage;
    Bitmap southImage;
    /**
     * Set true only when both images were downloaded in one imageLoader run; onCreateView resets
     * it. ovationCallback starts another image load whenever it is false.
     */
    boolean imagesDownloaded;
    TextView firstTitle;
    TextView secondTitle;
    TextView thirdTitle;
    TextView spacerView;

    GraphView firstGraph;
    GraphView secondGraph;
    GraphView thirdGraph;
    /**
     * lastGraphView is the bottom graph that the next appended row attaches below; lastTitleView
     * is the trailing title that addGraphRow keeps moving beneath the newest graph.
     */
    View lastGraphView = null;
    View lastTitleView = null;
    /**
     * Title of the most recently appended row; plotCallback reads it right after addGraphRow
     * returns.
     */
    TextView currentTitle = null;

    AuroraApplication app;

    ImageView northView;
    ImageView southView;

    RelativeLayout container = null;

    /**
     * Parallel raw lists in which index x holds the graph and title used for plot x of
     * plotCallback; they only grow until onCreateView replaces them.
     */
    ArrayList graphs = null;
    ArrayList titles = null;

    ScrollView scrollView = null;

    Timer refreshTimer=null;
    TimerTask refreshTask=null;

    /**
     * Set by onPageShown and cleared by onPageHidden; onResume restarts the timer only while it is
     * true.
     */
    boolean resumed = false;

    /**
     * True once the saved scroll position has been restored or there was nothing to restore.
     * onPause saves the position only when it is true, so a layout that is still filling cannot
     * overwrite the saved value. onResume resets it.
     */
    boolean scrolledToSaved = false;

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancel and drop the timer so no reload runs while paused; onResume or onPageShown
        // creates a new one.
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        if(scrollView != null && scrolledToSaved)
        {
            // X goes into app.retryCount and Y into app.currentPage; plotCallback reads the same
            // two fields back to restore the view.
            app.retryCount = scrollView.getScrollX();
            app.currentPage = scrollView.getScrollY();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    @Override
    public void showPremiumPrice(String price) {

    }

    @Override
    public void onPageHidden() {
        // Stops auto refresh and clears resumed, so onResume will not restart it until onPageShown
        // runs.
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        resumed = false;
    }

    /**
     * Also setting resumed lets a later onResume restart the timer after onPause has cancelled it.
     */
    @Override
    public void onPageShown() {
        startAutoRefresh();
        resumed = true;
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public void onPremiumChanged(boolean premium) {

    }

    @Override
    public void onPermissionGranted(int requestCode) {

    }

    /**
     * Appends a title and a graph below lastGraphView and returns the graph. The graph is 150 dp
     * high (density 2.0 gives 300 px), has a 40 px bottom margin and starts GONE. container,
     * titles, graphs, lastGraphView and lastTitleView must already be set by onCreateView.
     */
    public GraphView addGraphRow()
    {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.BELOW, lastGraphView.getId());

        textView.setLayoutParams(params3);
        // The id is generated before the graph's BELOW rule reads it, so the graph is placed under
        // this title.
        textView.setId(View.generateViewId());
        container.addView(textView);

        currentTitle = textView;
        titles.add(currentTitle);

        GraphView graph = new GraphView(getActivity());
        // convert the size in pixels to device independent
        final float scale = getContext().getResources().getDisplayMetrics().density;
        int pixels = (int) (scale * 150);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
        params.addRule(RelativeLayout.BELOW, textView.getId());
        params.setMargins(0,0,0,40);
        graph.setLayoutParams(params);
        graph.setId(View.generateViewId());
        graph.setVisibility(View.GONE);
        container.addView(graph);

        // The next appended row attaches below this graph.
        lastGraphView = graph;
        // keep the trailing title below the newest graph
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newParams.addRule(RelativeLayout.BELOW, graph.getId());
        newParams.setMargins(0,0,0,0);
        // These params replace the old ones entirely, so any earlier top margin on the trailing
        // title is dropped and it sits flush below the new graph.
        lastTitleView.setLayoutParams(newParams);

        graphs.add(graph);

        return graph;
    }

    /**
     * Returns early when detached, since the permission check and the callbacks need an activity.
     * The forecast is loaded only when coarse location is granted; the plot request is sent every
     * time and carries the app version code and user id.
     */
    public void reloadPlots()
    {
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            loadForecast();
        }

        ServiceClient client = new ServiceClient(app);
        client.requestAsyncInternal("Get2:json-plots:Version=" + Integer.toString(app.versionCode) + ":Regid=" + app.userId, plotCallback, true);
    }

    /**
     * -300 is the "not stored" default, and any value above -250 counts as stored; both
     * coordinates must be stored before a fetch starts.
     */
    public void loadForecast()
    {
        ForecastFetcher fetcher = new ForecastFetcher(app);
        float lat = app.prefs.getFloat("lastLatitude", -300);
        float lon = app.prefs.getFloat("lastLongitude", -300);
        if(lat > -250 && lon > -250) {
            fetcher.fetchForecastAsync(lat, lon, sectorCallback);
        }
    }

    /**
     * Draws the forecast over 16 whole hours starting at the current hour (at 14:37 the window
     * runs from 14:00 to 06:00 next day). It then overlays the 9 h, 6 h and 3 h results as dashed
     * cyan, green and grey lines. Each of those three arrays must be non-null and hold at least
     * one point, because copyOfRange from index 1 on an empty array throws.
     */
    ForecastFetcher.ForecastCallback sectorCallback = new ForecastFetcher.ForecastCallback()
    {
        @Override
        public void onForecast(boolean succeeded, DataPoint[] result, DataPoint[] result_3h, DataPoint[] result_6h, DataPoint[] result_9h)
        {
            // The fragment may have been detached while the fetch ran.
            if(getActivity() == null)
                return;

            if (result != null) {
                Date now = new Date();
                Date start_date;
                Date end_date;
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                int n_hours = 16;

                start_date = cal.getTime();
                cal.add(Calendar.HOUR, n_hours);
                end_date = cal.getTime();

                firstGraph.removeAllSeries();
                GraphBuilder graphBuilder = new GraphBuilder(getActivity());

                graphBuilder.renderGraph(firstGraph, result, start_date, end_date, false, 12, 0, 0.0, 100.0, now, -1);

                Paint fadeBluePaint = new Paint();
                fadeBluePaint.setStyle(Paint.Style.STROKE);
                fadeBluePaint.setColor(0xff00ffff);
                fadeBluePaint.setStrokeWidth(1);
                // Dashes of 8 px drawn and 5 px gap, shared by all three overlays.
                DashPathEffect fadeDashEffect = new DashPathEffect(new float[]{8, 5}, 0);
                fadeBluePaint.setPathEffect(fadeDashEffect);
                // Each overlay leaves out its first point.
                DataPoint[] points_24h_no_first = Arrays.copyOfRange(result_9h, 1, result_9h.length);
                LineGraphSeries line_24h = new LineGraphSeries(points_24h_no_first);
                line_24h.setCustomPaint(fadeBluePaint);
                firstGraph.addSeries(line_24h);

                Paint fadeGreenPaint = new Paint();
                fadeGreenPaint.setStyle(Paint.Style.STROKE);
                fadeGreenPaint.setColor(0xff00ff00);
                fadeGreenPaint.setStrokeWidth(1);

                fadeGreenPaint.setPathEffect(fadeDashEffect);
                DataPoint[] points_12h_no_first = Arrays.copyOfRange(result_6h, 1, result_6h.length);
                LineGraphSeries line_12h = new LineGraphSeries(points_12h_no_first);
                line_12h.setCustomPaint(fadeGreenPaint);
                firstGraph.addSeries(line_12h);

                Paint fadeSilverPaint = new Paint();
                fadeSilverPaint.setStyle(Paint.Style.STROKE);
                fadeSilverPaint.setColor(0xff888888);
                fadeSilverPaint.setStrokeWidth(1);

                fadeSilverPaint.setPathEffect(fadeDashEffect);
                DataPoint[] points_6h_no_first = Arrays.copyOfRange(result_3h, 1, result_3h.length);
                LineGraphSeries line_6h = new LineGraphSeries(points_6h_no_first);
                line_6h.setCustomPaint(fadeSilverPaint);
                firstGraph.addSeries(line_6h);

                Calendar startDate = Calendar.getInstance();

                startDate.setTime(now);
                startDate.add(Calendar.HOUR, -1);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                Date fadeStart = startDate.getTime();

                startDate.add(Calendar.DATE,  3);

                Date fadeEnd = startDate.getTime();

                firstTitle.setText(getString(R.string.cloud_forecast_16_hours) + ":");
                // The second row is hidden once the forecast is drawn in the first graph.
                secondTitle.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Loaded from preferences in onResume, 0 when never stored; imageLoader downloads again when
     * this is more than five minutes old.
     */
    Long lastImageTime;

    /**
     * Saves the URL's body into the cache directory under filename, overwriting any earlier file,
     * in 1024-byte chunks. It returns true only when the byte count equals the reported content
     * length; getContentLength gives -1 when the length is unknown, and the result is then false.
     * I/O errors are thrown to the caller, and the fragment must be attached for getCacheDir.
     */
    public boolean downloadFile(String urlstr, String filename) throws IOException
    {
        int count;
        byte data[] = new byte[1024];
        long total = 0;
        int size = 0;
        File cache = getActivity().getCacheDir();
        URL url = new URL(urlstr);
        File file = new File(cache, filename);
        URLConnection conection = url.openConnection();
        size = conection.getContentLength();
        InputStream input = conection.getInputStream();
        FileOutputStream output = new FileOutputStream(file);
        while ((count = input.read(data)) != -1) {
            total += count;
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();

        if(total != size)
            return false;
        else
            return true;
    }

    /**
     * Runs on a background thread started by ovationCallback. It downloads both images when the
     * north file is missing or lastImageTime is older than five minutes, and otherwise reuses the
     * cached files. It then decodes and scales both. Any exception ends the run silently, so a
     * missing file or an undecodable image leaves the earlier bitmaps in place.
     */
    private Runnable imageLoader = new Runnable() {
        @Override
        public void run() {
            try
            {
                File cache = getActivity().getCacheDir();
                File fileN = null;
                String urlstr = null;

                boolean imagesDownloadedNorth = false;
                boolean imagesDownloadedSouth = false;

                urlstr = "http://www.swpc.noaa.gov/pmap/gif/pmapN.gif";
                urlstr = "https://services.swpc.noaa.gov/images/animations/ovation/north/latest.jpg";
                fileN = new File(cache, "pmapN.jpg");
                // Five minutes in milliseconds (5 × 60 × 1000 = 300000).
                long dateDiff = 5 * 60 * 1000;
                // Cleared first, so a run that does not download both files leaves the flag false
                // and the next ovationCallback tries again.
                imagesDownloaded = false;
                if(!fileN.exists() || System.currentTimeMillis() - dateDiff > lastImageTime) {
                    imagesDownloadedNorth = downloadFile(urlstr, "pmapN.jpg");
                    imagesDownloadedSouth = downloadFile("https://services.swpc.noaa.gov/images/animations/ovation/south/latest.jpg", "pmapS.jpg");

                    if(imagesDownloadedNorth && imagesDownloadedSouth)
                        imagesDownloaded = true;
                }
                FileInputStream streamN = new FileInputStream(new File(cache, "pmapN.jpg"));
                // decodeStream returns null for data it cannot decode; scaleBitmap then throws,
                // and the catch below ends the run.
                northImage = BitmapFactory.decodeStream(streamN);
                streamN.close();
                northImage = scaleBitmap(northImage);
                FileInputStream streamS = new FileInputStream(new File(cache, "pmapS.jpg"));
                southImage = BitmapFactory.decodeStream(streamS);
                streamS.close();
                southImage = scaleBitmap(southImage);

                // No message is sent once the fragment is detached, because the handler updates
                // its views.
                if(isAdded()) {
                    Message message = imageHandler.obtainMessage();
                    imageHandler.sendMessage(message);

                }
            }
            catch(Exception exp)
            {
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; handleMessage touches views,
     * so that must be the UI thread.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (northImage != null) {
                northView.setImageBitmap(northImage);
            }
            if (southImage != null) {
                southView.setImageBitmap(southImage);
            }

            // Only a run that downloaded both files records the time in preferences and updates
            // the status text.
            if(imagesDownloaded)
            {
                SharedPreferences.Editor prefsEditor = app.prefs.edit();
                prefsEditor.putLong("timeLastImageDowload", System.currentTimeMillis());
                prefsEditor.apply();

                TextView view = rootView.findViewById(R.id.ovation_status);
                view.setText(getString(R.string.ovation_images_updated));
            }
        }
    };

    /**
     * Fits the bitmap inside a square whose side is the smaller of app.screenWidth and 800, keeping
     * the aspect ratio; small images are enlarged too. For example, 1000x800 with limit 800 gives
     * scales 0.8 and 1.0, both become 0.8, and the result is 800x640.
     */
    public Bitmap scaleBitmap(Bitmap n_chart)
    {
        int chart_width = n_chart.getWidth();
        int chart_height = n_chart.getHeight();
        float scaleX = 1;
        float scaleY = 1;

        int limit = app.screenWidth;

        if(limit > 800)
            limit = 800;

        // Both factors use the same limit; the smaller one is then applied to both axes.
        scaleX = (float)limit / (float)chart_width;
        scaleY = (float)limit / (float)chart_height;

        // keep the aspect ratio by using the smaller factor for both axes
        if(scaleX > scaleY)
            scaleX = scaleY;
        scaleY = scaleX;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        // The filter flag gives smoother resampling; the whole source area is scaled into a new
        // bitmap.
        return Bitmap.createBitmap(n_chart, 0, 0, chart_width, chart_height, matrix, true);
    }

    /**
     * Draws each parsed plot into the row at the same index, appending rows as needed. Rows beyond
     * the current plot count are left as they were. After that it restores the scroll position,
     * and it always continues with the sector lookup.
     */
    ServiceClient.ResponseCallback plotCallback = new ServiceClient.ResponseCallback() {
        @Override
        public void onResult(boolean succeeded, String result) {
            if(getActivity() == null)
                return;

            if (succeeded) {
                PlotData[] plots = parsePlots(result);
                if (plots != null) {
                    for(int x=0;x < plots.length;x++) {

                        GraphView graph;
                        TextView _view = null;

                        // An existing row is cleared and reused; otherwise addGraphRow makes one
                        // and currentTitle names its title.
                        if(graphs.size() > x) {
                            graph = (GraphView) graphs.get(x);
                            graph.removeAllSeries();
                            _view = (TextView) titles.get(x);
                        }
                        else {
                            graph = addGraphRow();
                            _view = currentTitle;
                        }

                        _view.setText(plots[x].title + ":");

                        GraphBuilder graphBuilder = new GraphBuilder(getActivity());
                        graphBuilder.renderGraph(graph, plots[x].points, plots[x].start, plots[x].end, plots[x].barGraph, 0, plots[x].rangeMode, plots[x].minY, plots[x].maxY, plots[x].verticalLineTime, plots[x].verticalLineColor);
                    }
                }

                if(scrollView != null)
                {
                    // && binds tighter than ||, so this reads (both saved values are 0) or
                    // (already restored); in either case there is nothing left to restore.
                    if(app.retryCount == 0 && app.currentPage == 0 || scrolledToSaved) {
                        scrolledToSaved = true;
                    }
                    else {
                        // restore the saved scroll position once the layout has been updated
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the sleep is interrupted the restore is skipped and
                                    // scrolledToSaved stays false.
                                    Thread.sleep(100);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(app.retryCount, app.currentPage);
                                            scrolledToSaved = true;
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    }
                }
                else
                    scrolledToSaved = true;
            }

            // This runs even when the plot request failed, as long as coarse location is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                ServiceClient client = new ServiceClient(app);

                float lastLatitude = app.prefs.getFloat("lastLatitude", -300);
                float lastLongitude = app.prefs.getFloat("lastLongitude", -300);

                // A stored longitude is moved into 0..360, for example -20.5 becomes 339.5; a
                // value above 360 is reduced by one turn only.
                if (lastLongitude > -250) {
                    if (lastLongitude < 0)
                        lastLongitude = lastLongitude + 360;
                    else if (lastLongitude > 360)
                        lastLongitude = lastLongitude - 360;
                }

                float lastLatitudeOvation = app.prefs.getFloat("lastLatitudeForOvationSector", -300);
                float lastLongitudeOvation = app.prefs.getFloat("lastLongitudeForOvationSector", -300);

                // Bounds of the last resolved sector, saved by the nearest_sector reply below;
                // -300 means not stored.
                int minlat = app.prefs.getInt("lastMinLatForSector", -300);
                int maxlat = app.prefs.getInt("lastMaxLatForSector", -300);
                int minlon = app.prefs.getInt("lastMinLonForSector", -300);
                int maxlon = app.prefs.getInt("lastMaxLonForSector", -300);

                int sector_id = app.prefs.getInt("ovation_sector", -1);

                // the stored sector is reused only while the location is still inside it
                boolean sectorLoaded = false;
                if (minlat > -250 && maxlat > -250 && minlon > -250 && maxlon > -250) {
                    // Each bound has 0.1 of slack. With bounds 60 to 70, a latitude of 59.95 or
                    // 69.95 is inside and 70.2 is outside, so 70.2 triggers a new nearest_sector
                    // lookup.
                    if (lastLatitude >= minlat - 0.1 && lastLatitude < maxlat + 0.1
                            && lastLongitude >= minlon - 0.1 && lastLongitude < maxlon + 0.1)
                        sectorLoaded = true;
                }

                if (sector_id != -1 && sectorLoaded)
                {
                    // jsonRequest has to be set before requestAsync; the sector id is sent as a
                    // JSON string.
                    client.jsonRequest = "{\"sector_id\" : \"" + Integer.toString(sector_id) + "\"}";

                    client.requestAsync("Get2:ovation_for_sector", ovationCallback);
                } else {
                    // Locale.US keeps a dot as the decimal separator on every device; 64.83 is
                    // sent as "64.8", and a longitude of -147.7 has already become 212.3.
                    client.jsonRequest = "{\"latitude\" : \"" + String.format(Locale.US, "%1.1f", lastLatitude) + "\", \"longitude\" : \"" + String.format(Locale.US, "%1.1f", lastLongitude) + "\"}";

                    client.requestAsync("Get2:nearest_sector", new ServiceClient.ResponseCallback() {
                        @Override
                        public void onResult(boolean succeeded, String result) {
                            // The reply text "None" means no sector matched. Otherwise each
                            // missing field keeps its default, -1 or -300. Nothing is stored or
                            // requested unless a sector id came back. A bound stored as -300 fails
                            // the check above next time, so the lookup repeats.
                            SharedPreferences.Editor prefsEditor = app.prefs.edit();
                            long now = System.currentTimeMillis();

                            if (!result.equals("None")) {

                                try {
                                    JSONObject respObject = null;
                                    int sectorID = -1;
                                    int lastMinLat = -300;
                                    int lastMaxLat = -300;
                                    int lastMinLon = -300;
                                    int lastMaxLon = -300;

                                    respObject = new JSONObject(result);
                                    if (respObject.has("sector_id"))
                                        sectorID = respObject.getInt("sector_id");
                                    if (respObject.has("latitude_from"))
                                        lastMinLat = respObject.getInt("latitude_from");
                                    if (respObject.has("latitude_to"))
                                        lastMaxLat = respObject.getInt("latitude_to");
                                    if (respObject.has("longitude_from"))
                                        lastMinLon = respObject.getInt("longitude_from");
                                    if (respObject.has("longitude_to"))
                                        lastMaxLon = respObject.getInt("longitude_to");

                                    if (sectorID != -1) {
                                        prefsEditor.putInt("ovation_sector", sectorID);
                                        prefsEditor.putInt("lastMinLatForSector", lastMinLat);
                                        prefsEditor.putInt("lastMaxLatForSector", lastMaxLat);
                                        prefsEditor.putInt("lastMinLonForSector", lastMinLon);
                                        prefsEditor.putInt("lastMaxLonForSector", lastMaxLon);
                                        prefsEditor.apply();

                                        ServiceClient client2 = new ServiceClient(app);
                                        client2.jsonRequest = "{\"sector_id\" : \"" + Integer.toString(sectorID) + "\"}";

                                        // The plot for the new sector is handled by the same
                                        // callback as the cached-sector path.
                                        client2.requestAsync("Get2:ovation_for_sector", ovationCallback);
                                    }
                                } catch (Exception exp) {

                                }
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Draws the sector plot into the third graph only when exactly one plot was parsed. Even when
     * the request failed, it starts the image loader while images have not yet been downloaded,
     * and each such call starts a new thread.
     */
    ServiceClient.ResponseCallback ovationCallback = new ServiceClient.ResponseCallback() {
        @Override
        public void onResult(boolean succeeded, String result) {
            if(getActivity() == null)
                return;

            if (succeeded) {
                PlotData[] plots = parsePlots(result);
                if (plots != null && plots.length == 1) {
                    thirdTitle.setText(plots[0].title + ":");
                    thirdGraph.removeAllSeries();
                    GraphBuilder graphBuilder = new GraphBuilder(getActivity());
                    graphBuilder.renderGraph(thirdGraph, plots[0].points, plots[0].start, plots[0].end, plots[0].barGraph, 0, plots[0].rangeMode, plots[0].minY, plots[0].maxY, plots[0].verticalLineTime, plots[0].verticalLineColor);
                }
            }

            if(!imagesDownloaded) {
                Thread imageThread = new Thread(imageLoader);
                imageThread.start();
            }
        }
    };

    /**
     * Returns null when inputStr is not a JSON object. The result is empty when there is no
     * "tables" key. A table that throws during parsing is skipped on its own, so one bad entry
     * does not drop the rest.
     */
    public AuroraFragment.PlotData[] parsePlots(String inputStr)
    {
        ArrayList<AuroraFragment.PlotData> plots = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(inputStr);

            if(obj.has("tables")) {
                JSONArray tables = (JSONArray) obj.get("tables");

                for (int x = 0; x < tables.length(); x++) {
                    try {
                        JSONObject plotObject = tables.getJSONObject(x);

                        AuroraFragment.PlotData plot = parsePlot(plotObject);
                        if (plot != null)
                            plots.add(plot);
                    } catch (Exception exp) {

                    }
                }
            }
        }catch(JSONException exp)
        {
            return null;
        }

        PlotData[] array = new PlotData[plots.size()];
        plots.toArray(array);
        return array;
    }

    /**
     * Times use "yyyy-MM-dd HH:mm:ss" in UTC. The window type sets a cutoff time, todayTemp: the
     * first timestamp at or after it fixes todayIndex, and that sample and every later one is
     * kept, with values sliced from the same index. The title is the translation for the device
     * language, then "title", then an empty string. The y range defaults to 0..10.
     */
    public AuroraFragment.PlotData parsePlot(JSONObject obj) throws ParseException, JSONException {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        AuroraFragment.WindowType windowType = WindowType.ALL;

        if(obj.has("plot_window"))
        {
            String valueStr = obj.getString("plot_window");
            if(valueStr.equals("today_until_now"))
                windowType = WindowType.TODAY_UNTIL_NOW;
            else if(valueStr.equals("today"))
                windowType = WindowType.TODAY;
            else if(valueStr.equals("all_future_show_from_today"))
                windowType = WindowType.ALL_FUTURE_SHOW_FROM_TODAY;
            else if(valueStr.equals("three_days_show_from_today"))
                windowType = WindowType.THREE_DAYS_SHOW_FROM_TODAY;
            else if(valueStr.equals("last_6_hours"))
                windowType = WindowType.LAST_6_HOURS;
        }

        String title = null;

        if(obj.has("title_translation")) {
            JSONObject translationObj = obj.getJSONObject("title_translation");
            String currentLang = Locale.getDefault().getLanguage();

            if(translationObj.has(currentLang))
                title = translationObj.getString(currentLang);
        }
        if(title == null && obj.has("title"))
            title = obj.getString("title");
        if(title == null)
            title = "";

        double minY = 0.0;
        double maxY = 10.0;

        if(obj.has("minY"))
            minY = obj.getDouble("minY");
        if(obj.has("maxY"))
            maxY = obj.getDouble("maxY");

        Date verticalLineTime = null;
        if(obj.has("verticalLine")) {
            String valueStr = obj.getString("verticalLine");
            verticalLineTime = dateFormat.parse(valueStr);
        }

        int verticalLineColor = -1;
        if(obj.has("verticalLineColor")) {
            verticalLineColor = obj.getInt("verticalLineColor");
        }

        boolean barGraph = false;
        if(obj.has("bar_graph")) {
            barGraph = obj.getBoolean("bar_graph");
        }

        JSONArray timestampsArray;
        JSONArray valuesArray;

        // samples earlier than this time are skipped for the "from today" windows
        long todayTemp = 0;
        Calendar cal = Calendar.getInstance();
        // The TODAY cutoff is midnight of the day one hour ago, so at 00:30 it is the previous
        // midnight.
        if(windowType == WindowType.TODAY)
        {
            Date tempDate = new Date();
            cal.setTime(tempDate);
            cal.add(Calendar.HOUR, -1);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.HOUR_OF_DAY, 0);

            tempDate = cal.getTime();
            todayTemp = tempDate.getTime();
        }
        else if(windowType == WindowType.ALL_FUTURE_SHOW_FROM_TODAY)
        {
            Date tempDate = new Date();
            cal.setTime(tempDate);
            cal.add(Calendar.HOUR, -1);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);

            tempDate = cal.getTime();
            todayTemp = tempDate.getTime();
        }
        else if(windowType == WindowType.THREE_DAYS_SHOW_FROM_TODAY)
        {
            Date tempDate = new Date();
            cal.setTime(tempDate);
            cal.add(Calendar.HOUR, -1);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);

            tempDate = cal.getTime();
            todayTemp = tempDate.getTime();
        }

        Date startDate;
        Date endDate;

        // When "timestamps" is absent these one-element defaults hold null, so building the first
        // point throws and parsePlots drops the table.
        Date[] timestamps = new Date[1];

        Double[] values = new Double[1];

        int todayIndex = -1;
        if(obj.has("timestamps")) {
            timestampsArray = (JSONArray) obj.get("timestamps");

            ArrayList<Date> timestampTemp = new ArrayList<>();
            for(int x=0;x < timestampsArray.length();x++) {
                Date tempDate = dateFormat.parse(timestampsArray.getString(x));

                if(todayIndex == -1) {
                    long diff = tempDate.getTime() - todayTemp;
                    // With ALL the first timestamp always matches; TODAY_UNTIL_NOW keeps a cutoff
                    // of 0, so any timestamp after the epoch matches.
                    if (diff >= 0 || windowType == WindowType.ALL) {
                        timestampTemp.add(tempDate);
                        todayIndex = x;
                    }
                }
                else
                {
                    if(x >= todayIndex)
                        timestampTemp.add(tempDate);
                }
            }
            timestamps = new Date[timestampTemp.size()];
            timestampTemp.toArray(timestamps);
        }

        // values[i] must pair with timestamps[i], so "values" needs at least as many entries as
        // were kept; with fewer, the index fails and the table is dropped.
        if(obj.has("values") && todayIndex != -1) {
            valuesArray = (JSONArray) obj.get("values");

            ArrayList<Double> valuesTemp = new ArrayList<>();

            for(int x=todayIndex;x < valuesArray.length();x++) {
                valuesTemp.add(valuesArray.getDouble(x));
            }
            values = new Double[valuesTemp.size()];
            valuesTemp.toArray(values);
        }

        ArrayList<DataPoint> samples = new ArrayList<>();

        // currentDate ends up as the last timestamp, firstDate as the first one
        Date currentDate = new Date();
        Date firstDate = currentDate;
        for(int x=0;x < timestamps.length;x++)
        {
            currentDate = timestamps[x];
            if(x == 0)
                firstDate = currentDate;
            DataPoint sample = new DataPoint(currentDate, values[x].doubleValue());
            samples.add(sample);
        }

        // A lone sample gets a second point 30 minutes later with value 0, so the series has two
        // points.
        if(timestamps.length == 1)
        {
            cal.setTime(timestamps[0]);
            cal.add(Calendar.MINUTE, 30);

            DataPoint sample = new DataPoint(cal.getTime(), 0.0);
            samples.add(sample);
        }

        // 0 by default, 1 for all_future_show_from_today, 2 for three_days_show_from_today;
        // GraphBuilder receives it unchanged.
        int rangeMode = 0;

        // The window starts at midnight of the day one hour ago and ends at the midnight after the
        // last sample's day; a last sample at 15:00 on day D gives 00:00 on day D+1. With no
        // samples, currentDate is now.
        if(windowType == WindowType.ALL_FUTURE_SHOW_FROM_TODAY) {
            rangeMode = 1;

            cal.setTime(new Date());
            cal.add(Calendar.HOUR, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            startDate = cal.getTime();

            cal.setTime(currentDate);
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            endDate = cal.getTime();
        }else if(windowType == WindowType.THREE_DAYS_SHOW_FROM_TODAY) {
            rangeMode = 2;

            cal.setTime(new Date());
            cal.add(Calendar.HOUR, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            startDate = cal.getTime();

            cal.add(Calendar.DATE, 3);
            endDate = cal.getTime();
        }
        else if(windowType == WindowType.TODAY)
        {
            cal.setTime(new Date());
            cal.add(Calendar.HOUR, -1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 0);
            startDate = cal.getTime();

            cal.add(Calendar.DATE, 1);
            endDate = cal.getTime();
        }
        else if(windowType == WindowType.LAST_6_HOURS)
        {
            cal.setTime(new Date());
            cal.add(Calendar.MINUTE, 60);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.MINUTE, 30);
            endDate = cal.getTime();

            cal.add(Calendar.HOUR, -6);
            startDate = cal.getTime();
        }
        else
        {
            cal.setTime(firstDate);
            startDate = cal.getTime();
            cal.add(Calendar.DATE, 1);
            endDate = cal.getTime();
        }

        DataPoint[] _samples = new DataPoint[samples.size()];
        samples.toArray(_samples);
        AuroraFragment.PlotData plotData = new AuroraFragment.PlotData(_samples, startDate, endDate, minY, maxY, rangeMode, title, barGraph);

        // A vertical line color of -1, whether absent or sent explicitly, keeps the field at 0.
        if(verticalLineTime != null)
            plotData.verticalLineTime = verticalLineTime;
        if(verticalLineColor != -1)
            plotData.verticalLineColor = verticalLineColor;

        return plotData;
    }

    /**
     * The first reload comes after 5 s, then every 20 s at a fixed rate. refreshTimer is replaced
     * without cancelling the previous one, so any running timer must be cancelled before this is
     * called; onPause and onPageHidden do so.
     */
    public void startAutoRefresh()
    {
        refreshTimer=new Timer();
        refreshTask=new TimerTask() {
            @Override
            public void run() {

                // TimerTask runs on the timer's thread, so the reload is moved to the UI thread
                // and skipped once detached.
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadPlots();
                        }
                    });
                }
            }
        };

        refreshTimer.scheduleAtFixedRate(refreshTask, 5000, 20000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Rereads the last image time, resets the scroll restore and reloads once right away. The
     * timer is restarted only while the page is shown, since onPause cancelled it.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        lastImageTime = app.prefs.getLong("timeLastImageDowload", 0);

        scrolledToSaved = false;
        reloadPlots();

        if(resumed)
            startAutoRefresh();
    }

    /**
     * Needs an attached activity; the cast requires its application object to be an
     * AuroraApplication.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.app.Activity activity = getActivity();
        app = (AuroraApplication)activity.getApplicationContext();
   }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the info and refresh items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_auroramenu2, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.auroraInfo:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The info text is an HTML string resource shown as formatted text.
                builder.setMessage(Html.fromHtml(getString(R.string.aurora_info_content))).setTitle(getString(R.string.aurora_info_title));
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            case R.id.refresh:
                // A manual refresh runs at once and does not change the timer's schedule.
                reloadPlots();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Builds the fixed part of the column: firstTitle and firstGraph (120 dp), secondTitle and
     * secondGraph (120 dp), then thirdTitle and thirdGraph (150 dp), each graph starting GONE. It
     * also creates empty row lists and resets imagesDownloaded, so the new views get images loaded
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_aurora, parent, false);

        scrollView = rootView.findViewById(R.id.scroll);

        imagesDownloaded = false;
        Color color = new Color();

        northView = rootView.findViewById(R.id.north_chart);
        southView = rootView.findViewById(R.id.south_chart);

        container = rootView.findViewById(R.id.container);

        spacerView = new TextView(getActivity());
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 120 dp in pixels, for example 360 px at density 3.0.
        int pixels = (int) (120 * scale);

        RelativeLayout.LayoutParams params_first_g = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
        params_first_g.addRule(RelativeLayout.BELOW, spacerView.getId());

        firstTitle = new TextView(getActivity());
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0,40,0,0);

        firstTitle.setLayoutParams(params1);

        firstTitle.setId(View.generateViewId());
        container.addView(firstTitle);

        graphs = new ArrayList();
        titles = new ArrayList();

        firstGraph = new GraphView(getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
        params.addRule(RelativeLayout.BELOW, firstTitle.getId());
        params.setMargins(0,0,0,40);
        firstGraph.setLayoutParams(params);
        container.addView(firstGraph);
        // The id is set before secondTitle's BELOW rule reads it.
        firstGraph.setId(View.generateViewId());
        firstGraph.setVisibility(View.GONE);


        secondTitle = new TextView(getActivity());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.BELOW, firstGraph.getId());
        params3.setMargins(0,40,0,0);
        secondTitle.setLayoutParams(params3);
        secondTitle.setId(View.generateViewId());
        container.addView(secondTitle);

        secondGraph = new GraphView(getActivity());

         params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
        params.addRule(RelativeLayout.BELOW, secondTitle.getId());
        params.setMargins(0,0,0,40);
        secondGraph.setLayoutParams(params);
        container.addView(secondGraph);
        secondGraph.setId(View.generateViewId());
        secondGraph.setVisibility(View.GONE);

        thirdTitle = new TextView(getActivity());
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params4.addRule(RelativeLayout.BELOW, firstGraph.getId());
        params4.setMargins(0,40,0,0);
        thirdTitle.setLayoutParams(params4);
        thirdTitle.setId(View.generateViewId());
        container.addView(thirdTitle);


        thirdGraph = new GraphView(getActivity());
        int pixels2 = (int) (scale * 150);


        RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels2);
        params5.addRule(RelativeLayout.BELOW, thirdTitle.getId());
        params5.setMargins(0,0,0,40);
        thirdGraph.setLayoutParams(params5);
        container.addView(thirdGraph);
        thirdGraph.setId(View.generateViewId());
        thirdGraph.setVisibility(View.GONE);

        TextView view = rootView.findViewById(R.id.textView7);

        // Appended rows attach below secondGraph and push thirdTitle, with thirdGraph under it,
        // further down.
        lastGraphView = secondGraph;
        lastTitleView = thirdTitle;
        RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params6.addRule(RelativeLayout.BELOW, thirdGraph.getId());
        params6.setMargins(0,80,0,0);
        // The layout's textView7 stays at the bottom, 80 px below thirdGraph.
        view.setLayoutParams(params6);

        return rootView;
    }
}
