/*
 * Deferred 4x4 matrix uniform write from ShaderFilter.setUniformMatrix4f. The array is read only
 * when the task runs, so changes made to it before the next draw are what GL receives.
 */
package cn.soldafen;

import android.opengl.GLES20;

class SetMat4UniformTask implements Runnable {
    final ShaderFilter filter;
    private final int location;
    private final float[] values;

    SetMat4UniformTask(ShaderFilter filter, int location, float[] values) {
        this.filter = filter;
        this.location = location;
        this.values = values;
    }

    public void run() {
        GLES20.glUniformMatrix4fv(this.location, 1, false, this.values, 0);
    }
}
