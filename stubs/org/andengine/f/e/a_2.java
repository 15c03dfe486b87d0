// Stand-in for AndEngine's Debug (not served): logs through android.util.Log.
package org.andengine.f.e;

import android.util.Log;

public class a_2 {
    /** Debug.e */
    public static void a(Throwable t) {
        Log.e("AndEngine", String.valueOf(t), t);
    }
}
