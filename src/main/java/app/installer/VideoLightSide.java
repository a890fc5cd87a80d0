/*
 * Holds the mutable settings of one video side: its source, full duration, trimmed range, fit,
 * zoom, position, stretch, brightness and label. Equality and hashing cover all twelve fields, so
 * changing any field while an instance sits in a hash-based set or map makes it unfindable there.
 */
package app.installer;

import android.net.Uri;

public final class VideoLightSide {

    public Uri uri;
    public long duration;
    public long start;
    public long end;
    public FitMode fit;
    public int zoom;
    public int x;
    public int y;
    public int stretchX;
    public int stretchY;
    public int brightness;
    public String label;

    /**
     * uri may be null, which equals and hashCode both handle; fit and label go through u0.f_2.e
     * before being stored.
     */
    public VideoLightSide(Uri uri, long duration, long start, long end, FitMode fit, int zoom, int x, int y, int stretchX, int stretchY, int brightness, String label) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fit, "fit");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(label, "label");
        this.uri = uri;
        this.duration = duration;
        this.start = start;
        this.end = end;
        this.fit = fit;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.stretchX = stretchX;
        this.stretchY = stretchY;
        this.brightness = brightness;
        this.label = label;
    }

    // Length of the trimmed range.
    public final long clipLength() {
        // Nothing keeps end at or above start: start 2000 and end 7000 give 5000, while swapped
        // values give a negative length.
        return this.end - this.start;
    }

    // The same length under the name the timeline and the save task use.
    public final long span() {
        return clipLength();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VideoLightSide)) {
            return false;
        }
        VideoLightSide videoLightSide = (VideoLightSide) obj;
        // Numeric fields and fit are compared with ==, while uri and label go through u0.f_2.a.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.uri, videoLightSide.uri) && this.duration == videoLightSide.duration && this.start == videoLightSide.start && this.end == videoLightSide.end && this.fit == videoLightSide.fit && this.zoom == videoLightSide.zoom && this.x == videoLightSide.x && this.y == videoLightSide.y && this.stretchX == videoLightSide.stretchX && this.stretchY == videoLightSide.stretchY && this.brightness == videoLightSide.brightness && kotlin.jvm.internal.Intrinsics.areEqual(this.label, videoLightSide.label);
    }

    @Override
    public final int hashCode() {
        Uri uri = this.uri;
        // Fields are folded in declaration order with multiplier 31, with a null uri counting as
        // 0, and label is added last without a further multiply.
        int result = (uri == null ? 0 : uri.hashCode()) * 31;
        result = (Long.hashCode(this.duration) + result) * 31;
        result = (Long.hashCode(this.start) + result) * 31;
        result = (Long.hashCode(this.end) + result) * 31;
        result = (this.fit.hashCode() + result) * 31;
        result = CoreUtilsKt.hashCombineInt(this.zoom, result, 31);
        result = CoreUtilsKt.hashCombineInt(this.x, result, 31);
        result = CoreUtilsKt.hashCombineInt(this.y, result, 31);
        result = CoreUtilsKt.hashCombineInt(this.stretchX, result, 31);
        result = CoreUtilsKt.hashCombineInt(this.stretchY, result, 31);
        result = CoreUtilsKt.hashCombineInt(this.brightness, result, 31);
        return this.label.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "VideoLightSide(uri=" + this.uri + ", duration=" + this.duration + ", start=" + this.start + ", end=" + this.end + ", fit=" + this.fit + ", zoom=" + this.zoom + ", x=" + this.x + ", y=" + this.y + ", stretchX=" + this.stretchX + ", stretchY=" + this.stretchY + ", brightness=" + this.brightness + ", label=" + this.label + ")";
    }
}
