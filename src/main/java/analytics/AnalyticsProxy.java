/*
 * Wraps one T_2 instance and exposes named analytics operations, each forwarding its arguments
 * unchanged to a single delegate method and returning that method's result as is. The proxy keeps
 * no state beyond the final delegate reference, so ordering, threading and validation rest
 * entirely on the delegate.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import d1.T_2;

import java.util.List;
import java.util.Map;

public class AnalyticsProxy {
    private final T_2 delegate;

    public AnalyticsProxy(T_2 delegate) {
        this.delegate = delegate;
    }

    public static AnalyticsProxy create(Context context, String str, String str2, String str3, Bundle bundle) {
        // The static factory does not use the public constructor: it calls T_2.s with all five
        // arguments and returns whatever p yields on that result.
        return T_2.s(context, str, str2, str3, bundle).p();
    }

    public void setUserId(String id) {
        this.delegate.E(id);
    }
    public void logEvent(String origin, String name, Bundle params) {
        this.delegate.F(origin, name, params);
    }
    public void endSession(String str) {
        this.delegate.G(str);
    }
    public long getTimestamp() {
        return this.delegate.n();
    }
    public String getAppId() {
        return this.delegate.u();
    }
    public String getAppName() {
        return this.delegate.v();
    }
    public List getUserProperties(String origin, String prefix) {
        return this.delegate.z(origin, prefix);
    }
    public String getAppVersion() {
        return this.delegate.w();
    }
    public String getAppInstanceId() {
        return this.delegate.x();
    }
    public String getOrigin() {
        return this.delegate.y();
    }
    public int getMaxUserProperties(String origin) {
        return this.delegate.m(origin);
    }
    public Map getUserPropertiesMap(String origin, String prefix, boolean includeInternal) {
        return this.delegate.A(origin, prefix, includeInternal);
    }
    public void setEventParams(String origin, String name, Bundle params) {
        this.delegate.H(origin, name, params);
    }
    public void recordEvent(Bundle bundle) {
        // recordEvent and recordEventForResult reach the same delegate call o and differ only in
        // the flag: false here with the returned Bundle dropped, true in the next method with it
        // handed back.
        this.delegate.o(bundle, false);
    }
    public Bundle recordEventForResult(Bundle bundle) {
        return this.delegate.o(bundle, true);
    }
    public void setConditionalUserProperty(Bundle bundle) {
        this.delegate.b(bundle);
    }
    public void clearConditionalUserProperty(Bundle bundle) {
        this.delegate.c(bundle);
    }
    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        this.delegate.d(activity, screenName, screenClass);
    }
    public void setUserProperty(String origin, String name, Object value) {
        // The trailing argument is fixed to true, so callers of this proxy cannot pass the other
        // value.
        this.delegate.e(origin, name, value, true);
    }

}
