package app.installer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import adbwifi.AdbHelper;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;

public final class BitmapPatternRenderer implements Function2 {
    public final TextPreview baseLayer;
    public final TextPreview overlayLayer;
    public final List rows;
    public final ArrayList rowSpecs;
    public final Segment spec;

    public BitmapPatternRenderer(
            TextPreview baseLayer,
            TextPreview overlayLayer,
            List rows,
            ArrayList rowSpecs,
            Segment spec
    ) {
        this.baseLayer = baseLayer;
        this.overlayLayer = overlayLayer;
        this.rows = rows;
        this.rowSpecs = rowSpecs;
        this.spec = spec;
    }

    @Override
    public final Object invoke(Object elapsed, Object duration) {
        Long elapsedMs = (Long) elapsed;
        long time = elapsedMs;
        Long durationMs = (Long) duration;
        // The base layer's array is written in place and returned. Whatever buffer the base layer
        // handed back is the one modified.
        byte[] baseFrame = (byte[]) baseLayer.frame.invoke(elapsedMs, durationMs);
        TextPreview overlayLayer = this.overlayLayer;
        if (overlayLayer != null) {
            byte[] overlayFrame = (byte[]) overlayLayer.frame.invoke(elapsedMs, durationMs);
            if (overlayFrame != null) {
                // For each of the eight lines, ArraysKt.copyInto receives the span from spec.start to
                // spec.start + spec.width, shifted by i*246, together with the overlay and base
                // frames.
                for (int i = 0; i < 8; ++i) {
                    Segment segment = this.spec;
                    int n = i * 246 + segment.start;
                    ArraysKt.copyInto(overlayFrame, baseFrame, n, n, segment.width + n);
                }
            }
        }
        Iterator each = rows.iterator();
        int row = 0;
        while (each.hasNext()) {
            Segment segment2 = (Segment) each.next();
            Pair rowSpec = (Pair) rowSpecs.get(row++);
            List rowLines = (List) rowSpec.getFirst();
            PatternMotion motion = (PatternMotion) rowSpec.getSecond();
            int slot = 0;
            while (slot < 3) {
                int motionAmount = 0;
                // Intensity per slot works as follows. Ordinal 0 is a steady 31. Ordinal 1 follows
                // an 1800 ms cosine between 12 and 31: at 0 ms it gives 12, and at 900 ms
                // (1-(-1))*19/2+12 = 31. Ordinal 2 lights one slot at 31 and the others at 9,
                // advancing every 360 ms, so time 800 lights slot 2. Any other ordinal throws.
                switch (motion.ordinal()) {
                    case 0 -> motionAmount = 31;
                    case 1 -> motionAmount = AdbHelper.roundDoubleToInt(
                            (1 - Math.cos(time * 6.283185307179586 / 1800)) * 19 / 2 + 12);
                    case 2 -> motionAmount = slot != (int) (time / 360 % 3) ? 9 : 31;
                    default -> throw new NoWhenBranchMatchedException();
                }
                byte intensity = (byte) motionAmount;
                int segmentStartIndex = segment2.start;
                // Slots sit at 1/6, 3/6 and 5/6 of the segment width, moved left by half the
                // length of the line from CollectionsKt.first(rowLines). For example, width 60, start 0 and
                // length 10 give columns 5, 25 and 45.
                int startColumn = (slot * 2 + 1) * segment2.width / 6 + segmentStartIndex
                        - ((String) CollectionsKt.first(rowLines)).length() / 2;
                int lineIndex = 0;
                Iterator rowLine = rowLines.iterator();
                while (rowLine.hasNext()) {
                    String line = (String) rowLine.next();
                    int charIndex = 0;
                    while (charIndex < line.length()) {
                        char ch = line.charAt(charIndex);
                        // Only '1' characters write. Any other character leaves the base frame's
                        // byte unchanged.
                        if (ch == '1') {
                            // Pattern line n always lands on frame line n, whatever the segment.
                            // Only the column depends on the segment and slot.
                            baseFrame[lineIndex * 246 + startColumn + charIndex] = intensity;
                        }
                        charIndex++;
                    }
                    lineIndex++;
                }
                slot++;
            }
        }
        return baseFrame;
    }
}
