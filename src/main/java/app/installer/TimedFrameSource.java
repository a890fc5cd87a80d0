package app.installer;

import android.os.SystemClock;

import com.zalmevik.installer.PhoneLightActivity;

import collections.ByteEncoding;
import functions.Supplier;
import runtime.Clock;
import runtime.Timing;

public final class TimedFrameSource implements Supplier {
    public final Clock clock;
    public final long startTime;
    public final Timing timing;
    public final byte[] frameData;
    public final int baseOffset;
    public final Side layout;

    public TimedFrameSource(Clock clock, long startTime, Timing timing, byte[] frameData, int baseOffset, Side layout) {
        this.clock = clock;
        this.startTime = startTime;
        this.timing = timing;
        this.frameData = frameData;
        this.baseOffset = baseOffset;
        this.layout = layout;
    }

    @Override
    public final Object computeSample() {
        int flags = PhoneLightActivity.defaultFlags;
        Long stored = (Long) this.clock.value;
        long longValue = (stored != null ? stored.longValue() : SystemClock.elapsedRealtime()) - this.startTime;
        long offset = this.timing.value;
        long frameSize = 12160;
        // One frame every 30 ms, looping over the frames held in frameData.
        int length = (int) (((longValue - offset) / 30) % ((long) (this.frameData.length / frameSize))) * 12160 + this.baseOffset;
        return ByteEncoding.copyRange(length, (this.layout.width * this.layout.height) + length, this.frameData);
    }
}
