// Stand-in for the GL library's preview renderer. It keeps the filter and the compare state
// that the camera screen hands it, and draws nothing.
package com.texelgl;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRender implements GLSurfaceView.Renderer {

    public interface RenderListener {
        void onCapture();
        void onPreviewFrame(byte[] data, Camera camera);
    }

    private RenderListener listener;
    private volatile TexelFilter filter;
    private volatile boolean showOriginal;

    public void setRenderListener(RenderListener l) {
        listener = l;
    }

    public void setShowOriginal(boolean show) {
        showOriginal = show;
    }

    public void setFilter(TexelFilter f) {
        filter = f;
    }

    public void release() {
        filter = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
