/*
 * Two-argument command function that runs a shell command with a caller-given timeout, routing it
 * through one of two InstallFlow helpers chosen by the u0.i_2 flag at call time.
 */
package app.installer;

import java.io.Serializable;

public final class CommandRunner implements t0.p_2 {
   public final u0.i_2 useShell;
   public final AdbConnection2 connection;
   public final AdbConnection session;
   public final u0.k_2 fallback;

   public CommandRunner(u0.i_2 useShell, AdbConnection2 connection, AdbConnection session, u0.k_2 fallback) {
      this.useShell = useShell;
      this.connection = connection;
      this.session = session;
      this.fallback = fallback;
   }

   @Override
   public final Object b(Object command, Serializable timeout) {
      String text = (String) command;
      long requested = (Long) timeout;
      // The Long timeout goes through I0.l_2.i with bounds 1 and 60000 before the int cast that is
      // passed on as milliseconds.
      int timeoutMillis = (int) I0.l_2.i(requested, 1L, 60000L);
      String result;
      if (this.useShell.b) {
         result = InstallFlow.runCommandTimed(this.useShell, this.connection, this.session, this.fallback, text, timeoutMillis, false);
      } else {
         result = InstallFlow.runShell(this.fallback, this.connection, text, timeoutMillis, 8);
      }

      return result;
   }
}
