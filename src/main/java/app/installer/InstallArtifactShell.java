package app.installer;

/**
 * Adapts InstallFlow.runCommand into a two-argument function taking a command string and a number.
 * The Ref.BooleanRef value, session, installer and Ref.LongRef holder captured at construction are passed
 * through on every call.
 */
public final class InstallArtifactShell extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.internal.Ref.LongRef ref;
    public final AdbSession session;
    public final kotlin.jvm.internal.Ref.BooleanRef shell;
    public final AdbConnection installer;

    public InstallArtifactShell(kotlin.jvm.internal.Ref.BooleanRef shell, AdbSession session, AdbConnection installer, kotlin.jvm.internal.Ref.LongRef ref) {
        super(2, kotlin.jvm.internal.Intrinsics.Kotlin.class, "finishingShell", "start$lambda$1$installArtifact$38$finishingShell(Lkotlin/jvm/internal/Ref$BooleanRef;Lcom/zalmevik/installer/VehicleAdbSession;Lcom/zalmevik/installer/InstallerAdb;Lkotlin/jvm/internal/Ref$LongRef;Ljava/lang/String;I)Ljava/lang/String;", 0);
        this.shell = shell;
        this.session = session;
        this.installer = installer;
        this.ref = ref;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        String p02 = (String) p0;
        // The second argument arrives as a Number and is narrowed to int before the call.
        int p1int = ((Number) p1).intValue();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p02, "p0");
        kotlin.jvm.internal.Ref.LongRef ref = this.ref;
        return InstallFlow.runCommand(shell, session, installer, ref, p02, p1int);
    }
}
