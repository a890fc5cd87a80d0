/*
 * Supplies the current frame as a byte slice of a looping sequence of fixed-size frames packed
 * into one array. Elapsed time since startTime, less a shared timing offset, picks the frame.
 */
package app.installer;

import android.os.SystemClock;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class TimedFrameSource implements Function0 {
    public final Ref.ObjectRef clock;
    public final long startTime;
    public final Ref.LongRef timing;
    public final byte[] frameData;
    public final int baseOffset;
    public final Side layout;

    public TimedFrameSource(Ref.ObjectRef clock, long startTime, Ref.LongRef timing, byte[] frameData, int baseOffset, Side layout) {
        this.clock = clock;
        this.startTime = startTime;
        this.timing = timing;
        this.frameData = frameData;
        this.baseOffset = baseOffset;
        this.layout = layout;
    }

    @Override
    public final Object invoke() {
        Long stored = (Long) this.clock.element;
        // A value stored in the clock reference replaces the real elapsed time, which lets a
        // caller freeze or set the clock.
        long longValue = (stored != null ? stored.longValue() : SystemClock.elapsedRealtime()) - this.startTime;
        long offset = this.timing.element;
        long frameSize = 12160;
        // One frame every 30 ms, looping over the frames held in frameData.
        int length = (int) (((longValue - offset) / 30) % ((long) (this.frameData.length / frameSize))) * 12160 + this.baseOffset;
        // The slice is width × height bytes taken from the chosen frame's start.
        return ArraysKt.copyOfRange(this.frameData, length, (this.layout.width * this.layout.height) + length);
    }
}
