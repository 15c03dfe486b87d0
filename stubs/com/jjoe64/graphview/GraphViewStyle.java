// Stand-in for GraphView 3's GraphViewStyle (not served): label colours and counts.
package com.jjoe64.graphview;

import android.graphics.Color;

/**
 * Only stores label colours and counts, white and five by default; nothing here draws them.
 */
public class GraphViewStyle {
    int horizontalLabelsColor = Color.WHITE;
    int verticalLabelsColor = Color.WHITE;
    int numHorizontalLabels = 5;
    int numVerticalLabels = 5;

    public void setHorizontalLabelsColor(int color) {
        horizontalLabelsColor = color;
    }

    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }

    public void setNumHorizontalLabels(int count) {
        numHorizontalLabels = count;
    }

    public void setNumVerticalLabels(int count) {
        numVerticalLabels = count;
    }
}
