/*
 * Downloads a published APK from a given URL into a partial file, resuming from the file's current
 * length when the server honours the range, then checks the size and digest and renames the file
 * to the target. The attempt number picks the reported stage, progress goes to a callback as a
 * percentage, and a timer bound to the connection fires after ten minutes. Partial data is kept
 * across failures for the next attempt, except when it grew past the expected size or failed the
 * digest check, in which case it is deleted.
 */
package app.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MirrorDownloader implements kotlin.jvm.functions.Function2 {

    public final kotlin.jvm.functions.Function2 reporter;
    public final File partFile;
    public final kotlin.jvm.functions.Function2 opener;
    public final PublishedApk apk;
    public final File targetFile;
    public final kotlin.jvm.functions.Function1 progress;

    public MirrorDownloader(kotlin.jvm.functions.Function2 reporter, File partFile, kotlin.jvm.functions.Function2 opener, PublishedApk apk, File targetFile, kotlin.jvm.functions.Function1 progress) {
        this.reporter = reporter;
        this.partFile = partFile;
        this.opener = opener;
        this.apk = apk;
        this.targetFile = targetFile;
        this.progress = progress;
    }

    @Override
    public final Object invoke(Object obj, Object serializable) {
        try {
            String url = (String) obj;
            Integer attempt = (Integer) serializable;
            int attemptIndex = attempt;
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
            String stage = attemptIndex == 0 ? "download" : "download_retry";
            this.reporter.invoke(stage, attempt);
            // The daemon timer does not keep the process alive, and it is cancelled in finally
            // whether the download succeeds or fails.
            Timer timer = new Timer(true);
            HttpURLConnection connection = null;
            try {
                long length = this.partFile.length();
                connection = (HttpURLConnection) this.opener.invoke(url, length);
                // A download resumes only when there is partial data and the server answered 206;
                // any other response rewrites the file from the start.
                boolean resume = length > 0L && connection.getResponseCode() == 206;
                if (resume) {
                    // A resumed download must continue exactly where the partial file ends.
                    Pattern pattern = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
                    String headerField = connection.getHeaderField("Content-Range");
                    if (headerField == null) {
                        headerField = "";
                    }
                    Matcher matcher = pattern.matcher(headerField);
                    kotlin.text.MatchResult match;
                    if (!matcher.matches()) {
                        match = null;
                    } else {
                        match = new kotlin.text.Regex(pattern).matchEntire(headerField);
                    }
                    // With 1,000,000 bytes on disk and an APK of 5,000,000, the header must read
                    // exactly "bytes 1000000-4999999/5000000"; a missing header becomes empty,
                    // matches nothing and fails here.
                    if (match == null || Long.parseLong((String) match.getGroupValues().get(1)) != length
                            || Long.parseLong((String) match.getGroupValues().get(2)) != this.apk.size - 1L
                            || Long.parseLong((String) match.getGroupValues().get(3)) != this.apk.size) {
                        throw new IllegalStateException("下载续传范围不正确");
                    }
                }
                // DownloadTask with the connection is scheduled for 600000 ms, ten minutes after
                // the response has started.
                timer.schedule(new DownloadTask(0, connection), 600000L);
                InputStream inputStream = connection.getInputStream();
                try {
                    FileOutputStream fileOutputStream;
                    try {
                        // Append mode on resume keeps the existing bytes; otherwise the file is
                        // truncated and the count restarts at 0 below.
                        fileOutputStream = new FileOutputStream(this.partFile, resume);
                    } catch (Exception e) {
                        throw new WrappedIoException("手机无法保存更新包，请检查可用存储空间", e);
                    }
                    try {
                        byte[] buffer = new byte[65536];
                        if (!resume) {
                            length = 0L;
                        }
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            length += (long) read;
                            // The running total includes the resumed prefix, so bytes beyond the
                            // expected size abort at once rather than after the stream ends.
                            if (length > this.apk.size) {
                                throw new IllegalStateException("下载包大小异常");
                            }
                            try {
                                fileOutputStream.write(buffer, 0, read);
                            } catch (Exception e) {
                                throw new WrappedIoException("手机无法保存更新包，请检查可用存储空间", e);
                            }
                            // Progress is capped at 99, so 2,500,000 of 5,000,000 reports 50 and
                            // even a complete file reports 99 here.
                            this.progress.invoke(Math.min(99, (int) (length * 100 / this.apk.size)));
                        }
                    } finally {
                        try {
                            fileOutputStream.close();
                        } catch (Exception e) {
                            throw new WrappedIoException("手机无法保存更新包，请检查可用存储空间", e);
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        adbwifi.VehicleBinding.closeFinally(inputStream, th);
                        throw th2;
                    }
                }
                inputStream.close();
                this.reporter.invoke("download_check", attempt);
                // A stream that ends early keeps the partial file so a later attempt can resume
                // it.
                if (this.partFile.length() != this.apk.size) {
                    throw new IllegalStateException("下载未完成，已保留进度，下次可继续");
                }
                try {
                    UpdateInstaller.verifyFileDigest(this.partFile, this.apk);
                } catch (Exception e) {
                    this.partFile.delete();
                    throw e;
                }
                if (!this.partFile.renameTo(this.targetFile)) {
                    throw new WrappedIoException("手机无法保存更新包，请检查可用存储空间", new IOException("无法保存更新包"));
                }
                return this.targetFile;
            } catch (Exception e) {
                // Oversized partial data is deleted so the next attempt starts fresh; shorter data
                // is left in place for resuming.
                if (this.partFile.length() > this.apk.size) {
                    this.partFile.delete();
                }
                throw e;
            } finally {
                timer.cancel();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves this callback unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions through a method that does not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so the original throwable is thrown as is and
        // the method never returns normally.
        throw (T) thrown;
    }
}
