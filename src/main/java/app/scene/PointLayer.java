/*
 * Draws a set of BallPhysics objects as three-pixel white GL points, all sharing one single-vertex
 * buffer placed at the origin. The constructor only stores the paths and builds the client-side
 * vertex data. onSurfaceCreated must run before draw(), because it creates the GL buffer, fills
 * the points array and links the shader program. setVisibleCount limits how many of the points
 * draw() renders.
 */
package app.scene;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PointLayer
{
  BallPhysics[] points;
  Context context;
  public float[] lowerPath;
  public float[] upperPath;
  public float pointSize = 0.13f;
  public float alpha = 0.4f;
  int visibleCount;
  public boolean enabled = false;
  /**
   * Holds one vertex at the origin; each point reaches its place through the matrix work done in
   * its own draw call.
   */
  public FloatBuffer vertexBuffer;
  float[] origin = { 0.0f, 0.0f, 0.0f };
  private int[] bufferIds = new int[1];
  int programId;
  private final String vertexShaderCode =
    "attribute vec4 vPosition;" +
    "uniform mat4 uMVPMatrix;" +
    "void main() {" +
    "  gl_PointSize = 3.0;" +
    "  gl_Position = uMVPMatrix * vPosition;" +
    "}";
  private final String fragmentShaderCode =
    "precision mediump float;" +
    "uniform vec4 vColor;" +
    "void main() {" +
    "  gl_FragColor = vColor;" +
    "}";
  private final int vertexStride = 12;

  public PointLayer(Context newContext, int count, float[] newLowerPath, float[] newUpperPath)
  {
    context = newContext;
    lowerPath = newLowerPath;
    upperPath = newUpperPath;
    points = new BallPhysics[count];
    visibleCount = 0;
    ByteBuffer bb = ByteBuffer.allocateDirect(origin.length * 4);
    bb.order(ByteOrder.nativeOrder());
    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(origin);
    vertexBuffer.position(0);
  }

  public void draw(float[] projectionM, float[] viewMatrix, float eastAngle, float northAngle)
  {
    float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };
    int c;
    // Clamps again to the array length, in case visibleCount was set directly rather than through
    // setVisibleCount.
    if (visibleCount < points.length)
      c = visibleCount;
    else
      c = points.length;
    GLES20.glUseProgram(programId);
    int colorLocation = GLES20.glGetUniformLocation(programId, "vColor");
    GLES20.glUniform4fv(colorLocation, 1, color, 0);
    int positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
    int mvpLocation = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
    GLES20.glEnableVertexAttribArray(positionLocation);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]); // Identify the vertex buffer
    GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, vertexStride, 0); // Identify positions for the vertex buffer
    // Each point receives a fresh copy of the view matrix, so changes one point makes to its copy
    // do not carry over to the next; the MVP uniform location is passed along for the point to
    // use.
    for (int i = 0; i < c; i++)
    {
      float[] viewMatrixClone = viewMatrix.clone();
      points[i].draw(projectionM, viewMatrixClone, mvpLocation, eastAngle, northAngle);
    }
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0); // Unbind
    GLES20.glDisableVertexAttribArray(positionLocation);
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config, Context context)
  {
    int vertexShader;
    int fragShader;

    GLES20.glGenBuffers(1, bufferIds, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    // Until this loop runs, every array entry is null, so a draw() with a nonzero visible count
    // before surface creation would fail.
    for (int c = 0; c < points.length; c++)
    {
      points[c] = new BallPhysics(lowerPath, upperPath);
    }
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
    fragShader = SceneRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
    programId = GLES20.glCreateProgram();
    GLES20.glAttachShader(programId, vertexShader);
    GLES20.glAttachShader(programId, fragShader);
    GLES20.glLinkProgram(programId);
  }

  public void setVisibleCount(int count)
  {
    // Counts above the array size are clamped; a negative count is stored as given and draw() then
    // loops zero times.
    if (count < points.length)
      visibleCount = count;
    else
      visibleCount = points.length;
  }
}
