// Stand-in for GraphView 3's GraphViewSeries (not served): the points of one line.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewSeries {
    final GraphView.GraphViewData[] data;
    int color = Color.rgb(0, 119, 204);
    float thickness = 3;

    public GraphViewSeries(GraphView.GraphViewData[] data) {
        this.data = data;
    }

    public GraphView.GraphViewData[] getData() {
        return data;
    }
}
