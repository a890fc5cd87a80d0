/*
 * Utility routines for a tool that reaches the device's own ADB daemon over TCP and binds it to a
 * car head unit over Wi-Fi. Shell output is parsed into titled sections, and a binding payload is
 * fetched through a `content call` command. The payload's base URL and token are then paired with
 * a site-local Wi-Fi gateway whose status query reports it bound. ADB ports come from system
 * properties read with `getprop`, and `connectFirstPort` tries them in order. An APK source-stamp
 * certificate lineage is parsed and verified, alongside small rounding, formatting and exception
 * helpers.
 */
package adbwifi;

import binding.BindingResult;
import app.installer.ListItem;
import app.installer.ResultMapper;
import app.installer.Section;
import app.installer.ShellFunction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite;
import com.android.apksig.internal.apk.SignatureAlgorithm;
import com.android.apksig.internal.apk.stamp.SourceStampCertificateLineage;
import com.android.apksig.internal.util.GuaranteedEncodedFormX509Certificate;
import com.android.apksig.internal.util.Pair;
import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class AdbHelper {
    /**
     * Checks the Java matcher first so a missing match returns null cheaply, then rebuilds the
     * match as a Kotlin `MatchResult` from the same pattern and start index so callers can read
     * `getGroupValues()`.
     */
    public static final MatchResult findMatch(Matcher matcher, int index, CharSequence charSequence) {
        if (!matcher.find(index)) {
            return null;
        }
        return new Regex(matcher.pattern()).find(charSequence, index);
    }

    public static boolean containsMatch(String str) {
        Pattern compile = Pattern.compile("");
        return compile.matcher(str).find();
    }

    /**
     * Only the first 4000 characters of the output are read, so a longer dump is cut off mid-line.
     * The lines are then mapped and filtered by `ResultMapper` before grouping, and a null output
     * is treated as empty.
     */
    public static ArrayList parseSections(String output) {
        Sequence lines = StringsKt.lineSequence(StringsKt.take(output == null ? "" : output, 4000));
        Sequence mapped = SequencesKt.map(lines, new ResultMapper(18));
        List list = SequencesKt.toList(SequencesKt.filter(mapped, new ResultMapper(19)));
        ArrayList arrayList = new ArrayList();
        ArrayList items = new ArrayList();
        Iterator it = list.iterator();
        int index = 0;
        String str = "";
        while (it.hasNext()) {
            Object next = it.next();
            int nextIndex = index + 1;
            // A negative index can only come from int overflow after more than `Integer.MAX_VALUE`
            // lines, which the Kotlin helper reports as an error.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String line = (String) next;
            // The title strips a leading "## " and a trailing ":" before trimming, so "## Apps:"
            // yields "Apps".
            String title = StringsKt.trim(StringsKt.removeSuffix(StringsKt.removeSuffix(StringsKt.removePrefix(line, "## "), ""), ":")).toString();
            if (containsMatch(line) || !setOf(new String[]{"", "", ""}).contains(title)) {
                // a heading line, or a line followed by a matching one, starts a new section
                boolean startsSection = false;
                if (!containsMatch(line) && !StringsKt.contains(line, (char) 65372, false)) {
                    if (StringsKt.startsWith(line, "## ", false)) {
                        startsSection = true;
                    } else {
                        String following = (String) CollectionsKt.getOrNull(list, nextIndex);
                        startsSection = following != null && containsMatch(following);
                    }
                }
                if (startsSection) {
                    // A section is emitted only when it collected items, so a heading directly
                    // followed by another heading is dropped together with its title.
                    if (!items.isEmpty()) {
                        arrayList.add(new Section(str, CollectionsKt.toList(items)));
                    }
                    items = new ArrayList();
                    str = title;
                } else {
                    Pattern compile = Pattern.compile("");
                    String replaceAll = compile.matcher(line).replaceAll("");
                    // The split stops at three parts, so any further separators stay inside the
                    // third field.
                    List parts = StringsKt.split(replaceAll, new char[]{}, false, 3);
                    // A line becomes a three-field item only when it has at least two parts and
                    // its first part is in the known set; otherwise the whole cleaned line is kept
                    // as the item's text with empty first and third fields.
                    ListItem listItem = parts.size() >= 2 && setOf(new String[]{"", "", "", ""}).contains(parts.get(0)) ? new ListItem((String) parts.get(0), (String) parts.get(1), 2 < parts.size() ? (String) parts.get(2) : "") : new ListItem("", replaceAll, "");
                    items.add(listItem);
                }
            }
            index = nextIndex;
        }
        // Flushes the last open section, since the loop only emits a section when a later heading
        // starts.
        if (!items.isEmpty()) {
            arrayList.add(new Section(str, CollectionsKt.toList(items)));
        }
        new ArrayList();
        return arrayList;
    }

    /**
     * Returns an empty set for no arguments, a singleton for one, and otherwise a `LinkedHashSet`
     * pre-sized by `mapCapacity`. Iteration order follows the arguments and duplicates collapse,
     * so ("a", "b", "a") gives {a, b}.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length != 0) {
            if (length != 1) {
                LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(elements.length));
                for (Object element : elements) {
                    linkedHashSet.add(element);
                }
                return linkedHashSet;
            }
            return Collections.singleton(elements[0]);
        }
        return EmptySet.INSTANCE;
    }

    /**
     * Unwraps a Kotlin `Result` value: a success returns normally and a failure rethrows its
     * stored exception unchecked.
     */
    public static final void rethrowResult(Object obj) {
        if (!(obj instanceof Result.Failure)) {
            return;
        }
        throw sneakyThrow(((Result.Failure) obj).exception);
    }

    public static final Result.Failure toResult(Throwable th) {
        return new Result.Failure(th);
    }

    /**
     * Picks the unit by magnitude and rounds half away from zero by adding or subtracting half a
     * unit before the integer division. For example 1,500,000 ns is below 999,500,000 but not
     * below 999,500, so it becomes (1,500,000 + 500,000) / 1,000,000 = 2 ms. The 999,500 and
     * 999,500,000 bounds keep values that would round up to 1000 of one unit in the next unit
     * instead.
     */
    public static final String formatNanos(long nanos) {
        return String.format("", Arrays.copyOf(new Object[]{nanos <= -999500000L ? (nanos - 500000000) / 1000000000 + "" : nanos <= -999500L ? (nanos - 500000) / 1000000 + "" : nanos <= 0L ? (nanos - 500) / 1000 + "" : nanos < 999500L ? (nanos + 500) / 1000 + "" : nanos < 999500000L ? (nanos + 500000) / 1000000 + "" : (nanos + 500000000) / 1000000000 + ""}, 1));
    }

    public static final byte[] readAllBytes(FileInputStream fileInputStream) throws IOException {
        // `available()` is only a sizing hint for the output buffer; the loop reads until `read`
        // returns -1, so the whole stream is consumed whatever it reports.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, fileInputStream.available()));
        byte[] bArr = new byte[8192];
        for (int read = fileInputStream.read(bArr); read >= 0; read = fileInputStream.read(bArr)) {
            byteArrayOutputStream.write(bArr, 0, read);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return byteArray;
    }

    /**
     * Runs `content call` as the given user against the `<method>.installation-binding` provider
     * and calls `command` on it, adding `--arg <host>` only when a host is given. The response is
     * expected to carry `payload=` followed by base64url text, which is decoded to UTF-8 JSON.
     */
    public static final JSONObject queryBindingPayload(ShellFunction shell, int sharedUid, String method, String command, String hostAddress) throws JSONException {
        String str;
        if (hostAddress != null) {
            str = " --arg ".concat(hostAddress);
        } else {
            str = null;
        }
        if (str == null) {
            str = "";
        }
        String response = (String) shell.invoke("content call --user " + sharedUid + " --uri content://" + method + ".installation-binding --method " + command + str);
        Matcher matcher = Pattern.compile("payload=([A-Za-z0-9_-]+)").matcher(response);
        MatchResult findMatch = findMatch(matcher, 0, response);
        if (findMatch == null) {
            throw new IllegalStateException("车机版本尚不支持自动绑定或连接已中断，请更新车机后重试，也可扫码绑定");
        } else {
            String payload = (String) ((List) findMatch.getGroupValues()).get(1);
            if (payload != null) {
                // Payloads longer than 8192 characters are rejected before decoding.
                if (payload.length() <= 8192) {
                    // Flags 11 are `URL_SAFE | NO_WRAP | NO_PADDING` (8 + 2 + 1), matching the `-`
                    // and `_` alphabet accepted by the regex above.
                    byte[] decode = Base64.decode(payload, 11);
                    return new JSONObject(new String(decode, Charsets.UTF_8));
                }
                throw new IllegalStateException("绑定响应无效");
            }
            throw new IllegalStateException("车机版本尚不支持自动绑定或连接已中断，请更新车机后重试，也可扫码绑定");
        }
    }

    /**
     * Scans every network that has Wi-Fi transport and collects the IPv4 gateways of its default
     * routes, keeping only site-local addresses. Only the first distinct gateway per network is
     * tried. The JSON must hold `base` and `token`, or `getString` throws. Returns the first
     * candidate whose status query reports `bound`, or null when none does.
     */
    public static BindingResult findBindableNetwork(Context context, JSONObject jSONObject) throws IOException, NoSuchAlgorithmException, JSONException {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network[] allNetworks = connectivityManager.getAllNetworks();
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                // Wi-Fi transport
                if (networkCapabilities.hasTransport(1)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    Iterable routes = linkProperties != null ? linkProperties.getRoutes() : null;
                    if (routes == null) {
                        routes = EmptyList.INSTANCE;
                    }
                    ArrayList defaultRoutes = new ArrayList();
                    for (Object route : routes) {
                        if (((RouteInfo) route).isDefaultRoute()) {
                            defaultRoutes.add(route);
                        }
                    }
                    ArrayList arrayList = new ArrayList();
                    Iterator it = defaultRoutes.iterator();
                    while (it.hasNext()) {
                        InetAddress gateway = ((RouteInfo) it.next()).getGateway();
                        Inet4Address inet4Address = null;
                        if (gateway instanceof Inet4Address) {
                            inet4Address = (Inet4Address) gateway;
                        }
                        if (inet4Address != null) {
                            arrayList.add(inet4Address);
                        }
                    }
                    ArrayList siteLocal = new ArrayList();
                    Iterator gatewayIterator = arrayList.iterator();
                    while (gatewayIterator.hasNext()) {
                        Object next = gatewayIterator.next();
                        if (((Inet4Address) next).isSiteLocalAddress()) {
                            siteLocal.add(next);
                        }
                    }
                    Iterator candidateIterator = ((List) CollectionsKt.take(CollectionsKt.distinct(siteLocal), 1)).iterator();
                    while (candidateIterator.hasNext()) {
                        String host = ((Inet4Address) candidateIterator.next()).getHostAddress();
                        String base = jSONObject.getString("base");
                        String token = jSONObject.getString("token");
                        BindingResult bindingResult = new BindingResult();
                        bindingResult.network = network;
                        bindingResult.host = host;
                        bindingResult.baseUrl = base;
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        // Only a SHA-256 digest of the token is stored; each byte is rendered by
                        // `ResultMapper(21)` and joined with no separator or limit.
                        byte[] digest = messageDigest.digest(token.getBytes(Charsets.UTF_8));
                        bindingResult.tokenHash = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ResultMapper(21));
                        Object result;
                        // Any exception from the status query, including network errors, is caught
                        // and counted as not bound, so the scan moves on to the next network.
                        try {
                            result = Boolean.valueOf(BindingResult.queryStatus(bindingResult).optBoolean("bound"));
                        } catch (Throwable th) {
                            result = toResult(th);
                        }
                        if (result instanceof Result.Failure) {
                            result = Boolean.FALSE;
                        }
                        if (((Boolean) result).booleanValue()) {
                            return bindingResult;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tries each port in list order with a 1000 ms connect timeout (`max(1, min(1000, 1000))`) and
     * returns the first socket that connects. Each failed attempt is closed and attached as
     * suppressed to one summary `IOException`, which is thrown unchecked if every port fails. An
     * interrupted thread stops the scan with `InterruptedIOException`.
     */
    public static Socket connectFirstPort(ArrayList arrayList) {
        try {
            IOException iOException = new IOException("无法连接本机 ADB，已尝试端口 " + arrayList + "");
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                int port = (Integer) it.next();
                if (!Thread.currentThread().isInterrupted()) {
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress("", port), Math.max(1, Math.min(1000, 1000)));
                        return socket;
                    } catch (IOException connectError) {
                        iOException.addSuppressed(connectError);
                        socket.close();
                    }
                } else {
                    throw new InterruptedIOException("");
                }
            }
            throw iOException;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static ArrayList getAdbPorts() {
        // Candidate order is `service.adb.tcp.port`, then `persist.adb.tcp.port`, then the default
        // 5555. The `LinkedHashSet` keeps that order and drops repeats, so both properties set to
        // 5555 give [5555].
        String[] strArr = {getSystemProperty("service.adb.tcp.port"), getSystemProperty("persist.adb.tcp.port"), "5555"};
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        for (int index = 0; index < 3; index++) {
            String str = strArr[index];
            if (str != null) {
                String trim = str.trim();
                // Only 1 to 5 digits within 1..65535 are kept, so a blank, non-numeric or
                // out-of-range value such as 70000 is skipped.
                if (trim.matches("[0-9]{1,5}")) {
                    int parseInt = Integer.parseInt(trim);
                    if (parseInt > 0 && parseInt <= 65535) {
                        linkedHashSet.add(Integer.valueOf(parseInt));
                    }
                }
            }
        }
        return new ArrayList(linkedHashSet);
    }

    /**
     * Runs `getprop` with a 300 ms limit and treats a timeout, a nonzero exit or an `IOException`
     * as an empty result. Only one `read` of up to 64 bytes is taken, decoded as US-ASCII and
     * trimmed. Interruption is rethrown unchecked, and the process is destroyed in every case.
     */
    public static String getSystemProperty(String key) {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/getprop", key).start();
            if (!process.waitFor(300L, TimeUnit.MILLISECONDS) || process.exitValue() != 0) {
                return "";
            }
            String str;
            try (InputStream inputStream = process.getInputStream()) {
                byte[] bArr = new byte[64];
                int read = inputStream.read(bArr);
                str = read <= 0 ? "" : new String(bArr, 0, read, StandardCharsets.US_ASCII).trim();
            }
            return str;
        } catch (IOException unused) {
            return "";
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Values beyond the int range clamp to `Integer.MAX_VALUE` or `MIN_VALUE` (3e9 gives
     * 2147483647), others use `Math.round`, which rounds halves up: 2.5 gives 3 and -2.5 gives -2.
     * NaN throws.
     */
    public static int roundDoubleToInt(double value) {
        if (!Double.isNaN(value)) {
            if (value > 2.147483647E9d) {
                return Integer.MAX_VALUE;
            }
            if (value < -2.147483648E9d) {
                return Integer.MIN_VALUE;
            }
            return (int) Math.round(value);
        }
        throw new IllegalArgumentException("Cannot round NaN value.");
    }

    /**
     * `Math.round(float)` already saturates at the int bounds, so only NaN needs a separate check.
     */
    public static int roundFloatToInt(float value) {
        if (!Float.isNaN(value)) {
            return Math.round(value);
        }
        throw new IllegalArgumentException("Cannot round NaN value.");
    }

    /**
     * Widening to double is exact, so rounding the double gives the same result as the float while
     * returning a long.
     */
    public static long roundFloatToLong(float value) {
        double widened = (double) value;
        if (!Double.isNaN(widened)) {
            return Math.round(widened);
        }
        throw new IllegalArgumentException("Cannot round NaN value.");
    }

    /**
     * Parses a little-endian lineage: an int version that must be 1, then length-prefixed nodes
     * until the buffer is empty. Each node holds a signed-data slice, flags, an algorithm id and a
     * signature. The signed data holds a length-prefixed certificate and the algorithm id it was
     * signed with. A null or empty buffer returns null, and a big-endian buffer is rejected.
     */
    public static ArrayList readSigningLineage(ByteBuffer byteBuffer) throws IOException {
        ArrayList arrayList = new ArrayList();
        GuaranteedEncodedFormX509Certificate previousCert = null;
        if (byteBuffer == null || !byteBuffer.hasRemaining()) {
            return null;
        }
        if (byteBuffer.order() == ByteOrder.LITTLE_ENDIAN) {
            CertificateFactory certificateFactory;
            int certIndex;
            try {
                certificateFactory = CertificateFactory.getInstance("X.509");
                certIndex = 0;
            } catch (CertificateException e) {
                throw new IllegalStateException("Failed to obtain X.509 CertificateFactory", e);
            }
            try {
                if (byteBuffer.getInt() != 1) {
                    throw new IllegalArgumentException("Encoded SigningCertificateLineage has a version different than any of which we are aware");
                }
                HashSet hashSet = new HashSet();
                int previousAlgorithmId = 0;
                while (byteBuffer.hasRemaining()) {
                    certIndex++;
                    ByteBuffer nodeBytes = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(byteBuffer);
                    ByteBuffer signedData = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(nodeBytes);
                    int flags = nodeBytes.getInt();
                    int algorithmId = nodeBytes.getInt();
                    // Each node's signature is checked with the previous node's certificate and
                    // the algorithm that node declared, so the first node, which has no
                    // predecessor, is not verified.
                    SignatureAlgorithm algorithm = SignatureAlgorithm.findById(previousAlgorithmId);
                    byte[] signature = ApkSigningBlockUtilsLite.readLengthPrefixedByteArray(nodeBytes);
                    if (previousCert != null) {
                        Pair algorithmParams = algorithm.getJcaSignatureAlgorithmAndParams();
                        Signature instance = Signature.getInstance((String) algorithmParams.getFirst());
                        instance.initVerify(previousCert.getPublicKey());
                        if (algorithmParams.getSecond() != null) {
                            instance.setParameter((AlgorithmParameterSpec) algorithmParams.getSecond());
                        }
                        instance.update(signedData);
                        if (!instance.verify(signature)) {
                            throw new SecurityException("Unable to verify signature of certificate #" + certIndex + " using " + ((String) algorithmParams.getFirst()) + " when verifying SourceStampCertificateLineage object");
                        }
                    }
                    // Verification consumed the signed-data slice, so it is rewound before the
                    // certificate and algorithm id are read from it.
                    signedData.rewind();
                    byte[] encodedCert = ApkSigningBlockUtilsLite.readLengthPrefixedByteArray(signedData);
                    int signedAlgorithmId = signedData.getInt();
                    // The algorithm id inside the signed data must equal the one the parent node
                    // declared, which ties each link to its parent's chosen algorithm.
                    if (previousCert != null && previousAlgorithmId != signedAlgorithmId) {
                        throw new SecurityException("Signing algorithm ID mismatch for certificate #" + certIndex + " when verifying SourceStampCertificateLineage object");
                    }
                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(encodedCert));
                    GuaranteedEncodedFormX509Certificate cert = new GuaranteedEncodedFormX509Certificate(x509Certificate, encodedCert);
                    // `GuaranteedEncodedFormX509Certificate` instances go into a `HashSet`, so a
                    // repeated certificate anywhere in the chain is rejected.
                    if (hashSet.contains(cert)) {
                        throw new SecurityException("Encountered duplicate entries in SigningCertificateLineage at certificate #" + certIndex + ".  All signing certificates should be unique");
                    }
                    hashSet.add(cert);
                    SignatureAlgorithm signedAlgorithm = SignatureAlgorithm.findById(signedAlgorithmId);
                    SignatureAlgorithm nodeAlgorithm = SignatureAlgorithm.findById(algorithmId);
                    arrayList.add(new SourceStampCertificateLineage.SigningCertificateNode(cert, signedAlgorithm, nodeAlgorithm, signature, flags));
                    previousCert = cert;
                    previousAlgorithmId = algorithmId;
                }
                return arrayList;
            } catch (ApkFormatException | BufferUnderflowException e) {
                throw new IOException("Failed to parse SourceStampCertificateLineage object", e);
            } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | SignatureException e) {
                throw new SecurityException("Failed to verify signature over signed data for certificate #" + certIndex + " when parsing SourceStampCertificateLineage object", e);
            } catch (CertificateException e) {
                throw new SecurityException("Failed to decode certificate #" + certIndex + " when parsing SourceStampCertificateLineage object", e);
            }
        } else {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    public abstract List filterNames(String prefix, List strings);

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked at run time, so a checked exception escapes
        // without a `throws` clause. The `RuntimeException` return type lets callers write `throw
        // sneakyThrow(e)` to end a path.
        throw (T) thrown;
    }
}
