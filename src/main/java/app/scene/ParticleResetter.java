/*
 * Re-seeds one particle of its ParticleSystem on each reset. It draws a random direction and turns
 * it into a whole-degree key. If both lookup maps hold that key, the two integers found there set
 * colour, size, speed and height; otherwise the system's default tilt and size are used. Both
 * paths write every motion field.
 */
package app.scene;

public class ParticleResetter extends ParticleSprite {

   public ParticleResetter(final ParticleSystem parent) {

      super(parent);
   }

   @Override
   public void reset() {

      // Random direction in radians, 0 up to 2π, used below to place the particle.
      float randomAngle = random.nextFloat() * (float) Math.PI * 2.0F;
      this.direction = randomAngle;
      int angle = 0;
      // Convert the random angle to whole degrees used as lookup key
      if(this.system.wrapAround) {
         // Shifts by 90 degrees and wraps into 0..360, e.g. a direction of π/2 gives 90 + 90 =
         // 180; values from 359.5 upward round to 360.
         angle = Math.round(((float)(this.direction * 180.0F / Math.PI) + 90.0F) % 360.0F);
      } else {
         // Mirrored variant: direction 0 gives (360 + 270) % 360 = 270, and π/2 gives (360 - 90 +
         // 270) % 360 = 180.
         angle = Math.round((360.0F - (float)(this.direction * 180.0F / Math.PI) + 270.0F) % 360.0F);
      }

      // Both maps need the key. Otherwise the particle takes the particle system's default tilt and
      // size in the else branch.
      if(this.system.positionMap != null && this.system.colorMap != null && this.system.positionMap.containsKey(angle) && this.system.colorMap.containsKey(angle)) {
         // Map values must be Integers or the casts throw; this value acts as an elevation in
         // degrees, negated when wrapAround is false.
         float maxDegrees = this.system.wrapAround?(float)((Integer)this.system.colorMap.get(angle)).intValue():(float)(-((Integer)this.system.colorMap.get(angle)).intValue());
         
         int val = ((Integer) this.system.positionMap.get(angle)).intValue();
         
         // Size grows with the position value: 50 gives 0.003 × 50 + 0.03 = 0.18, and values from
         // 74 upward are capped at 0.25.
         float maxSize = 0.003F * (float) val + 0.03F;
         if (maxSize > 0.25F)
            maxSize = 0.25F;
         
         // The bands are below 5, below 30, above 70, and 30 to 70; only the two lowest keep 0.9,
         // which narrows the speed range.
         float efficiency = 0.9F;
         if (val < 5) {
            color[0] = 0.005F;
            color[1] = 0.02F;
            color[2] = 0.005F;
            color[3] = 0;
         } else if (val < 30) {
            color[0] = 0.025F;
            color[1] = 0.05F;
            color[2] = 0.025F;
            color[3] = 0;
         } else if (val > 70) {
            // About 30% of particles above 70 turn red at a fixed size of 0.12; the rest get the
            // same green as the 30 to 70 band.
            if (random.nextFloat() > 0.7D) {
               color[0] = 0.11F;
               color[1] = 0;
               color[2] = 0;
               color[3] = 0;
               maxSize = 0.12F;
            } else {
               color[0] = 0.045F;
               color[1] = 0.11F;
               color[2] = 0.045F;
               color[3] = 0;
            }

            efficiency = 1;
         } else {
            color[0] = 0.045F;
            color[1] = 0.11F;
            color[2] = 0.045F;
            color[3] = 0;

            efficiency = 1;
         }
         
         // Above 85 degrees the particle shrinks to a near-invisible 0.0001.
         if (maxDegrees > 85.0F) {
            maxSize = 0.0001F;
         }
         
         double radians = maxDegrees / 180.0F * Math.PI;
         // The horizontal radius is the cosine of the elevation times 1.05, with ±0.075 jitter,
         // and the height is its sine plus up to 0.05; for 60 degrees that gives a radius of about
         // 0.525 and a height of about 0.866.
         this.spin = (float)Math.cos(radians) * 1.05F + (random.nextFloat() - 0.5F) * 0.15F;
         this.posZ = (float)Math.sin(radians) * 1 + random.nextFloat() * 0.05F;
         this.size = maxSize;
         this.bounceX = this.spin * (float)Math.cos(this.direction);
         this.posX = this.bounceX;
         this.bounceY = this.spin * (float)Math.sin(this.direction);
         this.posY = this.bounceY;
         this.limitX = 0.2F + (random.nextFloat() - 0.5F) * this.system.cosTilt;
         this.limitY = 0.2F + (random.nextFloat() - 0.5F) * this.system.cosTilt;
         // With efficiency 1 the speed lies in [2, 7); with 0.9 it lies in [2, 6.5).
         this.fallSpeed = 2.0F + random.nextFloat() * 5.0F * efficiency;
         this.fallDecel = 3.0F / 70.0F;
         this.velX = 0;
         this.velY = 0;
         this.velZ = -1.4285714E-5F;
         
      } else {         
         this.color[0] = 0.045F;
         this.color[1] = 0.11F;
         this.color[2] = 0.045F;
         this.color[3] = 0;

         // The default path takes its radius and height directly from the system's precomputed
         // tilt cosine and sine.
         this.spin = this.system.cosTilt + (random.nextFloat() - 0.5F) * 0.15F;
         this.posZ = this.system.sinTilt + random.nextFloat() * 0.05F;
         this.bounceX = this.spin * (float)Math.cos(this.direction);
         this.posX = this.bounceX;
         this.bounceY = this.spin * (float)Math.sin(this.direction);
         this.posY = this.bounceY;
         this.size = this.system.size;
         this.limitX = 0.2F + (random.nextFloat() - 0.5F) * this.system.cosTilt;
         this.limitY = 0.2F + (random.nextFloat() - 0.5F) * this.system.cosTilt;
         this.fallSpeed = 2.0F + random.nextFloat() * 5.0F;
         this.fallDecel = 3.0F / 70.0F;
         this.velX = 0;
         this.velY = 0;
         this.velZ = -1.4285714E-5F;
         
      }
      
   }
}
