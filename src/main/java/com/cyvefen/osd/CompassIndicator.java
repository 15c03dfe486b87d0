package com.cyvefen.osd;

import org.andengine.c.c.e;
import org.andengine.opengl.c.f;

/**
 * In airplane mode the heading turns the airplane sprite and the needle is shown. Otherwise the
 * dial turns the opposite way.
 */
public class CompassIndicator extends OsdWidget {
	
	private boolean airplaneMode = false;

	/* 비행기 */
	private final org.andengine.opengl.c.a.a.a_2 airplaneAtlas;
	private final org.andengine.opengl.c.c.c airplaneRegion;
	private org.andengine.c.e.a_2 airplaneSprite;

	/* 나침반 바닥 */
	private final org.andengine.opengl.c.a.a.a_2 bottomAtlas;
	private final org.andengine.opengl.c.c.c bottomRegion;
	private org.andengine.c.e.a_2 bottomSprite;

	/* 바늘 */
	private final org.andengine.opengl.c.a.a.a_2 needleAtlas;
	private final org.andengine.opengl.c.c.c needleRegion;
	private org.andengine.c.e.a_2 needleSprite;
	
	private e scene;

	public CompassIndicator(org.andengine.e.a.b_2 pEngine, org.andengine.opengl.a.a_2 pTextureManager, int x, int y, int variant) {
		super(pEngine, pTextureManager, x, y, 150, 150, variant);
		
		// 이미지 불러옴
		airplaneAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 150, 150, f.f);
		airplaneRegion = org.andengine.opengl.c.a.a.b_2.a(airplaneAtlas, engine, "osd_compass_airplane.png", 0, 0);
		airplaneAtlas.f();
		bottomAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 150, 150, f.f);
		bottomRegion = org.andengine.opengl.c.a.a.b_2.a(bottomAtlas, engine, "osd_compass_bottom.png", 0, 0);
		bottomAtlas.f();
		needleAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 150, 150, f.f);
		needleRegion = org.andengine.opengl.c.a.a.b_2.a(needleAtlas, engine, "osd_compass_needle.png", 0, 0);
		needleAtlas.f();
	}

	/**
	 * Needs attach first, or airplaneSprite is null.
	 */
	public void resetHeading() {
		airplaneSprite.d(0);
	}
	
	/**
	 * A heading of 90 turns the dial to -90 so it counter-rotates.
	 */
	public void setHeading(final float r) {
		if ( airplaneMode )
			airplaneSprite.d(r);
		else
			bottomSprite.d(-r);
	}

	/**
	 * All three sprites sit at the origin. The needle is not added here; only setAirplaneMode adds
	 * or removes it.
	 */
	public void attach(org.andengine.c.c.e pScene, boolean bAttach) {
		final int halfAirplaneWidth = (int) airplaneRegion.b() / 2;
		final int halfAirplaneHeight = (int) airplaneRegion.c() / 2;
		final int halfBottomWidth = (int) bottomRegion.b() / 2;
		final int halfBottomHeight = (int) bottomRegion.c() / 2;
		
		final int airplaneX = originX;
		final int airplaneY = originY;
		final int bottomX = originX;
		final int bottomY = originY;
		// 나침반 바닥
		if (bottomSprite == null) {
			bottomSprite = new org.andengine.c.e.a_2(bottomX, bottomY, bottomRegion, engine.s().h());
		}

		// 비행기
		if (airplaneSprite == null) {
			airplaneSprite = new org.andengine.c.e.a_2(airplaneX, airplaneY, airplaneRegion, engine.s().h());
		}
		
		// 바늘
		if (needleSprite == null) {
			needleSprite = new org.andengine.c.e.a_2(airplaneX, airplaneY, needleRegion, engine.s().h());
		}
		
		// The k() checks make repeated calls with the same flag add or remove nothing twice.
		if (bAttach) {
			if ( ! bottomSprite.k() )
				pScene.b((org.andengine.c.b_2) bottomSprite);
			if ( ! airplaneSprite.k() )
				pScene.b((org.andengine.c.b_2) airplaneSprite);
		} else {
			if ( bottomSprite.k() )
				pScene.c(bottomSprite);
			if ( airplaneSprite.k() )
				pScene.c(airplaneSprite);
		}
		
		// Kept for setAirplaneMode. Before the first attach, that method only records the flag.
		this.scene = pScene;
	}
	
	/**
	 * Acts only on a change of mode. Entering resets the dial to 0 and adds the needle; leaving
	 * resets the airplane to 0 and removes it.
	 */
	public void setAirplaneMode(boolean airplane) {
		if (scene!=null) {
			if(airplaneMode == false && airplane == true) {
				scene.b((org.andengine.c.b_2) needleSprite);
				bottomSprite.d(0);
			} else if(airplaneMode == true && airplane == false) {
				airplaneSprite.d(0);
				scene.c(needleSprite);
			}
		}
		this.airplaneMode = airplane;
	}
	
	public void setNeedleRotation(final float r) {
		needleSprite.d(r);
	}
}
