// Stand-in for GraphView 3's GraphViewStyle (not served): label colours and counts.
package com.a.a;

import android.graphics.Color;

public class e {
    int horizontalLabelsColor = Color.WHITE;
    int verticalLabelsColor = Color.WHITE;
    int numHorizontalLabels = 5;
    int numVerticalLabels = 5;

    /** setHorizontalLabelsColor */
    public void e(int color) {
        horizontalLabelsColor = color;
    }

    /** setVerticalLabelsColor */
    public void a(int color) {
        verticalLabelsColor = color;
    }

    /** setNumHorizontalLabels */
    public void d(int count) {
        numHorizontalLabels = count;
    }

    /** setNumVerticalLabels */
    public void c(int count) {
        numVerticalLabels = count;
    }
}
