/*
 * Builds the blur pass from ShaderFilter and adds two uniforms to it: the size of one texel and
 * the mix strength. The texel size is derived from the output size. The strength can be set before
 * the GL program exists; it is stored in a field and pushed to the shader once onInitialized runs.
 */
package cn.soldafen;

import android.opengl.GLES20;

/**
 * The skin-smoothing pass: a 5x5 box blur mixed with the picture by the strength uniform.
 */
public class EffectFilter extends ShaderFilter {
    /**
     * Adds 25 samples at offsets of -2 to 2 texels on each axis and divides by 25. A strength of 0
     * outputs the original colour and a strength of 1 outputs only the average.
     */
    private static final String BLUR_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float strength;\n" +
            "void main()\n" +
            "{\n" +
            "     vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     vec4 blurred = vec4(0.0);\n" +
            "     for (int x = -2; x <= 2; x++) {\n" +
            "         for (int y = -2; y <= 2; y++) {\n" +
            "             blurred += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelSize);\n" +
            "         }\n" +
            "     }\n" +
            "     gl_FragColor = mix(color, blurred / 25.0, strength);\n" +
            "}";

    /**
     * 1.0 is ShaderFilter's default strength.
     */
    float strength = 1.0F;
    private int texelSizeUniform;

    public EffectFilter() {
        super(VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        // Looked up after super.bindLocations, which creates the base locations on the same
        // program.
        this.texelSizeUniform = GLES20.glGetUniformLocation(this.program, "texelSize");
    }

    @Override
    protected void onInitialized() {
        // Applies a strength stored before the program existed, so an early setFilterIntensity is
        // not lost.
        this.setFloat(this.strengthUniform, this.strength);
    }

    @Override
    public void setOutputSize(int width, int height) {
        super.setOutputSize(width, height);
        // For a 640x480 output this is (1/640, 1/480), so each step in the loop moves one pixel.
        this.setFloatVec2(this.texelSizeUniform, new float[]{1.0F / width, 1.0F / height});
    }

    /**
     * A percentage: 0 leaves the picture unchanged and 100 gives the full blur. Before init the
     * value waits for onInitialized.
     */
    public void setFilterIntensity(int intensity) {
        // For example, 40 gives 0.4.
        this.strength = intensity / 100.0F;
        if (this.isInitialized()) {
            this.setFloat(this.strengthUniform, this.strength);
        }
    }
}
