/*
 * Draws four fixed outlines, given as x,y,z point lists, as line segments in one flat colour. The
 * constructor copies each point array into a direct float buffer. initialize needs a current GL
 * context: it uploads each buffer into its own vertex buffer object and links a two-shader
 * program. draw must run after initialize; it sets the colour and MVP matrix and issues one
 * GL_LINES call per buffer, querying the locations again each time.
 */
package app.scene;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OutlineRenderer {

	/**
	 * Bytes between consecutive vertices: three floats of four bytes each, so the points are
	 * tightly packed.
	 */
	private final int stride = 12;
	int positionLocation;
	int colorLocation;

	/**
	 * The vertex stage only transforms each position by the MVP matrix; the fragment stage paints
	 * every pixel with the single vColor uniform.
	 */
	private final String vertexShaderSource = "attribute vec4 vPosition;"
			+ "uniform mat4 uMVPMatrix;" + "void main() {"
			+ "  gl_Position = uMVPMatrix * vPosition;" + "}";
	private final String fragmentShaderSource = "precision mediump float;"
			+ "uniform vec4 vColor;" + "void main() {"
			+ "  gl_FragColor = vColor;" + "}";
	float[] fillColor = new float[] { 0.3F, 0.3F, 0.3F, 1.0F };
	float[] lineColor = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };
	int mvpLocation;
	int programId;
	/**
	 * Every y is 0, so the lines lie in the y = 0 plane. GL_LINES joins the ten points in pairs,
	 * 0-1, 2-3 and so on, giving five separate segments rather than a connected strip.
	 */
	float[] routePoints1 = new float[] { 16.55F, 0.0F, 0.2F, 16.67F, 0.0F,
			1.0F, 16.8F, 0.0F, 1.4F, 17.2F, 0.0F, 1.9F, 17.4F, 0.0F, 2.0F,
			18.1F, 0.0F, 2.1F, 18.5F, 0.0F, 2.1F, 19.0F, 0.0F, 1.7F, 19.15F,
			0.0F, 1.6F, 19.4F, 0.0F, 1.1F };
	/**
	 * Mirror of routePoints1 about x = 20: each x here is 40 minus the matching x there, with the
	 * same z, e.g. 16.55 and 23.45.
	 */
	float[] routePoints2 = new float[] { 23.45F, 0.0F, 0.2F, 23.33F, 0.0F,
			1.0F, 23.2F, 0.0F, 1.4F, 22.8F, 0.0F, 1.9F, 22.6F, 0.0F, 2.0F,
			21.9F, 0.0F, 2.1F, 21.5F, 0.0F, 2.1F, 21.0F, 0.0F, 1.7F, 20.85F,
			0.0F, 1.6F, 20.6F, 0.0F, 1.1F };

	/**
	 * 26 points, so GL_LINES draws 13 segments; with an odd count the last point would be left
	 * without a partner.
	 */
	float[] routePoints3 = new float[] { 19.9F, 0.0F, 1.4F, 19.85F, 0.0F, 1.8F,
			19.8F, 0.0F, 2.0F, 19.6F, 0.0F, 2.8F, 19.6F, 0.0F, 3.0F, 19.5F,
			0.0F, 3.5F, 19.5F, 0.0F, 3.7F, 19.55F, 0.0F, 4.3F, 19.65F, 0.0F,
			4.5F, 20.0F, 0.0F, 5.0F, 20.2F, 0.0F, 5.1F, 20.8F, 0.0F, 5.3F,
			21.2F, 0.0F, 5.3F, 21.8F, 0.0F, 5.3F, 22.2F, 0.0F, 5.3F, 22.8F,
			0.0F, 5.25F, 23.0F, 0.0F, 5.2F, 23.6F, 0.0F, 5.15F, 23.8F, 0.0F,
			5.12F, 24.4F, 0.0F, 5.0F, 24.6F, 0.0F, 4.95F, 25.2F, 0.0F, 4.8F,
			25.4F, 0.0F, 4.75F, 26.0F, 0.0F, 4.6F, 26.2F, 0.0F, 4.55F, 26.8F,
			0.0F, 4.4F };

	/**
	 * 24 points, drawn as 12 segments, starting just right of routePoints3 at x 20.1 against 19.9.
	 */
	float[] routePoints4 = new float[] { 20.1F, 0.0F, 1.4F, 20.15F, 0.0F, 1.8F,
			20.2F, 0.0F, 2.0F, 20.4F, 0.0F, 2.8F, 20.45F, 0.0F, 3.0F, 20.6F,
			0.0F, 3.5F, 20.64F, 0.0F, 3.7F, 20.85F, 0.0F, 4.0F, 20.95F, 0.0F,
			4.1F, 21.4F, 0.0F, 4.3F, 21.55F, 0.0F, 4.3F, 22.1F, 0.0F, 4.2F,
			22.3F, 0.0F, 4.2F, 22.8F, 0.0F, 4.1F, 23.0F, 0.0F, 4.05F, 23.6F,
			0.0F, 3.9F, 23.8F, 0.0F, 3.85F, 24.4F, 0.0F, 3.6F, 24.6F, 0.0F,
			3.55F, 25.2F, 0.0F, 3.28F, 25.4F, 0.0F, 3.23F, 26.0F, 0.0F, 2.95F,
			26.2F, 0.0F, 2.9F, 26.8F, 0.0F, 2.7F };

	FloatBuffer routeBuffer1;
	FloatBuffer routeBuffer2;
	FloatBuffer routeBuffer3;
	FloatBuffer routeBuffer4;
	private int[] routeVbo1 = new int[1];
	private int[] routeVbo2 = new int[1];
	private int[] routeVbo3 = new int[1];
	private int[] routeVbo4 = new int[1];

	public OutlineRenderer() {

		// GL reads these floats from native memory, so the buffer must be direct and in native
		// byte order; at 4 bytes per float, the 30 floats here need 120 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(routePoints1.length * 4);
		bb.order(ByteOrder.nativeOrder());
		routeBuffer1 = bb.asFloatBuffer();
		routeBuffer1.put(routePoints1);
		// put leaves the position at the end; rewinding to 0 lets glBufferData read from the first
		// float.
		routeBuffer1.position(0);

		ByteBuffer bb2 = ByteBuffer.allocateDirect(routePoints2.length * 4);
		bb2.order(ByteOrder.nativeOrder());
		routeBuffer2 = bb2.asFloatBuffer();
		routeBuffer2.put(routePoints2);
		routeBuffer2.position(0);

		ByteBuffer bb3 = ByteBuffer.allocateDirect(routePoints3.length * 4);
		bb3.order(ByteOrder.nativeOrder());
		routeBuffer3 = bb3.asFloatBuffer();
		routeBuffer3.put(routePoints3);
		routeBuffer3.position(0);

		ByteBuffer bb4 = ByteBuffer.allocateDirect(routePoints4.length * 4);
		bb4.order(ByteOrder.nativeOrder());
		routeBuffer4 = bb4.asFloatBuffer();
		routeBuffer4.put(routePoints4);
		routeBuffer4.position(0);
	}

	public void draw(int mProgram, float[] mvpMatrix) {
		GLES20.glUseProgram(programId);
		positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
		GLES20.glEnableVertexAttribArray(positionLocation);

		colorLocation = GLES20.glGetUniformLocation(programId, "vColor");
		// One fill colour serves all four outlines, so it is set once before the draws.
		GLES20.glUniform4fv(colorLocation, 1, fillColor, 0);

		mvpLocation = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo1[0]);
		// Because a VBO is bound on GL_ARRAY_BUFFER, the last argument is a byte offset into it,
		// not a client pointer.
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, 0);
		// Vertex count is the float count divided by three, e.g. 30 / 3 = 10 vertices for
		// routePoints1.
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, routePoints1.length / 3);
		// Unbinding restores the default binding, so later code that passes client-side arrays is
		// not read as offsets into this VBO.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo2[0]);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, 0);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, routePoints2.length / 3);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo3[0]);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, 0);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, routePoints3.length / 3);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo4[0]);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, stride, 0);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, routePoints4.length / 3);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glDisableVertexAttribArray(positionLocation);
	}

	public void initialize(Context context) {

		GLES20.glGenBuffers(1, routeVbo1, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo1[0]);
		// The size is given in bytes, hence capacity() times 4.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
				routeBuffer1.capacity() * 4, routeBuffer1,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glGenBuffers(1, routeVbo2, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo2[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
				routeBuffer2.capacity() * 4, routeBuffer2,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glGenBuffers(1, routeVbo3, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo3[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
				routeBuffer3.capacity() * 4, routeBuffer3,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glGenBuffers(1, routeVbo4, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, routeVbo4[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
				routeBuffer4.capacity() * 4, routeBuffer4,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Both shaders are compiled with SceneRenderer.compileShader and then linked here; this
		// needs the GL context to be current on the calling thread.
		int vertexShader = SceneRenderer.compileShader(GLES20.GL_VERTEX_SHADER,
				vertexShaderSource);
		int fragmentShader = SceneRenderer.compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

		programId = GLES20.glCreateProgram();
		GLES20.glAttachShader(programId, vertexShader);
		GLES20.glAttachShader(programId, fragmentShader);
		GLES20.glLinkProgram(programId);

	}
}
