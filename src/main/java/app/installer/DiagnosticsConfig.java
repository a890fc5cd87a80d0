/*
 * Immutable value holder that bundles the settings, context, journal and coroutine-related objects
 * passed together to a diagnostics operation. Every field is assigned once in the constructor,
 * with no validation or defaulting.
 */
package app.installer;

import android.content.Context;

public final class DiagnosticsConfig {
    public final boolean enabled;
    public final boolean debuggable;
    public final Context context;
    /**
     * Stored exactly as given; no range is enforced here.
     */
    public final int retryCount;
    public final String deviceName;
    public final kotlin.Lazy sink;
    public final String sourceTag;
    public final kotlin.jvm.internal.Ref.ObjectRef scope;
    public final InstallDiagnostics journal;
    public final kotlin.jvm.internal.Ref.BooleanRef dispatcher;

    public DiagnosticsConfig(boolean enabled, boolean debuggable, Context context, int retryCount, String deviceName, kotlin.Lazy sink, String sourceTag, kotlin.jvm.internal.Ref.ObjectRef scope, InstallDiagnostics journal, kotlin.jvm.internal.Ref.BooleanRef dispatcher) {
        this.enabled = enabled;
        this.debuggable = debuggable;
        this.context = context;
        this.retryCount = retryCount;
        this.deviceName = deviceName;
        this.sink = sink;
        this.sourceTag = sourceTag;
        this.scope = scope;
        this.journal = journal;
        this.dispatcher = dispatcher;
    }
}
