/*
 * Names the phases an install flow can be in; NONE means no phase.
 */
package app.installer;

public enum InstallPhase {
    NONE,
    PREPARE,
    CONTINUE,
    RESTORE,
    REBOOT,
    INSPECT
}
