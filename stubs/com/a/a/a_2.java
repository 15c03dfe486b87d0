// Stand-in for GraphView 3's CustomLabelFormatter (not served).
package com.a.a;

public interface a_2 {
    /** formatLabel: the text of an axis label, or null for the default. */
    String a(double value, boolean isValueX);
}
