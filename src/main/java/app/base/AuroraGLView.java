/*
 * Hosts an OpenGL ES 2 SceneRenderer and turns touch input into renderer changes. One-finger drags
 * become X and Y sensitivity values, and a quick second tap at the same spot or a two-finger pinch
 * toggles between two zoom levels. View angles and the zoom flag are saved to and restored from
 * app.prefs under keys suffixed with the renderer's mode, so each mode keeps its own view. Most
 * renderer calls are posted with queueEvent to the GL thread, but some go to the renderer on the
 * calling thread.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import app.scene.LocationPoint;
import app.scene.MeshData;
import app.scene.SceneRenderer;

import com.dravitro.auroranotifier.AuroraApplication;

import java.util.Map;

public class AuroraGLView extends GLSurfaceView {

    private SceneRenderer renderer;

    AuroraApplication app;
    Context context;

    /**
     * Position of the previous single-finger move; a zero Y is read as no earlier sample.
     */
    float lastTouchY = 0.0f;
    float lastTouchX = 0.0f;

    float pinchX0 = 0.0f;
    float pinchY0 = 0.0f;
    float pinchX1 = 0.0f;
    float pinchY1 = 0.0f;

    /**
     * Finger distance at the first two-finger move of a pinch, the baseline both pinch thresholds
     * scale.
     */
    float pinchStartDistance = 0.0f;
    boolean pinchActive;

    long lastMoveTime = 0;

    float lastDownY = 0.0f;
    float lastDownX = 0.0f;

    long lastDownTime = 0;
    int tapCount = 0;

    /**
     * Which of the two zoom levels was last requested; flipped on this thread as soon as a change
     * is queued, and saved per mode.
     */
    boolean zoomedIn;
    /**
     * Set after a double tap toggles zoom, so the next qualifying down only clears it instead of
     * toggling again.
     */
    boolean tapHandled;

    public AuroraGLView(Context context, MeshData meshData, int mode){
        super(context);
        // GLSurfaceView needs the client version set before setRenderer, so this call must stay
        // ahead of it.
        setEGLContextClientVersion(2);
        this.context = context;
        app = (AuroraApplication) context.getApplicationContext();
        meshData.useFlatTexture = app.prefs.getBoolean("nightEarth", true);
        meshData.useAltTexture = app.prefs.getBoolean("animateNorthernLight", true);
        // Goes through the override below, which also stores the renderer in the field every other
        // method uses.
        setRenderer(new SceneRenderer(context, meshData, mode));
        zoomedIn = false;
        tapHandled = false;
        pinchActive = false;
    }

    public void restoreView() {
        // The mode number picks the key set, e.g. mode 1 reads xAngle1; 29 and 53 apply when
        // nothing was saved.
        String suffix = Integer.toString(renderer.getMode());
        renderer.setMotion(
                app.prefs.getFloat("xAngle" + suffix, 29),
                app.prefs.getFloat("yAngle" + suffix, 53),
                app.rotationSpeed,
                0);
        // The zoom helpers are called directly here rather than through queueEvent as the touch
        // handler does.
        zoomedIn = app.prefs.getBoolean("zoomedIn" + suffix, false);
        if (!zoomedIn) {
            zoomOut(app.screenWidth, app.screenHeight);
        } else {
            zoomIn(app.screenWidth, app.screenHeight);
        }
    }

    public void saveView() {
        // The horizontal velocity is kept in app.rotationSpeed, and restoreView passes it back as
        // the third setMotion argument.
        app.rotationSpeed = renderer.getVelocityX();
        // Keys mirror restoreView, so both must change together.
        SharedPreferences.Editor _editor = app.prefs.edit();
        String suffix = Integer.toString(renderer.getMode());
        _editor.putFloat("xAngle" + suffix, renderer.getAngleX());
        _editor.putFloat("yAngle" + suffix, renderer.getAngleY());
        _editor.putBoolean("zoomedIn" + suffix, zoomedIn);
        _editor.apply();
    }

    public void setViewerLocation(double latitude, double longitude) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setViewerLocation(latitude, longitude);
            }
        });
    }

    public void setOvalMaps(Map dataNorth, Map indexesNorth,
                                   Map spansNorth, Map dataSouth,
                                   Map indexesSouth, Map spansSouth) {
        // Passed straight to the renderer on the calling thread, without queueEvent.
        renderer.setLookupTables(dataNorth, indexesNorth, spansNorth, dataSouth, indexesSouth, spansSouth);
    }

    public void zoomIn(int c, int v) {
        // The ratio is v over c, height over width as the callers pass them. 1080 by 2400 gives
        // 2.22 and zoom 1.5; 800 by 1200 gives 1.5 and, since c exceeds 700, zoom 1.5; 600 by 900
        // gives zoom 1.8; 1920 by 1080 gives 0.56 and zoom 2.0. Exactly 1.0 or 1.75 falls to the
        // last branch.
        float comparison = (float) v / (float) c;
        if(comparison > 1.75f) {
            renderer.setZoom(1.5f);
        }
        else if (comparison > 1.0f && comparison < 1.75f && c > 700){
            renderer.setZoom(1.5f);
        }
        else if (comparison > 1.0f && comparison < 1.75f){
            renderer.setZoom(1.8f);
        }
        else {
            renderer.setZoom(2.0f);
        }
    }
    public void zoomOut(int c, int v) {
        // Uses the same ratio bands as zoomIn, so each zoom-in level has its own partner: 1.5
        // pairs with 0.0, 1.8 with 0.6, 2.0 with 1.0.
        float comparison = (float) v / (float) c;
        if(comparison > 1.75f) {
            renderer.setZoom(0.0f);
        }
        else if (comparison > 1.0f && comparison < 1.75f && c > 700){
            renderer.setZoom(0.0f);
        }
        else if (comparison > 1.0f && comparison < 1.75f){
            renderer.setZoom(0.6f);
        }
        else {
            renderer.setZoom(1.0f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e != null) {

            // Only one- and two-pointer events are handled; three or more fingers are ignored but
            // still consumed.
            int pointerCount = e.getPointerCount();

            if(pointerCount == 1) {

                // Single-finger input is dropped until a renderer has been set.
                if(renderer != null) {
                    if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        float x = e.getX();
                        float y = e.getY();
                        // The first move on a fresh view only records a position. Positions are
                        // not cleared when a finger lifts, so a later drag's first move is
                        // measured from the previous drag's end and counts only inside the 50 ms
                        // window.
                        if (lastTouchY != 0.0f) {
                            final float decX = x - lastTouchX;
                            final float decY = y - lastTouchY;
                            long currentTime = System.currentTimeMillis();
                            long millis = currentTime - lastMoveTime;
                            // A delta counts only within 50 ms either way of the last move and
                            // when its size is at least 5 and under 150 pixels; it is divided by
                            // 3, so a 30-pixel step gives 10, while 3 or 200 pixels give 0.
                            if ((millis < 50 && millis >= 0
                                    || millis > -50 && millis <= 0)
                                    && (decX < 150 && decX >= 5
                                    || decX > -150 && decX <= -5)) {

                                queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.setSensitivityX(decX / 3);
                                    }
                                });

                            } else {
                                queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.setSensitivityX(0f);
                                    }
                                });
                            }

                            // The Y axis is judged on its own, independently of X.
                            if ((millis < 50 && millis >= 0
                                    || millis > -50 && millis <= 0)
                                    && (decY < 150 && decY >= 5
                                    || decY > -150 && decY <= -5)) {

                                queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.setSensitivityY(decY / 3);
                                    }
                                });

                            } else {
                                queueEvent(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderer.setSensitivityY(0f);
                                    }
                                });
                            }
                        }
                        lastTouchX = x;
                        lastTouchY = y;
                        lastMoveTime = System.currentTimeMillis();
                    }
                    else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        float x = e.getX();
                        float y = e.getY();
                        // A zero lastDownY means no earlier down was recorded. Every down records
                        // its time, so the first two downs on a fresh view can be a double tap.
                        long currentTime = System.currentTimeMillis();
                        if(lastDownY != 0.0f) {
                            float deltaX = x - lastDownX;
                            float deltaY = y - lastDownY;
                            long millis = currentTime - lastDownTime;
                            // A second down counts as a double tap 50 to 350 ms after the previous
                            // down and under 50 pixels away on both axes. With downs at 0, 200 and
                            // 400 ms the second toggles zoom and the third only clears tapHandled.
                            if(millis > 50 && millis < 350
                                    && deltaY > -50 && deltaY < 50
                                    && deltaX > -50 && deltaX < 50
                                    && !tapHandled) {
                                if(zoomedIn) {
                                    // zoomedIn flips now while the zoom itself runs later on the
                                    // GL thread.
                                    queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            zoomOut(app.screenWidth, app.screenHeight);
                                        }
                                    });
                                    zoomedIn = false;
                                    tapHandled = true;
                                }
                                else {
                                    queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            zoomIn(app.screenWidth, app.screenHeight);
                                        }
                                    });
                                    zoomedIn = true;
                                    tapHandled = true;
                                }
                            }
                            else {
                                tapHandled = false;
                            }
                        }
                        lastDownX = x;
                        lastDownY = y;
                        lastDownTime = currentTime;
                    }

                }
                // Any single-pointer event ends the pinch, so the next two-finger move takes a new
                // baseline; this runs even without a renderer.
                pinchActive = false;
            }
            else if (pointerCount == 2){
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    float x0 = e.getX(0);
                    float y0 = e.getY(0);
                    float x1 = e.getX(1);
                    float y1 = e.getY(1);

                    pinchX0 = x0;
                    pinchY0 = y0;
                    pinchX1 = x1;
                    pinchY1 = y1;
                    float deltaX = x1 - x0;
                    float deltaY = y1 - y0;
                    float distance = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));

                    if (pinchActive) {
                        // With a 200-pixel baseline, spreading past 300 zooms in and closing below
                        // 150 zooms out. The baseline is kept for the whole pinch, so one pinch
                        // can zoom in and back out.
                        if (distance > (pinchStartDistance * 1.5) && !zoomedIn) {
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    zoomIn(app.screenWidth, app.screenHeight);
                                }
                            });
                            zoomedIn = true;
                        } else if (distance < (pinchStartDistance * .75) && zoomedIn) {
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    zoomOut(app.screenWidth, app.screenHeight);
                                }
                            });
                            zoomedIn = false;
                        }

                    } else {
                        // The first two-finger move sets the baseline and zeroes both
                        // sensitivities set by drags.
                        pinchStartDistance = distance;
                        pinchActive = true;

                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                renderer.setSensitivityX(0);
                                renderer.setSensitivityY(0);
                            }
                        });

                    }
                }
            }
        }
        // Every event, including a null one, is reported as consumed.
        return true;
    }

    public void setViewerVisible(boolean visible) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setViewerVisible(visible);
            }
        });
    }

    public void setKpLevel(float level) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setKpLevel(level);
            }
        });
    }

    public void setObservationPoints(LocationPoint[] points) {
        // Called on the renderer directly, not through queueEvent.
        renderer.setObservationPoints(points);
    }

    public void setRenderer(SceneRenderer renderer) {
        // Keeps the renderer for the other methods; GLSurfaceView accepts only one setRenderer
        // call per view, so a second call throws.
        this.renderer = renderer;
        super.setRenderer(renderer);
    }
}
