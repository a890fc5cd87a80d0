/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls; see PeerConnection.java for how the call runs.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;
    RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}
