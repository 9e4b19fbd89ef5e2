/*
 * Pairs an Android Location with a float array; getValues returns the stored array itself, and the
 * other getters read the location's coordinates.
 */
package app.scene;

import android.location.Location;

public class LocationPoint {

   Location location;
   float[] values;
   public LocationPoint (Location location, float[] values) {
      this.location = location;
      this.values = values;
   }
   public float[] getValues() {
      return this.values;
   }
   public double getLatitude() {
      return location.getLatitude();
   }
   public double getLongitude() {
      return location.getLongitude();
   }

}
