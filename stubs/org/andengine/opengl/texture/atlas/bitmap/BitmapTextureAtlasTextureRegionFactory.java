// Stand-in for AndEngine's BitmapTextureAtlasTextureRegionFactory (not served): opens the asset to read the image size.
package org.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapTextureAtlasTextureRegionFactory {
    /**
     * A region of the image's size at (x, y) of the atlas. An asset that cannot
     * be read is logged and gives an empty region.
     */
    public static org.andengine.opengl.texture.region.TextureRegion createFromAsset(BitmapTextureAtlas atlas, Context context, String assetPath, int x, int y) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(assetPath)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            org.andengine.util.debug.Debug.e(e);
        }
        return new org.andengine.opengl.texture.region.TextureRegion(atlas, x, y, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
