package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.AdaGL;
import adapter.AdaIO;
import adapter.Manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A screenshot a script asks for is saved as a PNG by the next paint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenshotTest.Gles.class)
public class ScreenshotTest {
    static final String SHOT = Script.name(1218259636, 1);

    /** The GL driver answers no extensions. */
    @Implements(GLES20.class)
    public static class Gles {
        @Implementation
        protected static String glGetString(int name) {
            return "";
        }
    }

    public static class Host extends AdaApplicationImp {
        public Manager initManager(AdaContext context) {
            return null;
        }

        public void initMoudle() {
        }

        public boolean noPause() {
            return false;
        }
    }

    /** A script on a w x h screen asks for a screenshot; two paints later the png is read back. */
    static Bitmap shoot(String file, int w, int h) throws Exception {
        Vm vm = new Vm();
        ScriptSettings.setNum("RealScreenW", w);
        ScriptSettings.setNum("RealScreenH", h);
        ScriptSettings.refreshCache();
        Script s = new Script();
        s.fn("Main_0").str(file).call(SHOT, 0).op(9, 0).op(10, 0).op(14, 0);
        GsManager manager = vm.boot(s, Robolectric.buildActivity(Host.class).get());
        AdaGL gl = new AdaGL(w, h);
        manager.paintFrame(gl);
        manager.paintFrame(gl);
        return BitmapFactory.decodeStream(AdaIO.getFileContent(file));
    }

    @Test
    public void nextPaintSavesThePng() throws Exception {
        Bitmap png = shoot("shot.png", 3, 2);
        assertEquals(3, png.getWidth());
        assertEquals(2, png.getHeight());
    }

    /** On a screen wider than 4096 pixels each row still fits the buffer it is read into. */
    @Test
    public void aScreenWiderThan4096PixelsIsSavedWhole() throws Exception {
        assertEquals(4100, shoot("wide.png", 4100, 1).getWidth());
    }
}
