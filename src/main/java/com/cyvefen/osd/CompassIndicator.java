/*
 * Draws a compass from a dial, an airplane symbol and a needle, all anchored at the widget origin.
 * In the default mode, setHeading turns the dial against the heading while the airplane stays
 * fixed. In airplane mode the dial is held still, the airplane turns with the heading, and the
 * needle is shown for setNeedleRotation. attach creates the three sprites and remembers the scene,
 * so it must run before the methods that use those sprites or that scene.
 */
package com.cyvefen.osd;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class CompassIndicator extends OsdWidget {
	
	private boolean airplaneMode = false;

	/* 비행기 */
	private final BitmapTextureAtlas airplaneAtlas;
	private final TextureRegion airplaneRegion;
	private Sprite airplaneSprite;

	/* 나침반 바닥 */
	private final BitmapTextureAtlas bottomAtlas;
	private final TextureRegion bottomRegion;
	private Sprite bottomSprite;

	/* 바늘 */
	private final BitmapTextureAtlas needleAtlas;
	private final TextureRegion needleRegion;
	private Sprite needleSprite;
	
	private Scene scene;

	public CompassIndicator(BaseGameActivity pActivity, Font pFont, int x, int y, int variant) {
		super(pActivity, pFont, x, y, 150, 150, variant);
		
		// 이미지 불러옴
		airplaneAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 150, 150, TextureOptions.DEFAULT);
		airplaneRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(airplaneAtlas, activity, "osd_compass_airplane.png", 0, 0);
		airplaneAtlas.load();
		bottomAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 150, 150, TextureOptions.DEFAULT);
		bottomRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bottomAtlas, activity, "osd_compass_bottom.png", 0, 0);
		bottomAtlas.load();
		needleAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 150, 150, TextureOptions.DEFAULT);
		needleRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(needleAtlas, activity, "osd_compass_needle.png", 0, 0);
		needleAtlas.load();
	}

	/**
	 * Only the airplane is reset; the dial keeps its current rotation.
	 */
	public void resetHeading() {
		airplaneSprite.setRotation(0);
	}
	
	public void setHeading(final float r) {
		if ( airplaneMode )
			airplaneSprite.setRotation(r);
		else
			bottomSprite.setRotation(-r);
	}

	public void attach(Scene pScene, boolean bAttach) {
		final int halfAirplaneWidth = (int) airplaneRegion.getWidth() / 2;
		final int halfAirplaneHeight = (int) airplaneRegion.getHeight() / 2;
		final int halfBottomWidth = (int) bottomRegion.getWidth() / 2;
		final int halfBottomHeight = (int) bottomRegion.getHeight() / 2;
		
		final int airplaneX = originX;
		final int airplaneY = originY;
		final int bottomX = originX;
		final int bottomY = originY;
		// 나침반 바닥
		if (bottomSprite == null) {
			bottomSprite = new Sprite(bottomX, bottomY, bottomRegion, activity.getEngine().getVertexBufferObjectManager());
		}

		// 비행기
		if (airplaneSprite == null) {
			airplaneSprite = new Sprite(airplaneX, airplaneY, airplaneRegion, activity.getEngine().getVertexBufferObjectManager());
		}
		
		// 바늘
		if (needleSprite == null) {
			// The needle is built here but is added to the scene only by setAirplaneMode.
			needleSprite = new Sprite(airplaneX, airplaneY, needleRegion, activity.getEngine().getVertexBufferObjectManager());
		}
		
		if (bAttach) {
			// The hasParent checks keep repeated calls from adding or removing the same sprite
			// twice.
			if ( ! bottomSprite.hasParent() )
				pScene.attachChild(bottomSprite);
			if ( ! airplaneSprite.hasParent() )
				pScene.attachChild(airplaneSprite);
		} else {
			if ( bottomSprite.hasParent() )
				pScene.detachChild(bottomSprite);
			if ( airplaneSprite.hasParent() )
				pScene.detachChild(airplaneSprite);
		}
		
		this.scene = pScene;
	}
	
	public void setAirplaneMode(boolean airplane) {
		// Before attach there is no scene, so only the flag is stored and the needle is not added.
		if (scene!=null) {
			// Acts only on a real change of mode, so setting the same mode twice never attaches
			// the needle twice.
			if(airplaneMode == false && airplane == true) {
				scene.attachChild(needleSprite);
				// Clears the dial's last heading because the dial stops turning in airplane mode;
				// leaving that mode clears the airplane's rotation the same way.
				bottomSprite.setRotation(0);
			} else if(airplaneMode == true && airplane == false) {
				airplaneSprite.setRotation(0);
				scene.detachChild(needleSprite);
			}
		}
		this.airplaneMode = airplane;
	}
	
	public void setNeedleRotation(final float r) {
		needleSprite.setRotation(r);
	}
}
