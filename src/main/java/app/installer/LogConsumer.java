package app.installer;

import java.util.function.Consumer;

import kotlin.jvm.internal.Intrinsics;

public final class LogConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        String message = (String) obj;
        Intrinsics.checkNotNull(message);
        InstallFlow.postStatus(message, null);
    }
}
