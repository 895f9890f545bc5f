// Stand-in for a rotation quaternion (JOML's Quaternionf in 1.20.1, Mojang's com.mojang.math.Quaternion before): keeps its four components.
package com.mojang.math;

/** A unit rotation quaternion (i, j, k, r). */
public record Quaternion(float i, float j, float k, float r) {
    /** The rotation by the angle (radians) about the unit axis (x, y, z). */
    public static Quaternion ofAxisAngle(float x, float y, float z, float radians) {
        float s = (float) Math.sin(radians / 2.0);
        return new Quaternion(x * s, y * s, z * s, (float) Math.cos(radians / 2.0));
    }
}
