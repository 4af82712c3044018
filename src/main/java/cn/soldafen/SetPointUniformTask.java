/*
 * Deferred vec2 uniform write from ShaderFilter.setPoint; the point's x and y are read when the
 * task runs during the next draw, then packed into a two-float array and uploaded.
 */
package cn.soldafen;

import android.graphics.PointF;
import android.opengl.GLES20;

class SetPointUniformTask implements Runnable {
    final ShaderFilter filter;
    private final PointF point;
    private final int location;

    SetPointUniformTask(ShaderFilter filter, PointF point, int location) {
        this.filter = filter;
        this.point = point;
        this.location = location;
    }

    public void run() {
        float[] coords = new float[]{this.point.x, this.point.y};
        GLES20.glUniform2fv(this.location, 1, coords, 0);
    }
}
