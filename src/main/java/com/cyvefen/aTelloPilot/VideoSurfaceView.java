/*
 * Plays video by letting the decoder render straight into this view's Surface, with no GL path.
 * sendCommand creates the decoder if needed and installs callbacks that pass lag and size to the
 * listener. It then hands the decoder the current Surface and forwards the option. surfaceChanged
 * supplies the Surface again after layout changes. startStreaming, disconnect, connect and
 * stopPlayer follow a playing/paused cycle guarded by the view's monitor.
 */
package com.cyvefen.aTelloPilot;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cyvefen.utils.AppLogger;
import com.cyvefen.video.FrameQueue;
import com.cyvefen.video.VideoDecoder;
import com.cyvefen.video.VideoRecorder;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback, VideoController {

	private final Context context;	
	
	private VideoDecoder player = null;
	private VideoListener listener;
	
	private String url;
	private boolean playing = false;
	private int flags = 0;
	private int viewWidth = 0, viewHeight = 0;

	private Handler handler;
	private int messageWhat;

	private boolean paused = false;
	
	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		SurfaceHolder holder = getHolder();
		// Registering this view as the holder callback lets surfaceChanged refresh the decoder's
		// Surface.
		holder.addCallback(this);
	}

    @Override
    public void connect() {
		synchronized (this) {
			// Resumes only a stream paused by disconnect, using the flags stored by
			// startStreaming.
			if (paused) {
				if (player != null)
					player.startThreads(flags);
				playing = true;
				paused = false;
			}
		}
    }
	
    
	@Override
	public void sendCommand(final int command, final Object option, final int aspect) {
		synchronized (this) {
			if (player == null) {
				AppLogger.logInfo("CREATE MEDIA PLAYER");
				player = new VideoRecorder(context);
			}
			// The decoder is reused, but this listener is replaced on every call; onFrame does
			// nothing because the decoder draws to the Surface itself.
			player.setListener(new VideoDecoder.FrameListener() {
	
				@Override
				public void onLag(int value) {
					if (listener != null)
						listener.onStatus(value);
				}
	
				@Override
				public void onStatus(int width, int height) {
					if (listener != null)
						listener.onSize(width, height);
				}
	
				@Override
				public void onFrame(Image image) {
				} 
			});

			if (player != null) {
				// The null check only logs; the Surface is passed on either way and is sent again
				// from surfaceChanged.
				if (getHolder().getSurface() == null)
					AppLogger.logError("null");
				player.setSurface(getHolder().getSurface());
				player.setOption(command, option);
			}
		}
		
	} //sendCommand
	
	@Override
	public void setStreaming(boolean playing) {
		int visible = View.VISIBLE;
		if (playing) {
			connect();
		} else {
			disconnect();
			visible = View.GONE;
		}
		setVisibility(visible);
	}

	@Override
	public void startStreaming(boolean sideBySide, int flags) {

		synchronized (this) {
			if (player == null)
				return;

			// The decoder gets the flags as given, and they are kept for connect.
			player.startThreads(flags);
			this.playing = true;
			paused = false;

			this.flags = flags;
		}
	}

	@Override
	public boolean startRecording(String url, Handler handler, int messageWhat) {
		synchronized (this) {
			AppLogger.logError("%s !!!", url);
			this.handler = handler;
			this.messageWhat = messageWhat;
			this.url = url;
			if (player != null)
				return player.startRecording(url);
		}
		return false;
	}

	@Override
	public void disconnect() {
		synchronized (this) {
			// Only a playing stream is flushed and marked paused; otherwise nothing changes.
			if (playing) {
				if (player != null)
					player.flush();
				playing = false;
				paused = true;
			}
		}
	}
	
	@Override
	public void stopPlayer() {
		synchronized (this) {
			if (player != null) {
				player.stop();
				player.pause();
				// After this, the next sendCommand creates a new decoder, which getVideoQueue also
				// needs.
				player = null;
			}
			playing = false;
			paused = false;
		}
	}

	@Override
	public void stopVideo() {
		stopPlayer();
	}
	
	@Override
	public void stopRecording() {
		synchronized (this) {
			if (player != null)
				player.stopRecording();

			// The owner gets the last URL given to startRecording as the message object, even when
			// no decoder exists.
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(messageWhat, 0, 0, url));
		}
	}

	@Override
	public FrameQueue getVideoQueue() {
		// Needs a decoder created by sendCommand.
		return player.getFrameQueue();
	}

	@Override
	public void setOnVideoListener(VideoListener listener) {
		this.listener = listener;
	}

	@Override
	public void setZOrderMediaOverlay  (boolean isMediaOverlay) {
        super.setZOrderMediaOverlay(isMediaOverlay);
    }

    @Override
    public void setZOrderOnTop (boolean onTop) {
        super.setZOrderOnTop(onTop);
    }	

    //// Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		AppLogger.logDebug(" ");

        // The listener hears the new surface size before the decoder receives the Surface.
        if (listener != null)
        	listener.onSize(width, height);

		if (player != null) {
        	AppLogger.logDebug("setSurface");
			player.setSurface(getHolder().getSurface());
		}

		viewWidth = width;
		viewHeight = height;
	}

}
