/*
 * Finds resources by name: one method asks which package owns a known resource id, and the other
 * looks up a string by name in a given package, giving null when it is absent.
 */
package app.resources;

import app.ids.ResourceIds;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResourceHelper {

   // Falls back to the application's own package when the resource cannot be found.
   public static String resolvePackageName(final Context context) {

      try {
         return context.getResources().getResourcePackageName(ResourceIds.packageResource);

      } catch (final Resources.NotFoundException e) {
         return context.getPackageName();
      }
   }

   public static final String getStringByName(final String name, final Resources resources, final String packageName) {
      final int resId = resources.getIdentifier(name, "string", packageName);
      String value = null;
      // getIdentifier gives 0 for an unknown name; a NotFoundException from getString also leaves
      // the value null.
      if (resId != 0) {
         try {
            value = resources.getString(resId);
         } catch (final Resources.NotFoundException e) {
         }
      }
      return value;
   }
}
