// Stand-in for AndEngine's audio SoundManager (not served): owns the framework SoundPool that the sounds play through.
package org.andengine.audio;

import android.media.SoundPool;

public class SoundManager {
    private SoundPool soundPool;

    public synchronized SoundPool getSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        }
        return soundPool;
    }

    public synchronized void release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
