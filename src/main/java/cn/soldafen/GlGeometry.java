package cn.soldafen;

/**
 * The full-screen quad and its texture coordinates, both in the order bottom-left, bottom-right,
 * top-left, top-right that ShaderFilter's triangle strip draws.
 */
public class GlGeometry {
    public static final float[] VERTEX_COORDS = {-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    public static final float[] TEXTURE_COORDS = {0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Each quarter turn maps (x, y) to (1 - y, x); the flips mirror x or y after the rotation.
     */
    public static float[] getTextureCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = TEXTURE_COORDS.clone();
        for (int turn = 0; turn < rotation.value() / 90; turn++) {
            for (int i = 0; i < coords.length; i += 2) {
                float x = coords[i];
                coords[i] = 1.0F - coords[i + 1];
                coords[i + 1] = x;
            }
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0F - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0F - coords[i + 1];
            }
        }
        return coords;
    }
}
