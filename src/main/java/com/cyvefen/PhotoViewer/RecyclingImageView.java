package com.cyvefen.PhotoViewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvefen.PhotoViewer.imageloader.RecyclingBitmapDrawable;

/**
 * ImageView that tells a RecyclingBitmapDrawable (also inside a layer drawable) when it starts
 * and stops being shown, so the bitmap can be recycled once neither cache nor view uses it.
 * It keeps its drawable when detached: FullScreenPhotoFragment.onDestroy finds the pending load
 * through it (ImageLoader2.cancelLoad) and then clears it.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		final Drawable previous = getDrawable();
		super.setImageDrawable(drawable);
		notifyDrawable(drawable, true);
		notifyDrawable(previous, false);
	}

	private static void notifyDrawable(Drawable drawable, boolean displayed) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setDisplayed(displayed);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) drawable;
			for (int i = 0; i < layers.getNumberOfLayers(); i++) {
				notifyDrawable(layers.getDrawable(i), displayed);
			}
		}
	}
}
