/*
 * Shows the camera preview through a chain of GL filters. Camera frames land in an external OES
 * texture behind a SurfaceTexture, and each new frame requests a render. onDrawFrame then passes
 * the frame through oesFilter and effectFilter into offscreen textures at preview size, and
 * outputFilter draws the result to the view. Camera choice, camera count, readiness and screen
 * rotation are static state in CameraHelper. setupView must run first; onSurfaceCreated then
 * builds the texture and filter programs, and onSurfaceChanged opens the camera, sizes everything
 * and starts feeding the texture.
 */
package cn.soldafen;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, SurfaceHolder.Callback {
    private static final String TAG = "VideoRecorder";
    private GLSurfaceView glSurfaceView;
    private SurfaceTexture surfaceTexture;
    /**
     * -1 means no OES texture exists in the current GL context; any other value is the texture the
     * SurfaceTexture writes camera frames into.
     */
    private int oesTextureId = -1;
    /**
     * Size of the GL surface, from onSurfaceChanged; used as the viewport for the on-screen pass.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Camera preview size, used for the offscreen passes and their framebuffers. It is also
     * outputFilter's output size, swapped when the rotation is 90 or 270.
     */
    private int outputWidth;
    private int outputHeight;
    private CameraFilter oesFilter;
    private EffectFilter effectFilter;
    private OutputFilter outputFilter;
    /**
     * Refilled from the SurfaceTexture on every frame and handed to outputFilter.
     */
    private float[] texMatrix = new float[16];
    /**
     * Matters only with a front camera: when true, the third argument to updateTextureBuffer
     * becomes false.
     */
    private boolean mirror =false;

    public CameraRenderer() {
        this.oesFilter = new CameraFilter();
        this.effectFilter = new EffectFilter();
        this.outputFilter = new OutputFilter();
    }

    /**
     * Returns -1 for a null view, or when CameraHelper reports the camera not ready after init;
     * otherwise returns 0. It registers itself as renderer and holder callback, so
     * onSurfaceCreated, onSurfaceChanged and surfaceDestroyed follow the view's lifecycle.
     */
    public int setupView(GLSurfaceView glSurfaceView, int cameraId, boolean mirror) {
        if (glSurfaceView == null) {
            return -1;
        } else {
            this.glSurfaceView = glSurfaceView;
            // The client version must be set before setRenderer. In when-dirty mode frames come
            // only from requestRender in onFrameAvailable.
            this.glSurfaceView.setEGLContextClientVersion(2);
            this.glSurfaceView.setRenderer(this);
            this.glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glSurfaceView.getHolder().addCallback(this);
            glSurfaceView.getHolder().setKeepScreenOn(true);
            CameraHelper.init();
            // Asking for camera 1 on a device with one camera falls back to 0; with two cameras, 1
            // stays 1.
            if (CameraHelper.cameraCount == 1 && cameraId == 1) {
                CameraHelper.cameraId = 0;
            } else {
                CameraHelper.cameraId = cameraId;
            }
            this.mirror = mirror;
            return CameraHelper.cameraReady ? 0 : -1;
        }
    }

    /**
     * Called from surfaceDestroyed; frees the camera through CameraHelper and then the native EGL
     * state that onSurfaceChanged set up.
     */
    public void release() {
        CameraHelper.releaseCamera();
        CameraHelper.stopPreview();
        LivePublisher.jniDestoryEGL();
    }

    /**
     * Returns false without touching anything when only one camera exists. Otherwise it drops the
     * current camera, flips between ids 0 and 1, reopens, and recomputes the rotation and
     * orientation flags for outputFilter as onSurfaceChanged does. It then reattaches the same
     * SurfaceTexture, so the GL texture and filters carry on.
     */
    public boolean switchCamera() {
        if (CameraHelper.cameraCount == 1) {
            return false;
        } else {
            CameraHelper.releaseCamera();
            CameraHelper.stopPreview();
            // Any id other than 0 switches to 0.
            if (CameraHelper.cameraId == 0) {
                CameraHelper.cameraId = 1;
            } else {
                CameraHelper.cameraId = 0;
            }

            CameraHelper.openCamera(CameraHelper.cameraId);
            int cameraOrientation = CameraHelper.getCameraOrientation();
            int screenRotation = CameraHelper.rotation;
            int rotation = 0;
            boolean isFrontCamera = CameraHelper.isFrontCamera();
            // Screen rotation 0 or 180 uses the sensor orientation, while 90 and 270 pick 0 or 180
            // by facing. Example: a back camera with orientation 90, held upright, gives 90.
            switch(screenRotation) {
            case Surface.ROTATION_0:
                rotation = cameraOrientation;
                break;
            case Surface.ROTATION_90:
                rotation = isFrontCamera ? 180 : 0;
                break;
            case Surface.ROTATION_180:
                rotation = cameraOrientation;
                break;
            case Surface.ROTATION_270:
                rotation = isFrontCamera ? 0 : 180;
            }

            // At 90 or 270 the image lies on its side, so width and height swap: a 1280x720
            // preview at rotation 90 gives an output size of 720x1280.
            if (rotation != 0 && rotation != 180) {
                this.outputFilter.setOutputSize(this.outputHeight, this.outputWidth);
            } else {
                this.outputFilter.setOutputSize(this.outputWidth, this.outputHeight);
            }
            // The third flag is false only when mirroring is on and the camera faces front; with
            // mirror true and a back camera it stays true.
            this.outputFilter.updateTextureBuffer(rotation, isFrontCamera, !this.mirror || !isFrontCamera);

            // The newly opened camera starts writing into the existing OES texture.
            CameraHelper.setPreviewTexture(this.surfaceTexture);
            return true;
        }
    }

    public void setFilterIntensity(int intensity) {
        this.effectFilter.setFilterIntensity(intensity);
    }

    /**
     * Makes the texture while oesTextureId is -1; onSurfaceCreated sets it back to -1 for each new
     * GL context.
     */
    private void initSurfaceTexture() {
        if (this.oesTextureId == -1) {
            this.oesTextureId = TextureUtil.createOesTexture();
            this.surfaceTexture = new SurfaceTexture(this.oesTextureId);
            this.surfaceTexture.setOnFrameAvailableListener(this);
        }
    }

    /**
     * Runs on the GL thread each time GLSurfaceView creates a new context, including after the
     * surface is recreated.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "onSurfaceCreated");
        // Each call comes with a new EGL context, which holds none of the old context's textures.
        if (this.surfaceTexture != null) this.surfaceTexture.release();
        this.oesTextureId = -1;
        this.initSurfaceTexture();
        // Each filter builds its program again in the current context.
        this.oesFilter.init();
        this.effectFilter.init();
        this.outputFilter.init();
    }


    /**
     * Opens the camera with the id chosen in setupView or switchCamera. If that fails, it returns
     * after storing only the view size, leaving filter sizes, native EGL and the preview texture
     * untouched.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged");
        viewWidth = width;
        viewHeight = height;
        if (!CameraHelper.openCamera(CameraHelper.cameraId)) {
            return;
        }

        int cameraOrientation = CameraHelper.getCameraOrientation();
        int screenRotation = CameraHelper.rotation;
        int rotation = 0;
        boolean isFrontCamera = CameraHelper.isFrontCamera();
        // Same rotation mapping as in switchCamera. Example: a front camera with the screen at
        // ROTATION_90 gives 180.
        switch (screenRotation) {
            case Surface.ROTATION_0:
                rotation = cameraOrientation;
                break;
            case Surface.ROTATION_90:
                rotation = isFrontCamera ? 180 : 0;
                break;
            case Surface.ROTATION_180:
                rotation = cameraOrientation;
                break;
            case Surface.ROTATION_270:
                rotation = isFrontCamera ? 0 : 180;
                break;
        }

        // The preview size sets the size of both offscreen passes and of their framebuffers.
        Camera.Size size = CameraHelper.getPreviewSize();
        outputWidth = size.width;
        outputHeight = size.height;

        this.oesFilter.setOutputSize(outputWidth, outputHeight);
        this.oesFilter.createFramebuffer(outputWidth, outputHeight);

        this.effectFilter.setOutputSize(outputWidth, outputHeight);
        this.effectFilter.createFramebuffer(outputWidth, outputHeight);

        // Both of outputFilter's sizes are set before adjustImageScaling and updateTextureBuffer
        // are called.
        this.outputFilter.setImageSize(this.viewWidth, this.viewHeight);
        if (rotation != 0 && rotation != 180) {
            this.outputFilter.setOutputSize(outputHeight, outputWidth);
        } else {
            this.outputFilter.setOutputSize(outputWidth, outputHeight);
        }

        this.outputFilter.adjustImageScaling();
        this.outputFilter.updateTextureBuffer(rotation, isFrontCamera, !this.mirror || !isFrontCamera);

        // The native side is given the preview size, and the preview texture is attached only
        // after every size has been set.
        LivePublisher.jniInitEGL(outputWidth, outputHeight);
        CameraHelper.setPreviewTexture(this.surfaceTexture);
    }

    /**
     * Runs on the GL thread after requestRender. updateTexImage latches the newest camera frame
     * into the OES texture. The viewport is the preview size for the two offscreen passes and the
     * view size for the final draw to the screen.
     */
    public void onDrawFrame(GL10 gl) {
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        // A local copy is chained through the passes so the field keeps the OES id for the next
        // frame. Each drawToTexture returns the texture it rendered into, which feeds the next
        // filter.
        int oesTextureId = this.oesTextureId;
        // true marks the input as an external OES texture; effectFilter then reads oesFilter's
        // ordinary 2D result.
        oesTextureId = oesFilter.drawToTexture(oesTextureId,true);
        oesTextureId = effectFilter.drawToTexture(oesTextureId,false);
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        // Only the final pass gets the SurfaceTexture transform.
        outputFilter.setTextureMatrix(texMatrix);
        outputFilter.draw(oesTextureId);

    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * When the view's surface goes away, the camera and native EGL state are released.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        this.release();
    }

    /**
     * SurfaceTexture may call this on any thread; requestRender hands the frame to the GL thread,
     * where onDrawFrame runs.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        glSurfaceView.requestRender();
    }
}
