/*
 * The lock object CallSession synchronizes on while it initializes the WebRTC SDK once per process.
 */
package app.rtc;

public final class InitLock {
}
