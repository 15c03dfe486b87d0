/*
 * Plays numbered alert sounds loaded from the snd/ asset folder and, for sounds that carry a
 * string resource, also speaks that text through TtsPlayer. The constructor registers slots 0 to
 * 6, some of which reuse an already loaded sound object, and then marks the manager started; play
 * is ignored before that and after release. play skips a repeat of the same slot within one
 * second, and setEnabled mutes only speech, not the sounds.
 */
package com.cyvefen.aTelloPilot;

import android.util.SparseArray;

import java.io.IOException;

import org.andengine.audio.sound.SoundFactory;
import org.andengine.audio.sound.exception.SoundReleasedException;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.debug.Debug;

public class SoundManager {
    private BaseGameActivity activity;

    private boolean started = false, enabled = true;
    private TtsPlayer tts;

    private class Sound {
        private org.andengine.audio.sound.Sound resource;
        private int textResId;

        /**
         * If the asset cannot be loaded, the error is logged and resource stays null.
         */
        Sound(String filename, int textId) {
            textResId = textId;
            try{
                this.resource = SoundFactory.createSoundFromAsset(activity.getEngine().getSoundManager(), activity, filename);
            } catch (IOException e) {
                Debug.e(e);
            }
        }

        Sound(org.andengine.audio.sound.Sound resource, int textId) {
            this.resource = resource;
            this.textResId = textId;
        }
    }
    private SparseArray<Sound> sounds = new SparseArray<Sound>();
    /**
     * Starting at -1 means the first play call always passes the repeat check.
     */
    private long lastPlayedTime = -1;
    private int lastIndex = -1;
    public void registerSound(int seqno, org.andengine.audio.sound.Sound sound, int textResId) {
        sounds.put(seqno, new Sound(sound, textResId));
    }
    public void register(int seqno, String filename, int textResId) {
        sounds.put(seqno, new Sound(filename, textResId));
    }

    public SoundManager(final BaseGameActivity activity) {
        this.activity = activity;

        // Must be set before the register calls, because their filenames are relative to it.
        SoundFactory.setAssetBasePath("snd/");

        register(0, "beep.wav", -1);
        register(1, "batt_crit.wav", R.string.tts_batt_warn1);
        // Slot 1 must already be registered; slots 2 and 3 share its sound object and differ only
        // in the spoken text.
        registerSound(2, getSound(1).resource, R.string.tts_batt_warn2);
        registerSound(3, getSound(1).resource, R.string.tts_batt_crit);
        register(4, "engine_start.wav", R.string.tts_arm);
        register(5, "engine_stop.wav", R.string.tts_disarm);
        registerSound(6, getSound(0).resource, -1);

        tts = new TtsPlayer(activity);

        started = true;
    }

    public void release() {
        started = false;
        // get(i) looks up by key, which lines up with the index because the keys run from 0 to 6
        // without gaps. Shared sound objects are stopped and released once per slot, and a
        // SoundReleasedException is ignored so the loop goes on.
        for(int i = 0; i < sounds.size(); i++){
            try {
                sounds.get(i).resource.stop();
                sounds.get(i).resource.release();
            } catch (SoundReleasedException e) { }
        }
        tts.shutdown();
    }

public Sound getSound(int i) { return sounds.get(i); }

public void speak(String text) {
    if (!enabled) return;
    // Stops any utterance in progress before starting the new one.
    tts.stop();
    tts.speak(text);
}
public void setEnabled(boolean enabled) { this.enabled = enabled; }

// the same sound is not repeated within one second
public void play(int seqNo) {
    if(!started) return;
    long currentTime = System.currentTimeMillis();
    // Example: play(1) at 0 ms plays, play(1) at 800 ms is skipped, play(4) at 900 ms plays, and
    // play(1) at 1000 ms plays again because the last slot was 4.
    if (lastIndex != seqNo || (currentTime - lastPlayedTime) > 1000) {
        Sound sound = getSound(seqNo);
        sound.resource.play();
        // A text id of -1 means no speech, and the spoken text still depends on enabled.
        if (sound.textResId > 0) this.speak(activity.getResources().getString(sound.textResId));
        lastPlayedTime = currentTime;
        lastIndex = seqNo;
    }
}
}
