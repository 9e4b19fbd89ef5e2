/*
 * Renders an interactive scene on a GLSurfaceView. The constructor builds a GlobeScene for mode 0
 * or a RampScene for mode 1, and most setters forward to that scene. The renderer owns the camera
 * state: two rotation angles, their velocities and a zoom, which callers change through setMotion
 * and the sensitivity setters. Each frame draws the scene, then advances the angles, clamps and
 * wraps them, and damps the velocities. onSurfaceCreated links the textured program that each
 * frame passes to the scene.
 */
package app.scene;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer {

	/**
	 * Amount taken from each velocity per frame until it falls within ±0.1.
	 */
	float damping = 0.04F;
	private float velocityX = 0.0F;
	private float velocityY = 0.0F;
	private float angleX = 0.0F;
	private float angleY = 0.0F;
	private float zoom = 0.8F;
	private float zoomVelocity = 0.0F;
	private final float[] mvpMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private float[] modelMatrix = new float[16];
	private int programId;
	private int mode;
	MeshData model;
	Context context;
	SceneBase scene;
	private final String vertexShaderSource = "attribute vec4 vPosition;"
			+ "attribute vec3 normal;"
			+ "attribute vec2 texCoordIn;"
			+ "varying lowp vec4 colorVarying;"
			+ "varying vec2 vTexCoord;"
			+ "uniform mat4 uMVPMatrix;"
			+ "uniform mat3 normalMatrix;"
			+ "uniform vec4 diffuseColor;"
			+ "void main() {"
			+ "  vec3 lightPosition = vec3(0.0, 0.0, 1.0);"
			+ "  vTexCoord = texCoordIn;" + "  gl_Position = uMVPMatrix * vPosition;" + "}";
	/**
	 * Each fragment is the vColor uniform times the texel at the interpolated coordinate.
	 */
	private final String fragmentShaderSource = "precision mediump float;" + "uniform sampler2D texture3;"
			+ "uniform vec4 vColor;" + "varying lowp vec2 vTexCoord;" + "void main() {"
			+ "  gl_FragColor = vColor * texture2D(texture3, vTexCoord);" + "}";

	public float getAngleX() {
		return this.angleX;
	}

	public float getAngleY() {
		return this.angleY;
	}

	public int getMode() {
		return this.mode;
	}

	public float getVelocityX() {
		return this.velocityX;
	}

	public SceneRenderer(Context context, MeshData data, int mode) {
		super();
		model = data;
		this.context = context;
		// Any other mode leaves scene null, so the forwarding setters and onDrawFrame would throw.
		if (mode == 0) {
			scene = new GlobeScene(context, data, 0);
		} else if (mode == 1) {
			data.useFlatTexture = false;
			scene = new RampScene(context, data);
		}
		this.mode = mode;
	}

	public static int compileShader(int type, String shaderSource) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderSource);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void setPerspective(float[] m, float yFovInDegrees, float aspectRatio, float znear, float zfar) {
		float ymax, xmax;
		// ymax is half the frustum height at the near plane: for 45 degrees and znear 0.03,
		// tan(22.5°) × 0.03 ≈ 0.0124, and an aspect of 1.5 gives xmax ≈ 0.0186.
		ymax = (float) Math.tan(yFovInDegrees / 360.0F * (float) Math.PI) * znear;
		xmax = ymax * aspectRatio;
		Matrix.frustumM(m, 0, -xmax, xmax, -ymax, ymax, znear, zfar);
	}

	public void setMotion(float angleX, float angleY, float velocityX, float velocityY) {
		this.angleX = angleX;
		this.angleY = angleY;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
	}

	public void setViewerVisible(boolean visible) {
		scene.setViewerVisible(visible);
	}

	public void setKpLevel(float kpLevel) {
		scene.setKpLevel(kpLevel);
	}

	public void setViewerLocation(double latitude, double longitude) {
		scene.setViewerLocation(latitude, longitude);
	}

	public void setObservationPoints(LocationPoint[] points) {
		scene.setObservationPoints(points);
	}

	public void setLookupTables(Map positionMap, Map colorMap, Map sizeMap, Map positionMapL, Map colorMapL, Map sizeMapL) {
		scene.setMaps(positionMap, colorMap, sizeMap, positionMapL, colorMapL, sizeMapL);
	}

	public void setSensitivityX(float value) {
		// Input speed is scaled by zoom: full below 1.1, half above 1.6, a quarter in between,
		// e.g. a value of 8 at zoom 1.3 becomes 2.
		if (this.zoom < 1.1F) {
			this.velocityX = value / 1.0F;
		} else if (this.zoom > 1.6F) {
			this.velocityX = value / 2.0F;
		} else {
			this.velocityX = value / 4.0F;
		}
	}

	public void setSensitivityY(float value) {
		if (this.zoom < 1.1F) {
			this.velocityY = value / 1.0F;
		} else if (this.zoom > 1.6F) {
			this.velocityY = value / 2.0F;
		} else {
			this.velocityY = value / 4.0F;
		}
	}

	public void setZoom(float value) {
		// Zoom changes only in mode 0; mode 1 keeps the initial 0.8.
		if (mode == 0) {
			this.zoom = value;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// The eye sits just in front of the origin at z = 0.001, looking at it with y up; zoom is
		// applied as a z translation of the model matrix instead.
		Matrix.setLookAtM(viewMatrix, 0, 0.0F, 0.0F, 0.001F, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, 0, 0, zoom);
		scene.draw(programId, mvpMatrix, modelMatrix, angleX, angleY, zoom);

		// State advances after drawing, so each frame shows the values set before it.
		angleX += velocityX;
		angleY += velocityY;
		zoom += zoomVelocity;
		// Zoom gets only an upper limit.
		if (zoom > 2.5F) {
			zoom = 2.5F;
		}
		if (mode == 1) {
			// Mode 1 limits angleX to -56..-30 and angleY to -40..40, before the wrap below.
			if (angleX < -56.0F) {
				angleX = -56.0F;
			}
			if (angleX > -30.0F) {
				angleX = -30.0F;
			}
			if (angleY < -40.0F) {
				angleY = -40.0F;
			}
			if (angleY > 40.0F) {
				angleY = 40.0F;
			}

		}
		// One 360-degree step per frame keeps the angles inside ±180 at moderate speeds, e.g. 185
		// becomes -175.
		if (angleX > 180) {
			angleX = angleX - 360.0F;
		} else if (angleX < -180) {
			angleX = angleX + 360.0F;
		}
		if (angleY > 180) {
			angleY = angleY - 360.0F;
		} else if (angleY < -180) {
			angleY = angleY + 360.0F;
		}

		// Let the velocities decay towards zero
		if (velocityX > 0.1) {
			// A speed of 1.0 drops by 0.04 a frame to 0.08 after 23 frames, and the next frame
			// sets it to zero.
			velocityX -= damping;
		} else if (velocityX < -0.1) {
			velocityX += damping;
		} else {
			velocityX = 0.0F;
		}

		if (velocityY > 0.1) {
			velocityY -= damping;
		} else if (velocityY < -0.1) {
			velocityY += damping;
		} else {
			velocityY = 0.0F;
		}

		if (zoomVelocity > 0.1) {
			zoomVelocity -= damping;
		} else if (zoomVelocity < -0.1) {
			zoomVelocity += damping;
		} else {
			zoomVelocity = 0.0F;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Guards the aspect-ratio division against a zero height.
		if (height == 0)
			height = 1;

		GLES20.glViewport(0, 0, width, height);
		setPerspective(projectionMatrix, 45, (float) width / (float) height, 0.03F, 100);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0, 0, 0, 1);

		GLES20.glEnable(GLES20.GL_BLEND);
		// With GL_ONE and GL_ONE_MINUS_SRC_ALPHA, a fragment with alpha 0 is added on top of what
		// is already drawn.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
		int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		programId = GLES20.glCreateProgram();
		GLES20.glAttachShader(programId, vertexShader);
		GLES20.glAttachShader(programId, fragmentShader);
		GLES20.glLinkProgram(programId);
		// The scene gets its surface callbacks only after this renderer's program is linked, and
		// onSurfaceChanged is forwarded before onSurfaceCreated.
		scene.onSurfaceChanged(gl);
		scene.onSurfaceCreated(gl, config);
	}

}
