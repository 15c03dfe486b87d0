/*
 * Shows one media file full screen. newInstance stores the file path in the fragment arguments,
 * and onCreate reads it back. onCreateView inflates the layout, shows the file name and, for a
 * video, a play button that opens ActivityFullScreenVideo. onActivityCreated runs after
 * onCreateView, so imageView is already set when it asks the host's loader to fill it. onDestroy
 * cancels any pending load and detaches the drawable.
 */
package com.cyvefen.PhotoViewer;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.PhotoViewer.imageloader.ImageLoader;
import com.cyvefen.PhotoViewer.imageloader.ImageLoader2;
import com.cyvefen.PhotoViewer.imageloader.MediaUtils;
import com.cyvefen.aTelloPilot.R;

public class FullScreenPhotoFragment extends Fragment {
	private String imagePath;	
	private RecyclingImageView imageView;
	private ImageLoader imageLoader;
	
    /**
     * The path is kept in the arguments Bundle under "extra_image_data", so it comes back when the
     * fragment is recreated; onCreate reads the same key, so the two must match.
     */
    public static FullScreenPhotoFragment newInstance(String imagePath) {
    	FullScreenPhotoFragment f = new FullScreenPhotoFragment();

        final Bundle args = new Bundle();
        args.putString("extra_image_data", imagePath);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image is loaded only when the host is ActivityFullScreenPhoto, using that activity's
        // shared loader; with any other host, imageLoader stays null and no image is requested.
        if(ActivityFullScreenPhoto.class.isInstance(getActivity())) {
        	imageLoader = ((ActivityFullScreenPhoto)getActivity()).getImageLoader();
        	imageLoader.loadImage(imagePath, imageView);
        }
        
        // Taps on the image go to the host only when the host implements View.OnClickListener and
        // MediaUtils.isHoneycomb() is true.
        if(View.OnClickListener.class.isInstance(getActivity()) && MediaUtils.isHoneycomb()) {
        	imageView.setOnClickListener((View.OnClickListener) getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the path stored by newInstance; it is null when the fragment has no
        // arguments.
        imagePath = (getArguments() != null ? getArguments().getString("extra_image_data") : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.main_photo_viewer_fullscreen_frag, container, false);
        if (v != null) {
        	imageView = (RecyclingImageView) v.findViewById(R.id.imageView);
        	
        	TextView photoName = (TextView) v.findViewById(R.id.textPhotoName);          	
        	// Keeps the text after the last slash, so "/dir/a.mp4" becomes "a.mp4"; a path with no
        	// slash gives lastIndexOf -1, so the start index is 0 and the whole string is kept.
        	String photo = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
        	if(photoName != null) { photoName.setText(photo);}
        	
        	ImageView playVideo = (ImageView) v.findViewById(R.id.imageViewVideo);
        	if(MediaUtils.isVideoFile(photo)) {
        		playVideo.setVisibility(View.VISIBLE);
        		playVideo.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {					
						Intent intent = new Intent(getActivity(), ActivityFullScreenVideo.class);
		            	intent.putExtra("extra_video", imagePath);
						if(MediaUtils.isJellyBean()) {
		            		// When MediaUtils.isJellyBean() is true, the video activity scales up
		            		// from the play button's bounds; otherwise it starts without the
		            		// animation.
		            		ActivityOptions opts = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
		            		getActivity().startActivity(intent, opts.toBundle());
		            	} else {
		                	startActivity(intent);
		            	}
					}
				});
        	} else {
        		playVideo.setVisibility(View.INVISIBLE);
        	}        	
        }
        return v;
    }

    @Override
    public void onDestroy() { 
    	super.onDestroy(); 	
    	if (imageView != null) {
    		// Cancelling first stops a late load from filling a destroyed view, and clearing the
    		// drawable drops the view's reference to the bitmap.
    		ImageLoader2.cancelLoad(imageView);
            imageView.setImageDrawable(null);
        }
    }
}
