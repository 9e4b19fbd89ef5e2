/*
 * Receives Firebase messages and token changes. onMessageReceived decides whether a push needs
 * work (PushNotifier's alert conditions, a late-afternoon time when it is not daylight, or a
 * broadcast key) and then hands the whole data payload to a one-time WorkManager request for
 * MyFCMWorker; otherwise it zeroes the last-result preferences. An automaticSetup payload is
 * applied through SettingsParser when automatic_setup is on, and is recorded with a timestamp in
 * every case. onNewToken stores the token and registers it and the alert settings with the server.
 */
package com.dravitro.auroranotifier;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.base.SettingsParser;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MyFCMMessagingService extends FirebaseMessagingService {

	public String token = null;
	public String currentToken = null;

	AuroraApplication app;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		app = (AuroraApplication) getApplicationContext();
		// The service can run without the activity, so the preferences are opened by name;
		// "MainActivity" matches the file the activity's getPreferences uses.
		if (app.prefs == null)
			app.prefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

		Map<String, String> data = remoteMessage.getData();

		boolean coarseLocationPermission = false;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			coarseLocationPermission = true;
		}

		PushNotifier notifier = new PushNotifier(this);
		boolean shouldPerformWork = notifier.checkAlertConditions(coarseLocationPermission);

		// Between 16:00 and 18:59, the work is also done whenever it is not daylight.
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		if(hour > 15 && hour < 19 && !notifier.isDaylight())
			shouldPerformWork = true;

		boolean willUpdateSettings =  app.prefs.getBoolean("automatic_setup", false);

		String automaticSetup = null;

		if(data.containsKey("automaticSetup")){

			automaticSetup = (String) data.get("automaticSetup").toString();
		}

		if(data.containsKey("broadcast_message_nb"))
			shouldPerformWork = true;

		if(data.containsKey("broadcast_message_en"))
			shouldPerformWork = true;

		// Settings change only when the user enabled automatic setup and the payload carries a
		// setup string.
		if(willUpdateSettings && automaticSetup != null){

			SettingsParser parser = new SettingsParser(app);
			parser.applySettings(automaticSetup, coarseLocationPermission);

		}

		if(automaticSetup != null){
			// The timestamp uses the default time zone, as yyyy-MM-dd HH:mm.
			DateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			SharedPreferences.Editor editor = app.prefs.edit();
			editor.putString("last_automaticSetupString", automaticSetup);
			editor.putString("last_update_automatic", "" + s.format(date));
			editor.apply();

		}

		if(shouldPerformWork){

			Data.Builder builder = new Data.Builder();

			// Every payload entry is copied as a string; building Data throws if the result
			// exceeds WorkManager's size limit.
			for (Map.Entry<String, String> entry : data.entrySet()) {
				builder.putString(entry.getKey(), entry.getValue());
			}

			Data workData = builder.build();

			WorkManager mWorkManager = WorkManager.getInstance(this);

			OneTimeWorkRequest.Builder workRequest = new OneTimeWorkRequest.Builder(MyFCMWorker.class);

			workRequest.setInputData(workData);

			mWorkManager.enqueue(workRequest.build());
		}

		else {
			// Without work, the last stored probability, level and time-window flag are reset.
			SharedPreferences.Editor editor = app.prefs.edit();
			editor.putFloat("lastProbability",0f);
			editor.putFloat("lastKpFloat",0f);
			editor.putBoolean("lastWithinTime",false);
			editor.apply();
		}

	}

	@Override
	public void onNewToken(String newToken) {

		token = newToken;

		app = (AuroraApplication) getApplicationContext();
		if (app.prefs == null)
			app.prefs = getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

		int versionNumber;

		try {

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNumber = pInfo.versionCode;

		} catch (Exception e) {
			// If the package lookup fails, the version stored by the activity is used, or -1 if
			// there is none.
			versionNumber = app.prefs.getInt("versionNumber", -1);
		}

		SharedPreferences.Editor editor = app.prefs.edit();
		editor.putString("regId", newToken);
		editor.apply();

		// app.userId is only filled when empty, so the Settings request below carries newToken
		// only in that case.
		if (app.userId == null)
			app.userId = newToken;

		currentToken = newToken;

		ServiceClient client = new ServiceClient(app);
		client.request("New:Version=" + Integer.toString(versionNumber) + ":Regid=" + newToken);

		try {
			Thread.sleep(300);
		} catch (InterruptedException e){

		}

		// The level is rounded to an integer, e.g. a stored 4.5 is sent as 5; defaults are alert
		// on and level 4.
		client.request("Settings:Alert=" + Boolean.toString(app.prefs.getBoolean("alertActive", true))
				+ ":Level=" + Integer.toString(Math.round(app.prefs.getFloat("kpLevelFloat", 4f)))
				+ ":Regid=" + app.userId);
	}
}
