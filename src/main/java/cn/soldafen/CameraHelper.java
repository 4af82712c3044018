/*
 * Keeps one shared android.hardware.Camera in static fields so that every caller works on the same
 * device. init counts the cameras, openCamera fills the camera field, setPreviewTexture attaches a
 * SurfaceTexture and starts the preview, and releaseCamera stops the camera, frees it and clears
 * the field. Facing and mounting angle are read for the static cameraId, which is kept apart from
 * the id passed to openCamera. The release, stop, preview and flash calls check for a null camera
 * before using it.
 */
package cn.soldafen;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * The one open camera of the GL preview, shared by the renderers and LivePublisher.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    public static int cameraCount = 0;
    /**
     * Stays false on a device with no cameras, because init sets it from the count.
     */
    public static boolean cameraReady = false;
    public static int cameraId = 0;
    /**
     * The screen's Surface.ROTATION_* value.
     */
    public static int rotation = 0;
    /**
     * Null until openCamera succeeds, and null again after releaseCamera or a failed open.
     */
    static Camera camera = null;

    public static void init() {
        cameraCount = Camera.getNumberOfCameras();
        cameraReady = cameraCount > 0;
    }

    /**
     * Returns false when the camera can't be opened, for example without permission.
     */
    public static boolean openCamera(int id) {
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "openCamera " + id + " failed: " + e.getMessage());
            camera = null;
        }
        return camera != null;
    }

    public static void releaseCamera() {
        if (camera != null) {
            // Stops the preview before release so that no frame is delivered into a camera that
            // has been freed.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public static void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public static int getCameraOrientation() {
        return getCameraInfo().orientation;
    }

    public static boolean isFrontCamera() {
        return getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Looks up the static cameraId, which openCamera does not update, so the result follows
        // whatever id was last stored there.
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public static Camera.Size getPreviewSize() {
        // Needs an open camera, because it reads the parameters of the live device.
        return camera.getParameters().getPreviewSize();
    }

    /**
     * Hands the texture to the open camera and starts its preview.
     */
    public static void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            // Starts the preview only after the texture is attached, so the first frames go to
            // that texture.
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "setPreviewTexture failed: " + e.getMessage());
        }
    }

    /**
     * Returns 0 on success, -1 without an open camera and -2 when it has no torch.
     */
    static int setFlashEnable(boolean on) {
        if (camera == null) {
            return -1;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // A null list means the camera reports no flash modes at all, and that case also gets -2.
        if (modes == null || !modes.contains(mode)) {
            return -2;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return 0;
    }
}
