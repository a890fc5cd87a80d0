/*
 * Four phases that a StepResult names as its next step.
 */
package app.installer;

public enum StepState {
    NORMAL,
    PREPARE,
    CONTINUE,
    STOP
}
