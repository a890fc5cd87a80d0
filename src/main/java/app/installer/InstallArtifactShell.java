package app.installer;

import java.io.Serializable;

/**
 * Adapts InstallFlow.runCommand into a two-argument function taking a command string and a number.
 * The u0.i_2 value, session, installer and u0.k_2 holder captured at construction are passed
 * through on every call.
 */
public final class InstallArtifactShell extends u0.d_2 implements t0.p_2 {
    public final u0.k_2 ref;
    public final AdbConnection2 session;
    public final u0.i_2 shell;
    public final AdbConnection installer;

    public InstallArtifactShell(u0.i_2 shell, AdbConnection2 session, AdbConnection installer, u0.k_2 ref) {
        super(2, u0.e_2.class, "finishingShell", "start$lambda$1$installArtifact$38$finishingShell(Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/zalmevik/installer/VehicleAdbSession;Lcom/zalmevik/installer/InstallerAdb;Lkotlin/jvm/internal/Ref$LongRef;Ljava/lang/String;I)Ljava/lang/String;");
        this.shell = shell;
        this.session = session;
        this.installer = installer;
        this.ref = ref;
    }

    @Override
    public final Object b(Object p0, Serializable p1) {
        String p02 = (String) p0;
        // The second argument arrives as a Number and is narrowed to int before the call.
        int p1int = ((Number) p1).intValue();
        u0.f_2.e(p02, "p0");
        u0.k_2 ref = this.ref;
        return InstallFlow.runCommand(shell, session, installer, ref, p02, p1int);
    }
}
