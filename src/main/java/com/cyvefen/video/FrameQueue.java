/*
 * Bounded hand-off of encoded frame buffers: put blocks while 128 buffers are waiting, and take
 * blocks until one arrives.
 */
package com.cyvefen.video;

import com.cyvefen.utils.AppLogger;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameQueue {
    private LinkedBlockingQueue<ByteBuffer> queue;
    public FrameQueue(){
        queue = new LinkedBlockingQueue<ByteBuffer>(128);
    }
    public ByteBuffer take() {
        try {
            // On interruption take returns null, and the caught exception clears the thread's
            // interrupt flag.
            return queue.take();
        } catch (InterruptedException e) {}
        return null;
    }
    public void put(ByteBuffer content) {
        try {
            queue.put(content);
        } catch (InterruptedException e) {
            AppLogger.logError(e.toString());
        }
    }
    public void clear() {queue.clear();}
}
