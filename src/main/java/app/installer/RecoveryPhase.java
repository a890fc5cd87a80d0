package app.installer;

/**
 * Phases an RepairState record can be in, listed in declaration order.
 */
public enum RecoveryPhase {
    PREPARED,
    WAIT_BOOT,
    INSTALLING,
    RESTORING,
    WAIT_RESTORE_BOOT
}
