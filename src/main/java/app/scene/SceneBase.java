/*
 * Defines the contract a scene renderer fulfils: surface lifecycle callbacks, Kp level input,
 * viewer location and visibility, and a per-frame draw. Two shared helpers turn a Kp level into a
 * display intensity and a radius through fixed lookup tables. setObservationPoints and setMaps do
 * nothing by default, so subclasses override only the ones they use.
 */
package app.scene;

import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class SceneBase
{
  public abstract void onSurfaceCreated(GL10 gl, EGLConfig config);

  public abstract void onSurfaceChanged(GL10 gl);

  public abstract void setKpLevel(float kpLevel);

  /**
   * The Kp level is truncated toward zero, so values in (-1, 10) pick an entry: 3.7 uses case 3 and
   * gives 0.4. Any other level gives 0.
   */
  public float intensityFor(float kpLevel)
  {
    float intensity = 0.0f;
    switch((int)kpLevel)
    {
      case 0:
        intensity = 0.29f;
        break;
      case 1:
        intensity = 0.31f;
        break;
      case 2:
        intensity = 0.36f;
        break;
      case 3:
        intensity = 0.4f;
        break;
      case 4:
        intensity = 0.44f;
        break;
      case 5:
        intensity = 0.47f;
        break;
      case 6:
        intensity = 0.49f;
        break;
      case 7:
        intensity = 0.51f;
        break;
      case 8:
        intensity = 0.54f;
        break;
      case 9:
        intensity = 0.56f;
        break;
    }
    return intensity;
  }

  /**
   * Same truncation: 1 to 3 share 0.13, and 7 to 9 share 0.20. Levels outside (-1, 10) give 0.
   */
  public float radiusFor(float kpLevel)
  {
    float radius = 0.0f;
    switch((int)kpLevel)
    {
      case 0:
        radius = 0.06f;
        break;
      case 1:
      case 2:
      case 3:
        radius = 0.13f;
        break;
      case 4:
        radius = 0.14f;
        break;
      case 5:
        radius = 0.15f;
        break;
      case 6:
        radius = 0.17f;
        break;
      case 7:
      case 8:
      case 9:
        radius = 0.20f;
        break;
    }
    return radius;
  }

  public abstract void setViewerLocation(double latitude, double longitude);

  public abstract void setViewerVisible(boolean visible);

  /**
   * Default does nothing; scenes that show observation points override it.
   */
  public void setObservationPoints(LocationPoint[] points)
  {
  }

  /**
   * The six maps are raw types, so their key and value types are not checked here; the default
   * ignores all of them.
   */
  public void setMaps(Map positionMap, Map colorMap, Map sizeMap, Map positionMapL, Map colorMapL, Map sizeMapL)
  {
  }

  /**
   * Per-frame entry point; the view and projection arrays come from the caller, and each scene
   * decides how spin, tilt and topSpin apply.
   */
  public abstract void draw(int progId, float[] projMatrix, float[] viewMatrix, float spin, float tilt,
    float topSpin);
}
