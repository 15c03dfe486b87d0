/*
 * Full-screen pager over the application's list of photo MediaItems, where each page is a
 * FullScreenPhotoFragment built from the item's path. Images come from the ImageLoader this
 * activity owns and exposes through getImageLoader. The delete button asks for confirmation, then
 * removes the current item from the shared list, shrinks the adapter's count, refreshes the pager
 * and deletes the file, closing the activity when no photos are left. The loader is paused and
 * flushed in onPause, resumed in onResume and its cache closed in onDestroy.
 */
package com.cyvefen.PhotoViewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.cyvefen.PhotoViewer.imageloader.ImageCache;
import com.cyvefen.PhotoViewer.imageloader.ImageLoader;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.aTelloPilot.WiFiConApp.MediaItem;
import com.cyvefen.utils.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ActivityFullScreenPhoto extends FragmentActivity {

    private ImageLoader imageLoader;
	private ArrayList<MediaItem> photos;
	private FullScreenPagerAdapter pagerAdapter;
	private ViewPager pager;
	
	/**
	 * Keeps its own page count instead of reading photos.size(), so any change to photos must be
	 * matched by setCount before notifyDataSetChanged.
	 */
	private class FullScreenPagerAdapter extends FragmentStatePagerAdapter {
	    private int count;
	    
	    public FullScreenPagerAdapter(FragmentManager fm, int count) {
	        super(fm);
	        this.count = count;
	    }
	    
	    @Override
	    public Fragment getItem(int position) {
	        return FullScreenPhotoFragment.newInstance(photos.get(position).getName());
	    }
	    
	    @Override
	    public int getCount() {
	        return count;
	    }
	    
	    public void setCount(int count) {
	    	this.count = count;
	    }

		@Override
		public int getItemPosition(Object object) {
		    // When the data set changes, forcing reinstantiation of all fragments  
			return POSITION_NONE;
		}
	}

	private void confirmDelete() {
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        	case DialogInterface.BUTTON_POSITIVE:
		        		MediaItem itm;
		        		// Only non-null items advance index, so deletePosition is matched against
		        		// the count of non-null entries.
		        		Iterator<MediaItem> iter = photos.iterator();
		        		int deletePosition = pager.getCurrentItem();
		        		int index = 0;
		        		// Computed before the removal, so it is the number of photos left
		        		// afterwards.
		        		int remaining = photos.size() - 1;
		        		while (iter.hasNext()) {
		        			itm=iter.next();
		        			if( itm!=null ) {
		        				if (index++ == deletePosition) {
		        					iter.remove();
		        					pagerAdapter.setCount(remaining);
		        					pagerAdapter.notifyDataSetChanged();
		        					try {
		        						// The item is dropped from the list and the pager before
		        						// the file delete is tried; a SecurityException is only
		        						// logged, and the entry stays out of the viewer.
		        						File file = new File(itm.getName());
		        				        file.delete();
		        					}
		        					catch(SecurityException e) {
		        						AppLogger.logError(e.toString());
		        					}
		        					// With nothing left to show, the activity closes.
		        					if( remaining == 0 ) {
		        						finish();
		        					}
		        					break;
		        				}
		        			}
		        		}
		        		
		            // There is no break after the positive branch, so control goes on into this
		            // case and the dialog is dismissed there as well.
		            case DialogInterface.BUTTON_NEGATIVE:
		            	dialog.dismiss();
		                break;
		        }
		    }
		};
		final String file = photos.get(pager.getCurrentItem()).getName();
		// Takes everything after the last slash, so "/dir/img.jpg" gives "img.jpg"; a path with no
		// slash gives lastIndexOf -1 and keeps the whole string.
		final String shortName = file.substring(file.lastIndexOf("/")+1, file.length());
		final String message = shortName + " " + getString(R.string.alert_remove_file);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.alert_yes, dialogClickListener);
		builder.setNegativeButton(R.string.alert_no, dialogClickListener);
		AlertDialog dialog = builder.create();
		// Showing the alert can bring back the system bars, so the activity's window is put back
		// into fullscreen and immersive mode.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	        	ActivityFullScreenPhoto.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	ActivityFullScreenPhoto.this.getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
	        }
		});
		dialog.show();
	}
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.main_photo_viewer_fullscreen);
	    // Reuses the list the application already loaded and loads it only when there is none;
	    // confirmDelete later removes items from this same list.
	    photos = ((WiFiConApp) getApplication()).getLoadedPhotos();
	    if (photos==null)
	    	photos = ((WiFiConApp) getApplication()).loadPhotos();
	    ImageButton exitButton = (ImageButton) findViewById(R.id.buttonExit);
	    exitButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	    });

	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    int heightPixels = displayMetrics.heightPixels;
	    int widthPixels = displayMetrics.widthPixels;
	    		
	    ImageCache.CacheConfig cc = new ImageCache.CacheConfig(this,"images");
	    // The image cache may take a quarter of the memory.
	    cc.setMemoryCachePercent(0.25f);

	    imageLoader = new ImageLoader(this,0);
	    imageLoader.initialize(getSupportFragmentManager(),cc);
	    imageLoader.setUseTransition(false);
	    
	    pagerAdapter = new FullScreenPagerAdapter(getSupportFragmentManager(), photos.size());
	    pager = (ViewPager) findViewById(R.id.pager);
	    pager.setAdapter(pagerAdapter);
	    pager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
	    // Keeps two pages on each side of the current one alive, so nearby photos are ready when
	    // swiped.
	    pager.setOffscreenPageLimit(2);
	    
	    // Start at the position passed in the intent, if any
	    int startingPosition = getIntent().getIntExtra("extra_image", -1);
	    if (startingPosition != -1) {       
	        pager.setCurrentItem(startingPosition);              
	    }
	    final ImageButton buttonDel = (ImageButton) findViewById(R.id.buttonDel);
	    buttonDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
	    });
	}
	

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    imageLoader.closeCache();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    imageLoader.setPaused(true);

        // Pausing the loader and flushing the cache here, with closeCache in onDestroy, ties the
        // cache to the activity's lifecycle.
        imageLoader.flushCache();
	}
	@Override
	public void onResume() {
	    super.onResume();
	    imageLoader.setPaused(false);

	    final View decorView = getWindow().getDecorView();
	    decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
	    // Any change of system bar visibility reapplies the immersive flags, so the bars do not
	    // stay shown.
	    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Go back to immersive fullscreen mode (same as initial setup)
				getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
			}});
	}
}
