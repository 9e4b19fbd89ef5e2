/*
 * Shows a scrolling page of aurora observation data: a bar graph of daily observation counts for
 * the last 30 days, any number of plots sent by the server, and a three-day cloud forecast, with
 * controls to report a sighting, browse photos, subscribe to observation alerts and buy premium.
 * onCreateView builds the views and resets per-view state, onResume configures the empty
 * observation graph, and onPageShown calls loadData, whose two ServiceClient requests and forecast
 * fetch fill the graphs through their callbacks. A Timer reloads data every 20 s while the page is
 * shown. loadData clears autoRefresh until plotCallback sets it again, so a tick that comes while
 * the plot request is pending is skipped. Alert settings live in app.prefs and change through a
 * Firebase topic subscription whose result reaches alertListener.
 */
package com.dravitro.auroranotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.base.NavigableFragment;
import app.base.ReviewPrompt;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.ValueDependentColor;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObservationFragment extends NavigableFragment {
    /**
     * Comes from the layout and stays hidden until setupObservationGraph or observationCallback
     * makes it visible.
     */
    GraphView observationGraph;
    Button photosButton;
    Button reviewButton;
    Button pickPhotoButton;
    View rootView;
    TextView premiumLabel;
    TextView alertLabel;
    CheckBox alertSwitch;
    CheckBox alertCheckBox;
    Spinner thresholdSpinner;
    /**
     * The most recent report dialog, from either the report button or showReportDialog; the
     * permission callbacks act on it.
     */
    ObservationDialogFragment reportDialog = null;
    TextView thresholdLabel;
    TextView alertHintTitle;
    TextView alertHintText;

    /**
     * Stays the forecast title after onCreateView; addPlotPair anchors it below each new graph, so
     * the forecast section always follows the last plot.
     */
    View lastPlotTitle;
    /**
     * The title created by the latest addPlotPair call; plotCallback reads it right after that
     * call to get the matching title.
     */
    TextView lastPlotTitleView = null;
    /**
     * Anchor for the next plot title; it starts as newsText, so plots are stacked between the news
     * text and the forecast title.
     */
    View lastPlotView;
    RelativeLayout contentLayout;
    GraphView forecastGraph;
    TextView forecastTitle;
    TextView newsTitle;
    TextView newsText;
    TextView descriptionTitle;
    TextView descriptionText;
    AuroraApplication app;
    /**
     * This is null when no timer runs. onPause and onPageHidden() cancel the timer and clear the field.
     */
    Timer refreshTimer = null;
    TimerTask refreshTask = null;
    /**
     * This is set at the end of onPageShown and cleared by onPageHidden(). onResume restarts the
     * timer only while it is true.
     */
    boolean resumed = false;

    /**
     * Cleared by loadData and set again by plotCallback, onResume, onPageShown and onCreateView; a
     * timer tick loads data only while it is true.
     */
    boolean autoRefresh = true;
    /**
     * Copied from the showPrice preference in onPageShown; it gates both places that write the
     * price into priceButton.
     */
    boolean showPrice = false;

    /**
     * These are parallel lists: index i holds the graph and the title for the i-th plot from the
     * server. They are recreated with each new view in onCreateView.
     */
    ArrayList plotGraphs = null;
    ArrayList plotTitles = null;
    /**
     * Found in onCreateView; updateAlertVisibility hides it for premium users and its click starts
     * the premium purchase.
     */
    Button priceButton = null;

    /**
     * This is cleared for each new view in onCreateView and set by setupObservationGraph, so onResume configures
     * the empty graph once per view.
     */
    boolean plotsReady = false;

    // Graph the number of observations per day for the last 30 days.
    ServiceClient.ResponseCallback observationCallback = new ServiceClient.ResponseCallback() {
        @Override
        public void onResult(boolean success, String text) {
            if (!success) {
                return;
            }
            try {
                // Dates from the server are parsed as midnight UTC, while cal below works in the
                // device time zone.
                SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
                dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Calendar cal = Calendar.getInstance();

                // UTC timezone. All server-side dates are in UTC.

                observationGraph.removeAllSeries();
                Date now = new Date();
                int maxValue = 0;

                // Calculate the earliest date that we show values for.
                cal.setTime(now);
                // Sets cal to local midnight today and then moves it back 30 days, giving the
                // cut-off for plotted points.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.DAY_OF_MONTH, -30);
                Date earliestTime = cal.getTime();

                // The series were already removed, so if parsing throws from here on, the graph
                // stays empty until a later response succeeds; the catch at the end drops the
                // exception.
                JSONObject jsonObject = new JSONObject(text);
                if (jsonObject.has("observation_stats")) {
                    JSONArray array = (JSONArray) jsonObject.get("observation_stats");
                    ArrayList observationArray = new ArrayList();
                    ArrayList<DataPoint> cloudArray = new ArrayList<DataPoint>();
                    for (int listIndex = 0; listIndex < array.length(); listIndex++) {
                        JSONObject e = array.getJSONObject(listIndex);
                        if (e.has("date") && e.has("count")) {
                            String dateText = e.getString("date");
                            Date dt = dateFormatGmt.parse(dateText);
                            // Moves each point to 12:00 of the day its UTC-midnight instant falls
                            // on in the device time zone, so a bar is drawn mid-day rather than on
                            // a day boundary.
                            cal.setTime(dt);
                            cal.set(Calendar.HOUR_OF_DAY, 12);
                            dt = cal.getTime();
                            int value = e.getInt("count");
                            // Only points after the cut-off are plotted, but maxValue takes every
                            // entry, including older ones, so the y range can be set by a day
                            // outside the window.
                            if (dt.getTime() > earliestTime.getTime()) {
                                cloudArray.add(new DataPoint(dt, value));
                            }
                            if (value > maxValue) {
                                maxValue = value;
                            }
                        }
                    }
                    // cal still holds the last parsed entry at 12:00, so the added zero-height bar
                    // lands one day after that entry.
                    if (cloudArray.size() == 1) {
                        // Add a second point when there is only one.
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        cloudArray.add(new DataPoint(cal.getTime(), 0));
                    }

                    SimpleDateFormat shortFormat;
                    String lang = Locale.getDefault().getLanguage();
                    // Norwegian Bokmål and Nynorsk get day-first labels in the device locale; all
                    // other languages get English month/day labels.
                    if (lang.equals("nb") || lang.equals("nn")) {
                        shortFormat = new SimpleDateFormat("d.MMM");
                    } else {
                        shortFormat = new SimpleDateFormat("MMM/d", Locale.ENGLISH);
                    }

                    DataPoint[] sampleArray = new DataPoint[cloudArray.size()];
                    BarGraphSeries cloudData = new BarGraphSeries(cloudArray.toArray(sampleArray));
                    // The colour callback is run for each bar: counts above 1050 are red, all
                    // others the fixed blue.
                    cloudData.setSpacing(15);

                    cloudData.setValueDependentColor(new ValueDependentColor() {
                        @Override
                        public int get(DataPointInterface d) {
                            return colorFor((DataPoint) d);
                        }

                        public int colorFor(DataPoint sample) {
                            if (sample.getY() > 1050) {
                                return Color.RED;
                            }
                            return Color.rgb(33, 150, 243);
                        }
                    });

                    // Show the graph up to the end of today.
                    cal.setTime(new Date());
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.add(Calendar.DAY_OF_MONTH, 1);

                    final float scale = getContext().getResources().getDisplayMetrics().density;
                    observationGraph.getGridLabelRenderer().setLabelVerticalWidth((int) (35 * scale));
                    observationGraph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity(), shortFormat));
                    observationGraph.getGridLabelRenderer().setNumHorizontalLabels(4);
                    observationGraph.getGridLabelRenderer().setHumanRounding(false);
                    observationGraph.getViewport().setMaxX(cal.getTime().getTime());
                    cal.add(Calendar.DAY_OF_MONTH, -30);
                    observationGraph.getViewport().setMinX(cal.getTime().getTime());

                    observationGraph.getViewport().setXAxisBoundsManual(true);
                    observationGraph.getViewport().setMinY(0);
                    // Rounds the top of the y axis up to a multiple of 100: a maxValue of 1234
                    // gives ceil(12.34) = 13 and a top of 1300, while 0 gives a top of 0.
                    int yUnits = (int) Math.ceil((float)maxValue / 100);
                    observationGraph.getViewport().setMaxY(yUnits * 100);

                    observationGraph.getViewport().setYAxisBoundsManual(true);

                    observationGraph.addSeries(cloudData);
                    observationGraph.setVisibility(View.VISIBLE);
                }

                // The photos button is only shown here, never hidden, so it stays visible after
                // one response reports images.
                if (jsonObject.has("number_of_images") && jsonObject.getInt("number_of_images") > 0) {
                    photosButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignore) {
            }
        }
    };

    // Plots from the server, each shown as a graph with a title.
    ServiceClient.ResponseCallback plotCallback = new ServiceClient.ResponseCallback() {
        @Override
        public void onResult(boolean success, String text) {
            // Set before any check, so every response, even a failed one or one after the page
            // detached, lets timer ticks load data again.
            autoRefresh = true;

            if (getActivity() == null) {
                // Not active.
                return;
            }

            if (!success) {
                return;
            }

            // Graphs are matched to server plots by position: existing ones are cleared and
            // redrawn, and extra ones are created; graphs beyond the number of plots in this
            // response are left as they were.
            GraphBuilder graphBuilder = new GraphBuilder(getActivity());
            GraphBuilder.GraphData[] graphDatas = graphBuilder.parseGraphs(text);
            if (graphDatas != null) {
                for (int index = 0; index < graphDatas.length; index++) {
                    GraphView plotGraph;
                    TextView plotTitle;
                    if (plotGraphs.size() > index) {
                        // Graph already on screen, update.
                        plotGraph = (GraphView) plotGraphs.get(index);
                        plotGraph.removeAllSeries();
                        plotTitle = (TextView) plotTitles.get(index);
                    } else {
                        // Make new graph and title TextView.
                        plotGraph = addPlotPair();
                        plotTitle = lastPlotTitleView;
                    }
                    plotTitle.setText(graphDatas[index].title + ":");

                    GraphBuilder.GraphData plotGraphData = graphDatas[index];
                    graphBuilder.renderGraph(plotGraph, plotGraphData.points, plotGraphData.startTime, plotGraphData.endTime, plotGraphData.barGraph, 0, plotGraphData.rangeType, plotGraphData.minY, plotGraphData.maxY, plotGraphData.verticalLine, plotGraphData.verticalLineColor);
                }
            }
        }
    };

    /**
     * Receives the result of the topic subscription started by the alert checkbox click.
     */
    private OnCompleteListener alertListener = new OnCompleteListener() {
        @Override
        public void onComplete(Task task) {
            // The box is checked and the alert controls enabled only here, after the subscription
            // succeeds, and the choice is stored as observation_alert.
            if (task.isSuccessful()) {
                SharedPreferences.Editor edit = app.prefs.edit();
                alertCheckBox.setChecked(true);
                thresholdSpinner.setEnabled(true);
                thresholdLabel.setEnabled(true);
                alertLabel.setEnabled(true);
                alertSwitch.setEnabled(true);
                edit.putBoolean("observation_alert", true);
                edit.putLong("lastNotificationObservation", 0);
                edit.putInt("lastNotificationObservationAmount", 0);

                // Reset record for it to pickup most recent observation when the next one is made.
                edit.apply();
            } else {
                // On failure the dialog and the disabling run only if the box is checked at this
                // point; setAlertControlsEnabled(false) also stores observation_alert as false.
                CheckBox v = rootView.findViewById(R.id.firebase_message_box);
                if (v.isChecked()) {
                    Activity activity = getActivity();
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    String message = activity.getString(R.string.alert_unavailable_message);
                    alert.setMessage(message);
                    alert.create().show();

                    v.setChecked(false);
                    setAlertControlsEnabled(false);
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about: {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(Html.fromHtml(getString(R.string.about)))
                        .setTitle(getString(R.string.about_title));

                AlertDialog alert = alertBuilder.create();

                alert.show();
                return true;
            }

            case R.id.action_recommend: {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String appLink = "https://play.google.com/store/apps/details?id=com.dravitro.auroranotifier";
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommendation_text) + ": " + appLink);
                String title = getString(R.string.recommendation_title);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);

                startActivity(Intent.createChooser(sendIntent, "Share using"));
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the refresh timer but keeps resumed, so the next onResume restarts it while the
        // page is still shown.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onPremiumChanged(boolean premium) {
        // Premium changes the visibility of the price button, so the alert and premium views are
        // refreshed along with the news.
        updateAlertVisibility();
        updateNewsAndDescription();
    }

    @Override
    public void onResume() {
        super.onResume();

        // plotsReady is false after each onCreateView, so the empty graph is configured once per
        // new view.
        if (!plotsReady) {
            setupObservationGraph();
        }

        // An image shared into the app opens the report dialog once; clearing the field stops a
        // later resume from opening it again.
        Uri imageUri = app.sharedImageUri;
        if (imageUri != null) {
            showReportDialog(false, imageUri);
            app.sharedImageUri = null;
        }

        autoRefresh = true;

        // The timer is restarted only if onPageShown has run and onPageHidden has not run since.
        if (resumed) {
            startRefreshTimer();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Only request 201 affects the dialog, and only while it is sending.
        if (requestCode == 201) {
            if (reportDialog != null) {
                if (reportDialog.sending) {
                    // Clears the dialog's current selection when the permission is refused.
                    reportDialog.onSelectionCleared();
                }
            }
        }
    }

    @Override
    public void showPremiumPrice(String price) {
        // showPrice is read from preferences in onPageShown. Before that the price text is not
        // updated.
        if (priceButton != null && showPrice) {
            String premText = getString(R.string.premium_upgrade);
            // Builds the button text as the upgrade label, a line break and the price in small
            // type inside parentheses.
            String html = premText + "<br/><small>(" + price + ")</small>";
            priceButton.setText(Html.fromHtml(html));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only request 201 affects the dialog, and only while it is sending.
        if (requestCode == 201) {
            if (reportDialog != null) {
                if (reportDialog.sending) {
                    // Ask for location.
                    reportDialog.requestLocation();
                }
            }
        }
    }

    @Override
    public void onPageHidden() {
        // Stops the refresh timer and clears resumed, so onResume does not restart the timer while
        // the page is hidden.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        resumed = false;
    }

    @Override
    public void onPageShown() {
        // loadData clears autoRefresh, but it is set back to true below, so the first tick 5 s
        // later loads again even if the plot response has not come back yet.
        loadData();
        updateAlertVisibility();
        updateNewsAndDescription();

        autoRefresh = true;

        startRefreshTimer();

        // The price is written only if billingManager already has one; otherwise showPremiumPrice
        // writes it when it arrives, since showPrice is now set.
        showPrice = app.prefs.getBoolean("showPrice", false);
        if (priceButton != null && app.billingManager.premiumPrice != null && showPrice) {
            String premText = getString(R.string.premium_upgrade);
            String html = premText + "<br/><small>(" + app.billingManager.premiumPrice + ")</small>";
            priceButton.setText(Html.fromHtml(html));
        }

        resumed = true;
    }

    /**
     * Adds a title and a 120 dp graph to contentLayout below lastPlotView, moves the forecast
     * title below the new graph, and records the pair in plotGraphs and plotTitles; it returns the
     * new graph and leaves the title in lastPlotTitleView.
     */
    public GraphView addPlotPair() {
        TextView tv = new TextView(getActivity());
        final float scale = getContext().getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams dialogLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogLayout.addRule(RelativeLayout.BELOW, lastPlotView.getId());
        dialogLayout.setMargins(0, 40, 0, 0);
        tv.setLayoutParams(dialogLayout);
        // RelativeLayout rules refer to views by id, so each new view gets a generated id before
        // another view is anchored below it.
        int plotTitle1 = View.generateViewId();
        tv.setId(plotTitle1);
        contentLayout.addView(tv);

        GraphView gv = new GraphView(getActivity());
        dialogLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * scale));
        dialogLayout.addRule(RelativeLayout.BELOW, tv.getId());
        dialogLayout.setMargins(0, 0, 0, 50);
        gv.setLayoutParams(dialogLayout);
        int newId = View.generateViewId();
        gv.setId(newId);

        // Re-anchors the forecast title below the new graph, so each added pair pushes the
        // forecast section further down.
        dialogLayout = (RelativeLayout.LayoutParams) lastPlotTitle.getLayoutParams();
        dialogLayout.addRule(RelativeLayout.BELOW, gv.getId());
        lastPlotTitle.setLayoutParams(dialogLayout);
        contentLayout.addView(gv);

        lastPlotView = gv;
        lastPlotTitleView = tv;

        plotGraphs.add(gv);
        plotTitles.add(tv);

        return gv;
    }

    public void loadData() {
        // Clearing autoRefresh makes timer ticks skip until plotCallback runs for this request.
        autoRefresh = false;

        ServiceClient sc = new ServiceClient(app);
        // Both requests carry versionCode and userId in the request string.
        sc.requestAsyncInternal("Get2:observation_stats_long:Version=" + Integer.toString(app.versionCode) + ":Regid=" + app.userId, observationCallback, true);
        sc.requestAsyncInternal("Get2:json-plots-light:Version=" + Integer.toString(app.versionCode) + ":Regid=" + app.userId, plotCallback, true);

        loadForecast();
    }

    public void loadForecast() {
        ForecastFetcher fetcher = new ForecastFetcher(app);

        // -300 means no stored location; every real latitude and longitude is above -250, so the
        // fetch runs only once both have been stored.
        float latitude = app.prefs.getFloat("lastLatitude", -300);
        float longitude = app.prefs.getFloat("lastLongitude", -300);

        if (latitude > -250 && longitude > -250) {
            fetcher.fetchForecastAsync(latitude, longitude, forecastCallback);
        }
    }

    /**
     * Maps a stored latitude threshold to its spinner position and indexToLatitudeThreshold does
     * the reverse, for example 60 to 4 and back to 60; an unknown latitude gives position 1 and an
     * unknown position gives 75, so both fall back to the same entry.
     */
    public int latitudeThresholdToIndex(int latitude) {
        switch (latitude) {
            case 90:
                return 0;
            case 75:
                return 1;
            case 70:
                return 2;
            case 65:
                return 3;
            case 60:
                return 4;
            case 55:
                return 5;
            case 50:
                return 6;
            case 45:
                return 7;
            case 40:
                return 8;
            default:
                return 1;
        }
    }

    public int indexToLatitudeThreshold(int index) {
        switch (index) {
            case 0:
                return 90;
            case 1:
                return 75;
            case 2:
                return 70;
            case 3:
                return 65;
            case 4:
                return 60;
            case 5:
                return 55;
            case 6:
                return 50;
            case 7:
                return 45;
            case 8:
                return 40;
        }
        return 75;
    }

    /**
     * Applies the same axes as observationCallback (30 days ending at tomorrow's local midnight),
     * but with a fixed y range of 0 to 1000 and no series, so an empty graph shows before data
     * arrives.
     */
    public void setupObservationGraph() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat shortFormat;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("nb") || lang.equals("nn")) {
            shortFormat = new SimpleDateFormat("d.MMM");
        } else {
            shortFormat = new SimpleDateFormat("MMM/d", Locale.ENGLISH);
        }

        cal.setTime(new Date());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);

        final float scale = getContext().getResources().getDisplayMetrics().density;
        observationGraph.getGridLabelRenderer().setLabelVerticalWidth((int) (35 * scale));
        observationGraph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(getActivity(), shortFormat));
        observationGraph.getGridLabelRenderer().setNumHorizontalLabels(4);
        observationGraph.getGridLabelRenderer().setHumanRounding(false);
        observationGraph.getViewport().setMaxX(cal.getTime().getTime()); // Up to the end of today.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        observationGraph.getViewport().setMinX(cal.getTime().getTime());

        observationGraph.getViewport().setXAxisBoundsManual(true);
        observationGraph.getViewport().setMinY(0);
        observationGraph.getViewport().setMaxY(1000f);
        observationGraph.getViewport().setYAxisBoundsManual(true);
        observationGraph.setVisibility(View.VISIBLE);

        // It is set after configuration so onResume does not repeat it for this view.
        plotsReady = true;
    }

    public void updateNewsAndDescription() {
        String language = Locale.getDefault().getLanguage();
        // News is shown only while the current time is before newsLastShowUntil, so the default of
        // 0 hides it; the description is shown whenever it is non-empty. Both texts are rendered
        // as HTML.
        long timeToShowUntil = app.prefs.getLong("newsLastShowUntil", 0);
        String newsText = app.prefs.getString("news_text", null);
        String descriptionText = app.prefs.getString("description_text", null);

        long now = new Date().getTime();

        if (newsText != null && now < timeToShowUntil && !newsText.equals("")) {
            this.newsText.setText(Html.fromHtml(newsText));
            this.newsText.setVisibility(View.VISIBLE);
            this.newsTitle.setVisibility(View.VISIBLE);
        } else {
            this.newsText.setVisibility(View.GONE);
            this.newsTitle.setVisibility(View.GONE);
        }

        if (descriptionText != null && !descriptionText.equals("")) {
            this.descriptionText.setText(Html.fromHtml(descriptionText));
            this.descriptionText.setVisibility(View.VISIBLE);
            this.descriptionTitle.setVisibility(View.VISIBLE);
        } else {
            this.descriptionText.setVisibility(View.GONE);
            this.descriptionTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is kept in reportDialog so onPermissionDenied and onPermissionGranted can reach it
     * while it is sending.
     */
    public void showReportDialog(boolean imagePickerOnResume, Uri imageUri) {
        ObservationDialogFragment newFragment = new ObservationDialogFragment();
        reportDialog = newFragment;
        // Marks the dialog as sending so the permission callbacks act on it; pendingImageUri
        // passes a shared image, or null when there is none.
        reportDialog.sending = true;
        reportDialog.pendingImageUri = imageUri;
        if (imagePickerOnResume) {
            reportDialog.pickImageOnResume = true;
        }
        newFragment.show(getActivity().getSupportFragmentManager(), "test");
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    /**
     * The first tick comes after 5 s, then one every 20 s. TimerTask runs off the UI thread, so
     * loadData is posted to the UI thread. The tick is skipped when getActivity() is null or autoRefresh is
     * false.
     */
    public void startRefreshTimer() {
        // The field is overwritten with a new Timer; onPause and onPageHidden cancel whichever
        // timer it holds at that time.
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // autoRefresh is read on the UI thread when each tick runs, so a
                            // pending plot request makes the tick skip.
                            if (autoRefresh) {
                                loadData();
                            }
                        }
                    });
                }
            }
        };
        refreshTimer.scheduleAtFixedRate(refreshTask, 5000, 20000);
    }

    public void updateAlertVisibility() {
        // The alert hint is shown only while observation alerts are off, and the price button only
        // while the prem preference is false.
        if (app.prefs.getBoolean("observation_alert", false)) {
            alertHintTitle.setVisibility(View.GONE);
            alertHintText.setVisibility(View.GONE);
        } else {
            alertHintTitle.setVisibility(View.VISIBLE);
            alertHintText.setVisibility(View.VISIBLE);
        }

        if (app.prefs.getBoolean("prem", false)) {
            priceButton.setVisibility(View.GONE);
        } else {
            priceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enabling only enables the controls, while disabling also stores observation_alert as false;
     * the editor is applied only in that case.
     */
    public void setAlertControlsEnabled(boolean enabled) {
        SharedPreferences.Editor edit = app.prefs.edit();

        if (enabled) {
            thresholdSpinner.setEnabled(true);
            thresholdLabel.setEnabled(true);
            alertLabel.setEnabled(true);
            alertSwitch.setEnabled(true);
        } else {
            thresholdSpinner.setEnabled(false);
            thresholdLabel.setEnabled(false);
            alertLabel.setEnabled(false);
            alertSwitch.setEnabled(false);
            edit.putBoolean("observation_alert", false);
            edit.apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app is used by almost every method here, including onCreateView, so it has to be set
        // before them.
        app = (AuroraApplication) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // Each new view needs its graph configured again in onResume and a fresh refresh state.
        plotsReady = false;
        autoRefresh = true;
        // This editor is captured by the alert checkbox click listener and reused for each
        // uncheck.
        final SharedPreferences.Editor edit = app.prefs.edit();

        // The inflated layout is wrapped in a black ScrollView, and that ScrollView is what the
        // fragment returns as its view.
        ScrollView sv = new ScrollView(getActivity());

        rootView = inflater.inflate(R.layout.obervation_layout, container, false);

        sv.addView(rootView);

        Color c = new Color();
        sv.setBackgroundColor(Color.argb(255, 0, 0, 0));

        // New lists for each view, because graphs from an earlier view belong to a discarded
        // layout; plotCallback then builds the pairs again.
        plotGraphs = new ArrayList();
        plotTitles = new ArrayList();

        observationGraph = rootView.findViewById(R.id.observation_graph);
        observationGraph.setVisibility(View.GONE);

        final Button reportButton = rootView.findViewById(R.id.test_button);
        priceButton = rootView.findViewById(R.id.price_button);
        photosButton = rootView.findViewById(R.id.share_test_button);
        pickPhotoButton = rootView.findViewById(R.id.test_alert_button);
        newsText = rootView.findViewById(R.id.news_text);
        newsTitle = rootView.findViewById(R.id.news_title);
        descriptionText = rootView.findViewById(R.id.description_text);
        descriptionTitle = rootView.findViewById(R.id.description_title);
        reviewButton = rootView.findViewById(R.id.review_button);

        reportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click makes a new dialog and stores it in the field, so the permission
                // callbacks act on the one shown last.
                ObservationDialogFragment reportDialog = new ObservationDialogFragment();
                ObservationFragment.this.reportDialog = reportDialog;
                reportDialog.sending = true;
                reportDialog.show(getActivity().getSupportFragmentManager(), "test");
            }
        });

        photosButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ObservationDialog photoDialog = new ObservationDialog();
                photoDialog.isDialogActive = true;
                photoDialog.show(getActivity().getSupportFragmentManager(), "test_photo");
            }
        });

        pickPhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the report dialog with no image and asks it to open the image picker when
                // it resumes.
                showReportDialog(true, null);
            }
        });

        reviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReviewPrompt reviewPrompt = new ReviewPrompt(getActivity(), app.prefs);

                reviewPrompt.requestReviewInfo();
            }
        });

        float latitude = app.prefs.getFloat("lastLatitude", -300);
        // Only a stored negative latitude switches the report button to the southern text. The -300
        // default is excluded by the -250 check.
        if (latitude > -250 && latitude < 0) {
            reportButton.setText(R.string.test_button_south);
        }

        contentLayout = rootView.findViewById(R.id.graph_layout);

        // Forecast title and graph, placed below the news text.
        forecastTitle = new TextView(getActivity());
        final float scale = getContext().getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams dialogLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogLayout.addRule(RelativeLayout.BELOW, newsText.getId());
        dialogLayout.setMargins(0, 0, 0, 0);
        forecastTitle.setLayoutParams(dialogLayout);
        int newId = View.generateViewId();
        forecastTitle.setId(newId);
        contentLayout.addView(forecastTitle);

        forecastGraph = new GraphView(getActivity());
        dialogLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (120 * scale));
        dialogLayout.addRule(RelativeLayout.BELOW, forecastTitle.getId());
        dialogLayout.setMargins(0, 0, 0, 70);

        forecastGraph.setLayoutParams(dialogLayout);

        contentLayout.addView(forecastGraph);
        // The id is set after the view is added; the description title rule below depends on it.
        forecastGraph.setId(View.generateViewId());
        forecastGraph.setVisibility(View.GONE);

        // Moves the description title below the forecast graph so the forecast section sits
        // between the news and the description.
        dialogLayout = (RelativeLayout.LayoutParams) descriptionTitle.getLayoutParams();
        dialogLayout.addRule(RelativeLayout.BELOW, forecastGraph.getId());
        descriptionTitle.setLayoutParams(dialogLayout);

        alertHintTitle = rootView.findViewById(R.id.alert_hint_title);
        alertHintText = rootView.findViewById(R.id.alert_hint_text);

        // Plot pairs from addPlotPair are inserted below newsText, with forecastTitle kept under
        // the last one.
        lastPlotView = newsText;
        lastPlotTitle = forecastTitle;
        premiumLabel = rootView.findViewById(R.id.premium_marker);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.alert_thresholds, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        thresholdSpinner = rootView.findViewById(R.id.threshold_spinner);
        thresholdSpinner.setAdapter(adapter);
        thresholdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int pos, long id) {
                SharedPreferences.Editor edit = app.prefs.edit();
                // Stores the threshold latitude for the chosen position under the preference key
                // obervation_latitude_threshold.
                edit.putInt("obervation_latitude_threshold", indexToLatitudeThreshold(pos));
                edit.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Selects the stored threshold, or 75 when none is stored.
        thresholdSpinner.setSelection(latitudeThresholdToIndex(app.prefs.getInt("obervation_latitude_threshold", 75)));

        thresholdLabel = rootView.findViewById(R.id.threshold_text);
        alertLabel = rootView.findViewById(R.id.alert_text);
        alertSwitch = rootView.findViewById(R.id.alert_first_date_box);
        alertCheckBox = rootView.findViewById(R.id.firebase_message_box);

        // Restores the alert controls from the stored choice; when alerts are off, the threshold
        // and related controls are disabled.
        if (app.prefs.getBoolean("observation_alert", false)) {
            alertCheckBox.setChecked(true);
        } else {
            alertCheckBox.setChecked(false);
            thresholdSpinner.setEnabled(false);
            thresholdLabel.setEnabled(false);
            alertLabel.setEnabled(false);
            alertSwitch.setEnabled(false);
        }

        // A click that checks the box is reverted at once and asks for the subscription; the box
        // becomes checked only in alertListener or from the stored preference in onCreateView.
        alertCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    alertCheckBox.setChecked(false);
                    FirebaseMessaging.getInstance().subscribeToTopic("auroranotifier-messages2").addOnCompleteListener(alertListener);
                } else {
                    // Checkbox was not selected.
                    if (!app.prefs.getBoolean("alertActive", false)) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("auroranotifier-messages2");
                    }

                    thresholdSpinner.setEnabled(false);
                    thresholdLabel.setEnabled(false);
                    alertLabel.setEnabled(false);
                    alertSwitch.setEnabled(false);
                    edit.putBoolean("observation_alert", false);
                    edit.apply();
                }
            }
        });

        alertHintTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets soundEnabled and switches MainActivity to its default tab; the cast assumes
                // the host is MainActivity.
                ObservationFragment.this.app.soundEnabled = true;
                MainActivity ma = (MainActivity) getActivity();
                if (ma != null) {
                    ma.selectDefaultTab();
                }
            }
        });

        // Purchase page.
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from the purchase call is dropped, so a failed start leaves the
                // page unchanged.
                try {
                    ObservationFragment.this.app.billingManager.purchase("premium");
                } catch (Exception ignore) {
                }
            }
        });

        // The review button is only shown here, never hidden, so it stays until a new view is
        // built after the review is stored.
        boolean hasReviewed = app.prefs.getBoolean("has_given_review", false);
        if (!hasReviewed) {
            // If the user has not yet given a review, show the button.
            reviewButton.setVisibility(View.VISIBLE);
        }

        return sv;
    }

    // Update forecast.
    ForecastFetcher.ForecastCallback forecastCallback = new ForecastFetcher.ForecastCallback() {
        @Override
        public void onForecast(boolean success, DataPoint[] modelForecast, DataPoint[] cloudMap, DataPoint[] south, DataPoint[] west) {
            // Results that arrive after getActivity() becomes null are dropped.
            if (getActivity() == null) {
                // Not active.
                return;
            }

            // Only modelForecast is drawn, and it is drawn whenever it is non-null, whatever the
            // success flag says.
            if (modelForecast != null) {
                        Date now = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(now);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        cal.getTime();
                        cal.add(Calendar.HOUR_OF_DAY, 16);
                        cal.getTime();

                        GraphBuilder graphBuilder = new GraphBuilder(getActivity());

                        // The start is local midnight of the day one hour ago: at 14:10 that is
                        // today's midnight, but at 00:30 it is the previous day's midnight. The
                        // end is three days after the start.
                        cal.setTime(now);
                        cal.add(Calendar.HOUR_OF_DAY, -1);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        Date startTime = cal.getTime(); // Midnight.
                        cal.add(Calendar.DAY_OF_MONTH, 3); // Three days forward.
                        Date endTime = cal.getTime();

                        // The current time is passed as a white vertical line across the forecast.
                        forecastGraph.removeAllSeries();
                        // Show three days of forecast, starting at midnight.
                        graphBuilder.renderGraph(forecastGraph, modelForecast, startTime, endTime, false, 12, 2, 0, 100, now, Color.WHITE);
                        forecastTitle.setText(getString(R.string.cloud_forecast_3_days) + ":");
                    }
        }
    };
}
