/*
 * Robolectric tests for the static LivePlayer facade. setUp builds an activity, initialises
 * LivePlayer on it and installs a delegate that appends each event as "code:message", so the tests
 * can assert the exact event sequence. One test follows a single play from start to stop: the
 * buffer grows with elapsed time and stops at the buffer time, and picture capture works only
 * while playing and into an existing directory. The other test drives the audio-focus listeners
 * recorded by the shadow AudioManager and checks that a transient loss freezes buffering and mutes
 * only speakers that were on.
 */
package cn.soldafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LivePlayer.init(activity);
        LivePlayer.setDelegate((event, msg) -> events.add(event + ":" + msg));
    }

    /**
     * Robolectric keeps only the most recent focus request, so the listener returned depends on
     * which object requested focus last; callers fetch it right after creating that object.
     */
    private AudioManager.OnAudioFocusChangeListener lastFocusListener() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return shadowOf(am).getLastAudioFocusRequest().listener;
    }

    @Test
    public void playsBuffersUpToTheBufferTimeCapturesAndStops() throws Exception {
        File picture = new File(folder.getRoot(), "play.ppm");
        assertEquals(0, LivePlayer.setUIVIew(new SurfaceView(activity)));
        assertEquals(0, LivePlayer.setBufferTime(300));
        assertEquals(0, LivePlayer.setMaxBufferTime(1000));
        // Capture fails before anything is playing.
        assertFalse(LivePlayer.capturePicture(picture.getPath()));

        assertEquals(0, LivePlayer.startPlay("rtmp://127.0.0.1/live/s.1", "", ""));
        // After 50 ms the length has grown by at least 40 but is still below the 300 buffer time,
        // so it counts elapsed milliseconds with some slack for scheduling.
        Thread.sleep(50);
        int early = LivePlayer.getBufferLength();
        assertTrue(early >= 40 && early < 300);
        Thread.sleep(400);
        // After about 450 ms it holds at exactly 300, the buffer time, not 450 and not the 1000
        // maximum.
        assertEquals(300, LivePlayer.getBufferLength());
        assertTrue(LivePlayer.capturePicture(picture.getPath()));
        assertTrue(picture.length() > 0);
        // The parent directory does not exist, so the write fails and capture returns false.
        assertFalse(LivePlayer.capturePicture(folder.getRoot() + "/missing/play.ppm"));

        assertEquals(0, LivePlayer.stopPlay());
        assertEquals(0, LivePlayer.getBufferLength());
        // A second stop returns -1 and sends no event, as the next line checks.
        assertEquals(-1, LivePlayer.stopPlay());
        assertEquals(Arrays.asList("1001:rtmp://127.0.0.1/live/s.1", "1004:null"), events);
    }

    @Test
    public void focusLossPausesThePlayerAndSilencesTheSpeakersThatWereOn() throws Exception {
        // Fetched before any NodePlayer exists, so this is the listener LivePlayer registered
        // during init.
        AudioManager.OnAudioFocusChangeListener playerListener = lastFocusListener();
        final List<String> speakers = new ArrayList<>();
        // Records each jniSetSpkEnable call as "id:flag" and then runs the real method.
        NodePlayer on = new NodePlayer(activity) {
            @Override
            int jniSetSpkEnable(int id, boolean spkEnable) {
                speakers.add(id + ":" + spkEnable);
                return super.jniSetSpkEnable(id, spkEnable);
            }
        };
        NodePlayer off = new NodePlayer(activity);
        off.mSpkEnable = false;
        // Fetched after both NodePlayers are built; the assertions expect this one listener to
        // reach the on player too.
        AudioManager.OnAudioFocusChangeListener nodeListener = lastFocusListener();
        // A 10000 ms buffer time keeps the cap from being reached during the sleeps.
        LivePlayer.setBufferTime(10000);
        LivePlayer.startPlay("rtmp://127.0.0.1/live/s.1", "", "");

        playerListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        nodeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        int held = LivePlayer.getBufferLength();
        Thread.sleep(60);
        // The length is unchanged after 60 ms, so buffering stopped on the loss.
        assertEquals(held, LivePlayer.getBufferLength());
        // Only the player whose speaker was on is muted; off gets no call.
        assertEquals(Arrays.asList(on.id + ":false"), speakers);

        playerListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        nodeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Thread.sleep(30);
        // Within 30 ms of regaining focus, buffering has resumed and added at least 20.
        assertTrue(LivePlayer.getBufferLength() >= held + 20);
        assertEquals(Arrays.asList(on.id + ":false", on.id + ":true"), speakers);
        LivePlayer.stopPlay();
    }
}
