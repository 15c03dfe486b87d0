/*
 * Immutable quaternion that converts itself to Euler angles and prints as w + xi + yj + zk.
 */
package com.cyvefen.m.data;

import java.text.DecimalFormat;

public class Quaternion {
/**
 * Up to four decimal places with trailing zeros dropped; shared by every instance.
 */
static DecimalFormat format = new DecimalFormat("0.####");

	public Quaternion(double w, double x, double y, double z) {
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	private final double w;
	private final double x;
	private final double y;

	private final double z;

	// quaternion to Euler angles, returned as { pitch, roll, heading }
	public double[] toEulerAngles() {
		// test is compared against the squared norm, so the pole checks also work for non-unit
		// quaternions.
		double test = w * x + y * z;
		double unit = x * x + y * y + z * z + w * w;

		double roll = 0;
		double pitch = 0;
		double heading = 0;

		// Near ±90° roll the general formulas lose precision, so heading comes from y and w alone
		// and pitch is set to zero.
		if (test > 0.499 * unit) { // singularity at north pole
			heading = 2 * Math.atan2(y, w);
			roll = Math.PI / 2;
			pitch = 0;

		} else if (test < -0.499 * unit) { // singularity at south pole
			heading = -2 * Math.atan2(y, w);
			roll = -Math.PI / 2;
			pitch = 0;

		} else {
			double sqx = x * x;
			double sqy = y * y;
			double sqz = z * z;

			heading = Math.atan2(2.0 * ((w * z) - (x * y)), 1 - 2 * (sqz + sqx));
			double a = 2.0 * test / unit;
			roll = Math.asin(a);
			pitch = Math.atan2((2.0 * ((this.w * this.y) - (this.x * this.z))), 1 - (2 * (sqx + sqy)));
		}

		// Order is pitch, roll, heading, all in radians.
		double[] resultArray = new double[3];

		resultArray[0] = pitch;
		resultArray[1] = roll;
		resultArray[2] = heading;

		return resultArray;
	}

	@Override
	public String toString() {
		return format.format(w) + " + " + format.format(x) + "i + " + format.format(y) + "j + " + format.format(z) + "k";
	}
}
