// Stand-in for AndEngine's SoundReleasedException (not served): thrown when a released sound is used.
package org.andengine.a.c.a;

public class b_2 extends RuntimeException {
    public b_2() {
        super("sound already released");
    }
}
