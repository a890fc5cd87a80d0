/*
 * Static helpers for an installer app: finding the Wi-Fi network and its IPv4 gateway, probing
 * hosts in parallel, turning install failures into numeric codes, starting the installer
 * foreground service, reading a cached quota and estimating server time, mu-law encoding audio
 * frames, and framing grouped byte payloads for certificate verification. Most methods stand
 * alone. serializeGroups feeds fetchAndVerifyCerts, tagClassName feeds describeTag, and
 * readStoredQuota and currentServerTime read the same "remote-status-quota" preferences. The only
 * shared mutable state used is the InstallDiagnostics.scheduled flag that initOnce flips.
 */
package app.installer.util;

import com.android.apksig.internal.util.FileChannelDataSource;
import com.android.apksig.internal.util.Pair;

import app.installer.ActionTask;
import app.installer.Connection;
import app.installer.InstallDiagnostics;
import app.installer.InstallDiagnosticsTask;
import app.installer.InstallPhase;
import app.installer.PhoneBinding;
import app.installer.ResultMapper;
import app.installer.SocketReachabilityProbe;
import app.installer.WrappedIoException;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerService;

import kotlin.Result;

import java.io.EOFException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import com.android.apksig.internal.apk.ApkSigResult;
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite;
import com.android.apksig.internal.apk.ContentDigestAlgorithm;
import com.android.apksig.internal.apk.SignatureNotFoundException;

import kotlin.jvm.internal.Intrinsics;

import com.android.apksig.internal.asn1.Asn1TagClass;
import com.android.apksig.internal.asn1.Asn1Type;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Abstract only so it cannot be instantiated; every member is static.
 */
public abstract class InstallUtils {
    /**
     * Submits one SocketReachabilityProbe per host to a 48-thread pool, then collects results in
     * input order, so the returned list keeps the order of hosts rather than the order probes
     * finished. Each get waits up to 2 seconds after the previous get returned. If every probe
     * hangs, the total wait is about 2 seconds times the number of hosts.
     */
    public static final ArrayList queryAllParallel(Network network, int port, List hosts) {
        ExecutorService executor = Executors.newFixedThreadPool(48);
        try {
            ArrayList futures = new ArrayList(CollectionsKt.collectionSizeOrDefault(hosts, 10));
            Iterator element = hosts.iterator();
            while (element.hasNext()) {
                futures.add(executor.submit(new SocketReachabilityProbe((String) element.next(), network, port)));
            }
            ArrayList reachable = new ArrayList();
            Iterator iterator = futures.iterator();
            while (iterator.hasNext()) {
                Future future = (Future) iterator.next();
                Object result;
                try {
                    // Any exception, timeout or interruption from the probe is caught and wrapped
                    // so that one bad host never aborts collection of the rest.
                    result = (String) future.get(2L, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    result = kotlin.ResultKt.createFailure(e);
                }
                // Hosts that failed or timed out are skipped.
                if (result instanceof Result.Failure) {
                    result = null;
                }
                String host = (String) result;
                // A probe that finishes but returns null is dropped the same way as a failed one.
                if (host != null) {
                    reachable.add(host);
                }
            }
            return reachable;
        } finally {
            // shutdownNow interrupts probes still running after collection ends, whether it
            // returned or threw, so no threads outlive the call.
            executor.shutdownNow();
        }
    }

    /**
     * Orders null before any non-null value. The same reference, including two nulls, compares
     * equal without calling compareTo. Example: (null, "a") gives -1, ("a", null) gives 1.
     */
    public static int compareNullSafe(final Comparable a, final Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a != null) {
            return b != null ? a.compareTo(b) : 1;
        }
        return -1;
    }

    /**
     * toIndex is an exclusive bound, so toIndex equal to size passes. Negative values are not
     * checked here.
     */
    public static final void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    /**
     * Keeps only networks whose capabilities report transport 1 (TRANSPORT_WIFI). For each one it
     * builds a Connection holding the gateway of its first IPv4 default route, or null if there is
     * none.
     */
    public static Connection findWifiRoute(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final ConnectivityManager connectivitymanager = context.getSystemService(ConnectivityManager.class);
        final Network[] availablenetworks = connectivitymanager.getAllNetworks();
        Intrinsics.checkNotNullExpressionValue(availablenetworks, "getAllNetworks(...)");
        final ArrayList wifinetworks = new ArrayList();
        final Network[] arrnetwork = availablenetworks;
        for (final Network network2 : arrnetwork) {
            final NetworkCapabilities capabilities = connectivitymanager.getNetworkCapabilities(network2);
            // A network with no capabilities, for example one that disconnected between calls, is
            // skipped.
            if (capabilities != null && capabilities.hasTransport(1)) {
                wifinetworks.add(network2);
            }
        }
        final ArrayList connections = new ArrayList(CollectionsKt.collectionSizeOrDefault(wifinetworks, 10));
        final Iterator iterator = wifinetworks.iterator();
        while (iterator.hasNext()) {
            final Object element = iterator.next();
            final Network network3 = (Network) element;
            final LinkProperties linkproperties = connectivitymanager.getLinkProperties(network3);
            String hostaddress = null;
            if (linkproperties != null) {
                final List<RouteInfo> routes = linkproperties.getRoutes();
                if (routes != null) {
                    // First default route with an IPv4 gateway.
                    RouteInfo routeinfo = null;
                    final Iterator<RouteInfo> iterator2 = routes.iterator();
                    while (iterator2.hasNext()) {
                        final RouteInfo it = iterator2.next();
                        if (it.isDefaultRoute() && it.getGateway() instanceof Inet4Address) {
                            routeinfo = it;
                            break;
                        }
                    }
                    if (routeinfo != null) {
                        final InetAddress gateway = routeinfo.getGateway();
                        if (gateway != null) {
                            hostaddress = gateway.getHostAddress();
                        }
                    }
                }
            }
            // A Connection is added even when no gateway was found, so a routeless Wi-Fi network
            // still counts toward the single-network check below and can be returned with a null
            // host.
            connections.add(new Connection(network3, hostaddress));
        }
        // Only an unambiguous single Wi-Fi network is returned.
        return connections.size() == 1 ? (Connection) connections.get(0) : null;
    }

    // Encodes a frame of 160 PCM samples with mu-law companding.
    public static byte[] encodePcmFrame(final short[] samples) {
        // Only frames of exactly 160 samples are accepted; any other length throws before anything
        // is written.
        if (samples.length != 160) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final byte[] destination = new byte[samples.length];
        final int count = samples.length;
        for (int i = 0; i < count; ++i) {
            final short sample = samples[i];
            // The short is widened to int first, so -32768 yields 32768 instead of overflowing,
            // and the clamp below then lowers it to 32635.
            final int magnitude = Math.abs(sample);
            final int clamped = (magnitude > 32635) ? 32635 : magnitude;
            // Adding 132 keeps biased between 132 and 32767, so its highest set bit falls in
            // positions 7 to 14.
            final int biased = clamped + 132;
            // The exponent is the position of the highest set bit minus 7. Example: biased 132 has
            // 24 leading zeros and gives exponent 0; biased 32767 has 17 leading zeros and gives
            // exponent 7.
            int exponent = 24 - Integer.numberOfLeadingZeros(biased);
            if (exponent < 0) {
                exponent = 0;
            }
            // Packs the sign into bit 7, the exponent into bits 4 to 6 and the four bits just
            // below the leading one into bits 0 to 3, then inverts everything. Example: sample
            // 1000 gives biased 1132, exponent 3 and mantissa (1132 >> 6) & 0xF = 1, so 0x31
            // inverts to 0xCE. Sample 0 encodes to 0xFF.
            destination[i] = (byte)~((((sample < 0) ? 128 : 0) | exponent << 4 | (biased >> exponent + 3 & 0xF)));
        }
        return destination;
    }

    // Maps an install failure to a numeric category by inspecting its cause chain and messages.
    public static int classifyInstallError(final Throwable throwable) {
        // A missing throwable is the only input that yields 0.
        if (throwable == null) {
            return 0;
        }
        final ResultMapper causeMapper = new ResultMapper(0);
        final Sequence causes = SequencesKt.<Throwable>generateSequence(new ActionTask(10, throwable), causeMapper);
        final List chain = SequencesKt.toList(SequencesKt.take(causes, 10));
        // text joins the elements of the chain with spaces, and the substring checks below match
        // against it.
        final String text = CollectionsKt.joinToString(chain, " ", "", "", -1, "...", new ResultMapper(1));
        // The order of checks sets priority. A WrappedIoException anywhere in the chain wins over
        // every message match, and message-based storage and package codes win over the type-based
        // network codes further down.
        if (!chain.isEmpty()) {
            final Iterator<Throwable> iterator2 = chain.iterator();
            while (iterator2.hasNext()) {
                if (iterator2.next() instanceof WrappedIoException) {
                    return 1;
                }
            }
        }
        // Storage exhaustion shares code 1 with a WrappedIoException found in the chain.
        if (StringsKt.contains(text, "No space left", true) || StringsKt.contains(text, "INSTALL_FAILED_INSUFFICIENT_STORAGE", false)) {
            return 1;
        }
        if (StringsKt.contains(text, "INSTALL_FAILED_UPDATE_INCOMPATIBLE", false)) {
            return 2;
        }
        if (StringsKt.contains(text, "INSTALL_FAILED_VERSION_DOWNGRADE", false)) {
            return 3;
        }
        if (StringsKt.contains(text, "INSTALL_FAILED_VERIFICATION_FAILURE", false)) {
            return 4;
        }
        // Any text containing "SHA" lands in code 5, so a message that mentions it is classified
        // here before the network-type checks are reached.
        if (StringsKt.contains(text, "\u54c8\u5e0c", false) || StringsKt.contains(text, "\u6821\u9a8c\u5931\u8d25", false) || StringsKt.contains(text, "SHA", true)) {
            return 5;
        }
        if (StringsKt.contains(text, "\u7528\u6237\u5df2\u5207\u6362", false) || StringsKt.contains(text, "\u4e0d\u662f\u672c\u6b21\u5b89\u88c5", false)) {
            return 6;
        }
        // Timeouts are checked before SocketException and EOFException, so a chain holding both a
        // timeout and a socket error yields 7, not 8.
        if (!chain.isEmpty()) {
            final Iterator<Throwable> iterator3 = chain.iterator();
            while (iterator3.hasNext()) {
                if (iterator3.next() instanceof SocketTimeoutException) {
                    return 7;
                }
            }
        }
        if (!chain.isEmpty()) {
            final List<Throwable> list = chain;
            final Iterator<Throwable> iterator4 = list.iterator();
            while (iterator4.hasNext()) {
                final Throwable it2 = iterator4.next();
                if (it2 instanceof SocketException || it2 instanceof EOFException) {
                    return 8;
                }
            }
        }
        // Text matches are checked only after the chain has been scanned for network exception
        // types, so codes 9 to 11 apply only to failures with no such exception anywhere in the
        // chain.
        if (StringsKt.contains(text, "\u62d2\u7edd\u5199\u5165", false)) {
            return 9;
        }
        if (StringsKt.contains(text, "\u6388\u6743", false)) {
            return 10;
        }
        // Both substrings must be present for code 11; either one alone falls through.
        if (StringsKt.contains(text, "\u5b89\u88c5\u5305", false) && StringsKt.contains(text, "\u7b7e\u540d", false)) {
            return 11;
        }
        // 99 marks a failure that matched none of the categories above.
        return 99;
    }

    /**
     * Turns each group's map of ContentDigestAlgorithm keys to byte payloads into one byte array per group id. Records
     * are sorted by id with Comparator.comparing(Pair::getFirst) before packing, so the output does not depend on
     * HashMap iteration order. A group with an empty inner map becomes an empty array.
     */
    public static HashMap serializeGroups(final HashMap map) {
        final HashMap hashMap = new HashMap();
        final Set<Map.Entry> entrySet = (Set<Map.Entry>) map.entrySet();
        for (final Map.Entry entry : entrySet) {
            final Map map2 = (Map) entry.getValue();
            final ArrayList list = new ArrayList();
            for (final Map.Entry entry2 : (Set<Map.Entry>) map2.entrySet()) {
                final Integer i = ((ContentDigestAlgorithm) entry2.getKey()).getId();
                final byte[] array = (byte[]) entry2.getValue();
                list.add(Pair.of(i, array));
            }
            Collections.sort(list, java.util.Comparator.comparing(Pair<Integer, byte[]>::getFirst));
            final Integer groupId = (Integer) entry.getKey();
            int total = 0;
            for (final Object pair : list) {
                // Each record adds 12 bytes of overhead: a record length, an id and a payload
                // length, all 4-byte ints. Example: a 5-byte payload takes 17 bytes.
                total += ((byte[]) ((Pair) pair).getSecond()).length + 8 + 4;
            }
            // Each record: length-prefixed (id, length-prefixed payload), little-endian.
            final ByteBuffer order = ByteBuffer.allocate(total);
            order.order(ByteOrder.LITTLE_ENDIAN);
            final Iterator iterator2 = list.iterator();
            while (iterator2.hasNext()) {
                final Pair pair = (Pair) iterator2.next();
                final byte[] array2 = (byte[]) pair.getSecond();
                // The record length counts the id, the inner length and the payload but not
                // itself, so the 5-byte payload example writes 13 here.
                order.putInt(array2.length + 4 + 4);
                order.putInt(((Integer) pair.getFirst()).intValue());
                order.putInt(array2.length);
                order.put(array2);
            }
            // total was summed exactly, so the backing array is completely filled and can be
            // returned without trimming.
            hashMap.put(groupId, order.array());
        }
        return hashMap;
    }

    /**
     * Converts by declaration ordinal, so reordering the constants of Asn1TagClass changes the returned
     * values. Ordinals above 3 throw.
     */
    public static int tagClassValue(final Asn1TagClass tagClass) {
        switch (tagClass.ordinal()) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            default: {
                throw new IllegalArgumentException("Unsupported tag class: " + tagClass);
            }
        }
    }

    /**
     * The results are tag numbers that describeTag names, for example 2 is INTEGER, 16 is SEQUENCE
     * and 24 is GENERALIZED TIME. Ordinals 5 and 6 both map to 16. Ordinals 0, 1 and anything
     * above 11 throw.
     */
    public static int dataTypeToTag(final Asn1Type dataType) {
        switch (dataType.ordinal()) {
            case 2: {
                return 2;
            }
            case 3: {
                return 6;
            }
            case 4: {
                return 4;
            }
            case 5:
            case 6: {
                return 16;
            }
            case 7: {
                return 17;
            }
            case 8: {
                return 3;
            }
            case 9: {
                return 23;
            }
            case 10: {
                return 24;
            }
            case 11: {
                return 1;
            }
            default: {
                throw new IllegalArgumentException("Unsupported data type: " + dataType);
            }
        }
    }

    /**
     * Returns the first Wi-Fi network, in getAllNetworks order, that has any IPv4 link address.
     * Unlike findWifiRoute, it needs no default route and does not reject the case of several
     * Wi-Fi networks. It returns null if none qualifies.
     */
    public static Network findIpv4WifiNetwork(final Context context) {
        final ConnectivityManager connectivitymanager = context.getSystemService(ConnectivityManager.class);
        final Network[] allNetworks = connectivitymanager.getAllNetworks();
        Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
        for (final Network network : allNetworks) {
            final NetworkCapabilities networkCapabilities = connectivitymanager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(1)) {
                final LinkProperties linkProperties = connectivitymanager.getLinkProperties(network);
                if (linkProperties == null) {
                    continue;
                }
                final List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                if (linkAddresses == null || linkAddresses.isEmpty()) {
                    continue;
                }
                final Iterator<LinkAddress> iterator2 = linkAddresses.iterator();
                while (iterator2.hasNext()) {
                    if (iterator2.next().getAddress() instanceof Inet4Address) {
                        return network;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The host is sent empty with local discovery off and automaticPhone on. The recovery action
     * travels as the enum constant's name, so the receiving side must parse that name, and
     * renaming a constant breaks any intent already pending.
     */
    public static void startInstallerService(final InstallerActivity installerActivity, final int port, final boolean install, final boolean bindOnly, final InstallPhase installPhase) {
        Intrinsics.checkNotNullParameter(installerActivity, "context");
        Intrinsics.checkNotNullParameter(installPhase, "recoveryAction");
        final Intent intent = new Intent(installerActivity, InstallerService.class).putExtra("host", "").putExtra("port", port).putExtra("install", install).putExtra("bindOnly", bindOnly).putExtra("discoverLocal", false).putExtra("automaticPhone", true).putExtra("recoveryAction", installPhase.name());
        installerActivity.startForegroundService(intent);
    }

    // Returns the cached quota only if it was stored for the current binding; any failure yields null.
    public static JSONObject readStoredQuota(final Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("remote-status-quota", Context.MODE_PRIVATE);
            // A quota written under a different binding is ignored, so switching bindings hides
            // the old cached quota without deleting it.
            if (!Intrinsics.areEqual(sharedPreferences.getString("binding", null), PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(context)))) {
                return null;
            }
            final String string = sharedPreferences.getString("quota", null);
            if (string == null) {
                return null;
            }
            // Malformed JSON throws here and the catch below turns it into null, like every other
            // failure.
            JSONObject json = new JSONObject(string);
            return json;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Adds the time elapsed since the quota was received to the server's reported time. Example:
     * serverNow 1,000,000 received 5,000 ms ago gives 1,005,000. If the local clock moved
     * backwards, elapsed time is clamped to 0. A missing serverNow counts as 0.
     */
    public static long currentServerTime(final Context context, final JSONObject jsonobject) {
        final long optLong = jsonobject.optLong("serverNow");
        final long max = System.currentTimeMillis() - context.getSharedPreferences("remote-status-quota", Context.MODE_PRIVATE).getLong("receivedAt", 0L);
        long min = max;
        if (max < 0L) {
            min = 0L;
        }
        return optLong + min;
    }

    /**
     * Calls tagClassName first, so a class outside 0 to 3 throws before the tag number is
     * examined. Unknown tag numbers are shown in hex. Example: (0, 16) gives "UNIVERSAL SEQUENCE"
     * and (2, 48) gives just "0x30".
     */
    public static String describeTag(final int tagClass, final int tagNumber) {
        final String tagClassName = tagClassName(tagClass);
        String s = null;
        switch (tagNumber) {
            default: {
                s = "0x" + Integer.toHexString(tagNumber);
                break;
            }
            case 24: {
                s = "GENERALIZED TIME";
                break;
            }
            case 23: {
                s = "UTC TIME";
                break;
            }
            case 17: {
                s = "SET";
                break;
            }
            case 16: {
                s = "SEQUENCE";
                break;
            }
            case 6: {
                s = "OBJECT IDENTIFIER";
                break;
            }
            case 5: {
                s = "NULL";
                break;
            }
            case 4: {
                s = "OCTET STRING";
                break;
            }
            case 3: {
                s = "BIT STRING";
                break;
            }
            case 2: {
                s = "INTEGER";
                break;
            }
            case 1: {
                s = "BOOLEAN";
                break;
            }
        }
        String result = null;
        if (tagClassName.isEmpty()) {
            result = s;
        }
        else {
            result = tagClassName + " " + s;
        }
        return result;
    }

    /**
     * Class 2 returns an empty name, which makes describeTag print the tag without a prefix.
     */
    public static String tagClassName(final int tagClass) {
        switch (tagClass) {
            case 0: {
                return "UNIVERSAL";
            }
            case 1: {
                return "APPLICATION";
            }
            case 2: {
                return "";
            }
            case 3: {
                return "PRIVATE";
            }
            default: {
                throw new IllegalArgumentException("Unsupported type class: " + tagClass);
            }
        }
    }

    // XORs the repeating key over every segment the cursor walks through.
    public static void xorCursor(final okio.Buffer.UnsafeCursor cursor, final byte[] key) {
        Intrinsics.checkNotNullParameter(cursor, "cursor");
        Intrinsics.checkNotNullParameter(key, "key");
        final int length = key.length;
        // keyIndex carries across loop passes, so the key continues where the previous span
        // stopped instead of restarting. Example: a 3-byte key over two 2-byte spans uses key[0],
        // key[1], then key[2], key[0].
        int keyIndex = 0;
        long offset;
        do {
            final byte[] array = cursor.data;
            int start = cursor.start;
            final int end = cursor.end;
            if (array != null) {
                while (start < end) {
                    final int n2 = keyIndex % length;
                    array[start] ^= key[n2];
                    start++;
                    // Storing n2 + 1 instead of incrementing freely keeps keyIndex no larger than
                    // the key length, however many bytes are processed.
                    keyIndex = n2 + 1;
                }
            }
            final long position = cursor.offset;
            final okio.Buffer buffer = cursor.buffer;
            Intrinsics.checkNotNull(buffer);
            // Reaching this check with cursor.offset equal to the buffer's size throws instead of
            // advancing.
            if (position == buffer.size()) {
                throw new IllegalStateException("no more bytes");
            }
            offset = cursor.offset;
        } while (cursor.seek((offset == -1L) ? 0L : (offset + (cursor.end - cursor.start))) != -1);
    }

    public static void initOnce(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // compareAndSet lets only the first call in the process schedule the task; later calls do
        // nothing, even if that task later failed.
        if (InstallDiagnostics.flushScheduled.compareAndSet(false, true)) {
            // The application context is passed so the background task does not hold on to the
            // caller's context.
            final Context applicationContext = context.getApplicationContext();
            InstallDiagnostics.executor.execute(new InstallDiagnosticsTask(applicationContext, 0));
        }
    }

    /**
     * Compares the main looper with the current thread's looper. A thread without a looper also
     * fails the check and throws.
     */
    public static void ensureMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return;
        }
        throw new IllegalStateException("Must be called from the main thread.");
    }

    public static ApkSigResult fetchAndVerifyCerts(final FileChannelDataSource channel, final com.android.apksig.zip.ZipSections dataSource, final byte[] key, final HashMap groups, final int flags) throws IOException, NoSuchAlgorithmException, SignatureNotFoundException {
        final ApkSigResult verificationresult = new ApkSigResult(0);
        // Looks up the block with this identifier through ApkSigningBlockUtilsLite.findSignature. Problems locating it surface as
        // the declared exceptions, not as recorded errors.
        final ByteBuffer findBlock = ApkSigningBlockUtilsLite.findSignature(channel, dataSource, 1845461005).signatureBlock;
        final com.android.apksig.internal.apk.ApkSignerInfo set = new com.android.apksig.internal.apk.ApkSignerInfo();
        ((ArrayList) verificationresult.mSigners).add(set);
        try {
            final CertificateFactory instance = CertificateFactory.getInstance("X.509");
            adbwifi.VehicleBinding.parseSignedBlock(ApkSigningBlockUtilsLite.getLengthPrefixedSlice(findBlock), instance, set, serializeGroups(groups), key, flags);
            // verificationresult.verified is set true only when both containsErrors() and containsWarnings() are false after parsing.
            verificationresult.verified = !verificationresult.containsErrors() && !verificationresult.containsWarnings();
            return verificationresult;
        }
        catch (CertificateException e3) {
            final String s2 = "Failed to obtain X.509 CertificateFactory";
            final CertificateException cause2 = e3;
            // A missing X.509 factory cannot be handled per signer, so it is rethrown unchecked
            // instead of being recorded.
            throw new IllegalStateException(s2, cause2);
        }
        catch (com.android.apksig.apk.ApkFormatException | BufferUnderflowException e) {
            // Malformed block data is recorded as an error on the signer entry.
            set.addWarning(20);
            // Returns early and skips the assignment of verificationresult.verified made on the success
            // path.
            return verificationresult;
        }
    }
}
