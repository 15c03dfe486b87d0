/*
 * Wraps a bitmap with counts of cache and display references. It recycles the bitmap once both
 * counts are zero or below, provided it has been displayed at least once.
 */
package com.cyvefen.PhotoViewer.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

	private boolean hasDisplayed;
	private int cacheCount = 0;
	private int displayCount = 0;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	private synchronized void recycleIfUnused() {
		// hasDisplayed keeps a drawable that was only cached, never shown, from being recycled
		// when it leaves the cache.
		if (cacheCount <= 0 && displayCount <= 0 && hasDisplayed) {
			if (isBitmapValid()) {
				getBitmap().recycle();
			}
		}
	}

	private synchronized boolean isBitmapValid() {
		Bitmap bitmap = getBitmap();
		boolean valid = (bitmap != null && !bitmap.isRecycled());
		return valid;
	}

	public void setDisplayed(boolean bool) {
		synchronized (this) {
			if (bool) {
				displayCount += 1;
				hasDisplayed = true;
			} else {
				displayCount -= 1;
			}
		}
		recycleIfUnused();
	}

	public void setCached(boolean bool) {
		synchronized (this) {
			if (bool) {
				cacheCount++;
			} else {
				cacheCount--;
			}
		}
		recycleIfUnused();
	}
}
