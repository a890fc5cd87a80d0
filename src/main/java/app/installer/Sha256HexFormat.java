/*
 * The shape of a vehicle id and of an APK digest: 64 lowercase hex characters (a SHA-256 in hex).
 */
package app.installer;

import kotlin.text.Regex;

public final class Sha256HexFormat {
    public static final Regex hexSha256Pattern = new Regex("[a-f0-9]{64}");

    private Sha256HexFormat() {
    }
}
