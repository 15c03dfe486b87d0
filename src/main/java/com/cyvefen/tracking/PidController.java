/*
 * Computes PID outputs toward a settable target from successive inputs. The step time comes from
 * the wall clock in update, or from the caller's dt in step. Integral, last error and last time
 * persist between calls until reset. isSettled reads the elapsed time and error sum that step
 * accumulates once the controller is primed. With wrapAngle set, errors are treated as degrees and
 * folded toward -180..180.
 */
package com.cyvefen.tracking;

/**
 * PID controller with optional angle wrapping, integral limit and settle
 * detection.
 */
public class PidController {

	private double	target;
	private double	lastInput;
	private long	lastTimeMs;
	private double	lastError;
	private double	kp;
	private double	ki;
	private double	kd;
	private double	integral;
	/**
	 * 0 leaves the integral unbounded.
	 */
	private double	limit;
	private boolean wrapAngle;
	private String name;

	/**
	 * These two are only accumulated after the first isSettled call has set primed.
	 */
	private float elapsedTime;
	private float errorSum;
	private boolean primed;

	
	public PidController(String name, double kp, double ki, double kd) {
		this(name, false, kp, ki, kd);
	}

	public PidController(String name,double kp, double ki, double kd, double limit) {
		this(name, false, kp, ki, kd);
		this.limit = limit;
	}

	public PidController(String name, boolean wrapAngle, double kp, double ki, double kd) {
		this.name = name;
		this.kp = kp;
		this.ki = ki;
		this.kd = kd;

		lastTimeMs = 0;
		target = 0;
		lastInput = 0;
		limit = 0;
		this.wrapAngle = wrapAngle;
		errorSum = 0;
		elapsedTime = 0;
		primed = false;
	}

	public PidController(String name, boolean wrapAngle, double kp, double ki, double kd, double limit) {
		this(name, wrapAngle, kp, ki, kd);
		this.limit = limit;
	}

	// difference of two values, wrapped into -180..180 for angles
	private double wrappedError(double target, double current) {
		double error = target - current;
		if (wrapAngle) {
			// Folds by a single 360, so the result is within -180..180 only for raw differences
			// within -540..540: 350 becomes -10.
			if (error > 180) {
				error -= 360;
			} else if (error < -180) {
				error += 360;
			}
		}
		return error;
	}

	public static double clampDeadband(double x, double min, double max, double band) {
		if (x < min) {
			x = min;
		} else if (x > max) {
			x = max;
		}
		// Only a positive band creates a deadband; 0 disables it.
		if (band > -band && -band < x && x < band) {
			x = 0;
		}
		return x;
	}

	/**
	 * Runs one controller step and clamps its output to +/- maxOutput.
	 */
	public double clampedError(double input, double maxOutput, float dt) {
		return clampDeadband(step(input, dt), -maxOutput, maxOutput, 0);
	}

	public double step(double input, float dt) {

		double error = wrappedError(target, input);
		// Change in error since the last step: error 10 after 12 gives -2.
		double dError = wrappedError(error, lastError);
		
		if (primed) {
			elapsedTime += dt;
			errorSum += dt * error;
		}
		integral += error * dt;
		
		if (limit != 0) {
			integral = clampDeadband(integral, -limit, limit, 0);
		}
		// With kp 6, ki 0.5, kd 0.2, error 10, integral 0.2, dError 0 and dt 0.02, the result is
		// 60 + 0.1 + 0 = 60.1.
		double result = kp * error + ki * integral + kd * (dError / dt);
		lastInput = input;
		lastError = error;
		return result;
	}

	public void reset() {
		// Clearing lastTimeMs makes the next update use the default step of 0.02 s.
		integral = lastTimeMs = 0;
		elapsedTime = errorSum = 0;
		primed = false;
	}

	public void setTarget(double target) {
		this.target = target;
	}

	/**
	 * The first call only starts collecting the error; afterwards returns true
	 * once the mean error over more than settleTime is not above minError.
	 */
	public boolean isSettled(float settleTime, float minError) {
		if (!primed) {
			primed = true;
			return false;
		}
		
		if (elapsedTime > settleTime) {
			float delta = (errorSum / elapsedTime);
			
			if (Math.abs(delta) > minError) {
				// The mean error is too large, so the averaging window restarts.
				elapsedTime = 0;
				errorSum = 0;
			} else {
				return true;
			}
		}
		return false;
	}
	
	public double update(double input) {
		long now = System.currentTimeMillis();
		// Calls made 50 ms apart give a dt of 0.05. The first call after construction or reset
		// uses 0.02.
		float dt = (lastTimeMs == 0) ? 0.02f : (now - lastTimeMs) / 1000.0f;
		lastTimeMs = now;
		return step(input, dt);
	}
}
