/*
 * Draws a textured quad with a GLES 2.0 program, either into the bound framebuffer or into its own
 * offscreen texture so that filters can be chained. init compiles and links the shaders and looks
 * up attribute and uniform locations; init needs a current context, and createFramebuffer must run
 * before drawToTexture. Uniform setters only queue tasks, which run inside the next draw right
 * after the program is bound, so callers on other threads can use them. Vertex and texture
 * coordinates live in direct buffers that adjustImageScaling and updateTextureBuffer rewrite.
 * Subclasses hook in through onInitialized, onDrawBegin, onDrawEnd, onFramebufferReady and
 * onDestroy.
 */
package cn.soldafen;

import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

public class ShaderFilter {
    /**
     * Passes each vertex position through untransformed and forwards the first two texture
     * coordinate components.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Plain copy of inputImageTexture. It declares no strength uniform, so with these shaders
     * strengthUniform is -1 and GL ignores writes to it.
     */
    public static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";


    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Zero until init creates the program; the locations below are valid only for this program.
     */
    protected int program;
    protected int positionAttrib;
    protected int textureUniform;
    protected int textureCoordAttrib;
    protected int strengthUniform;
    /**
     * Size that adjustImageScaling fits the quad to; the framebuffer keeps its own size below.
     */
    protected int outputWidth;
    protected int outputHeight;
    protected boolean initialized;
    /**
     * Direct, native-order buffers with two floats per vertex; every draw reads four vertices from
     * them.
     */
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer textureBuffer;
    /**
     * Size of the image being fitted; set by setImageSize and read only by adjustImageScaling.
     */
    protected int imageWidth;
    protected int imageHeight;
    /**
     * One-element arrays for the glGen calls; null means there is no offscreen target, and
     * drawToTexture then returns -1.
     */
    protected int[] frameBuffers = null;
    protected int[] frameBufferTextures = null;
    /**
     * -1 while no framebuffer exists; createFramebuffer compares these values to decide whether to
     * remake it.
     */
    protected int framebufferWidth = -1;
    protected int framebufferHeight = -1;
    /**
     * Holds uniform writes waiting for the next draw. Adding and draining both take its lock.
     */
    private final LinkedList<Runnable> runOnDraw;

    /**
     * Uses the plain pass-through shaders above.
     */
    public ShaderFilter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Makes no GL calls, so it can run before a context exists; init must follow on the GL thread.
     * Texture coordinates start as Rotation.NORMAL with only the vertical flip flag set, and the
     * quad starts as GlGeometry.VERTEX_COORDS, at four bytes per float.
     */
    public ShaderFilter(String vertexShader, String fragmentShader) {
        this.runOnDraw = new LinkedList<>();
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        this.vertexBuffer = ByteBuffer.allocateDirect(GlGeometry.VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer.put(GlGeometry.VERTEX_COORDS).position(0);
        this.textureBuffer = ByteBuffer.allocateDirect(GlGeometry.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.textureBuffer.put(GlGeometry.getTextureCoords(Rotation.NORMAL, false, true)).position(0);
    }


    /**
     * Needs a current GL context. onInitialized runs last so that subclasses can queue uniform
     * values for the first draw.
     */
    public void init() {
        this.program = GLES20.glCreateProgram();
        this.attachShader(GLES20.GL_VERTEX_SHADER, this.vertexShader);
        this.attachShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentShader);
        // Attributes and uniforms get locations only at link time, so bindLocations must come
        // after this call.
        GLES20.glLinkProgram(this.program);
        this.bindLocations();
        this.initialized = true;
        this.onInitialized();
    }

    /**
     * Compiles the source and attaches the shader to program, which must already exist.
     */
    private void attachShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glAttachShader(this.program, shader);
        // The shader is freed with the program it stays attached to.
        GLES20.glDeleteShader(shader);
    }

    // Scales the quad so the image fills the output while keeping its aspect ratio
    protected void adjustImageScaling() {
        float outputWidth = (float) this.outputWidth;
        float outputHeight = (float) this.outputHeight;
        float imageWidth = (float) this.imageWidth;
        float imageHeight = (float) this.imageHeight;
        // Example: output 720x1280 and image 1080x1080 give ratios 1.5 and 0.84375. The larger,
        // 1.5, yields half-extents 720*1.5/1080 = 1.0 and 1280*1.5/1080 ≈ 1.78, so the quad spills
        // past the top and bottom of clip space and is cropped there. Equal ratios give exactly
        // ±1. A zero size makes the float division yield Infinity or NaN rather than throw.
        float ratioWidth = imageWidth / outputWidth;
        float ratioHeight = imageHeight / outputHeight;
        float ratioMax = ratioWidth > ratioHeight ? ratioWidth : ratioHeight;
        float ratioWidthNew = outputWidth * ratioMax / imageWidth;
        float ratioHeightNew = outputHeight * ratioMax / imageHeight;
        // Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
        float[] vertexCords = new float[]{-ratioWidthNew, -ratioHeightNew, ratioWidthNew, -ratioHeightNew, -ratioWidthNew, ratioHeightNew, ratioWidthNew, ratioHeightNew};
        // clear resets position and limit so put writes from index 0; position(0) then readies the
        // buffer for GL.
        this.vertexBuffer.clear();
        this.vertexBuffer.put(vertexCords).position(0);
    }

    /**
     * Rotation.fromInt and GlGeometry turn the three inputs into coordinates, which replace the
     * texture buffer and apply from the next draw.
     */
    protected void updateTextureBuffer(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] textureCoords = GlGeometry.getTextureCoords(Rotation.fromInt(rotation), flipHorizontal, flipVertical);
        this.textureBuffer.clear();
        this.textureBuffer.put(textureCoords).position(0);
    }

    /**
     * glGet*Location returns -1 for a name the linked program does not use, and glUniform calls at
     * -1 do nothing. Subclasses that override this must still set these fields, since every draw
     * reads them.
     */
    protected void bindLocations() {
        this.positionAttrib = GLES20.glGetAttribLocation(this.program, "position");
        this.textureUniform = GLES20.glGetUniformLocation(this.program, "inputImageTexture");
        this.textureCoordAttrib = GLES20.glGetAttribLocation(this.program, "inputTextureCoordinate");
        this.strengthUniform = GLES20.glGetUniformLocation(this.program, "strength");
        this.initialized = true;
    }

    /**
     * Queued, not applied now: strength is set to 1 at the first draw.
     */
    protected void onInitialized() {
        this.setFloat(this.strengthUniform, 1.0F);
    }

    /**
     * Frees only the program; the offscreen texture and framebuffer are freed only by
     * destroyFramebuffer. Needs the context the program was made in.
     */
    public final void destroy() {
        this.initialized = false;
        GLES20.glDeleteProgram(this.program);
        this.onDestroy();
    }

    protected void onDestroy() {
    }

    /**
     * Stores the size only; nothing is recomputed until adjustImageScaling runs.
     */
    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * Like draw, but uses caller-supplied coordinate buffers and resets their positions to 0.
     * Returns -1 before init; otherwise returns 1 after drawing into whatever framebuffer is
     * bound.
     */
    public int drawWithBuffers(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(this.program);
        // Pending uniform writes apply to the program in use, so they run right after glUseProgram
        // and before drawing.
        this.runPendingTasks();
        if (!this.initialized) {
            return -1;
        } else {
            vertexBuffer.position(0);
            // Two floats per vertex, tightly packed with stride 0.
            GLES20.glVertexAttribPointer(this.positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.positionAttrib);
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(this.textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(this.textureCoordAttrib);
            // With -1 nothing is bound here, so the sampler reads whatever texture unit 0 already
            // holds.
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(this.textureUniform, 0);
            }

            // onDrawBegin runs with attributes and texture set, just before the draw call, so
            // subclasses can bind extra textures or uniforms.
            this.onDrawBegin();
            // Four vertices make two triangles covering the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionAttrib);
            GLES20.glDisableVertexAttribArray(this.textureCoordAttrib);
            // onDrawEnd runs after the attributes are disabled but before the texture is unbound.
            this.onDrawEnd();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            return 1;
        }
    }

    /**
     * Draws this filter's own quad into the bound framebuffer with the caller's viewport; returns
     * -1 before init, otherwise 1.
     */
    public int draw(int textureId) {
        GLES20.glUseProgram(this.program);
        this.runPendingTasks();
        if (!this.initialized) {
            return -1;
        } else {
            this.vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(this.positionAttrib, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.positionAttrib);
            this.textureBuffer.position(0);
            GLES20.glVertexAttribPointer(this.textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, this.textureBuffer);
            GLES20.glEnableVertexAttribArray(this.textureCoordAttrib);
            if (textureId != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(this.textureUniform, 0);
            }

            this.onDrawBegin();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(this.positionAttrib);
            GLES20.glDisableVertexAttribArray(this.textureCoordAttrib);
            this.onDrawEnd();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            return 1;
        }
    }

    /**
     * Renders into this filter's offscreen texture and returns its id, ready to be the next
     * filter's input. Returns -1 if createFramebuffer has not run or init has not run. isOes binds
     * the input as GL_TEXTURE_EXTERNAL_OES, which a fragment shader can sample only through
     * samplerExternalOES. The caller sets the viewport, normally to the framebuffer size.
     */
    public int drawToTexture(int textureId, boolean isOes) {
        if (this.frameBuffers == null) {
            return -1;
        } else {
            int texType = GLES20.GL_TEXTURE_2D;
            if(isOes){
                texType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[0]);
            GLES20.glUseProgram(this.program);
            this.runPendingTasks();
            if (!this.isInitialized()) {
                // The default framebuffer is restored on both exits, so later draws go to the
                // screen.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                return -1;
            } else {
                this.vertexBuffer.position(0);
                GLES20.glVertexAttribPointer(this.positionAttrib, 2, GLES20.GL_FLOAT, false, 0, this.vertexBuffer);
                GLES20.glEnableVertexAttribArray(this.positionAttrib);
                this.textureBuffer.position(0);
                GLES20.glVertexAttribPointer(this.textureCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, this.textureBuffer);
                GLES20.glEnableVertexAttribArray(this.textureCoordAttrib);
                if (textureId != -1) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(texType, textureId);
                    GLES20.glUniform1i(this.textureUniform, 0);
                }

                this.onDrawBegin();
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(this.positionAttrib);
                GLES20.glDisableVertexAttribArray(this.textureCoordAttrib);
                this.onDrawEnd();
                GLES20.glBindTexture(texType, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                return this.frameBufferTextures[0];
            }
        }
    }

    /**
     * Keeps the existing framebuffer when the size matches and remakes it otherwise. After
     * 1280x720, a second call with 1280x720 makes no GL calls, while 720x1280 deletes and
     * recreates it. Returns the framebuffer id and needs a current GL context.
     */
    public int createFramebuffer(int width, int height) {
        if (this.frameBuffers != null && (this.framebufferWidth != width || this.framebufferHeight != height)) {
            this.destroyFramebuffer();
        }

        if (this.frameBuffers == null) {
            this.framebufferWidth = width;
            this.framebufferHeight = height;
            this.frameBuffers = new int[1];
            this.frameBufferTextures = new int[1];
            GLES20.glGenFramebuffers(1, this.frameBuffers, 0);
            GLES20.glGenTextures(1, this.frameBufferTextures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.frameBufferTextures[0]);
            // A null pixel pointer allocates RGBA storage of the given size without filling it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // GLES 2.0 samples a non-power-of-two texture only with clamp-to-edge wrapping and no
            // mipmaps, which is what these settings give.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Subclasses see the new color texture still bound, before it is attached.
            this.onFramebufferReady();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffers[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.frameBufferTextures[0], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        return this.frameBuffers[0];
    }

    /**
     * Also resets the stored size; with nothing allocated, that reset is all it does.
     */
    public void destroyFramebuffer() {
        if (this.frameBufferTextures != null) {
            GLES20.glDeleteTextures(1, this.frameBufferTextures, 0);
            this.frameBufferTextures = null;
        }

        if (this.frameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, this.frameBuffers, 0);
            this.frameBuffers = null;
        }

        this.framebufferWidth = -1;
        this.framebufferHeight = -1;
    }

    protected void onDrawBegin() {
    }

    protected void onDrawEnd() {
    }

    protected void onFramebufferReady() {
    }

    /**
     * Drains tasks in the order they were queued, under the same lock that runOnDraw takes. The
     * lock is reentrant, so a task that queues another is run in the same pass.
     */
    protected void runPendingTasks() {
        synchronized(this.runOnDraw) {
            while(!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }

    }


    public boolean isInitialized() {
        return this.initialized;
    }

    public int getOutputWidth() {
        return this.outputWidth;
    }

    public int getOutputHeight() {
        return this.outputHeight;
    }

    public int getProgram() {
        return this.program;
    }

    public int getPositionAttrib() {
        return this.positionAttrib;
    }

    public int getTextureCoordAttrib() {
        return this.textureCoordAttrib;
    }

    public int getTextureUniform() {
        return this.textureUniform;
    }

    /**
     * Like every setter below, this only queues a task; the value reaches GL at this filter's next
     * draw, and arrays or points are read then rather than copied now.
     */
    protected void setInteger(int location, int intValue) {
        this.runOnDraw(new SetIntUniformTask(this, location, intValue));
    }

    protected void setFloat(int location, float floatValue) {
        this.runOnDraw(new SetFloatUniformTask(this, location, floatValue));
    }

    protected void setFloatVec2(int location, float[] arrayValue) {
        this.runOnDraw(new SetVec2UniformTask(this, location, arrayValue));
    }

    protected void setFloatVec3(int location, float[] arrayValue) {
        this.runOnDraw(new SetVec3UniformTask(this, location, arrayValue));
    }

    protected void setFloatVec4(int location, float[] arrayValue) {
        this.runOnDraw(new SetVec4UniformTask(this, location, arrayValue));
    }

    protected void setFloatArray(int location, float[] arrayValue) {
        this.runOnDraw(new SetFloatArrayUniformTask(this, location, arrayValue));
    }

    protected void setPoint(int location, PointF point) {
        this.runOnDraw(new SetPointUniformTask(this, point, location));
    }

    protected void setUniformMatrix3f(int location, float[] matrix) {
        this.runOnDraw(new SetMat3UniformTask(this, location, matrix));
    }

    protected void setUniformMatrix4f(int location, float[] matrix) {
        this.runOnDraw(new SetMat4UniformTask(this, location, matrix));
    }

    /**
     * May be called from any thread, since the list is guarded by its own lock.
     */
    protected void runOnDraw(Runnable runnable) {
        synchronized(this.runOnDraw) {
            this.runOnDraw.addLast(runnable);
        }
    }

    /**
     * Only adjustImageScaling reads this, so set it before calling that method.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
