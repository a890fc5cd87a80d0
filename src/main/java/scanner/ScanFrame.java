/*
 * One decoded camera frame (zxing-android-embedded's BarcodeResult with its SourceData, whose
 * fields are private there): the zxing result and the preview it came from, i.e. the YUV bytes
 * with their size, the image format and the rotation in degrees.
 */
package scanner;

import com.google.zxing.Result;

public final class ScanFrame {
    public final Result result;
    public final Preview preview;

    public ScanFrame(Result result, Preview preview) {
        this.result = result;
        this.preview = preview;
    }

    public static final class Preview {
        public final Yuv yuv;
        public final int format;
        public final int rotation;

        public Preview(Yuv yuv, int format, int rotation) {
            this.yuv = yuv;
            this.format = format;
            this.rotation = rotation;
        }
    }

    public static final class Yuv {
        public final byte[] data;
        public final int width;
        public final int height;

        public Yuv(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }
}
