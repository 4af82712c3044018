/*
 * Deferred vec3 uniform write from ShaderFilter.setFloatVec3; it wraps the caller's array without
 * copying and uploads one vector from its first three floats when the next draw runs.
 */
package cn.soldafen;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

class SetVec3UniformTask implements Runnable {
    final ShaderFilter filter;
    private final int location;
    private final float[] values;

    SetVec3UniformTask(ShaderFilter filter, int location, float[] values) {
        this.filter = filter;
        this.location = location;
        this.values = values;
    }

    public void run() {
        GLES20.glUniform3fv(this.location, 1, FloatBuffer.wrap(this.values));
    }
}
