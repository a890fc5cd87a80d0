/*
 * One Function1 with three behaviors chosen by kind: download progress reporting for
 * UpdateManager, a command runner that retries once on a fresh DiagnosticConnection, and a string
 * conversion that guards against a collection containing itself. Checked exceptions leave through
 * rethrow unchanged.
 */
package app.installer;

import java.net.SocketTimeoutException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class StepFunction implements Function1 {
   public final int kind;
   public final Object source;

   public StepFunction(int kind, Object source) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final Object invoke(Object value) {
      try {
         switch (this.kind) {
            case 0:
               Function0 shouldContinue = (Function0) this.source;
               Integer progress = (Integer) value;
               int percent = progress;
               // Whenever the source callback answers false, the download is stopped by throwing
               // the paused message.
               if (!((Boolean) shouldContinue.invoke()).booleanValue()) {
                  throw new IllegalStateException("后台下载已暂停，下次可继续");
               } else {
                  Integer current = UpdateManager.downloadProgress;
                  // Status only changes when the percent differs, so reporting 42 twice posts one
                  // update; a null current counts as a change.
                  if (current == null || current != percent) {
                     UpdateManager.downloadProgress = progress;
                     UpdateManager.setStatus("正在后台下载更新：" + percent + '%');
                  }

                  return Unit.INSTANCE;
               }
            case 1:
               // Runs the command, retrying once on a fresh connection after an authorization timeout.
               DiagnosticConnection diagnostics = (DiagnosticConnection) this.source;
               String command = (String) value;
               String result;
               try {
                  if (false) {
                     throw (StreamFailureException) null;
                  }
                  result = diagnostics.execute(command);
               } catch (StreamFailureException failure) {
                  // The active flag makes the reconnect happen at most once per
                  // DiagnosticConnection: a later failure, a cause other than a socket timeout, a
                  // closed connection or an interrupted thread rethrows the original failure.
                  if (diagnostics.active || !(failure.getCause() instanceof SocketTimeoutException) || diagnostics.closed || Thread.currentThread().isInterrupted()) {
                     throw failure;
                  }

                  diagnostics.active = true;
                  diagnostics.callback.invoke("本次授权等待超时，已关闭旧连接，正在直接重新连接车机（仅重试一次）…");
                  // Cancellation is rechecked after the callback, and a failure of the second
                  // execute propagates with no further retry.
                  if (diagnostics.closed || Thread.currentThread().isInterrupted()) {
                     throw new IllegalStateException("操作已取消");
                  }

                  result = diagnostics.execute(command);
               }

               return result;
            default:
               return value == this.source ? "(this Collection)" : String.valueOf(value);
         }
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
