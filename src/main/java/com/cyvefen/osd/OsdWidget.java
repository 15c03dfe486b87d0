/*
 * Base for the on-screen display widgets, holding each widget's origin, size, variant and touch
 * listener. The activity, font and background texture are static, so all widgets share them, and
 * each new widget overwrites activity and font. The background atlas is loaded by the first widget
 * built and reused until release unloads it; after that, the next constructor loads it again.
 */
package com.cyvefen.osd;

import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.ui.activity.BaseGameActivity;

public class OsdWidget {

	/* 엔진 참조 */
	protected static BaseGameActivity activity;
	protected static Font font;
	
	/* 위젯 배경 */
	protected static BitmapTextureAtlas backgroundAtlas;
	protected static TextureRegion backgroundRegion;
	
	public static interface OnTouchListener {
		public boolean onTouch(TouchEvent event, float tx, float ty);
	}

	/**
	 * When non-null, touches on AttitudeIndicator's touch area are passed here, and its return
	 * value becomes the result of onAreaTouched.
	 */
	protected OnTouchListener touchListener;
	
	protected int variant = 0;
	
	/* 위젯 설정 */
	protected int originX;
	protected int originY;
	protected int width;
	protected int height;
	
	OsdWidget(BaseGameActivity pActivity, Font pFont, int x, int y, int width, int height, int variant) {
		activity = pActivity;
		font = pFont;
		this.variant = variant;
		originX = x;
		originY = y;
		this.width = width;
		this.height = height;
		//이미지 불러오는곳
		if (backgroundAtlas == null) {
			backgroundAtlas = new BitmapTextureAtlas(activity.getEngine().getTextureManager(), 158, 158, TextureOptions.DEFAULT);
			backgroundRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundAtlas, activity, "osd_outside.png", 0, 0);
			backgroundAtlas.load();	
		}
	}
	
	public void release() {
		if (backgroundAtlas != null) {
			backgroundAtlas.unload();
			backgroundAtlas = null;
		}
	}
}
