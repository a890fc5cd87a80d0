/*
 * Process-wide setting read by VersionStore.find: when set, only the saved record of this vehicle
 * is used. Nothing sets it by default (null).
 */
package app.installer;

public final class AppConfig {
    public static volatile String expectedVehicle;

    private AppConfig() {
    }
}
