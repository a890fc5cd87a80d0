/*
 * Immutable holder of a vehicle's owner, session, package binding, connection flag, port, model,
 * version and description.
 */
package app.installer;

/** Snapshot of a vehicle entry. */
public final class VehicleState {
     public final PackageCleaner owner;
     public final User session;
     public final PackageEntry binding;
     public final boolean connected;
     public final int port;
     public final String model, description; public final int version;
     /**
      * Idle means the binding entry is not marked installed; binding must be non-null.
      */
     public final boolean isIdle() { return !binding.installed; }
     public VehicleState(PackageCleaner owner, User session, PackageEntry binding, boolean connected, int port, String model, int version, String description) {
         this.owner = owner;
         this.session = session; this.binding = binding; this.connected = connected; this.port = port; this.model = model;
         this.version = version; this.description = description;
     }
}
