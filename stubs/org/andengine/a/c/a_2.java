// Stand-in for AndEngine's Sound (not served): one sample loaded into the engine's SoundPool.
package org.andengine.a.c;

import org.andengine.audio.SoundManager;

public class a_2 {
    private final SoundManager manager;
    private final int soundId;
    private int streamId;
    private int playCount;
    private boolean released;

    a_2(SoundManager manager, int soundId) {
        this.manager = manager;
        this.soundId = soundId;
    }

    /** play */
    public void d() {
        checkNotReleased();
        streamId = manager.getSoundPool().play(soundId, 1, 1, 1, 0, 1);
        playCount++;
    }

    /** stop */
    public void f() {
        checkNotReleased();
        if (streamId != 0) {
            manager.getSoundPool().stop(streamId);
        }
    }

    /** release: the sound cannot be used afterwards. */
    public void e() {
        checkNotReleased();
        manager.getSoundPool().unload(soundId);
        released = true;
    }

    public int getPlayCount() {
        return playCount;
    }

    public boolean isReleased() {
        return released;
    }

    private void checkNotReleased() {
        if (released) {
            throw new org.andengine.a.c.a.b_2();
        }
    }
}
