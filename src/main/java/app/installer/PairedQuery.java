/*
 * Given a Long key, returns a two-slot byte-array holder. The first slot comes from the source
 * function called with the key and the stored timestampMs, the second from the sampler's frame
 * render with the same pair.
 */
package app.installer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PairedQuery implements Function1 {
    public final Function2 source;
    public final long timestampMs;
    public final TextPreview sampler;

    public PairedQuery(Function2 source, long timestampMs, TextPreview sampler) {
        this.source = source;
        this.timestampMs = timestampMs;
        this.sampler = sampler;
    }

    @Override
    public final Object invoke(Object value) {
        Long l = (Long) value;
        // A null argument fails here with NullPointerException before either producer is called.
        l.getClass();
        // Declared as Object[] but created as byte[][], so each result must be a byte array or
        // storing it throws ArrayStoreException.
        Object[] frames = new byte[2][];
        long timestamp = this.timestampMs;
        Long boxedTimestamp = timestamp;
        frames[0] = this.source.invoke(l, boxedTimestamp);
        frames[1] = this.sampler.frame.invoke(l, timestamp);
        return frames;
    }
}
