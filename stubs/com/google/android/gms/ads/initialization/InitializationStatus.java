// Stand-in for the Mobile Ads SDK's InitializationStatus: initialising always completes here.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
