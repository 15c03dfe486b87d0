// Stand-in for AndEngine's SoundFactory (not served): opens the named asset and loads it into the SoundPool.
package org.andengine.audio.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.andengine.audio.SoundManager;

import java.io.IOException;

public class SoundFactory {
    private static String assetBasePath = "";

    /** Put before every asset name, e.g. "snd/". */
    public static void setAssetBasePath(String basePath) {
        assetBasePath = basePath;
    }

    /** A missing asset throws IOException. */
    public static Sound createSoundFromAsset(SoundManager manager, Context context, String assetPath) throws IOException {
        AssetFileDescriptor fd = context.getAssets().openFd(assetBasePath + assetPath);
        try {
            return new Sound(manager, manager.getSoundPool().load(fd, 1));
        } finally {
            fd.close();
        }
    }
}
