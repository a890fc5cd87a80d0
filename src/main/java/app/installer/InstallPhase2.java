package app.installer;

/**
 * Phases an InstallState2 record can be in, listed in declaration order.
 */
public enum InstallPhase2 {
    PREPARED,
    WAIT_BOOT,
    INSTALLING,
    RESTORING,
    WAIT_RESTORE_BOOT
}
