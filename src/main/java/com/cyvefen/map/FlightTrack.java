/*
 * Holds an ordered list of positions and writes them out as a KML file. Points are appended with
 * add and kept in a Vector that callers reach directly through getPoints. exportKml reads two raw
 * text resources as header and footer, fills the header's name and description placeholders with
 * the flight time, and writes one coordinate line per point between them. The context is needed
 * both for those resources and for the app-name folder.
 */
package com.cyvefen.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.cyvefen.aTelloPilot.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class FlightTrack {
    protected Vector<TrackPoint> points;
    protected Context context;

    /**
     * Appends a newline after every line read, so a non-empty result always ends in '\n'; returns
     * null if reading fails and closes the reader either way.
     */
    private  String readRawText(int resId) {
        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(resId);

        InputStreamReader inputReader = new InputStreamReader(inputStream);
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while(( line = bufReader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e) {
            return null;
        }
        finally {
            try {
                bufReader.close();
            } catch (IOException ignored) {
            }
        }

        return text.toString();
    }


    public FlightTrack(Context context) {
        points = new Vector<>();
        this.context = context;
    }

    /**
     * A single position; a non-null title makes the map draw a marker for it.
     */
    public static class TrackPoint {
        private double latitude;
        private double longitude;
        private int altitude;
        private String title;


        public TrackPoint() {
            reset();
        }

        public TrackPoint(double latitude, double longitude, int altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.title = null;
        }

        public TrackPoint(double latitude, double longitude, int altitude, String title) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.title = title;
        }

        /**
         * Uses -1 in every numeric field as the unset marker for the no-argument constructor.
         */
        public void reset() {
            this.latitude = -1;
            this.longitude = -1;
            this.altitude = -1;
            this.title = null;
        }

        /**
         * Leaves title unchanged, so a reused point keeps its marker label.
         */
        public void set(double latitude, double longitude, int altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getAltitude() {
            return altitude;
        }


        public String getTitle() {
            return title;
        }
    }



    public void clear() {
        points.removeAllElements();
    }

    public void exportKml(long timeStamp) {

        // With no points, no file is created at all, not even an empty one.
        if (points.size() == 0) return;

        String path;
        File kmlFile;

        path = (Environment.getExternalStorageDirectory() + "/");
        path += (context.getResources().getString(R.string.app_name));

        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        Date date = new Date(timeStamp);
        // Builds the file name under the app folder; the day is not zero-padded, so the fifth of a
        // month gives '_5_'.
        SimpleDateFormat dateFormat = new SimpleDateFormat("/yyyy_MM_d_HH_mm_ss", Locale.getDefault());
        path += dateFormat.format(date) + ".kml";

        kmlFile = new File(path);

        String kmlHead = readRawText(R.raw.kml_header);
        String kmlFooter = readRawText(R.raw.kml_footer);

        // Same fields with a space and colons for the visible title; only the exact placeholder
        // elements are replaced.
        dateFormat = new SimpleDateFormat("yyyy_MM_d HH:mm:ss", Locale.getDefault());
        kmlHead = kmlHead.replace("<name>name</name>",
                "<name>" + "Flight - " + dateFormat.format(date) + "</name>");
        kmlHead = kmlHead.replace("<description>description</description>",
                "<description>" + "Flight - " + dateFormat.format(date) + "</description>");

        // File Write
        FileOutputStream fos = null;
        try {
            // false means an existing file with the same second-resolution name is overwritten.
            fos = new FileOutputStream(kmlFile, false);

            String head = kmlHead;
            fos.write(head.getBytes());

            for (TrackPoint point : points) {
                // KML order is longitude, latitude, altitude, and Locale.US keeps '.' as the
                // decimal point: longitude 127.5, latitude 37.25 and altitude 10 give four tabs,
                // then '127.500000,37.250000,10'.
                String coordMsg = String.format(Locale.US, "\t\t\t\t%f,%f,%d\n",
                        point.longitude, point.latitude, point.altitude);

                fos.write(coordMsg.getBytes());
            }

            String tailMsg = kmlFooter;
            fos.write(tailMsg.getBytes());
        } catch (Exception e) {
            // Write errors are only logged, so a partly written file can remain.
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void add(TrackPoint point) {
        points.add(point);
    }

    public Vector<TrackPoint> getPoints() {
        return points;
    }
}
