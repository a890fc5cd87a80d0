/*
 * Two-argument command function that runs a shell command with a caller-given timeout, routing it
 * through one of two InstallFlow helpers chosen by the Ref.BooleanRef flag at call time.
 */
package app.installer;

import adbwifi.VehicleBinding;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class CommandRunner implements Function2 {
   public final Ref.BooleanRef useShell;
   public final AdbSession connection;
   public final AdbConnection session;
   public final Ref.LongRef fallback;

   public CommandRunner(Ref.BooleanRef useShell, AdbSession connection, AdbConnection session, Ref.LongRef fallback) {
      this.useShell = useShell;
      this.connection = connection;
      this.session = session;
      this.fallback = fallback;
   }

   @Override
   public final Object invoke(Object command, Object timeout) {
      String text = (String) command;
      long requested = (Long) timeout;
      // The Long timeout goes through VehicleBinding.coerceLong with bounds 1 and 60000 before the int cast that is
      // passed on as milliseconds.
      int timeoutMillis = (int) VehicleBinding.coerceLong(requested, 1L, 60000L);
      String result;
      if (this.useShell.element) {
         result = InstallFlow.runCommandTimed(this.useShell, this.connection, this.session, this.fallback, text, timeoutMillis, false);
      } else {
         result = InstallFlow.runShell(this.fallback, this.connection, text, timeoutMillis, 8);
      }

      return result;
   }
}
