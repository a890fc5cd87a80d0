/*
 * The phone's binding store and its shared view helpers (callers also name it Widgets, ViewFactory
 * and Views). SEALED is the encrypted binding store (prefs phone-binding), UNBIND the cached vehicle
 * snapshot (vehicle-snapshot.json) and SNAPSHOT the lock around it; the static methods build the
 * dialogs and views that the screens share.
 */
package app.installer;

public final class PhoneBinding {
    // ---- binding store, dialogs and view factories (phone) ----

    // ---- pairing ----

    // ---- updates and release notes ----

    // ---- cleaner ----

    // ---- light editor ----
}
