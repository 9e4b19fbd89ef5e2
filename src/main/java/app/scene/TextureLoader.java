/*
 * Loads the mesh's texture into GL. It creates one texture name in the inherited textureIds, picks
 * the regular or flat raw image by useFlatTexture, and decodes it to a bitmap. It then uploads
 * that bitmap as level 0 and generates mipmaps, so it needs a current GL context.
 */
package app.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureLoader extends MeshModel {

   public TextureLoader(MeshData parent, int count) {
      super(parent, count);
   }

   @Override
   public void loadTexture(GL10 gl, Context context, int texture) {
      GLES20.glGenTextures(1, textureIds, 0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);

      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

      InputStream stream;
      // useFlatTexture false selects the regular image; SceneRenderer forces it to false in mode
      // 1.
      if (!this.data.useFlatTexture) {
         stream = context.getResources().openRawResource(RawResources.texture);
      } else {
         stream = context.getResources().openRawResource(RawResources.flatTexture);
      }

      Bitmap textureBitmap = null;
      try {
         textureBitmap = BitmapFactory.decodeStream(stream);
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
            // Ignore.
         }
      }

      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);

      GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
      // GL keeps its own copy after texImage2D, so the bitmap's pixels can be released.
      textureBitmap.recycle();
   }

}
