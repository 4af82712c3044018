/*
 * Robolectric tests for Vis_Sdk against a local VisServer on a free port. The server answers both
 * the vis URL and the SDK's fixed addresses, which reach it through the http.proxyHost and
 * http.proxyPort system properties. setUp starts the server with publish password "pub" and
 * manager password "mgr", initialises the SDK, and waits for the delegate to report init success.
 * tearDown stops the preview and the server and clears both proxy properties. The tests check that
 * Start is refused without a granted IsCanPublish, and that publish and play URLs use the resolved
 * stream address and the channel the server assigns. They also check that the server's fps and
 * bitrate reach LiveEncoder, that a quality log with timings is posted, and that changing the show
 * type needs the manager password.
 */
package com.elrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceView;

import cn.soldafen.Fields;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.VisServer;

@RunWith(RobolectricTestRunner.class)
public class VisSdkTest {
    /**
     * A CopyOnWriteArrayList lets the test thread read the list while other threads append to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VisServer server;
    private String visUrl;
    private Vis_Sdk sdk;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and start returns the one chosen.
        server = new VisServer(0, "pub", "mgr", "127.0.0.1");
        int port = server.start();
        visUrl = "http://127.0.0.1:" + port;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new Vis_Sdk(activity);
        sdk.SetVisDelegate((event, msg) -> events.add(event + ":" + msg));
        assertTrue(sdk.Init(new GLSurfaceView(activity), new SurfaceView(activity), visUrl, "live", "room", "pub", "u1"));
        await(() -> events.contains(Vis_Sdk.VISINITSUCCESS + ":success"));
    }

    @After
    public void tearDown() {
        sdk.stopPreview();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Polls up to 100 times, each time running pending main-looper tasks and then sleeping 50 ms,
     * so it waits about 5 s at most. The final assertion turns a timeout into a test failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsFromTheResolvedHostAndRefusesStartBeforeIsCanPublish() throws Exception {
        sdk.Start();
        // Without an earlier IsCanPublish, Start only reports event 3 with "http is not return".
        assertTrue(events.contains("3:http is not return"));
        sdk.StartPlay();
        assertTrue(events.contains("1001:rtmp://127.0.0.1/live/room"));
        shadowOf(Looper.getMainLooper()).idle();
        // The timer thread is taken before StopPlay, so the test can check that it ends within 2
        // s.
        Thread timer = Fields.get(sdk, "mTimer");
        sdk.StopPlay();
        assertTrue(events.contains("1004:null"));
        shadowOf(Looper.getMainLooper()).idle();
        timer.join(2000);
        assertFalse(timer.isAlive());
        await(() -> !server.logs.isEmpty());
    }

    @Test
    public void publishesAndPlaysWithTheServersParametersThenLogsQuality() throws Exception {
        server.fps = 20;
        server.videoBitrate = 500;
        assertTrue(sdk.IsCanPublish());
        sdk.Start();
        // As the first publisher this client gets channel 0, so it publishes room.0 and plays
        // room.1.
        assertTrue(events.contains("2001:rtmp://127.0.0.1/live/room.0"));
        assertTrue(events.contains("1001:rtmp://127.0.0.1/live/room.1"));
        Object encoder = Fields.get(Class.forName("cn.soldafen.LiveEncoder"), "sInstance");
        assertEquals(20, (int) Fields.get(encoder, "FPS"));
        // The server's 500 kbit/s reaches the encoder as 500000 bit/s.
        assertEquals(500000, (int) Fields.get(encoder, "vBitRate"));
        sdk.Stop();
        await(() -> !server.logs.isEmpty());
        // Each log entry is JSON whose "body" field holds a second JSON document as a string.
        JSONObject log = new JSONObject(new JSONObject(server.logs.get(0)).getString("body"));
        assertEquals("live", log.getString("app"));
        assertEquals("room", log.getString("stream"));
        assertEquals("ANDROID", log.getString("platform"));
        assertTrue(log.getString("ip").contains("127.0.0.1"));
        for (String timing : new String[]{"getIp", "init", "IsCanPublish", "startPubSucTime", "startPlaySucTime", "stopPubSucTime", "stopPlaySucTime"}) {
            assertTrue(timing, log.has(timing));
        }
    }

    @Test
    public void aRefusedRequestIsNotAPermissionToPublish() throws Exception {
        assertTrue(sdk.IsCanPublish());
        // With the wrong password the server answers code -1; the call returns false and the raw
        // reply arrives as event 3.
        assertFalse(sdk.IsCanPublishWithParam("live", "room", "wrong"));
        assertTrue(events.contains("3:{\"code\":-1}"));
        sdk.Start();
        // A refused request overrides the earlier grant, so Start is refused again.
        assertTrue(events.contains("3:http is not return"));
    }

    @Test
    public void changesTheShowTypeWithTheManagerPassword() throws Exception {
        sdk.ChangeVideoShowType(1, "mgr");
        await(() -> Integer.valueOf(1).equals(server.showTypes.get("live/room")));
        sdk.ChangeVideoShowType(0, "wrong");
        // A refused change comes back in JSONP form, wrapped in the callback name the SDK sent,
        // "?", and the stored show type stays 1.
        await(() -> events.contains("3:?({\"code\":-1})"));
        assertEquals(1, (int) server.showTypes.get("live/room"));
    }
}
