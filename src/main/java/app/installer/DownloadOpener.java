/*
 * Opens the connection for one download attempt: a Function2 that MirrorDownloader keeps
 * as its opener and calls with the url and the offset to resume from. It hands both to
 * UpdateInstaller.openFollowingRedirects, which checks every hop against the allowlist and sends the
 * Range header when the offset is positive.
 */
package app.installer;

import kotlin.jvm.functions.Function2;

public final class DownloadOpener implements Function2 {

    @Override
    public final Object invoke(Object url, Object offset) {
        return UpdateInstaller.openFollowingRedirects((Long) offset, (String) url);
    }
}
