package com.cyvefen.osd;

import org.andengine.c.c.d;
import org.andengine.c.c.e;
import org.andengine.opengl.c.f;

/**
 * A fixed 150x150 widget. Roll and pitch move a window over the bottom image, and a centre cross
 * is drawn on top.
 */
public class AttitudeIndicator extends OsdWidget {

	/* 자세 조정 값 */
	private int rollOffset = 0;
	private int pitchOffset = 0;

	/* 중앙 십자가 */
	private final org.andengine.opengl.c.a.a.a_2 centerAtlas;
	private final org.andengine.opengl.c.c.c centerRegion;
	private org.andengine.c.e.a_2 centerSprite;

	/* 마스크 */
	private final org.andengine.opengl.c.a.a.a_2 topAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 150, 150, f.f);
	private final org.andengine.opengl.c.c.c topRegion = org.andengine.opengl.c.a.a.b_2.a(topAtlas, engine, "osd_attitude_top.png", 0, 0);
	private org.andengine.c.e.a_2 topSprite;

	/* 하단 이미지 */
	private final org.andengine.opengl.c.a.a.a_2 bottomAtlas;
	private final org.andengine.opengl.c.c.c bottomRegion;

	/* 접촉 영역 */
	private org.andengine.c.e.a_2 touchArea;

	/* 변형에 따른 여백 */
	private int insetY;
	private int margin;
	
	public AttitudeIndicator(org.andengine.e.a.b_2 pEngine, org.andengine.opengl.a.a_2 pTextureManager, int x, int y, int variant) {
		super(pEngine, pTextureManager, x, y, 150, 150, variant);

		// 이미지 불러오는곳
		topAtlas.f();
		centerAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 50, 25, f.f);
		centerRegion = org.andengine.opengl.c.a.a.b_2.a(centerAtlas, engine, "osd_attitude_center.png", 0, 0);
		centerAtlas.f();
		bottomAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 125, 500, f.f);
		bottomRegion = org.andengine.opengl.c.a.a.b_2.a(bottomAtlas, engine, "osd_attitude_bottom.png", 0, 0);
		bottomAtlas.f();

		// Every non-zero variant takes the second pair. Only variant 0 also creates and moves the
		// top mask sprite.
		if ( variant == 0 ) {
			insetY = 6;
			margin = 19;
		}
		else {
			insetY = 0; 
			margin = 10;
		}
	}
	
	/**
	 * attach must have run first: touchArea, and topSprite for variant 0, are only created there.
	 */
	public void updateLayout() {
		final int fhalfWidth = (int) topRegion.c() / 2;
		final int fhalfHeight = (int) bottomRegion.c() / 2;
		
		org.andengine.opengl.c.c.c flexTouchRegion = bottomRegion.i();
		// Roll shifts this value by twice rollOffset. Pitch is applied separately through
		// touchArea.d.
		flexTouchRegion.d(fhalfHeight - fhalfWidth + margin + rollOffset * 2);
		flexTouchRegion.b(topRegion.c() - (margin * 2));
		// Unlike attach, this runs even when insetY is 0, giving c(0) and the full b() width.
		flexTouchRegion.c(insetY);
		flexTouchRegion.a(bottomRegion.b() - (insetY * 2));
		touchArea.b(flexTouchRegion);
		
		touchArea.d(pitchOffset);
		
		// topSprite exists only for variant 0.
		if ( variant == 0 )
			topSprite.d(pitchOffset);
	}
	
	/**
	 * @param roll 
	 * -180° ~ +180°
	 * @param pitch
	 * -90° ~ +90°
	 */
	public void setAttitude(final float roll, final float pitch) {
		// Casts truncate toward zero. If bottomRegion.c() were 500, the scale is 250 + 90 = 340,
		// so a roll of 90 gives 170.
		rollOffset = (int) (roll / 180 * ((int) bottomRegion.c() / 2 + 90));
		// pitch / 90 is float, so only the final cast truncates. A pitch of 45 with b() of 125
		// gives 0.5 * 125 / 2 = 31.25, which becomes 31.
		pitchOffset = (int) (pitch / 90 * (int) bottomRegion.b() / 2);

		updateLayout();
	}

	/**
	 * bAttach true adds the sprites to pScene and false removes them. Sprites are created once, so
	 * their positions are fixed by the first call.
	 */
	public void attach(e pScene, boolean bAttach) {
		final int halfBackgroundWidth = (int) backgroundRegion.b() / 2;
		final int halfBackgroundHeight = (int) backgroundRegion.c() / 2;
		final int halfTopWidth = (int) topRegion.b() / 2;
		final int halfTopHeight = (int) topRegion.c() / 2;
		final int halfCenterWidth = (int) centerRegion.b() / 2;
		final int halfCenterHeight = (int) centerRegion.c() / 2;
		final int halfBottomWidth = (int) bottomRegion.b() / 2;
		final int halfBottomHeight = (int) bottomRegion.c() / 2;
		final int centerX = originX + halfBackgroundWidth - halfCenterWidth;
		final int centerY = originY + halfBackgroundHeight - halfCenterHeight;
		final int topX = originX + halfBackgroundWidth - halfTopWidth;
		final int topY = originY + halfBackgroundHeight - halfTopHeight;
		final int flexTouchX = originX + halfBackgroundWidth - halfBottomWidth + insetY;
		final int flexTouchY = topY + margin;

		org.andengine.opengl.c.c.c flexTouchRegion = bottomRegion.i();
		flexTouchRegion.d(halfBottomHeight - halfTopHeight + margin);
		flexTouchRegion.b(topRegion.c() - (margin * 2));
		
		// With insetY 0 the copied region keeps the horizontal bounds of bottomRegion.
		if ( insetY > 0 ) {
			flexTouchRegion.c(insetY);
			flexTouchRegion.a(bottomRegion.b() - (insetY * 2));
		}

		// 접촉 영역
		if (touchArea == null) {
			// Returns false when no touchListener is set.
			touchArea = new org.andengine.c.e.a_2(flexTouchX, flexTouchY, flexTouchRegion, engine.s().h()) {
				@Override
				public boolean a(org.andengine.d.b.a_2 pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
					if (touchListener != null) {
						return touchListener.onTouch(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
					}

					return false;
				}
			};
		}

		// touchArea goes through two scene calls each way, and removal mirrors the add.
		if (bAttach) {
			pScene.b((org.andengine.c.b_2) touchArea);
			pScene.a((d) touchArea);
		} else {
			pScene.b((d) touchArea);
			pScene.c(touchArea);
		}

		// 중앙 십자가
		if (centerSprite == null) {
			centerSprite = new org.andengine.c.e.a_2(centerX, centerY, centerRegion, engine.s().h());
		}
		
		if (bAttach) {
			pScene.b((org.andengine.c.b_2) centerSprite);
		} else {
			pScene.c(centerSprite);
		}

		// 마스크
		
		if ( variant == 0 ) {
			if (topSprite == null) {
				topSprite = new org.andengine.c.e.a_2(topX, topY, topRegion, engine.s().h());
			}
	
			if (bAttach) {
				pScene.b((org.andengine.c.b_2) topSprite);
			} else {
				pScene.c(topSprite);
			}
		}
	}
}
