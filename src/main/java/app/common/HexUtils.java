/*
 * Hex digit helper for RemoteStatusKt's IPv6 host parsing.
 */
package app.common;

public final class HexUtils {
    /** The value of one hex digit (either case), or -1 when c is not one. */
    public static int parseHexDigit(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }
}
