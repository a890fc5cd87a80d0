/*
 * The form of a boot id in an install-state document (RemoteStatusKt.parseStateJson): a UUID as the
 * kernel writes it, lower-case hex.
 */
package app.installer;

import kotlin.text.Regex;

public final class BootIdFormat {
    public static final Regex UUID_PATTERN = new Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
}
