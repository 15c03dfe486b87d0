// Stand-in for Play Services maps' UiSettings (not served): keeps the switches.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * All start false; the real compass and map toolbar start on.
     */
    private boolean mapToolbarEnabled, compassEnabled, zoomControlsEnabled;

    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
}
