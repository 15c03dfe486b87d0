package com.cyvefen.PhotoViewer.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * Memory cache of decoded drawables, sized as a share of the VM's memory. It is kept in a
 * retained fragment, so it outlives the recreation of its activity. There is no disk level:
 * getCachedBitmap finds nothing and the lifecycle calls have nothing to write or close.
 */
public class ImageCache {

	private final LruCache<String, BitmapDrawable> memoryCache;

	private ImageCache(CacheConfig config) {
		int kiloBytes = Math.round(config.memoryCachePercent * Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, BitmapDrawable>(kiloBytes) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setCached(false);
				}
			}
		};
	}

	/**
	 * Returns the cache held under the config's name in this fragment manager, creating it (and
	 * its holder fragment) on first use.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, CacheConfig config) {
		RetainFragment holder = (RetainFragment) fragmentManager.findFragmentByTag(config.uniqueName);
		if (holder == null) {
			holder = new RetainFragment();
			fragmentManager.beginTransaction().add(holder, config.uniqueName).commitAllowingStateLoss();
		}
		if (holder.cache == null) {
			holder.cache = new ImageCache(config);
		}
		return holder.cache;
	}

	public void init() {
	}

	public BitmapDrawable getCachedDrawable(String key) {
		return memoryCache.get(key);
	}

	public Bitmap getCachedBitmap(String key) {
		return null;
	}

	public void put(String key, BitmapDrawable value) {
		if (value instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) value).setCached(true);
		}
		memoryCache.put(key, value);
	}

	public void flush() {
	}

	public void pause() {
	}

	public void close() {
	}

	public static class CacheConfig {
		private final String uniqueName;
		private float memoryCachePercent = 0.1f;

		public CacheConfig(Context context, String uniqueName) {
			this.uniqueName = uniqueName;
		}

		/** The share of the VM's maximum memory, e.g. 0.25f for a quarter. */
		public void setMemoryCachePercent(float percent) {
			memoryCachePercent = percent;
		}
	}

	public static class RetainFragment extends Fragment {
		private ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
