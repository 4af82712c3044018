package cn.soldafen;

/**
 * A clockwise rotation of the texture, in right angles.
 */
public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int value() {
        return this.degrees;
    }

    /**
     * Angles other than 90, 180 and 270 give NORMAL.
     */
    public static Rotation fromInt(int degrees) {
        for (Rotation rotation : values()) {
            if (rotation.degrees == degrees) {
                return rotation;
            }
        }
        return NORMAL;
    }
}
