/*
 * Names each raw resource the scenes read as one constant; ParticleSystem, for one, opens
 * particleTexture through openRawResource to build its texture.
 */
package app.scene;

import com.dravitro.auroranotifier.R;

/**
 * The raw resources that the scene classes open: textures and the mesh (big-endian floats, 8 a
 * vertex, and big-endian short indices).
 */
public final class RawResources {
   public static final int texture = R.raw.texture;
   public static final int flatTexture = R.raw.flat_texture;
   public static final int meshTexture = R.raw.mesh_texture;
   public static final int meshVertices = R.raw.mesh_vertices;
   public static final int meshIndices = R.raw.mesh_indices;
   public static final int particleTexture = R.raw.particle_texture;
}
