/*
 * Hosts several plugin drawing layers in one GLSurfaceViewSwac, each a SurfaceLayer that owns a
 * SurfaceTexture and the Surface native code draws into. create asks the UI thread to build the
 * view, waits up to two seconds on createLock for it to appear in the static instance slot, and
 * otherwise builds it on the calling thread. createContentSurface and createVideoSurface take a
 * texture id from the renderer's pool when one is left and register the new layer in both layers
 * and layersBySurface under the layers lock. destroySurface undoes this: it returns ids above zero
 * to SurfaceTextureRegistry, releases the texture and surface once, and drops both entries.
 */
package com.uc.webkit.plugin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.uc.webkit.WebViewCore;
import com.uc.webview.export.annotations.Jni;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

public class PluginSurfaceViewSwac extends GLSurfaceViewSwac {

    static final Boolean DEBUG = false;

    /**
     * Hand-off slot for a view built on the UI thread; create reads it and clears it while holding
     * createLock.
     */
    static PluginSurfaceViewSwac instance = null;
    static final Object createLock = new Object();
    
    WebViewCore webViewCore;

    private SwacRenderer renderer;

    Vector<SurfaceLayer> layers;
    HashMap<Surface, SurfaceLayer> layersBySurface;

    /**
     * Package-visible entry to the private constructor; the byte argument is ignored.
     */
    PluginSurfaceViewSwac(Context context, WebViewCore viewCore, byte unused) {
        this(context, viewCore);
    }

    @Jni
    public static PluginSurfaceViewSwac create(Context context, WebViewCore viewCore) {
        PluginSurfaceViewSwac view;
        if (viewCore != null) {
            synchronized (createLock) {
                // Front of the queue so the build does not wait behind other pending UI messages.
                viewCore.getWebView().uiHandler.postAtFrontOfQueue(new SurfaceCreateTask(context, viewCore));
                try {
                    // wait releases createLock so the posted task can take it; a timeout or
                    // interrupt just continues with whatever the slot holds.
                    createLock.wait(2000);
                } catch (InterruptedException e) {
                }
                view = instance;
                // Cleared so a later create never returns a view already handed out.
                instance = null;
                if (view == null) {
                    // Fallback when nothing arrived within two seconds, for example because the UI
                    // thread was busy: the view is built on this thread.
                    view = new PluginSurfaceViewSwac(context, viewCore);
                }
            }
        } else {
            // Without a WebViewCore there is no UI handler to post to, so the view is built
            // directly.
            view = new PluginSurfaceViewSwac(context, viewCore);
        }

        return view;
    }

    /**
     * Same inline setRenderer sequence as PluginSurfaceView, with a SwacRenderer and with the
     * layer collections added at the end.
     */
    private PluginSurfaceViewSwac(Context context, WebViewCore viewCore) {
        super(context);
        DEBUG.booleanValue();
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        eglContextClientVersion = 2;
        debugFlags = 3;
        webViewCore = viewCore;

        // RGBA8888 config
        GLSurfaceViewSwac.EGLConfigChooser configChooser = new GLSurfaceViewSwac.EGLConfigChooser(8, 8, 8, 8);
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        eglConfigChooser = configChooser;
        renderer = new SwacRenderer(this);
        SwacRenderer swacRenderer = renderer;
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        if (eglConfigChooser == null) {
            eglConfigChooser = new GLSurfaceViewSwac.SimpleEGLConfigChooser();
        }
        if (eglContextFactory == null) {
            eglContextFactory = new GLSurfaceViewSwac.DefaultContextFactory((byte) 0);
        }
        if (eglWindowSurfaceFactory == null) {
            eglWindowSurfaceFactory = new GLSurfaceViewSwac.DefaultWindowSurfaceFactory((byte) 0);
        }
        glRenderer = swacRenderer;
        glThread = new GLSurfaceViewSwac.GLThread(swacRenderer);
        glThread.start();
        GLSurfaceViewSwac.GLThread thread = glThread;
        // render only when requested
        synchronized (GLSurfaceViewSwac.glThreadLock) {
            thread.renderMode = 0;
            GLSurfaceViewSwac.glThreadLock.notifyAll();
        }

        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        layersBySurface = new HashMap<Surface, SurfaceLayer>();
        layers = new Vector<SurfaceLayer>();
    }

    @Jni
    public Surface createContentSurface() {

        if (DEBUG)
            String.format("PluginSurfaceViewSwac::createContentSurface() 0");

        // -1 is passed on when the pool is empty; an id is only taken when at least one is
        // available.
        int textureId = -1;
        if (renderer.idPool.ids.size() > 0) {
            textureId = renderer.idPool.allocateId();
        }

        // The false flag is the only difference from createVideoSurface.
        SurfaceLayer layer = SurfaceLayer.create(this, textureId, false);
        if (layer == null) {
            // No layer means nothing is registered and native code receives null.
            return null;
        }

        Surface surface = layer.contentSurface;

        // Both collections change under the same lock, so destroySurface always finds a layer in
        // the map and the list together.
        synchronized (layers) {
            layersBySurface.put(surface, layer);
            layers.add(layer);

            if (DEBUG)
                String.format("PluginSurfaceViewSwac::createContentSurface() 1");
        }

        if (DEBUG)
            String.format("PluginSurfaceViewSwac::createContentSurface() 2");

        return surface;
    }

    @Jni
    public Surface createVideoSurface() {

        if (DEBUG)
            String.format("PluginSurfaceViewSwac::createVideoSurface() 0");

        int textureId = -1;
        if (renderer.idPool.ids.size() > 0) {
            textureId = renderer.idPool.allocateId();
        }

        // The flag true is what separates a video layer from a content layer.
        SurfaceLayer layer = SurfaceLayer.create(this, textureId, true);
        if (layer == null) {
            if (DEBUG)
                String.format("PluginSurfaceViewSwac::createVideoSurface(),  can't create SurfaceTextureLayer");
            return null;
        }

        Surface surface = layer.contentSurface;

        synchronized (layers) {
            layersBySurface.put(surface, layer);
            layers.add(layer);

            if (DEBUG)
                String.format("PluginSurfaceViewSwac::createVideoSurface() 1");
        }

        if (DEBUG)
            String.format("PluginSurfaceViewSwac::createVideoSurface() 2");

        return surface;
    }

    @Jni
    public void destroySurface(Surface surface) {
        if (DEBUG)
            String.format("PluginSurfaceViewSwac::destroySurface()");

        synchronized (layers) {
            // The surface must come from one of the create methods, since the lookup result is
            // used without a null check.
            SurfaceLayer layer = layersBySurface.get(surface);

            if (!layer.released) {
                // add texture to pool for reuse
                if (layer.textureId > 0) {
                    if (SurfaceTextureRegistry.instance == null) {
                        SurfaceTextureRegistry.instance = new SurfaceTextureRegistry();
                    }
                    SurfaceTextureRegistry str = SurfaceTextureRegistry.instance;
                    str.freeTextureIds.add(Integer.valueOf(layer.textureId));
                }

                // The listener is cleared first so no frame callbacks arrive while the texture is
                // being released.
                layer.surfaceTexture.setOnFrameAvailableListener(null);
                // release() is looked up by reflection
                try {
                    SurfaceLayer.DEBUG.booleanValue();
                    Method method = SurfaceTexture.class.getDeclaredMethod("release");
                    method.invoke(layer.surfaceTexture);
                } catch (NoSuchMethodException e) {
                    Log.e("pluginOpenGL", "error finding release method on mSurfaceTexture", e);
                } catch (IllegalAccessException e) {
                    Log.e("pluginOpenGL", "error invoking release method on mSurfaceTexture", e);
                } catch (Throwable t) {
                    Log.e("pluginOpenGL", "some other exception while invoking release method on mSurfaceTexture", t);
                }
                // Marked released even if the reflective call failed, so a repeated destroy for
                // this layer skips the release steps.
                layer.released = true;
                layer.contentSurface.release();
            }

            // Removal runs whether or not the layer was already released.
            layers.remove(layer);
            layersBySurface.remove(surface);

        }
    }

}
