/*
 * Opens a camera on a SurfaceView's surface, runs an NV21 preview at a fixed size and forwards
 * throttled frames to LiveEncoder.putVideoData. startPreview registers this object as the holder's
 * callback, so surfaceCreated opens the camera and surfaceDestroyed closes it. isRunning is set
 * once preview starts, is cleared on release, and gates forwarding. SwitchCamera reopens on the
 * last holder seen, so it needs a surface first.
 */
package cn.soldafen;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class CameraCore implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private final String subTAG = "CameraCore";
    public class Param {
        public int width;
        public int height;
        public int fps;
    }

    private int camIdx;
    private Param param = null;
    private boolean isRunning = false;
    private SurfaceHolder surfaceHolder = null;
    private int mDisOrientation = 0;
    private Camera mCamera = null;
    /**
     * Set by surfaceCreated and surfaceChanged and handed to setPreviewDisplay; SwitchCamera
     * refuses while it is null.
     */
    private SurfaceHolder currentHolder = null;

    private long frameTime;
    /**
     * Zero means no frame has been seen yet.
     */
    private long lastFrameTime;

    public CameraCore(int idx, int w, int h, int fps,  int ori)
    {
        this.camIdx = idx;

        this.param = new Param();
        this.param.width = w;
        this.param.height = h;
        this.param.fps = fps;
        this.mDisOrientation = ori;
    }

    public void startPreview(SurfaceView surfaceView) {

        surfaceHolder = surfaceView.getHolder();
        surfaceView.getHolder().addCallback(this);
        surfaceView.getHolder().setKeepScreenOn(true);


        // Tapping the preview asks for autofocus with no result callback.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mCamera != null)
                    mCamera.autoFocus(null);
            }
        });
        // A surface that already exists sends no new surfaceCreated, so the camera opens now.
        if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid())
            surfaceCreated(surfaceHolder);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frameTime = System.currentTimeMillis();
        // On the first frame elapsed is 0, so that frame is dropped.
        if (lastFrameTime == 0)
            lastFrameTime = frameTime;
        // With fps 12 the threshold is 1000/12 - 10 = 73 ms: a frame 60 ms after the last kept one
        // is dropped, and one 80 ms after is kept. fps must be positive, because zero makes the
        // integer division throw.
        long elapsed = frameTime - lastFrameTime;

        // Drop frames that arrive faster than the configured frame rate
        if (elapsed < 1000 / param.fps - 10)
            return;

        // Only kept frames move the reference, and they move it even while isRunning is false.
        lastFrameTime = frameTime;
        if (isRunning)
            LiveEncoder.putVideoData(data);

    }



    /**
     * Returns 0 on success and -2 if the camera cannot be opened. It returns -3 if the preview
     * surface cannot be attached, and in that case the camera is released again.
     */
    private int initCamera() {

        try {
            mCamera = Camera.open(camIdx);
        } catch (Exception e) {
            Log.e(subTAG, "摄像头权限未打开");
            return -2;
        }


        try {
            mCamera.setPreviewDisplay(currentHolder);
        } catch (IOException e) {
            e.printStackTrace();
            releaseCamera();
            Log.e(subTAG, "摄像头预览失败");
            return -3;
        }

        // This rotates only the on-screen preview; frame buffers passed to onPreviewFrame keep the
        // sensor's orientation.
        mCamera.setDisplayOrientation(mDisOrientation);

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(param.width, param.height);

        mCamera.setParameters(parameters);
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        isRunning = true;
        return 0;
    }

    public void releaseCamera() {
        if (mCamera != null) {

            // The callback is cleared first so no frame is delivered while the camera stops and is
            // released.
            mCamera.setPreviewCallback(null);

            mCamera.stopPreview();

            mCamera.release();

            mCamera = null;
        }
        isRunning = false;
    }

    /**
     * Releases the camera and leaves the surface's callbacks, so that a later surface opens no
     * camera for this core.
     */
    public void stopPreview() {
        if (surfaceHolder != null) surfaceHolder.removeCallback(this);
        releaseCamera();
    }


    public int SwitchCamera(int cid) {
        // Returns -1 without touching the camera on a single-camera device or before any surface
        // was seen; otherwise it returns the result of initCamera.
        if (Camera.getNumberOfCameras() == 1 || currentHolder == null) return -1;
        camIdx = cid;
        releaseCamera();
        return initCamera();
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        currentHolder = holder;
        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the holder is kept; a size change does not restart the preview.
        currentHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }


}
