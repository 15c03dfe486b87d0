// Stand-in for AndEngine's SoundReleasedException (not served): thrown when a released sound is used.
package org.andengine.audio.sound.exception;

public class SoundReleasedException extends RuntimeException {
    public SoundReleasedException() {
        super("sound already released");
    }
}
