/*
 * Immutable value for an offered update: the installed version code and name, when known, and the
 * offered code, name and release notes. isNewer compares the two codes. equals, hashCode and
 * toString cover every field, plus an onlineChecked flag that is always true.
 */
package app.installer;

import java.util.Objects;

public final class UpdateOffer {
    /**
     * Null when no installed version is known.
     */
    public final Long installedCode;
    public final String installedName;
    public final long code;
    public final String name;
    public final String releaseNotes;

    public UpdateOffer(
            Long installedCode,
            String installedName,
            long code,
            String name,
            String releaseNotes
    ) {
        this.installedCode = installedCode;
        this.installedName = installedName;
        this.code = code;
        this.name = name;
        this.releaseNotes = releaseNotes;
    }

    public final boolean isNewer() {
        // With nothing installed, any offer counts as newer. Otherwise only a strictly larger code
        // does, so an equal code is not newer.
        return installedCode == null || code > installedCode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UpdateOffer)) return false;
        UpdateOffer offer = (UpdateOffer) other;
        return Objects.equals(installedCode, offer.installedCode)
                && Objects.equals(installedName, offer.installedName)
                && code == offer.code
                && Objects.equals(name, offer.name)
                && Objects.equals(releaseNotes, offer.releaseNotes);
    }

    @Override
    public final int hashCode() {
        // Each step adds one field's hash and then multiplies by 31, in field order, so equal
        // offers always hash alike.
        int result = (installedCode == null ? 0 : installedCode.hashCode()) * 31;
        result = (result + (installedName != null ? installedName.hashCode() : 0)) * 31;
        result = (Long.hashCode(code) + result) * 31;
        result = CoreUtilsKt.hashCombineString(name, result, 31);
        // onlineChecked is always true
        result = (Boolean.hashCode(true) + result) * 31;
        return Objects.hashCode(releaseNotes) + result;
    }

    @Override
    public final String toString() {
        // onlineChecked is written as fixed text, matching the constant that hashCode folds in.
        return new StringBuilder("Offer(installedCode=").append(installedCode)
                .append(", installedName=").append(installedName)
                .append(", code=").append(code)
                .append(", name=").append(name)
                .append(", onlineChecked=true, releaseNotes=")
                .append(releaseNotes).append(")").toString();
    }
}
