/*
 * Immutable, validated parameters of an install session: vehicle, user, port, and an optional APK
 * version with its SHA-256. copy$default builds changed copies that pass the same checks, and
 * toJson writes the fields as a schema-1 JSON object.
 */
package app.installer;

import org.json.JSONObject;

import java.util.Objects;

/** Install session parameters, serialized by {@link #toJson()}. */
public final class RemoteSessionInfo {
    public final String vehicle;
    public final int user, port;
    public final Long version;
    public final String sha;
    public final boolean bindAfterInstall;

    public RemoteSessionInfo(String vehicle, int user, int port, Long version, String sha, boolean bindAfterInstall) {
        this.vehicle = vehicle;
        this.user = user;
        this.port = port;
        this.version = version;
        this.sha = sha;
        this.bindAfterInstall = bindAfterInstall;
        // vehicle must match the same pattern as sha, user must be 0 to 99999 and port 1 to 65535.
        if (!Sha256HexFormat.hexSha256Pattern.matches(vehicle) || user < 0 || user >= 100_000 || 1 > port || port >= 65536) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // version and sha are either both absent or both valid
        if ((version != null || sha != null) && (version == null || version <= 0L || sha == null || !Sha256HexFormat.hexSha256Pattern.matches(sha))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /** Copy with the fields whose bit is set in {@code mask} taken from {@code info}. */
    public static RemoteSessionInfo copy$default(RemoteSessionInfo info, int port, Long version, String sha, int mask) {
        String vehicle = info.vehicle;
        int user = info.user;
        // A set bit keeps the old field and a clear bit takes the argument; mask 0x18 takes the
        // new port but keeps version and sha. The copy is validated again by the constructor.
        int newPort = (mask & 4) != 0 ? info.port : port;
        Long newVersion = (mask & 8) != 0 ? info.version : version;
        String newSha = (mask & 0x10) != 0 ? info.sha : sha;
        boolean bindAfterInstall = info.bindAfterInstall;
        return new RemoteSessionInfo(vehicle, user, newPort, newVersion, newSha, bindAfterInstall);
    }

    public final String toJson() {
        try {
            // org.json drops a key whose put value is null, so a session without version and sha
            // has no such keys.
            JSONObject json = new JSONObject().put("schema", 1).put("vehicle", vehicle)
                    .put("user", user).put("port", port).put("version", version).put("sha", sha)
                    .put("bindAfterInstall", bindAfterInstall);
            return json.toString();
        } catch (Throwable e) { throw sneakyThrow(e); }
    }

    public final int getPort() {
        return port;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoteSessionInfo)) {
            return false;
        }
        RemoteSessionInfo other = (RemoteSessionInfo) o;
        if (!Objects.equals(vehicle, other.vehicle)) {
            return false;
        }
        if (user != other.user) {
            return false;
        }
        if (port != other.port) {
            return false;
        }
        if (!Objects.equals(version, other.version)) {
            return false;
        }
        if (!Objects.equals(sha, other.sha)) {
            return false;
        }
        return bindAfterInstall == other.bindAfterInstall;
    }

    @Override
    public final int hashCode() {
        // Combines the same fields as equals, with 0 for a null version or sha.
        int result = vehicle.hashCode() * 31;
        result = (Integer.hashCode(user) + result) * 31;
        result = (Integer.hashCode(port) + result) * 31;
        result = (result + (version == null ? 0 : version.hashCode())) * 31;
        result = (result + (sha != null ? sha.hashCode() : 0)) * 31;
        return Boolean.hashCode(bindAfterInstall) + result;
    }

    @Override
    public final String toString() {
        return "Session(vehicle=" + vehicle + ", user=" + user + ", port=" + port + ", version=" + version + ", sha=" + sha
                + ", bindAfterInstall=" + bindAfterInstall + ")";
    }

    /** Rethrows checked exceptions without wrapping them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
