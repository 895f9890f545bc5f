// Stand-in for Mojang's com.mojang.math.Axis (SRG names kept): the six rotation axes, giving the rotation by an angle about them.
package com.mojang.math;

/** A rotation axis. */
@FunctionalInterface
public interface Axis {
    /** The rotation about the positive Y axis (YP). */
    Axis f_252436_ = radians -> Quaternion.ofAxisAngle(0.0F, 1.0F, 0.0F, radians);

    /** rotation: the rotation by the angle in radians. */
    Quaternion m_252961_(float radians);

    /** rotationDegrees: the rotation by the angle in degrees. */
    default Quaternion m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
