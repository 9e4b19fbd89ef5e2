package com.dravitro.auroranotifier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/** What the tests need of the phone: permissions, a position, and time for the servers to answer. */
final class Phone {
    private Phone() {
    }

    /** Location allowed and a network fix there; notifications allowed so no prompt comes first. */
    static void at(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** The replacement server, fresh. */
    static ReplacementServer server() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        server.reset();
        return server;
    }

    /** How many requests starting with prefix reached the replacement server's /service.php. */
    static long requests(ReplacementServer server, String prefix) {
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    /** Runs the main looper, and the clock by 100 ms a turn, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
