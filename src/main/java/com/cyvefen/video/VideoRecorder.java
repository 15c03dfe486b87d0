/*
 * Decodes an H.264 stream of NAL units with a MediaCodec and can record the same units, plus
 * optional AAC microphone audio, into an MP4 through MediaMuxer. decodeFrame caches SPS, PPS and
 * IDR units and starts the decoder lazily once config data exists. It then passes units to the
 * decoder and, while recording, to the muxer. hasFrame polls decoder output and tracks size
 * changes. In ImageReader mode it keeps decoded Images in a small ring that getFrame reads.
 * configure must run first; codecLock covers decoder start and size, and muxerLock covers
 * recording state shared with the audio thread.
 */
package com.cyvefen.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;

import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;
import com.cyvefen.utils.NalUnitParser;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRecorder extends VideoDecoder {
	/**
	 * Size the current ImageReader was built with; createImageReader skips rebuilding when asked
	 * for the same size.
	 */
	private int readerWidth  = 0;
	private int readerHeight = 0;
	/**
	 * Decode size, 1280x720 from configure until hasFrame reads the decoder's output format;
	 * startRecording also uses it for the video track.
	 */
	private int width;
	private int height;
	private MediaCodec    decoder;
	private boolean       codecStarted  = false;
	/**
	 * True until the first output format change, so the listener always hears the first size even
	 * when it equals the default.
	 */
	private boolean       firstFormat   = true;
	private ByteBuffer    spsBuffer     = null;
	private ByteBuffer    ppsBuffer     = null;
	/**
	 * Holds the latest IDR unit seen by decodeFrame; it is replayed after the cached SPS and PPS
	 * when the decoder starts.
	 */
	private ByteBuffer    seiBuffer     = null;
	private FrameTimer    frameTimer    = new FrameTimer();
	private ImageReader   imageReader;
	private Object        codecLock     = new Object();
	private Object        muxerLock     = new Object();
	private boolean       recording     = false;
	private MediaMuxer    muxer         = null;
	/**
	 * Cleared by startRecording; until it is set, neither video nor audio samples reach the muxer.
	 */
	private boolean       syncFrameSeen = false;
	/**
	 * Decoder input format, either taken from configure's extras or built once from SPS and PPS in
	 * configureDecoder and reused after that.
	 */
	private MediaFormat   videoFormat   = null;
	/**
	 * Counts decoder configure and start failures; decodeFrame stops feeding units once it exceeds
	 * five.
	 */
	private int           errorCount    = 0;
	private int           mode          = 0;
	private AudioThread   audioThread   = null;
	private int           videoTrackIndex = -1;
	/**
	 * Ring of decoded Images: writeIndex is the next slot to fill, latestIndex the newest filled
	 * slot, and nextIndex the slot emptied ahead of the writer.
	 */
	private Image[]       imageRing       = new Image[5];
	private int           writeIndex      = 0;
	private int           latestIndex     = 0;
	private int           nextIndex       = 0;

	public VideoRecorder(Context context) {
		super(context);
		frameTimer.setFrameRate(30);
	}

	/**
	 * Keeps the existing reader for an unchanged size; otherwise closes it along with the ring's
	 * Images and hands the new reader's surface to setSurface, which configureDecoder later gives
	 * the decoder as its output.
	 */
	private void createImageReader(int width, int height, int format, int maxImages) {
		if (width==readerWidth && height==readerHeight) return;
		closeImageReader();
		imageReader = ImageReader.newInstance(width, height, format, maxImages);
		setSurface(imageReader.getSurface());
		readerWidth = width;
		readerHeight = height;
		AppLogger.logInfo("Created ImageReader size (%d x %d), format %d", width, height, format);
	}

	/**
	 * The sps and pps arguments matter only when no videoFormat exists yet, so a format from
	 * configure's extras is used as it is. Failures are logged and counted rather than thrown, so
	 * decodeFrame still calls start and counts that failure as well.
	 */
	private void configureDecoder(int width, int height, ByteBuffer sps, ByteBuffer pps) {
		String errorMsg = null;
		if (videoFormat == null) {
			videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			videoFormat.setByteBuffer("csd-0", sps);
			videoFormat.setByteBuffer("csd-1", pps);
		}
		AppLogger.logInfo("start");
		// mode flag for decoding into the ImageReader
		if (BitUtils.containsAll(mode, 0x40000000)) {
			videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		}
		if (getSurface() == null) {
			AppLogger.logError("surface is null");
		}
		try {
			decoder.configure(videoFormat, getSurface(), null, 0);
		}
		catch (IllegalStateException et) {
			errorMsg = et.toString();
		}
		catch (IllegalArgumentException e) {
			errorMsg = e.toString();
		}
		if (errorMsg != null) {
			AppLogger.logError(errorMsg);
			errorCount++;
		}
		AppLogger.logInfo("end");
	}

	/**
	 * Writes the bytes from position to limit as one sample, passing the position as the offset so
	 * callers need not slice. Does nothing without a muxer, and write errors are only logged.
	 */
	private void writeMuxerSample(int trackIndex, ByteBuffer buf, long presentationTimeUs, int flags) {
		MediaCodec.BufferInfo info;
		if (muxer == null) return;
		int size = buf.limit() - buf.position();
		info = new MediaCodec.BufferInfo();
		info.set(buf.position(), size, presentationTimeUs, flags);
		try {
			muxer.writeSampleData(trackIndex, buf, info);
		}
		catch (Exception e) {
			AppLogger.logError(e.toString());
		}
	}

	/**
	 * Closes the Image in the slot after the write slot before storing, so one slot always stays
	 * empty and at most four Images are held. Example: with writeIndex 4, slot 0 is closed, the
	 * image goes to slot 4, latestIndex becomes 4 and writeIndex wraps to 0.
	 */
	private void queueImage(Image image) {
		synchronized (imageRing) {
			nextIndex = (writeIndex+1) % imageRing.length;
			if (imageRing[nextIndex] != null) {
				imageRing[nextIndex].close();
				imageRing[nextIndex]=null;
			}
			imageRing[writeIndex]=image;
			latestIndex=writeIndex;
			writeIndex = (writeIndex+1) % imageRing.length;
		}
	}

	/**
	 * Tries up to five times to get an input buffer. Each try waits up to 10 ms and then sleeps 10
	 * ms, even after it succeeds. If no buffer is obtained, the data is dropped.
	 */
	private void feedInputBuffer(MediaCodec mediaCodec, ByteBuffer buffer, long pts, int flags) {
		int index = -1;
		for (int i=0; index<0 && i<5; i++) {
			try {
				index = mediaCodec.dequeueInputBuffer(1000 * 10);
			} catch (IllegalStateException e) {
				AppLogger.logError(e.toString());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (index >= 0) {
			ByteBuffer inBuffer = null;
			try {
				// Before Lollipop the buffer comes from the shared array and has to be cleared by
				// hand.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					inBuffer = mediaCodec.getInputBuffers()[index];
					inBuffer.clear();
				}
				else {
					inBuffer = mediaCodec.getInputBuffer(index);
				}
			}
			catch (IllegalStateException e) {
				AppLogger.logError(e.toString());
			}
			if (inBuffer != null) {
				// A unit larger than the codec buffer makes put throw; the outer catch only logs
				// it at debug level, so that unit is lost.
				try {
					int pos = buffer.position();
					int size = buffer.limit() - pos;
					inBuffer.put(buffer);
					// Restores the source position so the caller can pass the same buffer on, as
					// sendFrame does to the muxer.
					buffer.position(pos);
					try {
						mediaCodec.queueInputBuffer(index, 0, size, pts, flags);
					} catch (IllegalStateException et) {
						AppLogger.logError(et.toString());
					}
				}
				catch (Exception e) {
					AppLogger.logDebug(e.toString());
				}
			}
		}
	}

	/**
	 * Stamps the unit with the current monotonic time in microseconds and uses that one value for
	 * both the decoder input and the muxer sample. Always returns true, even when the unit was
	 * dropped.
	 */
	private boolean sendFrame(MediaCodec mediaCodec, ByteBuffer buffer, int flags) {
		long ms = System.nanoTime() / 1000;
		feedInputBuffer(mediaCodec, buffer, ms, flags);
		boolean write;
		synchronized(muxerLock) {
			if (recording) {
				// muxing starts with the first codec config buffer
				if (!syncFrameSeen && flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
					syncFrameSeen = true;
				}
				write = syncFrameSeen;
			}
			else {
				write = false;
			}
		}
		if (write) {
			writeMuxerSample(videoTrackIndex, buffer, ms, flags);
		}
		return true;
	}

	/**
	 * Closes every held Image and restarts the ring at slot 0, so getFrame returns null until
	 * another image is queued.
	 */
	private void clearImages() {
		synchronized (imageRing) {
			for (int i=0; i<imageRing.length; i++) {
				if (imageRing[i] != null) {
					imageRing[i].close();
					imageRing[i] = null;
				}
			}
			writeIndex = 0;
			latestIndex = writeIndex;
			nextIndex   = writeIndex;
		}
	}

	/**
	 * Closes any pending Image before closing the reader itself; the finally block closes and
	 * drops the reader even if acquiring fails. The ring is cleared whether or not a reader
	 * existed.
	 */
	private void closeImageReader() {
		if (imageReader!=null) {
			AppLogger.logInfo("closeImageReader !!");
			try {
				Image image = imageReader.acquireLatestImage();
				if (image != null) {
					image.close();
				}
			}
			catch (Exception e) {
				AppLogger.logError(e.toString());
			}
			finally {
				imageReader.close();
				imageReader = null;
			}
		}
		clearImages();
	}

	/**
	 * Captures 44.1 kHz 16-bit PCM on its own thread and feeds it to an AAC encoder while encoding
	 * is true. Encoded output is drained from the AudioRecord periodic-notification callback.
	 * startEncoder, stopEncoder and that callback take encoderLock, and run waits on it while
	 * encoding is false.
	 */
	private class AudioThread extends Thread {
		private volatile boolean running  = false;
		private boolean          encoding = false;
		private AudioRecord      audioRecord = null;
		private ByteBuffer       pcmBuffer   = null;
		private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		private MediaCodec       aacEncoder  = null;
		private Object           encoderLock = new Object();
		private int              audioTrackIndex = -1;
		public AudioThread() {
		}

		/**
		 * Opens the microphone and starts capture; if starting fails, audioRecord becomes null and
		 * run never reads.
		 */
		private void startRecording() {
			int sampleQuantRate = 44100;
			int minBufSize = AudioRecord.getMinBufferSize(sampleQuantRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
			int samplePerFrame = minBufSize/2;
			// round the sample count up to a multiple of the notification period
			if ((samplePerFrame % 640) != 0) {
				// Example: a minimum buffer of 3584 bytes gives 1792 samples; 1792 % 640 is 512,
				// so 128 are added, giving 1920 samples and a 3840-byte buffer.
				samplePerFrame += (640-(samplePerFrame % 640));
				minBufSize = samplePerFrame * 2;
			}

			AppLogger.logDebug("audio buffer : %d", minBufSize);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleQuantRate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, minBufSize);
			pcmBuffer = ByteBuffer.allocateDirect(minBufSize);
			audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
				@Override
				public void onMarkerReached(AudioRecord audioRecord) {

				}

				@Override
				public void onPeriodicNotification(AudioRecord audioRecord) {
					synchronized (encoderLock) {
						// Drains at most one encoder output buffer per notification.
						if (encoding) drainEncoder();
					}
				}
			});
			audioRecord.setPositionNotificationPeriod(640);
			try {
				audioRecord.startRecording();
			} catch (Exception e) {
				AppLogger.logError(e.toString());
				audioRecord = null;
			}
		}

		/**
		 * Waits up to 10 ms for one output buffer. A format change adds the audio track and starts
		 * the muxer under muxerLock, since startRecording leaves it unstarted in audio mode.
		 */
		private void drainEncoder() {
			int outIndex;
			boolean isKey;
			ByteBuffer outBuffer=null;
			if (aacEncoder==null) return;
			try {
				outIndex = aacEncoder.dequeueOutputBuffer(bufferInfo, 1000 * 10);
			} catch (Exception e) {
				AppLogger.logError(e.toString());
				return;
			}
			if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat mediaFormat = aacEncoder.getOutputFormat();
				synchronized (muxerLock) {
					try {
						audioTrackIndex = muxer.addTrack(mediaFormat);
						AppLogger.logDebug("audio codec format changed !! : %d", audioTrackIndex);
					} catch (IllegalArgumentException e) {
						AppLogger.logError(e.toString());
						return;
					}
					try {
						muxer.start();
					}
					catch (IllegalStateException e) {
						AppLogger.logError(e.toString());
						return;
					}
				}
			}
			else if (outIndex >= 0) {
				try {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						outBuffer = aacEncoder.getOutputBuffers()[outIndex];
						outBuffer.clear();
					}
					else {
						outBuffer = aacEncoder.getOutputBuffer(outIndex);
					}
				}
				catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
				}
				isKey = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
				if (isKey) {
					// Codec-config output is not written as a sample; the muxer gets that data
					// from the format given to addTrack.
					bufferInfo.size = 0;
				}
				if (bufferInfo.size > 0) {
					// Audio is held back until video muxing has begun, and is stamped with the
					// drain time rather than bufferInfo's timestamp.
					if (outBuffer != null && syncFrameSeen) {
						writeMuxerSample(audioTrackIndex, outBuffer, System.nanoTime() / 1000, 0);
					}
				}
				try {
					aacEncoder.releaseOutputBuffer(outIndex, false);
				}
				catch (Exception e) {
					AppLogger.logError(e.toString());
				}
			}
		}

		public int getTrackIndex() {
			return audioTrackIndex;
		}

		/**
		 * Builds a fresh mono AAC-LC encoder at 44.1 kHz and 128 kbit/s. Only after configure and
		 * start succeed is encoding set and the waiting run loop woken. On failure encoding stays
		 * false and capture stays paused.
		 */
		public void startEncoder() {
			synchronized (encoderLock) {
				try {
					aacEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				} catch (IOException e) {
					e.printStackTrace();
				}
				MediaFormat audioFormat = new MediaFormat();
				audioFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
				audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
				audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
				audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
				try {
					aacEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				}
				catch (IllegalStateException ex) {
					AppLogger.logError(ex.toString());
					return;
				}
				catch (IllegalArgumentException e) {
					AppLogger.logError(e.toString());
					return;
				}
				try {
					aacEncoder.start();
				}
				catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
					return;
				}
				encoding = true;
				encoderLock.notify();
			}
		}

		public void stopEncoder() {
			synchronized (encoderLock) {
				// Cleared first, under the same lock the notification callback takes, so no drain
				// runs while the encoder is stopped and released.
				encoding = false;
				if (aacEncoder != null) {
					try {
						aacEncoder.stop();
					}
					catch (IllegalStateException e) {
						AppLogger.logError(e.toString());
					}
					// the next recording makes its own encoder in startEncoder
					aacEncoder.release();
					aacEncoder = null;
				}
			}
		}

		/**
		 * The interrupt breaks run out of its wait; join waits at most 200 ms, so the thread may
		 * still be cleaning up when this returns.
		 */
		public void shutdown() {
			running = false;
			this.interrupt();
			try {
				this.join(200);
			} catch (InterruptedException e) {
				AppLogger.logError(e.toString());
			}
		}
		@Override
		public void run() {
			Thread.currentThread().setName("AudioRecThread");
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			startRecording();
			running = true;
			while (!Thread.currentThread().isInterrupted() && running) {
				synchronized (encoderLock) {
					while (!encoding) {
						AppLogger.logInfo("rec. pause");
						try {
							encoderLock.wait();
						} catch (InterruptedException e) {
							// The exception clears the interrupt flag, but shutdown has already
							// set running to false, so the outer loop ends.
							break;
						}
						AppLogger.logInfo("rec. resume");
					}
				}
				if (encoding && audioRecord != null) {
					pcmBuffer.clear();
					int read = audioRecord.read(pcmBuffer, pcmBuffer.capacity());
					// encoding is checked again because stopEncoder may have run during the
					// blocking read.
					if (encoding && read > 0) {
						if (aacEncoder != null) feedInputBuffer(aacEncoder, pcmBuffer, System.nanoTime()/1000, 0);
					}
				}
			}
			// After the loop, capture and any encoder still open are released.
			if (audioRecord != null) {
				audioRecord.setRecordPositionUpdateListener(null);
				try {
					audioRecord.stop();
					audioRecord.release();
				} catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
				}
			}
			if (aacEncoder != null) {
				try {
					aacEncoder.stop();
					aacEncoder.release();
				}
				catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
				}
			}
			AppLogger.logDebug("AudioRecThread finished !!!!");
		}
	}


	@Override
	public void release() {
		AppLogger.logError("stop !!");
		synchronized(codecLock) {
			if (codecStarted) {
				try {
					decoder.stop();
					decoder.release();
				} catch (Exception e) {
					AppLogger.logError(e.toString());
				}
				codecStarted = false;
			}
		}
		closeImageReader();
		if (audioThread != null) audioThread.shutdown();
	}

	@Override
	public void configure(int mode, Object extras) {
		width  = 1280;
		height = 720;
		this.mode = mode;
		if (BitUtils.containsAll(this.mode, 0x40000000)) {
			try {
				createImageReader(width, height, ImageFormat.YUV_420_888, 6);
			}
			catch(Exception e) {
				AppLogger.logError(e.toString());
			}
		}
		try {
			decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		} catch (IOException e) {
			AppLogger.logError(e.toString());
		}
		if (extras != null && (extras instanceof MediaFormat)) {
			videoFormat = (MediaFormat) extras;
		}
		audioThread = new AudioThread();
		audioThread.start();
	}

	@Override
	public boolean startRecording(String path) {
		if (spsBuffer==null || ppsBuffer==null) {
			return false;
		}
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setByteBuffer("csd-0", spsBuffer.duplicate());
		format.setByteBuffer("csd-1", ppsBuffer.duplicate());
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
		try {
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			AppLogger.logError(e.toString());
			return false;
		}
		try {
			videoTrackIndex = muxer.addTrack(format);
		} catch (IllegalArgumentException e) {
			AppLogger.logError(e.toString());
			return false;
		}
		synchronized (muxerLock) {
			// Reset under muxerLock, so samples are held back until another config unit passes
			// through sendFrame after this point.
			syncFrameSeen=false;
			recording = true;
			// audio mode: the muxer is started once the audio track has been added
			if (BitUtils.containsAll(mode, 0x20000000)) {
				if (audioThread != null) audioThread.startEncoder();
			}
			else {
				try {
					muxer.start();
				}
				catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
				}
			}
		}
		return true;
	}

	@Override
	public void flush() {

	}

	@Override
	public void pause() {

	}

	/**
	 * Ends recording: writes end-of-stream samples, stops the muxer and
	 * releases it.
	 */
	@Override
	public void stopRecording() {
		synchronized(muxerLock) {
			recording = false;
			// One zeroed 10-byte buffer serves as the end-of-stream sample for each track; clear
			// restores its position and limit before reuse.
			ByteBuffer buffer = ByteBuffer.allocate(10);
			if (videoTrackIndex >= 0) {
				writeMuxerSample(videoTrackIndex, buffer, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				buffer.clear();
			}
			if (audioThread != null && BitUtils.containsAll(mode, 0x20000000)) {
				// The encoder is stopped before its end-of-stream sample is written.
				audioThread.stopEncoder();
				writeMuxerSample(audioThread.getTrackIndex(), buffer, System.nanoTime()/1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				buffer.clear();
			}
			if (muxer != null) {
				try {
					muxer.stop();
				} catch (IllegalStateException e) {
					AppLogger.logError(e.toString());
				}
				muxer.release();
				muxer = null;
			}
		}
	}

	@Override
	public boolean hasFrame() {
		int outIndex;
		MediaFormat outFormat;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int newWidth;
		int newHeight;
		int colorFormat;

		if (!codecStarted) {
			return false;
		}
		if (BitUtils.containsAll(mode, 0x40000000) && imageReader == null) {
			return false;
		}
		try {
			outIndex = decoder.dequeueOutputBuffer(info, 1000 * 10);
		}
		catch (Exception e) {
			AppLogger.logError(e.toString());
			return false;
		}
		if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			outFormat = decoder.getOutputFormat();
			newWidth = outFormat.getInteger(MediaFormat.KEY_WIDTH);
			newHeight = outFormat.getInteger(MediaFormat.KEY_HEIGHT);
			colorFormat = outFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
			// The listener hears the first format and later size changes; width and height are
			// written under codecLock because decodeFrame reads them there when configuring.
			if (firstFormat || newWidth!=width || newHeight!=height) {
				AppLogger.logInfo("format changed : %d x %d => %d x %d, color:%x", width, height, newWidth, newHeight, colorFormat);
				if (firstFormat) {
					firstFormat = false;
				}
				if (listener != null) {
					listener.onStatus(newWidth, newHeight);
				}
				synchronized (codecLock) {
					width = newWidth;
					height = newHeight;
				}
			}
			return false;
		}
		if (outIndex < 0) {
			return false;
		}
		boolean success = (info.size != 0);
		try {
			if (success) {
				// Passing true renders the buffer to the output surface, which is the
				// ImageReader's in that mode; empty buffers are released without rendering.
				decoder.releaseOutputBuffer(outIndex, true);
			}
			else {
				decoder.releaseOutputBuffer(outIndex, false);
			}
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		if (BitUtils.containsAll(mode, 0x40000000)) {
			try {
				// acquireLatestImage drops older pending Images and returns the newest, or null if
				// none has arrived yet.
				Image image = imageReader.acquireLatestImage();
				if (image != null) {
					queueImage(image);
					return true;
				}
			}
			catch (Exception e) {
				AppLogger.logError(e.toString());
				return false;
			}
			return false;
		}
		return success;
	}

	@Override
	public Image getFrame() {
		synchronized (imageRing) {
			return imageRing[latestIndex];
		}
	}

	@Override
	public boolean decodeFrame(ByteBuffer buffer) {
		int size;
		byte code;
		int pos;
		int flags;

		size = buffer.limit() - buffer.position();
		code = buffer.get(buffer.position() + 4);
		pos = buffer.position();
		// a whole slice: no flag unless it is codec config or a key frame
		flags = 0;
		try {
			if (NalUnitParser.isSps(code)) {
				// The copy keeps the cached unit valid after the caller reuses its buffer; the
				// position is restored so the unit can still be sent below.
				spsBuffer = ByteBuffer.allocate(size);
				spsBuffer.order(buffer.order());
				spsBuffer.put(buffer);
				spsBuffer.flip();
				buffer.position(pos);
				flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
			} else if (NalUnitParser.isPps(code)) {
				ppsBuffer = ByteBuffer.allocate(size);
				ppsBuffer.order(buffer.order());
				ppsBuffer.put(buffer);
				ppsBuffer.flip();
				buffer.position(pos);
				flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
			} else if (NalUnitParser.isIdr(code)) {
				seiBuffer = ByteBuffer.allocate(size);
				seiBuffer.order(buffer.order());
				seiBuffer.put(buffer);
				seiBuffer.flip();
				buffer.position(pos);
				flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
			}
		} catch (Exception e) {
			AppLogger.logError(e.toString());
		}
		// After more than five failures, units are accepted and discarded, and the method returns
		// true.
		if (errorCount > 5) {
			AppLogger.logError("MAX ERROR !!!");
			return true;
		}
		synchronized (codecLock) {
			if (!codecStarted) {
				// Without a format or both cached units there is nothing to configure with; the
				// unit is dropped but reported as handled.
				if (videoFormat==null && (spsBuffer == null || ppsBuffer == null)) {
					return true;
				}
				ByteBuffer sps = null;
				ByteBuffer pps = null;
				// Duplicates give independent positions, so feeding them leaves the cached buffers
				// intact for startRecording.
				if (spsBuffer != null && ppsBuffer != null) {
					sps = spsBuffer.duplicate();
					pps = ppsBuffer.duplicate();
				}
				configureDecoder(width, height, sps, pps);
				try {
					decoder.start();
					AppLogger.logInfo("codec started !!");
					codecStarted = true;
					// The cached SPS, PPS and IDR are sent first, so the decoder has config data
					// and a decodable frame before the current unit.
					if (sps != null) sendFrame(decoder, sps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
					if (pps != null) sendFrame(decoder, pps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
					if (seiBuffer != null) sendFrame(decoder, seiBuffer.duplicate(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
				} catch (Exception e) {
					errorCount++;
					AppLogger.logError(e.toString());
				}
			}
			if (codecStarted) {
				// True once fed, since sendFrame always returns true; false only when starting the
				// decoder failed.
				return sendFrame(decoder, buffer, flags);
			}
			return false;
		}
	}
}
