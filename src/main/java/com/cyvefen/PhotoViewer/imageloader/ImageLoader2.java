/*
 * Loads bitmaps for ImageView instances in the background and shows them, checking the memory
 * cache first and falling back to the subclass's processBitmap on a miss. loadImage puts a
 * TaskDrawable holding the loading bitmap into the view, and that drawable weakly points at its
 * LoadTask. Later calls read the view's current drawable to find, keep or cancel that task.
 * LoadTask runs on a shared fixed pool, waits on pauseLock while paused, asks the ImageCache and
 * then processBitmap, and stores the result. It hands the result to applyDrawable only if the view
 * still points at it. initialize sets up the cache, and cache lifecycle commands run off the main
 * thread through LifecycleTask.
 */
package com.cyvefen.PhotoViewer.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ImageLoader2 {

	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AsyncTask #" + threadNumber.getAndIncrement());
		}
	};

	/**
	 * One pool is shared by every loader instance and sized to the processor count, so a four-core
	 * device runs at most four loads at once and the rest queue.
	 */
	private static final Executor loadExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), threadFactory);

	private boolean useTransition = true;
	/**
	 * Once true, running tasks skip both the cache lookup and processBitmap and deliver nothing.
	 */
	private boolean exiting = false;

	protected boolean paused = false;
	private final Object pauseLock = new Object();

	/**
	 * Shown while a load runs; with transitions on, it is also kept as the view background so the
	 * fade starts over it.
	 */
	private Bitmap loadingBitmap;

	private ImageCache cache;
	private ImageCache.CacheConfig cacheConfig;

	protected Resources resources;
	protected Context context;

	protected ImageLoader2(Context context) {
		this.context = context;
		resources = context.getResources();
	}

	/**
	 * Finds the task through the view's TaskDrawable; a view showing any other drawable has no
	 * task to cancel.
	 */
	public static void cancelLoad(ImageView imageView) {
		LoadTask loadTask = getLoadTask(imageView);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	private void applyDrawable(ImageView imageView, Drawable targetDrawable) {
		// The new image fades in over 200 ms from a transparent layer, with the loading bitmap set
		// as the background underneath.
		if (useTransition) {
			Drawable backgroundDrawable;
			backgroundDrawable = new ColorDrawable(resources.getColor(android.R.color.transparent));
			Drawable[] layers = { backgroundDrawable, targetDrawable };
			TransitionDrawable transition = new TransitionDrawable(layers);
			imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
			imageView.setImageDrawable(transition);
			transition.startTransition(200);
		} else {
			imageView.setImageDrawable(targetDrawable);
		}
	}

	/**
	 * Returns false only when the view's task already loads the same key; a task for another key
	 * is cancelled first. The key is set inside loadBitmap, so a task that has not started yet
	 * never matches and is replaced.
	 */
	public static boolean needsNewLoad(Object key, ImageView imageView) {
		LoadTask loadTask = getLoadTask(imageView);
		if (loadTask != null) {
			Object taskKey = loadTask.key;
			if (taskKey != null && taskKey.equals(key)) {
				return false;
			} else {
				loadTask.cancel(true);
			}
		}
		return true;
	}

	private static LoadTask getLoadTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof TaskDrawable) {
				TaskDrawable taskDrawable = (TaskDrawable) drawable;
				return taskDrawable.getTask();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Path Child Need to Override

	protected abstract Bitmap processBitmap(Object key);

	// -------------------------------------------------------------------------------------------
	// CacheControl

	protected void initCache() {
		if (cache != null) {
			cache.init();
		}
	}

	public void initialize(FragmentManager fragmentManager, ImageCache.CacheConfig config) {
		cacheConfig = config;
		cache = ImageCache.getInstance(fragmentManager, cacheConfig);
		new LifecycleTask().execute(ImageLoaderLifecycle.INIT);
	}

	/**
	 * A memory-cache hit is set at once on the calling thread; otherwise the view gets a
	 * TaskDrawable so needsNewLoad and cancelLoad can find this task later.
	 */
	public void loadImage(Object identifier, ImageView imageView) {
		if (identifier == null) {
			return;
		}
		BitmapDrawable value = null;
		if (cache != null) {
			value = cache.getCachedDrawable(String.valueOf(identifier));
		}
		if (value != null) {
			imageView.setImageDrawable(value);
		} else if (needsNewLoad(identifier, imageView)) {
			LoadTask task = new LoadTask(imageView);
			TaskDrawable taskDrawable = new TaskDrawable(resources, loadingBitmap, task);
			imageView.setImageDrawable(taskDrawable);

			task.executeOnExecutor(loadExecutor, identifier);
		}
	}

	public void setUseTransition(boolean bool) {
		this.useTransition = bool;
	}

	public void flushCache() {
		if (cache != null) {
			cache.flush();
		}
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}

	/**
	 * Unpausing wakes tasks blocked on pauseLock so they see exiting and finish without loading.
	 */
	public void setExiting(boolean bool) {
		this.exiting = bool;
		setPaused(false);
	}

	protected void pauseCache() {
		if (cache != null) {
			cache.pause();
		}
	}

	/**
	 * notifyAll runs only on resume and wakes every task waiting in loadBitmap; each then rechecks
	 * paused and its own cancel flag.
	 */
	public void setPaused(boolean pause) {
		synchronized (pauseLock) {
			this.paused = pause;
			if (!paused) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * Nulling the reference makes later loads and lifecycle commands skip the cache.
	 */
	public void closeCache() {
		if (cache != null) {
			cache.close();
			cache = null;
		}
	}

	protected ImageCache getCache() {
		return cache;
	}

	private static class TaskDrawable extends BitmapDrawable {

		/**
		 * Held weakly so a drawable left in a view does not keep a finished task alive.
		 */
		private final WeakReference<LoadTask> taskRef;

		public TaskDrawable(Resources resources, Bitmap bitmap, LoadTask task) {
			super(resources, bitmap);
			taskRef = new WeakReference<LoadTask>(task);
		}

		public LoadTask getTask() {
			return taskRef.get();
		}
	}

	private class LoadTask extends AsyncTask {

		private final WeakReference<ImageView> imageRef;
		private Object key;

		public LoadTask(ImageView imageView) {
			imageRef = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Returns the view only while its drawable still points at this task; once the view is
		 * reused for another key or the result is applied, this gives null and the old result is
		 * dropped.
		 */
		private ImageView getBoundView() {
			ImageView view = imageRef.get();
			LoadTask loadTask = getLoadTask(view);
			if (this == loadTask) {
				return view;
			}
			return null;
		}

		protected BitmapDrawable loadBitmap(Object... params) {
			key = params[0];
			String keyString = String.valueOf(key);

			// Block while loading is paused, unless this task gets cancelled
			synchronized (pauseLock) {
				while (paused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			Bitmap bitmap = null;
			// Each step rechecks cancel, view binding and exiting, so a task cancelled or unbound
			// while it waited does no work.
			if (cache != null && !isCancelled() && getBoundView() != null && !exiting) {
				bitmap = cache.getCachedBitmap(keyString);
			}

			if (bitmap == null && !isCancelled() && getBoundView() != null && !exiting) {
				bitmap = processBitmap(params[0]);
			}

			BitmapDrawable drawable = null;
			if (bitmap != null) {
				// Below Honeycomb the drawable counts cache and display references so its bitmap
				// can be recycled.
				if (MediaUtils.isHoneycomb()) {
					drawable = new BitmapDrawable(resources, bitmap);
				} else {
					drawable = new RecyclingBitmapDrawable(resources, bitmap);
				}

				if (cache != null) {
					cache.put(keyString, drawable);
				}
			}
			return drawable;
		}

		protected void deliverDrawable(BitmapDrawable drawable) {
			if (isCancelled() || exiting) {
				drawable = null;
			}
			ImageView imageView = getBoundView();
			if (drawable != null && imageView != null) {
				ImageLoader2.this.applyDrawable(imageView, drawable);
			}
		}

		/**
		 * Wakes pause waiters so they recheck their cancel flags.
		 */
		protected void finishCancelled(BitmapDrawable value) {
			super.onCancelled(value);
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBitmap(params);
		}

		@Override
		protected void onCancelled(Object value) {
			finishCancelled((BitmapDrawable) value);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverDrawable((BitmapDrawable) result);
		}
	}

	protected class LifecycleTask extends AsyncTask {

		/**
		 * Runs through execute, so the cache calls happen off the main thread; each lifecycle code
		 * selects one cache method.
		 */
		protected Void runCommand(Object... params) {
			switch ((Integer) params[0]) {
			case ImageLoaderLifecycle.INIT:
				ImageLoader2.this.initCache();
				break;
			case ImageLoaderLifecycle.FLUSH:
				ImageLoader2.this.flushCache();
				break;
			case ImageLoaderLifecycle.PAUSE:
				ImageLoader2.this.pauseCache();
				break;
			case ImageLoaderLifecycle.CLOSE:
				ImageLoader2.this.closeCache();
				break;
			}
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runCommand(params);
		}
	}

	private static class ImageLoaderLifecycle {
		public static final int INIT = 0x01;
		public static final int FLUSH = 0x00;
		public static final int PAUSE = 0x02;
		public static final int CLOSE = 0x03;
	}

	public void pause() {
		new LifecycleTask().execute(ImageLoaderLifecycle.PAUSE);
	}

	public void close() {
		new LifecycleTask().execute(ImageLoaderLifecycle.CLOSE);
	}
}
