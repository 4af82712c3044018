/*
 * Shows a camera preview on a GLSurfaceView with OpenGL ES 2.0. Each camera frame arrives in an
 * external OES texture wrapped by a SurfaceTexture, passes through a camera filter and a beauty
 * filter that draw into framebuffers, and is then drawn to the screen. attach must run first, so
 * that this object becomes the renderer and a camera id is chosen. The GL callbacks then build the
 * texture and filters, open the camera and size the framebuffers, and draw a frame each time one
 * becomes available. Camera state lives in static CameraHelper fields that every method reads and
 * changes.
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

public class CameraPreviewRenderer
        implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, SurfaceHolder.Callback {
    private static final String TAG = "VideoRecorder";

    private GLSurfaceView glView;
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;

    private int viewWidth, viewHeight;
    private int frameWidth, frameHeight;

    // 摄像头图像输入
    private CameraFilter cameraFilter;

    // 美颜滤镜
    private EffectFilter beautyFilter;

    // m4 纹理矩阵
    private float texMatrix[] = new float[16];

    // 绘制/渲染到屏幕
    private OutputFilter screenDrawer;

    private boolean mirrored;

    public CameraPreviewRenderer() {
        cameraFilter = new CameraFilter();
        beautyFilter = new EffectFilter();
        screenDrawer = new OutputFilter();
    }

    /**
     * Returns 0 when CameraHelper reports the camera ready, and -1 for a null view or a camera
     * that is not ready.
     */
    public int attach(GLSurfaceView glView, int cameraIndex, boolean mirrored) {
        if (glView == null) {
            return -1;
        }
        this.glView = glView;


        // 设置使用OpenGL es2.0
        this.glView.setEGLContextClientVersion(2);
        this.glView.setRenderer(this);
        // In this mode nothing is drawn until requestRender is called, which onFrameAvailable does
        // once per camera frame.
        this.glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        this.glView.getHolder().addCallback(this);
        this.glView.getHolder().setKeepScreenOn(true);

        // 查询摄像头分辨率
        CameraHelper.init();

        // 设置摄像头
        if (CameraHelper.cameraCount == 1 && cameraIndex == 1) {
            CameraHelper.cameraId = 0;
        } else {
            CameraHelper.cameraId = cameraIndex;
        }

        this.mirrored = mirrored;

        if (CameraHelper.cameraReady)
            return 0;
        else
            return -1;
    }

    /**
     * The preview is stopped before the camera is released, and then the native EGL state is
     * destroyed.
     */
    public void release() {
        CameraHelper.stopPreview();
        CameraHelper.releaseCamera();
        LivePublisher.jniDestoryEGL();
    }

    public void setMirrored(boolean mirror) {
        if(mirrored == mirror) return;
        mirrored = mirror;
        updateLayout();
    }


    /**
     * Only the front camera without mirroring is flipped horizontally, while vertical flipping is
     * always on. With ROTATION_90 or ROTATION_270 the frame size is used as is, and otherwise it
     * is swapped, so a 1280x720 preview at ROTATION_0 gives an output size of 720x1280.
     */
    private boolean updateLayout() {
        int ori = LivePublisher.getUIOri();
        boolean isFront = CameraHelper.isFrontCamera();
        boolean flipHorizontal = isFront && !mirrored;
        boolean flipVertical = true;

        if(ori == Surface.ROTATION_90 || ori == Surface.ROTATION_270) {
            screenDrawer.setOutputSize(frameWidth, frameHeight);
        } else {
            screenDrawer.setOutputSize(frameHeight,frameWidth);
        }
        screenDrawer.adjustImageScaling();
        screenDrawer.updateTextureBuffer(Rotation.NORMAL.value(), flipHorizontal, flipVertical);
        return true;
    }

    /**
     * 切换摄像头
     */
    public boolean switchCamera() {
        // Switching toggles cameraId between 0 and 1, so it needs at least two cameras.
        if (CameraHelper.cameraCount == 1) return false;
        CameraHelper.stopPreview();
        CameraHelper.releaseCamera();
        if (CameraHelper.cameraId == 0) {
            CameraHelper.cameraId = 1;
        } else {
            CameraHelper.cameraId = 0;
        }
        CameraHelper.openCamera(CameraHelper.cameraId);

        // The new camera may face the other way, so the flip is recomputed. The newly opened
        // camera also has to be given the existing SurfaceTexture again before its frames can
        // reach the GL texture.
        updateLayout();
        CameraHelper.setPreviewTexture(surfaceTexture);
        return true;
    }


    /**
     * 设置美颜等级
     */
    public void setFilter(int filter) {
        beautyFilter.setFilterIntensity(filter);
    }

    private void initTexture() {
        // A textureId of -1 means none has been created yet in this GL context; onSurfaceCreated
        // sets it back to -1 for each new context.
        if (textureId == -1) {
            textureId = TextureUtil.createOesTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
        }
    }

    /**
     * This may run off the GL thread. requestRender only schedules onDrawFrame on the GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        glView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.i(TAG, "onSurfaceCreated");
        // Each call comes with a new EGL context, which holds none of the old context's textures.
        if (surfaceTexture != null) surfaceTexture.release();
        textureId = -1;
        initTexture();
        cameraFilter.init();
        beautyFilter.init();
        screenDrawer.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Log.i(TAG, "onSurfaceChanged");

        viewWidth = width;
        viewHeight = height;

        // If the camera fails to open, the frame size, framebuffers and preview texture are left
        // as they were.
        if(!CameraHelper.openCamera(CameraHelper.cameraId)){
            return;
        }
        Camera.Size size = CameraHelper.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;

        cameraFilter.setOutputSize(frameWidth, frameHeight);
        cameraFilter.createFramebuffer(frameWidth, frameHeight);

        beautyFilter.setOutputSize(frameWidth, frameHeight);
        beautyFilter.createFramebuffer(frameWidth, frameHeight);

        screenDrawer.setImageSize(viewWidth, viewHeight);

        updateLayout();

        LivePublisher.jniInitEGL(frameWidth, frameHeight);

        CameraHelper.setPreviewTexture(surfaceTexture);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The offscreen filter passes render at the camera frame size, and the viewport is
        // switched to the view size before the final screen pass.
        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        // updateTexImage latches the newest camera frame into the OES texture and must run on the
        // GL thread. The transform matrix is read after it because the matrix belongs to that
        // frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        int oesTextureId = textureId;

        // 将SurfaceTexture draw到glTextureId, 然后在后面pipeline中作为输入
        oesTextureId = cameraFilter.drawToTexture(oesTextureId, true);

        // 磨皮, 将前一个计算的到的 oesTextureId做为输入  绘制到 glTextureId 2OES
        oesTextureId = beautyFilter.drawToTexture(oesTextureId, false);

        // 将oesTextureId 渲染到屏幕
        GLES20.glViewport(0, 0, viewWidth, viewHeight);

        screenDrawer.setTextureMatrix(texMatrix);
        screenDrawer.draw(oesTextureId);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Destroying the surface releases the camera and native EGL, and a later onSurfaceChanged
     * opens the camera again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i(TAG, "surfaceDestroyed");
        release();
    }

}
