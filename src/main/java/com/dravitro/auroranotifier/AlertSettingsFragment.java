/*
 * Settings page for aurora alerts: it copies SharedPreferences values into checkboxes, radio
 * buttons, seek bars and labels, and writes the user's changes back. onCreateView finds the views,
 * sets seek ranges, attaches listeners and then calls loadPreferencesToViews, which runs again
 * from onPageShown and after successful requests. Turning an alert on goes through
 * NotificationAlertController, whose callback decides whether the box ends up checked; turning one
 * off writes false directly and then re-runs updateVisibility. Seek bars hold their in-progress
 * value in pending fields that the label methods prefer over stored values, and the value is
 * stored when a touch ends. Automatic setup disables a listed set of controls, and a hidden tap
 * counter unlocks a panel reporting battery, background and notification state.
 */
package com.dravitro.auroranotifier;

import android.app.ActivityManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.base.NavigableFragment;
import app.base.SettingsParser;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Overrides NavigableFragment callbacks for page visibility, permission results, premium state and
 * intents; the premium and intent callbacks do nothing here.
 */
public class AlertSettingsFragment extends NavigableFragment {
    TextView debugTextView;
    /**
     * The application context cast to AuroraApplication; it holds the shared preferences and the
     * process-wide forecastEnabled and soundEnabled flags read by onStart and onPageShown.
     */
    AuroraApplication application;
    CheckBox localAlertCheckBox;
    CheckBox observationAlertCheckBox;
    CheckBox picturesAlertCheckBox;
    /**
     * Taps counted on debugTextView; the first five taps are counted, and each tap after that
     * unlocks and refreshes the status panel.
     */
    int debugClickCount;
    CheckBox alertActiveCheckBox;
    CheckBox bzbtCheckBox;
    CheckBox forecastNotificationCheckBox;
    RelativeLayout forecastOptionsLayout;
    RelativeLayout alertOptionsLayout;
    RelativeLayout localAlertOptionsLayout;
    RelativeLayout observationOptionsLayout;
    RelativeLayout kpCloudLayout;
    RelativeLayout forecastCloudLayout;
    RelativeLayout bzbtOptionsLayout;
    RelativeLayout probabilityOptionsLayout;
    RelativeLayout observationCloudLayout;
    RadioButton probabilityLowCloudButton;
    RadioButton probabilityHighCloudButton;
    RadioButton kpLowCloudButton;
    RadioButton kpHighCloudButton;
    RadioButton forecastLowCloudButton;
    RadioButton forecastHighCloudButton;
    RadioButton observationLowCloudButton;
    RadioButton observationHighCloudButton;
    RadioButton observationsNearOrSouthButton;
    RadioButton observationsFarButton;
    CheckBox probabilityAndCloudsCheckBox;
    CheckBox kpAndCloudsCheckBox;
    CheckBox forecastAndCloudsCheckBox;
    CheckBox observationsAndCloudsCheckBox;
    SeekBar kpLevelSeek;
    TextView kpLevelText;
    SeekBar probabilitySeek;
    TextView probabilityText;
    SeekBar btMinimumSeek;
    SeekBar bzMinimumSeek;
    SeekBar speedMinimumSeek;
    SeekBar minObservationsSeek;
    SeekBar forecastKpSeek;
    TextView forecastKpText;
    TextView btMinimumText;
    TextView bzMinimumText;
    TextView windSpeedText;
    TextView minObservationsText;
    TextView statusText;
    Button alertFromButton;
    Button alertUntilButton;
    RadioButton automaticSetupButton;
    RadioButton manualSetupButton;
    CheckBox sunBasedCheckBox;
    CheckBox notTotallyOvercastCheckBox;
    /**
     * Stays null until onCreateView builds it, and updateVisibility checks for that.
     */
    ArrayList toggleableViews = null;
    Button testNotificationButton;
    /**
     * The inflated layout, kept so showBatteryStatus can find its text view later; the ScrollView
     * returned by onCreateView wraps it.
     */
    View rootView;
    /**
     * Same object as application.prefs, assigned in onCreateView; both names are used below for
     * reads and writes of the same store.
     */
    public SharedPreferences preferences;
    /**
     * Created in onCreateView with this fragment as its second argument; it checks permissions,
     * runs the enable requests and reports back through BooleanCallback.
     */
    NotificationAlertController alertManager;
    /**
     * A value of -1 means no drag is in progress for the Kp, probability, observation-count and
     * forecast Kp bars. Every real value is at least 0.33, so the checks compare against -0.9, or
     * against -1 for the integer count label.
     */
    float pendingKpLevel = -1;
    float pendingProbability = -1;
    int pendingMinObservations = -1;
    float pendingForecastKp = -1;
    /**
     * The solar-wind sentinels are set to -10000 because Bz values go below zero, down to -20.0,
     * so -1 could be a real value; the checks use > -9999.
     */
    float pendingBtMinimum = -10000;
    float pendingBzMinimum = -10000;
    float pendingSpeedMinimum = -10000;
    /**
     * True between onStart and onStop. Permission callbacks that arrive outside that window leave the views
     * untouched.
     */
    boolean isResumed = false;

    @Override
    public void onPremiumChanged(boolean premium) {
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // alertManager is only set in onCreateView, so calls that arrive before that are dropped.
        if (alertManager != null) {
            alertManager.showResultDialog(requestCode);
        }
    }

    @Override
    public void showPremiumPrice(String price) {
    }

    @Override
    public void onStart() {
        super.onStart();
        isResumed = true;
        // forecastEnabled is set on the application by the hidden tap counter in onCreateView. Once set, the
        // status panel refreshes on every resume for the rest of the process.
        if (application.forecastEnabled) {
            showBatteryStatus();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Hands the granted request code to the controller; before onCreateView has run there is
        // no controller and the result is dropped.
        if (alertManager != null) {
            alertManager.handlePermissionResult(requestCode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void onPageHidden() {
        // Drops the highlight that onPageShown can put on the observation checkbox.
        observationAlertCheckBox.setBackground(null);
    }

    @Override
    public void onPageShown() {
        // Revoked permissions are reconciled before the views load. Without notification
        // permission, every notification-based option and automatic setup are stored as off. apply
        // updates the in-memory preferences at once, so loadPreferencesToViews at the end already
        // reads false.
        if (!alertManager.hasNotificationPermission()) {
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putBoolean("bzbt_notification_active", false);
            editor.putBoolean("alertActive", false);
            editor.putBoolean("localAlertEnabled", false);
            editor.putBoolean("observation_alert", false);
            editor.putBoolean("forecast_notification", false);
            editor.putBoolean("automatic_setup", false);
            editor.apply();
        } else if (!alertManager.hasLocationPermission()) {
            SharedPreferences.Editor editor = application.prefs.edit();
            editor.putBoolean("localAlertEnabled", false);
            editor.putBoolean("observation_alert", false);
            editor.putBoolean("automatic_setup", false);
            editor.putBoolean("sunBased", false);
            editor.apply();
        }
        // soundEnabled works as a one-shot flag. The first page show after it is set highlights
        // the observation checkbox with R.drawable.etherico_27 and clears the flag, so later shows
        // leave the box plain until the flag is set again.
        if (application.soundEnabled) {
            observationAlertCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.etherico_27));
            application.soundEnabled = false;
        }
        if (application.forecastEnabled) {
            showBatteryStatus();
        }
        // Runs last so the views reflect any values turned off above.
        loadPreferencesToViews();
    }

    /**
     * Fills and shows the status panel as HTML-coloured lines. Below API 23 nothing is done, so
     * the panel keeps whatever visibility the layout gives it. Values come from PowerManager,
     * ActivityManager, NotificationManagerCompat and three status strings in preferences, each of
     * which reads none if it was never written. Called by the debug tap handler, and by onStart
     * and onPageShown once forecastEnabled is set.
     */
    public void showBatteryStatus() {
        TextView batteryStatusTextView = rootView.findViewById(R.id.batteryStatusTextView);
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
            boolean isPowerSaveMode = pm.isPowerSaveMode();

            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // Three states: -1 when the API level is below 28 and the restriction can't be
            // queried, 1 when restricted, 0 when not.
            int backgroundRestriction = -1;
            if (Build.VERSION.SDK_INT >= 28) { // Android 9.0 (API 28)
                if(activityManager.isBackgroundRestricted()){
                    backgroundRestriction = 1;
                } else {
                    backgroundRestriction = 0;
                }
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
            boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();
            // Set to 1 only when the channel with id my_channel_02 exists and its importance is
            // not 0, which is the IMPORTANCE_NONE level.
            int areNotificationsUrgent = 0;

            NotificationChannelCompat alertChannel = notificationManager.getNotificationChannelCompat("my_channel_02");
            if(alertChannel != null && alertChannel.getImportance() != 0){
                areNotificationsUrgent = 1;
            }
            String lastCloudCheck = preferences.getString("last_status_checkClouds", "none");
            String lastObservationCheck = preferences.getString("last_status_checkObservation", "none");
            String lastStatusAutomatic = preferences.getString("last_update_automatic", "none");

            String backgroundRestrictionStatus;
            // An unknown restriction (-1) is shown as plain UNKNOWN with no colour.
            if(backgroundRestriction==1) backgroundRestrictionStatus = "<font color=\"red\">NOT OK</font>";
            else {
                if (backgroundRestriction==0) backgroundRestrictionStatus = "<font color=\"green\">OK</font>";
                else backgroundRestrictionStatus = "UNKNOWN";
            }

            String appBatteryStatus;
            // An app exempt from optimisation reads OK. Otherwise Ignored needs power save off and
            // a known, unrestricted state. For example, on API 27 with no exemption,
            // backgroundRestriction is -1 and the line reads NOT OK.
            if(isIgnoringOptimizations) appBatteryStatus = "<font color=\"green\">OK</font>";
            else
            {
                if(!isPowerSaveMode && backgroundRestriction==0) appBatteryStatus = "Ignored";
                else appBatteryStatus = "<font color=\"red\">NOT OK</font>";
            }

            String globalBatteryOptimisation;
            // Power save off gives OK whatever the exemption; power save on with the app exempt
            // gives the yellow Ignored; power save on without an exemption gives NOT OK.
            if(!isPowerSaveMode || isIgnoringOptimizations) {
                if(isPowerSaveMode && isIgnoringOptimizations) globalBatteryOptimisation = "<font color=\"yellow\">Ignored</font>";
                else globalBatteryOptimisation = "<font color=\"green\">OK</font>";
            }
            else globalBatteryOptimisation = "<font color=\"red\">NOT OK</font>";

            String bucket = "<font color=\"green\">" + Integer.toString(-2) + "</font>";

            // Html.fromHtml turns the font tags into coloured spans and br into line breaks; the
            // panel is made visible here, after its text is set.
            batteryStatusTextView.setText(Html.fromHtml("App battery ignore battery opt.: " + appBatteryStatus + "<br/>" +
                    "Background restrictions: " + backgroundRestrictionStatus + "<br/>" +
                    "Standby bucket: " + bucket + "<br/>" +
                    "Global battery optimisation: " + globalBatteryOptimisation + "<br/>" +
                    "Last FCM: " + lastStatusAutomatic + "<br/>" +
                    "Cloud check: " + lastCloudCheck + "<br/>" +
                    "Observation check: " + lastObservationCheck + "<br/>" +
                    "Notifications enabled: " + (areNotificationsEnabled? "<font color=\"green\">OK</font>" : "<font color=\"red\">No</font>") + "<br/>" +
                    "Urgent notifications enabled: " + (areNotificationsUrgent == 0?  "<font color=\"red\">No</font>" : "<font color=\"green\">OK</font>")));
            batteryStatusTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a Kp value to bar progress in thirds with progress = round(3·Kp − 1). For 3.33, 9.99 −
     * 1 = 8.99 rounds to 9; for 0.33 it gives 0. The default Kp of 0.0 yields -1, which the
     * SeekBar clamps to 0, its lowest step.
     */
    public int kpToSeekProgress(float value) {
        int progress = Math.round(value * 3.0f - 1.0f);
        return progress;
    }

    /**
     * Inverse of kpToSeekProgress with two-decimal steps. (progress + 1) / 3 is split into a whole
     * part and a fraction, and a fraction near one third or two thirds is replaced by exactly 0.33
     * or 0.67. Progress 0 gives 0.33, 1 gives 0.67, 2 gives 1.0, and 24, the bar maximum, gives
     * 8.33.
     */
    public float seekProgressToKp(int progress) {
        float isn_percentage = (progress + 1) / 3.0f;
        float res = (int)isn_percentage;
        float residual =isn_percentage-res;
        // The narrow windows around 0.333 and 0.667 absorb float error in the division, such as
        // 0.33333334 for progress 0. Any other fraction, in practice 0, leaves the whole part
        // unchanged.
        if(residual>0.32f && residual <0.34f )
            res += 0.33f;
        else
        if (residual>0.66f && residual <0.68f )
            res += 0.67f;
        return res;
    }

    /**
     * Copies stored preferences into every control. updateVisibility runs first so sections and
     * enabled state are set before the values. The seek listeners are already attached when onCreateView
     * calls this, so each setProgress that moves a bar also runs its onProgressChanged and fills
     * the matching pending field.
     */
    public void loadPreferencesToViews() {
        updateVisibility();
        localAlertCheckBox.setChecked(preferences.getBoolean("localAlertEnabled", false));
        alertActiveCheckBox.setChecked(preferences.getBoolean("alertActive", false));
        observationAlertCheckBox.setChecked(preferences.getBoolean("observation_alert", false));
        picturesAlertCheckBox.setChecked(preferences.getBoolean("pictures_alert", false));
        bzbtCheckBox.setChecked(preferences.getBoolean("bzbt_notification_active", false));
        forecastNotificationCheckBox.setChecked(preferences.getBoolean("forecast_notification", false));
        // Each label is updated before its setProgress call, because a bar that does not move
        // fires no onProgressChanged and would otherwise leave its text unrefreshed.
        updateKpLabel();
        kpLevelSeek.setProgress(kpToSeekProgress(preferences.getFloat("kpLevelFloat", 0.0f)));
        updateProbabilityLabel();
        // A stored threshold of 15 becomes progress 14, and onProgressChanged adds 1 back to give
        // 15; the bar covers 1 to 100.
        probabilitySeek.setProgress(Math.round(preferences.getFloat("localProbabilityThreshold", 15.0f)) - 1);
        probabilityAndCloudsCheckBox.setChecked(preferences.getBoolean("probability_and_clouds", false));
        kpAndCloudsCheckBox.setChecked(preferences.getBoolean("kp_and_clouds", false));
        observationsAndCloudsCheckBox.setChecked(preferences.getBoolean("observations_and_clouds", false));
        forecastAndCloudsCheckBox.setChecked(preferences.getBoolean("forecast_and_clouds", false));
        sunBasedCheckBox.setChecked(preferences.getBoolean("sunBased", false));
        notTotallyOvercastCheckBox.setChecked(preferences.getBoolean("notTotallyOvercast", false));
        // The defaults lie far outside the bar ranges, so setProgress pulls them to the far end of
        // each bar: Bt 20.0, Bz -20.0 and speed 1500. The labels then show those bar values
        // through the pending fields.
        float prefBtMinimum = application.prefs.getFloat("bt_minimum", 10000);
        float prefBzMinimum = application.prefs.getFloat("bz_minimum_negative", -10000);
        float prefSpeedMinimum = application.prefs.getFloat("speed_minimum", 100000);
        // These are the inverses of the listener formulas. Bz -3.5 gives round(35) + 50 = 85, and
        // (−85 + 50) / 10 = -3.5. Bt 7.5 gives 75 − 50 = 25. A speed of 450 gives progress 150.
        bzMinimumSeek.setProgress(Math.round(-10*prefBzMinimum)+50);
        btMinimumSeek.setProgress(Math.round(10*prefBtMinimum)-50);
        speedMinimumSeek.setProgress((int) Math.round(prefSpeedMinimum-300.0));
        // Called after the three setProgress calls so the labels show the pending values that any
        // moved bar has just produced.
        updateThresholdLabels();
        int minObs = preferences.getInt("observation_minimum_number", 1);
        // The bar is zero-based: a minimum of 1 observation is progress 0, and 21 observations is
        // the maximum progress of 20.
        minObservationsSeek.setProgress(minObs - 1);
        updateMinObservationsLabel();
        updateForecastKpLabel();
        forecastKpSeek.setProgress(kpToSeekProgress(preferences.getFloat("kpLevelForecast", 0.0f)));
        // Only the hour is stored, so the buttons always show :00; the defaults are 17 and 2.
        alertFromButton.setText(Integer.toString(preferences.getInt("alertFrom", 17)) + ":00");
        alertUntilButton.setText(" " + Integer.toString(preferences.getInt("alertUntil", 2)) + ":00");
        // Cloud level 0 selects the low button, and any other stored value selects high; the
        // handlers write only 0 or 1.
        if (preferences.getInt("probability_and_clouds_cloud_level", 0) == 0) {
            probabilityLowCloudButton.setChecked(true);
            probabilityHighCloudButton.setChecked(false);
        } else {
            probabilityLowCloudButton.setChecked(false);
            probabilityHighCloudButton.setChecked(true);
        }
        if (preferences.getInt("forecast_and_clouds_cloud_level", 0) == 0) {
            forecastLowCloudButton.setChecked(true);
            forecastHighCloudButton.setChecked(false);
        } else {
            forecastLowCloudButton.setChecked(false);
            forecastHighCloudButton.setChecked(true);
        }
        if (preferences.getInt("kp_and_clouds_cloud_level", 0) == 0) {
            kpLowCloudButton.setChecked(true);
            kpHighCloudButton.setChecked(false);
        } else {
            kpLowCloudButton.setChecked(false);
            kpHighCloudButton.setChecked(true);
        }
        if (preferences.getInt("observations_and_clouds_cloud_level", 0) == 0) {
            observationLowCloudButton.setChecked(true);
            observationHighCloudButton.setChecked(false);
        } else {
            observationLowCloudButton.setChecked(false);
            observationHighCloudButton.setChecked(true);
        }
        // A near-or-south value of true checks that button; false or a missing key checks the far
        // button.
        if (preferences.getBoolean("observations_near_or_south", false)) {
            observationsFarButton.setChecked(false);
            observationsNearOrSouthButton.setChecked(true);
        } else {
            observationsFarButton.setChecked(true);
            observationsNearOrSouthButton.setChecked(false);
        }
        // The radio pair follows automatic_setup; updateVisibility has already set the enabled
        // state from the same key.
        if (preferences.getBoolean("automatic_setup", false)) {
            manualSetupButton.setChecked(false);
            automaticSetupButton.setChecked(true);
        } else {
            manualSetupButton.setChecked(true);
            automaticSetupButton.setChecked(false);
        }
    }

    /**
     * Sets section visibility and enabled state from preferences alone, without touching checked
     * values. The four and-clouds checkboxes, the probability options and the three cloud layouts
     * are hidden on each call. The probability and observation and-clouds handlers can still show
     * their layouts until the next call.
     */
    public void updateVisibility() {
        forecastAndCloudsCheckBox.setVisibility(View.GONE);
        probabilityAndCloudsCheckBox.setVisibility(View.GONE);
        kpAndCloudsCheckBox.setVisibility(View.GONE);
        observationsAndCloudsCheckBox.setVisibility(View.GONE);
        if (preferences.getBoolean("alertActive", false)) {
            alertOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            alertOptionsLayout.setVisibility(View.GONE);
        }
        if (preferences.getBoolean("bzbt_notification_active", false)) {
            bzbtOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            bzbtOptionsLayout.setVisibility(View.GONE);
        }
        if (preferences.getBoolean("localAlertEnabled", false)) {
            localAlertOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            localAlertOptionsLayout.setVisibility(View.GONE);
        }
        probabilityOptionsLayout.setVisibility(View.GONE);
        // The observation options show only when observation_alert and isExtendedLanguage are both
        // true; the checkbox itself is visible in both branches.
        if (!preferences.getBoolean("observation_alert", false) || !preferences.getBoolean("isExtendedLanguage", false)) {
            observationAlertCheckBox.setVisibility(View.VISIBLE);
            observationOptionsLayout.setVisibility(View.GONE);
        } else {
            observationOptionsLayout.setVisibility(View.VISIBLE);
            observationAlertCheckBox.setVisibility(View.VISIBLE);
        }
        observationCloudLayout.setVisibility(View.GONE);
        if (preferences.getBoolean("forecast_notification", false)) {
            forecastOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            forecastOptionsLayout.setVisibility(View.GONE);
        }
        forecastCloudLayout.setVisibility(View.GONE);
        kpCloudLayout.setVisibility(View.GONE);
        // The list is null until onCreateView builds it. Under automatic setup each listed view is
        // disabled. Views left out of the list stay enabled: the observation, pictures and
        // not-totally-overcast checkboxes, the time buttons, the setup radio pair and the test
        // button.
        if(toggleableViews !=null) {
            if (preferences.getBoolean("automatic_setup", false)) {
                for (int j = 0; j < toggleableViews.size(); j++) {
                    View view = (View) toggleableViews.get(j);
                    view.setEnabled(false);
                }
            } else {
                for (int j = 0; j < toggleableViews.size(); j++) {
                    View view = (View) toggleableViews.get(j);
                    view.setEnabled(true);
                }
            }
        }
    }

    /**
     * Shows the dragged value while pendingForecastKp holds one, and the stored Kp otherwise. It
     * formats with two decimals under Locale.US, so the separator is a dot, and 3.33 renders as
     * 3.33 whatever the device locale.
     */
    void updateForecastKpLabel() {
        float forecastKp;
        if (pendingForecastKp > -0.9) {
            forecastKp = pendingForecastKp;
        } else {
            forecastKp = preferences.getFloat("kpLevelForecast", 0.0f);
        }
        String preText = getActivity().getString(R.string.optionsLabel);
        String kpText = getActivity().getString(R.string.kpLabel);
        forecastKpText.setText(preText + " (" + kpText + ": " + String.format(Locale.US, "%3.2f", forecastKp) + ")");
    }

    /**
     * Same scheme as updateForecastKpLabel, for the kpLevelFloat preference and the kpLevelText
     * label.
     */
    void updateKpLabel() {
        float kpLevel;
        if (pendingKpLevel > -0.9) {
            kpLevel = pendingKpLevel;
        } else {
            kpLevel = preferences.getFloat("kpLevelFloat", 0.0f);
        }
        String preText = getActivity().getString(R.string.optionsLabel);
        String kpText = getActivity().getString(R.string.kpLabel);
        kpLevelText.setText(preText + " (" + kpText + ": " + String.format(Locale.US, "%3.2f", kpLevel) + ")");
    }

    /**
     * Shows the dragged or stored probability rounded to a whole percent, for example 15.0 as 15%;
     * this format uses the default locale.
     */
    void updateProbabilityLabel() {
        String preText = getActivity().getString(R.string.optionsLabel);
        float probability;
        if (pendingProbability > -0.9) {
            probability = pendingProbability;
        } else {
            probability = preferences.getFloat("localProbabilityThreshold", 15.0f);
        }
        String probabilityText_ = getString(R.string.probabilityLabel);

        probabilityText.setText(preText + " (" + probabilityText_ + ": " + String.format("%1.0f", probability) + "%)");
    }

    /**
     * The integer count uses -1 as its sentinel, so a pending value of 1 or more wins over the
     * stored observation_minimum_number.
     */
    public void updateMinObservationsLabel() {
        String preText = getActivity().getString(R.string.minObservations);
        int minObs;
        if (pendingMinObservations > -1) {
            minObs = pendingMinObservations;
        } else {
            minObs = preferences.getInt("observation_minimum_number", 1);
        }
        String probabilityText_ = getString(R.string.probabilityLabel);
        minObservationsText.setText(preText + ": " + String.format("%d", minObs));
    }

    /**
     * Each of the three values comes from its pending field when that field is above -9999, and
     * from preferences otherwise. Float.toString prints them as, for example, -3.5 nT or 450.0
     * km/s.
     */
    void updateThresholdLabels() {
        float prefBtMinimum = application.prefs.getFloat("bt_minimum", 10000);
        float prefBzMinimum = application.prefs.getFloat("bz_minimum_negative", -10000);
        float prefSpeedMinimum = application.prefs.getFloat("speed_minimum", 100000);
        float btMinimum = (pendingBtMinimum > -9999) ? pendingBtMinimum : prefBtMinimum;
        float bzMinimum = (pendingBzMinimum > -9999) ? pendingBzMinimum : prefBzMinimum;
        float speedMinimum = (pendingSpeedMinimum > -9999) ? pendingSpeedMinimum : prefSpeedMinimum;
        btMinimumText.setText(getActivity().getString(R.string.btLabelColon) + " (" + getActivity().getString(R.string.minimum) + "): " + Float.toString(btMinimum) + " nT");
        bzMinimumText.setText(getActivity().getString(R.string.bz_colon) + " (" + getActivity().getString(R.string.maximum) + "): " + Float.toString(bzMinimum) + " nT");
        windSpeedText.setText(getActivity().getString(R.string.windSpeedColon) + ": " + Float.toString(speedMinimum) + " km/s");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the page on each view creation: it inflates alert_settings, wires shared objects,
     * finds every control, sets bar ranges, attaches handlers and finally loads stored values.
     * application, preferences and alertManager are assigned first because the listeners and
     * loadPreferencesToViews read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is wrapped in a new ScrollView with an opaque black background, and
        // that ScrollView, not the layout itself, is what the fragment returns.
        ScrollView scrollView = new ScrollView(getActivity());
        View view = inflater.inflate(R.layout.alert_settings, container, false);
        rootView = view;
        scrollView.addView(view);
        new Color();
        scrollView.setBackgroundColor(Color.argb(255, 0, 0, 0));
        application = (AuroraApplication) getActivity().getApplicationContext();
        preferences = application.prefs;
        alertManager = new NotificationAlertController(getActivity(),this, application.prefs);
        // The views added to this list are the ones updateVisibility disables under automatic
        // setup; a view found here without an add stays enabled.
        toggleableViews = new ArrayList();
        debugTextView = view.findViewById(R.id.debugTextView);
        kpLevelSeek = view.findViewById(R.id.kpLevelSeek);
        toggleableViews.add(kpLevelSeek);
        probabilitySeek = view.findViewById(R.id.probabilitySeek);
        toggleableViews.add(probabilitySeek);
        kpLevelText = view.findViewById(R.id.kpLevelText);
        toggleableViews.add(kpLevelText);
        probabilityText = view.findViewById(R.id.probabilityText);
        toggleableViews.add(probabilityText);
        statusText = view.findViewById(R.id.statusText);
        toggleableViews.add(statusText);
        localAlertCheckBox = view.findViewById(R.id.localAlertCheckBox);
        toggleableViews.add(localAlertCheckBox);
        observationAlertCheckBox = view.findViewById(R.id.observationAlertCheckBox);
        picturesAlertCheckBox = view.findViewById(R.id.picturesAlertCheckBox);
        alertActiveCheckBox = view.findViewById(R.id.alertActiveCheckBox);
        toggleableViews.add(alertActiveCheckBox);
        bzbtCheckBox = view.findViewById(R.id.bzbtCheckBox);
        toggleableViews.add(bzbtCheckBox);
        forecastNotificationCheckBox = view.findViewById(R.id.forecastNotificationCheckBox);
        toggleableViews.add(forecastNotificationCheckBox);
        bzMinimumSeek = view.findViewById(R.id.bzMinimumSeek);
        toggleableViews.add(bzMinimumSeek);
        btMinimumSeek = view.findViewById(R.id.btMinimumSeek);
        toggleableViews.add(btMinimumSeek);
        speedMinimumSeek = view.findViewById(R.id.speedMinimumSeek);
        toggleableViews.add(speedMinimumSeek);
        btMinimumText = view.findViewById(R.id.btMinimumText);
        toggleableViews.add(btMinimumText);
        bzMinimumText = view.findViewById(R.id.bzMinimumText);
        toggleableViews.add(bzMinimumText);
        windSpeedText = view.findViewById(R.id.windSpeedText);
        toggleableViews.add(windSpeedText);
        observationOptionsLayout = view.findViewById(R.id.observationOptionsLayout);
        toggleableViews.add(observationOptionsLayout);
        forecastOptionsLayout = view.findViewById(R.id.forecastOptionsLayout);
        toggleableViews.add(forecastOptionsLayout);
        alertOptionsLayout = view.findViewById(R.id.alertOptionsLayout);
        toggleableViews.add(alertOptionsLayout);
        localAlertOptionsLayout = view.findViewById(R.id.localAlertOptionsLayout);
        toggleableViews.add(localAlertOptionsLayout);
        probabilityAndCloudsCheckBox = view.findViewById(R.id.probabilityAndCloudsCheckBox);
        toggleableViews.add(probabilityAndCloudsCheckBox);
        probabilityOptionsLayout = view.findViewById(R.id.probabilityOptionsLayout);
        toggleableViews.add(probabilityOptionsLayout);
        probabilityHighCloudButton = view.findViewById(R.id.probabilityHighCloudButton);
        toggleableViews.add(probabilityHighCloudButton);
        probabilityLowCloudButton = view.findViewById(R.id.probabilityLowCloudButton);
        toggleableViews.add(probabilityLowCloudButton);
        observationCloudLayout = view.findViewById(R.id.observationCloudLayout);
        toggleableViews.add(observationCloudLayout);
        observationHighCloudButton = view.findViewById(R.id.observationHighCloudButton);
        toggleableViews.add(observationHighCloudButton);
        observationLowCloudButton = view.findViewById(R.id.observationLowCloudButton);
        toggleableViews.add(observationLowCloudButton);
        kpCloudLayout = view.findViewById(R.id.kpCloudLayout);
        toggleableViews.add(kpCloudLayout);
        kpHighCloudButton = view.findViewById(R.id.kpHighCloudButton);
        toggleableViews.add(kpHighCloudButton);
        kpLowCloudButton = view.findViewById(R.id.kpLowCloudButton);
        toggleableViews.add(kpLowCloudButton);
        forecastCloudLayout = view.findViewById(R.id.forecastCloudLayout);
        toggleableViews.add(forecastCloudLayout);
        forecastHighCloudButton = view.findViewById(R.id.forecastHighCloudButton);
        toggleableViews.add(forecastHighCloudButton);
        forecastLowCloudButton = view.findViewById(R.id.forecastLowCloudButton);
        toggleableViews.add(forecastLowCloudButton);
        forecastAndCloudsCheckBox = view.findViewById(R.id.forecastAndCloudsCheckBox);
        toggleableViews.add(forecastAndCloudsCheckBox);
        kpAndCloudsCheckBox = view.findViewById(R.id.kpAndCloudsCheckBox);
        toggleableViews.add(kpAndCloudsCheckBox);
        observationsAndCloudsCheckBox = view.findViewById(R.id.observationsAndCloudsCheckBox);
        toggleableViews.add(observationsAndCloudsCheckBox);
        bzbtOptionsLayout = view.findViewById(R.id.bzbtOptionsLayout);
        toggleableViews.add(bzbtOptionsLayout);
        minObservationsSeek = view.findViewById(R.id.minObservationsSeek);
        toggleableViews.add(minObservationsSeek);
        minObservationsText = view.findViewById(R.id.minObservationsText);
        toggleableViews.add(minObservationsText);
        observationsNearOrSouthButton = view.findViewById(R.id.observationsNearOrSouthCloudButton);
        toggleableViews.add(observationsNearOrSouthButton);
        observationsFarButton = view.findViewById(R.id.observationsFarButton);
        toggleableViews.add(observationsFarButton);
        forecastKpSeek = view.findViewById(R.id.forecastKpSeek);
        toggleableViews.add(forecastKpSeek);
        forecastKpText = view.findViewById(R.id.forecastKpText);
        toggleableViews.add(forecastKpText);
        alertFromButton = view.findViewById(R.id.alertFromButton);
        alertUntilButton = view.findViewById(R.id.alertUntilButton);
        automaticSetupButton = view.findViewById(R.id.automaticSetupButton);
        manualSetupButton = view.findViewById(R.id.manualSetupButton);
        sunBasedCheckBox = view.findViewById(R.id.sunBasedCheckBox);
        toggleableViews.add(sunBasedCheckBox);
        notTotallyOvercastCheckBox = view.findViewById(R.id.notTotallyOvercastCheckBox);
        testNotificationButton = view.findViewById(R.id.testNotificationButton);
        // Ranges are set before any listener or setProgress call so stored values are not clamped
        // to the default maximum of 100; for example, a speed of 1000 km/s needs progress 700. The
        // mapped ranges are Bz 5.0 to -20.0, Bt 5.0 to 20.0, speed 300 to 1500, observations 1 to
        // 21, both Kp bars 0.33 to 8.33 and probability 1 to 100.
        bzMinimumSeek.setMax(250);
        btMinimumSeek.setMax(150);
        speedMinimumSeek.setMax(1200);
        minObservationsSeek.setMax(20);
        forecastKpSeek.setMax(24);
        kpLevelSeek.setMax(24);
        probabilitySeek.setMax(99);
        debugClickCount = 0;
        debugTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The first five taps only increment the counter. From the sixth tap on, each tap
                // sets forecastEnabled on the application, which onStart and onPageShown also
                // check, and refreshes the panel.
                if (debugClickCount < 5) {
                    debugClickCount++;
                } else {
                    application.forecastEnabled = true;
                    showBatteryStatus();
                }
            }
        });
        automaticSetupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The radio is put back to manual at once; it turns to automatic only if
                // automatic_setup reads true when loadPreferencesToViews runs in the callback.
                automaticSetupButton.setChecked(false);
                manualSetupButton.setChecked(true);
                alertManager.requestAutomaticSetup(new NotificationAlertController.BooleanCallback() {
                    public void onResult(boolean success) {
                        // Runs whatever the success flag. Any settings string stored from the last
                        // automatic setup is applied through SettingsParser with true as its
                        // second argument, then every view is reloaded, without the isResumed
                        // check the other callbacks use.
                        String lastAutomaticSetupString = application.prefs.getString("last_automaticSetupString", null);
                        if (lastAutomaticSetupString != null) {
                            SettingsParser parser = new SettingsParser(application);
                            parser.applySettings(lastAutomaticSetupString, true);
                        }
                        loadPreferencesToViews();
                    }
                });
            }
        });
        manualSetupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switching to manual needs no request: the flag is cleared, unsubscribeIfNoAlerts
                // runs, and updateVisibility re-enables the toggleable views.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("automatic_setup", false);
                editor.apply();
                alertManager.unsubscribeIfNoAlerts();
                updateVisibility();
            }
        });
        localAlertCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // Checking is a request, not a direct write. The box is unchecked again at once,
                // and only the reload after a successful request, while the page is started, can
                // show it checked by reading localAlertEnabled. Unchecking writes false and takes
                // effect at once.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestLocalAlert(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                loadPreferencesToViews();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("localAlertEnabled", false);
                    editor.apply();
                    alertManager.unsubscribeIfNoAlerts();
                    updateVisibility();
                }
            }
        });
        // Progress 0 to 99 maps to 1 to 100 percent. The value is held in pendingProbability while
        // dragging and written only when the touch ends; resetting the sentinel then returns the
        // label to the stored value.
        probabilitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int min = 1;
                pendingProbability = progress + min;
                updateProbabilityLabel();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingProbability > -0.9) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("localProbabilityThreshold", pendingProbability);
                    editor.apply();
                }
                pendingProbability = -1;
            }
        });
        // The choice is stored, and the probability options are shown or hidden at once;
        // updateVisibility hides that layout again the next time it runs.
        probabilityAndCloudsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean checked = checkBox.isChecked();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("probability_and_clouds", checked);
                editor.apply();
                if (checked) {
                    probabilityOptionsLayout.setVisibility(View.VISIBLE);
                } else {
                    probabilityOptionsLayout.setVisibility(View.GONE);
                }
            }
        });
        // Each radio pair writes 0 for low and 1 for high into its cloud-level key; the
        // observation, Kp and forecast pairs below use the same scheme.
        probabilityLowCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("probability_and_clouds_cloud_level", 0);
                editor.apply();
            }
        });
        probabilityHighCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("probability_and_clouds_cloud_level", 1);
                editor.apply();
            }
        });
        // Same request pattern as the local alert box, through requestObservation.
        observationAlertCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestObservation(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                loadPreferencesToViews();
                            }
                        }
                    });
                    // Clearing the background removes the highlight set by onPageShown.
                    observationAlertCheckBox.setBackground(null);
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("observation_alert", false);
                    editor.apply();
                    alertManager.unsubscribeIfNoAlerts();
                    updateVisibility();
                }
            }
        });
        // Checking follows the request pattern. After a successful request while the page is
        // started, it also sends an enabledPictureAlert request carrying the stored
        // observation_id, or an empty id when none is stored, and ignores the reply. Unchecking
        // calls clearState rather than unsubscribeIfNoAlerts.
        picturesAlertCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.enablePicturesAlert(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                loadPreferencesToViews();
                                ServiceClient serviceClient = new ServiceClient(application);
                                serviceClient.requestAsync("enabledPictureAlert:image_id=" + application.prefs.getString("observation_id", ""),new ServiceClient.ResponseCallback() {
                                    @Override
                                    public void onResult(boolean success, String response) {
                                    }
                                });
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("pictures_alert", false);
                    editor.apply();
                    alertManager.clearState();
                    updateVisibility();
                }
            }
        });
        observationsFarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("observations_near_or_south", false);
                editor.apply();
            }
        });
        // -300 is the default when no latitude has been stored, and the -250 bound excludes it. A
        // stored southern latitude such as -45 relabels the near-or-south button with farSouth,
        // while a northern latitude, or none stored, keeps the layout text.
        float lastLatitude = application.prefs.getFloat("lastLatitude", -300);
        if (lastLatitude > -250 && lastLatitude < 0) {
            observationsNearOrSouthButton.setText(R.string.farSouth);
        }
        observationsNearOrSouthButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("observations_near_or_south", true);
                editor.apply();
            }
        });
        // Progress 0 to 20 maps to 1 to 21 observations, stored as an int when the touch ends.
        minObservationsSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int min = 1;
                pendingMinObservations = progress + min;
                updateMinObservationsLabel();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingMinObservations > -0.9) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("observation_minimum_number", pendingMinObservations);
                    editor.apply();
                }
                pendingMinObservations = -1;
            }
        });
        // Same immediate store-and-show as the probability and-clouds box, applied to the
        // observation cloud layout.
        observationsAndCloudsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean checked = checkBox.isChecked();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("observations_and_clouds", checked);
                editor.apply();
                if (checked) {
                    observationCloudLayout.setVisibility(View.VISIBLE);
                } else {
                    observationCloudLayout.setVisibility(View.GONE);
                }
            }
        });
        observationLowCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("observations_and_clouds_cloud_level", 0);
                editor.apply();
            }
        });
        observationHighCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("observations_and_clouds_cloud_level", 1);
                editor.apply();
            }
        });
        // Unlike the local alert box, success here checks this box directly and only refreshes
        // visibility; the other views keep their current values.
        alertActiveCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestAlertActive(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                checkBox.setChecked(true);
                                updateVisibility();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("alertActive", false);
                    editor.apply();
                    alertManager.unsubscribeIfNoAlerts();
                    updateVisibility();
                }
            }
        });
        // Progress moves in steps of one third of a Kp unit through seekProgressToKp, so releasing
        // at progress 9 stores 3.33 in kpLevelFloat.
        kpLevelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingKpLevel = seekProgressToKp(progress);
                updateKpLabel();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingKpLevel > -0.9) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("kpLevelFloat", pendingKpLevel);
                    editor.apply();
                }
                pendingKpLevel = -1;
            }
        });
        // Checking goes through requestPreference with the code 213 and the key to enable.
        // Unchecking writes false without calling unsubscribeIfNoAlerts.
        kpAndCloudsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestPreference(213, "kp_and_clouds", new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                checkBox.setChecked(true);
                                updateVisibility();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("kp_and_clouds", false);
                    editor.apply();
                    updateVisibility();
                }
            }
        });
        kpLowCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("kp_and_clouds_cloud_level", 0);
                editor.apply();
            }
        });
        kpHighCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("kp_and_clouds_cloud_level", 1);
                editor.apply();
            }
        });
        // Same pattern as the alert active box, through requestBzbtNotification.
        bzbtCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestBzbtNotification(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                checkBox.setChecked(true);
                                updateVisibility();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("bzbt_notification_active", false);
                    editor.apply();
                    alertManager.unsubscribeIfNoAlerts();
                    updateVisibility();
                }
            }
        });
        btMinimumSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            float initialValue = 0;

            // Progress 0 to 150 maps to 5.0 to 20.0 nT in steps of 0.1; progress 25 gives (25 +
            // 50) / 10 = 7.5.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingBtMinimum = (progress + 50) / 10.f;
                updateThresholdLabels();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingBtMinimum > -9999) {
                    SharedPreferences.Editor editor = application.prefs.edit();
                    editor.putFloat("bt_minimum", pendingBtMinimum);
                    editor.apply();
                }
                pendingBtMinimum = -10000;
            }
        });
        bzMinimumSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            float initialValue = 0;

            // The sign is flipped so the bar runs from 5.0 at progress 0 down to -20.0 at 250.
            // Progress 85 gives (−85 + 50) / 10 = -3.5, stored under bz_minimum_negative.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingBzMinimum = (-progress + 50) / 10.f;
                updateThresholdLabels();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingBzMinimum > -9999) {
                    SharedPreferences.Editor editor = application.prefs.edit();
                    editor.putFloat("bz_minimum_negative", pendingBzMinimum);
                    editor.apply();
                }
                pendingBzMinimum = -10000;
            }
        });
        speedMinimumSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            float initialValue = 0;

            // Progress counts km/s above 300, so the range is 300 to 1500, and progress 150 stores
            // 450.0.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingSpeedMinimum = progress + 300;
                updateThresholdLabels();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingSpeedMinimum > -9999) {
                    SharedPreferences.Editor editor = application.prefs.edit();
                    editor.putFloat("speed_minimum", pendingSpeedMinimum);
                    editor.apply();
                }
                pendingSpeedMinimum = -10000;
            }
        });
        // Same pattern as the alert active box, through requestForecastNotification.
        forecastNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestForecastNotification(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                checkBox.setChecked(true);
                                updateVisibility();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("forecast_notification", false);
                    editor.apply();
                    alertManager.unsubscribeIfNoAlerts();
                    updateVisibility();
                }
            }
        });
        // Uses the same thirds mapping as the Kp bar and stores kpLevelForecast when the touch
        // ends.
        forecastKpSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pendingForecastKp = seekProgressToKp(progress);
                updateForecastKpLabel();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pendingForecastKp > -0.9) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putFloat("kpLevelForecast", pendingForecastKp);
                    editor.apply();
                }
                pendingForecastKp = -1;
            }
        });
        // Same as the Kp and-clouds box, with the code 214 and the forecast_and_clouds key.
        forecastAndCloudsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestPreference(214, "forecast_and_clouds", new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                checkBox.setChecked(true);
                                updateVisibility();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("forecast_and_clouds", false);
                    editor.apply();
                    updateVisibility();
                }
            }
        });
        forecastLowCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("forecast_and_clouds_cloud_level", 0);
                editor.apply();
            }
        });
        forecastHighCloudButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("forecast_and_clouds_cloud_level", 1);
                editor.apply();
            }
        });
        alertFromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at 17:00 in 24-hour mode, not at the stored hour. Only
                // hourOfDay is kept, so picking 18:30 stores 18 and the button shows 18:00.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("alertFrom", hourOfDay);
                        editor.apply();
                        if (isResumed) {
                            loadPreferencesToViews();
                        }
                    }
                }, 17, 0, true);
                timePickerDialog.show();
            }
        });
        alertUntilButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the from button, opening at 2:00 and storing alertUntil.
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("alertUntil", hourOfDay);
                        editor.apply();
                        if (isResumed) {
                            loadPreferencesToViews();
                        }
                    }
                }, 2, 0, true);
                timePickerDialog.show();
            }
        });
        // Checking goes through requestSunBased, with a full reload on success; unchecking writes
        // false without calling unsubscribeIfNoAlerts.
        sunBasedCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestSunBased(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                loadPreferencesToViews();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("sunBased", false);
                    editor.apply();
                    updateVisibility();
                }
            }
        });
        // Same as the sun-based box, through requestOvercast.
        notTotallyOvercastCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    alertManager.requestOvercast(new NotificationAlertController.BooleanCallback() {
                        public void onResult(boolean success) {
                            if (success && isResumed) {
                                loadPreferencesToViews();
                            }
                        }
                    });
                } else {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("notTotallyOvercast", false);
                    editor.apply();
                    updateVisibility();
                }
            }
        });
        testNotificationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertManager.sendTestNotification();
            }
        });
        // Runs last, once every field and listener it uses has been assigned; calling it earlier
        // would reach views that are still null.
        loadPreferencesToViews();
        return scrollView;
    }
}
