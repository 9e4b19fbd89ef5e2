/*
 * Holds a fixed array of particles that share one texture, one tilt and one size. The owning scene
 * calls onSurfaceCreated on the GL thread to load the texture and build each particle. draw() then
 * binds that texture once and gives every particle its own copy of the view matrix. setTilt and
 * setSize may be called at any time: a new size reaches existing particles at once and later-built
 * ones through the stored field.
 */
package app.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fixed set of particles sharing one texture. Slots stay null until onSurfaceCreated, and draw()
 * needs them filled.
 */
public class ParticleSystem
{
  Context context;
  boolean wrapAround;
  ParticleResetter[] sprites;
  /**
   * setTilt keeps cosTilt and sinTilt in step; before the first call, sinTilt is still 0.
   */
  public float cosTilt = 0.4f;
  public float sinTilt;
  public float size = 0.13f;
  public boolean enabled = false;
  /**
   * Holds the one GL texture name that loadTexture creates.
   */
  int[] textureIds = new int[1];
  Map positionMap = null;
  Map colorMap = null;
  Map sizeMap = null;

  public ParticleSystem(Context newContext, int numberOfParticles, boolean resetSide)
  {
    context = newContext;
    // numberOfParticles fixes the array length for the life of the system.
    sprites = new ParticleResetter[numberOfParticles];
    wrapAround = resetSide;
  }

  /**
   * Non-negative sine from a cosine: 0.4 gives sqrt(0.84) ≈ 0.917. A |c| above 1 gives NaN.
   */
  private float sinFromCos(float c)
  {
    float f = 1.0f - (c * c);
    f = (float)Math.sqrt(f);
    return f;
  }

  public void draw(int progId, float[] projMatrix, float[] viewMatrix, float spin, float tilt, float zoom)
  {
    // A tilt of -10 or less draws nothing.
    if (tilt > -10.0f)
    {
        // Bound once for the whole batch, so every particle draws with this system's texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        for (int i = 0; i < sprites.length; i++)
        {
            // Each particle changes the matrix it gets, so every one starts from a fresh copy.
            float[] viewMatrixClone = viewMatrix.clone();
            sprites[i].draw(progId, projMatrix, viewMatrixClone, spin, zoom);
        }
    }
  }

  public void loadTexture(Context context)
  {
    InputStream stream = null;
    Bitmap bitmap = null;
    GLES20.glGenTextures(1, textureIds, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    stream = context.getResources().openRawResource(RawResources.particleTexture);
    try
    {
      bitmap = BitmapFactory.decodeStream(stream);
    }
    finally
    {
      try
      {
        // A failure to close is ignored, since the bitmap has already been decoded by then.
        stream.close();
      }
      catch(IOException e)
      {
      }
    }
    // Uploads to the texture bound above. The bitmap is recycled afterwards because GL holds its
    // own copy.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    bitmap.recycle();
  }

  /**
   * The texture is loaded before the particles are built; both need the current GL context.
   */
  public void onSurfaceCreated(GL10 gl, EGLConfig config, Context context)
  {
    this.loadTexture(context);
    for (int c = 0; c < sprites.length; c++)
    {
      // The particles are rebuilt on every surface creation, so those made for an earlier context
      // are replaced.
      sprites[c] = new ParticleResetter(this);
      sprites[c].onSizeChanged(size);
    }
  }

  public void setMaps(Map positionMap, Map colorMap, Map sizeMap)
  {
    this.positionMap = positionMap;
    this.colorMap = colorMap;
    this.sizeMap = sizeMap;
  }

  public void setTilt(float newCos)
  {
    cosTilt = newCos;
    sinTilt = this.sinFromCos(newCos);
  }

  public void setEnabled(boolean e)
  {
    enabled = e;
  }

  public void setSize(float newSize)
  {
    // Stored so that particles created later in onSurfaceCreated get it too.
    size = newSize;
    for(int c=0; c<sprites.length; c++)
    {
      // Null slots are skipped because setSize can run before onSurfaceCreated has built the
      // particles.
      if(sprites[c] != null)
      {
        sprites[c].onSizeChanged(newSize);
      }
    }
  }
}
