/*
 * Deferred float-array uniform write, queued by ShaderFilter.setFloatArray and run during the next
 * draw; it uploads every element, taking the count from the array length.
 */
package cn.soldafen;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

class SetFloatArrayUniformTask implements Runnable {
    final ShaderFilter filter;
    private final float[] values;
    private final int location;

    SetFloatArrayUniformTask(ShaderFilter filter, int location, float[] values) {
        this.filter = filter;
        this.location = location;
        this.values = values;
    }

    public void run() {
        GLES20.glUniform1fv(this.location, this.values.length, FloatBuffer.wrap(this.values));
    }
}
