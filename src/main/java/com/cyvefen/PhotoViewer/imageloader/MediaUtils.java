/*
 * Finds media files in given directories and answers questions about file extensions and the
 * running Android version. listMediaFiles looks one level into each directory path and keeps the
 * files that isImageFile accepts. It wraps each accepted file in a MediaItem and sorts the list by
 * file name.
 */
package com.cyvefen.PhotoViewer.imageloader;

import android.os.Build;

import com.cyvefen.aTelloPilot.WiFiConApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaUtils {

	/**
	 * Includes mp4, so isImageFile and listMediaFiles accept videos too; stillImageExtensions
	 * leaves it out.
	 */
	public static final List<String> imageExtensions = Arrays.asList("jpg", "jpeg", "png", "mp4");

	public static final List<String> stillImageExtensions = Arrays.asList("jpg", "jpeg", "png");

	public static final List<String> videoExtensions = Arrays.asList("mp4");

	public static ArrayList<WiFiConApp.MediaItem> listMediaFiles(String[] whereRecords) {
		ArrayList<WiFiConApp.MediaItem> imageList = new ArrayList<WiFiConApp.MediaItem>();
		for (int cnt = 0; cnt < whereRecords.length; cnt++) {
			File fh = new File(whereRecords[cnt]);
			// Paths that are not directories, or that can't be listed, add nothing, and
			// subdirectories are not searched.
			if (fh.isDirectory()) {
				File[] filesList = fh.listFiles();
				if (filesList != null && filesList.length > 0) {
					for (int cnt2 = 0; cnt2 < filesList.length; cnt2++) {
						String fn = filesList[cnt2].getAbsolutePath();
						if (isImageFile(fn)) {
							WiFiConApp.MediaItem item = new WiFiConApp.MediaItem(fn);
							imageList.add(item);
						}
					}
				}
			}
		}

		// Sort by file name, ignoring the directory part
		Collections.sort(imageList, new Comparator() {
			public int compare(Object o1, Object o2) {
				return compareByName((WiFiConApp.MediaItem) o1, (WiFiConApp.MediaItem) o2);
			}

			// Compares only the part after the last slash, so "/b/a.jpg" sorts before "/a/b.jpg".
			public int compareByName(WiFiConApp.MediaItem g1, WiFiConApp.MediaItem g2) {
				String g1Name = g1.getName().substring(g1.getName().lastIndexOf("/") + 1, g1.getName().length());
				String g2Name = g2.getName().substring(g2.getName().lastIndexOf("/") + 1, g2.getName().length());
				return g1Name.compareTo(g2Name);
			}
		});

		return imageList;
	}

	/**
	 * Each version helper is true when the device API level is at or above the named release.
	 */
	public static boolean isFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isImageFile(String filename) {
		// The extension is the text after the last dot, lowercased, so "IMG_1.JPG" passes; a name
		// with no dot is compared whole.
		String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
		if (imageExtensions.contains(extension.toLowerCase(Locale.getDefault()))) {
			return true;
		}
		return false;
	}

	public static boolean isGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isVideoFile(String filename) {
		String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
		if (videoExtensions.contains(extension.toLowerCase(Locale.getDefault()))) {
			return true;
		}
		return false;
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isHoneycombMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
