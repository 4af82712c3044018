package cn.soldafen;

import android.opengl.GLES20;

/**
 * The last pass, drawn to the view: the texture coordinates go through the SurfaceTexture's
 * transform matrix.
 */
public class OutputFilter extends ShaderFilter {
    private static final String MATRIX_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureTransform;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
            "}";

    private int textureTransformUniform;

    public OutputFilter() {
        super(MATRIX_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        this.textureTransformUniform = GLES20.glGetUniformLocation(this.program, "textureTransform");
    }

    /**
     * Takes the 4x4 matrix from SurfaceTexture.getTransformMatrix; it reaches the shader on the
     * next draw.
     */
    public void setTextureMatrix(float[] matrix) {
        this.setUniformMatrix4f(this.textureTransformUniform, matrix);
    }
}
