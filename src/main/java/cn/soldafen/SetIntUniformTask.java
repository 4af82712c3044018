/*
 * Deferred integer uniform write queued by ShaderFilter.setInteger; it runs during a draw, after
 * glUseProgram makes the filter's program current.
 */
package cn.soldafen;

import android.opengl.GLES20;

class SetIntUniformTask implements Runnable {
    final ShaderFilter filter;
    private final int location;
    private final int value;

    SetIntUniformTask(ShaderFilter filter, int location, int value) {
        this.filter = filter;
        this.location = location;
        this.value = value;
    }

    public void run() {
        GLES20.glUniform1i(this.location, this.value);
    }
}
