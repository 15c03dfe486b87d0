package com.cyvefen.geometry;

import java.io.Serializable;

/**
 * A mutable 3D vector.
 */
public final class Vector32 implements Serializable {

	/**
	 * The zero vector.
	 */
	public static final Vector32 ZERO = new Vector32(0, 0, 0);

	/**
	 * X component
	 */
	public float x;
	/**
	 * Y component
	 */
	public float y;
	/**
	 * Z component
	 */
	public float z;

	/**
	 * Creates a new vector having zero length.
	 */
	public Vector32() {
		setZero();
	}

	/**
	 * Copies the given vector to this one.
	 * 
	 * @param vec
	 *            The vector to copy.
	 */
	public Vector32(Vector32 vec) {
		setFrom(vec);
	}

	/**
	 * Constructs a new vector with the specified X,Y and Z coordinates.
	 * 
	 * @param x
	 *            X component
	 * @param y
	 *            Y component
	 * @param z
	 *            Z component
	 */
	public Vector32(float x, float y, float z) {
		set(x, y, z);
	}

	/**
	 * Sets this vector to zero.
	 */
	public void setZero() {
		set(0, 0, 0);
	}

	/**
	 * The current vector will be normalized.
	 * 
	 * @return The length of the vector before normalization
	 */
	public float normalize() {
		// A zero-length vector is left unchanged and 0 is returned, so no component is divided by
		// zero. Example: (3, 4, 0) becomes (0.6, 0.8, 0) and 5 is returned.
		float norm = length();
		if (norm != 0) {
			x /= norm;
			y /= norm;
			z /= norm;
		}

		return norm;
	}

	/**
	 * Sets the X and Y components of this vector.
	 * 
	 * @param x
	 *            X component
	 * @param y
	 *            Y component
	 */
	public void setXY(float x, float y) {
		// z is left as it was.
		this.x = x;
		this.y = y;
	}

	/**
	 * Sets this vectors X and Y components to the specified vector.
	 * 
	 * @param vec
	 */
	public void setXYFrom(Vector32 vec) {
		// z is left as it was.
		this.x = vec.x;
		this.y = vec.y;
	}

	/**
	 * Calculates the dot product of the two vectors.
	 * 
	 * @param vec1
	 *            Vector 1
	 * @param vec2
	 *            Vector 2
	 * @return The dot product
	 */
	public static float dot(Vector32 vec1, Vector32 vec2) {
		return vec1.x * vec2.x + vec1.y * vec2.y + vec1.z * vec2.z;
	}

	/**
	 * Calculates the cross product of the two vectors.
	 * 
	 * @param a
	 *            Vector 1
	 * @param b
	 *            Vector 2
	 * @return The cross product
	 */
	public static Vector32 cross(Vector32 a, Vector32 b) {
		// Returns a new vector and leaves both arguments unchanged. Example: cross((1,0,0),
		// (0,1,0)) = (0,0,1).
		return new Vector32(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x
				* b.y - a.y * b.x);
	}

	/**
	 * Adds the given vector to this one.
	 * 
	 * @param v
	 *            The vector to be added.
	 */
	public void add(Vector32 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	/**
	 * Multiplies this vector by a scalar.
	 * 
	 * @param f
	 *            Scalar factor
	 */
	public void scale(float f) {
		x *= f;
		y *= f;
		z *= f;
	}

	/**
	 * Inverts the direction of this vector.
	 */
	public void negate() {
		x = -x;
		y = -y;
		z = -z;
	}

	/**
	 * Subtracts the specified vector from this one.
	 * 
	 * @param v
	 *            The vector to subtract.
	 */
	public void subtract(Vector32 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	/**
	 * Set the components of the vector
	 * 
	 * @param x
	 *            X component
	 * @param y
	 *            Y component
	 * @param z
	 *            Z component
	 */
	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Copies the given vector
	 * 
	 * @param v
	 *            The vector to copy
	 */
	public void setFrom(Vector32 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	/**
	 * May be used to determine whether this vector contains NaN values.
	 * 
	 * @return If any component of this vector is NaN, true will be
	 *         returned; otherwise false.
	 */
	public boolean hasNaN() {
		return Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z);
	}

	/**
	 * Create a copy of this vector.
	 */
	@Override
	public Object clone() {
		// Uses copy() rather than super.clone(). The class does not implement Cloneable, so
		// super.clone() would throw CloneNotSupportedException.
		return copy();
	}

	/**
	 * Calculates the length of this vector.
	 * 
	 * @return The length of this vector.
	 */
	public float length() {
		// The square root is taken in double and narrowed back to float.
		return (float) Math.sqrt(lengthSquared());
	}

	/**
	 * Calculates the squared length of this vector.
	 * 
	 * @return The squared length of this vector.
	 */
	public float lengthSquared() {
		return x * x + y * y + z * z;
	}

	/**
	 * Computes the squared distance between this and a given point.
	 * 
	 * @param point
	 *            The other point.
	 * @return The squared distance.
	 */
	public float distanceSquared(final Vector32 point) {
		float dx = x - point.x;
		float dy = y - point.y;
		float dz = z - point.z;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Computes the distance between this and a given point.
	 * 
	 * @param point
	 *            The other point.
	 * @return The distance.
	 */
	public float distance(final Vector32 point) {
		return (float) Math.sqrt(distanceSquared(point));
	}

	/**
	 * Compares this vector with the given parameter.
	 * 
	 * @param other
	 *            The vector to compare with.
	 * @return If both vectors are equal, true will be returned; otherwise, false.
	 */
	public boolean isEqualTo(Vector32 other) {
		// Exact float comparison with no tolerance. A vector holding NaN is never equal to
		// anything, itself included, and 0.0f equals -0.0f.
		return x == other.x && y == other.y && z == other.z;
	}

	/**
	 * Creates a copy of this vector
	 * 
	 * @return a copy of this vector
	 */
	public Vector32 copy() {
		return new Vector32(x, y, z);
	}

	/**
	 * Removes from the incident vector its part along the normal, i.e.
	 * returns incident - normal * dot(incident, normal).
	 * 
	 * @param incident
	 *            Incident vector
	 * @param normal
	 *            Normal vector
	 * @return The resulting vector
	 */
	public static Vector32 reflect(Vector32 incident, Vector32 normal) {
		// normal * dot is computed first, then incident is subtracted and the sign flipped, giving
		// incident - normal * dot. With a unit normal this removes the normal part. Example:
		// incident (1,1,0), normal (0,1,0) gives (1,0,0).
		Vector32 result = scaleByDot(incident, normal);
		result.subtract(incident);
		result.negate();

		return result;
	}

	/**
	 * Scales a copy of the second vector by the dot product of both
	 * vectors.
	 * 
	 * @param from
	 *            Vector 1
	 * @param to
	 *            Vector 2, which is copied and scaled
	 * @return The scaled copy of the second vector
	 */
	public static Vector32 scaleByDot(Vector32 from, Vector32 to) {
		// Works on a copy, so neither argument is modified.
		Vector32 newTo = new Vector32(to);
		newTo.scale(Vector32.dot(from, to));
		return newTo;
	}

	/**
	 * Calculates the length of the given vector.
	 * 
	 * @param in
	 *            The vector to measure
	 * @return The length of the vector
	 */
	public static float lengthOf(Vector32 in) {
		// Same result as in.length().
		return (float) Math.sqrt(dot(in, in));
	}
}
