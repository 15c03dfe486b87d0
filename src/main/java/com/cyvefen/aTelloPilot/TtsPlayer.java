package com.cyvefen.aTelloPilot;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks alert texts with the system text-to-speech engine. Calls made before the engine has
 * finished starting are dropped.
 */
public class TtsPlayer implements TextToSpeech.OnInitListener {
    private final TextToSpeech tts;
    private volatile boolean ready = false;

    public TtsPlayer(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = (status == TextToSpeech.SUCCESS);
    }

    /** Stops the current utterance and drops the queued ones. */
    public void stop() {
        if (ready) tts.stop();
    }

    /** Speaks text in place of anything queued. */
    public void speak(String text) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /** Releases the engine; the player cannot be used afterwards. */
    public void shutdown() {
        ready = false;
        tts.shutdown();
    }
}
