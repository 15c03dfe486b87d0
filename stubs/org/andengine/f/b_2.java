// Stand-in for AndEngine's HorizontalAlign (not served).
package org.andengine.f;

public enum b_2 {
    CENTER
}
