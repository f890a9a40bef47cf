/*
 * Checks that the images a composite layer shows are uploaded to the GPU before its frame is
 * painted, and that a preload finishes in the background. UploadGL adds a glTexImage2D counter on
 * top of HostGL. start() writes two 2x2 images and a one-channel set.ce, then boots a page that
 * preloads b.ie once and, every frame, composites set.ce at frame 0 and draws it. The test starts
 * AdaTask before booting, and tearDown stops it.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaTask;

import android.opengl.GLES20;

import java.nio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What a layer will draw is uploaded before its frame, preloading reads in the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResourceTest.UploadGL.class)
public class ResourceTest {
    static final String COMPOSITE = Script.name(-1478424481, 2), PRELOAD = Script.name(-719616053, 1);

    /** HostGL that also counts texture uploads. */
    @Implements(GLES20.class)
    public static class UploadGL extends HostGL {
        /**
         * Static, so the test zeroes it after boot; uploads made while booting are not counted.
         */
        static int uploads;

        @Implementation
        protected static void glTexImage2D(int target, int level, int format, int width, int height, int border,
                int pixelFormat, int type, Buffer pixels) {
            uploads++;
        }
    }

    @After
    public void tearDown() {
        AdaTask.stop();
    }

    /** set.ce: one channel showing a.ie at frame 0 and b.ie from frame 1; the page draws frame 0. */
    static Stage start() throws Exception {
        Stage stage = new Stage();
        Stage.image("a.ie", 2, 2);
        Stage.image("b.ie", 2, 2);
        float[] none = {};
        // Each Ce.key gives 18 floats; the keys for frames 0 and 1 are packed back to back into
        // one 36-float channel.
        float[] keys = new float[36];
        System.arraycopy(Ce.key(0, 4, 0, 0, 0, 0, 1, 0, 1, -1, -1), 0, keys, 0, 18);
        System.arraycopy(Ce.key(1, 4, 1, 0, 0, 0, 1, 0, 1, -1, -1), 0, keys, 18, 18);
        new Ce(new String[0], new String[0], new String[0], new String[] {"a.ie", "b.ie"})
                .seq(2, false, 0, new int[0], none, none, Ce.ch(keys, none, none, none, none))
                .write("set.ce");
        Script page = new Script();
        Script.Fn f = Stage.camera(page.fn("Main_0"), 0, 35);
        f.str("b.ie").call(PRELOAD, 2).op(9, 0);
        // The camera setup and the preload run once; every later frame jumps back to here.
        int loop = f.pc();
        f.num(1).op(5, 0).call(Stage.BEGIN, 2).op(9, 0)
                .str("set.ce").num(0).call(COMPOSITE, 2).dec(0).dec(0).dec(0).call(Stage.DRAW, 2).op(9, 0)
                .call(Stage.SUSPEND, 2).op(9, 0).jump(16, loop);
        return stage.start(page);
    }

    @Test
    public void prefetchUploadsTheLayersImagesAndPreloadRegistersInTheBackground() throws Exception {
        AdaTask.start();
        Stage stage = start();
        UploadGL.uploads = 0;
        assertEquals(1, stage.run().size());
        // a.ie is drawn; b.ie, shown by a later key, was uploaded with it.
        assertEquals(2, UploadGL.uploads);
        // Polls at most 100 times, 10 ms apart, and updates the engine between waits; the loop
        // ends as soon as b.ie is cached.
        for (int i = 0; i < 100 && VideoMemoryManager.getCached("b.ie") == null; i++) {
            Thread.sleep(10);
            stage.update();
        }
        assertTrue(VideoMemoryManager.getCached("b.ie") instanceof ImageSprite);
    }
}
