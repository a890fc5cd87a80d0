/*
 * Holds a boot string, a map of states and a standard-install flag, with equals, hashCode and
 * toString that compare and print by the values of all three fields.
 */
package app.installer;

import java.util.LinkedHashMap;

public final class Snapshot {
    
    public final String boot;
    
    public final LinkedHashMap states;
    
    public final boolean standardInstall;
    
    public Snapshot(String boot, LinkedHashMap states, boolean standardInstall) {
        this.boot = boot;
        this.states = states;
        this.standardInstall = standardInstall;
    }
    
    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Snapshot) {
                Snapshot other = (Snapshot) o;
                String otherBoot = other.boot;
                if (this.boot.equals(otherBoot) && states.equals(other.states) && standardInstall == other.standardInstall) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    @Override
    public final int hashCode() {
        // Combines the fields in order with a multiplier of 31, ((boot*31 + states)*31 + flag),
        // which keeps it consistent with equals.
        int hash = boot.hashCode() * 31;
        int hash1 = (states.hashCode() + hash) * 31;
        return Boolean.hashCode(standardInstall) + hash1;
    }
    
    @Override
    public final String toString() {
        return "Snapshot(boot=" + boot + ", states=" + states + ", standardInstall=" + standardInstall + ")";
    }
}
