// Stand-in for the GL library's camera driver over android.hardware.Camera: it opens, switches,
// restarts and releases the device; the preview is not drawn (the renderer is a stand-in).
package com.texelgl;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

public class CameraHelper {
    private final Activity activity;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public CameraHelper(Activity activity, CameraRender render) {
        this.activity = activity;
    }

    private int cameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return n > 0 ? 0 : -1;
    }

    public void startCamera() {
        if (camera != null) return;
        int id = cameraId();
        if (id < 0) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        facing = info.facing;
        camera = Camera.open(id);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) return;
        facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        stopCamera();
        startCamera();
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isMirror() {
        return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Clockwise degrees that turn the sensor's JPEG upright for the current display rotation. */
    public int getRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Math.max(cameraId(), 0), info);
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (info.orientation - degrees + 360) % 360;
        return (info.orientation + degrees) % 360;
    }

    public void restartPreview(int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) camera.startPreview();
            }
        }, delayMs);
    }
}
