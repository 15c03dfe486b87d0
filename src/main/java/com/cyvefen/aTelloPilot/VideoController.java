/*
 * Contract for a video source: connecting, starting and stopping the stream and player, recording
 * to a path, exposing frames through a FrameQueue and setting surface ordering. A VideoListener
 * receives each frame, size changes and status codes.
 */
package com.cyvefen.aTelloPilot;

import android.media.Image;
import android.os.Handler;

import com.cyvefen.video.FrameQueue;

public interface VideoController {
    interface VideoListener {
        void onFrame(Image frame);
        void onSize(int width, int height);
        void onStatus(int status);
    }

    void connect();
    void sendCommand(int command, Object option, int aspect);
    void setStreaming(boolean enabled);
    void startStreaming(boolean sideBySide, int flags);

    boolean startRecording(String path, Handler handler, int messageWhat);

    void disconnect();
    void stopPlayer();
    void stopVideo();
    void stopRecording();

    FrameQueue getVideoQueue();

    void setOnVideoListener(VideoListener listener);

    void setZOrderMediaOverlay(boolean enabled);
    void setZOrderOnTop(boolean enabled);
}
