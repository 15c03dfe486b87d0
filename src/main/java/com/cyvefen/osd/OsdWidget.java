package com.cyvefen.osd;

import org.andengine.opengl.c.f;

/**
 * Base for the on-screen widgets. The background atlas and region are static, so all widgets share
 * one copy, built by whichever constructor runs first.
 */
public class OsdWidget {

	/* 엔진 참조 */
	protected static org.andengine.e.a.b_2 engine;
	protected static org.andengine.opengl.a.a_2 textureManager;
	
	/* 위젯 배경 */
	protected static org.andengine.opengl.c.a.a.a_2 backgroundAtlas;
	protected static org.andengine.opengl.c.c.c backgroundRegion;
	
	public static interface OnTouchListener {
		public boolean onTouch(org.andengine.d.b.a_2 event, float tx, float ty);
	}

	protected OnTouchListener touchListener;
	
	protected int variant = 0;
	
	/* 위젯 설정 */
	protected int originX;
	protected int originY;
	protected int width;
	protected int height;
	
	OsdWidget(org.andengine.e.a.b_2 pEngine, org.andengine.opengl.a.a_2 pTextureManager, int x, int y, int width, int height, int variant) {
		// These are static too, so each new widget overwrites them for every existing instance.
		engine = pEngine;
		textureManager = pTextureManager;
		this.variant = variant;
		originX = x;
		originY = y;
		this.width = width;
		this.height = height;
		//이미지 불러오는곳
		if (backgroundAtlas == null) {
			backgroundAtlas = new org.andengine.opengl.c.a.a.a_2(engine.s().i(), 158, 158, f.f);
			backgroundRegion = org.andengine.opengl.c.a.a.b_2.a(backgroundAtlas, engine, "osd_outside.png", 0, 0);
			backgroundAtlas.f();	
		}
	}
	
	/**
	 * Nulling the shared atlas makes the next constructed widget build it again.
	 */
	public void release() {
		if (backgroundAtlas != null) {
			backgroundAtlas.j();
			backgroundAtlas = null;
		}
	}
}
