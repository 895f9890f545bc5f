// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack (SRG names kept): a stack of 4x4 transform matrices that push/pop and translate/scale/rotate do the maths on.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.math.Quaternion;

/** A stack of transform poses. */
public class PoseStack {
    /** Row-major 4x4 matrices; the top is the current pose. */
    private final Deque<float[]> poses = new ArrayDeque<>();

    /** Starts with the identity pose. */
    public PoseStack() {
        poses.push(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    /** pushPose: saves a copy of the current pose. */
    public void m_85836_() {
        poses.push(poses.peek().clone());
    }

    /** popPose: goes back to the saved pose. */
    public void m_85849_() {
        poses.pop();
    }

    /** translate. */
    public void m_252880_(float x, float y, float z) {
        multiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    /** scale. */
    public void m_85841_(float x, float y, float z) {
        multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1});
    }

    /** mulPose: applies the rotation. */
    public void m_252781_(Quaternion q) {
        float i = q.i(), j = q.j(), k = q.k(), r = q.r();
        multiply(new float[] {
            1 - 2 * (j * j + k * k), 2 * (i * j - k * r), 2 * (i * k + j * r), 0,
            2 * (i * j + k * r), 1 - 2 * (i * i + k * k), 2 * (j * k - i * r), 0,
            2 * (i * k - j * r), 2 * (j * k + i * r), 1 - 2 * (i * i + j * j), 0,
            0, 0, 0, 1});
    }

    /** Right-multiplies the current pose by the matrix. */
    private void multiply(float[] m) {
        float[] p = poses.peek();
        float[] out = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int n = 0; n < 4; n++) sum += p[row * 4 + n] * m[n * 4 + col];
                out[row * 4 + col] = sum;
            }
        }
        System.arraycopy(out, 0, p, 0, 16);
    }
}
