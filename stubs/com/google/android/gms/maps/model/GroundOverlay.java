// Stand-in for Play Services maps' GroundOverlay (not served): the app never adds one, so only removal exists.
package com.google.android.gms.maps.model;

public class GroundOverlay {
    public void remove() {
    }
}
