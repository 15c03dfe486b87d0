/*
 * Application object that loads saved settings at startup and builds the app's storage folders.
 * onCreate sets up the logger, loads the default configuration through ConfigManager and roots
 * every path at the external storage directory. Each directory getter then joins root, app name
 * and a subfolder, and creates that folder if it is absent. The media list found in the photo and
 * video folders is cached here too.
 */
package com.cyvefen.aTelloPilot;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.cyvefen.PhotoViewer.imageloader.MediaUtils;
import com.cyvefen.utils.AppLogger;

import java.io.File;
import java.util.ArrayList;

public class WiFiConApp extends android.support.multidex.MultiDexApplication
{
	/**
	 * A media file name with a selection flag that starts cleared.
	 */
	public static class MediaItem {
		private String name;
		private boolean selected;
		
		public MediaItem(String name) {
			this.name = name;
			this.selected = false;
		}

		public String getName() {
			return name;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}
	}

	private ConfigManager appManager 	= null;
	private ArrayList<MediaItem> mediaItems = null;
	/**
	 * Set in onCreate to the external storage path with a trailing slash; every path getter starts
	 * with it.
	 */
	private String rootPath = null;
	private boolean loaded = false;

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static int getImmersiveFlags() {
		// 0x00001000 is the immersive sticky flag
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 
		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
		| View.SYSTEM_UI_FLAG_FULLSCREEN
		| 0x00001000;
		
		return flags; 
	}
	
	public Settings getConfig() {
		// appManager is built in onCreate, so config access needs onCreate to have run.
		return appManager.config;
	}

	public void setConfigName(String name) {
		getConfig().networkName = name;
		// The new name is saved as the default configuration straight away.
		appManager.saveDefault();
	}

	
	public ConfigManager getManager() {
		return appManager;
	}

	public String getPhotoFile(String string) {
		// For "a.jpg" this returns root + app name + "/Photo/a.jpg" and creates the Photo folder
		// first when needed.
		String path = this.rootPath + getResources().getString(R.string.app_name) + "/Photo";
		File savedDir = new File(path);
		if(!savedDir.exists())
		{
			savedDir.mkdirs();
		}
		return path + "/" + string;
	}

	public String getDeviceAddress() {
		return appManager.getMacAddress();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns null when the package lookup fails.
		return null;
	}

	
	public String ensureRootDir()
	{
		String path = rootPath + getResources().getString(R.string.app_name);
		AppLogger.logDebug("path:%s", path);
		File savedDir = new File(path);
		// Only this getter catches SecurityException from the existence check and mkdirs; it logs
		// the error and still returns the path.
		try {
			if(!savedDir.exists())
			{
				savedDir.mkdirs();
			}
		} catch (SecurityException e) {
			AppLogger.logError(e.toString());
		}
		return path;
	}

	public String getPhotoDir() {
		String path = rootPath + getResources().getString(R.string.app_name) + "/Photo";
		File savedDir = new File(path);
		if(!savedDir.exists())
		{
			savedDir.mkdirs();
		}
		return path;
	}

	public String getVideoDir() {
		String path = rootPath + getResources().getString(R.string.app_name) + "/Video";
		File savedDir = new File(path);
		if(!savedDir.exists())
		{
			savedDir.mkdirs();
		}
		return path;
	}

	public String getProfilesDir() {
		String path = rootPath + getResources().getString(R.string.app_name) + "/Profiles";
		File savedDir = new File(path);
		if(!savedDir.exists())
		{
			savedDir.mkdirs();
		}
		return path;
	}

	public String getLogDir() {
		String path = rootPath + getResources().getString(R.string.app_name) + "/Log";
		File savedDir = new File(path);
		if(!savedDir.exists())
		{
			savedDir.mkdirs();
		}
		return path;
	}
	
	public String getPlanDir() {
		String path = rootPath + getResources().getString(R.string.app_name) + "/Plan";
		File savedDir = new File(path);
		if(!savedDir.exists())
		{
			savedDir.mkdirs();
		}
		return path;
	}


	public ArrayList<MediaItem> loadPhotos() {

		// Listing calls both folder getters, which create the folders if missing, and the result
		// is cached for getLoadedPhotos.
		mediaItems = MediaUtils.listMediaFiles(new String[]{getPhotoDir(), getVideoDir()});
		return mediaItems;
	}

	public ArrayList<MediaItem> getLoadedPhotos() {
		// Stays null until loadPhotos has run.
		return mediaItems;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		AppLogger.init(this);
		appManager = new ConfigManager(this);
		appManager.loadDefault();

		// Must come before ensureRootDir, which builds its path on rootPath.
		rootPath = Environment.getExternalStorageDirectory() + "/";

		ensureRootDir();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

}
