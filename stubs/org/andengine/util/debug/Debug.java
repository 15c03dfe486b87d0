// Stand-in for AndEngine's Debug (not served): logs through android.util.Log.
package org.andengine.util.debug;

import android.util.Log;

public class Debug {
    /** Logs an error. */
    public static void e(Throwable t) {
        Log.e("AndEngine", String.valueOf(t), t);
    }
}
