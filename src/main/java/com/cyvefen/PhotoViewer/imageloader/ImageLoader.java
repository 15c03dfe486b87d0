package com.cyvefen.PhotoViewer.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Loads media files by path: photos are decoded with a power-of-two sample size so that both
 * sides stay at least imageSize (0 decodes at full size); videos give their frame thumbnail.
 */
public class ImageLoader extends ImageLoader2 {

	private int imageSize;

	public ImageLoader(Context context, int imageSize) {
		super(context);
		this.imageSize = imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object key) {
		String path = String.valueOf(key);
		if (MediaUtils.isVideoFile(path)) {
			return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (imageSize > 0 && options.outWidth / (options.inSampleSize * 2) >= imageSize
				&& options.outHeight / (options.inSampleSize * 2) >= imageSize) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
