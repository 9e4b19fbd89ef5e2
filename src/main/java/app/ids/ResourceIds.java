/*
 * Exposes a single id taken from the app's generated R class.
 */
package app.ids;

import com.dravitro.auroranotifier.R;

/**
 * A resource of the app's own package, whose package name ResourceHelper reads.
 */
public final class ResourceIds {
   public static final int packageResource = R.string.app_name;
}
