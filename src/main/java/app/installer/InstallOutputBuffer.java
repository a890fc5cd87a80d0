/*
 * Collects installer command output chunk by chunk into a size-capped text report. Callers write
 * bytes into chunk and call consumeChunk to decode and classify them, and getReport flushes any
 * pending bytes before it returns the text. After the text is capped, the first failure line, the
 * first verification line and a bare Success line are still remembered, so getReport can add them
 * back. pendingSkip makes the next consumed chunk count as dropped and never as success.
 */
package app.installer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class InstallOutputBuffer {
    /**
     * Cap on stored characters, 98304; a chunk plus its newline that would go past it sets
     * truncated.
     */
    private static final int MAX_CHARS = 96 * 1024;
    public final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
    public final StringBuilder output = new StringBuilder();
    public String failureText;
    public String verificationText;
    public boolean sawSuccess;
    public boolean successInOutput;
    public boolean truncated;
    public boolean pendingSkip;

    public final String getReport() {
        // Flushes bytes not yet consumed so they appear in the report.
        if (chunk.size() != 0) consumeChunk();
        String report = output.toString().trim();
        if (!truncated) return report;
        StringBuilder builder = new StringBuilder(report).append("\n[安装诊断已截断]");
        // Added only when the kept text lacks it, so a failure line never appears twice.
        if (failureText != null && !report.contains(failureText)) {
            builder.append('\n').append(failureText);
        }
        if (verificationText != null && !verificationText.equals(failureText)
            && !report.contains(verificationText)) {
            builder.append('\n').append(verificationText);
        }
        // Success was seen only in a dropped chunk, so it is stated again.
        if (sawSuccess && !successInOutput) builder.append("\nSuccess");
        return builder.toString().trim();
    }

    public final void consumeChunk() {
        String item = new String(chunk.toByteArray(), StandardCharsets.UTF_8);
        String lower = item.toLowerCase(Locale.ROOT);
        // A chunk counts as success only when it is exactly that word after trimming and is not
        // being skipped.
        boolean success = !pendingSkip && item.trim().equals("Success");
        sawSuccess |= success;
        if (failureText == null && item.contains("Failure [")) failureText = item;
        if (verificationText == null && (lower.contains("install_failed_verification_failure")
            || lower.contains("package verification result") || item.contains("仅支持安装已在应用市场上架"))) {
            verificationText = item;
        }
        // Once truncated, every later chunk is dropped, even a small one, so the kept text stays a
        // prefix. Example: with 98300 characters stored, a 3-character chunk gives 98300 + 3 + 1 =
        // 98304, which is not over the cap, so it is appended.
        if (truncated || pendingSkip || output.length() + item.length() + 1 > MAX_CHARS) {
            truncated = true;
        } else {
            output.append(item).append('\n');
            successInOutput |= success;
        }
        // Both are reset so the next chunk starts empty and a skip applies to one chunk only.
        chunk.reset();
        pendingSkip = false;
    }
}
