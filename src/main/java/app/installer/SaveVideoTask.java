/*
 * Builds a light-show payload from the activity's text or video settings and saves it atomically
 * as a new file in pendingDir, returning that file. It first enforces a limit of 30 saved works
 * and a non-blank title. It then either renders the front and rear text previews or samples the
 * selected video clips, and passes the result to PhoneBinding.encodeVideoPayload with a
 * ProgressCallback for the given slot. Checks on the thread's interrupt flag before and during the
 * write let a cancelled save leave no file behind. Every failure, including the Chinese validation
 * messages, leaves invoke() through rethrow.
 */
package app.installer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AtomicFile;

import com.zalmevik.installer.PhoneLightActivity;

import app.remote.RemoteStatusKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SaveVideoTask implements Function0 {
    public final PhoneLightActivity activity;
    public final String title;
    public final boolean textMode;
    public final ArrayList textSides;
    public final ArrayList rearSegments;
    public final ArrayList patterns;
    public final long duration;
    public final ArrayList videoSides;
    public final int slot;

    public SaveVideoTask(PhoneLightActivity phoneLightActivity, String str, boolean z, ArrayList arrayList, ArrayList arrayList2, ArrayList arrayList3, long j, ArrayList arrayList4, int i) {
        this.activity = phoneLightActivity;
        this.title = str;
        this.textMode = z;
        this.textSides = arrayList;
        this.rearSegments = arrayList2;
        this.patterns = arrayList3;
        this.duration = j;
        this.videoSides = arrayList4;
        this.slot = i;
    }

    @Override
    public final Object invoke() {
        try {
            PhoneLightActivity phoneLightActivity = this.activity;
            // A missing or unreadable pendingDir lists as null and is treated as empty.
            File[] listFiles = ((File) phoneLightActivity.pendingDir.getValue()).listFiles();
            if (listFiles == null) {
                listFiles = new File[0];
            }
            int length = listFiles.length;
            int i2 = 0;
            for (int i3 = 0; i3 < length; i3++) {
                File file = listFiles[i3];
                Intrinsics.checkNotNull(file);
                // Only entries whose FilesKt.getExtension result equals the same marker that ends the file
                // names written below count toward the limit of 30.
                if (FilesKt.getExtension(file).equals("zalmevik-light")) {
                    i2++;
                }
            }
            if (i2 >= 30) {
                throw new IllegalArgumentException("已保存 30 份作品，请先删除一份");
            }
            String str = this.title;
            if (StringsKt.isBlank(str)) {
                throw new IllegalArgumentException("请输入作品名称");
            }
            ProgressCallback progressCallback = new ProgressCallback(phoneLightActivity, this.slot);
            Side side = Side.FRONT;
            byte[] payload;
            if (this.textMode) {
                ArrayList textSides = this.textSides;
                ArrayList rearSegments = this.rearSegments;
                ArrayList patterns = this.patterns;
                boolean stillOnly;
                // Text counts as moving when either side has visible text; the rear side falls
                // back to the second text side when rearSegments is null.
                if (PhoneLightActivity.hasVisibleText(CollectionsKt.plus((List) RemoteStatusKt.singletonListOf(textSides.get(0)), rearSegments == null ? RemoteStatusKt.singletonListOf(textSides.get(1)) : rearSegments))) {
                    stillOnly = false;
                } else if (patterns.isEmpty()) {
                    stillOnly = true;
                } else {
                    int size = patterns.size();
                    int index = 0;
                    while (true) {
                        if (index >= size) {
                            stillOnly = true;
                            break;
                        }
                        if (((OuterPattern) patterns.get(index)).motion != PatternMotion.STILL) {
                            stillOnly = false;
                            break;
                        }
                        index++;
                    }
                }
                TextPreview frontPreview = PhoneBinding.buildCodeLayers(side, (TextLightSide) textSides.get(0), null);
                // Both sides are rendered before encoding, and text that overflows either the
                // front lamp or the rear middle section stops the save.
                if (frontPreview.overflow) {
                    throw new IllegalArgumentException("前灯文字放不下，请精简、换行或改为滚动");
                }
                TextPreview rearPreview = PhoneBinding.buildQrFrame((TextLightSide) textSides.get(1), patterns, rearSegments);
                if (rearPreview.overflow) {
                    throw new IllegalArgumentException("后灯中段文字放不下，请精简、换行或改为滚动");
                }
                Function2 frontFrame = frontPreview.frame;
                long duration = this.duration;
                // In text mode the length is the caller's duration as given, with -1 as the last
                // argument, and the previews supply the frames.
                payload = PhoneBinding.encodeVideoPayload(str, duration, stillOnly, new PairedQuery(frontFrame, duration, rearPreview), progressCallback, -1);
            } else {
                ArrayList videoSides = this.videoSides;
                // A front video is required; the rear one is optional and is dropped from clips
                // when its URI is null.
                if (((VideoLightSide) videoSides.get(0)).uri == null) {
                    throw new IllegalArgumentException("请为前灯选择视频");
                }
                ArrayList clips = new ArrayList();
                for (Object obj : videoSides) {
                    if (((VideoLightSide) obj).uri != null) {
                        clips.add(obj);
                    }
                }
                if (!clips.isEmpty()) {
                    Iterator it = clips.iterator();
                    while (it.hasNext()) {
                        VideoLightSide videoLightSide = (VideoLightSide) it.next();
                        // Each chosen clip must lie within its video and span 1 to 15000 ms; a
                        // 15001 ms span or an end past the video's duration rejects the whole
                        // save.
                        if (videoLightSide.start >= 0 && videoLightSide.end <= videoLightSide.duration) {
                            long span = videoLightSide.span();
                            if (1 <= span && span < 15001) {
                                continue;
                            }
                        }
                        throw new IllegalArgumentException("请重新选择视频的起始和结束位置");
                    }
                }
                Iterator it2 = clips.iterator();
                if (!it2.hasNext()) {
                    throw new NoSuchElementException();
                }
                // totalMs spans the longest clip; the work's frame count (minFrames below) follows the shortest.
                long longestSpan = ((VideoLightSide) it2.next()).span();
                while (it2.hasNext()) {
                    long span = ((VideoLightSide) it2.next()).span();
                    if (longestSpan < span) {
                        longestSpan = span;
                    }
                }
                // Round spans up to whole 30 ms frames.
                long frameStep = 30;
                long roundUp = 29;
                // 1000 ms gives (1029 / 30) * 30 = 1020 ms, and an exact 990 ms stays 990.
                long totalMs = ((longestSpan + roundUp) / frameStep) * frameStep;
                Uri uri = ((VideoLightSide) videoSides.get(0)).uri;
                Intrinsics.checkNotNull(uri);
                AutoCloseable closeable = (AutoCloseable) PhoneBinding.openRetriever(phoneLightActivity, uri);
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = (MediaMetadataRetriever) closeable;
                    Uri uri2 = ((VideoLightSide) videoSides.get(1)).uri;
                    MediaMetadataRetriever rearRetriever;
                    if (uri2 == null) {
                        rearRetriever = null;
                    } else {
                        // The rear retriever is opened only when a rear video exists, and the
                        // finally block below releases it whether encoding succeeds or fails.
                        rearRetriever = PhoneBinding.openRetriever(phoneLightActivity, uri2);
                    }
                    try {
                        FrameProducer frontSource = PhoneBinding.createFrameSource(mediaMetadataRetriever, side, (VideoLightSide) videoSides.get(0));
                        FrameProducer rearSource = rearRetriever != null ? PhoneBinding.createFrameSource(rearRetriever, Side.REAR, (VideoLightSide) videoSides.get(1)) : null;
                        byte[] bArr = new byte[1968];
                        Iterator it3 = clips.iterator();
                        if (!it3.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        long shortestSpan = ((VideoLightSide) it3.next()).span();
                        while (it3.hasNext()) {
                            long span = ((VideoLightSide) it3.next()).span();
                            if (shortestSpan > span) {
                                shortestSpan = span;
                            }
                        }
                        // The shortest clip, rounded up to 30 ms frames, gives the frame count
                        // passed to encodeVideoPayload; 500 ms gives 529 / 30 = 17.
                        int minFrames = (int) ((roundUp + shortestSpan) / frameStep);
                        payload = PhoneBinding.encodeVideoPayload(str, totalMs, false, new PhoneLightTask(frontSource, rearSource, bArr, 2), progressCallback, minFrames);
                    } finally {
                        if (rearRetriever != null) {
                            rearRetriever.release();
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        AutoCloseableKt.closeFinally(closeable, th);
                    }
                }
                AutoCloseableKt.closeFinally(closeable, null);
            }
            // A save cancelled during encoding stops here, before any file is created.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Check failed.");
            }
            Pattern pattern = Pattern.compile("[\\p{Cntrl}/\\\\]");
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            // Control characters, slashes and backslashes become spaces, so the title can't add a
            // path part to the file name.
            String safeName = StringsKt.take(pattern.matcher(str).replaceAll(" "), 40);
            // The millisecond timestamp keeps two saves with the same title from colliding on the
            // same file name.
            String str2 = safeName + " · " + System.currentTimeMillis() + ".zalmevik-light";
            File file2 = new File((File) phoneLightActivity.pendingDir.getValue(), str2);
            AtomicFile atomicFile = new AtomicFile(file2);
            // AtomicFile writes to a separate file and replaces file2 only in finishWrite, so a
            // failed or cancelled write never leaves a partial work in pendingDir.
            FileOutputStream output = atomicFile.startWrite();
            try {
                output.write(payload);
                // An interrupt that arrives during the write still cancels it: the exception
                // reaches failWrite, which discards the data.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IllegalStateException("Check failed.");
                }
                atomicFile.finishWrite(output);
                return file2;
            } catch (Exception e) {
                atomicFile.failWrite(output);
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
