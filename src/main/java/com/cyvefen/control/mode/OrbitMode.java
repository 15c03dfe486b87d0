/*
 * Steers the drone around a center point by driving a Tracker2 orbit from telemetry. handleEvent
 * supplies the center (event 5) and the radius (event 3). onTelemetry turns each position into a
 * bearing from the center and a rotation rate. When a radius is pending it starts the orbit with
 * the center, radius and rate; otherwise it only updates the rate. start marks the radius pending
 * and resets the last rate, so the first telemetry after it always starts a fresh orbit, and
 * setActive starts or stops the tracker and tells the listener.
 */
package com.cyvefen.control.mode;

import android.media.Image;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Tracker2;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.utils.AppLogger;

public class OrbitMode extends TrackingController {
    private Tracker2 controller = new Tracker2();
    private Vector32 center = new Vector32();

    private boolean active = false;
    private float radius;
    private long lastTimeMs = 0;
    /**
     * rotRate is an absolute value and can never be -360, so the first telemetry after each start
     * always pushes orbit parameters.
     */
    private float lastRotRate = -360;
    private boolean radiusPending = false;

    public OrbitMode(final WiFiConApp context, GraphicOverlay overlay, TrackingListener listener) {
        super(context, overlay, listener);
    }
    @Override
    public int handleEvent(int event, Object o) {
        int ret = 0;
        switch(event) {
            case 5: // new orbit center
                ret = 1;
                center.setFrom((Vector32) o);
                break;
            case 3: // new orbit radius
                ret = 1;
                // A new radius takes effect only on the next telemetry whose rotation rate differs
                // from the last one, which is when startOrbit is called again.
                radius = (Float) o;
                radiusPending = true;
                AppLogger.logFatal(", new radius, %6.2f", radius);
                break;
        }
        return ret;
    }
    @Override
    public PidController getController(int i) {
        return controller.getGain(i);
    }

    @Override
    public void start() {
        super.start();
        radiusPending = true;
        lastRotRate = -360;
        setActive(true);
    }

    @Override
    public void processFrame(Image image) {
    }

    @Override
    public void onTelemetry(Body body) {
        long currTime = System.currentTimeMillis();
        if(lastTimeMs == 0) {
            lastTimeMs = currTime;
        }

        // Update state with new data.
        controller.setState(body);
        controller.getState().assignFrom(body);

        float dx = body.getX() - center.x;
        float dy = body.getY() - center.y;
        // atan2 takes dx first, so the bearing is measured from the +y axis toward +x; when the
        // body sits exactly on the center, its heading is used instead.
        float rotAngle = (dy==0 && dx==0)? body.getHeading() : (float)Math.atan2(dx, dy);
        float bearing = Vector3.wrapDegrees180((float)Math.toDegrees(rotAngle));
        // Example: a body 1 unit along +x and 1 unit along +y from the center gives a bearing of
        // 45; with getRadius() at 90, theta is 45 and rotRate is 90.
        float theta = Vector3.wrapDegrees180(body.getRadius() - bearing);
        float rotRate = Math.abs(2 * theta);
        // Orbit commands are sent only when the rate changes, so repeated identical telemetry does
        // not resend them.
        if(rotRate != lastRotRate) {
            if(radiusPending) {
                AppLogger.logFatal(", orbit radius=%6.2f, rotRate=%6.2f, angle=%5.2f, theta=%5.2f", radius, rotRate, bearing, theta);
                controller.startOrbit(center, radius, rotRate);
                radiusPending = false;
            } else {
                AppLogger.logFatal(", orbit rotRate=%6.2f, theta=%5.2f", rotRate, theta);
                controller.getOrbitParams().z = rotRate;
            }
            lastRotRate = rotRate;
        }
        lastTimeMs = currTime;
    }

    @Override
    public void stop() {
        super.stop();
        radiusPending = false;
        setActive(false);
    }

    public void setActive(boolean active) {
        this.active = active;
        if(this.active)
            controller.start(getListener(), this.getClass().getSimpleName());
        else
            controller.stop();
        if(getListener()!=null) getListener().onTrackingChanged(active);
    }

    @Override
    public Object getValue(int op) {
        switch(op) {
            case 4: // orbit radius
                return radius;
            default:
                return null;
        }
    }
}
