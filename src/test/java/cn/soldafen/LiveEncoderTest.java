/*
 * Tests LiveEncoder and AudioCore under Robolectric, with shadow cameras and a shadow AudioRecord.
 * Each test starts with a fresh LiveEncoder that has been initialised on a portrait activity. The
 * delegate appends every event and orientation change to events, and the tests compare against
 * that list. Private fields such as mCameraCore, mCamera, lastFrameTime and mRecordAudioThread are
 * read through Fields, so the tests can check camera release, frame dropping and thread shutdown.
 * The preview tests only open a camera after they fire the surface callbacks themselves, because
 * Robolectric's SurfaceView never creates a surface.
 */
package cn.soldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LiveEncoderTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void freshEncoder() {
        // Clears the shared instance so that init builds a new one and no state is carried over
        // from the previous test.
        LiveEncoder.sInstance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LiveEncoder.init(activity);
        // Events are recorded as "code:msg" and orientation changes as "from>to".
        LiveEncoder.setDelegate(new LiveEncoder.LiveEncoderDelegate() {
            public void onEventCallback(int code, String msg) {
                events.add(code + ":" + msg);
            }

            public void onSensorOrientationChange(int from, int to) {
                events.add(from + ">" + to);
            }
        });
    }

    private SurfaceView previewWithSurface() {
        SurfaceView view = new SurfaceView(activity);
        // startPreview returns 0 before any surface exists.
        assertEquals(0, LiveEncoder.startPreview(view));
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Fires surfaceCreated on each registered callback, as a surface appearing on a device
        // would.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return view;
    }

    @Test
    public void previewsPublishesSwitchesAndReleases() throws Exception {
        Fields.addCameras();
        previewWithSurface();
        Camera camera = Fields.get(Fields.get(LiveEncoder.sInstance, "mCameraCore"), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // With a portrait activity and cameras mounted at 90 degrees, the display orientation is
        // set to 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // A 4:2:0 frame uses 1.5 bytes per pixel, so 1280 * 720 * 3 / 2 is 1,382,400 bytes.
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        // Video data is refused with -2 until publishing starts.
        assertEquals(-2, LiveEncoder.putVideoData(frame));

        assertEquals(0, LiveEncoder.startPublish("rtmp://127.0.0.1/live/s"));
        // While publishing, the full byte count is accepted, and the same holds for audio.
        assertEquals(frame.length, LiveEncoder.putVideoData(frame));
        assertEquals(16, LiveEncoder.putAudioData(new byte[16]));

        // Switching opens camera 1 and releases the camera it replaced.
        assertEquals(0, LiveEncoder.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());

        assertEquals(0, LiveEncoder.stopPublish());
        assertEquals(-2, LiveEncoder.putVideoData(frame));
        // Starting the publish reported 2001 with the URL, and stopping it reported 2004 with a
        // null message.
        assertEquals(Arrays.asList("2001:rtmp://127.0.0.1/live/s", "2004:null"), events);

        Camera front = Fields.get(Fields.get(LiveEncoder.sInstance, "mCameraCore"), "mCamera");
        LiveEncoder.release();
        assertTrue(shadowOf(front).isReleased());
        // Once released, stopPublish returns -1.
        assertEquals(-1, LiveEncoder.stopPublish());
    }

    @Test
    public void cameraFramesFasterThanTheFrameRateAreDropped() throws Exception {
        Fields.addCameras();
        previewWithSurface();
        Object core = Fields.get(LiveEncoder.sInstance, "mCameraCore");
        Camera camera = Fields.get(core, "mCamera");
        byte[] frame = new byte[8];
        shadowOf(camera).invokePreviewCallback(frame);
        long first = Fields.get(core, "lastFrameTime");
        shadowOf(camera).invokePreviewCallback(frame);
        // A frame that arrives right after the previous one is dropped, so lastFrameTime does not
        // change.
        assertEquals(first, (long) Fields.get(core, "lastFrameTime"));
        Thread.sleep(80);
        shadowOf(camera).invokePreviewCallback(frame);
        // After the pause, the next frame is accepted and moves lastFrameTime forward.
        assertTrue((long) Fields.get(core, "lastFrameTime") >= first + 73);
        LiveEncoder.release();
    }

    @Test
    public void dataIsRefusedWithoutInitAndBeforePublish() {
        // With the encoder set up but not publishing, audio gets -2.
        assertEquals(-2, LiveEncoder.putAudioData(new byte[4]));
        LiveEncoder.sInstance = null;
        // Without an instance, calls return -1.
        assertEquals(-1, LiveEncoder.putVideoData(new byte[4]));
        assertEquals(-1, LiveEncoder.startPreview(new SurfaceView(activity)));
    }

    @Test
    public void orientationSnapsAndIsRemapped() {
        LiveEncoder.MyOrientationDetector detector = LiveEncoder.sInstance.new MyOrientationDetector(activity);
        // Not every angle produces an event. The list at the end holds the previous and new value
        // for each change that was reported.
        for (int degrees : new int[]{-1, 45, 85, 180, 355, 135, 272, 5}) {
            detector.onOrientationChanged(degrees);
        }
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        landscape.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Initialising again with a landscape activity changes how the final 270 is mapped.
        LiveEncoder.init(landscape);
        detector.onOrientationChanged(270);
        assertEquals(Arrays.asList("-1>-90", "-90>-180", "180>0", "0>90", "90>0", "-90>0"), events);
    }

    @Test
    public void aRestartedPreviewOnAShownSurfaceOpensAtOnceWithTheCameraItHad() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Builds a holder whose surface already exists, so startPreview sees a surface that is
        // already showing.
        final Surface surface = new Surface(new SurfaceTexture(0));
        final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        SurfaceView view = new SurfaceView(activity) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        LiveEncoder.startPreview(view);
        Object first = Fields.get(LiveEncoder.sInstance, "mCameraCore");
        Camera camera = Fields.get(first, "mCamera");
        // With only one camera there is nothing to switch to, so the call returns -1.
        assertEquals(-1, LiveEncoder.switchCamera());

        // Starting the preview again on the same view releases the first camera and at once opens
        // camera 0 again, without waiting for a surface callback.
        LiveEncoder.startPreview(view);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf((Camera) Fields.get(Fields.get(LiveEncoder.sInstance, "mCameraCore"), "mCamera")).isPreviewing());
        // Iterates over a copy, so the callback list can change while the callbacks run.
        for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        // The callbacks of the first, now stale, core don't reopen a camera, so its mCamera stays
        // null.
        assertNull(Fields.get(first, "mCamera"));
        LiveEncoder.release();
    }

    @Test
    public void releaseWaitsForTheRecordingThread() throws Exception {
        final CountDownLatch reading = new CountDownLatch(1);
        // As on a device, a read returns once the recorder stops, here a moment later.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Signals that the recording thread has entered a read.
                reading.countDown();
                try {
                    while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(1);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return size;
            }
        });
        AudioCore core = new AudioCore();
        core.startAudioRecoder(44100, 1, 1024);
        Thread thread = Fields.get(core, "mRecordAudioThread");
        // Waits until the thread is blocked in a read before releasing.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        core.releaseAudioRecorder();
        ShadowAudioRecord.clearSource();
        // releaseAudioRecorder returns only after the recording thread has ended, even though the
        // read outlasts the stop by 50 ms.
        assertFalse(thread.isAlive());
    }

    @Test
    public void secondStartKeepsTheRecorder() throws Exception {
        AudioCore core = new AudioCore();
        core.startAudioRecoder(44100, 1, 1024);
        Object recorder = Fields.get(core, "mAudioRecord");
        // A second start while recording keeps the first recorder and its frame size of 1024.
        core.startAudioRecoder(8000, 1, 512);
        assertSame(recorder, Fields.get(core, "mAudioRecord"));
        assertEquals(1024, (int) Fields.get(core, "mFrameBufferSize"));
        core.releaseAudioRecorder();
        // After release, a start creates a new recorder.
        core.startAudioRecoder(8000, 1, 512);
        assertNotSame(recorder, Fields.get(core, "mAudioRecord"));
        core.releaseAudioRecorder();
    }
}
