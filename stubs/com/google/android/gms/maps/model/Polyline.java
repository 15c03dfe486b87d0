// Stand-in for Play Services maps' Polyline (not served): a line as added to the map.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    private final List<Polyline> mapLines;
    private final PolylineOptions options;

    public Polyline(List<Polyline> mapLines, PolylineOptions options) {
        this.mapLines = mapLines;
        this.options = options;
    }

    /** Takes the line off its map. */
    public void remove() {
        mapLines.remove(this);
    }

    public List<LatLng> getPoints() { return options.getPoints(); }
    public PolylineOptions getOptions() { return options; }
}
