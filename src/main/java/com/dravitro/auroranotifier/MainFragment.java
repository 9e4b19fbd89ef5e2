/*
 * Drives the main aurora status screen: an index row (Kp, Hp30 or Hp60) with its validity window,
 * an optional ovation-sector percentage, solar-wind readings, optional sun and cloud details, a
 * globe view, and either an ad banner or a premium button. A one-minute timer calls refreshData on
 * the UI thread, which asks either for the nearest sector (nearestSectorCallback) or directly for
 * the main JSON (mainCallback); mainCallback then chains observationCallback and ovationCallback,
 * and ovationCallback may send a failure report. currentMode records the lifecycle: 0 means no
 * views are attached, startUpdates moves it to 1, startTimer to 2, pauseUpdates back to 1 and
 * stopUpdates back to 0, so these must run in that order. Results are written to app.prefs, which
 * startUpdates and formatTimeRange read back to show cached values before the next reply arrives.
 */
package com.dravitro.auroranotifier;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.base.AuroraGLView;
import app.base.NavigableFragment;
import app.base.NotificationChannels;
import app.base.SettingsDialogFragment;
import com.jjoe64.graphview.series.DataPoint;
import app.scene.LocationPoint;

import com.dravitro.auroranotifier.ServiceClient.ResponseCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends NavigableFragment {

    /**
     * Application object assigned in onCreate; every callback reads prefs and shared display state
     * such as forecastIndex and minKp through it.
     */
    AuroraApplication app;

    /**
     * Vertical container returned by onCreateView; startUpdates fills it with rows and the globe,
     * and stopUpdates empties it again.
     */
    LinearLayout rootLayout;

    LinearLayout kpRow;
    /**
     * Shows the chosen index value, or a status string while a request is pending or has failed.
     */
    TextView kpText;

    /**
     * Hidden by mainCallback whenever no sector percentage can be shown; only showOvationSector
     * makes it visible again.
     */
    LinearLayout ovationRow;
    TextView ovationSectorText;
    TextView ovationText;

    LinearLayout btRow;
    TextView btText;

    /**
     * Non-null only while the premium button sits in the layout; removePremiumButton nulls it
     * together with premiumButton.
     */
    LinearLayout premiumRow;
    LinearLayout detailRow;
    TextView detailText;

    /**
     * Names the source of the value in kpText (Kp, Hp30 or Hp60), set through
     * updateSelectedIndexLabel.
     */
    TextView hpLabel;

    /**
     * Null until startTimer runs and again after pauseUpdates; while it is null,
     * scheduleDelayedRefresh does nothing.
     */
    Timer updateTimer;
    /**
     * The periodic refresh task; scheduleDelayedRefresh cancels it and installs a replacement on
     * the same timer.
     */
    TimerTask updateTimerTask;

    /**
     * The three colours are computed in onCreateView before any text view uses them.
     */
    int colorRed;
    int colorGreen;
    int colorGray;
    AdView adView;

    AuroraGLView globeView;

    Color colors;		// Helper for obtaining colour.
    /**
     * Written back into app.rotationSpeed whenever observation mode is left, in startUpdates and
     * handleIntent.
     */
    float defaultRotationSpeed = 5.35f;

    Button premiumButton=null;

    /**
     * 1 only when all three conditions in startUpdates hold; passed to the globe view when it is
     * built.
     */
    int premiumMode=0;

    /**
     * False from startTimer until the first timed refresh has run, so connectivity broadcasts
     * cannot start a refresh before the regular one.
     */
    boolean readyForRefresh=false;
    boolean hasError=false;

    public MainFragment() {
        colors = new Color();
    }

    LocationManager locationManager=null;

    /**
     * Sector probability from the last nearest-sector reply; -1 means the position lies in no
     * reported sector.
     */
    int ovationSectorIndex = -1;
    /**
     * 0 means no views attached, 1 means views attached and the receiver registered, 2 means the
     * refresh timer is also running.
     */
    int currentMode=0;
    boolean adShown = false;
    boolean premiumShown = false;
    /**
     * Menu toggle for keeping the screen on; pauseUpdates clears it and startTimer reapplies it to
     * the view.
     */
    boolean keepScreenOn=false;

    MenuItem keepScreenMenuItem=null;

    /**
     * adsReady turns true when MobileAds finishes initialising; adPending records a load request
     * made before that, which the init listener then serves.
     */
    boolean adsReady=false;
    boolean adPending=false;

    boolean resumed=false;

    /**
     * Read from prefs in startUpdates; decides whether the premium button also shows the store
     * price.
     */
    boolean showPrice = false;

    /**
     * The two halves of detailText: the sun summary is rebuilt on each location update, while the
     * cloud part can be replaced later by the forecast callback alone.
     */
    String detailSummary = "";
    String detailCloudText = "";

    /**
     * One-shot listener: on the first fix it unregisters itself, then rebuilds the display from
     * the last known location without registering again or fetching clouds.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if( locationManager!=null )
                locationManager.removeUpdates(this);

            updateLocation(false, false);
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    /**
     * After the first timed refresh, a network that reaches the CONNECTED state triggers a refresh
     * 3 s later, unless scheduleDelayedRefresh finds the regular tick is near.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if( readyForRefresh ) {
                // Only the detailed state named CONNECTED counts; intermediate states such as
                // CONNECTING are ignored.
                String strStatus=netInfo.getDetailedState().toString();
                boolean isConnecting=false;
                if( strStatus.equals("CONNECTED") )
                    isConnecting=true;

                if (isConnecting) {
                    // 3 s start delay; the 8 s window makes scheduleDelayedRefresh skip the
                    // refresh when the last update was between 52 and 68 s ago.
                    int timeToStart=1000*3;
                    int timeVar=1000*8;
                    scheduleDelayedRefresh(timeToStart,timeVar);
                }
            }
        }
    };

    /**
     * Reply handler for the nearest-sector request sent by refreshData; it records the sector
     * probability and then always requests the main JSON.
     */
    ResponseCallback nearestSectorCallback = new ResponseCallback() {
        public void onResult(boolean success, String response) {
            SectorFinder sectorFinder = new SectorFinder(app);

            // -300 is the "no stored position" default; only a valid longitude is moved into
            // 0..360, so -20 becomes 340.
            float lat = app.prefs.getFloat(
                    "lastLatitude", -300);
            float longi = app.prefs.getFloat(
                    "lastLongitude", -300);
            if( longi>-250 ) {
                if( longi>360 )
                    longi-=360;
                else if( longi<0 )
                    longi+=360;
            }
            sectorFinder.applySectorResponse(response, lat, longi);
            // A position outside every cached sector takes the probability from the reply;
            // otherwise -1 makes mainCallback hide the row unless a stored sector applies.
            if( sectorFinder.outsideSector==true ) {
                ovationSectorIndex = sectorFinder.outsideProbability;
            } else {
                ovationSectorIndex=-1;
            }
            ServiceClient client = new ServiceClient(app);
            String language=Locale.getDefault().getLanguage();

            // Colon-separated command carrying app version, UI language and user id.
            String jsonCommand =
                    "Get2:json" +
                            ":Version=" + Integer.toString(app.versionCode) +
                            ":language=" + language +
                            ":Regid=" + app.userId;
            client.requestAsyncInternal(jsonCommand, mainCallback, true);
        }
    };

    /**
     * Parses the "current" object of the main JSON, picks the index to display, fills the text
     * rows, stores the results, refreshes location and clouds, then chains the ovation_extract
     * request.
     */
    ResponseCallback mainCallback = new ResponseCallback() {
        public void onResult(boolean success, String response) {
            FragmentActivity parentActivity = getActivity();

            // In mode 0 the views are detached, so the reply is dropped and the request chain ends
            // here.
            if( currentMode >= 1 ) {
                if( success ) {
                    boolean withAds=false;
                    // -1 and -100000 mark values absent from the reply; the checks further down
                    // test against these markers.
                    float hp30 = -1;
                    float hp60 = -1;
                    float kp = -1;
                    double n = -100000;
                    double bt = -100000;
                    double speed = -100000;
                    int selectedIndex=-1;
                    String sz_ovation=null;
                    String ovation_timestamp=null;
                    String ovation_prediction_timestamp=null;
                    String news_text = null;
                    long news_until = -1;
                    String description_text = null;

                    String hpTimestamp=null;
                    String kpTimestamp=null;
                    String dscovrTimestamp=null;

                    // gotNi turns true when either bz or bt is present and enables the solar-wind
                    // row; gotSpeed adds the travel-time estimate.
                    boolean gotSpeed = false;
                    boolean gotNi = false;

                    // Set once the response is parsed; a failure before that shows no time range
                    boolean parsed = false;

                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.has("current")) {
                            JSONObject indentJO = (JSONObject) jo.get("current");

                            if (indentJO.has("hp30"))
                                hp30 = (float) indentJO.getDouble("hp30");

                            if (indentJO.has("hp60"))
                                hp60 = (float) indentJO.getDouble("hp60");

                            if (indentJO.has("kp"))
                                kp = (float) indentJO.getDouble("kp");

                            if (indentJO.has("bz")) {
                                n = indentJO.getDouble("bz");
                                gotNi = true;
                            }

                            if (indentJO.has("bt")) {
                                bt = indentJO.getDouble("bt");
                                gotNi = true;
                            }

                            if (indentJO.has("speed")) {
                                speed = indentJO.getDouble("speed");
                                gotSpeed = true;
                            }

                            if (indentJO.has("timestamp_gfz"))
                                kpTimestamp = indentJO.getString("timestamp_gfz");

                            if (indentJO.has("timestamp_dscovr"))
                                dscovrTimestamp = indentJO.getString("timestamp_dscovr");

                            if (indentJO.has("timestamp_hp30"))
                                hpTimestamp = indentJO.getString("timestamp_hp30");

                            if (indentJO.has("with_ads"))
                                withAds = indentJO.getBoolean("with_ads");

                            if (indentJO.has("selected_index"))
                                selectedIndex = indentJO.getInt("selected_index");

                            if (indentJO.has("ovation_str"))
                                sz_ovation = indentJO.getString("ovation_str");

                            if (indentJO.has("timestamp_ovation"))
                                ovation_timestamp = indentJO.getString("timestamp_ovation");

                            if (indentJO.has("timestamp_ovation_prediction"))
                                ovation_prediction_timestamp = indentJO.getString("timestamp_ovation_prediction");

                            if (indentJO.has("news_text"))
                                news_text = indentJO.getString("news_text");

                            if (indentJO.has("newsLastShowUntil"))
                                news_until = indentJO.getLong("newsLastShowUntil");

                            if (indentJO.has("description_text"))
                                description_text = indentJO.getString("description_text");
                        }

                        // Edits are applied only at the end of the block for a usable index, so a
                        // reply without one also discards the selected_index and news edits queued
                        // here.
                        SharedPreferences.Editor editor = app.prefs.edit();

                        // A server-chosen index is stored; when none arrives, the last stored one
                        // is used, with 0 (Kp) as the default.
                        if( selectedIndex!=-1 )
                            editor.putInt("selected_index", selectedIndex);
                        else
                            selectedIndex = app.prefs.getInt("selected_index", 0);

                        // News is stored only when both the text and its expiry arrived.
                        if (news_until != -1 && news_text != null) {
                            editor.putString("news_text", news_text);
                            editor.putLong("newsLastShowUntil", news_until);
                        }

                        if (description_text != null) {
                            editor.putString("description_text", description_text);
                        }

                        // With index 1 the Hp60 reading stands in hp30 from here on. Read as
                        // (hp30 > -0.9) == false, which means hp30 was never set from its -1
                        // default. Hp30 or Hp60 is used only when index 2 or 1 was selected, the
                        // reading arrived and its timestamp arrived. Otherwise the display falls
                        // back to Kp with its own timestamp and index 0.
                        if (selectedIndex == 1)
                            hp30 = hp60;
                        // Example: index 2 with hp30 3.33 but no timestamp_hp30 falls back to the
                        // kp value and the Kp timestamp.
                        if ((selectedIndex != 2 && selectedIndex != 1) || hp30 > -0.9 == false || hpTimestamp == null) {
                            hpTimestamp = kpTimestamp;
                            hp30 = kp;
                            selectedIndex = 0;
                        }

                        parsed = true;

                        // Any received value, including 0, passes; only the -1 marker fails.
                        if( hp30 > -0.9 ) {
                            // forecastIndex is rounded for the globe, so 4.67 gives 5, while minKp
                            // keeps the fraction for the text.
                            app.forecastIndex = (int) Math.round(hp30);
                            app.minKp = (float) hp30;

                            if( globeView!=null )
                                globeView.setKpLevel(app.forecastIndex);

                            long curTime = System.currentTimeMillis();
                            long lastTime = app.prefs.getLong("lastUpdate", 0);

                            kpText.setText(formatKp(hp30, ""));

                            updateSelectedIndexLabel(selectedIndex);

                            if( gotNi ) {
                                String predValue = "";
                                if(gotSpeed) {
                                    // Minutes for the solar wind to cover 1.5 million km: at 500
                                    // km/s that is 3000 s, shown as " +50min".
                                    int nSpeed = (int) Math.round(1.5e6 / speed / 60.);
                                    predValue = " +" + Integer.toString(nSpeed) + "min";
                                }

                                // A missing or unparsable timestamp becomes the epoch, which makes
                                // it count as old: full date and gray text.
                                Date dateObj = parseUtcDate(dscovrTimestamp);
                                if( dateObj==null )
                                    dateObj = new Date(0);

                                long diff = new Date().getTime() - dateObj.getTime();
                                SimpleDateFormat sdf;
                                // 21600000 ms is 6 hours; younger readings show the time only, in
                                // the device's local time zone.
                                if( diff<21600000 )
                                    sdf = new SimpleDateFormat("HH:mm");
                                else
                                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                                // Green only while the reading is under 15 minutes old.
                                if( diff<15*60*1000 )
                                    btText.setTextColor(colorGreen);
                                else
                                    btText.setTextColor(colorGray);
                                btText.setText("Bt: "+Double.toString(bt)+" nT, Bz: " + Double.toString(n)+" nT, "+Double.toString(speed)+" km/s ("+sdf.format(dateObj) + predValue+")");
                            } else
                                btText.setText("");

                            // The sector row needs coarse location permission, since it depends on
                            // the stored position.
                            if( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                            if( sz_ovation!=null ) {
                                SectorFinder finder = new SectorFinder(app);
                                finder.parseSectorIds(sz_ovation);

                                Date od=null, ob=null;
                                if(ovation_timestamp!=null)
                                    ob = parseUtcDate(ovation_timestamp);
                                if(ovation_prediction_timestamp!=null)
                                    od = parseUtcDate(ovation_prediction_timestamp);

                                // "ovation_sector" holds a 1-based position in the sector list, -1
                                // for none: a value of 3 reads sectorIds[2] and needs at least
                                // three entries.
                                int ovationPointsVersion = app.prefs.getInt("ovation_sector", -1);

                                if( ovationPointsVersion != -1 ) {
                                    int version = app.prefs.getInt("ovationPointsVersion", -1);
                                    // A newer sector list than the stored "ovationPointsVersion"
                                    // clears the stored choice for later replies, but this reply
                                    // still uses the old position.
                                    if( finder.sectorId>version )
                                        editor.putInt("ovation_sector", -1);
                                    if( finder.sectorIds!=null && finder.sectorIds.length>=ovationPointsVersion)
                                        showOvationSector(finder.sectorIds[ovationPointsVersion-1], ob, od);
                                    else {
                                        ovationRow.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Without a stored choice, the probability found by
                                    // nearestSectorCallback is shown if there is one.
                                    if( ovationSectorIndex > -1 ) {
                                        showOvationSector( ovationSectorIndex, ob, od);
                                    } else
                                        ovationRow.setVisibility(View.GONE);
                                }
                            } else
                                ovationRow.setVisibility(View.GONE);
                            } else
                                ovationRow.setVisibility(View.GONE);

                            // These values let startUpdates and formatTimeRange show a cached
                            // state, and lastUpdate also drives timer and refresh scheduling.
                            editor.putLong("lastUpdate", curTime);
                            editor.putInt("lastKp", app.forecastIndex);
                            editor.putString("last_display_index_timestamp", hpTimestamp);
                            editor.putInt("last_selected_index", selectedIndex);
                            // The server decides whether ads are enabled; loadAd, removeAdView and
                            // addPremiumButton read this flag.
                            editor.putBoolean("adon", withAds);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        if( !parsed )
                            hpTimestamp = null;
                    }

                    // apply() updates the in-memory prefs at once, so last_selected_index below is
                    // the index just stored.
                    if (hpTimestamp!=null) {
                        Date dateObj = parseUtcDate(hpTimestamp);
                        if( dateObj==null )
                            dateObj = new Date(0);
                        long curTimeLocal = new Date().getTime();
                        long diff = curTimeLocal - dateObj.getTime();

                        SimpleDateFormat sdf;
                        Date newDate = new Date(dateObj.getTime());
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(newDate);

                        int index = app.prefs.getInt("last_selected_index", 0);
                        // The window length follows the index: 60 minutes for Hp60, 30 for Hp30, 3
                        // hours for Kp; a 12:00 timestamp with index 2 shows "12:00-12:30".
                        if( index==1 )
                            cal.add(Calendar.MINUTE, 60);
                        else if( index == 2 )
                            cal.add(Calendar.MINUTE, 30);
                        else
                            cal.add(Calendar.HOUR_OF_DAY, 3);
                        Date newDate2 = cal.getTime();

                        // Under 6 hours old the range shows times only in green; older data shows
                        // full dates in red.
                        if( diff<21600000 ) {
                            sdf = new SimpleDateFormat("HH:mm");
                            ovationText.setTextColor(colorGreen);
                        } else {
                            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            ovationText.setTextColor(colorRed);
                        }

                        String timeRangeLabel = "  (" + sdf.format(dateObj) + "-" + sdf.format(newDate2) + ")";
                        ovationText.setText(timeRangeLabel);
                    }
                } else {
                    // On a failed request the row shows the connecting text, then after 1 s the
                    // last known value with a red cached time range.
                    kpText.setText(R.string.connecting);
                    ovationText.setText(getTimeRangeLabel());
                    ovationText.setTextColor(colorRed);

                    // The Handler is bound to the thread running this callback, so the delayed
                    // update is posted back to that thread after the sleep.
                    final Handler handler = new Handler();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                handler.post(new Runnable() {
                                    public void run() {
                                        // A minKp near -1 is the never-set marker, shown as "Kp:
                                        // -".
                                        if( app.minKp < -0.9 && app.minKp > -1.1 )
                                            kpText.setText("Kp: -");
                                        else
                                            kpText.setText(formatKp(app.minKp, ""));

                                        ovationText.setText(getTimeRangeLabel());
                                        ovationText.setTextColor(colorRed);
                                    }
                                });
                            } catch( Exception e ) { }
                        }
                    }).start();
                }

                // After every reply, success or not, the location is read again with a one-shot
                // listener and a cloud forecast request.
                if (parentActivity != null) {
                    if( ContextCompat.checkSelfPermission(parentActivity, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                        updateLocation(true, true);
                }

                // The oval request is chained whether or not the main request succeeded.
                ServiceClient client = new ServiceClient(app);

                String jsonCommand =
                        "Get2:ovation_extract" +
                                ":Version=" + Integer.toString(app.versionCode) +
                                ":Regid=" + app.userId;
                client.requestAsyncInternal(jsonCommand, observationCallback, true);
            }
        }
    };

    /**
     * Turns the north and south oval arrays into maps keyed by longitude and hands all six maps to
     * the globe, then chains the observation-locations request.
     */
    ResponseCallback observationCallback=new ResponseCallback() {
        @Override
        public void onResult(boolean success, String response) {

            try {
                JSONObject jo = new JSONObject(response);

                HashMap<Integer,Integer> dataNorth = new HashMap<Integer,Integer>();
                HashMap<Integer,Integer> indexes = new HashMap<Integer,Integer>();
                HashMap<Integer,Integer> spans = new HashMap<Integer,Integer>();

                HashMap<Integer,Integer> dataSouth = new HashMap<Integer,Integer>();
                HashMap<Integer,Integer> indexes2 = new HashMap<Integer,Integer>();
                HashMap<Integer,Integer> spans2 = new HashMap<Integer,Integer>();

                if (jo.has("north")) {
                    JSONArray indentJA = (JSONArray) jo.getJSONArray("north");

                    // Entries without a longitude are skipped; each map is filled separately, so a
                    // longitude may have max_val but no span, and a repeated longitude keeps the
                    // last entry.
                    for( int i=0; i<indentJA.length(); i++ ) {
                        JSONObject indentJO = (JSONObject) indentJA.getJSONObject(i);

                        int longitude=-1;
                        int max_val=-1;
                        int max_index=-1;
                        int span = -1;

                        if( indentJO.has("longitude") )
                            longitude = indentJO.getInt("longitude");
                        if( indentJO.has("max_val") )
                            max_val = indentJO.getInt("max_val");
                        if( indentJO.has("max_index") )
                            max_index = indentJO.getInt("max_index");
                        if( indentJO.has("span") )
                            span = indentJO.getInt("span");

                        if( longitude!=-1 && max_val != -1 ) {
                            dataNorth.put(longitude, (int) max_val);
                        }
                        if( longitude!=-1 && span != -1 ) {
                            spans.put(longitude, (int) span);
                        }
                        if( longitude!=-1 && max_index != -1 ) {
                            indexes.put(longitude, (int) max_index);
                        }
                    }
                }

                if (jo.has("south")) {
                    JSONArray indentJA = (JSONArray) jo.getJSONArray("south");

                    for( int i=0; i<indentJA.length(); i++ ) {
                        JSONObject indentJO = (JSONObject) indentJA.getJSONObject(i);

                        int longitude=-1;
                        int max_val=-1;
                        int max_index=-1;
                        int span = -1;

                        if( indentJO.has("longitude") )
                            longitude = indentJO.getInt("longitude");
                        if( indentJO.has("max_val") )
                            max_val = indentJO.getInt("max_val");
                        if( indentJO.has("max_index") )
                            max_index = indentJO.getInt("max_index");
                        if( indentJO.has("span") )
                            span = indentJO.getInt("span");

                        if( longitude!=-1 && max_val != -1 ) {
                            dataSouth.put(longitude, (int) max_val);
                        }
                        if( longitude!=-1 && span != -1 ) {
                            spans2.put(longitude, (int) span);
                        }
                        if( longitude!=-1 && max_index != -1 ) {
                            indexes2.put(longitude, (int) max_index);
                        }
                    }
                }
                // globeView is null after stopUpdates, so a late reply only parses.
                if( globeView!= null )
                    globeView.setOvalMaps(dataNorth, indexes, spans, dataSouth, indexes2, spans2);
            } catch(JSONException e) { }

            ServiceClient client = new ServiceClient(app, "service2.example");
            String jsonCommand =
                    "Get2:observation_locations_long" +
                            ":Version=" + Integer.toString(app.versionCode) +
                            ":Regid=" + app.userId;
            client.requestAsyncInternal(jsonCommand, ovationCallback, true);
        }
    };

    /**
     * Builds globe markers from observation locations, green when "prob" is above 0 and yellow
     * otherwise, then sends a failure report if the background-failure flag is set.
     */
    ResponseCallback ovationCallback=new ResponseCallback() {
        @Override
        public void onResult(boolean success, String response) {
            try {
                // RGBA colours: cols2 is green, cols3 is yellow.
                float[] cols2 =  { 0.0f, 1.0f, 0.0f, 1.0f };
                float[] cols3 = { 1.0f, 1.0f, 0.0f, 1.0f };

                JSONObject jo = new JSONObject(response);

                List<LocationPoint> observe2 = new ArrayList<LocationPoint>();

                if (jo.has("observation_locations")) {
                    JSONArray indentJA = (JSONArray) jo.get("observation_locations");

                    for( int i=0; i<indentJA.length(); i++ ) {
                        JSONObject indentJO = (JSONObject) indentJA.getJSONObject(i);

                        double latitude = -1000;
                        double longitude = -1000;
                        // Without a "prob" field the probability stays -1 and the point is drawn
                        // yellow.
                        double probability = -1;
                        float[] cols = cols2;

                        if( indentJO.has("latitude") && indentJO.has("longitude") ) {
                            latitude = indentJO.getDouble("latitude");
                            longitude = indentJO.getDouble("longitude");

                            // Coordinates at or below -250 mark a missing position, and such
                            // entries are skipped.
                            if( latitude>-250 && longitude>-250 ) {
                                if( indentJO.has("prob") )
                                    probability = indentJO.getDouble("prob");

                                Location location = new Location("test");
                                location.setLatitude(latitude);
                                location.setLongitude(longitude);

                                if( probability>0 )
                                    cols = cols2;
                                else {
                                    cols = cols3;
                                }
                                LocationPoint item = new LocationPoint(location, cols);
                                observe2.add(item);
                            }
                        }
                    }

                    // An empty list keeps the points the globe already has.
                    if( observe2.size()>0 ) {
                        LocationPoint[] items = observe2.toArray(new LocationPoint[0]);

                        globeView.setObservationPoints(items);
                    }
                }
            } catch (Exception e) { }

            // Set true elsewhere; the report goes out only while it is true, and
            // failureReportCallback clears it.
            final String REPORT_KEY = "has_failed_since_last";
            if( app.prefs.getBoolean(REPORT_KEY, false) ) {
                Context context = getActivity();
                if( context!=null ) {
                    // -1 means the value could not be read on this Android version.
                    int isBackgroundRestricted=-1;
                    int standbyBucket=-1;
                    int isIgnoringOptimizations=-1;

                    boolean isUrgentEnabled = false;
                    boolean areNotificationsEnabled = false;
                    boolean powerSaverOn = false;

                    try {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                        // isBackgroundRestricted needs API 28 (P) and
                        // isIgnoringBatteryOptimizations needs API 23 (M).
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                            isBackgroundRestricted = am.isBackgroundRestricted() ? 1 : 0;
                        }

                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                            isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName()) ? 1 : 0;
                        }

                        powerSaverOn = powerManager.isPowerSaveMode();

                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                        areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();

                        // Importance 0 means the channel is blocked; if the channel is missing,
                        // the null result throws and the catch keeps isUrgentEnabled false, while
                        // the values read before it stay set.
                        NotificationChannelCompat mChannel = notificationManagerCompat.getNotificationChannelCompat("my_channel_02");
                        isUrgentEnabled = !(mChannel.getImportance()==0);

                    } catch (Exception e) { }

                    ServiceClient client = new ServiceClient(app);

                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("nSuccessClouds", app.prefs.getInt("nSuccessClouds", 0));
                        jsonObj.put("nSuccessObservation", app.prefs.getInt("nSuccessObservation", 0));
                        jsonObj.put("nSuccessSector", app.prefs.getInt("nSuccessSector", 0));
                        jsonObj.put("nFailedClouds", app.prefs.getInt("nFailedClouds", 0));
                        jsonObj.put("nFailedObservation", app.prefs.getInt("nFailedObservation", 0));
                        jsonObj.put("nFailedSector", app.prefs.getInt("nFailedSector", 0));
                        jsonObj.put("nTotalNotificationHandler", app.prefs.getInt("nTotalNotificationHandler", 0));

                        jsonObj.put("isBackgroundRestricted", isBackgroundRestricted);
                        jsonObj.put("standbyBucket", standbyBucket);
                        jsonObj.put("isIgnoringOptimizations", isIgnoringOptimizations);
                        jsonObj.put("powerSaverOn", powerSaverOn);
                        jsonObj.put("areNotificationsEnabled", areNotificationsEnabled);
                        jsonObj.put("isUrgentEnabled", isUrgentEnabled);

                        // The counters and device state travel as the JSON body; the command
                        // string carries only version and user id.
                        client.jsonRequest = jsonObj.toString();
                        client.requestAsync("failure_report" +
                                ":Version=" + Integer.toString(app.versionCode) +
                                ":Regid=" + app.userId, failureReportCallback);
                    } catch( Exception e ) { }
                }
            }
        }
    };

        /**
         * Runs after any reply, since the success flag is not checked, so the flag and all
         * counters restart from zero.
         */
        ResponseCallback failureReportCallback=new ResponseCallback() {
        @Override
        public void onResult(boolean success, String response) {
            SharedPreferences.Editor editor = app.prefs.edit();
            editor.putBoolean("has_failed_since_last", false);

            editor.putInt("nSuccessClouds",0);
            editor.putInt("nSuccessObservation",0);
            editor.putInt("nSuccessSector",0);
            editor.putInt("nFailedClouds",0);
            editor.putInt("nFailedObservation",0);
            editor.putInt("nFailedSector",0);
            editor.putInt("nTotalNotificationHandler",0);

            editor.apply();
        }
    };

    /**
     * Menu actions: help and info dialogs, the settings dialog, the keep-screen-on toggle, a
     * manual refresh and a premium reset.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_help:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(Html.fromHtml(getString(R.string.helpContent))).setTitle(getString(R.string.help));
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            case R.id.action_settings:
                SettingsDialogFragment fragment = new SettingsDialogFragment();
                fragment.cancelled=true;
                fragment.mainFragment=this;
                fragment.show(getActivity().getSupportFragmentManager(), "from_menu");
                return true;
            case R.id.action_screenon:
                // The state is kept in keepScreenOn so that onCreateOptionsMenu and startTimer can
                // restore it.
                if( keepScreenOn ) {
                    item.setChecked(false);
                    getView().setKeepScreenOn(false);
                    keepScreenOn = false;
                } else {
                    item.setChecked(true);
                    getView().setKeepScreenOn( true);
                    keepScreenOn = true;
                    Toast.makeText(getActivity(), getString(R.string.keep_screen_on_explain), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_refresh:
                // Starts 0.5 s later; with the 1 s window the refresh is skipped only when the
                // last update was 59 to 61 s ago.
                final int timeToStart=500;
                final int timeVar=1000;
                scheduleDelayedRefresh(timeToStart,timeVar);
                return true;

            case R.id.action_reset_premium:
                // Clearing "prem" and calling onPremiumChanged(false) brings the ads and the
                // premium button back at once.
                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putBoolean("prem", false);
                editor.apply();
                onPremiumChanged(false);

                ((MainActivity)getActivity()).updateTabs(false);

                return true;

            case R.id.action_info:
                AlertDialog.Builder builderAbout = new AlertDialog.Builder(getActivity());

                builderAbout.setMessage(Html.fromHtml(getString(R.string.infoContent))).setTitle(getString(R.string.info));
                AlertDialog dialog3 = builderAbout.create();
                dialog3.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Acts only once resumed, because onResume applies the same rules on its own.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if( isResumed() ) {
            if( isVisibleToUser ) {
                // Becoming visible from mode 0 builds the views first (mode 1), and the next check
                // then starts the timer (mode 2).
                if( currentMode == 0 )
                    startUpdates();

                if( currentMode <= 1 )
                    startTimer();
            } else {
                // Hiding tears down in reverse: the timer goes first, since pauseUpdates needs it,
                // then the views and the receiver.
                if (currentMode == 2)
                    pauseUpdates();

                if (currentMode >= 1)
                    stopUpdates();
            }
        }
    }

    /**
     * Same teardown as hiding, and the location listener is also dropped so no update arrives
     * while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if( currentMode>=2 )
            pauseUpdates();

        if( currentMode>=1 )
            stopUpdates();

        if( locationManager!=null ) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }

    @Override
    public void onPremiumChanged(boolean premium) {
        if( premium ) {
            adPending=false;

            removeAdView();

            removePremiumButton();
        }
        else {
            // Before MobileAds has initialised, the load is only flagged, and the onCreate
            // listener performs it.
            if( adsReady )
                loadAd();
            else
                adPending=true;

            addPremiumButton();
        }

    }

    /**
     * Restarts updates when visible and asks for permissions: notification permission once on API
     * 33+, and location permission once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Two separate checks: a start from mode 0 leaves mode 1, so the second check continues
        // straight into startTimer.
        if( getUserVisibleHint() ) { // Only if visible
            if (currentMode == 0)
                startUpdates();
        }

        if( getUserVisibleHint() ) { // Only if visible
            if (currentMode == 1)
                startTimer();
        }

        boolean hasAllPermissions = true;

        // POST_NOTIFICATIONS is a runtime permission from API 33; the "asked" flag is set even
        // when the permission was already granted, so this runs at most once.
        if( Build.VERSION.SDK_INT >= 33 ) {
            if( !app.prefs.getBoolean("hasAskedNotificationPermission", false)) {
                if( ContextCompat.checkSelfPermission(getActivity(), "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED ) {
                    // Request code 202 is answered in onPermissionGranted, which then asks for
                    // location.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.POST_NOTIFICATIONS"}, 202);
                    hasAllPermissions = false;
                }

                SharedPreferences.Editor editor = app.prefs.edit();
                editor.putBoolean("hasAskedNotificationPermission",true);
                editor.apply();
            }
        }

        // When the notification request is pending, the location request waits for
        // onPermissionGranted with code 202. The channel is created on both paths.
        if( hasAllPermissions && !app.prefs.getBoolean("hasAskedLocationPermission", false) ) {
            NotificationChannels channels = new NotificationChannels(getActivity());
            channels.createChannel(false);

            requestLocationPermission();
        } else {
            NotificationChannels channels = new NotificationChannels(getActivity());
            channels.createChannel(false);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    /**
     * Updates the button when the price arrives after it was created; does nothing when the button
     * is absent or prices are hidden.
     */
    @Override
    public void showPremiumPrice(String price) {
        if( premiumButton!=null && showPrice )
            premiumButton.setText(Html.fromHtml(getString(R.string.get_premium)+"<br/><small>("+price+")</small>"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * After notification permission is granted (code 202), creates the channel and asks for
     * location if that has never been asked.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if( requestCode==202 ) {
            FragmentActivity activity = getActivity();
            if( activity!=null ) {
                NotificationChannels channels = new NotificationChannels(activity);
                channels.createChannel(false);
            }

            if( !app.prefs.getBoolean("hasAskedLocationPermission", false) ) {
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.ACCESS_COARSE_LOCATION");
                requestLocationPermission();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * An intent with a "message" extra alerts the user according to the ringer mode: nothing when
     * silent, a 600 ms vibration in vibrate mode, the default notification sound otherwise.
     */
    @Override
    public void handleIntent(Intent intent) {
        if( intent.hasExtra("message") ) {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            switch (mode) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    // Vibrate the phone.
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(600);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
                    if( r!=null )
                        r.play();
                    break;
            }

            // The text is redrawn from app.minKp, and the globe leaves observation mode and
            // returns to its saved view.
            kpText.setText(formatKp(app.minKp, ""));

            onUpdateHook();

            app.rotationSpeed = defaultRotationSpeed;
            app.observationEnabled = false;

            if( globeView!=null ) {
                globeView.restoreView();
                globeView.setKpLevel(app.forecastIndex);
            }
        }
    }



    @Override
    public void onPageHidden() {

    }


    @Override
    public void onPageShown() {

    }



    /**
     * Only in mode 2: a full teardown and rebuild so that the values read in startUpdates, such as
     * premiumMode and showPrice, are read again.
     */
    public void restartIfRunning() {
        if (currentMode == 2) {
            pauseUpdates();
            stopUpdates();

            startUpdates();
            startTimer();
        }
    }


    /**
     * Acts only when "adon" is set and a banner is shown: it detaches, destroys and forgets the
     * AdView.
     */
    public void removeAdView() {
        if( !app.prefs.getBoolean("adon", false) )
            return;
        if( !adShown ){
            return;
        }
        if( adShown ){
            if( adView!=null ){
                rootLayout.removeView(adView);
                adView.destroy();
                adView = null;
            }
            adShown=false;
        }
    }

    public void removePremiumButton() {
        if( premiumButton!=null && premiumRow!=null ) {
            rootLayout.removeView(premiumRow);
            premiumRow = null;
            premiumButton = null;
            premiumShown = false;
        }
    }

    /**
     * Adds and loads a banner when "adon" is set and more than 48 hours (172800000 ms) have passed
     * since "installedTime".
     */
    public void loadAd() {
        if( !app.prefs.getBoolean("adon", false) )
            return;

        // Ads appear only two days after installation
        long installTime = app.prefs.getLong("installedTime", 0);
        long installTimeNew = System.currentTimeMillis() - installTime;
        // A clock earlier than the install time counts as exactly 48 hours, which fails the strict
        // check below, so no ad appears.
        if( installTimeNew<0 )
            installTimeNew = 172800000L;

        if( !adShown && installTimeNew > 172800000L ) {
            // An existing AdView is reused; a new one is built only when none exists and an
            // activity is attached.
            if (adView == null) {
                FragmentActivity fa = getActivity();
                if (fa != null) {
                    adView = new AdView(fa);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }
                    });

                    adView.setAdSize(AdSize.BANNER);
                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                    adView.setBackgroundColor(colors.argb(255, 0, 0, 0));
                }
            }
            // Fixed 140 px banner with weight 0, below everything added earlier.
            rootLayout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140, 0));

            AdRequest.Builder arb = new AdRequest.Builder();
            AdRequest adr = arb.build();
            // The test-device check only feeds the log line.
            boolean isTest = adr.isTestDevice(getActivity());

            Log.w("AuroraNotifier", "(" + Long.toString(System.currentTimeMillis()) + ") Adview. AdRequest. isTestDevice: " + Boolean.toString(isTest));
            adView.loadAd(adr);
            adShown = true;
        }
    }

    /**
     * Without location permission, shows an explanation and requests it with code 210, unless
     * "hasRejectedNotificationPermission" is set; with permission, turns on "automatic_setup"
     * once. The asked flag is always stored.
     */
    public void requestLocationPermission() {
        if( ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {

            if( !app.prefs.getBoolean("hasRejectedNotificationPermission", false) ) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage(Html.fromHtml(getString(R.string.setupNotifications)));
                builder1.setTitle(getString(R.string.setupNotificationsTitle));
                builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 210);
                    }
                } );
                AlertDialog dialog1 = builder1.create();
                dialog1.show();
            }
        } else if( app.prefs.getBoolean("willCheckIfCanSetAutomatic", true)) {
            SharedPreferences.Editor edit = app.prefs.edit();
            edit.putBoolean("willCheckIfCanSetAutomatic", false);
            edit.putBoolean("automatic_setup", true);
            edit.apply();
        }
        final String REPORT_KEY = "hasAskedLocationPermission";
        SharedPreferences.Editor edit = app.prefs.edit();
        edit.putBoolean(REPORT_KEY,true);
        edit.apply();
    }

    /**
     * Fetches the application object and starts MobileAds initialisation; the listener loads an ad
     * that was requested before initialisation finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AuroraApplication) getActivity().getApplicationContext();

        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                adsReady = true;
                if( adPending ) {
                    loadAd();
                    adPending = false;
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main_menu, menu);

        // Keeps the item so that pauseUpdates can uncheck it later.
        keepScreenMenuItem = menu.findItem(R.id.action_screenon);

        if( keepScreenMenuItem!=null ) {
            if( keepScreenOn )
                keepScreenMenuItem.setChecked(true);
            else
                keepScreenMenuItem.setChecked(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Creates the rows and text views but attaches only the empty root; startUpdates puts them
     * into the layout, so the same views are reused on every start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootLayout = new LinearLayout( getActivity() );
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // Kp row
        kpRow = new LinearLayout( getActivity() );
        kpRow.setOrientation(LinearLayout.HORIZONTAL);
        kpRow.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // Ovation row
        ovationRow = new LinearLayout( getActivity() );
        ovationRow.setOrientation(LinearLayout.HORIZONTAL);
        ovationRow.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // BT row
        btRow = new LinearLayout( getActivity() );
        btRow.setOrientation(LinearLayout.HORIZONTAL);
        btRow.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // Computed before the text views below use them.
        colorRed = colors.argb(255, 255, 0, 0);
        colorGray = colors.argb(255, 127, 127, 127);
        colorGreen = colors.argb(255, 0, 255, 0);

        // Kp text
        kpText = new TextView( getActivity() );
        kpText.setTextSize(22);
        kpText.setText("");
        kpText.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // Ovation text
        ovationSectorText = new TextView( getActivity() );
        ovationSectorText.setTextSize(9);
        ovationSectorText.setTextColor(colorGreen);
        ovationSectorText.setBackgroundColor(colors.argb(255, 0, 0, 0));
        ovationSectorText.setGravity(Gravity.TOP | Gravity.LEFT);

        btText = new TextView( getActivity() );
        btText.setTextSize(9);
        onUpdateHook();
        btText.setTextColor(colorGreen);
        btText.setBackgroundColor(colors.argb(255, 0, 0, 0));
        btText.setGravity(Gravity.TOP | Gravity.LEFT);

        hpLabel = new TextView( getActivity() );
        hpLabel.setTextSize(8);
        hpLabel.setGravity(Gravity.TOP | Gravity.RIGHT);
        // Fixed 1600 px width so the label fills the rest of the row, right-aligned.
        hpLabel.setWidth(1600);
        hpLabel.setBackgroundColor(colors.argb(255, 0, 0, 0));

        ovationText = new TextView( getActivity() );
        ovationText.setTextSize(9);
        ovationText.setText("");
        ovationText.setTextColor(colorRed);
        ovationText.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // Placeholder cloud text until a forecast arrives.
        detailCloudText = getString(R.string.clouds) + ":  -  ";
        keepScreenOn = false;

        return rootLayout;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        resumed=true;
    }



    /**
     * Empty here; it is called after the view is built, after each start and after an alert
     * intent.
     */
    public void onUpdateHook() {

    }

    /**
     * Attaches rows and the globe in display order, shows cached values, loads an ad or premium
     * button, adds the detail row, reads the location, registers the connectivity receiver, and
     * sets mode 1.
     */
    public void startUpdates() {
        String initial = kpText.getText().toString();

        showPrice = app.prefs.getBoolean("showPrice", false);

        // The premium mode needs all three: screenWidth above screenHeight, "prem" set, and
        // "solarSystem" on or missing.
        if( app.screenWidth>app.screenHeight && app.prefs.getBoolean("prem", false) && app.prefs.getBoolean("solarSystem", true) )
            premiumMode=1;
        else
            premiumMode=0;

        // A new globe each start; the null check below covers a failed construction.
        globeView = new AuroraGLView( getActivity(), app.meshData, premiumMode);

        String token = app.token;	// XXX Hmm.. variable never read

        // Observation mode is left on start, and rotation returns to the default speed.
        if( app.observationEnabled ) {
            app.rotationSpeed = defaultRotationSpeed;
            app.observationEnabled = false;
        }

        kpText.setBackgroundColor(colors.argb(255, 0, 0, 0));

        // The order of addView calls gives the vertical order: index row, sector row, solar-wind
        // row, globe, then the optional rows.
        rootLayout.addView(kpRow);
        kpRow.addView(kpText);
        kpRow.addView(ovationText);
        kpRow.addView(hpLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));

        rootLayout.addView(ovationRow);
        rootLayout.addView(btRow);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(10, 0, 0, 0);
        ovationRow.addView(ovationSectorText, lp);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(10, 0, 0, 0);
        btRow.addView(btText, lp2);

        if( globeView==null ) {
            globeView = new AuroraGLView( getActivity(), app.meshData, premiumMode);
        }
        // Height 10 with weight 1: the globe takes whatever space the fixed-height rows leave.
        rootLayout.addView(globeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10, 1));

        globeView.restoreView();
        // Starts the globe at the last stored rounded index until a fresh reply arrives.
        app.forecastIndex = app.prefs.getInt("lastKp", 0);
        globeView.setKpLevel(app.forecastIndex);

        long curTime = System.currentTimeMillis();
        long lastTime = app.prefs.getLong("lastUpdate", 0);
        // Cached values are shown only when the last update is under 30 minutes (1800000 ms) old.
        if( (curTime-lastTime) < 1800000 ) {
            if( app.minKp < -0.9 && app.minKp > -1.1 )
                kpText.setText("Kp: -");
            else
                kpText.setText(formatKp(app.minKp, ""));

            ovationText.setText(getTimeRangeLabel());
        }

        Date dateObj = new Date();
        // With nothing stored, the epoch default makes the data count as old.
        String timestamp = app.prefs.getString("last_display_index_timestamp", "1970-01-01 00:00:00");
        Date dateObj2 = parseUtcDate(timestamp);

        if( dateObj2==null )
            dateObj2 = new Date(0);

        long diff = dateObj.getTime() - dateObj2.getTime();
        // Green only when the last update is under a minute old and the index timestamp under 6
        // hours old; otherwise red.
        if( (curTime-lastTime) < 60000 ) {
            if( diff<21600000 )
                ovationText.setTextColor(colorGreen);
            else
                ovationText.setTextColor(colorRed);
        } else {
            ovationText.setTextColor(colorRed);
        }

        onUpdateHook();

        if( !app.prefs.getBoolean("prem", false) ) {
            if( adsReady )
                loadAd();
            else
                adPending=true;
        }

        // The detail row needs both location permission and the "detailText" setting.
        if( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            if( app.prefs.getBoolean("detailText", false) )
                addDetailRow();

            updateLocation(false, false);
        }


        if( !app.prefs.getBoolean("prem", false) ) {
            addPremiumButton();
        }

        // Register for connectivity broadcasts.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Must be unregistered in stopUpdates; registering twice without that would add a second
        // registration.
        getActivity().registerReceiver(connectivityReceiver, filter);

        app.setInitialized(true);
        currentMode = 1;
    }

    /**
     * Reads the last network fix, stores it, fills detailText with sun times and the current sun
     * altitude, and moves the globe viewer; register adds a one-shot listener and fetchClouds
     * starts a cloud forecast.
     */
    void updateLocation(boolean register, boolean fetchClouds) {
        float latitude=-300;
        float longitude=-300;

        try {
            // Removes the previous registration before the manager is replaced, so at most one
            // listener is active.
            if( locationManager!=null )
                locationManager.removeUpdates(locationListener);

            locationManager =
                    (LocationManager) getActivity().getApplicationContext()
                            .getSystemService(Context.LOCATION_SERVICE);

            // getting network status
            boolean isNetworkEnabled =
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isNetworkEnabled) {
                // Zero minimum time and distance deliver the next fix at once; the listener then
                // removes itself.
                if( register && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0,
                            locationListener);
                // With the network provider disabled or no fix stored, latitude stays -300 and
                // nothing below runs.
                Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if( l!=null ) {
                    try {
                        SharedPreferences.Editor edit = app.prefs.edit();
                        latitude = (float) l.getLatitude();
                        longitude = (float) l.getLongitude();
                        edit.putFloat("lastLatitude", latitude);
                        edit.putFloat("lastLongitude", longitude);
                        edit.apply();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) { }

        // -300 marks no position; any real latitude is above -250.
        if( latitude>-250 ) { // Valid position

            // detailText exists only after addDetailRow has run.
            if( detailText!=null ) {
                // -0.83° is the standard sunrise and sunset altitude; -6, -12 and -18 follow for
                // civil, nautical and astronomical twilight.
                SunTimeCalculator calc = new SunTimeCalculator(latitude, longitude, -0.83);

                // Sunrise / sunset times
                String sunriseSunset;
                if( calc.isNeverRises() )
                    sunriseSunset = getString(R.string.neverRises);
                else if( calc.isNeverSets() )
                    sunriseSunset = getString(R.string.neverSets);
                else
                    sunriseSunset =
                            String.format(getString(R.string.rise)+": %02d:%02d, "+getString(R.string.set)+": %02d:%02d",
                                    calc.getSunriseHour(), calc.getSunriseMinute(),
                                    calc.getSunsetHour(), calc.getSunsetMinute());

                calc = new SunTimeCalculator(latitude, longitude, -6);
                String civilBind;
                if( calc.isNeverRises() )
                    civilBind = String.format(getString(R.string.civilDawn)+": "+getString(R.string.neverRisesTimes), calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());
                else
                if( calc.isNeverSets() )
                    civilBind = String.format(getString(R.string.civilDawn)+": "+getString(R.string.neverSetsTimes), calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());
                else
                    civilBind = String.format(getString(R.string.civilDawn)+": %02d:%02d-%02d:%02d", calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());

                calc = new SunTimeCalculator(latitude, longitude, -12);
                String nauticalBind;
                if( calc.isNeverRises() )
                    nauticalBind = String.format(getString(R.string.nauticalDawn)+": "+getString(R.string.neverRisesTimes), calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());
                else
                if( calc.isNeverSets() )
                    nauticalBind = String.format(getString(R.string.nauticalDawn)+": "+getString(R.string.neverSetsTimes), calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());
                else
                    nauticalBind = String.format(getString(R.string.nauticalDawn)+": %02d:%02d-%02d:%02d", calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());

                calc = new SunTimeCalculator(latitude, longitude, -18);
                String astronomicBind;
                if( calc.isNeverRises() )
                    astronomicBind = String.format(getString(R.string.astronomicDawn)+": "+getString(R.string.neverRisesTimes), calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());
                else
                if( calc.isNeverSets() )
                    astronomicBind = String.format(getString(R.string.astronomicDawn)+": "+getString(R.string.neverSetsTimes), calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());
                else
                    astronomicBind = String.format(getString(R.string.astronomicDawn)+": %02d:%02d-%02d:%02d", calc.getSunriseHour(), calc.getSunriseMinute(), calc.getSunsetHour(), calc.getSunsetMinute());

                double currentAltitude = calc.getCurrentSunAltitude();

                String altString = "";
                // Altitude bands use the same thresholds: for example -8.2° falls in the nautical
                // band.
                if( currentAltitude>-0.83 )
                    altString = String.format(Locale.US, getString(R.string.sunAltitude)+": %4.3f\u00B0 ("+getString(R.string.daytime)+")", currentAltitude);
                else if( currentAltitude>-6 )
                    altString = String.format(Locale.US, getString(R.string.sunAltitude)+": %4.3f\u00B0 ("+getString(R.string.civilDawn2)+")", currentAltitude);
                else if( currentAltitude>-12 )
                    altString = String.format(Locale.US, getString(R.string.sunAltitude)+": %4.3f\u00B0 ("+getString(R.string.nauticalDawn2)+")", currentAltitude);
                else if( currentAltitude>-18 )
                    altString = String.format(Locale.US, getString(R.string.sunAltitude)+": %4.3f\u00B0 ("+getString(R.string.astronomicDawn2)+")", currentAltitude);
                else
                    altString = String.format(Locale.US, getString(R.string.sunAltitude)+": %4.3f\u00B0 ("+getString(R.string.night)+")", currentAltitude);

                final ForecastFetcher forecastFetcher = new ForecastFetcher(app);
                if( fetchClouds ) {
                    // Asynchronous; the result arrives after detailSummary below has been set, so
                    // the callback combines the clouds with the new summary.
                    forecastFetcher.fetchForecastAsync(latitude, longitude, new ForecastFetcher.ForecastCallback() {
                                @Override
                                public void onForecast(boolean success, DataPoint[] samples1, DataPoint[] samples2,
                                                       DataPoint[] samples3, DataPoint[] samples4) {
                                    // A result arriving after getActivity() yields null is dropped.
                                    if (getActivity() == null)
                                        return;

                                    // Only the first sample of the first series is used; a value
                                    // below -0.5 marks missing cover and shows " -  ".
                                    if (samples1 != null && samples1[0] != null) {
                                        double cc = samples1[0].getY();
                                        String cloudCoverStr;
                                        if (cc > -0.5) {

                                            // Rounded to whole percent: 42.6 gives " 43%".
                                            cloudCoverStr = String.format(Locale.US, "%3.0f", cc) + "%";
                                        } else {
                                            cloudCoverStr = " -  ";
                                        }
                                        detailCloudText = getString(R.string.clouds) + ": " + cloudCoverStr;
                                        detailText.setText(detailCloudText + ", " + detailSummary);
                                    }
                                }
                            } );
                }

                detailSummary =
                        String.format(Locale.US, "%s, %s\n"+getString(R.string.latitude)+": %4.5f, "+getString(R.string.longitude)+": %4.5f %s\n%s, %s", altString, sunriseSunset, latitude, longitude, civilBind, nauticalBind, astronomicBind);
                // A new fetch resets the cloud part to the placeholder; without a fetch, the
                // previous cloud value stays.
                if( fetchClouds )
                    detailCloudText = getString(R.string.clouds)+":  -  ";
                detailText.setText( detailCloudText + ", " + detailSummary) ;
            }

            if( globeView!=null ) {
                float viewerLongitude=(float) longitude;

                // The globe gets the raw longitude in -180..180, not the 0..360 form sent to the
                // server.
                globeView.setViewerLocation((float) latitude, viewerLongitude);
            }
        }

    }

    /**
     * Builds a new 102 px row holding detailText each time it is called, and attaches it to the
     * root if there is one.
     */
    public void addDetailRow() {
        detailRow = new LinearLayout( getActivity() );
        detailRow.setOrientation(LinearLayout.HORIZONTAL);

        detailText = new TextView( getActivity() );
        detailText.setTextSize(9);
        detailText.setText("");
        detailText.setTextColor(colorGreen);
        detailText.setBackgroundColor(colors.argb(255, 0, 0, 0));
        detailText.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lp.setMargins(10,0,0,0);
        detailRow.addView(detailText, lp);

        if( rootLayout!=null )
            rootLayout.addView(detailRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 102, 0));
    }

    /**
     * Adds a purchase button below the other rows, at most once per start cycle.
     */
    public void addPremiumButton() {
        // With ads on, the button appears only on the runs where isAdRotationDue returns true;
        // with ads off it appears every run.
        if( premiumShown || (app.prefs.getBoolean("adon", false) && !isAdRotationDue()) )
            return;

        // The button appears only two days after installation
        long installTime = app.prefs.getLong("installedTime", 0);
        long installTimeNew = System.currentTimeMillis() - installTime;
        // A clock earlier than the install time counts as exactly 48 hours, which the check below
        // rejects.
        if( installTimeNew<0 )
            installTimeNew = 172800000L;

        if( installTimeNew <= 172800000L )
            return;

        Activity a = getActivity();
        if( a==null )
            return;

        premiumRow = new LinearLayout(a);
        premiumRow.setOrientation(LinearLayout.HORIZONTAL);

        premiumButton = new Button(a);
        // The price is shown only when the billing manager already has it and showPrice is on;
        // otherwise showPremiumPrice can add it later.
        if( app.billingManager.premiumPrice!=null && showPrice )
            premiumButton.setText(Html.fromHtml(getString(R.string.get_premium)+"<br/><small>("+app.billingManager.premiumPrice+")</small>"));
        else
            premiumButton.setText(getString(R.string.get_premium));
        premiumButton.setGravity(Gravity.CENTER);
        premiumRow.addView(premiumButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0));

        premiumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A purchase error leaves the screen unchanged.
                    app.billingManager.purchase("premium");
                } catch (Exception e) { }
            }
        });

        if (rootLayout != null)
            rootLayout.addView(premiumRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150, 0));
        premiumShown = true;
    }



    /**
     * Needs a running timer (mode 2): stops periodic refreshes, turns keep-screen-on off, and
     * returns to mode 1.
     */
    public void pauseUpdates() {
        getView().setKeepScreenOn(false);
        keepScreenOn = false;

        if( keepScreenMenuItem!=null )
            keepScreenMenuItem.setChecked(false);

        // cancel stops future runs, purge drops cancelled tasks, and nulling turns
        // scheduleDelayedRefresh into a no-op.
        updateTimer.cancel();
        updateTimer.purge();
        updateTimer = null;
        currentMode = 1;
    }



    /**
     * Must follow startUpdates, because unregistering a receiver that is not registered throws.
     * globeView is nulled here, so callbacks check it before use.
     */
    public void stopUpdates() {
        // saveView is called before the globe is dropped; startUpdates calls restoreView on the
        // next one.
        globeView.saveView();
        ovationRow.removeAllViews();
        btRow.removeAllViews();
        kpRow.removeAllViews();
        // The rows are emptied and detached so startUpdates can add the same views again, since a
        // view may have only one parent.
        rootLayout.removeAllViews();
        // Resetting these lets loadAd and addPremiumButton add their views again on the next
        // start.
        adShown = false;
        premiumShown = false;
        globeView = null;

        getActivity().unregisterReceiver(connectivityReceiver);
        app.setInitialized(false);

        currentMode = 0;
    }

    /**
     * Schedules refreshData every 60 s on the UI thread and sets mode 2.
     */
    public void startTimer() {

        long curTime = System.currentTimeMillis();
        long lastTime = app.prefs.getLong("lastUpdate", 0);

        long firstInterval = 1000;

        // After a very recent update the first run waits until 6 s after it: 2 s since the last
        // update gives a 4000 ms delay; a negative age falls back to 1 s.
        if( curTime-lastTime>=0 && curTime-lastTime<5000) {
            firstInterval = 6000-(curTime-lastTime);
        }
        readyForRefresh=false;

        updateTimer = new Timer();
        updateTimerTask = new TimerTask() {
            public void run() {
                Activity a = getActivity();
                if( a!=null ) {
                    // TimerTask runs on the timer thread, so the refresh is posted to the UI
                    // thread and skipped when no activity is attached.
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            refreshData();
                            readyForRefresh = true;
                        }
                    });
                }
            }
        };
        updateTimer.scheduleAtFixedRate(updateTimerTask, firstInterval, 60000);
        currentMode = 2;


        updateSelectedIndexLabel( app.prefs.getInt("selected_index", 0));

        if (keepScreenOn)
            getView().setKeepScreenOn(true);
    }


    /**
     * Replaces the periodic task with one starting msStart later, keeping the 60 s period; skipped
     * when the last update was within msVar of a minute ago, when the regular tick is near anyway.
     */
    public void scheduleDelayedRefresh(int msStart, int msVar) {
        if( updateTimer!=null ) {
            final int timeVar = msVar;
            long curTime = System.currentTimeMillis();
            long lastTime = app.prefs.getLong("lastUpdate", 0);

            // cancel() is called only when the age lies outside the window; if it returns false
            // the old task was already cancelled, and nothing new is scheduled.
            if( ( (curTime-lastTime)<60000-timeVar  || (curTime-lastTime)>timeVar+60000 ) && updateTimerTask.cancel() ) {

                final int timeToStart=msStart;
                updateTimerTask = new TimerTask() {
                    public void run() {
                        Activity a = getActivity();
                        if( a!=null ) {
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    refreshData();
                                    readyForRefresh = true;
                                }
                            });
                        }
                    }
                };
                updateTimer.scheduleAtFixedRate(updateTimerTask, timeToStart, 60000);
            }
        }
    }

    /**
     * Chooses the request path: a stored sector choice, a valid position and a position inside the
     * cached sector go straight to the main JSON; anything else first asks for the nearest sector.
     */
    public void refreshData() {
        kpText.setText(R.string.checking);
        ServiceClient client = new ServiceClient(app);

        int ov = app.prefs.getInt("ovation_sector", -1);

        float lat = app.prefs.getFloat("lastLatitude", -300);
        float longi = app.prefs.getFloat("lastLongitude", -300);

        // Longitude is moved into 0..360 to match the cached sectors: -20 becomes 340.
        if( longi>360 )
            longi -= 360;
        else
        if( longi<0 )
            longi += 360;

        SectorFinder sectorFinder = new SectorFinder(app);
        boolean isInSector = sectorFinder.isInCachedSector(lat, longi);

        if( (ov!=-1 && lat>-250 && longi>-250 && isInSector==true) ) { // may be in sector
            String language=Locale.getDefault().getLanguage();

            String jsonCommand =
                    "Get2:json" +
                            ":Version=" + Integer.toString(app.versionCode) +
                            ":language=" + language +
                            ":Regid=" + app.userId;

            client.requestAsyncInternal(jsonCommand, mainCallback, true);
        } else { // Not in sector, get nearest ovation sector
            Locale loc = Locale.US;

            // Locale.US keeps a dot as decimal separator, and one decimal is sent: 69.6512 becomes
            // "69.7".
            client.jsonRequest = "{\"latitude\" : \""+String.format(loc,"%1.1f",lat)+"\", \"longitude\" : \""+String.format(loc,"%1.1f",longi)+"\"}";
            client.requestAsync("Get2:nearest_sector", nearestSectorCallback);
        }
    } // refreshData


    /**
     * Float.toString gives the text, so 3.0f shows as "Kp: 3.0".
     */
    public String formatKp(float kp, String cloudCoverStr) {
        return "Kp: " + Float.toString(kp);
    } // format kp


    /**
     * With nothing stored the result is "  ()".
     */
    public String getTimeRangeLabel() {
        String mainText = "  (" + formatTimeRange() + ")";
        return mainText;
    } // get time range for main text


    /**
     * Rebuilds the time range from the stored timestamp and index, with the same window lengths as
     * mainCallback; under 6 hours old it returns "HH:mm-HH:mm", older only the start date and
     * time, and "" when no timestamp is stored.
     */
    public String formatTimeRange() {
        // If already has timestamp,
        int index = app.prefs.getInt("selected_index", 0);
        if( app.prefs.contains("last_display_index_timestamp") ) {
            String timestamp = app.prefs.getString("last_display_index_timestamp", "1970-01-01 00:00:00");

            Date dateObj = parseUtcDate(timestamp);
            if( dateObj==null )
                dateObj=new Date(0);
            long curTimeLocal = new Date().getTime();
            long diff = curTimeLocal-dateObj.getTime();

            SimpleDateFormat sdf;
            Date newDate = new Date(dateObj.getTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(newDate);

            index = app.prefs.getInt("last_selected_index", 0);
            if( index==1 )
                cal.add(Calendar.MINUTE, 60);
            else if( index == 2 )
                cal.add(Calendar.MINUTE, 30);
            else
                cal.add(Calendar.HOUR_OF_DAY, 3);
            Date newDate2 = cal.getTime();

            if( diff<6*3600000 ) { // Display only time if younger than 6 hours
                sdf = new SimpleDateFormat("HH:mm");
                return sdf.format(dateObj)+"-"+sdf.format(newDate2);
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                return sdf.format(dateObj);
            }
        }
        return "";
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC; any failure, including null input, returns null, which
     * callers replace with the epoch.
     */
    public Date parseUtcDate(String timeStamp) {
        SimpleDateFormat alertDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        alertDateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );

        Date dateObj = null;
        try {
            dateObj = alertDateFormat.parse(timeStamp);
        } catch (Exception e1) {
        } // Exception

        return dateObj;
    }

    public void updateSelectedIndexLabel(int index) {
        if( index == 1 )
            hpLabel.setText(getString(R.string.kpIndex, "Hp60"));
        else if( index == 2 )
            hpLabel.setText(getString(R.string.kpIndex, "Hp30"));
        else
            hpLabel.setText(getString(R.string.kpIndex, "Kp"));
    }

    /**
     * Stores the percentage in app.maxKp and shows it with the update time and the lead of the
     * prediction, gray when the prediction time has passed or is missing, green otherwise.
     */
    public void showOvationSector(int ovationSector, Date updateTime, Date predictionTime) {
        app.maxKp = ovationSector;

        Date curTime = new Date();
        // 1000000 ms (about 17 minutes) stands when no prediction time exists: positive, so gray
        // text, and under 6 hours, so time only.
        long diff = 1000000;

        int diff3=0;
        if( predictionTime!=null ) {
            diff = curTime.getTime() - predictionTime.getTime();
            if( updateTime!=null ) {
                // Minutes the prediction runs ahead of the update: 12:00 and 12:35 give 35, shown
                // as " +35min".
                int seconds = Math.round((predictionTime.getTime()-updateTime.getTime())/(float)1000/60.0f);
                diff3=seconds;
            }
        }
        if( diff>0 )
            ovationSectorText.setTextColor(colorGray);
        else
            ovationSectorText.setTextColor(0xFF00FF00);

        SimpleDateFormat sdf;
        if( diff<21600000 )
            sdf = new SimpleDateFormat("HH:mm");
        else
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if( updateTime!=null ) {

            String predictionText=diff3>0 ? " +"+Integer.toString(diff3)+"min" : "";
            ovationSectorText.setText( getString(R.string.ovationSector)+": " + Integer.toString(ovationSector)+"% (" + sdf.format(updateTime) + predictionText + ")" );
        }
        else
            ovationSectorText.setText( getString(R.string.ovationSector)+": " + Integer.toString(ovationSector)+"%");

        ovationRow.setVisibility(View.VISIBLE);
    }

    /**
     * Integer division pairs runs: runTime 2, 3, 6 and 7 give true, while 0, 1, 4 and 5 give
     * false.
     */
    public boolean isAdRotationDue() {
        int runTime = app.prefs.getInt("runTime", 0);
        return ((runTime/2) % 2) == 1; // Alternates every two runs
    }
}
