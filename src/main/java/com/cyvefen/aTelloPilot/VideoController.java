package com.cyvefen.aTelloPilot;

import android.media.Image;
import android.os.Handler;

import com.cyvefen.video.FrameQueue;

/**
 * Events arrive through the VideoListener set with setOnVideoListener. Frames can also be taken
 * from getVideoQueue.
 */
public interface VideoController {
    interface VideoListener {
        void onFrame(Image frame);
        void onSize(int width, int height);
        void onStatus(int status);
    }

    void connect();
    void sendCommand(int command, Object params, int length);
    void setStreaming(boolean enabled);
    void setStreamingWithDelay(boolean enabled, int delay);

    boolean connectTo(String ip, Handler handler, int port);

    void disconnect();
    void startVideo();
    void stopVideo();
    void release();

    FrameQueue getVideoQueue();

    void setOnVideoListener(VideoListener listener);

    void setZOrderMediaOverlay(boolean enabled);
    void setZOrderOnTop(boolean enabled);
}
