/*
 * Mutable holder for an active flag and a progress count, defaulting to false and 0.
 */
package app.installer;

public final class PendingState {
    public boolean active;
    public int progress;
}
