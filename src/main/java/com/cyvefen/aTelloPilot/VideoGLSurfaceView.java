/*
 * Shows decoded video frames on a GL surface and drives the decoder's lifecycle. sendCommand
 * creates the decoder lazily and hooks its callbacks: each frame goes to the inner renderer under
 * a lock, and a redraw is requested because the view renders only when dirty. On the GL thread,
 * onDrawFrame swaps the YUV texture program when the frames' UV pixel stride changes, applies the
 * flip flags and draws. Calls run in the order sendCommand, startStreaming, then disconnect and
 * connect to pause and resume, and stopPlayer to tear down; the lock and the view's monitor hold
 * the state shared by the decoder thread, the GL thread and callers.
 */
package com.cyvefen.aTelloPilot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.cyvefen.gl.FrameRenderer;
import com.cyvefen.gl.FrameTexture;
import com.cyvefen.gl.ViewLayout;
import com.cyvefen.i.yuv.YuvPlanarProgram;
import com.cyvefen.i.yuv.YuvSemiPlanarProgram;
import com.cyvefen.utils.AppLogger;
import com.cyvefen.video.FrameQueue;
import com.cyvefen.video.VideoDecoder;
import com.cyvefen.video.VideoRecorder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLSurfaceView extends GLSurfaceView implements VideoController {
	private class GLFrameRenderer implements GLSurfaceView.Renderer {

        private final float[] mvpMatrix = new float[16];
        private int[] textureIds = null;

        private boolean enabled = false;
        private boolean sideBySide = false;

        private FrameRenderer frameRenderer;

        /**
         * Guards frameRenderer and uvPixelStride, which the decoder thread, the GL thread and
         * stopPlayer all touch.
         */
        private Object lock = new Object();
        /**
         * A nonzero value is a pending texture swap for the GL thread; 0 means none.
         */
        private int uvPixelStride = 0;

        private FrameTexture texture = null;
	    private int frameCount = 0;
	    private long fpsStartTime = 0;
	    
	    public GLFrameRenderer(Context context) {
	        Matrix.setIdentityM(mvpMatrix, 0);
	    }

	    public void setAspectRatio(int width, int height, int mode) {
	        // only the side-by-side layout follows the video aspect ratio
	        if (sideBySide && frameRenderer != null) {
	            // For example, 960x720 gives 720 / 960 = 0.75.
	            float aspectRatio = (float) height / width;
	            frameRenderer.setAspectRatio(aspectRatio);
	        }
	    }
	    
	    public void onImage(Image image) {
			if (image == null)
				return;

			Image.Plane[] planes = image.getPlanes();
			if (planes.length > 1 ) {
				synchronized (lock) {
					// Only plane 1's stride is compared; if several differing frames arrive before
					// a draw, the last stride wins.
					if (frameRenderer != null && frameRenderer.getTexture().getPixelStride() != planes[1].getPixelStride()) {
						AppLogger.logInfo("UV Pixel Stride %d -> %d", frameRenderer.getTexture().getPixelStride(), planes[1].getPixelStride());
						// the texture is swapped on the GL thread in onDrawFrame
						uvPixelStride = planes[1].getPixelStride();
					}
				}
			}
			// under the lock: stopPlayer may release the renderer meanwhile
			synchronized (lock) {
				if (frameRenderer != null)
					frameRenderer.updateImage(image);
			}
	    }

	    
	    /**
	     * Without a renderer (before onSurfaceCreated, or after release) the layout is kept for the
	     * next one.
	     */
	    public void setSideBySide(boolean sideBySide) {
	    	if (frameRenderer != null)
	    		frameRenderer.setLayoutMode(sideBySide ? ViewLayout.LayoutMode.SIDE_BY_SIDE : ViewLayout.LayoutMode.FULL_RECTANGLE);

	        this.sideBySide = sideBySide;
	    }

	    public boolean isEnabled() {
	        return enabled;
	    }

	    public void release() {
	        synchronized (lock) {
		    	// After release frameRenderer stays null until onSurfaceCreated builds a new one,
		    	// so image updates and drawing do nothing in between.
		    	if (frameRenderer != null) {
		    		frameRenderer.release(false);
		    		frameRenderer = null;
		    	}
	        }
	    }
	    
	    public void setEnabled(boolean enabled) {
	        this.enabled = enabled;
	    }

	    @SuppressLint("NewApi")
		@Override
	    public void onDrawFrame(GL10 gl) {

	    	long currentTime = System.currentTimeMillis();
	        if (fpsStartTime == 0) { // startup
	            fpsStartTime = currentTime;
	        }

	        frameCount++;

	        if (currentTime - fpsStartTime > 1000) {
	    		fpsStartTime = currentTime;
	    		frameCount = 0;

	        }
	        synchronized (lock) {
	        	// A stride of 1 means U and V sit in separate planes, so the planar program is
	        	// used; any other stride selects the interleaved semi-planar one. Clearing the
	        	// pending value makes the swap happen once, and textures are recreated for the new
	        	// program.
	        	if (uvPixelStride != 0 && frameRenderer != null) {
        			if (uvPixelStride == 1) {
        				texture = new FrameTexture(new YuvPlanarProgram());
        			} else {
        			    texture = new FrameTexture(new YuvSemiPlanarProgram());
        			}
        			frameRenderer.changeTexture(texture);
        			uvPixelStride = 0;
        			textureIds = frameRenderer.createTextures();
		        }
        	}
        	// A disabled renderer clears the frame and skips drawing; onFrame enables it again on
        	// the next frame unless the stream is paused.
        	if (!enabled) {
	        	if (frameRenderer != null)
	        		frameRenderer.clearFrame();
        		return;
        	}

	        if (textureIds != null) {
	        	Matrix.setIdentityM(mvpMatrix, 0);
	        	// flip vertically
	        	if (((flags&0x10000) == 0x10000)) {
	        		// Translating by -1 and then scaling by -1 maps y to 1 - y, so 0 and 1 trade
	        		// places; the horizontal flip below does the same for x.
	        		Matrix.scaleM(mvpMatrix, 0, 1.f, -1.f, 1.f);
	        		Matrix.translateM(mvpMatrix, 0, 0, -1.0f, 0);
	        	}
	        	// flip horizontally
	        	if (((flags&0x20000) == 0x20000)) {
	        		Matrix.scaleM(mvpMatrix, 0, -1.f, 1.f, 1.f);
	        		Matrix.translateM(mvpMatrix, 0, -1.0f, 0, 0);
	        	}
	        }

	    	// Uses the size stored by onSurfaceChanged, which is 0 by 0 until the surface reports
	    	// one.
	    	GLES20.glViewport(0, 0, viewWidth, viewHeight);

        	synchronized (lock) {
        		if (frameRenderer != null)
        			frameRenderer.drawFrame(textureIds, mvpMatrix);
        	}

	    } //onDrawFrame

	    @Override
	    public void onSurfaceChanged(GL10 gl, int width, int height) {
	        // Adjust the viewport based on geometry changes,
	        // such as screen rotation
			AppLogger.logInfo("surfaceChanged "+width +"x"+height);
	        // The size is stored before the renderer check so glViewport has it even when no
	        // renderer exists.
	        viewWidth = width;
	        viewHeight = height;
	    	if (frameRenderer == null)
	    		return;
	    	
    		frameRenderer.setViewSize(width, height);
	    }

	    @Override
	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    	AppLogger.logError("onSurfaceCreated");

        	// Each new GL surface starts with a semi-planar texture and the layout last set by
        	// setSideBySide; onImage and onDrawFrame correct a different stride later.
        	texture = new FrameTexture(new YuvSemiPlanarProgram());
            frameRenderer = new FrameRenderer(texture, sideBySide ? ViewLayout.LayoutMode.SIDE_BY_SIDE : ViewLayout.LayoutMode.FULL_RECTANGLE);

            textureIds = frameRenderer.createTextures();
	    }
	}

	private final Context context;
	
	private GLFrameRenderer renderer;
	private VideoDecoder player = null;
	private VideoListener listener;
	
	private String url;
	private boolean playing = false;
	/**
	 * Flags from startStreaming; bits 0x10000 and 0x20000 request the vertical and horizontal
	 * flips in onDrawFrame, and connect passes them again on resume.
	 */
	private int flags = 0;
	private int viewWidth = 0, viewHeight = 0;

	private Handler handler;
	private int messageWhat;

	/**
	 * True only between a disconnect of a playing stream and the next connect, startStreaming or
	 * stopPlayer.
	 */
	private boolean paused = false;
	
	public VideoGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setEGLContextClientVersion(2);
		this.context = context;
		this.initRenderer();
	}

	private void initRenderer() {
		if (renderer == null) {
			renderer = new GLFrameRenderer(context);
			setRenderer(renderer);
			// In RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender, which onFrame
			// calls for each decoded frame.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

    @Override
    public void connect() {
		synchronized (this) {
			AppLogger.logError("TJ resume!!!");
			// Resumes only after disconnect has set paused. A first start goes through
			// startStreaming.
			if (paused) {
				if (player != null)
					player.startThreads(0x40000000 | flags);
				playing = true;
				paused = false;
			}
		}
    }
	
    
	@Override
	public void sendCommand(final int command, final Object option, final int aspect) {
		// The decoder and its callbacks are created on the first call only; later calls just
		// forward the option, so aspect is fixed by that first call.
		if (player == null) {
			AppLogger.logInfo("CREATE MEDIA PLAYER");
			player = new VideoRecorder(context);
			player.setListener(new VideoDecoder.FrameListener() {

				@Override
				public void onLag(int value) {
					if (listener != null)
						listener.onStatus(value);
				}

				@Override
				public void onStatus(int width, int height) {
					// A size change disables drawing until the next frame turns it back on, and
					// gives the new size to the renderer.
					if (renderer != null) {
						renderer.setEnabled(false);
						renderer.setAspectRatio(width, height, aspect);
					}
					if (listener != null)
						listener.onSize(width, height);
				}

				@Override
				public void onFrame(Image image) {
					if (image == null)
						return;
					if (renderer != null) {

		        		renderer.onImage(image);
		        		// While paused, frames are still uploaded, but the renderer stays
		        		// disabled, so nothing new is shown.
		        		if (!paused && !renderer.isEnabled())
		        			renderer.setEnabled(true);

						requestRender();
					} 
					if (listener != null)
						listener.onFrame(image);
				}
				
			});

		}
		if (player != null)
			player.setOption(command, option);
		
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
			// With no prior sendCommand there is no decoder, and this returns without starting.
			if (player == null)
				return;

			player.startThreads(0x40000000 | flags);
			this.playing = true;
			paused = false;

			this.flags = flags;

			// Only true is pushed to the renderer here; false leaves the earlier layout in place.
			if (sideBySide) {
				if (renderer != null)
					renderer.setSideBySide(true);
			}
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
			AppLogger.logError("TJ pause!!!");
			// The renderer is disabled in every case, but only a playing stream is flushed and
			// marked paused, so a second disconnect changes nothing more.
			if (renderer != null)
				renderer.setEnabled(false);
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
			AppLogger.logError("TJ stop!!!");
			if (renderer != null) {
				renderer.setEnabled(false);
				// Releasing drops the GL renderer until a new surface is created; the decoder is
				// then stopped and dropped, so the next sendCommand builds a fresh one.
				renderer.release();
			}

			if (player != null) {
				player.stop();
				player.pause();
				player = null;
			}
			playing = false;
			paused = false;
		}
	}

	@Override
	public void stopVideo() {
		stopPlayer();
		AppLogger.logError("TJ destroy!!!");
	}
	
	@Override
	public void stopRecording() {
		synchronized (this) {
			// The message is still sent when no decoder exists, as long as startRecording stored a
			// handler.
			if (player != null)
				player.stopRecording();
			

			// The owner receives the last URL given to startRecording as the message obj.
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(messageWhat, 0, 0, url));
		}
	}

	@Override
	public FrameQueue getVideoQueue() {
		// Needs a decoder from sendCommand; player is null before that call and after stopPlayer.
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

}
