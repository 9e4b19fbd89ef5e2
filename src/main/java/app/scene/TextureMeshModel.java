/*
 * Fills MeshModel's texture step. It generates a GL texture name into the inherited textureIds
 * slot, which draw later binds, then decodes a raw-resource image and uploads it as level 0.
 */
package app.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureMeshModel extends MeshModel {

    public TextureMeshModel(MeshData data){
        super(data, 1);
    }

    @Override
    public void loadTexture(GL10 gl, Context context, int textureIndex){
        //----------------------------------------------------------------------------------------------- LOAD TEXTURE

        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);

        // Only level 0 is uploaded, so the min filter must be a non-mipmap one for the texture to
        // be usable.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        InputStream is;

        is = context.getResources().openRawResource(RawResources.meshTexture);



        Bitmap bitmap;

        try{
            bitmap = BitmapFactory.decodeStream(is);
        } finally{
            try{
                is.close();
            }catch(IOException e){
                // Ignore.
            }
        }

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // GL keeps its own copy after upload, so the bitmap's pixels can be freed.
        bitmap.recycle();
    }

}
