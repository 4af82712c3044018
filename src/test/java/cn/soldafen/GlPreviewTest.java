/*
 * Runs the GL preview code under Robolectric by calling the GLSurfaceView.Renderer callbacks
 * directly. It checks the size of each pass, the texture coordinates for the front and back
 * cameras, camera switching and release, and the run queue and framebuffer reuse of ShaderFilter.
 * Every test starts from the two shadow cameras that Fields.addCameras sets up.
 */
package cn.soldafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlPreviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GLSurfaceView view;

    @Before
    public void setUp() {
        Fields.addCameras();
        // CameraHelper.rotation is static, so it is reset to keep one test from leaking into the
        // next.
        CameraHelper.rotation = Surface.ROTATION_0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLSurfaceView(activity);
    }

    private static float[] coords(ShaderFilter filter) {
        float[] coords = new float[8];
        // Rewinds the buffer before reading its 8 floats: 4 corners, each with x and y.
        filter.textureBuffer.position(0);
        filter.textureBuffer.get(coords);
        return coords;
    }

    /** Drives the renderer as GLSurfaceView's thread would, on a portrait view. */
    private static Camera startFrontCamera(GLSurfaceView.Renderer renderer) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Both renderers are set up with camera 1, the front camera, so that id must be the one
        // opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(CameraHelper.camera).isPreviewing());
        return CameraHelper.camera;
    }

    @Test
    public void cameraRendererDrawsThreePassesSwitchesAndReleases() throws Exception {
        String picture = folder.getRoot() + "/p.ppm";
        CameraRenderer renderer = new CameraRenderer();
        // Sets up the view with camera 1. The return value 0 means success.
        assertEquals(0, renderer.setupView(view, 1, false));
        renderer.setFilterIntensity(40);
        Camera front = startFrontCamera(renderer);
        Camera.Size size = CameraHelper.getPreviewSize();

        ShaderFilter oes = Fields.get(renderer, "oesFilter");
        EffectFilter effect = Fields.get(renderer, "effectFilter");
        OutputFilter output = Fields.get(renderer, "outputFilter");
        // The intensity of 40 set before any GL setup appears as 0.4.
        assertEquals(0.4F, effect.strength, 0F);
        // The camera and effect passes both render at the width of the camera's preview.
        assertEquals(size.width, oes.framebufferWidth);
        assertEquals(size.width, effect.framebufferWidth);
        // The camera is mounted at 90 degrees: the output is portrait.
        assertEquals(size.height, output.getOutputWidth());
        // The output pass swaps width and height compared with the preview size.
        assertEquals(size.width, output.getOutputHeight());
        // The front camera expects a 90 degree turn with both flips.
        assertArrayEquals(GlGeometry.getTextureCoords(Rotation.ROTATION_90, true, true), coords(output), 0F);
        // Capture succeeds while the renderer's EGL state is up.
        assertTrue(LivePublisher.capturePicture(picture));
        renderer.onDrawFrame(null);

        // Switching opens camera 0, the back camera, and releases the front camera.
        assertTrue(renderer.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertTrue(shadowOf(CameraHelper.camera).isPreviewing());
        // The back camera keeps the 90 degree turn and the vertical flip but drops the horizontal
        // flip.
        assertArrayEquals(GlGeometry.getTextureCoords(Rotation.ROTATION_90, false, true), coords(output), 0F);

        Camera back = CameraHelper.camera;
        renderer.release();
        assertTrue(shadowOf(back).isReleased());
        assertNull(CameraHelper.camera);
        // Capture fails after release.
        assertFalse(LivePublisher.capturePicture(picture));
    }

    @Test
    public void cameraPreviewRendererAttachesMirrorsSwitchesAndReleases() throws Exception {
        CameraPreviewRenderer renderer = new CameraPreviewRenderer();
        assertEquals(0, renderer.attach(view, 1, false));
        // A filter level of 30 appears as an effect strength of 0.3.
        renderer.setFilter(30);
        Camera front = startFrontCamera(renderer);
        Camera.Size size = CameraHelper.getPreviewSize();

        EffectFilter beauty = Fields.get(renderer, "beautyFilter");
        OutputFilter screen = Fields.get(renderer, "screenDrawer");
        assertEquals(0.3F, beauty.strength, 0F);
        assertEquals(size.width, beauty.framebufferWidth);
        assertEquals(size.height, screen.getOutputWidth());
        // imageWidth follows the view width from onSurfaceChanged, not the preview size.
        assertEquals(1080, screen.imageWidth);
        // This renderer draws the front camera with no rotation and both flips.
        assertArrayEquals(GlGeometry.getTextureCoords(Rotation.NORMAL, true, true), coords(screen), 0F);
        renderer.setMirrored(true);
        // setMirrored(true) removes the horizontal flip.
        assertArrayEquals(GlGeometry.getTextureCoords(Rotation.NORMAL, false, true), coords(screen), 0F);
        renderer.onDrawFrame(null);

        assertTrue(renderer.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        Camera back = CameraHelper.camera;
        renderer.release();
        assertTrue(shadowOf(back).isReleased());
    }

    @Test
    public void aNewGlContextGetsANewCameraTexture() throws Exception {
        // Runs the same check on both renderer types.
        for (GLSurfaceView.Renderer renderer : new GLSurfaceView.Renderer[]{new CameraRenderer(), new CameraPreviewRenderer()}) {
            renderer.onSurfaceCreated(null, null);
            Object texture = Fields.get(renderer, "surfaceTexture");
            // A second onSurfaceCreated stands for a new GL context. The renderer must create a
            // new SurfaceTexture then, not keep the old one.
            renderer.onSurfaceCreated(null, null);
            assertNotSame(texture, Fields.get(renderer, "surfaceTexture"));
        }
    }

    @Test
    public void oneCameraFallsBackToCameraZeroAndCannotSwitch() {
        ShadowCamera.clearCameraInfo();
        // Leaves a single camera, using a default CameraInfo.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraRenderer renderer = new CameraRenderer();
        // Asking for camera 1 when only one camera exists still returns 0 and falls back to camera
        // 0.
        assertEquals(0, renderer.setupView(view, 1, false));
        assertEquals(0, CameraHelper.cameraId);
        assertFalse(renderer.switchCamera());
        ShadowCamera.clearCameraInfo();
        // With no cameras at all, attach returns -1.
        assertEquals(-1, new CameraPreviewRenderer().attach(new GLSurfaceView(view.getContext()), 0, false));
        // A null view also returns -1.
        assertEquals(-1, renderer.setupView(null, 0, false));
    }

    @Test
    public void shaderFilterRunsQueuedUniformsOnTheNextDraw() {
        ShaderFilter filter = new ShaderFilter();
        final List<String> ran = new ArrayList<>();
        filter.runOnDraw(() -> {
            ran.add("first");
            // A runnable queued while the queue is running still runs during the same draw.
            filter.runOnDraw(() -> ran.add("added while running"));
        });
        // Before init the draw returns -1, but the queue is still drained: both runnables ran.
        assertEquals(-1, filter.draw(7));
        assertEquals(2, ran.size());
        filter.init();
        assertNotEquals(0, filter.getProgram());
        filter.runOnDraw(() -> ran.add("after init"));
        // After init the draw returns 1, and only the new runnable runs.
        assertEquals(1, filter.draw(7));
        assertEquals("after init", ran.get(2));
    }

    @Test
    public void shaderFilterRendersIntoItsFramebufferRebuiltOnlyForANewSize() {
        ShaderFilter filter = new ShaderFilter();
        filter.init();
        // Drawing to a texture returns -1 until a framebuffer exists.
        assertEquals(-1, filter.drawToTexture(5, false));
        int framebuffer = filter.createFramebuffer(640, 480);
        int texture = filter.drawToTexture(5, false);
        assertEquals(filter.frameBufferTextures[0], texture);
        // Asking again with the same size returns the same framebuffer, and the texture stays the
        // same.
        assertEquals(framebuffer, filter.createFramebuffer(640, 480));
        assertEquals(texture, filter.drawToTexture(5, false));
        // A new size rebuilds the framebuffer and its texture.
        assertNotEquals(framebuffer, filter.createFramebuffer(1280, 720));
        assertNotEquals(texture, filter.drawToTexture(5, false));
        filter.destroy();
        // After destroy, drawing to a texture returns -1 again.
        assertEquals(-1, filter.drawToTexture(5, false));
    }

    @Test
    public void textureCoordinatesRotateAndFlip() {
        // Tracing (x, y) to (1 - y, x): (0,0) becomes (1,0), (1,0) becomes (1,1), (0,1) becomes
        // (0,0), and (1,1) becomes (0,1).
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 0, 0, 1}, GlGeometry.getTextureCoords(Rotation.fromInt(90), false, false), 0F);
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, GlGeometry.getTextureCoords(Rotation.fromInt(180), false, false), 0F);
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, GlGeometry.getTextureCoords(Rotation.fromInt(270), false, false), 0F);
        // Flipping both axes gives the same coordinates as a 180 degree turn.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, GlGeometry.getTextureCoords(Rotation.NORMAL, true, true), 0F);
        assertEquals(Rotation.NORMAL, Rotation.fromInt(45));
    }
}
