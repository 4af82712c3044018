/*
 * Deferred vec4 uniform write from ShaderFilter.setFloatVec4; it wraps the caller's array without
 * copying and uploads one vector from its first four floats when the next draw runs.
 */
package cn.soldafen;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

class SetVec4UniformTask implements Runnable {
    final ShaderFilter filter;
    private final int location;
    private final float[] values;

    SetVec4UniformTask(ShaderFilter filter, int location, float[] values) {
        this.filter = filter;
        this.location = location;
        this.values = values;
    }

    public void run() {
        GLES20.glUniform4fv(this.location, 1, FloatBuffer.wrap(this.values));
    }
}
