/*
 * Renders one frame of an animated glyph sequence into a fresh zeroed buffer of grid.width ×
 * grid.height bytes. From elapsed time and duration it picks the current raster in frames and how
 * far into that raster's share of the duration playback is. It then positions the raster
 * horizontally by the style's motion and writes it at offset within a window width columns wide.
 * Unless mirrored is set or lane is non-null, it also copies each pixel to a spot shifted to the
 * start of the segment from CollectionsKt.last(glyphs).
 */
package app.installer;

import java.util.ArrayList;
import java.util.List;

import adbwifi.AdbHelper;
import adbwifi.VehicleBinding;

public final class GlyphAnimationRenderer implements kotlin.jvm.functions.Function2 {
    public final Side grid;
    public final ArrayList frames;
    public final int width;
    public final TextLightSide style;
    public final long periodMs;
    public final int offset;
    public final boolean mirrored;
    public final Integer lane;
    public final List glyphs;

    public GlyphAnimationRenderer(
            Side grid,
            ArrayList frames,
            int width,
            TextLightSide style,
            long periodMs,
            int offset,
            boolean mirrored,
            Integer lane,
            List glyphs
    ) {
        this.grid = grid;
        this.frames = frames;
        this.width = width;
        this.style = style;
        this.periodMs = periodMs;
        this.offset = offset;
        this.mirrored = mirrored;
        this.lane = lane;
        this.glyphs = glyphs;
    }

    @Override
    public final Object invoke(Object elapsed, Object duration) {
        long elapsedMs = (Long) elapsed;
        long durationMs = (Long) duration;
        Side grid = this.grid;
        int gridWidth = grid.width;
        int gridHeight = grid.height;
        byte[] frameBuffer = new byte[gridWidth * gridHeight];
        List frames = this.frames;
        // The frame index grows in proportion to elapsed time. For example, 4 frames over 1000 ms
        // at 600 ms gives 2. coerceInt bounds the index between 0 and getLastIndex(frames).
        int frameIndex = VehicleBinding.coerceInt(
                (int) (frames.size() * elapsedMs / durationMs), 0, kotlin.collections.CollectionsKt.getLastIndex(frames));
        Raster frame = (Raster) frames.get(frameIndex);
        int frameWidth = frame.width;
        int width = this.width;
        int glyphX = (width - frameWidth) / 2;
        // Ceiling division gives each raster its slice of the duration. With 4 frames over 1000
        // ms, frame 2 starts at (2000+3)/4 = 500 and lasts 750 - 500 = 250 ms. The interval is
        // kept at least 1 because it is later used as a divisor.
        long frameStartMs = (frameIndex * durationMs + frames.size() - 1L) / frames.size();
        long intervalMs = (durationMs * (frameIndex + 1) + frames.size() - 1L) / frames.size() - frameStartMs;
        intervalMs = intervalMs < 1L ? 1L : intervalMs;
        long frameProgressMs = elapsedMs - frameStartMs;
        frameProgressMs = frameProgressMs < 0L ? 0L : frameProgressMs;
        // One scroll pass covers width + frameWidth columns, so the glyph fully enters and then
        // fully leaves the window.
        int totalMinWidth = width + frameWidth;
        int[] pixelsPerSecond = new int[]{36, 72, 120};
        TextLightSide style = this.style;
        // speedIndex picks 36, 72 or 120 columns per second and must be 0, 1 or 2. The speed
        // becomes passes per interval, rounded and kept at least 1, then multiplied by progress.
        // For example, width 32, frameWidth 8, speed 72 and interval 1000 give 72000/40000, which
        // rounds to 2. At 250 ms totalTravel is 500, and scrollAmt = 500*40/1000 % 40 = 20.
        long totalTravel = Math.max(1, AdbHelper.roundDoubleToInt(
                pixelsPerSecond[style.speed] * intervalMs / (totalMinWidth * 1000.0))) * frameProgressMs;
        long travelWidth = totalMinWidth;
        int scrollAmt = (int) (totalTravel * travelWidth / intervalMs % travelWidth);
        // Ordinal 1 starts the glyph at the right edge and moves it left. Ordinal 2 starts it just
        // off the left edge and moves it right. Other motions keep the centred position.
        switch (style.motion.ordinal()) {
            case 1 -> glyphX = width - scrollAmt;
            case 2 -> glyphX = -frameWidth + scrollAmt;
            default -> {
            }
        }
        double brightnessScale;
        if (style.motion == MotionType.BREATHE) {
            // Breathing scales brightness between 0.35 and 1.0 on a cosine with period periodMs.
            // It starts dimmest at the start of each raster's slice.
            brightnessScale = (1 - Math.cos(frameProgressMs * 6.283185307179586 / periodMs)) * 0.65 / 2 + 0.35;
        } else {
            brightnessScale = 1.0;
        }
        // brightness is treated as a percentage of 31, so 100 at full scale gives 31.
        byte pixelValue = (byte) AdbHelper.roundDoubleToInt(style.brightness * 31 / 100.0 * brightnessScale);
        // For reveal, drawnCols grows with progress across periodMs, and columns with spriteX
        // greater than it are not drawn.
        int drawnCols = (int) (frameWidth * frameProgressMs / periodMs);
        int frameHeight = frame.height;
        int yOffset = (gridHeight - frameHeight) / 2;
        for (int spriteY = 0; spriteY < frameHeight; spriteY++) {
            for (int spriteX = 0; spriteX < frameWidth; spriteX++) {
                int xPos = glyphX + spriteX;
                // Window-clipped positions and zero raster pixels are skipped, so those buffer
                // bytes stay 0.
                if (xPos < 0 || xPos >= width) continue;
                if (frame.pixels[spriteY * frameWidth + spriteX] == 0) continue;
                if (style.motion == MotionType.REVEAL && spriteX > drawnCols) continue;
                int pixelIndex = (yOffset + spriteY) * grid.width + offset + xPos;
                frameBuffer[pixelIndex] = pixelValue;
                if (mirrored || lane != null) continue;
                pixelIndex += ((Segment) kotlin.collections.CollectionsKt.last(glyphs)).start - offset;
                frameBuffer[pixelIndex] = pixelValue;
            }
        }
        return frameBuffer;
    }
}
