package cn.soldafen;

/**
 * The input pass: samples the camera's external OES texture, so drawToTexture(id, true) copies the
 * latest camera frame into this filter's framebuffer.
 */
public class CameraFilter extends ShaderFilter {
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    public CameraFilter() {
        super(VERTEX_SHADER, OES_FRAGMENT_SHADER);
    }
}
