/*
 * Tests the GL layer on a software renderer in two ways. The first draws an 8x8 picture through
 * MaskCompositeFilter with an 8x8 mask into an offscreen FrameBuffer and reads every pixel back,
 * checking kept, half-covered and cleared quarters. The second attaches a VideoTextureView and a
 * SurfaceView to an activity, waits for their surfaces and the render thread's GL context, then
 * asks for one frame and checks the colour it cleared to. The application context is set before
 * each test because GlBuffers needs it to load shaders.
 */
package com.brivolia.touchretouch.cn.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.brivolia.touchretouch.cn.MyApplication;
import com.brivolia.touchretouch.cn.opengl.core.FrameBuffer;
import com.brivolia.touchretouch.cn.opengl.core.TextureUtils;
import com.brivolia.touchretouch.cn.opengl.egl.EglSurface;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.opengl.filter.MaskCompositeFilter;
import com.brivolia.touchretouch.cn.opengl.util.GlBuffers;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The GL layer on the renderer stand-in (stubs/test-java/glstub: Mesa through LWJGL): a picture
 * composited with a mask by MaskCompositeFilter into a FrameBuffer, and the surfaces a
 * VideoTextureView and a SurfaceView get once on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MaskCompositeFilterTest {
    /**
     * Quarters are 4x4; the sample points at 1 and 6 sit inside their quarters, away from the
     * seams where sampling could mix colours.
     */
    private static final int W = 8;
    private static final int H = 8;

    @Before
    public void setContext() {
        // GlBuffers reads the shaders through the application context that MyApplication keeps.
        MyApplication.appContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void compositesPictureWithMaskIntoFrameBuffer() {
        // Picture: red, green / blue, white quarters. Mask: top half opaque, bottom-left quarter
        // half opaque, bottom-right quarter clear.
        Bitmap picture = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean left = x < W / 2;
                boolean top = y < H / 2;
                picture.setPixel(x, y, top ? (left ? Color.RED : Color.GREEN) : (left ? Color.BLUE : Color.WHITE));
                // The mask's alpha sets the coverage: BLACK is fully opaque, argb(128, …) is half
                // and TRANSPARENT is none.
                mask.setPixel(x, y, top ? Color.BLACK : (left ? Color.argb(128, 0, 0, 0) : Color.TRANSPARENT));
            }
        }

        EglCore core = new EglCore(null, EglCore.FLAG_RECORDABLE);
        // A window surface on a fresh SurfaceTexture gives the context something to be current on;
        // the drawing itself goes into the FrameBuffer.
        EglSurface window = new EglSurface(core, new Surface(new SurfaceTexture(false)), true);
        window.makeCurrent();
        int pictureTexture = TextureUtils.loadTexture(picture, -1, false);
        int maskTexture = TextureUtils.loadTexture(mask, -1, false);
        MaskCompositeFilter filter = new MaskCompositeFilter();
        FrameBuffer frameBuffer = new FrameBuffer();
        // The framebuffer is bound at the picture's size before the viewport and clear. Clearing
        // to transparent black means the cleared quarter's zeros come from the filter, not from
        // leftover memory.
        frameBuffer.bind(W, H);
        GLES20.glViewport(0, 0, W, H);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Picture and mask share one set of texture coordinates, so mask pixels line up with
        // picture pixels.
        filter.render(pictureTexture, maskTexture, GlBuffers.VERTEX_BUFFER, GlBuffers.TEXTURE_BUFFER, GlBuffers.TEXTURE_BUFFER);
        ByteBuffer pixels = ByteBuffer.allocateDirect(W * H * 4);
        // Read while the framebuffer is still bound; after unbind the read would come from the
        // window surface.
        GLES20.glReadPixels(0, 0, W, H, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // GL objects are freed while the context is still current, before the surface and the
        // context go.
        frameBuffer.unbind();
        frameBuffer.release();
        filter.release();
        GLES20.glDeleteTextures(2, new int[]{pictureTexture, maskTexture}, 0);
        window.release();
        core.release();

        // MaskCompositeFilter flips t, so the picture stands upright in GL's bottom-up rows: the
        // read-back's first row is the picture's last, as the screens' captures expect.
        assertPixel(pixels, 1, 1, 255, 0, 0, 255);       // top-left: red, kept
        assertPixel(pixels, 6, 1, 0, 255, 0, 255);       // top-right: green, kept
        assertPixel(pixels, 1, 6, 0, 0, 128, 128);       // bottom-left: blue at half (premultiplied)
        assertPixel(pixels, 6, 6, 0, 0, 0, 0);           // bottom-right: cleared
    }

    /** Checks the picture's pixel (x, y), counted from its top-left corner, in the read-back. */
    private static void assertPixel(ByteBuffer pixels, int x, int y, int r, int g, int b, int a) {
        // Rows in the read-back run bottom-up: picture pixel (1, 1) is row 8 − 1 − 1 = 6, at byte
        // (6·8 + 1)·4 = 196.
        int i = ((H - 1 - y) * W + x) * 4;
        int[] actual = {pixels.get(i) & 0xff, pixels.get(i + 1) & 0xff, pixels.get(i + 2) & 0xff, pixels.get(i + 3) & 0xff};
        int[] expected = {r, g, b, a};
        for (int c = 0; c < 4; c++) {
            // One level of slack per channel allows for rounding, such as half alpha giving 127 or
            // 128.
            assertTrue("pixel (" + x + "," + y + ") channel " + c + ": expected " + expected[c] + " got " + actual[c],
                    Math.abs(expected[c] - actual[c]) <= 1);
        }
    }

    @Test
    public void viewsOnScreenGetTheirSurfaces() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoTextureView textureView = new VideoTextureView(activity, null);
        SurfaceView surfaceView = new SurfaceView(activity);
        AtomicReference<Surface> holderSurface = new AtomicReference<>();
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holderSurface.set(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        CountDownLatch created = new CountDownLatch(1);
        CountDownLatch drawn = new CountDownLatch(1);
        int[] read = new int[4];
        // The renderer clears to opaque green and reads back one pixel on the render thread. The
        // latch's countDown and the later await make the values written to read visible to the
        // test thread.
        textureView.setRenderer(new VideoTextureView.Renderer() {
            @Override
            public void onSurfaceChanged(int width, int height) {
            }

            @Override
            public void onGlCreated(EglCore core) {
                created.countDown();
            }

            @Override
            public void drawFrame(SurfaceTexture surfaceTexture) {
                GLES20.glClearColor(0f, 1f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                ByteBuffer pixel = ByteBuffer.allocateDirect(4);
                GLES20.glReadPixels(0, 0, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
                for (int c = 0; c < 4; c++) read[c] = pixel.get(c) & 0xff;
                drawn.countDown();
            }

            @Override
            public void onFrameEnd() {
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(textureView, new FrameLayout.LayoutParams(120, 80));
        root.addView(surfaceView, new FrameLayout.LayoutParams(60, 60));
        // Attaching the views and idling the main looper lets layout run, which is when the
        // TextureView receives its SurfaceTexture and the SurfaceView's holder its Surface.
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("TextureView got no SurfaceTexture", textureView.getSurfaceTexture());
        assertNotNull("SurfaceView's holder got no Surface", holderSurface.get());
        assertTrue("the render thread made no GL context", created.await(10, TimeUnit.SECONDS));
        // Hands the view its own SurfaceTexture to request a frame, which should reach drawFrame.
        textureView.sendTexture(textureView.getSurfaceTexture());
        assertTrue("the render thread drew no frame", drawn.await(10, TimeUnit.SECONDS));
        assertEquals(0, read[0]);
        assertEquals(255, read[1]);
        assertEquals(0, read[2]);
        assertEquals(255, read[3]);
        // Ends the render thread the view started.
        textureView.sendRelease();
    }
}
