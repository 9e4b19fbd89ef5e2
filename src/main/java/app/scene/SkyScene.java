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
 * Sky with a sun mesh, planets and moon drawn as points, and two 130-particle renderers for the
 * upper and lower star layers.
 */
public class SkyScene extends SceneBase
{
  SceneRenderer2 upperStars;
  SceneRenderer2 lowerStars;
  LocationPoint[] planets = null;
  Context context;
  int sceneIndex;
  MeshData catalog;
  final float angleA = 80.7f;
  final float angleB = 287.3f;
  final float angleC = -80.7f;
  final float angleD = 107.3f;
  double moonAzimuth;
  double moonAltitude;
  FloatBuffer vertexBuffer;
  float[] redColor = { 1.0f, 0.0f, 0.0f, 1.0f };
  float[] greenColor = { 0.0f, 1.0f, 0.0f, 1.0f };
  float[] blueColor = { 0.0f, 0.0f, 0.0f, 1.0f };
  float[] vertexData = { 0.0f, 0.0f, 0.0f };
  private int[] bufferIds = new int[1];
  MeshModel sun;
  public boolean ready = true;
  boolean moonVisible;
  private int positionLocation;
  private int colorLocation;
  private int mvpLocation;
  private int sunProgram;
  private int starProgram;
  private int planetProgram;
  private final int vertexStride = 12;
  private final int texCoordStride = 8;
  private final String sunVertexShaderCode =
    "attribute vec4 vPosition;" +
    "uniform mat4 uMVPMatrix;" +
    "void main() {" +
    "  gl_PointSize = 10.0;" +
    "  gl_Position = uMVPMatrix * vPosition;" +
    "}";
  private final String starVertexShaderCode =
    "attribute vec4 vPosition;" +
    "uniform mat4 uMVPMatrix;" +
    "void main() {" +
    "  gl_PointSize = 5.0;" +
    "  gl_Position = uMVPMatrix * vPosition;" +
    "}";
  private final String planetVertexShaderCode =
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

  public SkyScene(Context newContext, MeshData meshData, int index)
  {
    context = newContext;
    catalog = meshData;
    sceneIndex = index;
    moonVisible = false;
    sun = new TextureLoader(catalog, 1);
    upperStars = new SceneRenderer2(context, 130, true);
    lowerStars = new SceneRenderer2(context, 130, false);
  }

  @Override
  public void onSurfaceChanged(GL10 gl)
  {
  }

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
    // Copied before the projection is applied, so the star layers share the sky's orientation.
    float[] topViewMatrix = viewMatrix.clone();
    Matrix.multiplyMM(matrix, 0, projMatrix, 0, viewMatrix, 0);
    sun.draw(progId, matrix);
    if (planets != null)
    {
      for(c=0; c<planets.length; c++)
      {
        int planetRender;
        // Zoomed in past 1, planets use the 7-pixel program; otherwise they use the 5-pixel star
        // program.
        if (zoom > 1.0f)
          planetRender = planetProgram;
        else
          planetRender = starProgram;
        double lon = planets[c].getLongitude();
        double lat = planets[c].getLatitude();
        // drawBody changes the matrix it gets, so each body gets a copy.
        drawBody(planetRender, projMatrix, viewMatrix.clone(), verticalAngle, tilt, lat, lon, planets[c].getValues());
      }
    }
    if (moonVisible)
    {
      // The moon uses the 10-pixel program and is drawn in red.
      drawBody(sunProgram, projMatrix, viewMatrix.clone(), verticalAngle, tilt, moonAzimuth, moonAltitude, redColor);
    }
    Matrix.rotateM(topViewMatrix, 0, 90, 0, 1, 0);
    Matrix.rotateM(topViewMatrix, 0, 90, 1, 0, 0);
    // Cloned after the two shared 90° turns, so both layers start from the same base before their
    // own rotations.
    float[] bottomViewMatrix = topViewMatrix.clone();
    Matrix.rotateM(topViewMatrix, 0, -angleB, 1, 0, 0);
    Matrix.rotateM(topViewMatrix, 0, -angleA, 0, 1, 0);
    Matrix.rotateM(topViewMatrix, 0, 163.7f, 0, 0, 1);
    upperStars.draw(progId, projMatrix, topViewMatrix, verticalAngle, tilt, tilt);
    Matrix.rotateM(bottomViewMatrix, 0, -angleD, 1, 0, 0);
    Matrix.rotateM(bottomViewMatrix, 0, angleA, 0, 1, 0);
    Matrix.rotateM(bottomViewMatrix, 0, 17, 0, 0, 1);
    // The lower layer gets the negated angle and tilt.
    lowerStars.draw(progId, projMatrix, bottomViewMatrix, -verticalAngle, -tilt, -tilt);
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
      Matrix.rotateM(viewMatrix, 0, (float)(ra + -90.0), 0, 0, 1);
      Matrix.rotateM(viewMatrix, 0, (float)(90.0 - dec), 0, 1, 0);
      Matrix.translateM(viewMatrix, 0, 0, 0, 1.01f);
      Matrix.multiplyMM(matrix, 0, projMatrix, 0, viewMatrix, 0);
      // Face culling is on only for this draw and is switched off again below.
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);
      GLES20.glUseProgram(progId);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      positionLocation = GLES20.glGetAttribLocation(progId, "vPosition");
      GLES20.glEnableVertexAttribArray(positionLocation);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
      GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, vertexStride, 0);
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

    upperStars.onSurfaceCreated(gl, config, context);
    lowerStars.onSurfaceCreated(gl, config, context);
    sun.uploadBuffers(gl, context);
    sun.loadTexture(gl, context, sceneIndex);
    ByteBuffer bb = ByteBuffer.allocateDirect(vertexData.length * 4);
    bb.order(ByteOrder.nativeOrder());
    vertexBuffer = bb.asFloatBuffer();
    vertexBuffer.put(vertexData);
    vertexBuffer.position(0);
    GLES20.glGenBuffers(1, bufferIds, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, sunVertexShaderCode);
    // This fragment shader is compiled once and attached to all three programs.
    fragmentShader = SceneRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
    sunProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(sunProgram, vertexShader);
    GLES20.glAttachShader(sunProgram, fragmentShader);
    GLES20.glLinkProgram(sunProgram);
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, starVertexShaderCode);
    starProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(starProgram, vertexShader);
    GLES20.glAttachShader(starProgram, fragmentShader);
    GLES20.glLinkProgram(starProgram);
    vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER, planetVertexShaderCode);
    planetProgram = GLES20.glCreateProgram();
    GLES20.glAttachShader(planetProgram, vertexShader);
    GLES20.glAttachShader(planetProgram, fragmentShader);
    GLES20.glLinkProgram(planetProgram);
  }

  @Override
  public void setTime(float t)
  {
    // The intensity doubles as the star layers' tilt cosine: t = 3 gives 0.4, so sinTilt ≈ 0.917,
    // with size 0.13.
    float i = intensityFor(t);
    float r = radiusFor(t);
    upperStars.setTilt(i);
    upperStars.setSize(r);
    upperStars.setEnabled(false);
    lowerStars.setTilt(i);
    lowerStars.setSize(r);
    lowerStars.setEnabled(false);
  }

  @Override
  public void setMoonVisible(boolean visible)
  {
    moonVisible = visible;
  }

  @Override
  public void setMoonPosition(double azimuth, double altitude)
  {
    moonAzimuth = azimuth;
    moonAltitude = altitude;
    // Setting a position also marks the moon visible.
    moonVisible = true;
  }

  @Override
  public void setPlanets(LocationPoint[] list)
  {
    planets = list;
  }

  @Override
  public void setMaps(Map positionMap, Map colorMap, Map sizeMap, Map positionMapL, Map colorMapL, Map sizeMapL)
  {
    // The first three maps go to the upper layer, and the L maps go to the lower one.
    upperStars.setMaps(positionMap, colorMap, sizeMap);
    lowerStars.setMaps(positionMapL, colorMapL, sizeMapL);
  }
}
