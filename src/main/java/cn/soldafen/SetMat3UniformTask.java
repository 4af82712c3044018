/*
 * Deferred 3x3 matrix uniform write from ShaderFilter.setUniformMatrix3f; at the next draw it
 * uploads one untransposed matrix from the start of the array.
 */
package cn.soldafen;

import android.opengl.GLES20;

class SetMat3UniformTask implements Runnable {
    final ShaderFilter filter;
    private final int location;
    private final float[] values;

    SetMat3UniformTask(ShaderFilter filter, int location, float[] values) {
        this.filter = filter;
        this.location = location;
        this.values = values;
    }

    public void run() {
        GLES20.glUniformMatrix3fv(this.location, 1, false, this.values, 0);
    }
}
