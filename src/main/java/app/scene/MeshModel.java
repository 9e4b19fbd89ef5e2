package app.scene;

import android.content.Context;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GPU mesh built from raw resource files, with the texture supplied by subclasses. The
 * client-side buffers live in the shared MeshData, so models built on the same MeshData read the
 * files only once.
 */
public abstract class MeshModel {

    MeshData data;

    public abstract void loadTexture(GL10 gl, Context context, int textureIndex);

    final int maxCount = 10;

    private int mPositionLocation, texCoordLocation;
    private int mColorLocation, mNormalLocation;
    private int mMVPMatrixLocation;

    private float[] vertices;
    private float[] texCoords;
    private float[] normals;

    private short[] indices;
    int[] textureIds = new int[1];

    float[] whiteColor = new float[]{1, 1, 1, 1};

    float[] ambientColor = new float[]{55, 55, 55, 1};
    float[] specularColor = new float[]{0.5f, 0.5f, 0.5f, 1};

    float[] shadowColor = new float[]{0.25f, 0.25f, 0.25f, 1};
    float[] blackColor = new float[]{0, 0, 0, 1};
    float[] color = new float[]{1,1,1,1};

    int variant;

    // number of bytes used to represent a vertex position
    private final int POSITION_DATA_STRIDE = 12;

    // number of bytes used to represent a texture coordinate
    private final int TEXTURE_COORDINATE_DATA_STRIDE = 8;

    // buffer object ids for the vertex, normal, texture coordinate and index data
    private int[] mVertexBufferId = new int[1];
    private int[] mNormalBufferId = new int[1];
    private int[] mTexCoordBufferId = new int[1];
    private int[] mIndexBufferId = new int[1];

    public MeshModel(MeshData data, int variant){
        this.data = data;
        this.variant = variant;
        // -1 marks the texture as not yet created; loadTexture replaces it.
        textureIds[0] = -1;
    }

    public void draw(int mProgram, float[] mMVPMatrix) {

        // Culling is switched off again at the end so it does not carry over to other draws.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);

        // Set the program
        GLES20.glUseProgram(mProgram);

        // Locations are looked up on every draw, so any program with attributes of these names can
        // be passed in.
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "vPosition");
        texCoordLocation = GLES20.glGetAttribLocation(mProgram, "texCoordIn");
        mNormalLocation = GLES20.glGetAttribLocation(mProgram, "normal");

        // Enable the "vPosition" vertex attribute.
        GLES20.glEnableVertexAttribArray(mPositionLocation);

        // Bind it to the array of vertices so OpenGL ES knows where to obtain the vertex data when the glDrawElements call
        // is made.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId[0]);
        GLES20.glVertexAttribPointer(mPositionLocation, 3, GLES20.GL_FLOAT, false, POSITION_DATA_STRIDE, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glEnableVertexAttribArray(mNormalLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mNormalBufferId[0]);
        // Normals are three floats, so they use the same 12-byte stride as positions.
        GLES20.glVertexAttribPointer(mNormalLocation, 3, GLES20.GL_FLOAT, false, POSITION_DATA_STRIDE, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Enable the "texCoordIn" attribute in the program
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // Bind it to the texture coordinate buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexCoordBufferId[0]);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, TEXTURE_COORDINATE_DATA_STRIDE, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Get the colorSet location from shader.
        mColorLocation = GLES20.glGetUniformLocation(mProgram, "vColor");

        GLES20.glUniform4fv(mColorLocation, 1, color, 0);

        mMVPMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixLocation, 1, false, mMVPMatrix, 0);

        // Bind the index buffer so we can obtain the data we need for drawing the triangles.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId[0]);

        // vertexCount holds the number of indices, set in uploadBuffers. The signed shorts from
        // the file are read as unsigned here, so index values up to 65535 work.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, data.vertexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionLocation);

        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    public void uploadBuffers(GL10 gl, Context context){
        // The client buffers are built only when one is missing. Later calls, such as after the
        // surface is recreated, skip the files and only upload again.
        if (data.vertices == null || data.indices == null || data.normals == null || data.texCoords == null){
            loadVertexData(context);

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
            // GL reads the raw bytes, so every buffer must use native byte order.
            byteBuffer.order(ByteOrder.nativeOrder());
            data.vertices = byteBuffer.asFloatBuffer();
            data.vertices.put(vertices);
            vertices = null;

            // Here data.texCoords receives the normals and data.normals the texture coordinates.
            // The uploads below cross them back, so mNormalBufferId gets normals and
            // mTexCoordBufferId gets texture coordinates.
            ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(normals.length * 4);
            byteBuffer2.order(ByteOrder.nativeOrder());
            data.texCoords = byteBuffer2.asFloatBuffer();
            data.texCoords.put(normals);
            normals = null;

            ByteBuffer byteBuffer3 = ByteBuffer.allocateDirect(indices.length * 2);
            byteBuffer3.order(ByteOrder.nativeOrder());
            data.indices = byteBuffer3.asShortBuffer();
            data.indices.put(indices);
            // This is the index count that glDrawElements needs.
            data.vertexCount = indices.length;
            indices = null;

            ByteBuffer byteBuffer4 = ByteBuffer.allocateDirect(texCoords.length * 4);
            byteBuffer4.order(ByteOrder.nativeOrder());
            data.normals = byteBuffer4.asFloatBuffer();
            data.normals.put(texCoords);
            texCoords = null;
        }

        // put() leaves each position at the end, and glBufferData reads from the current position,
        // so all four are rewound first.
        data.vertices.position(0);
        data.indices.position(0);
        data.normals.position(0);
        data.texCoords.position(0);

        // New buffer ids are generated on every call. Sizes are capacity times 4 bytes per float,
        // or 2 bytes per short for indices.
        GLES20.glGenBuffers(1, mVertexBufferId, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertexBufferId[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.vertices.capacity() * 4, data.vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glGenBuffers(1, mNormalBufferId, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mNormalBufferId[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.texCoords.capacity() * 4, data.texCoords, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glGenBuffers(1, mTexCoordBufferId, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexCoordBufferId[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.normals.capacity() * 4, data.normals, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Generate a buffer object that you can use to store the Indices data array.
        GLES20.glGenBuffers(1, mIndexBufferId, 0);

        // Bind the buffer to a buffer object. Because GL ES knows the type of the buffer to be GL_ELEMENT_ARRAY_BUFFER,
        /// the index buffer is the one that will know how to interpret the data when a drawing operation is made.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId[0]);

        // Copy the data from the client memory to the buffer object.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, data.indices.capacity() * 2, data.indices, GLES20.GL_STATIC_DRAW);
        // Unbind the buffer.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void loadVertexData(Context context){

        ArrayList<Float> tempStorage = new ArrayList<>();
        ArrayList<Short> indexStorage = new ArrayList<>();

        // DataInputStream reads big-endian values, so the resource must hold big-endian floats.
        InputStream is = context.getResources().openRawResource(RawResources.meshVertices);
        DataInputStream vertexData = new DataInputStream(is);

        try {
            // Reading stops when available() reports 0. On an IOException, the values read so far
            // are kept.
            while(vertexData.available() != 0) {
                tempStorage.add(vertexData.readFloat());
            }
            vertexData.close();
            is.close();

        } catch (IOException ignored) { }

        is = context.getResources().openRawResource(RawResources.meshIndices);
        DataInputStream indexData = new DataInputStream(is);

        try {
            while(indexData.available() != 0){
                // The bit pattern is kept, so indices above 32767 appear negative here but reach
                // the buffer unchanged.
                indexStorage.add(indexData.readShort());
            }
            indexData.close();
            is.close();

        } catch (IOException ignored) { }

        // Each vertex record is 8 floats. For example, 80 floats give 10 vertices: 30 position, 30
        // normal and 20 texture values.
        vertices = new float[(tempStorage.size()/8)*3];
        normals = new float[(tempStorage.size()/8)*3];
        texCoords = new float[(tempStorage.size()/8)*2];


        indices = new short[indexStorage.size()];

        int j = 0, l = 0, m = 0;


        // each vertex record holds 8 floats: position (3), normal (3), texture coordinate (2)
        for(int i = 0; i < tempStorage.size(); i++){
            if(i%8 <= 2){
                vertices[j] = tempStorage.get(i);
                j++;
            }
            else if(i%8 >= 6){
                texCoords[m] = tempStorage.get(i);
                m++;
            }
            else{
                normals[l] = tempStorage.get(i);
                l++;
            }
        }

        for(int i=0; i<indexStorage.size(); i++){
            indices[i] = indexStorage.get(i);
        }
    }


}
