/*
 * Runnable whose kind selects one of four jobs, each using the context, id and payload slots
 * differently. Kind 0 reads the binding status and hands it to the main handler as a
 * ConnectionProbe. Kind 1 updates the loading message of a PhoneLightActivity, and kind 2 accepts
 * or rejects a WebRTC data channel for a CallSession. Any other kind forwards an event to a
 * listener.
 */
package app.installer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.remote.RemoteStatusKt;
import app.events.ListenerHolder;
import app.rtc.DataChannelLink;
import app.rtc.DataChannelObserver;
import app.rtc.CallSession;

import com.zalmevik.installer.PhoneLightActivity;

import java.io.Serializable;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import org.webrtc.DataChannel;

public final class SessionEventTask implements Runnable {
    public final Object context;
    public final int id;
    public final int kind;
    public final Object payload;

    /**
     * This constructor always produces kind 0.
     */
    public SessionEventTask(Context context, String str, int i) {
        this.kind = 0;
        this.context = context;
        this.payload = str;
        this.id = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.context;
                Object obj;
                try {
                    // Any Throwable from the status read is wrapped rather than thrown, so the
                    // probe below is always posted.
                    obj = RemoteStatusKt.getBindingStatus(context, false);
                } catch (Throwable th) {
                    obj = ResultKt.createFailure(th);
                }
                RemoteSession.mainHandler.post(new ConnectionProbe(context, (String) this.payload, this.id, obj));
                return;
            case 1:
                PhoneLightActivity phoneLightActivity = (PhoneLightActivity) this.context;
                int i = this.id;
                String str = (String) this.payload;
                // A message is shown only while id matches the activity's current generation and a
                // task is pending, so text from an earlier run is dropped.
                if (phoneLightActivity.generation == i && phoneLightActivity.pendingTask != null) {
                    View view = phoneLightActivity.scrollView;
                    LoadingOverlay loadingOverlay = null;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("scroll");
                        throw null;
                    }
                    ViewParent parent = view.getParent();
                    ViewGroup frameLayout = parent instanceof FrameLayout ? (FrameLayout) parent : null;
                    // The overlay is looked for as child index 1 of the scroll view's FrameLayout
                    // parent; in any other layout the message is ignored.
                    View childAt = frameLayout != null ? frameLayout.getChildAt(1) : null;
                    if (childAt instanceof LoadingOverlay) {
                        loadingOverlay = (LoadingOverlay) childAt;
                    }
                    if (loadingOverlay != null) {
                        loadingOverlay.setMessage(str);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                CallSession remoteViewSession = (CallSession) this.context;
                int i2 = this.id;
                DataChannel dataChannel = (DataChannel) this.payload;
                // A channel for a closed session, or for an older session id, is closed and
                // disposed at once rather than attached.
                if (remoteViewSession.closed.get() || i2 != remoteViewSession.sessionId) {
                    dataChannel.close();
                    dataChannel.dispose();
                    return;
                }
                DataChannelLink dataChannelLink = remoteViewSession.iceRefresher;
                dataChannelLink.getClass();
                // Only a channel with the expected label is accepted, and only while the link has
                // none; a second or foreign channel is closed and disposed.
                if (!Intrinsics.areEqual(dataChannel.label(), "zalmevik-talk-v1") || dataChannelLink.channel != null) {
                    dataChannel.close();
                    dataChannel.dispose();
                    return;
                }
                dataChannelLink.channel = dataChannel;
                dataChannel.registerObserver(new DataChannelObserver(dataChannelLink, dataChannel));
                // A channel that is already open sets the link to idle at once; otherwise the
                // registered observer handles later state changes.
                if (dataChannel.state() == DataChannel.State.OPEN) {
                    dataChannelLink.setState("idle");
                    return;
                }
                return;
            default:
                ((ListenerHolder) this.context).listener.onEvent(this.id, (Serializable) this.payload);
                return;
        }
    }

    /**
     * General constructor: the kind comes last, and the slot types must match what run() casts for
     * that kind.
     */
    public SessionEventTask(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.context = obj;
        this.id = i;
        this.payload = obj2;
    }
}
