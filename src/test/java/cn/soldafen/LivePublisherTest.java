/*
 * Robolectric tests for the static LivePublisher facade and the objects it drives: LiveEncoder,
 * CameraHelper, the AudioCore recorder and the CameraPreviewRenderer. setUp registers shadow
 * cameras through Fields.addCameras, builds an activity, initialises LivePublisher and records
 * delegate events as "code:message". tearDown clears LiveEncoder.sInstance, so encoder state does
 * not carry over to the next test. One test covers the full lifecycle: preview, publish,
 * microphone and flash toggles, capture, camera switch, and stopping, then checks that calls made
 * after stopPreview return -1 or false. The other test checks that transient loss of audio focus
 * pauses recording, and that recording resumes only 500 ms after focus returns.
 */
package cn.soldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePublisherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private GLSurfaceView view;

    @Before
    public void setUp() {
        Fields.addCameras();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLSurfaceView(activity);
        LivePublisher.init(activity);
        LivePublisher.setDelegate((event, msg) -> events.add(event + ":" + msg));
    }

    @After
    public void tearDown() {
        LiveEncoder.sInstance = null;
    }

    @Test
    public void previewsPublishesAndStops() throws Exception {
        // Robolectric's minimum record buffer at 44100 Hz, 22050 bytes, holds no whole stereo frame.
        LiveEncoder.sInstance.sampleRate = 48000;
        LivePublisher.setAudioParam(32000, 2);
        LivePublisher.setVideoParam(360, 640, 15, 300000, 1);
        // The last argument selects camera 1, which the assertion after the renderer callbacks
        // confirms.
        assertEquals(0, LivePublisher.startPreview(view, Surface.ROTATION_0, 1));
        assertEquals(Surface.ROTATION_0, LivePublisher.getUIOri());
        assertEquals(2, Fields.<AudioRecord>get(LivePublisher.sInstance.mAudioRecorder, "mAudioRecord").getChannelCount());
        CameraPreviewRenderer renderer = Fields.get(LivePublisher.sInstance, "mRenderer");
        // The test calls the renderer callbacks itself, as the GL thread would, with a 720x1280
        // surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        assertEquals(0, LivePublisher.startPublish("rtmp://127.0.0.1/live/a"));
        // putAudioData returns the number of bytes it accepted, here the whole 2048.
        assertEquals(2048, LiveEncoder.putAudioData(new byte[2048]));
        assertEquals(0, LivePublisher.setMicEnable(false));
        // Turning the mic off pauses the recorder instead of releasing it; turning it back on
        // clears the pause.
        assertTrue(LivePublisher.sInstance.mAudioRecorder.mPaused);
        assertEquals(0, LivePublisher.setMicEnable(true));
        assertFalse(LivePublisher.sInstance.mAudioRecorder.mPaused);
        assertEquals(0, LivePublisher.setDenoiseEnable(true));

        // This returns -2 because the shadow camera's parameters do not yet list any flash mode.
        // Once off and torch are listed, enabling the flash sets torch mode.
        assertEquals(-2, LivePublisher.setFlashEnable(true));
        Camera.Parameters parameters = CameraHelper.camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        CameraHelper.camera.setParameters(parameters);
        assertEquals(0, LivePublisher.setFlashEnable(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraHelper.camera.getParameters().getFlashMode());

        File picture = folder.newFile("p.ppm");
        // Capture writes a binary PPM whose "P6" header holds the preview width and height. The
        // file is read as ISO-8859-1 so that each byte maps to exactly one character.
        assertTrue(LivePublisher.capturePicture(picture.getPath()));
        Camera.Size size = CameraHelper.getPreviewSize();
        assertTrue(new String(Files.readAllBytes(picture.toPath()), "ISO-8859-1").startsWith("P6\n" + size.width + " " + size.height + "\n"));

        // Switching goes from camera 1 to camera 0.
        assertEquals(0, LivePublisher.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, LivePublisher.stopPublish());
        // Only publish start (2001) and stop (2004) produce events; preview, mic, flash, capture
        // and switch produce none.
        assertEquals(Arrays.asList("2001:rtmp://127.0.0.1/live/a", "2004:null"), events);

        // The reference is kept before stopPreview so that its release can still be checked
        // afterwards.
        Camera back = CameraHelper.camera;
        assertEquals(0, LivePublisher.stopPreview());
        assertTrue(shadowOf(back).isReleased());
        // After stopPreview the recorder is gone: mic and flash calls return -1 and capture
        // returns false.
        assertNull(LivePublisher.sInstance.mAudioRecorder);
        assertEquals(-1, LivePublisher.setMicEnable(true));
        assertEquals(-1, LivePublisher.setFlashEnable(true));
        assertFalse(LivePublisher.capturePicture(picture.getPath()));
        // The same view again keeps its renderer.
        assertEquals(0, LivePublisher.startPreview(view, Surface.ROTATION_0, 0));
        LivePublisher.stopPreview();
    }

    @Test
    public void focusLossPausesRecordingUntil500msAfterItReturns() {
        LivePublisher.startPreview(view, Surface.ROTATION_0, 0);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // This is the listener from the focus request made during startPreview.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
        AudioCore recorder = LivePublisher.sInstance.mAudioRecorder;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(recorder.mPaused);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Idling the main looper for 499 ms leaves the recorder paused; one more millisecond runs
        // the delayed resume at exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(recorder.mPaused);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(recorder.mPaused);
        LivePublisher.stopPreview();
    }
}
