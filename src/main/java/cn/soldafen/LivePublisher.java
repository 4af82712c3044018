package cn.soldafen;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

/**
 * The GL-preview publisher: a CameraPreviewRenderer shows the camera, an AudioCore records the
 * microphone, and LiveEncoder encodes and publishes. Static facade over one shared instance, so
 * init must run first.
 */
public class LivePublisher {

    static {
        System.loadLibrary("LiveEncoder");
    }

    static LivePublisher sInstance;
    /**
     * Paused and resumed by LivePublisherAudioFocusListener; null while no preview runs.
     */
    AudioCore mAudioRecorder;
    private CameraPreviewRenderer mRenderer;
    private GLSurfaceView mView;

    public interface LivePublishDelegate {
        public void onEventCallback(int event, String msg);
    }

    public static void init(Context ctx) {
        LiveEncoder.init((Activity) ctx);
        if (sInstance == null) {
            sInstance = new LivePublisher();
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(new LivePublisherAudioFocusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void setDelegate(final LivePublishDelegate delegate) {
        LiveEncoder.setDelegate(new LiveEncoder.LiveEncoderDelegate() {
            @Override
            public void onEventCallback(int code, String msg) {
                delegate.onEventCallback(code, msg);
            }

            @Override
            public void onSensorOrientationChange(int from_orientation, int to_orientation) {
            }
        });
    }

    public static void setAudioParam(int bitrate, int channels) {
        LiveEncoder.setAudioParam(bitrate);
        LiveEncoder.sInstance.channel = channels;
    }

    public static void setVideoParam(int width, int height, int fps, int bitrate, int profile) {
        LiveEncoder.setVideoParam(width, height, fps, bitrate);
        jniSetVideoProfile(profile);
    }

    /**
     * sv must be a GLSurfaceView; uiOrientation is a Surface.ROTATION_* value. A running preview
     * is released first.
     */
    public static int startPreview(SurfaceView sv, int uiOrientation, int cameraId) {
        if (sInstance == null) return -1;
        stopPreview();
        CameraHelper.rotation = uiOrientation;
        int ret = 0;
        final GLSurfaceView view = (GLSurfaceView) sv;
        if (sInstance.mView != view) {
            // A GLSurfaceView takes one renderer for its lifetime.
            sInstance.mView = view;
            sInstance.mRenderer = new CameraPreviewRenderer();
            ret = sInstance.mRenderer.attach(view, cameraId, false);
        } else {
            // The same view again: its renderer reopens the camera on the GL thread.
            CameraHelper.cameraId = cameraId;
            final CameraPreviewRenderer renderer = sInstance.mRenderer;
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                }
            });
        }
        LiveEncoder encoder = LiveEncoder.sInstance;
        sInstance.mAudioRecorder = new AudioCore();
        sInstance.mAudioRecorder.startAudioRecoder(encoder.sampleRate, encoder.channel, encoder.frameSize);
        return ret;
    }

    public static int stopPreview() {
        if (sInstance == null) return -1;
        if (sInstance.mRenderer != null) {
            sInstance.mRenderer.release();
        }
        if (sInstance.mAudioRecorder != null) {
            sInstance.mAudioRecorder.releaseAudioRecorder();
            sInstance.mAudioRecorder = null;
        }
        return 0;
    }

    public static int switchCamera() {
        if (sInstance == null || sInstance.mRenderer == null) return -1;
        return sInstance.mRenderer.switchCamera() ? 0 : -1;
    }

    public static int getUIOri() {
        return CameraHelper.rotation;
    }

    public static int startPublish(String url) {
        return LiveEncoder.startPublish(url);
    }

    public static int stopPublish() {
        return LiveEncoder.stopPublish();
    }

    /**
     * Returns 0 on success, and a negative value without an open camera or a torch.
     */
    public static int setFlashEnable(boolean flashEnable) {
        return CameraHelper.setFlashEnable(flashEnable);
    }

    public static int setMicEnable(boolean micEnable) {
        if (sInstance == null || sInstance.mAudioRecorder == null) return -1;
        if (micEnable) {
            sInstance.mAudioRecorder.resume();
        } else {
            sInstance.mAudioRecorder.pause();
        }
        return 0;
    }

    public static native int setDenoiseEnable(boolean denoiseEnable);
    public static native int setVideoOrientation(int orientation);
    /**
     * Writes the current frame to path; false before jniInitEGL, after jniDestoryEGL or when the
     * file can't be written.
     */
    public static native boolean capturePicture(String path);

    public static native int jniInitEGL(int width, int height);
    public static native int jniDestoryEGL();

    private static native int jniSetVideoProfile(int profile);
}
