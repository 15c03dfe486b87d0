/*
 * Loads a fixed set of image assets into engine textures at construction and keeps them in a
 * sparse map keyed by sprite number. Each Sprite owns one texture atlas sized to its image and a
 * region that covers it from the top-left corner. getSprite looks them up by number.
 */
package com.cyvefen.aTelloPilot;

import android.content.Context;
import android.util.SparseArray;

import org.andengine.engine.Engine;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;

public class SpriteAtlas {

	private Engine engine;
	private Context context;
	private SparseArray<Sprite> sprites;

	/**
	 * Inner, non-static class: it reads the outer engine and context, so those must be assigned
	 * before any Sprite is built.
	 */
	public class Sprite {
		public TextureRegion region;
		public BitmapTextureAtlas texture;
		public Sprite(int width, int height, String fileName) {
			texture = new BitmapTextureAtlas(engine.getTextureManager(),
													width,
													height,
													TextureOptions.DEFAULT);
			region = BitmapTextureAtlasTextureRegionFactory.createFromAsset(texture, context, fileName, 0, 0);
			// Loading sends the texture to the engine's texture manager right away.
			texture.load();
		}
	}
	
	public SpriteAtlas(Context context, Engine engine) {
		this.engine = engine;
		this.context = context;
		
		// Both fields are set before loadSprites runs, because the Sprite constructor reads them.
		sprites = new SparseArray<Sprite>();

		loadSprites();
	}

	public Sprite getSprite(int spriteNo) {
		// SparseArray.get returns null for a number that was never added.
		return sprites.get(spriteNo);
	}
	
	public void loadSprites() {
		addSprite(6,	32,		32,		"arrow_up.png");
		addSprite(7,	32,		32,		"arrow_down.png");
		addSprite(8,	32,		32,		"arrow_left.png");
		addSprite(9,	32,		32,		"arrow_right.png");

		addSprite(1,	240,	240,	"ballback_yt_240x240.png");
		addSprite(2,	240,	240,	"ballback_rp_240x240.png");
		addSprite(3,	64,		64,		"stick.png");
		addSprite(4,	64,		64,		"stick_camera_64.png");
	
		addSprite(5,	240,	240,	"ballback_none_240x240.png");
	}

	public void addSprite(int spriteNo, int width, int height, String fileName) {
		// Adding under a number already in use replaces the earlier sprite.
		sprites.put(spriteNo, new Sprite(width, height, fileName));
	}

}
