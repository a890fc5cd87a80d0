/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls. The call runs in process: the remote offer
 * names its far end (a RemotePeer) and its video tracks (a=msid lines) and data channel
 * (a=x-standin-channel); setting it adds those tracks; the answer, local and remote candidates are
 * real exchanges over the app's own signalling; once the local description is set and a remote
 * candidate usable under the configuration has arrived, ICE reports CONNECTED, the data channel
 * opens and the far end's frames flow to the track's sinks. getStats reports what really went by.
 * Callbacks come on this connection's own signalling thread, as in WebRTC.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each public call queues its work on the one signalling thread through later, so descriptions,
 * candidate types and the connected flag change on that thread only, while frames go out on the
 * separate media thread. setLocalDescription and addIceCandidate both end in connectIfReady, which
 * connects once.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private volatile RTCConfiguration config;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> daemon(r, "standin-signaling"));
    private final ScheduledExecutorService pump = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-media"));
    private final Map<String, VideoTrack> tracks = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile DataChannel channel;
    private final List<String> remoteTypes = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private RemotePeer peer;
    private String channelLabel;
    private String localType;
    private boolean connected;
    private volatile boolean closed;
    private volatile long bytesReceived;
    private volatile long framesReceived;
    private volatile String lastTrack;
    private final List<Long> frameTimes = Collections.synchronizedList(new ArrayList<>());

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void later(Runnable r) {
        if (!closed) {
            signaling.execute(r);
        }
    }

    public boolean setConfiguration(RTCConfiguration config) {
        if (closed) {
            return false;
        }
        this.config = config;
        return true;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        // The description's type is never read, so setting an answer here also reports
        // HAVE_REMOTE_OFFER, where WebRTC reports the state that matches the type.
        later(() -> {
            RemotePeer found = null;
            String stream = "stream";
            List<String> ids = new ArrayList<>();
            String label = null;
            for (String line : description.description.split("\r\n")) {
                if (line.startsWith(RemotePeer.LINE)) {
                    found = RemotePeer.peers.get(line.substring(RemotePeer.LINE.length()));
                } else if (line.startsWith("a=msid:")) {
                    String[] parts = line.substring(7).split(" ");
                    stream = parts[0];
                    ids.add(parts.length > 1 ? parts[1] : parts[0]);
                } else if (line.startsWith("a=x-standin-channel:")) {
                    label = line.substring(20);
                }
            }
            if (found == null || !description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            peer = found;
            remote = description;
            channelLabel = label;
            observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
            for (String id : ids) {
                if (!tracks.containsKey(id)) {
                    VideoTrack track = new VideoTrack(id);
                    tracks.put(id, track);
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {new MediaStream(stream)});
                }
            }
            sdpObserver.onSetSuccess();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        later(() -> {
            if (remote == null) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            // The answer keeps only the m= and a=mid: lines, with no codecs, ICE credentials or
            // fingerprint as a WebRTC answer carries, and the constraints are ignored.
            StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (String line : remote.description.split("\r\n")) {
                if (line.startsWith("m=") || line.startsWith("a=mid:")) {
                    sdp.append(line).append("\r\n");
                    if (line.startsWith("m=video")) {
                        sdp.append("a=recvonly\r\n");
                    }
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        later(() -> {
            boolean first = local == null;
            local = description;
            // Reports STABLE whatever the type, where WebRTC moves to HAVE_LOCAL_OFFER when a
            // local offer is set.
            observer.onSignalingChange(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (first) {
                gather();
            }
            connectIfReady();
        });
    }

    /** Host candidate, or with RELAY only a relay candidate, and only when a turn: server is given. */
    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // At most one loopback candidate is offered; WebRTC would also gather server-reflexive and
        // relay candidates from the STUN and TURN servers given.
        boolean relayOnly = config.iceTransportsType == IceTransportsType.RELAY;
        boolean turn = false;
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                turn |= url.startsWith("turn:") || url.startsWith("turns:");
            }
        }
        if (!relayOnly) {
            localType = "host";
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
        } else if (turn) {
            localType = "relay";
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:2 1 udp 41885439 127.0.0.1 50002 typ relay raddr 0.0.0.0 rport 0"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * Accepted even before a remote description is set, which WebRTC refuses.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        String sdp = candidate.sdp;
        int at = sdp.indexOf(" typ ");
        if (at < 0) {
            return false;
        }
        String type = sdp.substring(at + 5).split(" ")[0];
        later(() -> {
            remoteTypes.add(type);
            connectIfReady();
        });
        return true;
    }

    private void connectIfReady() {
        // There is no connectivity check: any remote candidate type pairs with the local one,
        // CHECKING and CONNECTED come back to back, and no state after CONNECTED is ever reported.
        if (connected || closed || local == null || remote == null || localType == null || remoteTypes.isEmpty()) {
            return;
        }
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        peer.connections++;
        if (channelLabel != null) {
            channel = new DataChannel(channelLabel, peer);
            peer.channels.add(channel);
            observer.onDataChannel(channel);
        }
        int fps = Math.max(1, peer.fps);
        pump.scheduleAtFixedRate(this::sendFrame, 0, 1000 / fps, TimeUnit.MILLISECONDS);
    }

    private void sendFrame() {
        RemotePeer p = peer;
        String id = p.liveTrack;
        VideoTrack track = id == null ? null : tracks.get(id);
        if (closed || track == null || track.disposed) {
            return;
        }
        byte[] bytes = p.frame(id, framesReceived);
        VideoFrame frame = new VideoFrame(bytes, p.width, p.height, System.nanoTime());
        bytesReceived += bytes.length;
        framesReceived++;
        lastTrack = id;
        long now = System.currentTimeMillis();
        frameTimes.add(now);
        frameTimes.removeIf(t -> t < now - 1000);
        for (VideoSink sink : track.sinks) {
            sink.onFrame(frame);
        }
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        later(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            if (localType != null) {
                stats.put("L1", stats("L1", "local-candidate", "candidateType", localType, "protocol", "udp"));
            }
            for (int i = 0; i < remoteTypes.size(); i++) {
                stats.put("R" + i, stats("R" + i, "remote-candidate", "candidateType", remoteTypes.get(i), "protocol", "udp"));
                stats.put("P" + i, stats("P" + i, "candidate-pair", "state", connected ? "succeeded" : "in-progress",
                        "nominated", connected && i == 0, "localCandidateId", "L1", "remoteCandidateId", "R" + i,
                        "responsesReceived", connected ? 1L : 0L));
            }
            if (framesReceived > 0) {
                stats.put("I1", stats("I1", "inbound-rtp", "kind", "video", "mediaType", "video",
                        "bytesReceived", bytesReceived, "framesDecoded", framesReceived,
                        "frameWidth", (long) peer.width, "frameHeight", (long) peer.height,
                        "framesPerSecond", (double) frameTimes.size(), "trackIdentifier", lastTrack));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    private static RTCStats stats(String id, String type, Object... pairs) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            members.put((String) pairs[i], pairs[i + 1]);
        }
        return new RTCStats(id, type, members);
    }

    public void close() {
        closed = true;
        pump.shutdownNow();
        DataChannel c = channel;
        if (c != null) {
            c.close();
        }
    }

    public void dispose() {
        close();
        signaling.shutdownNow();
    }
}
