/*
 * Gives tests two helpers: a reflective read of a named field, and a fixed two-camera setup
 * registered with Robolectric's ShadowCamera.
 */
package cn.soldafen;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/** Reads private state that the code under test decides, and registers cameras with ShadowCamera. */
public final class Fields {
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws ReflectiveOperationException {
        // A Class argument means a static field of that class. Any other argument means an
        // instance field of its runtime class.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // A null receiver reads the static field.
                return (T) field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // Walks up the superclasses, so a field declared in ShaderFilter can be read
                // through an EffectFilter.
                type = type.getSuperclass();
                // Rethrows the last NoSuchFieldException once no superclass is left.
                if (type == null) throw e;
            }
        }
    }

    /** Camera 0 faces back, camera 1 front, both mounted at 90 degrees. */
    public static void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }
}
