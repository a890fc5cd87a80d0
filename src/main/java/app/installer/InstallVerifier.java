/*
 * Builds a shell script that checks on the head unit that the file at apkPath has the local file's
 * byte length and the given SHA-256, and that the current user is userId both before and after
 * hashing. It runs the script through InstallFlow.verifyToken and accepts only when the reduced
 * output equals the marker the script prints last.
 */
package app.installer;

import java.io.File;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Checks on the head unit that the pushed APK has the expected size and SHA-256 and that the
 * current user has not changed.
 */
public final class InstallVerifier implements kotlin.jvm.functions.Function0 {
    public final Integer userId;
    public final String apkPath;
    public final File apkFile;
    public final String sha256;
    public final kotlin.jvm.internal.Ref.BooleanRef connection;
    public final AdbSession shell;
    public final AdbConnection adb;
    public final kotlin.jvm.internal.Ref.LongRef statusListener;
    public InstallVerifier(Integer userId, String apkPath, File apkFile, String sha256,
                    kotlin.jvm.internal.Ref.BooleanRef connection, AdbSession shell, AdbConnection adb, kotlin.jvm.internal.Ref.LongRef statusListener) {
        this.userId = userId; this.apkPath = apkPath; this.apkFile = apkFile; this.sha256 = sha256;
        this.connection = connection; this.shell = shell; this.adb = adb; this.statusListener = statusListener;
    }
    @Override public final Object invoke() {
        int userId = this.userId; long size = apkFile.length();
        // path and hash go into the shell script, so both must match strict patterns
        if (userId < 0 || userId >= 100000 || !Pattern.compile("/data/local/tmp/zalmevik-[a-f0-9-]+\\.apk").matcher(apkPath).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // An empty local file or a hash that is not 64 lowercase hex digits is rejected before
        // anything runs.
        if (size <= 0L || !Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The script uses tr to strip the padding some wc builds print and prefers sha256sum,
        // falling back to toybox sha256sum. ${hash%% *} keeps only the digest before the file
        // name, and a failed step exits 1 without printing the marker.
        String fullScript = kotlin.text.StringsKt.trimIndent("\n   [ \"$(am get-current-user)\" = " + userId + " ] || exit 1\n   [ -f '" + apkPath
                + "' ] || exit 1\n   actual=$(wc -c < '" + apkPath + "' | tr -d ' ') || exit 1\n   [ \"$actual\" = " + size
                + " ] || { echo '车机安装包大小不符'; exit 1; }\n   if command -v sha256sum >/dev/null 2>&1; then\n    hash=$(sha256sum '"
                + apkPath + "') || exit 1\n   elif command -v toybox >/dev/null 2>&1; then\n    hash=$(toybox sha256sum '" + apkPath
                + "') || exit 1\n   else exit 1; fi\n   [ \"${hash%% *}\" = '" + sha256
                + "' ] || { echo '车机安装包 SHA-256 校验失败'; exit 1; }\n   [ \"$(am get-current-user)\" = "
                + userId + " ] || exit 1\n   echo ZALMEVIK_PHONE_APK_VERIFIED\n  ");
        String result = InstallFlow.verifyToken(connection, shell, adb, statusListener, fullScript, 150_000, false);
        final String verifyToken = "ZALMEVIK_PHONE_APK_VERIFIED";
        String actualToken = (String) kotlin.sequences.SequencesKt.lastOrNull(kotlin.text.StringsKt.lineSequence(result)); actualToken = actualToken != null ? kotlin.text.StringsKt.trim(actualToken).toString() : null;
        // A null or different token fails, and the whole output is put into the exception message.
        if (!Objects.equals(actualToken, verifyToken)) {
            String detail = "ADB 传输或车机文件核验未完成：".concat(result); throw new IllegalStateException(detail);
        }
        return kotlin.Unit.INSTANCE;
    }
}
