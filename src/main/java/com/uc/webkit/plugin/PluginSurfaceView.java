/*
 * Builds a GLSurfaceViewUC for one plugin with a PluginRenderer, repeating the setRenderer steps
 * inline: GLES 2, an RGBA8888 config, default context and window-surface factories, and a GL
 * thread started in render-on-request mode. Native code then hands in texture ids with
 * syncTextures and triggers each draw with onFrameAvailable.
 */
package com.uc.webkit.plugin;

import android.content.Context;
import android.graphics.PixelFormat;

import com.uc.webkit.WebViewCore;
import com.uc.webview.export.annotations.Jni;

public class PluginSurfaceView extends GLSurfaceViewUC {

    private static final Boolean DEBUG = false;
    /**
     * Native handle passed to create; stored here and not read by this class.
     */
    long nativePtr;
    public PluginRenderer renderer;
    WebViewCore webViewCore;

    @Jni
    public static PluginSurfaceView create(Context context, WebViewCore wvcore, long nptr) {
        PluginSurfaceView view = new PluginSurfaceView(context, wvcore, nptr);
        return view;
    }

    private PluginSurfaceView(Context context, WebViewCore viewCore, long nptr) {
        super(context);
        DEBUG.booleanValue();
        // Same guard as setRenderer: the GL settings below can only be changed before a GL thread
        // exists.
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        eglContextClientVersion = 2;
        debugFlags = 3;
        webViewCore = viewCore;

        // RGBA8888 config
        GLSurfaceViewUC.EGLConfigChooser configChooser = new GLSurfaceViewUC.EGLConfigChooser(8, 8, 8, 8);
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        eglConfigChooser = configChooser;
        renderer = new PluginRenderer(this);
        PluginRenderer pluginRenderer = renderer;
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        // The chooser was assigned just above, so only the two factories can still need defaults
        // here.
        if (eglConfigChooser == null) {
            eglConfigChooser = new GLSurfaceViewUC.SimpleEGLConfigChooser();
        }
        if (eglContextFactory == null) {
            eglContextFactory = new GLSurfaceViewUC.DefaultContextFactory((byte) 0);
        }
        if (eglWindowSurfaceFactory == null) {
            eglWindowSurfaceFactory = new GLSurfaceViewUC.DefaultWindowSurfaceFactory((byte) 0);
        }
        glRenderer = pluginRenderer;
        glThread = new GLSurfaceViewUC.GLThread(pluginRenderer);
        glThread.start();
        GLSurfaceViewUC.GLThread thread = glThread;
        // render only when requested
        synchronized (GLSurfaceViewUC.glThreadLock) {
            thread.renderMode = 0;
            // Wakes the freshly started GL thread so it sees the new render mode.
            GLSurfaceViewUC.glThreadLock.notifyAll();
        }
        // Translucent format lets the plugin's pixels blend with what lies under the view.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        nativePtr = nptr;
    }

    @Jni
    public void syncTextures(int textureCount, int textureIds[]) {
        // Replaces the renderer's count and array reference as a pair, without taking
        // glThreadLock; a null renderer is skipped.
        if (renderer != null) {
            renderer.textureCount = textureCount;
            renderer.textureIds = textureIds;
        }
    }

    @Jni
    public void onFrameAvailable() {
        GLSurfaceViewUC.GLThread thread = glThread;
        synchronized (GLSurfaceViewUC.glThreadLock) {
            // Repeated calls before the GL thread draws collapse into one pending render request.
            thread.requestRender = true;
            GLSurfaceViewUC.glThreadLock.notifyAll();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // The renderer is unpaused before the superclass attach runs.
        renderer.paused = false;

        super.onAttachedToWindow();
    }
}
