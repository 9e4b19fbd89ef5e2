/*
 * Renders the globe scene each frame. draw() builds one view matrix from the camera spin and tilt
 * and draws the textured earth with it. It then draws the observation points and the viewer marker
 * through drawBody, and finally the two aurora ovals through their own rotated copies of that
 * view. onSurfaceCreated must run first on the GL thread: it uploads the earth mesh and texture,
 * builds both particle systems, creates the one-point vertex buffer and links the three point
 * programs that drawBody uses. The setters only store state (oval tilt and size from Kp, viewer
 * location, observation points, particle maps) that the next draw reads.
 */
package app.scene;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Globe with the earth mesh, observation points and the viewer's location drawn as points, and two
 * 130-particle systems for the northern and southern aurora ovals.
 */
public class GlobeScene extends SceneBase
{
  ParticleSystem northernOval;
  ParticleSystem southernOval;
  /**
   * Null until setObservationPoints is called; draw skips the points while it is null.
   */
  LocationPoint[] observationPoints = null;
  Context context;
  int sceneIndex;
  MeshData meshData;
  /**
   * angleA turns both ovals about y, negated for the northern one and positive for the southern
   * one; angleB and angleD are the turns about x for the northern and southern ovals.
   */
  final float angleA = 80.7f;
  final float angleB = 287.3f;
  final float angleC = -80.7f;
  final float angleD = 107.3f;
  double viewerLatitude;
  double viewerLongitude;
  FloatBuffer vertexBuffer;
  float[] redColor = { 1.0f, 0.0f, 0.0f, 1.0f };
  float[] greenColor = { 0.0f, 1.0f, 0.0f, 1.0f };
  float[] blackColor = { 0.0f, 0.0f, 0.0f, 1.0f };
  /**
   * A single vertex at the origin; drawBody's rotations and 1.01 push move it out to the body's
   * place on the surface.
   */
  float[] vertexData = { 0.0f, 0.0f, 0.0f };
  /**
   * Holds the GL buffer name that onSurfaceCreated creates for vertexData.
   */
  private int[] bufferIds = new int[1];
  MeshModel earth;
  public boolean ready = true;
  boolean viewerVisible;
  private int positionLocation;
  private int colorLocation;
  private int mvpLocation;
  private int viewerProgram;
  private int smallPointProgram;
  private int largePointProgram;
  /**
   * Three 4-byte floats per vertex.
   */
  private final int vertexStride = 12;
  private final int texCoordStride = 8;
  private final String viewerVertexShaderCode =
    "attribute vec4 vPosition;" +
    "uniform mat4 uMVPMatrix;" +
    "void main() {" +
    "  gl_PointSize = 10.0;" +
    "  gl_Position = uMVPMatrix * vPosition;" +
    "}";
  private final String smallPointVertexShaderCode =
    "attribute vec4 vPosition;" +
    "uniform mat4 uMVPMatrix;" +
    "void main() {" +
    "  gl_PointSize = 5.0;" +
    "  gl_Position = uMVPMatrix * vPosition;" +
    "}";
  private final String largePointVertexShaderCode =
    "attribute vec4 vPosition;" +
    "uniform mat4 uMVPMatrix;" +
    "void main() {" +
    "  gl_PointSize = 7.0;" +
    "  gl_Position = uMVPMatrix * vPosition;" +
    "}";
  private final String fragmentShaderCode =
    "precision mediump float;" +
    "uniform vec4 vColor;" +
    "void main() {" +
    "  gl_FragColor = vColor;" +
    "}";

  /**
   * Only plain objects are built here, and their GL resources wait for onSurfaceCreated. The earth
   * uses texture index 1, and each oval gets 130 particles, the northern one with resetSide true.
   */
  public GlobeScene(Context newContext, MeshData meshData, int index)
  {
    context = newContext;
    this.meshData = meshData;
    sceneIndex = index;
    viewerVisible = false;
    earth = new TextureLoader(meshData, 1);
    northernOval = new ParticleSystem(context, 130, true);
    southernOval = new ParticleSystem(context, 130, false);
  }

  @Override
  public void onSurfaceChanged(GL10 gl)
  {
  }

  /**
   * zoom only picks the point size for observation points; the ovals receive tilt in both their
   * tilt and zoom arguments.
   */
  @Override
  public void draw(int progId, float[] projMatrix, float[] viewMatrix, float verticalAngle, float tilt, float zoom)
  {
    int c;
    float[] matrix = new float[16];
    // rotateM post-multiplies, so for vertices the spin about z applies first. The tilt follows,
    // then the -90° turn about x, then the push 3.7 units away.
    Matrix.translateM(viewMatrix, 0, 0, 0, -3.7f);
    Matrix.rotateM(viewMatrix, 0, -90, 1, 0, 0);
    Matrix.rotateM(viewMatrix, 0, tilt, 1, 0, 0);
    Matrix.rotateM(viewMatrix, 0, verticalAngle, 0, 0, 1);
    // Copied before the projection is applied, so the ovals share the globe's orientation.
    float[] topViewMatrix = viewMatrix.clone();
    Matrix.multiplyMM(matrix, 0, projMatrix, 0, viewMatrix, 0);
    earth.draw(progId, matrix);
    if (observationPoints != null)
    {
      for(c=0; c<observationPoints.length; c++)
      {
        int pointProgram;
        // Zoomed in past 1, observation points use the 7-pixel program; otherwise they use the
        // 5-pixel one.
        if (zoom > 1.0f)
          pointProgram = largePointProgram;
        else
          pointProgram = smallPointProgram;
        double lon = observationPoints[c].getLongitude();
        double lat = observationPoints[c].getLatitude();
        // drawBody changes the matrix it gets, so each body gets a copy.
        drawBody(pointProgram, projMatrix, viewMatrix.clone(), verticalAngle, tilt, lat, lon, observationPoints[c].getValues());
      }
    }
    if (viewerVisible)
    {
      // The viewer's location uses the 10-pixel program and is drawn in red.
      drawBody(viewerProgram, projMatrix, viewMatrix.clone(), verticalAngle, tilt, viewerLatitude, viewerLongitude, redColor);
    }
    Matrix.rotateM(topViewMatrix, 0, 90, 0, 1, 0);
    Matrix.rotateM(topViewMatrix, 0, 90, 1, 0, 0);
    // Cloned after the two shared 90° turns, so both ovals start from the same base before their
    // own rotations.
    float[] bottomViewMatrix = topViewMatrix.clone();
    Matrix.rotateM(topViewMatrix, 0, -angleB, 1, 0, 0);
    Matrix.rotateM(topViewMatrix, 0, -angleA, 0, 1, 0);
    Matrix.rotateM(topViewMatrix, 0, 163.7f, 0, 0, 1);
    // ParticleSystem.draw draws only when its tilt argument is above -10. The northern oval
    // therefore shows for any tilt above -10, and the southern one, given -tilt, only for tilt
    // below 10; tilt 15 hides the southern oval.
    northernOval.draw(progId, projMatrix, topViewMatrix, verticalAngle, tilt, tilt);
    Matrix.rotateM(bottomViewMatrix, 0, -angleD, 1, 0, 0);
    Matrix.rotateM(bottomViewMatrix, 0, angleA, 0, 1, 0);
    Matrix.rotateM(bottomViewMatrix, 0, 17, 0, 0, 1);
    // The southern oval gets the negated angle and tilt.
    southernOval.draw(progId, projMatrix, bottomViewMatrix, -verticalAngle, -tilt, -tilt);
  }

  /**
   * Draws one colored point just outside radius 1 if it lies within 90° of the view direction.
   */
  public void drawBody(int progId, float[] projMatrix, float[] viewMatrix, double horizontal, double vertical, double latitude, double longitude, float[] startColor)
  {
    float[] matrix = new float[16];
    double alphaZ = horizontal;
    double alphaX = vertical;
    double ra = longitude;
    double dec = latitude;
    double tilt = alphaX * Math.PI / 180.0;
    double latitudeRadians = dec * Math.PI / 180.0;
    // Cosine of the angular distance between view and body. With vertical and latitude at 0 it
    // reduces to cos(-horizontal - longitude): 0 gives angle 0 and is drawn, 90° gives π/2 and is
    // not drawn because the test is strict.
    double angle = Math.cos(tilt)*Math.cos(latitudeRadians)*Math.cos((-(alphaZ) - ra) * Math.PI / 180.0);
    angle += (Math.sin(tilt)*Math.sin(latitudeRadians));
    // If rounding pushes the value past 1 the result is NaN, which fails the test below, so the
    // body is skipped.
    angle = Math.acos(angle);
    // Only bodies on the visible hemisphere are drawn
    if (angle < (Math.PI / 2.0))
    {
      // Turning about z by longitude minus 90 and then about y by the colatitude carries local z
      // to the body's direction. The 1.01 push then lifts the origin vertex just above the
      // surface. At latitude 90 the y turn is 0, so the point stays on the z axis whatever the
      // longitude.
      Matrix.rotateM(viewMatrix, 0, (float)(ra + -90.0), 0, 0, 1);
      Matrix.rotateM(viewMatrix, 0, (float)(90.0 - dec), 0, 1, 0);
      Matrix.translateM(viewMatrix, 0, 0, 0, 1.01f);
      Matrix.multiplyMM(matrix, 0, projMatrix, 0, viewMatrix, 0);
      // Face culling is on only for this draw and is switched off again below.
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);
      GLES20.glUseProgram(progId);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      // Locations are looked up on every call because progId varies among the three point
      // programs.
      positionLocation = GLES20.glGetAttribLocation(progId, "vPosition");
      GLES20.glEnableVertexAttribArray(positionLocation);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
      GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, vertexStride, 0);
      // The attribute keeps its link to bufferIds[0] after this unbind, because
      // glVertexAttribPointer records the buffer bound when it is called.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      colorLocation = GLES20.glGetUniformLocation(progId, "vColor");
      GLES20.glUniform4fv(colorLocation, 1, startColor, 0);
      mvpLocation = GLES20.glGetUniformLocation(progId, "uMVPMatrix");
      GLES20.glUniformMatrix4fv(mvpLocation, 1, false, matrix, 0);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
      // One vertex is drawn as a point, sized by the program's gl_PointSize.
      GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      GLES20.glDisableVertexAttribArray(positionLocation);
      GLES20.glDisable(GLES20.GL_CULL_FACE);
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    int vertexShader;
    int fragmentShader;

    northernOval.onSurfaceCreated(gl, config, context);
    southernOval.onSurfaceCreated(gl, config, context);
    earth.uploadBuffers(gl, context);
    earth.loadTexture(gl, context, sceneIndex);
    // GL reads the floats from a direct buffer in native byte order; 3 floats at 4 bytes each make
    // the 12-byte upload below.
    ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
    bb.order(ByteOrder.nativeOrder());
    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(vertexData);
    vertexBuffer.position(0);
    GLES20.glGenBuffers(1, bufferIds, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    // Each program pairs a different point-size vertex shader with the shared fragment shader, and
    // all three must be linked before draw reaches drawBody.
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, viewerVertexShaderCode);
    // This fragment shader is compiled once and attached to all three programs.
    fragmentShader = SceneRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
    viewerProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(viewerProgram, vertexShader);
    GLES20.glAttachShader(viewerProgram, fragmentShader);
    GLES20.glLinkProgram(viewerProgram);
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, smallPointVertexShaderCode);
    smallPointProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(smallPointProgram, vertexShader);
    GLES20.glAttachShader(smallPointProgram, fragmentShader);
    GLES20.glLinkProgram(smallPointProgram);
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, largePointVertexShaderCode);
    largePointProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(largePointProgram, vertexShader);
    GLES20.glAttachShader(largePointProgram, fragmentShader);
    GLES20.glLinkProgram(largePointProgram);
  }

  @Override
  public void setKpLevel(float kpLevel)
  {
    // The intensity doubles as the ovals' tilt cosine: Kp 3 gives 0.4, so sinTilt ≈ 0.917,
    // with size 0.13.
    float i = intensityFor(kpLevel);
    float r = radiusFor(kpLevel);
    northernOval.setTilt(i);
    northernOval.setSize(r);
    northernOval.setEnabled(false);
    southernOval.setTilt(i);
    southernOval.setSize(r);
    southernOval.setEnabled(false);
  }

  @Override
  public void setViewerVisible(boolean visible)
  {
    viewerVisible = visible;
  }

  @Override
  public void setViewerLocation(double latitude, double longitude)
  {
    viewerLatitude = latitude;
    viewerLongitude = longitude;
    // Setting a location also marks it visible.
    viewerVisible = true;
  }

  @Override
  public void setObservationPoints(LocationPoint[] points)
  {
    // The array reference is kept, so changes made to it later show in the next draw.
    observationPoints = points;
  }

  @Override
  public void setMaps(Map positionMap, Map colorMap, Map sizeMap, Map positionMapL, Map colorMapL, Map sizeMapL)
  {
    // The first three maps go to the northern oval, and the L maps go to the southern one.
    northernOval.setMaps(positionMap, colorMap, sizeMap);
    southernOval.setMaps(positionMapL, colorMapL, sizeMapL);
  }
}
