// Stand-in for AndEngine's HorizontalAlign (not served).
package org.andengine.util;

public enum HorizontalAlign {
    CENTER
}
