/*
 * Fetches one video frame at a time given in microseconds, scaled to the requested width and
 * height, using the closest-frame option instead of snapping to a nearby sync frame.
 */
package app.installer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class VideoFrameExtractor {
    public static Bitmap extractScaledFrame(
            MediaMetadataRetriever retriever,
            long timeUs,
            int targetWidth,
            int targetHeight
    ) {
        return retriever.getScaledFrameAtTime(
                timeUs,
                MediaMetadataRetriever.OPTION_CLOSEST,
                targetWidth,
                targetHeight
        );
    }
}
