/*
 * Immutable description of a published APK: package, version code and name, size, sha,
 * certificate, url, mirror list, release notes and an optional download order.
 * copyWithDownloadOrder derives a variant that keeps every other field. Equality, hashing and
 * toString include all ten fields.
 */
package app.installer;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PublishedApk {
    public final String pkg;
    public final long code;
    public final String version;
    public final long size;
    public final String sha;
    public final String certificate;
    public final String url;
    /**
     * Checked non-null at construction; downloadOrder has no such check and may be null.
     */
    public final List mirrors;
    public final String releaseNotes;
    public final List downloadOrder;

    public PublishedApk(String pkg, long code, String version, long size, String sha, String certificate, String url, List mirrors, String releaseNotes, List downloadOrder) {
        Intrinsics.checkNotNullParameter(mirrors, "mirrors");
        this.pkg = pkg;
        this.code = code;
        this.version = version;
        this.size = size;
        this.sha = sha;
        this.certificate = certificate;
        this.url = url;
        this.mirrors = mirrors;
        this.releaseNotes = releaseNotes;
        this.downloadOrder = downloadOrder;
    }

    // Copy of the given entry with another download order
    public static PublishedApk copyWithDownloadOrder(PublishedApk apk, List downloadOrder) {
        String pkg = apk.pkg;
        String version = apk.version;
        String sha = apk.sha;
        String certificate = apk.certificate;
        String url = apk.url;
        String releaseNotes = apk.releaseNotes;
        List mirrors = apk.mirrors;
        Intrinsics.checkNotNullParameter(mirrors, "mirrors");
        // The mirrors list reference is handed over as is, so the copy and the source share the
        // same list.
        return new PublishedApk(pkg, apk.code, version, apk.size, sha, certificate, url, mirrors, releaseNotes, downloadOrder);
    }

    public final String getPkg() {
        return this.pkg;
    }

    public final String getReleaseNotes() {
        return this.releaseNotes;
    }

    public final long getSize() {
        return this.size;
    }

    public final String getVersion() {
        return this.version;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PublishedApk)) {
            return false;
        }
        PublishedApk publishedApk = (PublishedApk) other;
        // Lists are compared with equals, so mirrors and download orders with the same elements in
        // the same order are equal.
        return Intrinsics.areEqual(this.pkg, publishedApk.pkg) && this.code == publishedApk.code && Intrinsics.areEqual(this.version, publishedApk.version) && this.size == publishedApk.size && Intrinsics.areEqual(this.sha, publishedApk.sha) && Intrinsics.areEqual(this.certificate, publishedApk.certificate) && Intrinsics.areEqual(this.url, publishedApk.url) && Intrinsics.areEqual(this.mirrors, publishedApk.mirrors) && Intrinsics.areEqual(this.releaseNotes, publishedApk.releaseNotes) && Intrinsics.areEqual(this.downloadOrder, publishedApk.downloadOrder);
    }

    @Override
    public final int hashCode() {
        // pkg and mirrors are dereferenced directly, so hashCode needs them non-null; a null
        // downloadOrder adds 0. Fields fold in declaration order, with each step multiplied by 31.
        int iHashCode = (Long.hashCode(this.code) + (this.pkg.hashCode() * 31)) * 31;
        int iHashCombineString = CoreUtilsKt.hashCombineString(this.version, iHashCode, 31);
        return (this.downloadOrder == null ? 0 : this.downloadOrder.hashCode()) + CoreUtilsKt.hashCombineString(this.releaseNotes, (this.mirrors.hashCode() + CoreUtilsKt.hashCombineString(this.url, CoreUtilsKt.hashCombineString(this.certificate, CoreUtilsKt.hashCombineString(this.sha, (Long.hashCode(this.size) + iHashCombineString) * 31, 31), 31), 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        // Prints every field, including sha, certificate, url and both lists.
        return "PublishedApk(pkg=" + this.pkg + ", code=" + this.code + ", version=" + this.version + ", size=" + this.size + ", sha=" + this.sha + ", certificate=" + this.certificate + ", url=" + this.url + ", mirrors=" + this.mirrors + ", releaseNotes=" + this.releaseNotes + ", downloadOrder=" + this.downloadOrder + ")";
    }
}
