/*
 * Test helper for the update tests: makes a signing key (keytool), builds a small APK for a package
 * and version (aapt, as the build does for the app's resources) and signs it with apksig's ApkSigner,
 * publishes files in the update stand-in's folder, and tells Robolectric's package manager which
 * certificate signs the installed app (the host's part).
 */
package app.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.robolectric.Shadows;

final class UpdateFixtures {
    private UpdateFixtures() {
    }

    static KeyStore.PrivateKeyEntry newKey(File dir, String name) throws Exception {
        dir.mkdirs();
        File store = new File(dir, name + ".p12").getAbsoluteFile();
        store.delete();
        run(dir, "keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", name, "-dname", "CN=" + name,
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getAbsolutePath(), "-storepass", "secret", "-keypass", "secret");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) keys.getEntry(name, new KeyStore.PasswordProtection("secret".toCharArray()));
    }

    /** An APK holding only a manifest for pkg at versionCode, signed (v1 + v2) with key. */
    static File buildApk(File dir, String pkg, long versionCode, String versionName, KeyStore.PrivateKeyEntry key) throws Exception {
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\">"
                + "<uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"35\"/><application/></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, pkg + "-" + versionCode + "-unsigned.apk");
        run(dir, "aapt", "package", "-f", "-M", manifest.getAbsolutePath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", unsigned.getAbsolutePath());
        File signed = new File(dir, pkg + "-" + versionCode + ".apk");
        X509Certificate cert = (X509Certificate) key.getCertificate();
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", key.getPrivateKey(),
                Collections.singletonList(cert)).build();
        new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(unsigned).setOutputApk(signed)
                .setMinSdkVersion(24).build().sign();
        return signed;
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String certDigest(KeyStore.PrivateKeyEntry key) throws Exception {
        return sha256(key.getCertificate().getEncoded());
    }

    /** The host's part: the installed app (context's package) is signed by key. */
    static void installedAppSignedBy(Context context, KeyStore.PrivateKeyEntry key) throws Exception {
        PackageInfo info = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Signature signature = new Signature(key.getCertificate().getEncoded());
        info.signingInfo = signingInfo(new Signature[] {signature});
        info.signatures = new Signature[] {signature};
    }

    /**
     * The host's part for a downloaded APK: Android's package manager parses the archive that will
     * lie at path. Robolectric's cannot parse it, so the run parses apk as the host would (apksig:
     * binary manifest and verified signers) and hands that to the package manager for path.
     */
    static void hostParsesArchive(Context context, File path, File apk) throws Exception {
        PackageInfo info = new PackageInfo();
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(apk, "r")) {
            java.nio.ByteBuffer manifest = com.android.apksig.apk.ApkUtils.getAndroidManifest(
                    com.android.apksig.util.DataSources.asDataSource(file));
            info.packageName = com.android.apksig.apk.ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate());
            info.setLongVersionCode(com.android.apksig.apk.ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest));
        }
        List<Signature> signers = new java.util.ArrayList<>();
        for (X509Certificate cert : new com.android.apksig.ApkVerifier.Builder(apk).build().verify().getSignerCertificates()) {
            signers.add(new Signature(cert.getEncoded()));
        }
        info.signingInfo = signingInfo(signers.toArray(new Signature[0]));
        Shadows.shadowOf(context.getPackageManager()).setPackageArchiveInfo(path.getPath(), info);
    }

    private static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        ((org.robolectric.shadows.ShadowSigningInfo) org.robolectric.shadow.api.Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }
}
