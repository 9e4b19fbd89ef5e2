/*
 * Holds process-wide state that components reach by casting getApplicationContext(), as
 * AppUpdateReceiver does. Nearly all of it is public mutable fields with no synchronization, so
 * callers read and overwrite shared values directly.
 */
package com.dravitro.auroranotifier;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import app.base.BillingManager;
import app.scene.MeshData;

public class AuroraApplication extends Application
{
    public BillingManager billingManager;
    /**
     * May be null until some component loads it; AppUpdateReceiver fills it from the
     * "MainActivity" preferences file when empty.
     */
    public SharedPreferences prefs;
    public String token;
    public String userId;

    /**
     * Starts false; only setInitialized changes it.
     */
    private boolean initialized;

    public float rotationSpeed = 0;
    public int alertLevel = 0;

    public float minLatitude = 0;
    public float maxLatitude = 0;

    public boolean alertEnabled = false;
    public boolean observationEnabled = false;
    public Uri sharedImageUri = null;
    public int screenWidth = 100, screenHeight = 100;

    public int forecastIndex = 0;
    public boolean forecastEnabled = false;

    public float minKp = -1.0f;
    public float maxKp = -1.0f;

    public int versionCode = -1;
    public int retryCount = 0;

    public int currentPage = 0;

    public boolean vibrateEnabled = false;
    public boolean soundEnabled = false;

    public MeshData meshData;

    public boolean getInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean value)
    {
        initialized = value;
    }
}
