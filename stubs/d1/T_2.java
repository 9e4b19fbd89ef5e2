// Stand-in for the obfuscated analytics delegate behind analytics.AnalyticsProxy. No analytics
// service is reached here: it keeps the user, events, properties and screen in memory.
package d1;

import analytics.AnalyticsProxy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the user ID, user properties, conditional properties, events and screen in synchronized
 * memory, without reaching an analytics service. F and o append events, and F merges in the
 * defaults that H sets. e stops adding new user properties at 25, though existing ones can still
 * be replaced. s ignores its last two arguments, m returns 25 whatever origin it gets, and G
 * clears every event whatever name it gets.
 */
public final class T_2 {
    private static final int MAX_USER_PROPERTIES = 25;

    private final String appId;
    private final String origin;
    private final String appName;
    private final String appVersion;
    private final String instanceId = UUID.randomUUID().toString();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final List<Bundle> conditionalProperties = new ArrayList<>();
    private final List<Bundle> events = new ArrayList<>();
    private final Bundle eventParams = new Bundle();
    private String userId;
    private String screen;

    private T_2(Context context, String appId, String origin) {
        this.appId = appId;
        this.origin = origin;
        this.appName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(appName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        this.appVersion = version;
    }

    public static T_2 s(Context context, String appId, String origin, String str3, Bundle bundle) {
        return new T_2(context, appId, origin);
    }

    public AnalyticsProxy p() {
        return new AnalyticsProxy(this);
    }

    public synchronized void E(String id) {
        userId = id;
    }

    public synchronized void F(String origin, String name, Bundle params) {
        Bundle event = new Bundle(eventParams);
        if (params != null) {
            event.putAll(params);
        }
        event.putString("_o", origin);
        event.putString("_n", name);
        events.add(event);
    }

    public synchronized void G(String name) {
        events.clear();
    }

    public long n() {
        return System.currentTimeMillis();
    }

    public String u() {
        return appId;
    }

    public String v() {
        return appName;
    }

    public synchronized List z(String origin, String prefix) {
        List<Bundle> list = new ArrayList<>();
        for (Bundle property : conditionalProperties) {
            String name = property.getString("name", "");
            if (prefix == null || name.startsWith(prefix)) {
                list.add(property);
            }
        }
        return list;
    }

    public String w() {
        return appVersion;
    }

    public String x() {
        return instanceId;
    }

    public String y() {
        return origin;
    }

    public int m(String origin) {
        return MAX_USER_PROPERTIES;
    }

    public synchronized Map A(String origin, String prefix, boolean includeInternal) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            if ((prefix == null || e.getKey().startsWith(prefix)) && (includeInternal || !e.getKey().startsWith("_"))) {
                map.put(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    public synchronized void H(String origin, String name, Bundle params) {
        eventParams.clear();
        if (params != null) {
            eventParams.putAll(params);
        }
    }

    public synchronized Bundle o(Bundle event, boolean wantResult) {
        events.add(new Bundle(event));
        if (!wantResult) {
            return null;
        }
        Bundle result = new Bundle();
        result.putLong("r", events.size());
        return result;
    }

    public synchronized void b(Bundle property) {
        conditionalProperties.add(new Bundle(property));
    }

    public synchronized void c(Bundle property) {
        String name = property.getString("name");
        conditionalProperties.removeIf(p -> name != null && name.equals(p.getString("name")));
    }

    public synchronized void d(Activity activity, String screenName, String screenClass) {
        screen = screenName != null ? screenName : screenClass;
    }

    public synchronized void e(String origin, String name, Object value, boolean fromApp) {
        if (value == null) {
            userProperties.remove(name);
        } else if (userProperties.size() < MAX_USER_PROPERTIES || userProperties.containsKey(name)) {
            userProperties.put(name, value);
        }
    }
}
