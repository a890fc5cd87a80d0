/*
 * Serves the remote vehicle-status feature plus shared helpers. A status request loads the stored
 * phone binding, tries a LAN route through AdbHelper, and otherwise calls fetchStatus. fetchStatus
 * checks the binding's base URL, sends the bearer token and a phone-model header, and caps the
 * reply size. It also saves any returned quota into private preferences and applies the server's
 * diagnostic policy; a 401 unbinds the matching token. Before a later "status" call, the stored
 * quota from InstallUtils is consulted to refuse early refreshes. Alongside are state-JSON
 * parsing, an app signing and debugger check, IPv6 and IDN host canonicalization, and small
 * numeric, reflection and I/O utilities.
 */
@file:JvmName("RemoteStatusKt")
package app.remote

import okio.Buffer
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import adbwifi.AdbHelper
import app.compat.ThrowableCompat
import app.installer.RecoveryPhase
import app.installer.RepairState
import app.installer.BootIdFormat
import app.installer.PhoneBinding
import app.installer.util.InstallUtils
import app.platform.VersionCompat
import app.rtc.UploadPolicyStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.IDN
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.math.sqrt
import kotlin.reflect.KClass
import okhttp3.internal.parseHexDigit
import org.json.JSONException
import org.json.JSONObject

@JvmField
var refreshedAt = 0L

@JvmField
var addSuppressedMethod: Method? = null

/**
 * A throwable is never added to itself, because Throwable.addSuppressed rejects self-suppression
 * with IllegalArgumentException; when the SDK version is unknown (null) the direct call is used.
 */
fun Throwable.addSuppressedCompat(exception: Throwable) {
    if (this !== exception) {
        val sdkVersion = VersionCompat.sdkVersion
        if (sdkVersion != null && sdkVersion < 19) {
            // Below API 19 the call goes through the reflected method, if there is one.
            ThrowableCompat.addSuppressed?.invoke(this, exception)
        } else {
            addSuppressed(exception)
        }
    }
}

/**
 * Maps a primitive class to its wrapper, so Int::class gives java.lang.Integer instead of the
 * primitive int; non-primitive classes come back unchanged.
 */
fun KClass<*>.toBoxedClass(): Class<*> {
    val java = (this as ClassBasedDeclarationContainer).jClass
    if (!java.isPrimitive) return java
    return when (java.name) {
        "boolean" -> Boolean::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "void" -> Void::class.javaObjectType
        else -> java
    }
}

/**
 * Returns {"bound":false} with no network call when no binding is stored; otherwise queries the
 * "connection" endpoint, which, unlike "status", skips the stored-quota gate in fetchStatus.
 */
fun getBindingStatus(c: Context, videoBudget: Boolean = false): JSONObject {
    val binding = PhoneBinding.loadSnapshot(c) ?: return JSONObject().put("bound", false)
    return fetchStatus(c, binding, "connection", videoBudget)
}

/**
 * Every failed check throws IllegalArgumentException (from require, a non-numeric state key or an
 * unknown phase name); a malformed document throws JSONException.
 */
@Throws(JSONException::class)
fun parseStateJson(s: String): RepairState {
    val o = JSONObject(s)
    require(o.getInt("schema") == 1)
    val currentUser = o.getInt("user")
    require(currentUser in 0..99999)
    val statesObject = o.getJSONObject("states")
    val states = statesObject.keys().asSequence()
        .associate { it.toInt() to statesObject.getInt(it) }
    // Keys must be exactly user 0 and the current user, each valued 0 to 4: for currentUser 10
    // both "0" and "10" must appear and nothing else, while for currentUser 0 only the single key
    // "0" is allowed.
    require(states.keys == setOf(0, currentUser) && states.values.all { it in 0..4 })
    val installId = o.getString("boot")
    require(BootIdFormat.UUID_PATTERN.matches(installId))
    // An empty value and the literal string "null" both count as no restore boot id.
    val restoreBoot = o.optString("restoreBoot").takeIf { it.isNotEmpty() && it != "null" }
    require(restoreBoot == null || BootIdFormat.UUID_PATTERN.matches(restoreBoot))
    val phase = RecoveryPhase.valueOf(o.getString("phase"))
    require(phase != RecoveryPhase.WAIT_RESTORE_BOOT || restoreBoot != null)
    val failure = o.optString("failure", "")
    val latestFailure = o.optString("latestFailure", "")
    require(failure.length <= 8000 && latestFailure.length <= 8000)
    return RepairState(
        currentUser,
        installId,
        states,
        phase,
        restoreBoot,
        failure,
        latestFailure,
        o.optBoolean("preparedWithActiveVerifier"),
    )
}

/**
 * Any exception from the LAN lookup is swallowed and treated as no LAN, so the remote "status"
 * call is the fallback, and its exceptions do reach the caller.
 */
@Throws(IOException::class, URISyntaxException::class, JSONException::class)
fun getRemoteStatus(c: Context): JSONObject {
    val binding = PhoneBinding.loadSnapshot(c) ?: return JSONObject().put("bound", false)
    return runCatching {
        AdbHelper.findBindableNetwork(c, binding)?.let { lan ->
            lan.toJson().put("connection", "lan")
        }
    }.getOrNull()
        ?: fetchStatus(c, binding, "status", videoBudget = false)
}

/**
 * obj must carry "base" and "token". Returns the server JSON tagged connection "remote", or
 * {"bound":false,"revoked":true} after a 401. Throws IllegalStateException for an early refresh,
 * an oversized or unparseable body, or a non-200 reply.
 */
@Throws(IOException::class, URISyntaxException::class, JSONException::class)
fun fetchStatus(
    context: Context,
    obj: JSONObject,
    endpoint: String,
    videoBudget: Boolean = false,
): JSONObject {
    // Only the "status" endpoint is gated: while the server-aligned time is below the stored
    // quota's nextRefreshAt, the call fails before any connection is opened.
    if (endpoint == "status") {
        val quota = InstallUtils.readStoredQuota(context)
        if (quota != null && InstallUtils.currentServerTime(context, quota) < quota.optLong("nextRefreshAt")) {
            throw IllegalStateException("远程刷新暂不可用，请按页面提示时间重试；局域网刷新不受影响")
        }
    }
    val base = URI(obj.getString("base"))
    // The bearer token is only sent to an https base on one of two fixed hosts with no user info;
    // a failing check throws IllegalArgumentException.
    require(
        base.scheme == "https" &&
            base.host in listOf("bind.example", "bind-staging.example") &&
            base.userInfo == null
    )
    val budgetQuery = if (videoBudget) "&videoBudget=1" else ""
    // diagnosticPolicy=1 is always sent; with endpoint "status" and videoBudget true the query
    // becomes "?diagnosticPolicy=1&videoBudget=1".
    val url = URI("${base}/$endpoint?diagnosticPolicy=1$budgetQuery").toURL()
    val conn = url.openConnection() as HttpURLConnection
    return try {
        conn.apply {
            connectTimeout = 10000
            readTimeout = 10000
            // Redirects are not followed, so the Authorization header cannot reach another host; a
            // 3xx falls through to the non-200 error below.
            instanceFollowRedirects = false
            getPhoneModel()?.let { setRequestProperty("X-ZalmeVik-Phone-Model", it) }
            setRequestProperty("Authorization", "Bearer ${obj.getString("token")}")
        }
        val responseCode = conn.responseCode
        // The binding is removed only if it still holds this same token, so a newer binding saved
        // meanwhile survives; the finally block still disconnects on this early return.
        val unauthorized = responseCode == 401
        if (unauthorized) {
            val token = obj.getString("token")
            PhoneBinding.unbindIfMatches(context, token)
            return JSONObject().put("bound", false).put("revoked", true)
        }
        // Error bodies are read too, so the server's "error" text can be reported; a null
        // errorStream leaves bytes null.
        val bytes = (if (responseCode == 200) conn.inputStream else conn.errorStream)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Bodies over 8192 bytes abort with IllegalStateException: 7000 bytes plus a
                // 1024-byte read is 8024 and passes, but a further read past 8192 fails.
                check(output.size() + read <= 8192)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // A body that is not a JSON object yields null rather than an exception.
        val json = bytes?.let { runCatching { JSONObject(it.toString(Charsets.UTF_8)) }.getOrNull() }
        // Quota is saved even from error replies, but only when this request's binding hashes the
        // same as the binding stored now, so a reply for a replaced or removed binding never
        // overwrites the current one's quota.
        json?.optJSONObject("quota")?.let { quota ->
            PhoneBinding.hashBinding(obj)?.takeIf { it == PhoneBinding.hashBinding(PhoneBinding.loadSnapshot(context)) }
                ?.let { bindingHash ->
                    context.getSharedPreferences("remote-status-quota", Context.MODE_PRIVATE)
                        .edit()
                        .putString("binding", bindingHash)
                        .putString("quota", quota.toString())
                        .putLong("receivedAt", System.currentTimeMillis())
                        .apply()
                }
        }
        if (responseCode != 200) {
            throw IllegalStateException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "车辆状态暂时无法同步")
        }
        // A 200 reply whose body was missing or not JSON fails here with IllegalStateException.
        checkNotNull(json)
        // Errors while applying the diagnostic policy are ignored so they cannot fail the status
        // result.
        runCatching {
            UploadPolicyStore.instance.applyServerPolicy(context, json.optJSONObject("diagnosticPolicy"), true)
        }
        json.put("connection", "remote")
    } finally {
        conn.disconnect()
    }
}

/**
 * Manufacturer and model are joined unless the model already starts with the manufacturer,
 * ignoring case: "Google" and "Pixel 7" give "Google Pixel 7", while "samsung" and "SAMSUNG SM-X"
 * keep only the model. An empty manufacturer also keeps the model alone. The text is cut to 80
 * characters and URL-encoded ("Google+Pixel+7"); null means no header is sent.
 */
@Throws(IOException::class)
fun getPhoneModel(): String? {
    val manufacturer = sanitizeDeviceName(android.os.Build.MANUFACTURER)
    val rawModel = sanitizeDeviceName(android.os.Build.MODEL)
    val model = (if (rawModel.startsWith(manufacturer, ignoreCase = true)) {
        rawModel
    } else {
        listOf(manufacturer, rawModel).filter { it.isNotBlank() }.joinToString(" ")
    }).take(80).takeIf { it.isNotBlank() } ?: return null
    return URLEncoder.encode(model, "UTF-8")
}

/** Removes control characters, trims to at most 80 characters and maps "unknown" to an empty string. */
@Throws(IOException::class)
fun sanitizeDeviceName(value: String?): String {
    val cleaned = (value ?: "").filterNot { Character.isISOControl(it) }.trim().take(80)
    // The match runs after trimming, so " Unknown " also becomes empty.
    return cleaned.takeUnless { it.equals("unknown", ignoreCase = true) } ?: ""
}

/**
 * Throws IllegalStateException unless the package name matches, the app is not debuggable, no
 * debugger is attached or awaited, and there is exactly one signer whose SHA-256 certificate
 * digest equals the embedded hex constant.
 */
fun verifyAppIntegrity(context: android.content.Context) {
    if (context.packageName != "com.example.vehiclecompanion" ||
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 ||
        Debug.isDebuggerConnected() ||
        Debug.waitingForDebugger()
    ) {
        throw IllegalStateException("应用完整性校验失败")
    }
    // API 28 and above read the signers from signingInfo, older levels the deprecated signatures
    // field; a null becomes an empty array and then fails the single-signer check.
    val signatures = if (Build.VERSION.SDK_INT >= 28) {
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ).signingInfo?.apkContentsSigners ?: emptyArray()
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES,
        ).signatures ?: emptyArray()
    }
    if (!"64fd8adc0884cedd33953a16ed570bd5267876bbf364147d482148b698f8f602".matches(Regex("[a-f0-9]{64}")) ||
        signatures.size != 1
    ) {
        throw IllegalStateException("应用完整性校验失败")
    }
    val actual = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())
    // Turns the 64-character hex constant into 32 bytes, two characters per byte, matching the
    // SHA-256 digest length.
    val expected = "64fd8adc0884cedd33953a16ed570bd5267876bbf364147d482148b698f8f602".chunked(2)
        .map { it.toInt(16).toByte() }.toByteArray()
    if (!MessageDigest.isEqual(actual, expected)) {
        throw IllegalStateException("应用完整性校验失败，请从官网重新安装")
    }
}

fun singletonListOf(value: Any?): List<Any?> = Collections.singletonList(value)

/**
 * Case-sensitive: only exact "GET" and "HEAD" return false, so "get" counts as allowing a body.
 */
fun methodAllowsBody(method: String): Boolean = method != "GET" && method != "HEAD"

/**
 * Rounds half away from zero because toInt truncates toward zero: 2.5 becomes 3, -2.5 becomes -3,
 * and 1.4 becomes 1.
 */
fun Float.roundToInt(): Int {
    val half = if (this < 0f) -0.5f else 0.5f
    return (this + half).toInt()
}

/**
 * Computed in double and narrowed to Float; (0,0) to (3,4) gives 5.0.
 */
fun distance(x: Float, y: Float, x2: Float, y2: Float): Float {
    val dx = (x - x2).toDouble()
    val dy = (y - y2).toDouble()
    return sqrt(dx * dx + dy * dy).toFloat()
}

fun distanceInt(x: Int, y: Int, x2: Int, y2: Int): Float {
    val dx = (x - x2).toDouble()
    val dy = (y - y2).toDouble()
    return sqrt(dx * dx + dy * dy).toFloat()
}

/** Canonicalizes an IP literal or an IDN host name; returns null when it is not valid. */
@Suppress("SpellCheckingInspection")
fun normalizeHost(host: String): String? {
    // Any colon marks an IPv6 literal; brackets, as in "[::1]", are left out of the parsed range.
    if (host.contains(":")) {
        val inetAddress = (
            if (host.startsWith("[") && host.endsWith("]")) {
                decodeIpv6(host, 1, host.length - 1)
            } else {
                decodeIpv6(host, 0, host.length)
            }
            ) ?: return null
        val address = inetAddress.address
        if (address.size == 16) return compressIpv6(address)
        if (address.size != 4) throw AssertionError("Invalid IPv6 address: '$host'")
        return inetAddress.hostAddress
    }
    return try {
        // Lowercasing with Locale.US keeps the result the same whatever the device locale.
        val decoded = IDN.toASCII(host).lowercase(Locale.US)
        if (decoded.isEmpty()) {
            null
        } else if (decoded.any { it.code <= 0x1f || it.code >= 0x7f || it in " #%/:?@[\\]" }) {
            null
        } else {
            decoded
        }
    } catch (_: IllegalArgumentException) {
        null // Host contains illegal unicode characters.
    }
}

/**
 * Parses input[pos, limit) into 16 bytes, two per group, returning null for any malformed form. b
 * is the next byte to write, compress the byte index after "::" (-1 if none), and groupOffset the
 * start of the last group, needed when that group turns out to begin an IPv4 suffix.
 */
fun decodeIpv6(input: String, pos: Int, limit: Int): InetAddress? {
    val address = ByteArray(16)
    var b = 0
    var compress = -1
    var groupOffset = -1

    var i = pos
    while (i < limit) {
        if (b == address.size) return null // Too many groups.

        // After "::" control falls through to decode the next group in the same pass, so no ':'
        // separator is expected there.
        if (i + 2 <= limit && input.startsWith("::", i)) {
            // Compression "::" delimiter, which is anywhere in the input, including its prefix.
            if (compress != -1) return null // Multiple "::" delimiters.
            b += 2
            compress = b
            i += 2
            if (i == limit) break
        } else if (b != 0) {
            if (input.startsWith(":", i)) {
                i++ // Group separator ":" precedes the non-compressed portion of the address.
            } else if (input.startsWith(".", i)) {
                // An IPv4 address like "1.2.3.4" starts at the previous group. Parse it directly into
                // the last two groups of this address.
                if (!decodeIpv4Suffix(input, groupOffset, limit, address, b - 2)) {
                    return null // Invalid IPv4 address.
                }
                b += 2 // We've successfully decoded an IPv4 suffix.
                break // By definition, the IPv4 address is the last two groups.
            } else {
                return null // Address has an unexpected character.
            }
        }

        // Decode this group.
        var groupValue = 0
        groupOffset = i
        var j = 0
        loop@while (true) {
            // A group takes at most four hex digits; a fifth is left unread and then fails as an
            // unexpected character on the next pass.
            if (j < 4 && i < limit) {
                val hexDigit = input[i].parseHexDigit()
                if (hexDigit == -1) break@loop
                groupValue = (groupValue shl 4) + hexDigit
                i++
                j++
                continue@loop
            }
            break@loop
        }
        if (i == groupOffset) return null // Group has no digits ("::" is handled separately).
        // Stored big-endian: "abcd" gives bytes 0xab then 0xcd.
        address[b++] = ((groupValue ushr 8) and 0xff).toByte()
        address[b++] = (groupValue and 0xff).toByte()
    }

    // All done. Fill out the gap if necessary (that's what "::" means).
    when (b) {
        address.size -> return InetAddress.getByAddress(address) // Success!
        else -> {
            if (compress == -1) return null // Too few groups. There was no "::".
            // For "1::2", groups land at bytes 0-1 and 4-5, compress is 4 and b is 6; the copy
            // moves bytes 4-5 to 14-15 and the fill zeroes 4 through 13, giving 1:0:0:0:0:0:0:2,
            // since bytes 2-3 were never written.
            System.arraycopy(address, compress, address, address.size - (b - compress), b - compress)
            Arrays.fill(address, compress, compress + (address.size - b), 0.toByte())
            return InetAddress.getByAddress(address)
        }
    }
}

private fun decodeIpv4Suffix(
    input: String,
    pos: Int,
    limit: Int,
    address: ByteArray,
    addressOffset: Int
): Boolean {
    var b = addressOffset
    var i = pos
    while (i < limit) {
        if (b == address.size) return false // Too many groups.
        if (b != addressOffset) {
            if (input[i] != '.') return false // Group separator '.' not found.
            i++
        }
        var value = 0
        val groupOffset = i
        while (i < limit) {
            val c = input[i]
            if (c !in '0'..'9') break
            // A zero value with a digit already read means a leading zero such as "01"; a lone "0"
            // passes.
            if (value == 0 && groupOffset != i) return false // Reject unnecessary leading '0's.
            value = (value * 10) + c.code - '0'.code
            if (value > 255) return false // Value out of range.
            i++
        }
        val groupLength = i - groupOffset
        if (groupLength == 0) return false // No digits.
        address[b++] = value.toByte() // Success!
    }
    if (b != addressOffset + 4) return false // Too few groups. We wanted exactly four.
    return true // Success!
}

/**
 * Selects the longest run of all-zero groups, at least two groups (4 bytes) long, as the one to
 * compress; the strict comparison keeps the first of equal runs, so for 2001:db8:0:0:1:0:0:1 the
 * run at byte 4 wins over byte 10.
 */
private fun compressIpv6(address: ByteArray): String {
    var longestRunOffset = -1
    var longestRunLength = 0
    var i = 0
    while (i < address.size) {
        val currentRunOffset = i
        while (i < 16 && address[i].toInt() == 0 && address[i + 1].toInt() == 0) {
            i += 2
        }
        val currentRunLength = i - currentRunOffset
        if (currentRunLength > longestRunLength && currentRunLength >= 4) {
            longestRunOffset = currentRunOffset
            longestRunLength = currentRunLength
        }
        // Steps past the nonzero group that ended the run, or past the current group when no run
        // started.
        i += 2
    }

    val result = Buffer()
    i = 0
    while (i < address.size) {
        when (i) {
            longestRunOffset -> {
                result.writeByte(':'.code)
                i += longestRunLength
                if (i == 16) result.writeByte(':'.code)
            }
            else -> {
                if (i > 0) result.writeByte(':'.code)
                // Masking with 0xff stops negative bytes sign-extending: bytes 0x20 and 0x01 give
                // group 0x2001.
                val group = ((address[i].toInt() and 0xff) shl 8) or (address[i + 1].toInt() and 0xff)
                result.writeHexadecimalUnsignedLong(group.toLong())
                i += 2
            }
        }
    }
    return result.readUtf8()
}

/**
 * Reads to end of stream in 8192-char chunks; the reader is not closed here, so the caller keeps
 * ownership.
 */
@Throws(IOException::class)
fun readAll(reader: Reader): String {
    val writer = StringWriter()
    val buffer = CharArray(8192)
    var read = reader.read(buffer)
    while (read >= 0) {
        writer.write(buffer, 0, read)
        read = reader.read(buffer)
    }
    return writer.toString()
}

/**
 * Int addition wraps on overflow without error; an empty array gives 0.
 */
fun sum(values: IntArray): Int = values.fold(0) { total, value -> total + value }

fun stackTraceToString(e: Exception): String {
    val writer = StringWriter()
    val printWriter = PrintWriter(writer)
    e.printStackTrace(printWriter)
    // Flushing ensures everything printed has reached the StringWriter before its text is taken.
    printWriter.flush()
    return writer.toString()
}
