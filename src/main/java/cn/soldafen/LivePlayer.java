/*
 * Gives static access to one native player instance, and requests audio focus on each init. Every
 * static method forwards to a private jni method on sInstance, so it needs init to have run first.
 * The native side reports events through the private onEvent, which logs them and passes them to
 * the delegate that is set, if there is one.
 */
package cn.soldafen;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Static facade over one shared player instance, so init must run first. Events come from the
 * native side through onEvent.
 */
public class LivePlayer {

    static {
        // Loaded in the static initializer so the native methods are bound before the first jni
        // call.
        System.loadLibrary("LivePlayer");
    }

    static LivePlayer sInstance;
    private LivePlayerDelegate mLivePlayerDelegate = null;

    public interface LivePlayerDelegate {
        public void onEventCallback(int event, String msg);
    }

    public static void init(Context ctx) {
        // The native side is set up only once. A repeated init skips this block and only asks for
        // audio focus again.
        if (sInstance == null) {
            sInstance = new LivePlayer();
            sInstance.jniInit(ctx);
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Each init call registers a new focus listener.
        am.requestAudioFocus(new LivePlayerAudioFocusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void setDelegate(LivePlayerDelegate delegate) {
        // Needs init first, because it writes to sInstance.
        sInstance.mLivePlayerDelegate = delegate;
    }

    public static int setUIVIew(SurfaceView sv) {
        return sInstance.jniSetUIVIew(sv);
    }

    /**
     * Milliseconds of the stream to buffer before playing.
     */
    public static int setBufferTime(int bufferTime) {
        return sInstance.jniSetBufferTime(bufferTime);
    }

    public static int setMaxBufferTime(int maxBufferTime) {
        return sInstance.jniSetMaxBufferTime(maxBufferTime);
    }

    public static int startPlay(String url, String pageUrl, String swfUrl) {
        return sInstance.jniStartPlay(url, pageUrl, swfUrl);
    }

    public static int stopPlay() {
        return sInstance.jniStopPlay();
    }

    /**
     * Milliseconds of the stream buffered; 0 while nothing plays.
     */
    public static int getBufferLength() {
        return sInstance.jniGetBufferLength();
    }

    public static boolean capturePicture(String path) {
        return sInstance.jniCapturePicture(path);
    }

    /**
     * Private and called only from the native side. Without a delegate the event is only logged.
     */
    private void onEvent(int event, String msg) {
        Log.i("SoldaFen.LivePlayer", "event:" + event + "  msg:" + msg);
        if (mLivePlayerDelegate != null) {
            mLivePlayerDelegate.onEventCallback(event, msg);
        }
    }

    /**
     * Each jni method returns a native status code, which the static wrapper passes on unchanged.
     */
    private native int jniInit(Object context);
    private native int jniSetUIVIew(Object surfaceView);
    private native int jniSetBufferTime(int bufferTime);
    private native int jniSetMaxBufferTime(int maxBufferTime);
    private native int jniStartPlay(String url, String pageUrl, String swfUrl);
    private native int jniStopPlay();
    private native int jniGetBufferLength();
    private native boolean jniCapturePicture(String path);

    /**
     * Package-private, unlike the other jni methods, so that classes in this package can pause and
     * resume through sInstance.
     */
    native int jniPause();
    native int jniResume();
}
