/*
 * Renders the wallpaper engine into a plain Bitmap by giving it a proxied SurfaceHolder whose
 * canvas draws into that bitmap. The first draw runs with nothing stored, so the no_image drawable
 * must fill the frame. The second runs after ImageDataIo has stored a blue picture, so the frame's
 * middle must turn blue. NATIVE graphics mode makes Canvas draw real pixels that can be read back.
 */
package jp.co.calrotec.evagate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.io.IOException;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallPaperServiceTest {

    @Test
    public void drawsTheStoredPictureOverTheSurfaceOrNoImageWhenNoneIsStored() throws IOException {
        LiveWallPaperService service = Robolectric.setupService(LiveWallPaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();

        Bitmap frame = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        engine.onSurfaceChanged(holderOf(frame), PixelFormat.RGBA_8888, 40, 60);
        // (39, 59) is the last pixel of the 40x60 frame, so this checks that the stretched
        // no_image reaches the far corner.
        assertEquals(0xFF9E9E9E, frame.getPixel(39, 59));

        Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // The 4x4 picture is stored as JPEG, and the redraw stretches it over the whole 40x60
        // frame, so (20, 30) is covered.
        new ImageDataIo(service).saveImage(blue);
        engine.onSurfaceRedrawNeeded(holderOf(frame));
        int pixel = frame.getPixel(20, 30);
        // Ranges, not Color.BLUE exactly, because JPEG compression and scaling can shift the
        // channels slightly.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
    }

    /** A surface holder whose canvas draws into the frame. */
    private static SurfaceHolder holderOf(Bitmap frame) {
        Canvas canvas = new Canvas(frame);
        // Every method except lockCanvas returns null, which is enough for draw:
        // unlockCanvasAndPost returns void and so does nothing here.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
    }
}
