/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls; see PeerConnection.java for how the call runs.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { }
}
