/*
 * Represents a timed trajectory as four polynomials in t, with rows for x, y, z and heading, each
 * holding eight coefficients in ascending powers. setSegment fills a row from boundary conditions.
 * evaluatePosition and headingAt evaluate rows by Horner's rule. differentiate, scaleTime and
 * offsetStart rewrite the coefficients in place, so callers work on a copy when the original must
 * survive.
 */
package com.cyvefen.motion;

import com.cyvefen.geometry.Vector32;

public class QuinticSegment {
    /**
     * coefficients[axis][i] multiplies t^i; axes 0 to 2 are x, y and z, and axis 3 is heading.
     */
    private float[][] coefficients;
    private float duration;

    public QuinticSegment() {
        this.coefficients = new float[4][8];
        this.duration = 0.0f;
    }

    public QuinticSegment(float duration) {
        this.coefficients = new float[4][8];
        this.duration = duration;
    }

    public QuinticSegment(float duration, float[][] table) {
        this.coefficients = new float[4][8];
        this.duration = duration;

        for (int r = 0; r < 4; ++r) {
            // Rows are copied element by element, so the new segment never shares arrays with
            // table.
            System.arraycopy(table[r], 0, this.coefficients[r], 0, 8);
        }
    }

    private void differentiateRow(float[] row) {
        for (int i = 1; i <= 7; ++i) {
            // Moving i*c_i down to index i-1 is the power rule: 3 + 2t + 5t^2 becomes 2 + 10t.
            row[i - 1] = i * row[i];
        }
        row[7] = 0.0f;
    }

    private void scaleRow(float[] row, float timeScale) {
        // Dividing coefficient i by timeScale^i turns p(t) into p(t/timeScale): with timeScale 2
        // the linear term halves and the quadratic term quarters, so the motion takes twice as
        // long.
        float invScale = 1.0f / timeScale;
        float factor = invScale;

        for (int i = 1; i < 8; ++i) {
            row[i] *= factor;
            factor *= invScale;
        }
    }

    private float evaluateRow(float[] row, float t) {
        float result = 0.0f;
        for (int i = 7; i >= 0; --i) {
            // Evaluates from the highest power down, one multiply-add per coefficient.
            result = result * t + row[i];
        }
        return result;
    }

    public float getDuration() { return this.duration; }

    public void scaleTime(float timeScale) {
        for (int i = 0; i < 4; ++i) {
            scaleRow(this.coefficients[i], timeScale);
        }
        this.duration *= timeScale;
    }

    public void offsetStart(float dx, float dy, float dz, float dheading) {
        // Only the constant terms change, which translates the whole path without altering any
        // derivative.
        this.coefficients[0][0] += dx;
        this.coefficients[1][0] += dy;
        this.coefficients[2][0] += dz;
        this.coefficients[3][0] += dheading;
    }

    public void evaluatePosition(float t, Vector32 out) {
        out.set(evaluateRow(this.coefficients[0], t),
                evaluateRow(this.coefficients[1], t),
                evaluateRow(this.coefficients[2], t));
    }

    // Degree-7 polynomial (cubic term fixed at zero) matching position, velocity and acceleration at both ends
    public void setSegment(int axis, float duration, float p0, float v0, float a0, float p1, float v1, float a1) {
        // duration must be non-zero because powers of it divide the higher coefficients below;
        // zero gives infinite or NaN coefficients.
        float[] row = this.coefficients[axis];
        float T2 = duration * duration;
        float T3 = T2 * duration;
        float T4 = T3 * duration;
        float T5 = T4 * duration;
        float T6 = T5 * duration;

        // The t=0 conditions set the first three coefficients directly; a0 is halved because the
        // second derivative of c2 t^2 is 2 c2.
        row[0] = p0;
        row[1] = v0;
        row[2] = a0 / 2.0f;
        row[3] = 0.0f;
        float a1T2 = T2 * a1;
        row[4] = -((p0 * 14.0f - 14.0f * p1 + 8.0f * duration * v0 + 6.0f * duration * v1 + T2 * 2.0f * a0 - a1T2) * 5.0f) / (T4 * 2.0f);
        row[5] = (p0 * 84.0f - 84.0f * p1 + 45.0f * duration * v0 + 39.0f * duration * v1 + T2 * 10.0f * a0 - 7.0f * T2 * a1) / T5;
        row[6] = -(p0 * 140.0f - 140.0f * p1 + 72.0f * duration * v0 + 68.0f * duration * v1 + 15.0f * T2 * a0 - 13.0f * T2 * a1) / (T6 * 2.0f);
        float fiveT = duration * 5.0f;
        row[7] = (p0 * 10.0f - 10.0f * p1 + fiveT * v0 + fiveT * v1 + T2 * a0 - a1T2) * 2.0f / (T6 * duration);
    }

    public float headingAt(float t) {
        return evaluateRow(this.coefficients[3], t);
        }

        public QuinticSegment copy()
    {
        // The constructor copies each row, so the copy can be differentiated or scaled without
        // touching this segment.
        return new QuinticSegment(this.duration, this.coefficients);
    }

    public void differentiate() {
        for (int i = 0; i < 4; ++i) {
            differentiateRow(this.coefficients[i]);
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

}
