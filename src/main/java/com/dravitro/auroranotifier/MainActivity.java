/*
 * Hosts a tabbed ViewPager of NavigableFragment pages and does the app's startup work. onCreate
 * wires the pager and a custom action bar, detects the Plus extension through its content
 * provider, writes default preferences in one editor batch, moves old keys, fetches the Firebase
 * messaging token and attaches the BillingManager. Pages are found by the pager tag
 * "android:switcher:<container id>:<position>", and currentTab picks which one receives permission
 * results, new intents and premium changes. The "prem" preference drives both the tab count and
 * the title, and state shared with other components lives on the AuroraApplication object.
 */
package com.dravitro.auroranotifier;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import app.base.BillingManager;
import app.base.MainPagerAdapter;
import app.base.NavigableFragment;
import app.scene.MeshData;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

	TabLayout tabLayout;
	ViewPager viewPager;
	/**
	 * Page count last given to the pager adapter; updateTabs compares against it so the adapter is
	 * only refreshed when the count really changes.
	 */
	int tabCount;
	
	public ActionBar actionBar; 
	MainPagerAdapter pagerAdapter;
	public boolean portrait;
	/**
	 * Position of the visible page, kept in step by onPageSelected and selectTab;
	 * getCurrentFragment builds its tag from it.
	 */
	public int currentTab;
	Intent intent;
	AuroraApplication app;
	/**
	 * An image share intent seen in onCreate, held until onResume shows it; while set, onStart
	 * does not jump to page 0 for a "newMessage" launch.
	 */
	Intent pendingIntent = null;
	/**
	 * True between onStart and onStop; onNewIntent only moves to page 0 while it is set.
	 */
	boolean started = false;
	boolean destroyed = false;
	/**
	 * setPremiumStatus clears this on the calling thread.
	 */
	public boolean needsRefresh = false;
	
	/**
	 * Version code stored by the previous run, set only when it differs from the installed one.
	 */
	int lastVersion;
	
	String regId;
	public TextView titleView;

	/**
	 * The title is the app name, plus " Premium" when "prem" is set and a trailing "+" when the
	 * Plus extension was detected, so both set gives " <app name> Premium+". Needs titleView and
	 * app.prefs, so it only works once onCreate has built the action bar.
	 */
	public void updateTitleText(){
		String premString = "";
		
		if(app.prefs.getBoolean("hasPlusExtension", false)){
			premString = "+";
		}

		if(!app.prefs.getBoolean("prem", false))
			titleView.setText(" " + getString(R.string.app_name) + premString);
		else
			titleView.setText(" " + getString(R.string.app_name) + " Premium" + premString);

	}
	
	public void showDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		// The message is parsed as HTML, so markup in it is rendered rather than shown literally;
		// the OK button has no listener and just dismisses.
		builder.setMessage(Html.fromHtml(message));
		builder.setTitle(title);

		builder.setPositiveButton("OK", null);
		final AlertDialog dialog = builder.create();
		
		dialog.show();
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_drawer);
		tabLayout = findViewById(R.id.tabs);
		
		viewPager = findViewById(R.id.container);
		Locale.getDefault().getLanguage();

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Starts with three pages; the real count is set further down once the premium preference
		// has been read.
		pagerAdapter = new MainPagerAdapter(this, fragmentManager, 3, true);

		currentTab = 0;
		// The listener reads currentTab for the previous page before overwriting it, so the old
		// page gets onPageHidden and the new one onPageShown; either may be null if the pager has
		// not created it yet.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(final int arg0) {

			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1,
									   final int arg2) {

			}

			@Override
			public void onPageSelected(final int position) {

				NavigableFragment previousFragment = (NavigableFragment) getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":" + Integer.toString(currentTab));
				
				NavigableFragment currentFragment = (NavigableFragment) getSupportFragmentManager()
						.findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":" + Integer.toString(position));

				currentTab = position;

				if(previousFragment != null)
					previousFragment.onPageHidden();
				
				if(currentFragment != null)
					currentFragment.onPageShown();
				
			}

		});

		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		app = (AuroraApplication) getApplicationContext();
		actionBar = getSupportActionBar();
		
		Bitmap bitmap_orig = BitmapFactory.decodeResource(getResources(), R.drawable.icon_new);
		// The logo is scaled to a fixed 65 by 65 pixels without filtering.
		Bitmap bitmap = Bitmap.createScaledBitmap(bitmap_orig, 65, 65, false);
		BitmapDrawable logoDrawable = new BitmapDrawable(getResources(), bitmap);

		// Must come before any preference read below. getPreferences(0) opens the activity's
		// private file, which Android names after the activity's local class name, so this is the
		// same "MainActivity" file the messaging service opens by name.
		app.prefs = getPreferences(0);
		app.meshData = new MeshData();

		try {
			// The installed version code, or -1 if the lookup fails.
			app.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e2){
			app.versionCode = -1;
		}

		boolean versionChange = false;
		
		// A first install has no stored version (-1) and does not count as a change. Example:
		// stored 20, installed 22 gives lastVersion 20 and versionChange true.
		if(app.prefs.getInt("versionNumber", -1) != -1
				&& app.prefs.getInt("versionNumber", -1) != app.versionCode){

			lastVersion = app.prefs.getInt("versionNumber", -1);
			versionChange = true;
		}

		// The Plus extension is detected through its content provider.
		boolean hasPlus = false;
		String URL = "content://com.dravitro.auroranotifierplus.AuroraNotifierPlusProvider/getVersion";
		Uri alertImages = Uri.parse(URL);

		// acquireContentProviderClient returns null when no provider answers that authority; the
		// client is released at once because only its existence matters.
		ContentProviderClient contentProvider = getContentResolver().acquireContentProviderClient(alertImages);

		if (contentProvider != null) {
			contentProvider.release();
			hasPlus = true;
		}

		// Written only when the detected state differs, so the flag follows installs and removals
		// of the extension.
		if(app.prefs.getBoolean("hasPlusExtension", false) != hasPlus){
			SharedPreferences.Editor editor = app.prefs.edit(); 
			editor.putBoolean("hasPlusExtension", hasPlus);
			editor.apply();
		}

		LinearLayout action_bar_layout = new LinearLayout(this);
		action_bar_layout.setOrientation(LinearLayout.HORIZONTAL);
		
		titleView = new TextView(getApplicationContext());
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView imageView = new ImageView(getApplicationContext());
		imageView.setImageDrawable(logoDrawable);
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleView.setLayoutParams(params);
		imageView.setLayoutParams(imageViewParams);
		
		titleView.setText("blabla");
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		// With only DISPLAY_SHOW_CUSTOM set, the action bar hides its own title and icon and shows
		// the custom layout built here.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		action_bar_layout.addView(imageView);
		action_bar_layout.addView(titleView);

		
		actionBar.setCustomView(action_bar_layout);
		
		updateTitleText();
		
		// The token callback is an anonymous class and can only capture an effectively final
		// local, which versionChange is not.
		final boolean versionChangeCopy = versionChange; 
		


		// All defaults go into one editor applied at the end; the contains() checks read the
		// preferences as stored before this batch, and a later put of the same key wins over an
		// earlier one.
		SharedPreferences.Editor editor = app.prefs.edit();
		editor.putInt("versionNumber", app.versionCode);
		// Reset to false in the catch below if messaging setup is not supported.
		editor.putBoolean("hasgcm", true);
		

		if(!app.prefs.contains("kpLevelFloat"))
			editor.putFloat("kpLevelFloat", 5f);
		
		if(!app.prefs.contains("kpLevel"))
			editor.putInt("kpLevel", 5);

		if(!app.prefs.contains("newChanges"))
			editor.putBoolean("newChanges", false);

		if(!app.prefs.contains("nightEarth"))
			editor.putBoolean("nightEarth", true);

		if(!app.prefs.contains("alertActive"))
			editor.putBoolean("alertActive", true);

		if(!app.prefs.contains("notificationSound"))
			editor.putBoolean("notificationSound", false);

		if(!app.prefs.contains("sunBased"))
			editor.putBoolean("sunBased", true);

		if(!app.prefs.contains("adon"))
			editor.putBoolean("adon", false);

		if(!app.prefs.contains("observation_id"))
			editor.putString("observation_id", UUID.randomUUID().toString());

		// A one-time 50/50 random choice per install, later reported by reportPremiumUpgrade.
		if(!app.prefs.contains("showPrice"))
			editor.putBoolean("showPrice", new Random().nextDouble() < 0.5d);
			
			
		// An absent alertFrom reads as -1 and sets both alertFrom and alertUntil together.
		if(app.prefs.getInt("alertFrom", -1) == -1){
			editor.putInt("alertFrom", 17);
			editor.putInt("alertUntil", 2);
		}

		if(app.prefs.getFloat("lastNotificationLevelFloat", -1f) == -1f)
			editor.putFloat("lastNotificationLevelFloat", 0f);

		if(app.prefs.getInt("lastKp", -1) == -1)
			editor.putInt("lastKp", 0);

		if(!app.prefs.contains("detailText"))
			editor.putBoolean("detailText", true);

		// For an install that stored only the integer level, this put follows the 5f default above
		// and so overrides it: stored kpLevel 3 becomes kpLevelFloat 3.0.
		if(!app.prefs.contains("kpLevelFloat") && app.prefs.contains("kpLevel")){
			editor.putFloat("kpLevelFloat", (float)app.prefs.getInt("kpLevel", 4));
		}

		if(!app.prefs.contains("kpLevelForecast"))
			editor.putFloat("kpLevelForecast", 5f);

		if(!app.prefs.contains("forecast_notification"))
			editor.putBoolean("forecast_notification", true);

		if(!app.prefs.contains("observation_alert"))
			editor.putBoolean("observation_alert", false);

		if(!app.prefs.contains("localAlertEnabled"))
			editor.putBoolean("localAlertEnabled", true);

		if(!app.prefs.contains("obervation_latitude_threshold"))
			editor.putInt("obervation_latitude_threshold", 75);

		if(!app.prefs.contains("selected_index"))
			editor.putInt("selected_index", 0);

		if(!app.prefs.contains("pictures_alert"))
			editor.putBoolean("pictures_alert", true);

		if(!app.prefs.contains("bzbt_notification_active"))
			editor.putBoolean("bzbt_notification_active", false);

		if(!app.prefs.contains("bt_minimum"))
			editor.putFloat("bt_minimum", 12f);
		
		if(!app.prefs.contains("bz_minimum_negative"))
			editor.putFloat("bz_minimum_negative", -5f);
		
		if(!app.prefs.contains("speed_minimum"))
			editor.putFloat("speed_minimum", 350f);
		

		// Move the old single view angle settings to the first view's keys.
		if(app.prefs.getFloat("cubePos", -1) != -1){
			// Runs only while cubePos holds a value other than -1; the old keys are removed in the
			// same batch, so the move happens once.
			editor.putFloat("xAngle0", app.prefs.getFloat("cubePos", 0f));
			editor.putFloat("yAngle0", app.prefs.getFloat("yAngle", 0f));
			editor.putBoolean("zoomedIn0", app.prefs.getBoolean("zoomedIn", false));
			editor.remove("cubePos");
			editor.remove("yAngle");
			editor.remove("zoomedIn");
		}
		
		// A value of 0 means no install time yet, so it is recorded on the first run.
		if(app.prefs.getLong("installedTime", 0)==0)
			editor.putLong("installedTime", System.currentTimeMillis());

		// These checks compare the previous version (lastVersion) and the current one
		// (versionCode); coming after the defaults, their puts win within this batch.
		if(versionChange){

			if(lastVersion == 15)
				editor.putBoolean("sunBased", true);

			if(app.versionCode == 18)
				editor.putLong("installedTime", System.currentTimeMillis());
			
			if(lastVersion == 21)
				editor.putBoolean("adon", true);

		}

		editor.putBoolean("isExtendedLanguage", true);
		// Counts onCreate calls, starting from the stored value, so the first run stores 1.
		editor.putInt("runTime", app.prefs.getInt("runTime", 0) + 1);
		editor.apply();

		Display display = getWindowManager().getDefaultDisplay();
		// Display height in pixels goes into screenHeight and width into screenWidth.
		app.screenHeight = display.getHeight();
		app.screenWidth = display.getWidth();

		if (!app.prefs.getBoolean("prem", false)) {
			tabCount = 3;
		} else {
			tabCount = 4;
		}

		pagerAdapter.setPageCount(tabCount);
		pagerAdapter.notifyDataSetChanged();

		intent = getIntent();
		// A square display counts as landscape.
		if(app.screenWidth < app.screenHeight){
			portrait = true;
		} else {
			portrait = false; 
		}

		try {

			final MainActivity mainActivity = this;

			// The token arrives asynchronously; on failure the callback returns silently. On
			// success it fills regId and app.userId, stores "regId" only while that preference is
			// empty, and after a version change sends an "Update" request with version and token
			// whose response is ignored.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {

					if (!task.isSuccessful()) {
						return;
					}

					// Get new FCM registration token
					final String reg_id = task.getResult();
					mainActivity.regId = reg_id;
					app.userId = reg_id;

					@SuppressWarnings("unused")
					SharedPreferences.Editor editor = app.prefs.edit();

						if(app.prefs.getString("regId", "").equals("")){
							SharedPreferences.Editor editor2 = app.prefs.edit();
							editor2.putString("regId",app.userId);
							editor2.apply();
						}

						if(versionChangeCopy){
							ServiceClient serviceClient = new ServiceClient(app);
							String url = "Update:Version=" + Integer.toString(app.versionCode) + ":Regid=" + app.userId;
							serviceClient.requestAsync(url, new ServiceClient.ResponseCallback() {
								public void onResult(boolean success, String result) {
								}
							});
						}
				}
			});



		} catch (UnsupportedOperationException e){
			// Reached only if messaging setup throws UnsupportedOperationException; the user is
			// warned and "hasgcm" is turned off.
			Toast.makeText(this, "The device does not have Google Cloud Messaging functionality. The app will not work properly", Toast.LENGTH_LONG).show();
			SharedPreferences.Editor editor_ua = app.prefs.edit();
			editor_ua.putBoolean("hasgcm", false);
			editor_ua.apply();
		}

		// onResume restores purchases through this manager once it reports itself connected.
		app.billingManager = new BillingManager();
		app.billingManager.attach(this);

		// apply() above has already updated the in-memory preferences, so on a first install the
		// new defaults are seen here and the topic is subscribed.
		if(app.prefs.getBoolean("alertActive", false)
			|| app.prefs.getBoolean("observation_alert", false)
			|| app.prefs.getBoolean("automatic_setup", false)
			|| app.prefs.getBoolean("bzbt_notification_active", false)
			|| app.prefs.getBoolean("localAlertEnabled", false)
			|| app.prefs.getBoolean("forecast_notification", false))
			FirebaseMessaging.getInstance().subscribeToTopic("auroranotifier-messages2");

		Intent vintent = getIntent();
		
		String action = vintent.getAction();
		String type = vintent.getType();
		// Image shares are only recorded here and shown from onResume through pendingIntent.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
		    if (type.startsWith("image/")) {
		        pendingIntent = vintent;
		    }
		}		
		
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity; repeats from a held key fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onNewIntent(Intent vintent){
		super.onNewIntent(vintent);
		
		intent = vintent;

		String action = vintent.getAction();
		String type = vintent.getType();
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
		        showSharedImage(vintent);
		} else {
			
			NavigableFragment currentFragment = getCurrentFragment();
			
			if(currentFragment != null){
				if (vintent.hasExtra("message")){
					currentFragment.handleIntent(vintent);					
				}
				else {
					if(started && app.observationEnabled){
						viewPager.setCurrentItem(0);
						pagerAdapter.notifyDataSetChanged();
						vintent.removeExtra("newMessage");
					}
				}
			}
			
			if(vintent.getStringExtra("msg_in_app") != null)
				showDialog(vintent.getStringExtra("msg_in_app_title"),vintent.getStringExtra("msg_in_app"));			

			if(vintent.getBooleanExtra("send_acknowledgement", false)){
				// The extra is removed before the request, so delivering the same intent object
				// again does not send a second acknowledgement; the response is ignored.
				vintent.removeExtra("send_acknowledgement");
				ServiceClient client = new ServiceClient(app);
				client.requestAsync("Notified:Regid=" + app.prefs.getString("regId", ""),null);
			}
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0) {
			NavigableFragment currentFragment = getCurrentFragment();

			if(currentFragment != null){
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					currentFragment.onPermissionGranted(requestCode);
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					currentFragment.onPermissionDenied(requestCode);
				}
			}

			if(grantResults[0] == PackageManager.PERMISSION_DENIED && requestCode == 202){
				SharedPreferences.Editor editor_rejected = app.prefs.edit();
				editor_rejected.putBoolean("hasRejectedNotificationPermission", true);
				editor_rejected.putBoolean("bzbt_notification_active", false);
				editor_rejected.putBoolean("alertActive", false);
				editor_rejected.putBoolean("forecast_notification", false);
				editor_rejected.apply();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(getString(R.string.notification_permission_dialog_body));
				builder.setTitle(getString(R.string.notification_permission_dialog_title));
				builder.setPositiveButton("OK", null);
				final AlertDialog dialog = builder.create();

				dialog.show();
			} else if(grantResults[0] == PackageManager.PERMISSION_DENIED && requestCode == 210) {
				SharedPreferences.Editor editor_rejected = app.prefs.edit();
				editor_rejected.putBoolean("hasAskedLocationPermission", true);
				editor_rejected.putBoolean("localAlertEnabled", false);
				editor_rejected.putBoolean("observation_alert", false);
				editor_rejected.apply();
			}
			// The first result for request 210 also decides automatic_setup once:
			// willCheckIfCanSetAutomatic defaults to true and is then stored false, and
			// automatic_setup is set only if that first result was a grant.
			if(requestCode == 210)
				if(app.prefs.getBoolean("willCheckIfCanSetAutomatic", true)){
					SharedPreferences.Editor editor_auto = app.prefs.edit();
					editor_auto.putBoolean("willCheckIfCanSetAutomatic", false);

					if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
						editor_auto.putBoolean("automatic_setup", true);

					editor_auto.apply();
				}

		}
	}

	@Override
	public void onResume(){
		super.onResume();

		if (app.billingManager != null)
			if (app.billingManager.connected)
				app.billingManager.restorePurchases();

		if(app.prefs.getBoolean("send_acknowledgement", false)){
			SharedPreferences.Editor editor_ack = app.prefs.edit();
			editor_ack.remove("send_acknowledgement");
			editor_ack.apply();

			ServiceClient client = new ServiceClient(app);
			client.requestAsync("Notified:Regid=" + app.prefs.getString("regId", ""),null);
		}
		
		if(pendingIntent != null){
			showSharedImage(pendingIntent);
			pendingIntent = null;
		}

	}

	@Override
	public void onStart(){
		super.onStart();

		if(!app.prefs.getBoolean("hasPlusExtension", false)){
			boolean hasPlus = false;
			String URL = "content://com.dravitro.auroranotifierplus.AuroraNotifierPlusProvider/getVersion";
			Uri alertImages = Uri.parse(URL);

			ContentProviderClient contentProvider = getContentResolver().acquireContentProviderClient(alertImages);

			if (contentProvider != null) {
				contentProvider.release();
				hasPlus = true;
			}

			SharedPreferences.Editor editor = app.prefs.edit(); 
			editor.putBoolean("hasPlusExtension", hasPlus);
			editor.apply();
		}

		updateTitleText();

		Intent intent = getIntent();

		if(intent.getBooleanExtra("newMessage", false)
				&& pendingIntent == null){
			intent.removeExtra("newMessage");
			app.alertLevel = 0;
				currentTab = 0;
				viewPager.setCurrentItem(0);
				pagerAdapter.notifyDataSetChanged();
			if(intent.getStringExtra("msg_in_app") != null)
				showDialog(intent.getStringExtra("msg_in_app_title"),intent.getStringExtra("msg_in_app"));
			
		}
		started = true;
	}

	@Override
	public void onStop(){
		super.onStop();
		started = false;
		// Saves the visible page into app.alertLevel, which selectTab and onStart also write.
		app.alertLevel = currentTab;
	}

	/**
	 * Target counts: premium 4 pages with the extended setting or 3 without; free 3 with it or 2
	 * without. Example: a free user with the extended setting at 3 pages becomes premium, so the
	 * count goes to 4 and the adapter is notified. vibrateEnabled is only set on the premium path
	 * and the title is always refreshed.
	 */
	public void updateTabs(boolean prem){
		
		// notifyDataSetChanged is called only when the target page count differs from tabCount.
		boolean isExtended = app.prefs.getBoolean("isExtendedLanguage", false);

		if (prem) {
			int targetTabCount = isExtended ? 4 : 3;
			if(tabCount != targetTabCount){

				if(isExtended){
					pagerAdapter.setPageCount(4);
					tabCount = 4;
				} else {
					pagerAdapter.setPageCount(3);
					tabCount = 3;
				}
				
				pagerAdapter.notifyDataSetChanged();
				
			}

			app.vibrateEnabled = true;
		} else {
			
			
			int targetTabCount = isExtended ? 3 : 2;
			if (tabCount != targetTabCount) {
				if (isExtended) {
					pagerAdapter.setPageCount(3);
					tabCount = 3;
				} else {
					pagerAdapter.setPageCount(2);
					tabCount = 2;
				}

				pagerAdapter.notifyDataSetChanged();

			}
		}
		updateTitleText();
	}


	/**
	 * Runs on the UI thread so callers on any thread can use it. It stores "prem", tells the
	 * visible page, updates the tabs and reports the upgrade each time it is called, without
	 * checking the previous state.
	 */
	public void onPremiumPurchased() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						
						SharedPreferences.Editor editor = app.prefs
								.edit();
						editor.putBoolean("prem", true);

						editor.apply();
						
						NavigableFragment frag = getCurrentFragment();
							if(frag != null)
								frag.onPremiumChanged(true);
							
						updateTabs(true);

						reportPremiumUpgrade();
					}
				});

	}
	
	/**
	 * Uses the tag format FragmentPagerAdapter gives its pages; returns null when the page at
	 * currentTab has not been created.
	 */
	public NavigableFragment getCurrentFragment(){
		return (NavigableFragment) getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + Integer.toString(R.id.container) + ":" + Integer.toString(currentTab));
	}
	
	public void selectDefaultTab(){
		boolean isExtended = app.prefs.getBoolean("isExtendedLanguage", false);
		app.prefs.getBoolean("prem", false);

		// Index 2 with the extended setting, otherwise index 1.
		if (isExtended)
			selectTab(2);
		else
			selectTab(1);
	}
	
	public void selectTab(final int page){
		// Also records the page in app.alertLevel, like onStop.
		app.alertLevel = page;
		currentTab = page;
		viewPager.setCurrentItem(page);
		pagerAdapter.notifyDataSetChanged();		
    }
	
	/**
	 * Hands the message to the visible page's showPremiumPrice on the UI thread; it is dropped if
	 * no page is found.
	 */
	public void showFragmentMessage(final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				NavigableFragment currentFragment = getCurrentFragment();

				if (currentFragment != null) {
					currentFragment.showPremiumPrice(message);
				}

			}
		});
	}
	
public void showSharedImage(Intent intent){
	viewPager.setCurrentItem(1);
	// The shared stream Uri goes onto the application object for page code to read; it is null if
	// the intent has no EXTRA_STREAM.
	app.sharedImageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
	pagerAdapter.notifyDataSetChanged();
}



	/**
	 * Acts only on a change against the stored "prem" value: false to true updates the tabs, tells
	 * the visible page and reports the upgrade, true to false shrinks the tabs and tells the page.
	 * Setting the same value only rewrites the preference. needsRefresh is cleared on the calling
	 * thread, possibly before the Runnable runs.
	 */
	public void setPremiumStatus(final boolean prem) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				boolean currentPrem = app.prefs.getBoolean("prem", false);
				SharedPreferences.Editor editor = app.prefs.edit();
				editor.putBoolean("prem", prem);
				editor.apply();

				final NavigableFragment currentFragment = getCurrentFragment();

				if (prem && !currentPrem) {
					updateTabs(true);
					if(currentFragment != null)
						currentFragment.onPremiumChanged(true);
					reportPremiumUpgrade();

				} else if (!prem && currentPrem) {
					
					updateTabs(false);
					if(currentFragment != null)
						currentFragment.onPremiumChanged(false);
				}
			}
		});

		needsRefresh = false;

	}
	
/**
 * Shared by reportPremiumUpgrade; the server's answer is ignored.
 */
ServiceClient.ResponseCallback callback = new ServiceClient.ResponseCallback() {
	public void onResult(boolean success, String result) {
	}
};

/**
 * Sends "premium_upgrade:showPrice=<true|false|none>:Regid=<userId>", with "none" when showPrice
 * was never stored. Example: showPrice false and userId "abc" give
 * "premium_upgrade:showPrice=false:Regid=abc"; a null userId becomes the text "null". Any
 * exception is swallowed.
 */
public void reportPremiumUpgrade(){
	try {
	ServiceClient client = new ServiceClient(app);
	if(app.prefs.contains("showPrice")){
	String url = "premium_upgrade:showPrice="
			+ Boolean.toString(app.prefs.getBoolean("showPrice", false))
			+ ":Regid="
			+ app.userId;
	
	client.requestAsyncInternal(url, callback, true);
	} else {
		String url = "premium_upgrade:showPrice=none:Regid="
				+ app.userId;
		client.requestAsyncInternal(url, callback, true);		
	}
	} catch (Exception e){
		
	}
}

}
