/*
 * Follows a user-selected region through camera frames with a BoofCV TLD tracker and turns the
 * region's size and position into roll, pitch, yaw and throttle values for the listener, through
 * three PID controllers. processFrame converts each frame's luminance plane on the caller's
 * thread, shrinks it by four and passes it through a one-slot queue to a background thread. That
 * thread runs the tracker and feeds the controllers. The selection comes from an area-select
 * graphic added to the overlay, and tracked boxes are scaled back to full resolution before they
 * are drawn. start launches the thread and activates the controllers; stop removes the graphic,
 * ends the thread and deactivates them.
 */
package com.cyvefen.d.overlay;

import android.media.Image;

import georegression.struct.shapes.Quadrilateral_F64;

import boofcv.abst.distort.FDistort;
import boofcv.abst.tracker.ConfigTld;
import boofcv.abst.tracker.TrackerObjectQuad;
import boofcv.core.encoding.ConvertYuv420_888;
import boofcv.factory.tracker.FactoryTrackerObjectQuad;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.ImageType;

import com.cyvefen.aTelloPilot.GraphicOverlay;
import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.tracking.PidController;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.utils.AppLogger;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class TldTracker extends TrackingController {

	private TrackingThread trackingThread;
	/**
	 * Shared by the tracking thread and the callers of start and stop.
	 */
	private AxisControllers controllers;

	public TldTracker(WiFiConApp app,
			GraphicOverlay overlay, TrackingListener listener) {
		super(app, overlay, listener);

		this.trackingThread = new TrackingThread(overlay);
		this.controllers = new AxisControllers();
	}

	@Override
	public PidController getController(int idx) {
		return controllers.getController(idx);
	}
	@Override
	public void start() {
		super.start();
		// Activating resets all three PID controllers and notifies the listener.
		controllers.setActive(true);

		if (this.trackingThread != null) {
			this.trackingThread.start();
		}
	}

	@Override
	public synchronized boolean isRunning() {
		// Becomes false once run deactivates the controllers after a lost target, even while the
		// base running flag is still set.
		return super.isRunning() && controllers.isActive();
	}
	
	@Override
	public void processFrame(Image rgbFrameBitmap) {
		if (this.trackingThread != null) {
			// The frame is dropped unless a selection is set and the queue is empty.
			this.trackingThread.offerFrame(rgbFrameBitmap);
		}
	}

	@Override
	public void stop() {
		super.stop();
		
		if (this.trackingThread != null) {
			this.trackingThread.stopThread();
		}
		controllers.setActive(false);
	}

	private class TrackingThread extends Thread {
		private volatile boolean running;
		private int imgWidth;
		private int imgHeight;
		/**
		 * A 960x720 frame is tracked at 240x180.
		 */
		private final int downscale = 4;

		/**
		 * Capacity one: newer frames are dropped while one is pending, so a slow tracker sheds
		 * load instead of building a backlog.
		 */
		private LinkedBlockingQueue<GrayU8> frameQueue;
		private ImageType<GrayU8> imageType;
		private TrackerObjectQuad tracker;
		private AreaSelectGraphic overlay;
		private GrayU8 grayImage;

		public TrackingThread(GraphicOverlay overlay) {
			imageType = ImageType.single(GrayU8.class);
			frameQueue = new LinkedBlockingQueue<GrayU8>(1);
			
			ConfigTld config = new ConfigTld(false);
			config.parameters.scaleSpread = 2;

			tracker = FactoryTrackerObjectQuad.tld(config, GrayU8.class);

			this.overlay = new AreaSelectGraphic(overlay);
			
			overlay.add(this.overlay);
			// The 1x1 placeholder makes the first frame fail the size check in offerFrame, which
			// reshapes it to the real frame size.
			grayImage = imageType.createImage(1, 1);
		}

		/**
		 * Multiplies every x and y of getA() to getD() by downscale. Each value is read just before it
		 * is written, so in and result may be the same object.
		 */
		private Quadrilateral_F64 upscaleQuad(Quadrilateral_F64 in, Quadrilateral_F64 result) {
			result.getA().x = in.getA().x * downscale;
			result.getA().y = in.getA().y * downscale;
			result.getB().x = in.getB().x * downscale;
			result.getB().y = in.getB().y * downscale;
			result.getC().x = in.getC().x * downscale;
			result.getC().y = in.getC().y * downscale;
			result.getD().x = in.getD().x * downscale;
			result.getD().y = in.getD().y * downscale;
			return result;
		}	
		
		/**
		 * Maps full-resolution overlay coordinates into the tracker's image. The division is done
		 * in double, so 401 becomes 100.25; in and result may be the same object.
		 */
		private Quadrilateral_F64 downscaleQuad(Quadrilateral_F64 in, Quadrilateral_F64 result) {
			result.getA().x = in.getA().x / downscale;
			result.getA().y = in.getA().y / downscale;
			result.getB().x = in.getB().x / downscale;
			result.getB().y = in.getB().y / downscale;
			result.getC().x = in.getC().x / downscale;
			result.getC().y = in.getC().y / downscale;
			result.getD().x = in.getD().x / downscale;
			result.getD().y = in.getD().y / downscale;
			return result;
		}	

		public void stopThread() {
			if (this.overlay != null) {
				// The interrupt wakes the thread if it is blocked in take. The join waits at most
				// 200 ms, so this can return before the thread has ended.
				getOverlay().remove(overlay);
			}
			this.running = false;
			interrupt();
			try {
				join(200);
			} catch (InterruptedException e) {
				AppLogger.logError(e.toString());
			}
		}

		public void offerFrame(Image rgbFrameBitmap) {

			if (rgbFrameBitmap == null) {
				return;
			}
			
			// w is the row stride, which includes any padding bytes; the gray image keeps the
			// visible width imgWidth. Example: visible 960 with a stride of 1024.
			int w = rgbFrameBitmap.getPlanes()[0].getRowStride();
			int h = rgbFrameBitmap.getHeight();

			// Compares against the visible width, not the stride w.
			if (this.grayImage.getWidth() != rgbFrameBitmap.getWidth()
					|| this.grayImage.getHeight() != h) {

				AppLogger.logError("vid changed %dx%d => %d, %d",
						grayImage.getWidth(), grayImage.getHeight(), w, h);

				imgWidth = rgbFrameBitmap.getWidth();
				imgHeight = rgbFrameBitmap.getHeight();

				// The overlay gets the full-resolution size, which matches the upscaled quads
				// passed to setArea.
				getOverlay().setDimensions(imgWidth, imgHeight);
				grayImage.reshape(imgWidth, imgHeight);
			}

			if (this.overlay != null && this.overlay.isAreaSet()
					&& this.frameQueue.remainingCapacity() > 0) {
				ByteBuffer buf;
				long ts = System.currentTimeMillis();
				try {
					buf = rgbFrameBitmap.getPlanes()[0].getBuffer().asReadOnlyBuffer();
				} catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
					return;
				}
				// Reads only the Y plane, stepping w bytes per row.
				ConvertYuv420_888.yuvToGray(buf, imgWidth, imgHeight,
						w, grayImage);
				// A fresh image per frame, so the queued image is never overwritten by the next
				// conversion while the tracking thread reads it.
				GrayU8 image = imageType.createImage(imgWidth / downscale, imgHeight / downscale);
				new FDistort(grayImage, image).scale().apply();
				
				AppLogger.logInfo("time conv: %d", System.currentTimeMillis() - ts);
				try {
					frameQueue.offer(image);
				} catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
				}
			} 
		}

		
		
		@Override
		public void run() {
			float ypos, distance, size, angle;
			float[] target = new float[3];
			float[] current = new float[3];
			GrayU8 bmp;

			// Holds the tracker's box in downscaled coordinates and is reused on every frame.
			Quadrilateral_F64 result = new Quadrilateral_F64();

			int missedFrames = 0;
			this.running = true;
			
			Thread.currentThread().setName("ObjectTrackingThread");
			try {
				// A nice value of -10 raises scheduling priority above the default of 0. If the
				// call fails, the error is logged and the loop runs at normal priority.
				android.os.Process.setThreadPriority(-10);
			} catch (IllegalArgumentException arg) {
				AppLogger.logError(arg.toString());
			} catch (SecurityException arg2) {
				AppLogger.logError(arg2.toString());
			}

			while (!Thread.currentThread().isInterrupted() && running) {
				try {
					// Blocks until a frame arrives; the interrupt from stopThread ends the loop
					// here.
					bmp = frameQueue.take();
				} catch (InterruptedException e) {
					AppLogger.logError(e.toString());
					break;
				}
				if (bmp != null && overlay != null) {
					float w;
					float h;
					if (overlay.isSelected()) {
						downscaleQuad(overlay.getResult(), result);
						// The tracker is re-initialized on every frame for which the selection
						// reports isSelected.
						tracker.initialize(bmp, result);

						w = (int) (result.getB().x - result.getA().x);
						h = (int) (result.getD().y - result.getA().y);

						// Diagonal of the box in downscaled pixels: w 30 and h 40 give 50.
						size = (float) Math.sqrt(w * w + h * h);

						AppLogger.logInfo("initialize, size:%4.2f", size);
						target[0] = size;
						// A yaw target of 0 means the box's horizontal offset from the frame
						// centre is zero.
						target[1] = 0;
						// Example: getD().y of 100 and h of 40 give a vertical target of 120.
						target[2] = (float) result.getD().y + h / 2;
						controllers.setTargets(target);
					}
					if (overlay.isAreaSet()) {
						if (!controllers.isActive()) {
							controllers.setActive(true);
						}
						// The target size stays 0 until a selection initializes the tracker, so no
						// tracking is attempted before then, or after a zero-size selection.
						if (target[0] != 0) {
							long ts = System.currentTimeMillis();

							boolean visible = tracker.process(bmp, result);
							// stopped while processing: the controllers stay off
							if (!running)
								break;
							AppLogger.logDebug("time processing: %d",
									System.currentTimeMillis() - ts);
							if (visible) {
								missedFrames = 0;
								// setActive(true) clears PID state, so it is only called when
								// inactive; otherwise the integral would be wiped on every frame.
								if (!controllers.isActive()) {
									controllers.setActive(true);
								}
								// w, h and ypos are taken before upscaling, so they are in the
								// same downscaled units as the targets.
								w = (int) (result.getB().x - result.getA().x);
								h = (int) (result.getD().y - result.getA().y);

								ypos = (float) result.getD().y + h / 2;
								// Upscaling in place is fine because process overwrites result on
								// the next frame.
								upscaleQuad(result, result);
								georegression.struct.point.Point2D_F32 center = overlay.getCenter(result);
								overlay.setArea(result);

								size = (float) Math.sqrt(w * w + h * h);

								// offset by the initial size and the frame height
								distance = size - target[0] - this.imgHeight * 2.0F;
								// With a negative distance, atan2 lands near ±π and the next step
								// folds it back. An offset of +100 with distance -1440 gives
								// π-0.0693, which becomes 0.0693 rad, about 3.97°. An offset of
								// -100 gives about -3.97°.
								angle = (float) Math.atan2(center.getX()
										- (imgWidth / 2), distance);
								angle = (float) Math.toDegrees((float) ((angle > 0 ? Math.PI : -Math.PI)
										- angle));

								AppLogger.logDebug(
										"b:%4.2f, a:%4.2f, size:%4.2f, angle:%4.2f, ypos:%4.2f",
										distance, center.getX() - (imgWidth / 2),
										size, angle, ypos);
								current[0] = size;
								current[1] = angle;
								current[2] = ypos;
								controllers.update(current);
							} else {
								AppLogger.logDebug("gone !!!");

								// The drawn box is cleared on each miss. After 62 misses in a row
								// the controllers stop and the counter restarts, and any visible
								// frame resets it to 0.
								overlay.setArea(null);
								missedFrames++;
								if (missedFrames > 61) {
									missedFrames = 0;
									AppLogger.logDebug("gone timeout !!");
									if (controllers.isActive()) {
										controllers.setActive(false);
									}
									overlay.setMissing();
								}

							}
						}
					} else if (controllers.isActive()) {
						// With no selection, the controllers are switched off.
						controllers.setActive(false);
					}
				}
			}
			
			// Drops any frame still waiting so it is not processed later.
			frameQueue.clear();
			AppLogger.logDebug("ObjectTrackingThread finished !!!!");
		}
		
	}
	
	private class AxisControllers {
		private boolean active;
		private PidController  distanceController;
		private PidController  yawController;
		private PidController  verticalController;

		public AxisControllers() {
			this.active = false;
			// The arguments are kp, ki and kd; the yaw controller folds its errors into -180..180
			// degrees.
			distanceController = new PidController("DIST", 6, 0.5, 0.2);
			yawController = new PidController("YAW", true, 6, 0.5, 0.2);
			verticalController = new PidController("VERT", 4, 0.5, 0.2);
		}
		
		/**
		 * Index 0 is distance and 1 is yaw. The vertical controller is not exposed, and any other
		 * index returns null.
		 */
		public PidController getController(int idx) {
			switch (idx) {
			case 0:
				return distanceController;
			case 1:
				return yawController;
			}
			return null;
		}
		
		public void resetAll() {
			distanceController.reset();
			yawController.reset();
			verticalController.reset();
		}
		
		public void setActive(boolean active) {
			this.active = active;

			if (active) {
				resetAll();
			}
			if (getListener() != null) {
				getListener().onTrackingChanged(active);
			}
		}

		public void setTargets(float[] target) {
			distanceController.setTarget(target[0]);
			yawController.setTarget(target[1]);
			verticalController.setTarget(target[2]);
		}

		public void update(float[] current) {
			
			float rot, yaw, y, distance;
			
			// Each update times its own step from the wall clock.
			distance = (float) distanceController.update(current[0]);
			yaw = (float) yawController.update(current[1]);
			y = (float) verticalController.update(current[2]);
			/*
			 * outputs are normalized to -1..1 with a small deadband;
			 * yaw and vertical outputs are inverted
			 */
			distance = clampWithDeadband(distance / 1000, -1, 1, 0.02f);
			// A raw output of 500 becomes 0.5 and 10 becomes 0.01, which is inside the deadband
			// and so becomes 0. A yaw output of 180 becomes -0.5.
			yaw = -clampWithDeadband(yaw / 360, -1, 1, 0.02f);
			rot = clampWithDeadband(-y / 1000, -1, 1, 0.05f);

			if (getListener() != null) {
				// Distance goes out as pitch, yaw as yaw and the vertical output as throttle, with
				// roll fixed at 0.
				getListener().onTrackingUpdate(0, distance, yaw, rot, 6);
			}
			
		}
		
		/**
		 * @return the active
		 */
		public boolean isActive() {
			return active;
		}
		
	}
}
