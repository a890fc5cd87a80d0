/*
 * Bundles a buffered source and sink with the Connection they belong to, so one close call ends
 * the whole exchange through that connection. Close passes true, true and null to
 * connection.finish and never touches source or sink itself.
 */
package io.buffer;

import kotlin.jvm.internal.Intrinsics;
import okio.BufferedSink;
import okio.BufferedSource;

import java.io.Closeable;

public final class SourceSinkPair implements Closeable {
    public final Connection connection;
    public final BufferedSource source;
    public final BufferedSink sink;

    public SourceSinkPair(BufferedSource source, BufferedSink sink, Connection connection) {
        // connection is stored before the checks below and is not checked itself; only source and
        // sink are.
        this.connection = connection;
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(sink, "sink");
        this.source = source;
        this.sink = sink;
    }

    @Override
    public final void close() {
        this.connection.finish(true, true, null);
    }
}
