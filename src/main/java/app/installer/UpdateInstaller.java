/*
 * Fetches update release metadata, downloads the matching APK and returns it only after it passes
 * integrity and identity checks. Manifest text comes through fetchText, which relies on
 * openFollowingRedirects. retryUntilSuccess walks the manifest URLs, and parseManifest,
 * parseManifestEntry and parsePublishedApk turn the JSON into a validated PublishedApk that toJson
 * can write back. downloadUpdate uses that record to reuse a cached file, finish a partial one or
 * download afresh, and every path ends in a digest check and verifyInstalledPackage. Checked
 * failures surface as unchecked throws through sneakyThrow.
 */
package app.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateInstaller {
  public static final UpdateInstaller INSTANCE = new UpdateInstaller();

  /**
   * Reads the whole body of url after following redirects and decodes it as UTF-8 in 8 KiB chunks.
   * The size check runs before each write, so a body of exactly 1,048,576 bytes passes and one
   * more byte fails. The connection is disconnected on both the success and the error path.
   */
  public static final String fetchText(UpdateInstaller installer, String url) {
    try {
      HttpURLConnection connection = openFollowingRedirects(0L, url);
      String text;
      try {
        InputStream inputStream = connection.getInputStream();
        try {
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          while (true) {
            int read = inputStream.read(buffer);
            if (read < 0) {
              break;
            }
            // Responses larger than 1 MiB are rejected
            if (stream.size() + read > 1048576) {
              throw new IllegalStateException("Check failed.");
            }
            stream.write(buffer, 0, read);
          }
          text = stream.toString("UTF-8");
        } catch (Throwable e) {
          adbwifi.VehicleBinding.closeFinally(inputStream, e);
          throw e;
        }
        inputStream.close();
      } catch (Throwable e) {
        connection.disconnect();
        throw e;
      }
      connection.disconnect();
      return text;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Files live in the cache's updates directory, named by the expected SHA-256 with ".apk" for
   * finished files and ".part" for partial ones, so files for different hashes never collide.
   * Three paths are tried in order. First, a cached .apk that passes the digest check. Second, a
   * .part already at full size that passes it and is renamed. Third, a fresh download. Each path
   * ends with the identity check and a progress report of 100.
   */
  public static File downloadUpdate(Context context, PublishedApk apk, Function2 onState, Function1 onProgress) {
    try {
      DownloadOpener opener = new DownloadOpener();
      File dir = new File(context.getCacheDir(), "updates");
      dir.mkdirs();
      String sha = apk.sha;
      File apkFile = new File(dir, sha.concat(".apk"));
      boolean exists = apkFile.exists();
      Object verification = Unit.INSTANCE;
      if (exists) {
        Object cached;
        try {
          verifyFileDigest(apkFile, apk);
          cached = verification;
        } catch (Throwable e) {
          cached = kotlin.ResultKt.createFailure(e);
        }
        if (!(cached instanceof Failure)) {
          onState.invoke("download_identity", -1);
          verifyInstalledPackage(context, apkFile, apk);
          onProgress.invoke(100);
          return apkFile;
        }
        // A cached file that fails the digest is deleted so the steps below start from the partial
        // file or from zero. If it cannot be deleted, the call ends with an error.
        if (!apkFile.delete()) {
          throw new IllegalStateException("无法清理损坏的更新缓存");
        }
      }
      File partFile = new File(dir, sha.concat(".part"));
      long length = partFile.length();
      long size = apk.size;
      // A partial file longer than the published size cannot be a prefix of the right file, so it
      // is discarded. A shorter one is left in place for the download task, which receives
      // partFile.
      if (length > size && !partFile.delete()) {
        throw new IllegalStateException("无法清理损坏的下载进度");
      }
      // A complete partial download only needs to be verified and renamed
      if (partFile.length() == size) {
        try {
          verifyFileDigest(partFile, apk);
        } catch (Throwable e) {
          verification = kotlin.ResultKt.createFailure(e);
        }
        if (!(verification instanceof Failure)) {
          if (!partFile.renameTo(apkFile)) {
            throw new WrappedIoException("手机无法保存更新包，请检查可用存储空间", new IOException("无法保存更新包"));
          }
          onState.invoke("download_identity", -1);
          verifyInstalledPackage(context, apkFile, apk);
          onProgress.invoke(100);
          return apkFile;
        }
        // A full-size partial file with the wrong digest is removed, so the download below starts
        // from an empty file.
        if (!partFile.delete()) {
          throw new IllegalStateException("无法清理损坏的下载进度");
        }
      }
      List urls = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.listOf(apk.url), apk.mirrors);
      String pkg = apk.pkg;
      int attempt = 0;
      String target = null;
      // Only the two known package names map to an installer target. Any other package keeps the
      // url list built above unchanged.
      if (pkg.equals("com.zalmevik.car")) {
        target = "car";
      } else if (pkg.equals("com.zalmevik.app")) {
        target = "phone";
      }
      List candidates = urls;
      // When that list contains the installer endpoint for the target, it is rebuilt by
      // InstallerSources.downloads from the version, digest and published download order. The
      // first url with the release-download prefix is carried over, or an empty string when none
      // has it.
      if (target != null && urls.contains("https://api.vendor.example/api/installers/".concat(target))) {
        String githubUrl = null;
        int count = urls.size();
        for (int i = 0; i < count; i++) {
          String candidate = (String) urls.get(i);
          if (kotlin.text.StringsKt.startsWith(candidate, "https://github.com/example-owner/app-releases/releases/download/apk-", false)) {
            githubUrl = candidate;
            break;
          }
        }
        candidates = DownloadUrls.buildSourceUrls(target, apk.version, sha, githubUrl == null ? "" : githubUrl,
            apk.downloadOrder);
      }
      // One task object serves every attempt and shares the part file, the connection opener and
      // the callbacks. attempt counts the sources that have failed so far and starts at 0.
      MirrorDownloader task = new MirrorDownloader(onState, partFile, opener, apk, apkFile, onProgress);
      // At most three distinct sources are tried
      Iterator iterator = kotlin.collections.CollectionsKt.take(kotlin.collections.CollectionsKt.distinct(candidates), 3).iterator();
      Exception lastError = null;
      while (true) {
        if (!iterator.hasNext()) {
          throw new IllegalStateException("资源包下载未完成，请检查网络后重试", lastError);
        }
        int next = attempt + 1;
        String url = (String) iterator.next();
        Object result;
        try {
          result = task.invoke(url, attempt);
        } catch (Exception e) {
          if (e instanceof WrappedIoException) {
            throw e;
          }
          lastError = e;
          attempt = next;
          continue;
        }
        apkFile = (File) result;
        onState.invoke("download_identity", -1);
        verifyInstalledPackage(context, apkFile, apk);
        onProgress.invoke(100);
        break;
      }
      return apkFile;
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Builds a PublishedApk from release JSON for the expected package. The url may be relative,
   * such as a bare path, and is resolved against the update API base before any check. It requires
   * versionCode and certificate to be present and the JSON packageName to equal packageName. The
   * resolved url must be https, pass InstallerSources.isTrustedUri, carry no user info and use the
   * default port or 443.
   */
  public static PublishedApk parsePublishedApk(JSONObject object, String packageName, String url, List mirrors)
      throws URISyntaxException, JSONException {
    if (!object.has("versionCode") || !object.has("certificate")) {
      throw new IllegalArgumentException("发布信息尚未准备完成，请稍后重试");
    }
    if (!Intrinsics.areEqual(object.getString("packageName"), packageName)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    URI uri = new URI("https://api.vendor.example").resolve(url);
    if (!Intrinsics.areEqual(uri.getScheme(), "https") || !DownloadUrls.isTrustedUri(uri) || uri.getUserInfo() != null
        || !kotlin.collections.CollectionsKt.listOf(new Integer[] { -1, 443 }).contains(uri.getPort())) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    long versionCode = object.getLong("versionCode");
    String version = object.optString("version", object.optString("versionName"));
    long size = object.getLong("size");
    String sha = object.getString("sha256");
    String certificate = object.getString("certificate");
    String resolvedUrl = uri.toString();
    String notes = object.optString("releaseNotes", "");
    String releaseNotes = kotlin.text.StringsKt.take(notes, 4000);
    PublishedApk apk = new PublishedApk(packageName, versionCode, version, size, sha, certificate, resolvedUrl, mirrors,
        releaseNotes, null);
    // Size must lie in 1..268,435,456 bytes, so 268,435,457 is rejected. sha256 must be exactly 64
    // lowercase hex characters. certificate must be one or more such digests joined by commas with
    // no spaces, the same shape as the strings it is later compared with.
    if (versionCode <= 0L || kotlin.text.StringsKt.isBlank(version) || 1L > size || size >= 268435457L
        || !CoreUtilsKt.matchesRegex("[a-f0-9]{64}", "compile(...)", sha)
        || !CoreUtilsKt.matchesRegex("[a-f0-9]{64}(,[a-f0-9]{64})*", "compile(...)", certificate)) {
      throw new IllegalArgumentException("更新发布信息不完整");
    }
    return apk;
  }

  /**
   * Manifest entries carry no url of their own. The download list is built from the entry id,
   * version, digest, githubUrl and the manifest-wide downloadOrder, and that list supplies both
   * the url and the mirrors handed to parsePublishedApk. The providers are attached to the result
   * so downloadUpdate can rebuild its sources in the same order.
   */
  public static PublishedApk parseManifestEntry(JSONObject entry, String packageName, String id, JSONObject manifest) {
    try {
      List providers = DownloadUrls.parseProviders(manifest.optJSONArray("downloadOrder"));
      String version = entry.optString("version", entry.optString("versionName"));
      String sha = entry.getString("sha256");
      String githubUrl = entry.optString("githubUrl");
      List urls = DownloadUrls.buildSourceUrls(id, version, sha, kotlin.text.StringsKt.trim(githubUrl).toString(), providers);
      Object first = kotlin.collections.CollectionsKt.first(urls);
      return PublishedApk.copyWithDownloadOrder(parsePublishedApk(entry, packageName, (String) first, kotlin.collections.CollectionsKt.drop(urls, 1)),
          providers);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Opens url and, when offset is positive, sends a Range header starting at offset. The loop
   * makes at most six requests, so a chain of up to five redirects succeeds and a sixth redirect
   * fails. A 200 is accepted even for a range request, while a 206 counts only when a range was
   * asked for.
   */
  public static HttpURLConnection openFollowingRedirects(long offset, String url) {
    try {
      URI uri = URI.create(url);
      for (int i = 0; i < 6; i++) {
        // Every hop, including the first request and each Location target, must pass
        // InstallerSources.isTrustedUri, so a redirect cannot lead off the accepted hosts.
        if (!DownloadUrls.isTrustedUri(uri)) {
          throw new IOException("下载地址不受信任");
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Redirects are followed by hand so every hop is checked
        connection.setInstanceFollowRedirects(false);
        if (offset > 0L) {
          connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        try {
          int responseCode = connection.getResponseCode();
          if (responseCode == 200 || offset > 0L && responseCode == 206) {
            return connection;
          }
          // With offset 0, a 206 reaches this test and is reported as unavailable, like any other
          // status that is not a redirect.
          if (responseCode != 301 && responseCode != 302 && responseCode != 303 && responseCode != 307
              && responseCode != 308) {
            throw new IOException("更新服务暂时不可用（" + responseCode + "）");
          }
          String location = connection.getHeaderField("Location");
          if (location == null) {
            throw new IOException("下载跳转缺少地址");
          }
          // Location is resolved against the current uri, so a relative redirect such as a bare
          // path works. The old connection is disconnected before the next hop.
          uri = uri.resolve(location);
        } catch (IOException | RuntimeException e) {
          connection.disconnect();
          throw e;
        }
        connection.disconnect();
      }
      throw new IOException("下载跳转次数过多");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Only the first entry whose id is "phone" is used. When none exists the result is null, which
   * retryUntilSuccess treats as a manifest missing the package.
   */
  public static PublishedApk findPhoneEntry(JSONObject manifest) throws JSONException {
    JSONArray entries = manifest.getJSONArray("entries");
    int length = entries.length();
    for (int i = 0; i < length; i++) {
      JSONObject entry = entries.getJSONObject(i);
      if (Intrinsics.areEqual(entry.optString("id"), "phone")) {
        return parseManifestEntry(entry, "com.zalmevik.app", "phone", manifest);
      }
    }
    return null;
  }

  /**
   * Tries each url in order and returns the first non-null parse result. Fetch errors, JSON errors
   * and a null result all move on to the next url. Only the last error is kept as the cause, and
   * an empty list throws with no cause.
   */
  public static Object retryUntilSuccess(List urls, Function1 fetch, Function1 parse) {
    Exception lastError = null;
    for (String url : (List<String>) urls) {
      try {
        Object result = parse.invoke(new JSONObject((String) fetch.invoke(url)));
        if (result == null) {
          throw new IllegalStateException("发布清单缺少所需安装包");
        }
        return result;
      } catch (Exception e) {
        lastError = e;
      }
    }
    throw new IllegalStateException("无法读取发布清单，请联网后重试", lastError);
  }

  /**
   * Reads a single-package manifest in which url and mirrors come straight from the JSON.
   * downloadOrder is optional and stays null when absent.
   */
  public static PublishedApk parseManifest(String json, String packageName) throws URISyntaxException, JSONException {
    JSONObject object = new JSONObject(json);
    JSONArray mirrorArray = object.getJSONArray("mirrors");
    int length = mirrorArray.length();
    kotlin.ranges.IntProgression range = adbwifi.VehicleBinding.untilExclusive(0, length);
    ArrayList mirrors = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(range, 10));
    Iterator iterator = range.iterator();
    while (((kotlin.ranges.IntProgressionIterator) iterator).hasNext()) {
      mirrors.add(mirrorArray.getString(((kotlin.ranges.IntProgressionIterator) iterator).nextInt()));
    }
    // At most two mirrors, each of them trusted
    if (mirrors.size() <= 2) {
      boolean trusted = true;
      int size = mirrors.size();
      for (int i = 0; i < size; i++) {
        String mirror = (String) mirrors.get(i);
        if (!DownloadUrls.isTrustedUri(new URI(mirror))) {
          trusted = false;
          break;
        }
      }
      if (trusted) {
        JSONArray orderArray = object.optJSONArray("downloadOrder");
        List providers = orderArray != null ? DownloadUrls.parseProviders(orderArray) : null;
        String url = object.getString("url");
        return PublishedApk.copyWithDownloadOrder(parsePublishedApk(object, packageName, url, mirrors), providers);
      }
    }
    // Reaching here means more than two mirrors or a mirror rejected by isTrustedUri. A malformed
    // mirror string fails earlier, with URISyntaxException from the URI constructor.
    throw new IllegalArgumentException("Failed requirement.");
  }

  /**
   * Writes the same keys that parseManifest and parsePublishedApk read, omitting downloadOrder
   * when it is null, so the text can be parsed back through parseManifest.
   */
  public static String toJson(PublishedApk apk) {
    try {
      JSONObject object = new JSONObject().put("packageName", apk.pkg).put("versionCode", apk.code)
          .put("version", apk.version).put("size", apk.size).put("sha256", apk.sha)
          .put("certificate", apk.certificate).put("url", apk.url).put("mirrors", new JSONArray(apk.mirrors))
          .put("releaseNotes", apk.releaseNotes);
      List downloadOrder = apk.downloadOrder;
      if (downloadOrder != null) {
        object.put("downloadOrder", new JSONArray(downloadOrder));
      }
      return object.toString();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * On API 28 and above the signers are the signingInfo content signers; below that they are the
   * older signatures array. The call fails when there are none. Each signer's encoded bytes are
   * hashed with SHA-256 and turned to text before joining, so the published certificate string
   * must list the digests in the same order and form to compare equal.
   */
  public static String signingDigest(PackageInfo info) throws IOException, NoSuchAlgorithmException {
    int sdk = Build.VERSION.SDK_INT;
    Signature[] signers;
    if (sdk >= 28) {
      SigningInfo signingInfo = info.signingInfo;
      if (signingInfo != null) {
        signers = signingInfo.getApkContentsSigners();
      } else {
        signers = null;
      }
      if (signers == null) {
        signers = new Signature[0];
      }
    } else {
      signers = info.signatures;
      if (signers == null) {
        signers = new Signature[0];
      }
    }
    if (signers.length == 0) {
      throw new IllegalStateException("无法核验安装包签名");
    }
    ArrayList digests = new ArrayList<>(signers.length);
    for (int i = 0; i < signers.length; i++) {
      Signature signature = signers[i];
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      digests.add(kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", new ResultMapper(16)));
    }
    // Sorted, comma-separated SHA-256 digests of all signers
    return kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.sorted(digests), ",", "", "", -1, "...", null);
  }

  /**
   * The length check runs first, so a file of the wrong size fails without being read. Otherwise
   * the file is hashed in 64 KiB chunks, and the text digest must equal apk.sha exactly.
   */
  public static void verifyFileDigest(File file, PublishedApk apk) {
    try {
      if (file.length() == apk.size) {
        FileInputStream stream = new FileInputStream(file);
        String digestHex;
        try {
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          byte[] buffer = new byte[65536];
          while (true) {
            int read = stream.read(buffer);
            if (read < 0) {
              break;
            }
            digest.update(buffer, 0, read);
          }
          byte[] hash = digest.digest();
          digestHex = kotlin.collections.ArraysKt.joinToString(hash, "", "", "", -1, "...", new ResultMapper(15));
        } catch (Throwable e) {
          adbwifi.VehicleBinding.closeFinally(stream, e);
          throw e;
        }
        stream.close();
        if (Intrinsics.areEqual(digestHex, apk.sha)) {
          return;
        }
      }
      throw new IllegalStateException("安装包校验失败，请重新下载");
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Checks that the APK's package name and version code equal the published ones. It then checks
   * that the APK's signer digests equal apk.certificate and that apk.certificate equals the
   * running app's own signer digests. A file passes only when it is the published release and is
   * signed by the same set as the installed app.
   */
  public static void verifyInstalledPackage(Context context, File file, PublishedApk apk) {
    try {
      String pkg = apk.pkg;
      boolean isCar = pkg.equals("com.zalmevik.car");
      long code = apk.code;
      String signerDigests;
      if (isCar) {
        // The car package is parsed and verified directly from the APK file
        RandomAccessFile apkAccess = new RandomAccessFile(file, "r");
        try {
          FileChannel channel = apkAccess.getChannel();
          com.android.apksig.internal.util.FileChannelDataSource source = new com.android.apksig.internal.util.FileChannelDataSource(channel);
          ByteBuffer manifest = com.android.apksig.apk.ApkUtils.getAndroidManifest(source);
          String manifestPackage = com.android.apksig.apk.ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate());
          // The version is read as versionCode plus an optional versionCodeMajor, and a missing
          // major leaves 0.
          long fullVersion = com.android.apksig.apk.ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest);
          // The full version puts the major value in the high 32 bits. Major 1 with versionCode 5
          // gives 4294967301, and no major with versionCode 42 gives 42.
          if (!Intrinsics.areEqual(manifestPackage, pkg) || fullVersion != code) {
            throw new IllegalStateException("安装包包名或版本与发布信息不一致");
          }
          com.android.apksig.ApkVerifier.Result result = new com.android.apksig.ApkVerifier.Builder(source).build().verify();
          if (!result.isVerified()) {
            throw new IllegalStateException("安装包签名验证失败");
          }
          List certificates = result.getSignerCertificates();
          if (certificates.isEmpty()) {
            throw new IllegalStateException("安装包签名验证失败");
          }
          // Each certificate's encoded form is hashed with SHA-256, and the digests are joined
          // like signingDigest's result so they can be compared with apk.certificate.
          ArrayList digests = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(certificates, 10));
          int size = certificates.size();
          for (int i = 0; i < size; i++) {
            Certificate certificate = (X509Certificate) certificates.get(i);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            digests.add(kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", new ResultMapper(9)));
          }
          signerDigests = kotlin.collections.CollectionsKt.joinToString(kotlin.collections.CollectionsKt.sorted(digests), ",", "", "", -1, "...", null);
        } catch (Throwable e) {
          adbwifi.VehicleBinding.closeFinally(apkAccess, e);
          throw e;
        }
        apkAccess.close();
      } else {
        PackageManager packageManager = context.getPackageManager();
        String path = file.getPath();
        int sdk = Build.VERSION.SDK_INT;
        // Other packages go through getPackageArchiveInfo. It requests GET_SIGNING_CERTIFICATES
        // on API 28 and above and GET_SIGNATURES below, matching the fields signingDigest reads. Below API 28 versionCode is widened as an unsigned 32-bit value.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(path, sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
        if (archiveInfo == null) {
          throw new IllegalStateException("安装包无法解析");
        }
        if (!Intrinsics.areEqual(archiveInfo.packageName, pkg) || (sdk >= 28 ? archiveInfo.getLongVersionCode()
            : archiveInfo.versionCode & 0xffffffffL) != code) {
          throw new IllegalStateException("安装包身份与发布信息不一致");
        }
        signerDigests = signingDigest(archiveInfo);
      }
      // The running app is read with the same flags, so its digests come out in the same form as
      // the APK's.
      PackageInfo ownInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
      String ownDigests = signingDigest(ownInfo);
      String certificate = apk.certificate;
      // The update must match both the published certificate and the running app
      if (!Intrinsics.areEqual(signerDigests, certificate) || !certificate.equals(ownDigests)) {
        throw new IllegalStateException("安装包签名与发布信息或当前应用不一致");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Walks the manifest URLs through retryUntilSuccess and returns the car package record from the
   * first manifest that yields one. The two references are the fetch and parse steps given to that
   * loop.
   */
  public final PublishedApk loadCarFromManifest(Context context) {
    List urls = DownloadUrls.downloadUrls;
    return (PublishedApk) retryUntilSuccess(urls,
        new InstallerReference(1, this, UpdateInstaller.class, "json", "json(Ljava/lang/String;)Ljava/lang/String;", 1),
        new InstallerReference(1, this, UpdateInstaller.class, "carFromManifest",
            "carFromManifest$installer_phoneRelease(Lorg/json/JSONObject;)Lcom/zalmevik/installer/PublishedApk;", 2));
  }

  /**
   * The parse step of loadCarFromManifest: the manifest's "car" entry as the car package record,
   * or null when the manifest has none (retryUntilSuccess then moves on to the next url).
   */
  public final PublishedApk carFromManifest(JSONObject manifest) {
    JSONObject car = manifest.optJSONObject("car");
    return car != null ? parseManifestEntry(car, "com.zalmevik.car", "car", manifest) : null;
  }

  /**
   * Uses the same loop and fetch step as loadCarFromManifest with a different parse step, and
   * returns the result as a JSONObject.
   */
  public final JSONObject loadManifestJson() {
    List urls = DownloadUrls.downloadUrls;
    return (JSONObject) retryUntilSuccess(urls,
        new InstallerReference(1, this, UpdateInstaller.class, "json", "json(Ljava/lang/String;)Ljava/lang/String;", 3),
        new ResultMapper(17));
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The method is declared to return RuntimeException so callers can write throw sneakyThrow(e),
    // but it never returns normally. Because T is erased, the cast cannot fail at runtime.
    throw (T) thrown;
  }
}
