/*
 * Base for a video decoder that drives a subclass's codec from two threads. Producers put encoded
 * buffers into the shared FrameQueue. The decode thread calls configure once with the stored flags
 * and payload, then passes each buffer to decodeFrame. Separately, the dispatch thread polls
 * hasFrame and getFrame, reports gaps over 500 ms through onLag and forwards the latest frame to
 * the listener. setOption and setListener come before startThreads, and stop ends both threads
 * before release.
 */
package com.cyvefen.video;

import android.content.Context;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.view.Surface;

import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public abstract class VideoDecoder {
    protected Context context;
    private final FileDescriptor fileDescriptor;
    private Object payload;
    private int type;
    private Surface surface;
    private DecodeThread decodeThread = new DecodeThread();
    private DispatchThread dispatchThread = new DispatchThread();
    private FrameQueue frameQueue = new FrameQueue();
    /**
     * flags is passed to configure and is tested by the dispatch loop before frames are delivered.
     */
    private int flags = 0;
    protected FrameListener listener;
    private class DecodeThread extends Thread {
        private volatile boolean running;
        /**
         * running is cleared before the interrupt because take swallows the interrupt and clears
         * its flag; only running reliably ends the loop. join waits at most 200 ms and then
         * returns even if the thread has not finished.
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
            Thread.currentThread().setName("VideoDecodeThread");
            // configure runs on this thread before any frame, so codec setup happens on the same
            // thread that later calls decodeFrame.
            configure(flags, payload);
            running = true;
            while (!Thread.currentThread().isInterrupted() && running) {
                ByteBuffer content =frameQueue.take();
                // A null buffer means take was interrupted, and the loop goes back to check
                // running.
                if(content != null)
                    decodeFrame(content);
            }
            // Buffers still waiting at shutdown are discarded.
            frameQueue.clear();
            AppLogger.logDebug("VideoDecodeThread finished !!!!");
        }
    }

    private class DispatchThread extends Thread {
        private volatile boolean running;
        private long lastFrameTime;
        public void shutdown() {
            // Uses the same stop sequence as the decode thread.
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
            running = true;
            // Starting the clock here means lag is measured from thread start, even before the
            // first frame arrives.
            lastFrameTime = System.currentTimeMillis();
            Image lastFrame = null;
            Thread.currentThread().setName("VideoDispatchThread");
            try {
                // Video priority is best effort; if the platform rejects it, the loop still runs
                // at the default priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
            }catch (IllegalArgumentException e) {
                AppLogger.logError(e.toString());
            } catch (SecurityException e) {
                AppLogger.logError(e.toString());
            }
            // The loop polls without sleeping. Each pass either takes a new frame or checks how
            // long it has been since the last one.
            while (!Thread.currentThread().isInterrupted() && running) {
                long currentTime = System.currentTimeMillis();
                int delta = (int) (currentTime - lastFrameTime);
                if(hasFrame()) {
                   lastFrame = getFrame();
                   lastFrameTime = currentTime;
                }else {
                    // Example: last frame at 1000 ms and now 1600 ms gives delta 600. onLag(600)
                    // fires and the clock resets, so the next report comes only after another 500
                    // ms without frames.
                    if (delta > 500) {
                        AppLogger.logInfo("video lagging:%d", delta);
                        if(listener != null) listener.onLag(delta);
                        lastFrameTime = currentTime;
                    }
                }
                // frames are handed to the listener only when bit 30 of the flags is set
                if(lastFrame != null && BitUtils.containsAll(flags, 0x40000000)) {
                        // The same Image is handed over on every pass until a newer frame replaces
                        // it, so listeners can see repeats.
                        if(listener != null)
                        listener.onFrame(lastFrame);
                }
            }
            AppLogger.logDebug("VideoDispatchThread finished !!!!");
        }
    }

    /**
     * Only the context is set; payload, type and surface stay empty until setOption and setSurface
     * are called.
     */
    public VideoDecoder(Context context) {
        this.context = context;
        fileDescriptor = null;
        this.payload = null;
        this.type=0;
        this.surface = null;
    }

    /**
     * Returns true if any codec of the requested kind lists colorFormat for exactly this MIME
     * type. Every codec of that kind is also logged with its types and, for the matching type, its
     * colour formats in hex.
     */
    public static boolean isColorFormatSupported( boolean isEncoder,String mimeType, int colorFormat) {
        boolean supported = false;
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo [] infos = codecList.getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder() != isEncoder)
                continue;
            StringBuilder sb = new StringBuilder();
            sb.append(info.getName()+ " types=");
            for (String type : info.getSupportedTypes()) {
                sb.append(" "+type);
                if (!mimeType.equals(type))
                    continue;
                MediaCodecInfo.CodecCapabilities cabilities = null;
                try {
                    cabilities = info.getCapabilitiesForType(type);
                } catch (IllegalArgumentException e) {
                    AppLogger.logError(e.toString());
                    // A codec that rejects the type is skipped for that type without ending the
                    // whole scan.
                    continue;
                }
                sb.append(" colorformat= ");
                for (int cf : cabilities.colorFormats)
                {
                    sb.append(String.format("%x",cf) + ",");
                    if (cf == colorFormat)
                        supported = true;
                }
            }
            AppLogger.logError(sb.toString());
        }
        return supported;
    }

    public void startThreads(int flag) {
        // flags is set before the threads start so configure and the first dispatch pass see it. A
        // thread that is already alive is not restarted, but the dispatch loop picks up the new
        // flags on its next pass.
        flags = flag;
        if(!this.decodeThread.isAlive())
            decodeThread.start();
        if(!this.dispatchThread.isAlive())
            dispatchThread.start();
    }

    abstract public void configure(int flags, Object payload);
    public void setSurface(Surface surface) {
        this.surface = surface;
    }
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }
    abstract public boolean startRecording(String path);
    abstract public boolean decodeFrame(ByteBuffer content);
    abstract public void flush();
    public void setOption(int type, Object source) {
        this.type = type;
        // payload reaches the subclass only through configure when the decode thread starts. It
        // must therefore be set before startThreads to take effect there.
        this.payload = source;
        // option type 3 carries a String that is passed on to onEvent
        if(type== 3 && source instanceof String) {
            onEvent((String) source);
        }
    }
    public void onEvent(String event) {}
    abstract public void pause();
    abstract public void stopRecording();
    abstract public boolean hasFrame();
    abstract public Image getFrame();
    public Surface getSurface() {
        return this.surface;
    }

    abstract public void release();

    /**
     * Both threads are asked to stop before release is called on the subclass's codec.
     */
    public void stop() {
        AppLogger.logError("stop !!");
        if(this.decodeThread != null)
            decodeThread.shutdown();
        if(this.dispatchThread != null)
            dispatchThread.shutdown();
        release();
    }
    /**
     * onFrame and onLag are called from the dispatch thread, not from the thread that set the
     * listener.
     */
    public interface FrameListener {
        void onFrame(Image frame);
        void onStatus(int event, int status);
        void onLag(int lag);
    }

    /**
     * Producers feed encoded buffers through this queue, and the decode thread takes from it.
     */
    public FrameQueue getFrameQueue() {
        return this.frameQueue;
    }
}
