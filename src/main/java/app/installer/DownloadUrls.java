/*
 * Builds the ordered list of APK download URLs for the car or phone package from a provider order,
 * and checks URIs against a fixed host and path allowlist. parseProviders turns a JSON array into
 * that order, buildSourceUrls expands it into one URL per provider, and isTrustedUri gates the
 * release origin.
 */
package app.installer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public abstract class DownloadUrls {

    public static final List<String> providers = Collections.unmodifiableList(
            Arrays.asList("zalmevik", "ghfast", "github"));

    public static final List<String> downloadUrls = Collections.unmodifiableList(
            Arrays.asList(
                    "https://api.vendor.example/installers/manifest.json?view=update",
                    "https://github.com/example-owner/app-releases/releases/latest/download/manifest.json"
            ));

    /**
     * Only an exact permutation of the three defaults is kept, e.g. ["github", "zalmevik",
     * "ghfast"]; null, a wrong length, an unknown name or a repeat such as ["github", "github",
     * "zalmevik"] falls back to the defaults.
     */
    public static List<String> parseProviders(JSONArray array) {
        List<String> defaults = providers;
        if (array == null || array.length() != defaults.size()) {
            return defaults;
        }
        ArrayList<String> result = new ArrayList<>(defaults.size());
        for (int index = 0; index < array.length(); index++) {
            String provider = array.optString(index);
            if (!defaults.contains(provider) || result.contains(provider)) {
                return defaults;
            }
            result.add(provider);
        }
        return Collections.unmodifiableList(result);
    }

    public static List<String> buildSourceUrls(
            String channel, String mobileVersion, String apkSha256, String githubUrl, List<String> providerList) {
        if (!"car".equals(channel) && !"phone".equals(channel)) {
            throw new IllegalArgumentException("不支持的安装包");
        }
        String zalmevikUrl = "https://api.vendor.example/api/installers/" + channel;
        String origin = githubUrl;
        // githubUrl must be non-null; an empty one means the release URL is derived from the hash
        // and version.
        if (origin.isEmpty()) {
            // Without a 64-character lowercase hex hash and a version of two to four dotted
            // numbers, only the vendor API URL is returned and providerList is ignored.
            if (!apkSha256.matches("[a-f0-9]{64}") || !mobileVersion.matches("[0-9]+(?:\\.[0-9]+){1,3}")) {
                return Collections.singletonList(zalmevikUrl);
            }
            // For channel "phone" and version "1.2.3" the asset is "app-mobile-1.2.3.apk", placed
            // under the release tag "apk-" followed by the hash.
            String asset = "app-" + (channel.equals("car") ? "car" : "mobile")
                    + "-" + mobileVersion + ".apk";
            origin = "https://github.com/example-owner/app-releases/releases/download/apk-"
                    + apkSha256 + "/" + asset;
        }
        // A supplied or derived origin must lie under the release download path and pass
        // isTrustedUri; URI.create itself throws IllegalArgumentException on a malformed string.
        if (!origin.startsWith("https://github.com/example-owner/app-releases/releases/download/apk-")
                || !isTrustedUri(URI.create(origin))) {
            throw new IllegalArgumentException("发布资源地址不正确");
        }

        ArrayList<String> result = new ArrayList<>(providers.size());
        // Output order follows the provider list, with null meaning the defaults; duplicates are
        // not removed here, and an unknown name throws.
        for (String provider : (providerList == null ? providers : providerList)) {
            switch (provider) {
                case "zalmevik":
                    result.add(zalmevikUrl);
                    break;
                case "github":
                    result.add(origin);
                    break;
                case "ghfast":
                    // The mirror entry is the mirror prefix followed by the whole origin URL.
                    result.add("https://ghfast.top/" + origin);
                    break;
                default:
                    throw new IllegalArgumentException("不支持的下载源");
            }
        }
        return result;
    }

    public static boolean isTrustedUri(URI uri) {
        // Rejects any scheme but https, any user-info part and any explicit port other than 443;
        // getPort is -1 when no port is given.
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Hosts match exactly and case-sensitively: the vendor API host accepts any path, GitHub
        // and the mirror accept only the release paths, the QA host is refused, and any other host
        // passes only if it ends with ".githubusercontent.com".
        switch (host) {
            case "api.vendor.example":
                return true;
            case "github.com":
                return uri.getPath().startsWith("/example-owner/app-releases/releases/");
            case "ghfast.top":
                return uri.getPath().startsWith(
                        "/https://github.com/example-owner/app-releases/releases/download/");
            case "remote-qa.vendor.example":
                return false;
            default:
                return host.endsWith(".githubusercontent.com");
        }
    }
}
