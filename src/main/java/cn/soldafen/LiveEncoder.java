/*
 * Exposes a static API over one LiveEncoder instance that joins camera and microphone capture to a
 * native encoder and publisher loaded from the LiveEncoder library. init creates the instance and
 * fixes the screen orientation, and startPreview builds fresh CameraCore and AudioCore objects.
 * Their frames reach the native side through putVideoData and putAudioData only while enableVideo
 * and enableAudio are set. startPublish sends the stored parameters to native code and enables
 * both streams, while stopPublish clears the flags. An orientation listener tracks the device
 * angle between publishes, and its last value goes out as the video orientation.
 */
package cn.soldafen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;

public class LiveEncoder {

    static {
        System.loadLibrary("LiveEncoder");
    }

    private AudioCore mAudioCore;
    private LiveEncoderDelegate mLiveEncoderDelegate = null;

    /**
     * Camera capture size, passed both to CameraCore and to jniSetCameraParm.
     */
    private int src_width = 1280;
    private int src_height = 720;
    /**
     * Encoded output size, set by setVideoParam and sent to native code only by startPublish.
     */
    private int dst_width = 640;
    private int dst_height = 360;
    /**
     * Used for camera frame throttling when preview starts and for native parameters, so a new
     * value reaches the camera only at the next startPreview.
     */
    private int FPS = 12;
    private int camID = 0;
    private int vBitRate = 200000;

    /**
     * Passed both to AudioCore, which reads frameSize * 2 bytes per call (2048 here), and to
     * jniSetAudioParm.
     */
    int sampleRate = 44100;
    int channel = 1;
    int frameSize = 1024; // samples
    private int aBitRate = 32000;


    private boolean enableAudio = false;
    private boolean enableVideo = false;


    static LiveEncoder sInstance;
    private CameraCore mCameraCore;
    private int screen_orientation = 0;
    private int sensor_orientation = -1;
    /**
     * Any requested orientation other than landscape is forced to portrait with a display rotation
     * of 90, and landscape gives 0. A repeated call keeps the instance but reruns this check with
     * the new activity.
     */
    public static void init(Activity ctx) {
        if(sInstance == null) {
            sInstance = new LiveEncoder(ctx);
        }
        if (ctx.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sInstance.screen_orientation = 90;
        }else {
            sInstance.screen_orientation = 0;
        }
    }

    /**
     * Stores values only: output size and bit rates take effect at the next startPublish. Like
     * setAudioParam, enable, setDelegate and release, it reads sInstance without a null check, so
     * init must run first.
     */
    public static void setVideoParam(int width, int height, int fps, int bitrate) {
        sInstance.FPS = fps;
        sInstance.vBitRate = bitrate;
        sInstance.dst_width = width;
        sInstance.dst_height = height;
    }

    public static void setAudioParam(int bitRate) {
        sInstance.aBitRate = bitRate;
    }

    /**
     * Tears down any earlier camera and audio cores before building new ones, so a repeated call
     * replaces them. Audio recording starts here rather than at publish, and until the flags are
     * set its data is refused with -2.
     */
    public static int startPreview(SurfaceView sv) {
        if (sInstance == null) return -1;
        if (sInstance.mCameraCore != null) {
            sInstance.mCameraCore.stopPreview();
            sInstance.mCameraCore = null;
        }
        if (sInstance.mAudioCore != null) {
            sInstance.mAudioCore.releaseAudioRecorder();
            sInstance.mAudioCore = null;
        }

        sInstance.mCameraCore = new CameraCore(sInstance.camID, sInstance.src_width, sInstance.src_height, sInstance.FPS, sInstance.screen_orientation);
        sInstance.mCameraCore.startPreview(sv);

        sInstance.mAudioCore = new AudioCore();
        sInstance.mAudioCore.startAudioRecoder(sInstance.sampleRate, sInstance.channel, sInstance.frameSize);
        sInstance.oriDetec.enable();
        return 0;
    }

    public static int switchCamera() {
        if (sInstance == null) return -1;
        int ret;
        if (sInstance.camID == 0) {
            sInstance.camID = 1;
        } else {
            sInstance.camID = 0;
        }
        // mCameraCore is read without a check, so startPreview must have run.
        ret = sInstance.mCameraCore.SwitchCamera(sInstance.camID);
        // A refused switch (-1) keeps the camera in use.
        if (ret == -1) sInstance.camID = sInstance.camID == 0 ? 1 : 0;
        // The native side is told the id now in use, whether or not the switch happened.
        sInstance.jniSetCameraParm(sInstance.src_width, sInstance.src_height, sInstance.FPS, sInstance.camID);

        return ret;
    }

    public static int putVideoData(byte[] data) {
        if (sInstance == null) return -1;
        if (!sInstance.enableVideo) return -2;
        // Returns -1 without an instance, -2 while video is disabled, and otherwise the native
        // result.
        return sInstance.jniPutVideoData(data, data.length);
    }

    public static int putAudioData(byte[] data) {
        if (sInstance == null) return -1;
        if (!sInstance.enableAudio) return -2;
        return sInstance.jniPutAudioData(data, data.length);
    }

    public static int startPublish(String rtmpUrl) {
        return startPublish(rtmpUrl, "", "");
    }

    public static int startPublish(String rtmpUrl, String pageUrl, String swfUrl) {
        if (sInstance == null) return -1;
        sInstance.enableAudio = true;
        sInstance.enableVideo = true;
        // With the listener off during a publish, sensor_orientation stays at the value sent in
        // jniSetVideoParm.
        sInstance.oriDetec.disable();
        sInstance.jniSetCameraParm(sInstance.src_width, sInstance.src_height, sInstance.FPS, sInstance.camID);
        sInstance.jniSetVideoParm(sInstance.dst_width, sInstance.dst_height, sInstance.vBitRate, sInstance.sensor_orientation);
        sInstance.jniSetAudioParm(sInstance.sampleRate, sInstance.channel, sInstance.frameSize, sInstance.aBitRate);
        return sInstance.jniStartPublish(rtmpUrl, pageUrl, swfUrl);
    }

    public static int stopPublish() {
        if (sInstance == null) return -1;
        sInstance.enableAudio = false;
        sInstance.enableVideo = false;
        sInstance.oriDetec.enable();
        return sInstance.jniStopPublish();
    }

    /**
     * Lets either stream be muted on its own; for example, enable(false, true) drops audio while
     * video keeps flowing.
     */
    public static void enable(boolean audio, boolean video) {
        sInstance.enableAudio = audio;
        sInstance.enableVideo = video;
    }

    public static void release() {
        // stopPublish re-enables the orientation listener, so it is disabled again at the end.
        stopPublish();
        if (sInstance.mCameraCore != null) {
            sInstance.mCameraCore.stopPreview();
            sInstance.mCameraCore = null;
        }
        if (sInstance.mAudioCore != null) {
            sInstance.mAudioCore.releaseAudioRecorder();
            sInstance.mAudioCore = null;
        }
        sInstance.oriDetec.disable();
    }


    public class MyOrientationDetector extends OrientationEventListener{

        public MyOrientationDetector(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            if (degrees == -1) {
                return;
            }
            // Snap to the nearest right angle; readings between the quadrants are ignored
            if (degrees <= 350 && degrees >= 10) {
                // For example, 85 snaps to 90, 45 falls between quadrants and keeps the previous
                // angle, and 355 or 5 count as 0.
                if (degrees > 80 && degrees < 100) {
                    degrees = 90;
                } else if (degrees > 170 && degrees < 190) {
                    degrees = 180;
                } else if (degrees > 260 && degrees < 280) {
                    degrees = 270;
                } else {
                    return;
                }
            } else {
                degrees = 0;
            }
            // Angles are mapped so 270 becomes 90 and 90 becomes -90, and a step between 180 and
            // 90 becomes -180 and -90, which keeps the pair 90 apart rather than 270. In landscape
            // both values then drop by 90, so 0 to 90 reports -90 to -180. The first reading
            // reports from -1, or from -91 in landscape.
            if (degrees != sensor_orientation) {
                if (mLiveEncoderDelegate != null) {
                    int from_orientation = sensor_orientation;
                    int to_orientation = degrees;
                    if (sensor_orientation == 270) {
                        from_orientation = 90;
                    }else if(sensor_orientation == 90) {
                        from_orientation = -90;
                    }

                    if (degrees == 270) {
                        to_orientation = 90;
                    }else if(degrees == 90) {
                        to_orientation = -90;
                    }

                    if (from_orientation == 180 && to_orientation == -90) {
                        from_orientation = -180;
                    }else if(to_orientation == 180 && from_orientation == -90) {
                        to_orientation = -180;
                    }
                    if (sInstance.screen_orientation == 0) {
                        from_orientation = from_orientation - 90;
                        to_orientation = to_orientation - 90;
                    }
                    mLiveEncoderDelegate.onSensorOrientationChange(from_orientation, to_orientation);
                }
                sensor_orientation = degrees;
                Log.i("SoldaFen.JAVA ", "onOrientationChanged:" + sensor_orientation);
            }
        }
    }

    private MyOrientationDetector oriDetec;

    public interface LiveEncoderDelegate {
        public void onEventCallback(int code, String msg);
        public void onSensorOrientationChange(int from_orientation, int to_orientation);
    }

    /**
     * Also initialises the native side with the context; the static API works only through the
     * instance stored by init.
     */
    public LiveEncoder(Context ctx)
    {
        oriDetec = new MyOrientationDetector(ctx);
        jniInit(ctx);
    }

    public static void setDelegate(LiveEncoderDelegate delegate) {
        sInstance.mLiveEncoderDelegate = delegate;
    }

    /**
     * Logs the event and relays its code and message to the delegate if one is set.
     */
    private void onEvent(int event, String msg){
        Log.i("SoldaFen.JAVA" ,"event:" + event + "  msg:" + msg);
        if (mLiveEncoderDelegate != null) {
            mLiveEncoderDelegate.onEventCallback(event, msg);
        }
    }

    private native int jniInit(Object context);

    private native int jniSetCameraParm(int width, int height, int fps, int camID);
    private native int jniSetVideoParm(int width, int height, int vBitRate, int orientation);
    private native int jniSetAudioParm(int sampleRate, int channels, int frameSize, int abitRate);

    private native int jniPutVideoData(byte[] data, int size);
    private native int jniPutAudioData(byte[] data, int size);

    private native int jniStartPublish(String rtmpUrl, String pageUrl, String swfUrl);
    private native int jniStopPublish();


}
