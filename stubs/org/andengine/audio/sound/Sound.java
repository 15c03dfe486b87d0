// Stand-in for AndEngine's Sound (not served): one sample loaded into the engine's SoundPool.
package org.andengine.audio.sound;

import org.andengine.audio.SoundManager;

public class Sound {
    private final SoundManager manager;
    private final int soundId;
    private int streamId;
    private int playCount;
    private boolean released;

    Sound(SoundManager manager, int soundId) {
        this.manager = manager;
        this.soundId = soundId;
    }

    public void play() {
        checkNotReleased();
        // Always plays at full volume with no loop and normal rate, unlike AndEngine's Sound,
        // which applies its volume, loop and rate settings.
        streamId = manager.getSoundPool().play(soundId, 1, 1, 1, 0, 1);
        playCount++;
    }

    public void stop() {
        checkNotReleased();
        if (streamId != 0) {
            manager.getSoundPool().stop(streamId);
        }
    }

    /** The sound cannot be used afterwards. */
    public void release() {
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
            throw new org.andengine.audio.sound.exception.SoundReleasedException();
        }
    }
}
