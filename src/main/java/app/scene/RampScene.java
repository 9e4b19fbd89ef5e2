/*
 * Renders the ramp scene. draw() places a scaled textured model, then walks one model-view matrix
 * along X to lay out the two ramp point layers, the upright and flipped blades, the ball and its
 * two rings, cloning the matrix wherever a model needs a transform of its own. onSurfaceCreated
 * has to run on the GL thread before the first draw, to create every part's GL resources.
 * setKpLevel maps the Kp level onto the rings' tilt and size and onto how many points each ramp
 * layer shows.
 */
package app.scene;

import android.content.Context;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a textured model, a ramp and its mirror, two blades, a ball and two rings, all placed
 * relative to one shared model-view matrix.
 */
public class RampScene extends SceneBase {

    /**
     * Roll of the ball about Z in degrees; it is also added to the rings' spin.
     */
    float rollAngle = 0;
    MeshModel ballModel;

    int index;

    ParticleSystem leftRing, rightRing;
    PointLayer rampModel, rampModelMirror;

    MeshModel textureModel;
    MeshData modelData;
    OutlineRenderer bladeModel;


    Context context;

    /**
     * Each path is a list of (x, y, z) triples with y always 0. lowerPath has 30 points ending at
     * x 19.7 and upperPath has 32 ending at x 22.8; up to x 14 the upper path sits 0.5 above the
     * lower one.
     */
    float[] lowerPath = new float[]{0, 0, 0.5f,  1, 0, 0.5f,  2, 0, 0.5f,  3, 0, 0.5f,  4, 0, 0.5f,  5, 0, 0.5f,  6, 0, 0.5f,  7, 0, 0.5f,  8, 0, 0.5f,  9, 0, 0.5f,  10, 0, 0.5f,  11, 0, 0.5f,  12, 0, 0.5f,  13, 0, 0.5f,  14, 0, 0.5f,  14.8f, 0, 0.7f,  15.3f, 0, 1f,  15.8f, 0, 1.4f,  16.2f, 0, 2f,  16.9f, 0, 2.7f,  17.3f, 0, 2.88f,  17.6f, 0, 3f,  18f, 0, 3.05f,  18.45f, 0, 3.05f,  18.7f, 0, 3f,  19.1f, 0, 2.65f,  19.2f, 0, 2.5f,  19.45f, 0, 2f,  19.55f, 0, 1.8f,  19.7f, 0, 1.4f};
    float[] upperPath = new float[]{0, 0, 1,  1, 0, 1,  2, 0, 1,  3, 0, 1,  4, 0, 1,  5, 0, 1,  6, 0, 1,  7, 0, 1,  8, 0, 1,  9, 0, 1,  10, 0, 1,  11, 0, 1,  12, 0, 1,  13, 0, 1,  14, 0, 1,  14.8f, 0, 1.2f,  15.3f, 0, 1.5f,  15.8f, 0, 1.9f,  16.2f, 0, 2.5f,  16.9f, 0, 3.2f,  17.3f, 0, 3.48f,  17.9f, 0, 3.86f,  18.2f, 0, 3.99f,  18.9f, 0, 4.44f,  19.2f, 0, 4.65f,  19.8f, 0, 5.3f,  20f, 0, 5.5f,  20.8f, 0, 5.6f,  21.2f, 0, 5.6f,  21.8f, 0, 5.6f,  22.2f, 0, 5.6f,  22.8f, 0, 5.5f};

    float[] whiteColor = new float[]{1, 1, 1, 1};
    float[] blackColor = new float[]{0, 0, 0, 1};


    public RampScene(Context context, MeshData modelData){
        this.context = context;
        this.modelData = modelData;

        // Uses texture index 0, where GlobeScene's earth uses 1.
        ballModel = new TextureLoader(modelData, 0);

        // 80 particles per ring, with the left ring built with resetSide true.
        leftRing = new ParticleSystem(this.context, 80, true);
        rightRing = new ParticleSystem(this.context, 80, false);

        // Both ramps get the same path arrays; the mirror copy differs only in the matrix it is
        // drawn with.
        rampModel = new PointLayer(this.context, 150, lowerPath, upperPath);
        rampModelMirror = new PointLayer(this.context, 150, lowerPath, upperPath);

        bladeModel = new OutlineRenderer();
        textureModel = new TextureMeshModel(modelData);

        rollAngle = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl){
    }

    @Override
    public void draw(int mProgram, float[] mMVPMatrix, float[] mvMatrix, float azimuth, float elevation, float twist){

        float[] mScratch = new float[16];

        // The steps below change mvMatrix in place, so each later translation builds on the
        // earlier ones. A model that needs its own transform works on a clone.
        Matrix.translateM(mvMatrix, 0, -18, 0, -33.7f);
        // Azimuth turns about Y, and elevation is offset by -90 about X, so even elevation 0
        // leaves a quarter turn.
        Matrix.rotateM(mvMatrix, 0, azimuth, 0, 1, 0);
        Matrix.rotateM(mvMatrix, 0, -90 + elevation, 1, 0, 0);


        // Scaling a clone by 8 keeps the scale out of the ramp, blade and ball transforms that
        // follow.
        float[] sMatrix = mvMatrix.clone();

        Matrix.scaleM(sMatrix, 0, 8, 8, 8);
        Matrix.multiplyMM(mScratch, 0, mMVPMatrix, 0, sMatrix, 0);
        textureModel.draw(mProgram, mScratch);


        // From here on, the ramps and blades sit 13 units along X from the scene origin.
        Matrix.translateM(mvMatrix, 0, 13, 0, 0);
        rampModel.draw(mMVPMatrix, mvMatrix, azimuth, elevation);

        // Cloned so that the 180-degree flip below stays out of mvMatrix, which goes on to place
        // the ball.
        float[] mrMatrix = mvMatrix.clone();
        Matrix.multiplyMM(mScratch, 0, mMVPMatrix, 0, mrMatrix, 0);
        bladeModel.draw(mProgram, mScratch);

        // Rotating 180 degrees about X negates y and z, so the second blade and the mirrored ramp
        // are drawn upside down relative to the first.
        Matrix.rotateM(mrMatrix, 0, -180, 1, 0, 0);
        Matrix.multiplyMM(mScratch, 0, mMVPMatrix, 0, mrMatrix, 0);
        bladeModel.draw(mProgram, mScratch);

        rampModelMirror.draw(mMVPMatrix, mrMatrix, azimuth, elevation);


        // Added to the earlier shift of 13, this puts the ball 33 units along X from where the
        // ramp chain began.
        Matrix.translateM(mvMatrix, 0, 20, 0, 0);

        Matrix.rotateM(mvMatrix, 0, rollAngle, 0, 0, 1);
        // This rotation and the next one about Y cancel, leaving only the roll about Z.
        Matrix.rotateM(mvMatrix, 0, -10, 0, 1, 0);

        Matrix.rotateM(mvMatrix, 0, 10, 0, 1, 0);
        Matrix.multiplyMM(mScratch, 0, mMVPMatrix, 0, mvMatrix, 0);

        ballModel.draw(mProgram, mScratch);

        float[] lvMatrix = mvMatrix.clone();
        // A tilt argument of 0 always passes ParticleSystem's above -10 test, so both rings are
        // drawn on every frame.
        leftRing.draw(mProgram, mMVPMatrix, lvMatrix, azimuth + rollAngle, 0, 0);

        float[] rvMatrix;
        // Both names refer to one array, so the rotations that follow on lvMatrix also turn
        // rvMatrix, which rightRing draws with.
        rvMatrix = lvMatrix = mvMatrix.clone();
        Matrix.rotateM(lvMatrix, 0, -180, 0, 1, 0);

        Matrix.rotateM(lvMatrix, 0, -8, 0, 1, 0);
        Matrix.rotateM(lvMatrix, 0, -8, 1, 0, 0);

        // The right ring spins the other way, with both azimuth and roll negated.
        rightRing.draw(mProgram, mMVPMatrix, rvMatrix, -azimuth - rollAngle, 0, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config){
        // GL objects need a live context, so they are created here on every surface creation
        // rather than in the constructor.
        leftRing.onSurfaceCreated(gl, config, context);
        rightRing.onSurfaceCreated(gl, config, context);

        rampModel.onSurfaceCreated(gl, config, context);
        rampModelMirror.onSurfaceCreated(gl, config, context);

        ballModel.uploadBuffers(gl, context);
        ballModel.loadTexture(gl, context, 0);

        textureModel.uploadBuffers(gl, context);
        textureModel.loadTexture(gl, context, 0);

        bladeModel.initialize(context);
    }

    @Override
    public void setViewerLocation(double latitude, double longitude){
    }


    @Override
    public void setKpLevel(float kpLevel){

        // Both rings take the same tilt and size derived from Kp, and setEnabled(false) is stored
        // in each.
        leftRing.setTilt(intensityFor(kpLevel));
        leftRing.setSize(radiusFor(kpLevel));
        leftRing.setEnabled(false);

        rightRing.setTilt(intensityFor(kpLevel));
        rightRing.setSize(radiusFor(kpLevel));
        rightRing.setEnabled(false);

        // Passed to both layers as their visible count: Kp 5 gives 5 * 22 + 10 = 120, and Kp 0
        // gives 10.
        int nodesQty = getFrameIndex(kpLevel);

        rampModel.setVisibleCount(nodesQty);
        rampModelMirror.setVisibleCount(nodesQty);
    }

    @Override
    public void setViewerVisible(boolean visible){
    }
    public int getFrameIndex(float kpLevel){
        // The cast binds before the multiplication, so the level is truncated first: 2.7 gives 2
        // * 22 + 10 = 54.
        return (int)kpLevel*22 + 10;
    }
}
