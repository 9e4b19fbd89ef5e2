/*
 * Moves one point sprite along x at a fixed speed and steers its height between two paths. Each
 * path is a flat array of triples read as x at offset 0 and height at offset 2. Each draw call
 * renders the current position, then advances one step: it moves the ball, updates the path
 * indices, applies path corrections and zone effects, and respawns the ball through reset when it
 * leaves the course.
 */
package app.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.Random;

public class BallPhysics{
    float posX, posY;
    float speedX, speedY;
    float[] lowerPath;
    float[] upperPath;
    Random random = new Random();


    int upperIndex, lowerIndex;
    boolean flipped;
    float maxX;


    public BallPhysics(float[] lowerPath, float[] upperPath){
        // reset reads no path fields, so calling it before the arrays are assigned is harmless.
        reset(true);
        this.lowerPath = lowerPath;
        this.upperPath = upperPath;
        lowerIndex = 0;
        upperIndex = 0;
        flipped = false;
    }

    public void draw(float[] mMVPMatrix, float[] mvMatrix, int lightPosIndex, float azimuth, float elevation){

        float[] mScratch = new float[16];

        Matrix.translateM(mvMatrix, 0, posX, 0, posY);
        Matrix.multiplyMM(mScratch, 0, mMVPMatrix, 0, mvMatrix, 0);

        GLES20.glUniformMatrix4fv(lightPosIndex, 1, false, mScratch, 0);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);

        posX += speedX;
        posY += speedY;

        // Each index moves forward at most one triple per frame, once posX passes that triple's x.
        if(upperIndex != -1 && posX > upperPath[3*upperIndex]) upperIndex += 1;
        if(lowerIndex != -1 && posX > lowerPath[3*lowerIndex]) lowerIndex += 1;

        // -1 means past the last triple and stays until reset; for example, length 9 with index 3
        // gives 11 > 8.
        if(3*upperIndex + 2 > upperPath.length - 1) upperIndex = -1;
        if(3*lowerIndex + 2 > lowerPath.length - 1) lowerIndex = -1;

        // push back up when below the lower path
        if(lowerIndex != -1 && posY < lowerPath[3*lowerIndex + 2]){
            // The pull is proportional to depth: height 0.9 under a path value of 1.0 adds 0.008
            // to speedY.
            speedY += (lowerPath[3*lowerIndex + 2] - posY) * 0.08;
        }

        // push back down when above the upper path
        if(upperIndex != -1 && (posX < 17 | !flipped) && posY > upperPath[3*upperIndex + 2]){
            speedY -= (posY - upperPath[3*upperIndex + 2]) * 0.08;
        }

        if(flipped==false && posX > 19){
            speedX -= 0.001f;
            speedY -= 0.02f;
        }
        else if(flipped == true && posX > 17 && posX < 19){
            if(speedY > 0.03f) {
                speedY -= 0.008f;
            }
        }


        if(posX >= maxX){
            reset(false);
        }
        else if(posX < 21 && posX > 19 && posY < 1.04){
            reset(false);
        }

    }

    public void reset(boolean atBeginning){
        if (atBeginning){
            posX = random.nextFloat()*22 - 2;
        }
        else{
            posX = -2;
        }
        maxX = random.nextFloat()*8 + 23f;
        posY = (random.nextFloat() - 0.5f) * 0.5f + 1f;
        speedX = 0.1f;
        speedY = 0;

        flipped = random.nextFloat() < 0.1;

        upperIndex = 0;
        lowerIndex = 0;
    }

}
