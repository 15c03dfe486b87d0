// Stand-in for GraphView 3's CustomLabelFormatter (not served).
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    /** The text of an axis label, or null for the default. */
    String formatLabel(double value, boolean isValueX);
}
