/*
 * Draws an attitude indicator from three images: a tall bottom strip seen through a window, a
 * fixed centre cross, and, for variant 0 only, a top mask. attach builds the sprites once, centred
 * on the shared background, and adds them to or removes them from a scene. setAttitude turns roll
 * into a vertical shift of the strip's visible slice and pitch into a rotation, then updateLayout
 * applies both. The strip sprite is also the registered touch area. attach must run before
 * setAttitude, because touchArea and topSprite are only created there.
 */
package com.cyvefen.osd;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class AttitudeIndicator extends OsdWidget {

	/* 자세 조정 값 */
	private int rollOffset = 0;
	private int pitchOffset = 0;

	/* 중앙 십자가 */
	private final BitmapTextureAtlas centerAtlas;
	private final TextureRegion centerRegion;
	private Sprite centerSprite;

	/* 마스크 */
	private final BitmapTextureAtlas topAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 150, 150, TextureOptions.DEFAULT);
	private final TextureRegion topRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(topAtlas, activity, "osd_attitude_top.png", 0, 0);
	private Sprite topSprite;

	/* 하단 이미지 */
	private final BitmapTextureAtlas bottomAtlas;
	private final TextureRegion bottomRegion;

	/* 접촉 영역 */
	private Sprite touchArea;

	/* 변형에 따른 여백 */
	private int insetY;
	private int margin;
	
	public AttitudeIndicator(BaseGameActivity pActivity, Font pFont, int x, int y, int variant) {
		super(pActivity, pFont, x, y, 150, 150, variant);

		// 이미지 불러오는곳
		topAtlas.load();
		centerAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 50, 25, TextureOptions.DEFAULT);
		centerRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(centerAtlas, activity, "osd_attitude_center.png", 0, 0);
		centerAtlas.load();
		bottomAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 125, 500, TextureOptions.DEFAULT);
		bottomRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bottomAtlas, activity, "osd_attitude_bottom.png", 0, 0);
		bottomAtlas.load();

		// Variant 0 trims insetY pixels from each side of the strip and margin pixels from its top
		// and bottom so the strip fits inside the mask. Other variants use the full width and a
		// 10-pixel margin.
		if ( variant == 0 ) {
			insetY = 6;
			margin = 19;
		}
		else {
			insetY = 0; 
			margin = 10;
		}
	}
	
	public void updateLayout() {
		final int halfTopHeight = (int) topRegion.getHeight() / 2;
		final int halfBottomHeight = (int) bottomRegion.getHeight() / 2;
		
		TextureRegion flexTouchRegion = bottomRegion.deepCopy();
		// The slice starts where a window the height of the top image would sit, centred on the
		// strip, moved in by margin and shifted by twice rollOffset. With a 500-pixel strip, a
		// 150-pixel top and variant 0, that is 250 - 75 + 19 + 2*rollOffset = 194 + 2*rollOffset,
		// and the slice is 150 - 38 = 112 pixels tall.
		flexTouchRegion.setTextureY(halfBottomHeight - halfTopHeight + margin + rollOffset * 2);
		flexTouchRegion.setTextureHeight(topRegion.getHeight() - (margin * 2));
		flexTouchRegion.setTextureX(insetY);
		flexTouchRegion.setTextureWidth(bottomRegion.getWidth() - (insetY * 2));
		touchArea.setTextureRegion(flexTouchRegion);
		
		// pitchOffset is used as degrees. The mask turns with the strip only in variant 0, since
		// other variants never create topSprite.
		touchArea.setRotation(pitchOffset);
		
		if ( variant == 0 )
			topSprite.setRotation(pitchOffset);
	}
	
	/**
	 * @param roll 
	 * -180° ~ +180°
	 * @param pitch
	 * -90° ~ +90°
	 */
	public void setAttitude(final float roll, final float pitch) {
		// Casts truncate toward zero. If bottomRegion.getHeight() were 500, the scale is 250 + 90 = 340,
		// so a roll of 90 gives 170.
		rollOffset = (int) (roll / 180 * ((int) bottomRegion.getHeight() / 2 + 90));
		// Evaluated in float from left to right, so with a 125-pixel-wide strip a pitch of 90
		// gives 62.5, which truncates to 62.
		pitchOffset = (int) (pitch / 90 * (int) bottomRegion.getWidth() / 2);

		updateLayout();
	}

	public void attach(Scene pScene, boolean bAttach) {
		final int halfBackgroundWidth = (int) backgroundRegion.getWidth() / 2;
		final int halfBackgroundHeight = (int) backgroundRegion.getHeight() / 2;
		final int halfTopWidth = (int) topRegion.getWidth() / 2;
		final int halfTopHeight = (int) topRegion.getHeight() / 2;
		final int halfCenterWidth = (int) centerRegion.getWidth() / 2;
		final int halfCenterHeight = (int) centerRegion.getHeight() / 2;
		final int halfBottomWidth = (int) bottomRegion.getWidth() / 2;
		final int halfBottomHeight = (int) bottomRegion.getHeight() / 2;
		// Each piece is centred on the background image anchored at originX, originY. The touch
		// area sits margin below the top image's edge and insetY in from the strip's left.
		final int centerX = originX + halfBackgroundWidth - halfCenterWidth;
		final int centerY = originY + halfBackgroundHeight - halfCenterHeight;
		final int topX = originX + halfBackgroundWidth - halfTopWidth;
		final int topY = originY + halfBackgroundHeight - halfTopHeight;
		final int flexTouchX = originX + halfBackgroundWidth - halfBottomWidth + insetY;
		final int flexTouchY = topY + margin;

		TextureRegion flexTouchRegion = bottomRegion.deepCopy();
		flexTouchRegion.setTextureY(halfBottomHeight - halfTopHeight + margin);
		flexTouchRegion.setTextureHeight(topRegion.getHeight() - (margin * 2));
		
		if ( insetY > 0 ) {
			flexTouchRegion.setTextureX(insetY);
			flexTouchRegion.setTextureWidth(bottomRegion.getWidth() - (insetY * 2));
		}

		// 접촉 영역
		if (touchArea == null) {
			// Built once, using the position and slice from the first call; later attach calls
			// only move this same sprite into or out of the scene.
			touchArea = new Sprite(flexTouchX, flexTouchY, flexTouchRegion, activity.getEngine().getVertexBufferObjectManager()) {
				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (touchListener != null) {
						return touchListener.onTouch(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
					}

					return false;
				}
			};
		}

		if (bAttach) {
			pScene.attachChild(touchArea);
			pScene.registerTouchArea(touchArea);
		} else {
			pScene.unregisterTouchArea(touchArea);
			pScene.detachChild(touchArea);
		}

		// 중앙 십자가
		if (centerSprite == null) {
			centerSprite = new Sprite(centerX, centerY, centerRegion, activity.getEngine().getVertexBufferObjectManager());
		}
		
		if (bAttach) {
			// Attached after the strip so the cross draws over it; the mask, added last, covers
			// both.
			pScene.attachChild(centerSprite);
		} else {
			pScene.detachChild(centerSprite);
		}

		// 마스크
		
		if ( variant == 0 ) {
			if (topSprite == null) {
				topSprite = new Sprite(topX, topY, topRegion, activity.getEngine().getVertexBufferObjectManager());
			}
	
			if (bAttach) {
				pScene.attachChild(topSprite);
			} else {
				pScene.detachChild(topSprite);
			}
		}
	}
}
