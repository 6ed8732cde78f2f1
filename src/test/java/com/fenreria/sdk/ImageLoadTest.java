/*
 * Loads a PNG and a GIF from the cdn.ads.example media path into an ImageView, through the manager
 * ManagerFactory makes for the view's context. Loading is asynchronous, so each check comes after
 * StandIn.runUntil has pumped the main looper and the computation scheduler until the view holds a
 * drawable.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Images from the stand-in, loaded the way the ad views load them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadTest {

    @Test
    public void showsImageInView() throws Exception {
        StandIn.initialize();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ManagerFactory.createManager(view.getContext()).load("https://cdn.ads.example/media/image.png").into(view);
        assertTrue(StandIn.runUntil(() -> view.getDrawable() != null));
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // 64 is the width of the PNG served at that path, and the pixel at (10, 10) must match it
        // exactly, which needs real decoding from the class's NATIVE graphics mode.
        assertEquals(64, bitmap.getWidth());
        assertEquals(0xff1e88e5, bitmap.getPixel(10, 10));
    }

    /** A GIF becomes the animated drawable, which moves on to its next frame by itself. */
    @Test
    public void animatesGif() throws Exception {
        StandIn.initialize();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ManagerFactory.createManager(view.getContext()).load("https://cdn.ads.example/media/image.gif").into(view);
        assertTrue(StandIn.runUntil(() -> view.getDrawable() != null));
        CallbackDrawable gif = (CallbackDrawable) view.getDrawable();
        assertTrue(gif.isRunning());
        // The GIF served at that path has two frames.
        assertEquals(2, gif.timeline.count());
        // The test never advances a frame: the index reaches 1 only if the drawable schedules its
        // next frame on the looper or scheduler that runUntil drives.
        assertTrue(StandIn.runUntil(() -> gif.getCurrentIndex() == 1));
    }
}
