// Stand-in for GraphView 3's GraphViewSeries (not served): the points of one line.
package com.a.a;

import android.graphics.Color;

public class d {
    final b_2.b_3[] data;
    int color = Color.rgb(0, 119, 204);
    float thickness = 3;

    public d(b_2.b_3[] data) {
        this.data = data;
    }

    public b_2.b_3[] getData() {
        return data;
    }
}
