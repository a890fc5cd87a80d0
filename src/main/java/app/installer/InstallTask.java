/*
 * Runs one remote package install over a shell connection and maps its text output to success, a
 * recorded restriction, or an exception. A script is built, run through
 * InstallFlow.runCommandTimed, and its output is scanned twice: once to log the install response,
 * once for the result. Restriction markers are saved to preferences and published in InstallFlow's
 * static state before the verdict, so a restricted install is recorded even though it then throws.
 */
package app.installer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class InstallTask implements kotlin.jvm.functions.Function0 {
   public final InstallDiagnostics tracker;
   public final boolean carApp;
   public final String packageName;
   public final Context context;
   public final Integer userId;
   public final File apkFile;
   public final String scriptPath;
   public final AdbConnection shell;
   public final kotlin.jvm.internal.Ref.BooleanRef process;
   public final kotlin.jvm.internal.Ref.ObjectRef offerSource;
   public final PublishedApk offer;
   public final AdbSession connection;
   public final kotlin.jvm.internal.Ref.LongRef timeoutSource;

   public InstallTask(InstallDiagnostics tracker, boolean carApp, String packageName, Context context, Integer userId, File apkFile, String scriptPath, AdbConnection shell, kotlin.jvm.internal.Ref.BooleanRef process, kotlin.jvm.internal.Ref.ObjectRef offerSource, PublishedApk offer, String text, String otherText, kotlin.jvm.internal.Ref.ObjectRef ref, AdbSession connection, kotlin.jvm.internal.Ref.ObjectRef otherRef, kotlin.jvm.internal.Ref.LongRef timeoutSource) {
      this.tracker = tracker;
      this.carApp = carApp;
      this.packageName = packageName;
      this.context = context;
      this.userId = userId;
      this.apkFile = apkFile;
      this.scriptPath = scriptPath;
      this.shell = shell;
      this.process = process;
      this.offerSource = offerSource;
      this.offer = offer;
      this.connection = connection;
      this.timeoutSource = timeoutSource;
   }

   @Override
   public final Object invoke() {
      try {
         InstallDiagnostics tracker = this.tracker;
         boolean carApp = this.carApp;
         String packageName = this.packageName;
         Context context = this.context;
         Integer userId = this.userId;
         File apkFile = this.apkFile;
         String scriptPath = this.scriptPath;
         AdbConnection shell = this.shell;
         kotlin.jvm.internal.Ref.BooleanRef process = this.process;
         kotlin.jvm.internal.Ref.ObjectRef offerSource = this.offerSource;
         PublishedApk offer = this.offer;
         AdbSession connection = this.connection;
         kotlin.jvm.internal.Ref.LongRef timeoutSource = this.timeoutSource;
         tracker.append("install", (Throwable) null);
         String script;
         // Only the car package with carApp set gets the bundled asset script; every other case
         // takes the plain install path below.
         if (carApp && packageName.equals("com.zalmevik.car")) {
            InputStream stream = context.getAssets().open("zalmevik-wallpaper-upgrade.sh");
            Charset charset = kotlin.text.Charsets.UTF_8;
            InputStreamReader streamReader = new InputStreamReader(stream, charset);
            BufferedReader reader = new BufferedReader(streamReader, 8192);
            try {
               script = kotlin.io.TextStreamsKt.readText(reader);
            } catch (Throwable readError) {
               // Closes the reader while keeping the read failure as the thrown error.
               adbwifi.VehicleBinding.closeFinally(reader, readError);
               throw readError;
            }
            reader.close();
         } else {
            script = "";
         }

         long length = apkFile.length();
         // pm install -S reads exactly this many bytes from stdin, so the remote file at
         // scriptPath must match the local apkFile's length; userId 10 and a 5000000-byte file
         // give "pm install -r --user 10 -S 5000000".
         String installCommand = "pm install -r --user " + userId + " -S " + length;
         String body;
         if (script.length() == 0) {
            // Exits 1 unless the current user is userId, then streams the file at scriptPath into
            // the install command.
            body = (new StringBuilder()).append("[ \"$(am get-current-user)\" = ").append(userId).append(" ] || exit 1\ncat '").append(scriptPath).append("' | ").append(installCommand).toString();
         } else {
            // Stdin comes from the file at scriptPath and the positional parameters become userId
            // followed by the words of installCommand, which the asset script reads as $1 onward.
            body = "exec < '" + scriptPath + "'\nset -- " + userId + ' ' + installCommand + '\n' + script;
         }

         // The trap deletes the remote file whenever the shell exits, including the early exit 1;
         // the whole run gets 240000 ms, four minutes.
         String output = InstallFlow.runCommandTimed(process, connection, shell, timeoutSource, "trap \"rm -f '" + scriptPath + "'\" EXIT\n" + body, 240000, true);
         shell.close();
         process.element = false;
         Iterator lines = kotlin.text.StringsKt.lineSequence(output).iterator();

         // installError stays null only when some element of lineSequence(output), after trim,
         // equals "Success"; otherwise the whole output is logged as the error.
         IllegalStateException installError;
         while (true) {
            if (!lines.hasNext()) {
               installError = new IllegalStateException(output);
               break;
            }
            if (Intrinsics.areEqual(kotlin.text.StringsKt.trim((String) lines.next()).toString(), "Success")) {
               installError = null;
               break;
            }
         }

         tracker.append("install_response", installError);
         boolean restricted;
         // INSTALL_FAILED_ABORTED counts as a restriction only together with one of the two
         // not-allowed phrases; each other marker counts on its own.
         if (!kotlin.text.StringsKt.contains(output, "INSTALL_FAILED_VERIFICATION_FAILURE", false)
            && !kotlin.text.StringsKt.contains(output, "INSTALL_FAILED_USER_RESTRICTED", false)
            && (!kotlin.text.StringsKt.contains(output, "INSTALL_FAILED_ABORTED", false)
               || !kotlin.text.StringsKt.contains(output, "禁止安装", false) && !kotlin.text.StringsKt.contains(output, "not allowed to install", true))
            && !kotlin.text.StringsKt.contains(output, "INSTALL_FAILED_VERIFICATION_FAILURE", true)
            && !kotlin.text.StringsKt.contains(output, "Package Verification Result", true)
            && !kotlin.text.StringsKt.contains(output, "仅支持安装已在应用市场上架", false)) {
            restricted = false;
         } else {
            restricted = true;
         }

         if (restricted) {
            // commit is used rather than apply, so a failed write throws before the static
            // recovery state is touched.
            if (!context.getSharedPreferences("installer_operation", Context.MODE_PRIVATE).edit().putBoolean("restrictionBlocked", true).commit()) {
               throw new IllegalStateException("无法保存安装限制诊断");
            }

            InstallFlow.transferring = true;
            InstallFlow.packageVerifier = new InstallFailureScope((String) offerSource.element, userId, offer.code, offer.sha);
            InstallFlow.refreshRecoveryState(context);
         }

         // A "Success" line returns Unit even when a restriction marker was also found above.
         Iterator resultLines = kotlin.text.StringsKt.lineSequence(output).iterator();
         while (true) {
            if (!resultLines.hasNext()) {
               break;
            }
            if (Intrinsics.areEqual(kotlin.text.StringsKt.trim((String) resultLines.next()).toString(), "Success")) {
               return Unit.INSTANCE;
            }
         }

         // Without a "Success" line the thrown message carries the full output plus fixed guidance
         // text.
         String message = CoreUtilsKt.concatThreeStrings("安装未成功：", output, "\n签名冲突时请保留原应用数据；不要直接卸载。版本过低时请下载新版助手。");
         throw new IllegalStateException(message.toString());
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
