/*
 * Before each screenshot the loop runs thirty steps, each advancing the main looper by 100 ms and
 * sleeping 100 ms. That gives about three seconds per tab, so both posted UI work and answers
 * arriving on other threads get to run. Each page is drawn from the window's decor view into an
 * ARGB_8888 bitmap and written as a PNG named after its tab index. NATIVE graphics mode is what
 * makes the drawing produce real pixels.
 */
package com.dravitro.auroranotifier;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.ReplacementServer;

/**
 * The start, not a test: Robolectric is the phone. Starts the replacement server (stubs/), then
 * MainActivity as Android would, shows each tab in turn and saves a picture of each screen under
 * target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        // The phone: location and notifications allowed, and a network fix in Tromsø.
        Phone.at(69.65, 18.96);

        // setup() drives create, start, resume and visible, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists, and the result is not needed.
        dir.mkdirs();
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            pager.setCurrentItem(tab);
            // Lets the pages load what they ask the servers for.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view must already be laid out, since createBitmap refuses a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File(dir, "tab" + tab + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + file + ": " + pager.getAdapter().getPageTitle(tab));
        }
    }
}
