/*
 * An immutable value of four strings for a camera switch, with field-wise equality, a matching
 * hash and a readable toString.
 */
package app.rtc;

import app.installer.CoreUtilsKt;

import kotlin.jvm.internal.Intrinsics;

public final class CameraSwitchRequest {
    public final String id;
    public final String request;
    public final String track;
    public final String requestedView;

    public CameraSwitchRequest(String id, String request, String track, String requestedView) {
        this.id = id;
        this.request = request;
        this.track = track;
        this.requestedView = requestedView;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CameraSwitchRequest)) {
            return false;
        }
        CameraSwitchRequest cameraSwitchRequest = (CameraSwitchRequest) obj;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!Intrinsics.areEqual(id, cameraSwitchRequest.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(request, cameraSwitchRequest.request)) {
            return false;
        }
        if (!Intrinsics.areEqual(track, cameraSwitchRequest.track)) {
            return false;
        }
        return Intrinsics.areEqual(requestedView, cameraSwitchRequest.requestedView);
    }

    @Override
    public final int hashCode() {
        // The hash starts from id's hash times 31, folds request and then track in through
        // hashCombineString with 31, and adds requestedView's hash. id and requestedView are
        // dereferenced directly, so a null in either throws here.
        return requestedView.hashCode() + CoreUtilsKt.hashCombineString(track, CoreUtilsKt.hashCombineString(request, id.hashCode() * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "CameraSwitch(id=" + id + ", request=" + request + ", track=" + track + ", requestedView=" + requestedView + ')';
    }
}
