/*
 * Holds a mesh's GPU-ready buffers, its vertex count and two flags; TextureLoader reads
 * useFlatTexture to choose its texture resource.
 */
package app.scene;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MeshData {
   public FloatBuffer vertices;
   public FloatBuffer normals;
   public FloatBuffer texCoords;
   public ShortBuffer indices;
   public int vertexCount;
   public boolean useFlatTexture;
   public boolean useAltTexture;
}
