/*
 * Defines an abstract, camera-facing particle drawn as one textured quad, whose subclasses supply
 * reset() to choose a spawn state. The constructor sets a default colour, size and vectors, calls
 * reset(), then uploads the quad's corners and texture coordinates into GL buffers. Each draw()
 * call resizes the quad if size changed and builds the model-view-projection matrix from the
 * particle's position and two rotations. It then renders a four-vertex strip and afterwards
 * advances the motion state. The particle respawns through reset() once fallSpeed drops below zero
 * or it sinks under the owning system's sinTilt.
 */
package app.scene;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public abstract class ParticleSprite
{
  private FloatBuffer vertexBuffer;
  private FloatBuffer texCoordBuffer;
  private int[] vertexBufferId = new int[1];
  private int[] spareBufferId = new int[1];
  private int[] texCoordBufferId = new int[1];
  private int[] spareBufferId2 = new int[1];
  private int positionLocation;
  private int texCoordLocation;
  private int colorLocation;
  private int mvpLocation;
  /**
   * Bytes per vertex: three floats of four bytes each.
   */
  private final int positionStride = 12;
  /**
   * Bytes per texture coordinate: two floats of four bytes each.
   */
  private final int texCoordStride = 8;
  public float posX;
  public float posY;
  public float posZ;
  public float velX;
  public float velY;
  public float velZ;
  public float bounceX;
  public float bounceY;
  public float limitX;
  public float limitY;
  public float fallSpeed;
  public float fallDecel;
  float size;
  float[] color;
  float[] velocityVector;
  float[] driftVector;
  /**
   * Four corners of a square in the y-z plane at x = 0, ordered for a triangle strip; the
   * half-width 0.1 differs from the default size, so the first draw rebuilds them.
   */
  private float[] vertices = { 0.0f,  0.1f,  0.1f,
                               0.0f, -0.1f,  0.1f,
                               0.0f,  0.1f, -0.1f,
                               0.0f, -0.1f, -0.1f };
  /**
   * One (u, v) pair per corner, in the same order as vertices.
   */
  float[] texCoords = { 0.0f, 0.0f,
                        0.0f, 1.0f,
                        1.0f, 0.0f,
                        1.0f, 1.0f };
  Context context;
  public float spin;
  public float direction;
  Random random;
  ParticleSystem system;

  public ParticleSprite(ParticleSystem newSystem)
  {
    random = new Random();

    color = new float[] { 0.045f, 0.11f, 0.045f, 0.0f };

    velocityVector = new float[] { 0.1f, 0.0f, 0.0f, 0.0f };
    driftVector = new float[] { 0.0f, 0.05f, 0.0f, 0.0f };

    system = newSystem;
    context = system.context;

    size = 0.13f;
    // reset() runs from this base constructor, before any subclass field initializers have run,
    // and before the GL buffers exist.
    this.reset();
    createBuffers();
  }

  private void createBuffers()
  {
    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(vertices);
    vertexBuffer.position(0);
    ByteBuffer cb = ByteBuffer.allocateDirect(texCoords.length * 4);
    cb.order(ByteOrder.nativeOrder());
    texCoordBuffer = cb.asFloatBuffer();
    texCoordBuffer.put(texCoords);
    texCoordBuffer.position(0);
    GLES20.glGenBuffers(1, vertexBufferId, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glGenBuffers(1, texCoordBufferId, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * 4, texCoordBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  public abstract void reset();

  public void draw(int program, float[] projMatrix, float[] viewMatrix, float sinTilt, float spin)
  {
    float[] matrix = new float[16];
    // Rebuild the quad corners when the size has changed
    if (size != vertexBuffer.get(1))
    {
      // Indices 1, 4, 7 and 10 are the y components; corners 0 and 2 get +size. With size 0.13 the
      // y values become 0.13, -0.13, 0.13, -0.13.
      for(int c=1; c<12; c=c+3)
      {
        if ((c == 1) || (c == 7))
          vertexBuffer.put(c, size);
        else
          vertexBuffer.put(c, -size);
      }
      // Indices 2, 5, 8 and 11 are the z components; corners 0 and 1 get +size, giving z values
      // 0.13, 0.13, -0.13, -0.13 for size 0.13.
      for(int c=2; c<12; c=c+3)
      {
        if((c == 2) || (c == 5))
          vertexBuffer.put(c, size);
        else
          vertexBuffer.put(c, -size);
      }
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId[0]);
      // The rebuilt corners are re-uploaded in full to the existing buffer object, replacing its
      // old data.
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    // These calls modify the passed viewMatrix array in place, so reusing one array for several
    // sprites would stack their transforms.
    Matrix.translateM(viewMatrix, 0, posX, posY, posZ);
    // Rotates about z by 90 - sinTilt degrees; the spin parameter below, not the spin field, sets
    // the rotation about y.
    Matrix.rotateM(viewMatrix, 0, -(sinTilt) + 90, 0, 0, 1);
    Matrix.rotateM(viewMatrix, 0, spin, 0, 1, 0);
    Matrix.multiplyMM(matrix, 0, projMatrix, 0, viewMatrix, 0);
    GLES20.glUseProgram(program);
    positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
    texCoordLocation = GLES20.glGetAttribLocation(program, "texCoordIn");
    GLES20.glEnableVertexAttribArray(positionLocation);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId[0]);
    GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, positionStride, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glEnableVertexAttribArray(texCoordLocation);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId[0]);
    GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, texCoordStride, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    colorLocation = GLES20.glGetUniformLocation(program, "vColor");
    GLES20.glUniform4fv(colorLocation, 1, color, 0);
    mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    GLES20.glUniformMatrix4fv(mvpLocation, 1, false, matrix, 0);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(positionLocation);
    GLES20.glDisableVertexAttribArray(texCoordLocation);
    // Motion is applied after drawing, so the frame just drawn shows the previous position.
    posX += velX;
    posY += velY;
    posZ += velZ;
    fallSpeed -= fallDecel;
    // When bounceX or bounceY is beyond its limit, the position is pulled back by 0.001 per frame
    // toward zero on that axis; the bounce values themselves are not changed here.
    if (bounceX > limitX)
    {
      posX -= 0.001f;
    }
    if (bounceY > limitY)
    {
      posY -= 0.001f;
    }
    if (bounceX < -limitX)
    {
      posX += 0.001f;
    }
    if (bounceY < -limitY)
    {
      posY += 0.001f;
    }
    // Respawn when fallSpeed, lowered by fallDecel every frame, goes negative, or when the
    // particle sinks 0.04 below the particle system's sinTilt.
    if ((fallSpeed < 0.0f) || (posZ < (system.sinTilt - 0.04)))
    {
      this.reset();
    }
  }

  /**
   * Empty hook; draw() reacts to changes of the size field, not to this call.
   */
  public void onSizeChanged(float size)
  {
  }
}
