/*
 * Shows the app's media files as a thumbnail grid. A tap opens an item full screen, and a long
 * press starts a selection mode in which the chosen files can be deleted. The photos list from
 * WiFiConApp.loadPhotos is shared state: the adapter draws it, items carry their own selected
 * flags, deletion removes entries from it, and positions into it are passed to the full-screen
 * activities. The adapter reports no items until a first layout pass works out the column count
 * and row height from the grid width. The lifecycle methods pause, resume and close the thumbnail
 * ImageLoader created in onCreate.
 */
package com.cyvefen.PhotoViewer;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.PhotoViewer.imageloader.ImageCache.CacheConfig;
import com.cyvefen.PhotoViewer.imageloader.ImageLoader;
import com.cyvefen.PhotoViewer.imageloader.MediaUtils;
import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.aTelloPilot.WiFiConApp.MediaItem;
import com.cyvefen.utils.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PhotoGridFragment extends Fragment {
	private ImageLoader imageLoader;
	private ArrayList<MediaItem> photos;
	
	private int thumbnailSize;
	private int thumbnailSpacing;
	private PhotoGridAdapter gridAdapter;
	private boolean selectionMode = false;
	private int selectedCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Grid positions and adapter ids are indexes into this list, so its order must stay fixed
		// while the grid is shown.
		photos = ((WiFiConApp)getActivity().getApplication()).loadPhotos();
		
		thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		
		gridAdapter = new PhotoGridAdapter(getActivity());
		// Thumbnails use a cache named "thumbs" whose memory part is set to 25 percent.
		CacheConfig cacheConf = new CacheConfig(getActivity(), "thumbs");		
		cacheConf.setMemoryCachePercent(0.25f);
		
		// thumbnailSize is only the starting target size; setRowHeight later replaces it with the
		// computed row height.
		imageLoader = new ImageLoader(getActivity(), thumbnailSize);
		imageLoader.setLoadingImage(R.drawable.empty_photo);
		imageLoader.initialize(getActivity().getSupportFragmentManager(), cacheConf);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.main_photo_viewer_grid_frag, container, false);
		
		ImageButton exit = (ImageButton) rootView.findViewById(R.id.buttonExit);		
		final GridView mGridView = (GridView) rootView.findViewById(R.id.gridView);		
		ImageButton delete = (ImageButton) rootView.findViewById(R.id.buttonDelete);		
		
		exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// In selection mode the exit button cancels the selection: it clears every item's
            	// flag, redraws the grid and leaves selection mode. Outside selection mode it
            	// closes the activity.
            	if(selectionMode) {
            		setSelectionMode(rootView, false);
            		
            		for(MediaItem media : photos) {
            			media.setSelected(false);
            		}
            		
            		gridAdapter.notifyDataSetChanged();
            		setSelectionMode(rootView, false);
                } else {
                	getActivity().finish();
                }
            }
        });
		
		delete.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Deleting needs selection mode and at least one selected item. The count is put
				// in front of the message, as in "3 " followed by the alert string.
				if(selectionMode) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				            	 // Removal goes through the iterator so the list can shrink while
				            	 // it is traversed. If the file is not deleted, the item stays in
				            	 // the list (a SecurityException is logged).
				            	 Iterator<MediaItem> i = photos.iterator();  
				       			 while (i.hasNext()) {
				       				MediaItem media = i.next();
				       				if(media.isSelected()) {
				       				    	try {
				       				    		// The item name is used as the full file path; only
				       				    		// files that were actually deleted are removed from
				       				    		// the list.
				       				    		File file = new File(media.getName());
				       				    		if (file.delete())
				       				    			i.remove();
				       				    	} catch(SecurityException se) {
				       				    		AppLogger.logError(se.toString());
				       				    	}
				       				}
				       			}
				       			
				       			gridAdapter.notifyDataSetChanged();
				       			setSelectionMode(rootView, false);
				                // falls through to dismiss the dialog
				            case DialogInterface.BUTTON_NEGATIVE:
				                dialog.dismiss();
				                break;
				            }
				        }
				    };
				    
				    if(selectedCount > 0) {
				    	String message = selectedCount + " " + getString(R.string.alert_remove_files);
				    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    	builder.setMessage(message);
				    	builder.setPositiveButton(R.string.alert_yes, dialogClickListener);
				    	builder.setNegativeButton(R.string.alert_no, dialogClickListener);
				    	AlertDialog dialog = builder.create();
				    	// Once the dialog is shown, the fullscreen flag and the immersive flags
				    	// are set again on the activity window.
				    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {		
				    		@Override
				    		public void onShow(DialogInterface dialog) {
				    	    	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				            	getActivity().getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
				    		}
				    	});
				    	dialog.show();
				    }
				}
			}
		});
		
		mGridView.setAdapter(gridAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The item id equals the position because getItemId returns the position.
            	if(selectionMode) {
            		toggleItemSelection(rootView, view, (int) id);
            	} else {            	
            		openItem(view, position);
            	}
            }
        });
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {		
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A long press outside selection mode selects that item first, raising
				// selectedCount to 1, and then enters selection mode; setSelectionMode(true) does
				// not reset the count. Returning true in both branches consumes the press, so no
				// normal click follows.
				if(!selectionMode) {
					toggleItemSelection(rootView, view, (int) id);
					setSelectionMode(rootView, true);
					return true;
				} else {
					return true;
				}
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            	// A fling pauses thumbnail loading only when MediaUtils.isHoneycomb() is false.
            	// Every other scroll state resumes loading.
            	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            		if (MediaUtils.isHoneycomb()) {
            			return;
            		} 
            		imageLoader.setPaused(true);
            	} else {
            		imageLoader.setPaused(false);
            	}
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
		
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // The columns are worked out only once. For example, a width of 1080 with
                        // size 200 and spacing 16 gives 1080/216 = 5 columns, and 1080/5 - 16 =
                        // 200 for the row height. The division is integer division, done before
                        // Math.floor.
                        if (gridAdapter.getNumColumns() == 0) {
                            final int numColumns = (int) Math.floor(mGridView.getWidth() / (thumbnailSize + thumbnailSpacing));
                            // A width of 0 gives 0 columns, so the listener stays attached and
                            // tries again on the next layout pass.
                            if (numColumns > 0) {
                                final int columnWidth = (mGridView.getWidth() / numColumns) - thumbnailSpacing;
                                gridAdapter.setNumColumns(numColumns);
                                gridAdapter.setRowHeight(columnWidth);
                                AppLogger.logDebug("onCreateView - numColumns set to " + numColumns);
                                // The listener is removed with the call that matches the platform
                                // level.
                                if (MediaUtils.isJellyBean()) {
                                	mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                	mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                        }
                    }
                });
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		imageLoader.close();
	}

    @Override
    public void onPause() {
        super.onPause();
        // The fling pause is cleared before the loader is marked as exiting and paused.
        imageLoader.setPaused(false);
        imageLoader.setExiting(true);
        imageLoader.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setExiting(false);
        // The loader stops exiting, and the grid is redrawn from the current list when the
        // fragment returns.
        gridAdapter.notifyDataSetChanged();
    }
    
    private void openItem(View v, int position) {
    	// A video opens the video activity with its path. A photo opens the photo activity with
    	// its position in the list, not its path.
    	String photo = photos.get(position).getName();
    	Intent intent;
    	if(MediaUtils.isVideoFile(photo)) {
    		intent  = new Intent(getActivity(), ActivityFullScreenVideo.class);
    		intent.putExtra("extra_video", photo);
    	} else {
    		intent  = new Intent(getActivity(), ActivityFullScreenPhoto.class);
            intent.putExtra("extra_image", position);
    	}
    	
        if (MediaUtils.isJellyBean()) {
            ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivity(intent, opts.toBundle());
        } else {
            startActivity(intent);
        }
    }
    
    /**
     * The new state comes from whether the check mark is visible, not from the item's flag. Each
     * toggle moves selectedCount up or down by one, and reaching 0 ends selection mode.
     */
    private void toggleItemSelection(View rootView, View selectedView, int position) {
    	ImageView v = (ImageView)selectedView.findViewById(R.id.imageViewCheck);
    	
    	int state;
    	boolean selected;
    	
    	if(v.getVisibility() == View.VISIBLE) {
    		state = View.INVISIBLE;
    		selected = false;
    		selectedCount--;
    	} else {
    		state = View.VISIBLE;
    		selected = true;
    		selectedCount++;
    	}
    	
    	v.setVisibility(state);    	
    	photos.get(position).setSelected(selected);
    	if(selectedCount == 0) {
    		setSelectionMode(rootView, false);
    	}
    }
    
    private void setSelectionMode(View rootView, boolean selection) {
    	// The delete button is visible only in selection mode. Leaving the mode resets
    	// selectedCount to 0 but leaves the items' selected flags as they are.
    	rootView.findViewById(R.id.buttonDelete).setVisibility(selection ? View.VISIBLE: View.INVISIBLE);
    	selectionMode = selection;
    	if(!selection) {
    		selectedCount = 0;
    	}
    }
    
    /**
     * Until setNumColumns gets a non-zero value, getCount returns 0, so the grid shows no cells
     * before its first layout.
     */
    private class PhotoGridAdapter extends BaseAdapter {
    	private int rowHeight = 0;
    	private int numColumns = 0;
    	private final Context context;
    	private AbsListView.LayoutParams layoutParams;
    	private int actionBarHeight = 0;
    	
    	public PhotoGridAdapter(Context context) {
    		this.context = context;
    		// Cells fill the parent until setRowHeight supplies a fixed height.
    		this.layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);       		
    		
            TypedValue tv = new TypedValue();
            // Stays 0 when the theme does not resolve actionBarSize.
            if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }	
    	}
    	
    	public int getNumColumns() {
    		return numColumns;
    	}    

         public void setRowHeight(int height) {
            // An unchanged height is ignored. A new height gives new cell layout params, resizes
            // the loader's target and redraws the grid.
            if (height == rowHeight) {
                return;
            }
            rowHeight = height;
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rowHeight);
            imageLoader.setImageSize(rowHeight);
            notifyDataSetChanged();
         }

         public void setNumColumns(int count) {
         	numColumns = count;
         }
         
        @Override
        public int getCount() {
            if (getNumColumns() == 0) {
                return 0;
            }
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);        
        }

        @Override
        public long getItemId(int position) {            
            return position;
        }

        @Override
        public int getViewTypeCount() {
        	return 2;
        }
         
        @Override
        public int getItemViewType(int position) {
        	return 1;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Each call inflates a fresh cell, which then gets the current row layout params.
        	View v = (convertView == null ? new View(context) : convertView);
        	v = inflater.inflate(R.layout.main_photo_viewer_grid_frag_adapter, null);
        	v.setLayoutParams(layoutParams);
        	      	
            RecyclingImageView image = (RecyclingImageView) v.findViewById(R.id.imageViewPhoto);
            if(image == null ) { return v;}
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // The thumbnail height is matched to rowHeight, so cells stay square at the computed
            // column width.
            if (image.getLayoutParams().height != rowHeight) {        	
            	ViewGroup.LayoutParams lp = image.getLayoutParams();
            	lp.height = rowHeight;
            	image.setLayoutParams(lp);
            }
            
            TextView photoName = (TextView) v.findViewById(R.id.textPhotoName);          	
        	// Shows the text after the last slash of the item's path, as in the full-screen view.
        	String photo = photos.get(position).getName().substring(photos.get(position).getName().lastIndexOf("/") + 1, photos.get(position).getName().length());
        	if(photoName != null) { photoName.setText(photo);}
        	
        	ImageView playVideo = (ImageView) v.findViewById(R.id.imageViewVideo);
        	if(MediaUtils.isVideoFile(photos.get(position).getName())) {
        		playVideo.setVisibility(View.VISIBLE);
        		// Tapping the play icon opens the item the same way a tap on the cell does.
        		playVideo.setOnClickListener(new View.OnClickListener() {		
    				@Override
    				public void onClick(View v) {
    					openItem(v, position);	
    				}
    			});
        	} else {
        		playVideo.setVisibility(View.INVISIBLE);
        	}
        	        	
        	// The check mark is shown only in selection mode and only for items whose flag is set.
        	if(selectionMode) {
        		if(photos.get(position).isSelected() == true) {
        			v.findViewById(R.id.imageViewCheck).setVisibility(View.VISIBLE);
        		}
        	}
        	            
            // Thumbnails load through the shared loader at the row-height size set by
            // setRowHeight.
            imageLoader.loadImage(photos.get(position).getName(), image);
          
            return v;
        }

		@Override
		public boolean hasStableIds() {
			// Ids are positions, so they stay stable only while the list order does not change.
			return true;
		}      
    }
}
