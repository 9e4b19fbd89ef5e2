// Stand-in for an obfuscated logger of the Play Billing library: writes a warning to the log.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class d1_2 {
    public static void j(String tag, String msg) {
        Log.w(tag, msg);
    }
}
