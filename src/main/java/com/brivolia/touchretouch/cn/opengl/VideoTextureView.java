/*
 * Shows OpenGL output in a TextureView by running all EGL and drawing work on its own looper
 * thread, started from the constructor. The UI-thread callbacks and the public send methods only
 * queue messages, and RenderHandler runs them in order. It creates the EGL context and window
 * surface when the texture appears, redraws on size changes and draws each frame through the
 * supplied Renderer. A second EGL surface shares the same context; it is built from a Surface
 * given to sendSurface and receives onFrameEnd output on sendRender. sendRelease tears everything
 * down and stops the thread.
 */
package com.brivolia.touchretouch.cn.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.brivolia.touchretouch.cn.opengl.egl.EglSurface;
import com.brivolia.touchretouch.cn.opengl.egl.EglCore;
import com.brivolia.touchretouch.cn.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable {

    /**
     * Message codes read by RenderHandler.handleMessage; each code maps to one private step on the
     * render thread.
     */
    private final static int MSG_ONSURFACEAVAILABLE = 0;
    private final static int MSG_ONSURFACEDESTROYED = 1;
    private final static int MSG_DESTROY_GL = 2;
    private final static int MSG_ONSIZECHANGED = 3;
    private final static int MSG_UPDATE_FRAME = 4;
    private final static int MSG_RECREATE_SURFACE = 5;
    private final static int MSG_SWAP_BUFFER = 6;

    /**
     * Read on the render thread at each step; while it is null, context creation skips
     * onGlCreated, and drawFrame and swapBuffers return without drawing.
     */
    private Renderer renderer;
    private RenderHandler handler;
    /**
     * Wraps the current SurfaceTexture; it is set on the UI thread and read on the render thread
     * when EGL window surfaces are built or compared.
     */
    private Surface surface;
    /**
     * Written from the UI thread and cleared on the render thread, hence volatile.
     */
    private volatile boolean stopSwap = false;
    /**
     * Counted down by run once handler exists; init blocks on it.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    /**
     * The Surface is wrapped here on the UI thread. A size change is queued right after, so the
     * renderer gets dimensions once the context exists.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e("VideoTextureView", "onSurfaceTextureAvailable: " + width + "," + height);
        this.surface = new Surface(surface);
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_ONSURFACEAVAILABLE);
            handler.sendMessage(message);
        }

        // Queued behind the available message, so onSurfaceChanged finds the window surface that
        // createContext built on this same Surface and takes its redraw branch.
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_ONSIZECHANGED);
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (handler != null) {
            // The Surface goes with the message so the render thread releases the same object this
            // view created, along with the EGL window surface.
            Message message = handler.obtainMessage(MSG_ONSURFACEDESTROYED, this.surface);
            handler.sendMessage(message);
        }
        Log.e("VideoTextureView", "onSurfaceTextureDestroyed: ");
        // Returning true tells the framework to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e("VideoTextureView", "onSurfaceTextureSizeChanged: " + width + "," + height);

        if (handler != null) {
            Message message = handler.obtainMessage(MSG_ONSIZECHANGED);
            handler.sendMessage(message);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOpaque(false);
        setSurfaceTextureListener(this);
        // The render thread starts from the constructor, which waits until it has set handler, so
        // a surface that arrives early is not dropped.
        new Thread(this).start();
        try {
            // If the wait is interrupted, it ends with the flag restored and handler may still be
            // null, which is why every send checks it.
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands a second output Surface to the render thread; any earlier draw surface is released
     * first, and nothing is built until the EGL context exists.
     */
    public void sendSurface(Surface surface) {
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_RECREATE_SURFACE, surface);
            handler.sendMessage(message);
        }
    }

    /**
     * Messages queued before this one still run first; once the looper quits, later sends are
     * dropped.
     */
    public void sendRelease() {
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_DESTROY_GL);
            handler.sendMessage(message);
        }
    }

    /**
     * Runs onFrameEnd and a swap on the draw surface; it does nothing until sendSurface has
     * produced one.
     */
    public void sendRender() {
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_SWAP_BUFFER);
            handler.sendMessage(message);
        }
    }

    /**
     * Reads render-thread state without synchronization; the value is null before createContext
     * runs and after destroyGl.
     */
    public EglCore getGLCore() {
        return handler.glCore;
    }

    public Surface getSurface() {
        return surface;
    }

    public void sendTexture(SurfaceTexture surfaceTexture) {
        if (handler != null) {
            // Drops any frame request still queued, so a burst of updates collapses into one draw
            // of the newest texture.
            handler.removeMessages(MSG_UPDATE_FRAME);
            Message message = handler.obtainMessage(MSG_UPDATE_FRAME, surfaceTexture);
            handler.sendMessage(message);
        }
    }

    public void postRunnable(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public void postRunnableDelayed(Runnable runnable, long delay) {
        // A negative delay becomes 1 ms; zero is kept and runs as soon as the queue reaches it.
        if (delay < 0) {
            delay = 1;
        }
        if (handler != null) {
            handler.postDelayed(runnable, delay);
        }
    }

    @Override
    public void run() {
        // Binds a looper to this thread before the handler is built, so RenderHandler attaches to
        // it and not to the UI looper.
        Looper.prepare();
        handler = new RenderHandler(this);
        handlerReady.countDown();
        Looper.loop();
        // Reached after destroyGl quits the looper, whose queue then drops later sends. handler is
        // kept, since the UI thread may be between its null check and a send.
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The next drawFrame that reaches the renderer clears the flag, so true suppresses one window
     * swap and false cancels a pending request.
     */
    public void setStopSwapBuffer(boolean stopUseSurface) {
        this.stopSwap = stopUseSurface;
    }

    /**
     * Owns all EGL objects and runs every step on the render thread, so its fields need no
     * locking. It holds the view weakly, and steps that need the view return early once it has
     * been collected.
     */
    private static class RenderHandler extends Handler {
        private EglCore glCore;
        private EglSurface windowSurface;
        /**
         * Secondary output surface from sendSurface; it shares glCore with windowSurface.
         */
        private EglSurface drawSurface;
        /**
         * First non-null texture that drawFrame received; redraws with a null texture reuse it.
         */
        private SurfaceTexture surfaceTexture;
        private WeakReference<VideoTextureView> viewRef;


        public RenderHandler(VideoTextureView view) {
            viewRef = new WeakReference<>(view);
        }

        private void createContext() {
            VideoTextureView view = viewRef.get();
            if (view == null) {
                ToastUtils.showToastText("create gl context fail because surfaceView weak ref is null");
                return;
            }
            // The context and window surface are reused if an earlier message built them, so a
            // repeated available message only notifies the renderer again.
            if (glCore == null) {
                glCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            }
            if (windowSurface == null) {
                try {
                    // On failure the method returns before onGlCreated and leaves no window
                    // surface; a later size-change message tries to build one again.
                    windowSurface = new EglSurface(glCore, view.getSurface(), false);
                } catch (Exception e) {
                    Log.e("VideoTextureView", "createContext: ", e);
                    return;
                }
                // Made current before onGlCreated so the renderer can create GL objects against
                // this context.
                windowSurface.makeCurrent();
            }
            if (view.renderer != null) {
                view.renderer.onGlCreated(glCore);
            }
        }

        private void recreateSurface(Surface surface) {
            // The old draw surface is released before a new one is made, so at most one exists; if
            // glCore is null or creation throws, drawSurface stays null and sendRender does
            // nothing.
            if (drawSurface != null) {
                drawSurface.release();
                drawSurface = null;
            }
            if (glCore != null) {
                try {
                    drawSurface = new EglSurface(glCore, surface, false);
                } catch (Exception e) {
                    Log.e("VideoTextureView", "createContext: ", e);
                }
            }
        }

        private void drawFrame(SurfaceTexture newTexture) {
            // With no window surface nothing happens; with one but no texture ever received, the
            // buffers are swapped without drawing.
            if (windowSurface == null || (surfaceTexture == null && newTexture == null)) {
                if (windowSurface != null) {
                    windowSurface.swapBuffers();
                }
                return;
            }
            VideoTextureView view = viewRef.get();
            if (view == null) {
                return;
            }
            if (view.renderer == null) {
                return;
            }

            // Only the first texture is cached: after texture A and then B, a later null request
            // redraws A, while B is drawn only for its own message.
            if (surfaceTexture == null) {
                surfaceTexture = newTexture;
            }

            // This local shadows the field, so the rest of the method uses this frame's texture.
            SurfaceTexture surfaceTexture = newTexture != null ? newTexture : this.surfaceTexture;


            windowSurface.makeCurrent();
            // The viewport is reset each frame to the view's current size.
            GLES20.glViewport(0, 0, view.getWidth(), view.getHeight());
            view.renderer.drawFrame(surfaceTexture);
            // skip this frame's swap once when requested
            if (view.stopSwap) {
                view.stopSwap = false;
                return;
            }
            windowSurface.swapBuffers();
        }

        private void swapBuffers() {
            if (drawSurface == null) {
                if (drawSurface != null) {
                    drawSurface.swapBuffers();
                }
                return;
            }
            VideoTextureView view = viewRef.get();
            if (view == null) {
                return;
            }
            if (view.renderer == null) {
                return;
            }


            // Switches the current EGL surface to drawSurface; drawFrame calls makeCurrent on
            // windowSurface each time, so the two targets can alternate.
            drawSurface.makeCurrent();
            view.renderer.onFrameEnd();
            drawSurface.swapBuffers();
        }

        /**
         * Tells the renderer the view size first, then either redraws on the existing window
         * surface or builds a new one for a new Surface.
         */
        private void onSurfaceChanged() {
            VideoTextureView view = viewRef.get();
            if (view == null) {
                ToastUtils.showToastText("create gl context fail because surfaceView weak ref is null");
                return;
            }
            if (view.renderer != null) {
                view.renderer.onSurfaceChanged(view.getWidth(), view.getHeight());
            }
            // Compared by reference: the same Surface means only the size changed, so the old
            // buffer is swapped out and the cached texture is drawn twice.
            if (windowSurface != null && windowSurface.getSurface() == view.getSurface()) {
                windowSurface.swapBuffers();
                drawFrame(null);
                drawFrame(null);
                return;
            }

            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
            try {
                // If building fails, the catch also releases the view's Surface and leaves
                // windowSurface null.
                windowSurface = new EglSurface(glCore, view.getSurface(), false);
            } catch (Exception e) {
                releaseSurface();
                return;
            }
            drawFrame(null);
        }

        private void releaseSurface() {
            VideoTextureView view = viewRef.get();
            releaseSurface(view != null ? view.getSurface() : null);
        }

        /**
         * Releases the given Surface and then the EGL window surface; the context and draw surface
         * stay for a later available message.
         */
        private void releaseSurface(Surface surface) {
            if (surface != null) {
                surface.release();
            }
            if (windowSurface != null) {
                windowSurface.release();
                windowSurface = null;
            }
        }

        /**
         * Releases the window surface, then the draw surface, then the context, so no surface
         * outlives its context; quitting the looper lets run return.
         */
        private void destroyGl() {
            releaseSurface();
            if (drawSurface != null) {
                drawSurface.release();
                drawSurface = null;
            }
            if (glCore != null) {
                glCore.release();
                glCore = null;
            }
            Looper.myLooper().quit();
        }

        @Override
        public void handleMessage(Message msg) {
            // Catching Exception and Error keeps one failed step from ending the render thread;
            // only the message text is logged.
            try {
                switch (msg.what) {
                    case MSG_ONSURFACEAVAILABLE:
                        createContext();
                        break;
                    case MSG_ONSIZECHANGED:
                        onSurfaceChanged();
                        break;
                    case MSG_ONSURFACEDESTROYED:
                        releaseSurface((Surface) msg.obj);
                        break;
                    case MSG_UPDATE_FRAME:
                        drawFrame((SurfaceTexture) msg.obj);
                        break;
                    case MSG_DESTROY_GL:
                        destroyGl();
                        break;
                    case MSG_RECREATE_SURFACE:
                        recreateSurface((Surface) msg.obj);
                        break;
                    case MSG_SWAP_BUFFER:
                        swapBuffers();
                        break;
                }
            } catch (Exception e) {
                android.util.Log.e("OPENGL-EXP", "handleMessage: " + e.getMessage());
            } catch (Error e) {
                android.util.Log.e("OPENGL-ERR", "handleMessage: " + e.getMessage());
            }
        }
    }

    /**
     * Every callback runs on the render thread; onFrameEnd is called with the draw surface
     * current, drawFrame with the window surface current.
     */
    public interface Renderer {
        void onSurfaceChanged(int width, int height);

        void onGlCreated(EglCore core);

        void drawFrame(SurfaceTexture surfaceTexture);

        void onFrameEnd();
    }
}
