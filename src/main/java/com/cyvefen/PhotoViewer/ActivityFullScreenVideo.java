/*
 * Full-screen player for the video path passed as "extra_video", with a MediaController anchored
 * to the VideoView and an exit button. Playback starts when the player is prepared, and the
 * activity closes when it completes. onSaveInstanceState stores the playback position and pauses,
 * and onRestoreInstanceState brings that position back so onPrepared seeks there. onResume keeps
 * the window immersive.
 */
package com.cyvefen.PhotoViewer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyvefen.aTelloPilot.R;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;

public class ActivityFullScreenVideo extends AppCompatActivity {
	private VideoView videoView;
	private MediaController controller;
    /**
     * Position in milliseconds to seek to when the player is prepared; zero means start from the
     * beginning and play.
     */
    private int seekPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.main_video_viewer_fullscreen);
	    
	    final ImageButton exitButton = (ImageButton) findViewById(R.id.buttonExit);
	    exitButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	    });

	    String vid = getIntent().getStringExtra("extra_video");
	    videoView = (VideoView) findViewById(R.id.videoView);
        if (controller == null) {
            controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
    		final int options = WiFiConApp.getImmersiveFlags() & (~View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            controller.setSystemUiVisibility(options); 
            controller.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					AppLogger.logInfo("Visibility:%d, showing:%d",visibility,controller.isShowing() ?1:0);
				}});
        }

        if (vid != null) {
            try {
            	// Any exception from setting the path is logged, and the activity stays open.
            	videoView.setVideoPath(vid);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }
        videoView.requestFocus();
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            	// Playback starts on its own only from position zero; a restored position is
            	// sought but left paused until the user plays through the controller.
            	videoView.seekTo(seekPosition);
                if (seekPosition == 0) {
                	videoView.start();
                }
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
						controller.setAnchorView(videoView);  
					}});
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	// Reaching the end of the video closes the viewer.
            	finish();
            }
      });
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Read the current position from the supplied Bundle object.
		seekPosition = savedInstanceState.getInt("CurrentPosition");
        videoView.seekTo(seekPosition);
	}
	
	@Override
	public synchronized void onResume() {
	    super.onResume();
	    final View decorView = getWindow().getDecorView();
	    decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
	    
	    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	        @Override
	        public void onSystemUiVisibilityChange(int visibility) {
	        	// Flags are reapplied when the bars came back, i.e. FULLSCREEN or HIDE_NAVIGATION is
	        	// missing from the reported visibility.
	        	if( !BitUtils.containsAll(visibility,View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ) {
	                // Go back to immersive fullscreen mode (same as initial setup)
	            	getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
	        	}
	        }
	    });
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the current video position.
		// Ask the MediaPlayer to pause playback
		savedInstanceState.putInt("CurrentPosition", videoView.getCurrentPosition());
		videoView.pause();
	}
	

}
