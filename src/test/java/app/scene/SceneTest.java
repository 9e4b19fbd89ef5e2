/*
 * Covers three scene pieces without a GL context. The mesh test loads the shipped vertex data into
 * a MeshData, uploads it with a null first argument, and checks buffer sizes and the pole vertex.
 * The ball test drives BallPhysics one draw at a time between a lower and an upper path. The
 * particle test checks that ParticleResetter uses the system's size until the position and color
 * maps are filled, and after that derives its size and height from them.
 */
package app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shippedMeshLoadsAsEightFloatsAVertex() {
        MeshData data = new MeshData();
        // Both models wrap the same MeshData, so the second one works on what the first loaded.
        new TextureMeshModel(data).loadVertexData(context);
        new TextureMeshModel(data).uploadBuffers(null, context);
        // 7 rings of 13 vertices, 12 x 6 quads of two triangles.
        assertEquals(91 * 3, data.vertices.capacity());
        assertEquals(91 * 2, data.normals.capacity());
        // 12 x 6 = 72 quads, each made of two triangles of three vertices, gives 432.
        assertEquals(12 * 6 * 6, data.vertexCount);
        // The first vertex is the north pole.
        assertEquals(1.0f, data.vertices.get(1), 1e-6f);
    }

    @Test
    public void ballMovesEachDrawAndRestartsAtTheLeftWhenPastItsEnd() {
        // Points come in triples with x at 0, 10 and 30. The lower path sits at 0.5 and the upper
        // path at 2.
        float[] path = {0, 0, 0.5f, 10, 0, 0.5f, 30, 0, 0.5f};
        float[] high = {0, 0, 2f, 10, 0, 2f, 30, 0, 2f};
        BallPhysics ball = new BallPhysics(path, high);
        ball.posX = 0;
        ball.posY = 0.3f;
        ball.speedX = 0.1f;
        ball.speedY = 0;
        ball.draw(new float[16], new float[16], 0, 0, 0);
        // One draw adds speedX to posX: 0 + 0.1.
        assertEquals(0.1f, ball.posX, 1e-6f);
        // Below the lower path it is pushed up by the depth times 0.08.
        assertEquals((0.5f - 0.3f) * 0.08f, ball.speedY, 1e-6f);

        // Placing the ball at maxX sends it past its end on the next draw. That draw restarts it
        // at -2 with no vertical speed.
        ball.posX = ball.maxX;
        ball.draw(new float[16], new float[16], 0, 0, 0);
        assertEquals(-2f, ball.posX, 0);
        assertEquals(0f, ball.speedY, 0);
        // maxX lies short of the last path point at x 30.
        assertTrue(ball.maxX >= 23 && ball.maxX < 31);
    }

    @Test
    public void particleTakesItsSizeFromTheOvalMapsOrTheRendererDefault() {
        ParticleSystem system = new ParticleSystem(context, 1, true);
        ParticleResetter particle = new ParticleResetter(system);
        assertEquals(system.size, particle.size, 0);

        Map<Integer, Integer> positions = new HashMap<>();
        Map<Integer, Integer> degrees = new HashMap<>();
        for (int angle = 0; angle <= 360; angle++) {
            positions.put(angle, 50);
            degrees.put(angle, 20);
        }
        system.positionMap = positions;
        system.colorMap = degrees;
        particle.reset();
        // 0.003 * 50 + 0.03 = 0.18.
        assertEquals(0.003f * 50 + 0.03f, particle.size, 1e-6f);
        // sin 20° is about 0.342, and reset may place the particle up to 0.05 above that.
        float height = (float) Math.sin(Math.toRadians(20));
        assertTrue(particle.posZ >= height && particle.posZ <= height + 0.05f);
    }
}
