/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls; see PeerConnection.java for how the call runs.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Draws nothing: counts the frames handed to it and reports the first one and each size. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile RendererCommon.RendererEvents events;
    private volatile boolean first;
    private int width;
    private int height;
    public volatile int framesRendered;
    public volatile VideoFrame lastFrame;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
        this.events = events;
        first = true;
        width = 0;
        height = 0;
    }

    public void release() { events = null; }

    public void clearImage() { lastFrame = null; }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents e = events;
        if (e == null) {
            return;
        }
        framesRendered++;
        lastFrame = frame;
        if (first) {
            first = false;
            e.onFirstFrameRendered();
        }
        if (frame.getRotatedWidth() != width || frame.getRotatedHeight() != height) {
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
            e.onFrameResolutionChanged(width, height, 0);
        }
    }
}
