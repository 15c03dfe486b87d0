/*
 * Concrete map fragment that shows the flight track on a map loaded asynchronously. onCreateView
 * inflates the layout and, only when a context was attached, requests the child map. onMapReady
 * then stores the map, applies the saved map type and start position, and draws the latest track.
 * Until then map is null, so clearRoute, drawRoute and centerOn return at once and setMapType only
 * records the type; earlier calls take effect only through mapType and the drawLatest call in
 * onMapReady.
 */
package com.cyvefen.map;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.utils.AppLogger;

public class MapFragment extends BaseMapFragment implements OnMapReadyCallback {

    /**
     * Camera target applied when the map becomes ready; centerOn updates it only once the map
     * exists.
     */
    private LatLng startPosition;
    private GoogleMap map;
    private Polyline routeLine;
    private GroundOverlay overlay;

    /**
     * One of the map's MAP_TYPE constants, kept so it can be applied when the map arrives.
     */
    private int mapType;
    private View rootView;

    {
        startPosition = new LatLng(37.2587264, 127.0442168);
        mapType = GoogleMap.MAP_TYPE_NORMAL;
    }


    @Override
    public void clearRoute() {
        if (map == null) return;
        if (routeLine != null) {
            routeLine.remove();
        }
        if (overlay != null) {
            overlay.remove();
        }
        // clear() also removes the markers, which have no field of their own.
        map.clear();
    }

    @Override
    public void setMapType(int type) {
        // Maps the app's codes to map types: 1 is satellite, 2 is hybrid, and anything else,
        // including 0 or negatives, is normal.
        switch (type) {
            case 1 :
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case 2 :
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default :
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
        }

        if (map != null) {
            map.setMapType(mapType);
        }
    }

    @Override
    public void drawRoute(FlightTrack.TrackPoint pt) {
        // Rebuilds the whole route from every track point on each call instead of extending it, so
        // the cost grows with track length; pt only decides where the camera moves.
        PolylineOptions options = new PolylineOptions();
        if (map == null) {
            return;
        }
        map.clear();
        if (routeLine != null) {
            routeLine.remove();
        }
        if (overlay != null) {
            overlay.remove();
        }

        options.width(5);
        options.color(Color.BLUE);
        options.geodesic(true);

        for (int i=0; i<getTrack().getPoints().size(); i++) {
            FlightTrack.TrackPoint point = getTrack().getPoints().elementAt(i);
            options.add(new LatLng(point.getLatitude(), point.getLongitude()));
            if (point.getTitle() != null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(point.getLatitude(), point.getLongitude()))
                        .title(point.getTitle());

                float anchorV;
                // Anchor (0.5, v) centres the icon horizontally, with v measured from its top
                // edge: the last point's airplane is anchored 10% down from its top, while earlier
                // titled points use a pin anchored at its bottom edge.
                if (i == getTrack().getPoints().size()-1) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.airplane_48));
                    anchorV = 0.1f;
                }
                else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_20));
                    anchorV = 1.0f;
                }
                markerOptions.anchor(0.5f, anchorV);
                map.addMarker(markerOptions);
            }
        }

        routeLine = map.addPolyline(options);
        // Moves the camera without changing zoom, unlike centerOn, which also sets zoom 16.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(pt.getLatitude(), pt.getLongitude())));
    }

    @Override
    public void centerOn(FlightTrack.TrackPoint point) {
        if (map == null) return;

        startPosition = new LatLng(point.getLatitude(), point.getLongitude());
        if (map == null) return;
        map.moveCamera(CameraUpdateFactory.newLatLng(startPosition));
        map.moveCamera(CameraUpdateFactory.zoomTo(16.0f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.logError("onCreateView");
        try {
            // A null parent means the layout's root layout parameters are ignored; if inflation
            // fails, rootView keeps its earlier value, which may be null.
            rootView = inflater.inflate(R.layout.frag_google_map, null, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // Without an attached context the map is never requested, so onMapReady does not run and
        // the map stays empty.
        if (context != null) {
            SupportMapFragment mapFrag = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
            AppLogger.logError("mapFrag !!!! %d", (mapFrag == null) ? 0 : 1);
            if (mapFrag != null) {
                AppLogger.logError("before getMapAsync !!!");
                mapFrag.getMapAsync(this);
            }
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLogger.logError("onDestroyView");
        // Detaches rootView so it does not stay inside the old container.
        if (rootView != null) {
            AppLogger.logError("onDestroyView2");
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                AppLogger.logError("onDestroyView3");
                parent.removeView(rootView);
            }
        }
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        AppLogger.logError("Ready !!!");

        map = googleMap;
        if (map != null) {
            map.setMyLocationEnabled(true);

            UiSettings settings = map.getUiSettings();
            if (settings != null) {
                settings.setMapToolbarEnabled(true);
                settings.setMapToolbarEnabled(true);
                settings.setCompassEnabled(true);
                settings.setZoomControlsEnabled(true);
            }

            // Applies any type chosen through setMapType before the map existed.
            map.setMapType(mapType);

            // The initializer always sets startPosition, so the camera starts there at zoom 16.
            if (startPosition != null) {
                map.moveCamera(CameraUpdateFactory.newLatLng(startPosition));
                map.moveCamera(CameraUpdateFactory.zoomTo(16.0f));
            }

            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng arg0) {
                    AppLogger.logDebug("%f, %f", (float)arg0.latitude, (float)arg0.longitude);
                }
            });

            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning false keeps the default behaviour of showing the info window and
                    // centring on the marker.
                    return false;
                }
            });

            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    LatLng target = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
                    // 156543.03392 is the metres per pixel at zoom 0 on the equator; each zoom
                    // level halves it and cos(latitude) shrinks it, so zoom 16 at latitude 60
                    // gives 156543.03392*0.5/65536 ≈ 1.19 m/px.
                    float zoom = map.getCameraPosition().zoom;
                    // ground resolution (meters per pixel) at the visible center
                    double scale = 156543.03392  * Math.cos((target.latitude * Math.PI) / 180) / Math.pow(2, zoom);
                    AppLogger.logDebug("z:%5.2f, metersPerPx:%5.2f", zoom, (float) scale);
                }
            });


            // Draws any track collected before the map was ready, which also moves the camera to
            // the latest point.
            drawLatest();

            // Logs the scale once straight away, using the same formula as the idle listener.
            LatLng target = map.getProjection().getVisibleRegion().latLngBounds.getCenter();
            float zoom = map.getCameraPosition().zoom;
            double scale = 156543.03392  * Math.cos((target.latitude * Math.PI) / 180) / Math.pow(2, zoom);
            AppLogger.logDebug("z:%5.2f, metersPerPx:%5.2f", zoom, (float) scale);
        }
        else {
            AppLogger.logError("Here 3");
        }
    }
}
