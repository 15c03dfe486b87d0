// Stand-in for AndEngine's SoundFactory (not served): opens the named asset and loads it into the SoundPool.
package org.andengine.a.c;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import org.andengine.audio.SoundManager;

import java.io.IOException;

public class b_2 {
    private static String assetBasePath = "";

    /** setAssetBasePath: put before every asset name, e.g. "snd/". */
    public static void a(String basePath) {
        assetBasePath = basePath;
    }

    /** createSoundFromAsset: a missing asset throws IOException. */
    public static a_2 a(SoundManager manager, Context context, String assetPath) throws IOException {
        AssetFileDescriptor fd = context.getAssets().openFd(assetBasePath + assetPath);
        try {
            return new a_2(manager, manager.getSoundPool().load(fd, 1));
        } finally {
            fd.close();
        }
    }
}
