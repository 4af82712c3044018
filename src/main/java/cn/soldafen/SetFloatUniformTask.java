/*
 * Deferred single-float uniform write, queued by ShaderFilter.setFloat and run during a draw while
 * the filter's program is current.
 */
package cn.soldafen;

import android.opengl.GLES20;

class SetFloatUniformTask implements Runnable {
    final ShaderFilter filter;
    private final int location;
    private final float value;

    SetFloatUniformTask(ShaderFilter filter, int location, float value) {
        this.filter = filter;
        this.location = location;
        this.value = value;
    }

    public void run() {
        GLES20.glUniform1f(this.location, this.value);
    }
}
