/*
 * Abstract map screen that shares one FlightTrack with its subclass: attach supplies the context
 * and track, and addPoint, reset and drawLatest pass changes on to the abstract drawing methods.
 * attach has to run first, since reset and addPoint use the track without a null check.
 */
package com.cyvefen.map;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class BaseMapFragment extends Fragment {

    protected Context context;
    protected FlightTrack track;

    public abstract void clearRoute();
    public abstract void setMapType(int type);
    public abstract void drawRoute(FlightTrack.TrackPoint pt);
    public abstract void centerOn(FlightTrack.TrackPoint pt);


    public void attach(Context context, FlightTrack track) {
        this.context = context;
        this.track = track;
    }

    /**
     * Redraws from the newest point only, and does nothing until an attached track holds at least
     * one point.
     */
    public void drawLatest() {
        if (track == null) return;
        if (track.getPoints() == null || track.getPoints().size() < 1) return;
        FlightTrack.TrackPoint pt = track.getPoints().lastElement();
        if (pt != null) {
            drawRoute(pt);
        }
    }

    public void reset() {
        clearRoute();
        track.clear();
    }

    public void addPoint(FlightTrack.TrackPoint point) {
        track.add(point);
        if (track.getPoints() != null || track.getPoints().size() >= 1) {
            drawRoute(point);
        }
    }

    public void centerOnDefault() {
        if (context != null) {
            FlightTrack.TrackPoint point = new FlightTrack.TrackPoint(37.2587264, 127.0442168, 0);
            centerOn(point);
        }
    }


    public FlightTrack getTrack() {
        return track;
    }
}
