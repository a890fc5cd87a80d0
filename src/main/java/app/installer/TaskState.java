/*
 * Four states of a task, from waiting and running to its outcome.
 */
package app.installer;

public enum TaskState {
    WAITING,
    RUNNING,
    SUCCESS,
    FAILED
}
