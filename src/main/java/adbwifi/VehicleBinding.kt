/*
 * Static helpers that bind this phone to a vehicle through an ADB shell service, check pairing
 * links, build update-status text, upload diagnostics under a stored policy, verify an APK signer
 * block and sample a bit grid through a perspective transform, alongside small range and coercion
 * helpers. bindVehicle depends on parsePairingUri and the sealed PhoneBinding store, and locks on
 * that store so that starting and finishing a binding cannot interleave. buildUpdateStatus and
 * getInstalledVersion read getActiveBinding and isExpired, and uploadDiagnostics gates on
 * getPolicyMap. parseSignedBlock passes each signature list to verifySignatures and hands lineage
 * attributes to verifyLineageAttribute. Instances are SdpObservers whose SDP callbacks do nothing.
 */
package adbwifi

import app.installer.PhoneBinding
import app.installer.PhonePairingLink
import app.installer.PublishedApk
import app.installer.ShellFunction
import app.installer.SubtitleEntry
import app.installer.UpdateOffer
import app.installer.VersionStore
import app.installer.InstallFlow
import app.installer.util.InstallUtils
import app.rtc.UploadPolicyStore
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Base64
import com.android.apksig.apk.ApkFormatException
import com.android.apksig.internal.apk.ApkSignerInfo
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite
import com.android.apksig.internal.apk.ApkSupportedSignature
import com.android.apksig.internal.apk.NoApkSupportedSignaturesException
import com.android.apksig.internal.apk.SignatureAlgorithm
import com.android.apksig.internal.apk.stamp.SourceStampCertificateLineage
import com.android.apksig.internal.util.GuaranteedEncodedFormX509Certificate
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Subclasses must implement the two state callbacks; the four SdpObserver callbacks are already
 * no-ops, so a subclass overrides only the ones it needs.
 */
abstract class VehicleBinding : SdpObserver {
    companion object {
        /**
         * Compares `length` elements of `array`, starting at `offset`, with `other` using equals.
         * The size check runs before any element is read, so a length of 2 against a three-element
         * list returns false without touching the array, and an out-of-range offset can only throw
         * once the sizes match.
         */
        @JvmStatic
        fun rangeEquals(array: Array<Any?>, offset: Int, length: Int, other: List<*>): Boolean {
            if (length != other.size) return false
            for (index in 0 until length) {
                if (array[offset + index] != other[index]) return false
            }
            return true
        }

        /**
         * Formats a slice in collection toString style, e.g. elements 1 and 2 give "[1, 2]". An
         * element that is the owner collection itself is printed as a placeholder instead of being
         * formatted, which would otherwise recurse; the builder capacity is only an initial
         * estimate.
         */
        @JvmStatic
        fun rangeToString(array: Array<Any?>, offset: Int, length: Int, owner: Collection<*>): String {
            val builder = StringBuilder(length * 3 + 2)
            builder.append("[")
            for (index in 0 until length) {
                if (index > 0) builder.append(", ")
                val element = array[offset + index]
                if (element === owner) builder.append("(this Collection)") else builder.append(element)
            }
            return builder.append("]").toString()
        }

        /**
         * Appends one element for join-style output. A transform always wins; null and
         * CharSequence values are appended as CharSequence, so null becomes "null"; a Char is
         * appended as a character rather than as its code; anything else goes through toString.
         */
        @JvmStatic
        fun appendElement(builder: StringBuilder, element: Any?, transform: ((Any?) -> CharSequence)?) {
            when {
                transform != null -> builder.append(transform(element))
                element == null || element is CharSequence -> builder.append(element as CharSequence?)
                element is Char -> builder.append(element)
                else -> builder.append(element.toString())
            }
        }

        /**
         * Returns a user-facing message on success and throws through require, check or error on
         * any failure. The flow is: read the vehicle identity, deal with an existing binding,
         * create or reuse a random token stored encrypted under a pending or replacement key, send
         * the vehicle id plus the token's SHA-256 over the shell service, and poll. On success it
         * re-checks, under the storage lock, that the stored task was not changed meanwhile, then
         * saves the binding.
         */
        @JvmStatic
        fun bindVehicle(context: Context, port: Int, service: String, shell: ShellFunction, confirm: Boolean, settledVehicle: String?): String {
            // The port must be non-negative and the service name may contain only letters, digits,
            // underscore and dot before it is passed to the shell helper.
            require(port >= 0 && service.matches(Regex("[a-zA-Z0-9_.]+")))
            val identity = AdbHelper.queryBindingPayload(shell, port, service, "identity", null)
            // Any state other than "ready" aborts with the vehicle's own message, or with a
            // default text when the vehicle sends none.
            check(identity.optString("state") == "ready") {
                identity.optString("message", "暂未读取到车辆身份，请重试")
            }
            val vehicle = identity.getString("vehicle")
            // The vehicle id must be exactly 64 lowercase hex characters, the same shape that
            // parsePairingUri and getBoundVehicle accept in the URL path.
            require(Regex("[a-f0-9]{64}").matches(vehicle))
            // When an install-recovery task has already settled on a vehicle, the identity must
            // match it; on a mismatch the call throws and the existing binding is left as it was.
            check(settledVehicle == null || vehicle == settledVehicle) {
                "绑定身份与安装恢复任务不一致，原绑定已保留"
            }
            // Replacement mode requires the vehicle to report replaceBinding as true.
            check(!confirm || identity.optBoolean("replaceBinding")) { "请先更新车机版本，再使用重新绑定" }
            // Without confirm, an existing sealed binding ends the call early. The same vehicle
            // returns a message without a new handshake, and a different vehicle throws. The
            // stored base and token go back through parsePairingUri, so a malformed snapshot
            // throws instead of being compared.
            if (!confirm) {
                PhoneBinding.SEALED.loadSnapshot(context)?.let { old ->
                    val oldVehicle = parsePairingUri(old.getString("base") + "/view#pair=" + old.getString("token")).base.substringAfterLast('/')
                    check(oldVehicle == vehicle) { "此手机已绑定其他车辆，原绑定已保留；如需换车，请先在我的页面解除绑定" }
                    return "此手机已绑定这辆车，原绑定已保留"
                }
            }
            val token: String
            val storage = PhoneBinding.SEALED
            if (confirm) synchronized(storage) {
                require(Regex("[a-f0-9]{64}").matches(vehicle))
                // A replacement record that cannot be read (runCatching), or one that belongs to
                // another vehicle, is replaced with a fresh token. Retries for the same vehicle
                // therefore resend the same token.
                val replacement = runCatching {
                    storage.readBinding(context, "installation-replacement")
                }.getOrNull()
                val current = replacement?.takeIf { it.optString("vehicle") == vehicle } ?: run {
                    // 32 random bytes in URL-safe Base64 without padding come to exactly 43
                    // characters (256 bits / 6 rounded up). That is the token length
                    // parsePairingUri requires after "pair=".
                    val secret = ByteArray(32).also(SecureRandom()::nextBytes).let {
                        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                    }
                    JSONObject().put("vehicle", vehicle).put("token", secret).also {
                        storage.writeEncrypted(context, "installation-replacement", it)
                    }
                }
                token = current.getString("token")
            } else {
                // Refuses to start while a sealed binding exists. A pending record for a different
                // vehicle also blocks the start, so at most one pending normal binding exists. The
                // lock keeps this read-check-write from interleaving with the completion block
                // below.
                synchronized(storage) {
                    check(storage.readBinding(context, "sealed") == null) { "手机已经绑定车辆，请保留原绑定" }
                    val existing = storage.readBinding(context, "installation-pending")
                    check(existing == null || existing.getString("vehicle") == vehicle) {
                        "还有另一辆车的绑定结果待确认，请先重试原车绑定或使用扫码备用入口"
                    }
                    token = (existing ?: run {
                        val secret = ByteArray(32).also(SecureRandom()::nextBytes).let {
                            Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                        }
                        JSONObject().put("vehicle", vehicle).put("token", secret).also {
                            storage.writeEncrypted(context, "installation-pending", it)
                        }
                    }).getString("token")
                }
            }
            // Only the SHA-256 hex of the token goes to the vehicle; the raw token stays on the
            // phone and is saved with the base later. The command is 64 hex, a colon, then 64 hex,
            // 129 characters in total.
            val token256 = MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val command = "$vehicle:$token256"
            // The deadline uses elapsedRealtime, so wall-clock changes do not shorten or extend
            // the two-minute window.
            val deadline = SystemClock.elapsedRealtime() + 120_000
            var result = AdbHelper.queryBindingPayload(shell, port, service, if (confirm) "begin-replace" else "begin", command)
            var delayMs = 500L
            // While the vehicle reports "working", the status is re-queried after sleeps of 500,
            // 1000, 2000 and 4000 ms, then 4000 ms each time after that. The deadline is checked
            // before each sleep, so the last round can run past 120 s by one sleep plus the query
            // time.
            while (result.optString("state") == "working" && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(delayMs)
                delayMs = (delayMs * 2).coerceAtMost(4000)
                result = AdbHelper.queryBindingPayload(shell, port, service, if (confirm) "status-replace" else "status", command)
            }
            // Success needs both state "bound" and bound == true. The base the vehicle returns is
            // checked by parsePairingUri together with the local token, and its last segment must
            // equal the identity read earlier.
            if (result.optString("state") == "bound" && result.optBoolean("bound")) {
                val pair = parsePairingUri(result.getString("base") + "/view#pair=" + token)
                check(pair.base.substringAfterLast('/') == vehicle) { "绑定结果与当前车辆不一致" }
                val storage = PhoneBinding.SEALED
                if (confirm) synchronized(storage) {
                    // The stored replacement record must still carry this vehicle and this token;
                    // if another call replaced or removed it, this result is dropped. After
                    // saving, the pending and replacement keys are cleared with a checked
                    // synchronous commit, and the vehicle snapshot file is deleted.
                    val replacement = storage.readBinding(context, "installation-replacement")
                    check(replacement != null && replacement.optString("vehicle") == vehicle && replacement.optString("token") == token) {
                        "重新绑定任务已变化，请重试"
                    }
                    storage.saveBinding(context, pair.base, token)
                    check(context.getSharedPreferences("phone-binding", Context.MODE_PRIVATE).edit()
                        .remove("installation-pending").remove("installation-replacement").commit())
                    AtomicFile(File(context.noBackupFilesDir, "vehicle-snapshot.json")).delete()
                } else synchronized(storage) {
                    // Runs the same freshness check on the pending record, then uses bindIfAbsent.
                    // Only the pending key is cleared, and the commit result is checked.
                    val pending = storage.readBinding(context, "installation-pending")
                    check(pending != null && pending.optString("vehicle") == vehicle && pending.optString("token") == token) {
                        "绑定任务已取消，请重试"
                    }
                    storage.bindIfAbsent(context, pair.base, token)
                    check(context.getSharedPreferences("phone-binding", Context.MODE_PRIVATE).edit()
                        .remove("installation-pending").commit())
                }
                return if (confirm) "已重新绑定这辆车，原手机绑定已替换" else "已自动绑定这辆车，无需扫码"
            }
            // A state still "working" at the deadline produces the timeout text. Any other state
            // produces the vehicle's message or a default.
            error(if (result.optString("state") == "working") "绑定超时，请重试；无需重新安装" else result.optString("message", "绑定未完成，请重试"))
        }

        /**
         * Returns null when there is no snapshot or when the last segment of base is not 64
         * lowercase hex. A missing base gives an empty string from optString, which fails the
         * regex.
         */
        @JvmStatic
        fun getBoundVehicle(context: Context): String? = PhoneBinding.SEALED
            .loadSnapshot(context)
            ?.optString("base")
            ?.substringAfterLast('/')
            ?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }

        /**
         * Checks subrange bounds in a fixed order: out-of-bounds first as
         * IndexOutOfBoundsException, then a reversed range as IllegalArgumentException. fromIndex
         * == toIndex is a valid empty range. For example, (2, 5, 4) throws IOOBE and (3, 1, 4)
         * throws IAE.
         */
        @JvmStatic
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        /**
         * Closes the way Kotlin's use does. With no pending cause, an exception from close
         * propagates; with a cause, the close failure is attached to it as suppressed, so the
         * original exception stays primary.
         */
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable == null) return
            if (cause == null) {
                closeable.close()
                return
            }
            try {
                closeable.close()
            } catch (e: Throwable) {
                cause.addSuppressed(e)
            }
        }

        /**
         * Clamps value into [minimumValue, maximumValue] and throws on an empty range. For
         * example, (12, 0, 10) gives 10, (-3, 0, 10) gives 0 and (5, 3, 1) throws.
         */
        @JvmStatic
        fun coerceInt(value: Int, minimumValue: Int, maximumValue: Int): Int {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }

        /**
         * Long version of coerceInt with the same rules. For example, (20L, 0L, 15L) gives 15.
         */
        @JvmStatic
        fun coerceLong(value: Long, minimumValue: Long, maximumValue: Long): Long {
            if (minimumValue > maximumValue) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            }
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }

        /**
         * A range is empty when first > last, e.g. 5..1, which throws. Otherwise the value is
         * clamped to the ends, so 7 with 1..5 gives 5.
         */
        @JvmStatic
        fun coerceLongRange(value: Long, range: LongRange): Long {
            if (range.isEmpty()) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: $range.")
            }
            if (value < range.first) return range.first
            return if (value > range.last) range.last else value
        }

        /**
         * Returns the stored per-feature start times only while the stored policy is valid at the
         * current wall-clock time. A missing or expired policy yields an empty map. Locking on
         * UploadPolicyStore orders this read against any other code that locks the same object.
         */
        @JvmStatic
        fun getPolicyMap(context: Context): Map<String, Long> {
            synchronized(UploadPolicyStore) {
                val now = System.currentTimeMillis()
                return UploadPolicyStore.load(context)?.takeIf { it.isValidAt(now) }?.sinceByFeature ?: emptyMap()
            }
        }

        /**
         * The default detail reflects the last verified version, or a connect prompt while
         * InstallFlow is busy. When latest is known, the when block may override it. The badge
         * depends on isExpired, which uses the in-scope installed code or else the selected
         * version's code, while the when block looks only at the in-scope code. For example, with
         * no in-scope offer, selected code 7 and latest code 7, nothing is expired, the detail
         * keeps the last-verified text and there is no badge.
         */
        @JvmStatic
        fun buildUpdateStatus(activity: Activity, latest: PublishedApk?, failed: Boolean): SubtitleEntry {
            val boundVersion = getActiveBinding(activity)
            val selectedVersion = VersionStore.INSTANCE.find(activity)
            var detail = selectedVersion?.takeIf { !InstallFlow.busy }
                ?.let { selected -> selected.version?.let { "上次核验 · v$it" } ?: "上次核验 · 未安装 AutoLink" }
                ?: "连接车机，检查安装与更新"
            val installed = if (boundVersion != null) boundVersion.installedCode else selectedVersion?.code
            val expired = isExpired(latest?.code, installed)
            val installedCode = boundVersion?.installedCode
            if (latest != null) when {
                installedCode == null -> if (expired) detail = "已发布 v${latest.version} · 连接核验安装版本"
                failed -> detail = "版本检查未完成 · 点击重试"
                // For example, an in-scope installed code of 5 against latest code 7 offers an
                // update to latest.version. Equal codes fall through to the up-to-date text.
                installedCode < latest.code -> detail = "可更新至 v${latest.version}"
                else -> detail = "已是最新版本 · v${boundVersion?.installedName ?: latest.version}"
            }
            return SubtitleEntry(detail, if (expired) "新版本" else null)
        }

        /**
         * Prefers the installed code from the in-scope offer and falls back to the last selected
         * version's code. Returns null when neither exists.
         */
        @JvmStatic
        fun getInstalledVersion(context: Context): Long? = getActiveBinding(context).let { active ->
            if (active != null) active.installedCode else VersionStore.INSTANCE.find(context)?.code
        }

        /**
         * Accepts only an https link to one of two allowed hosts, with the default port and no
         * user info or query. The path must be /api/remote/ followed by 64 hex and then /view.
         * Returns the base without "/view" together with the token, e.g.
         * ".../api/remote/<hex>/view#pair=<43 chars>" gives base ".../api/remote/<hex>".
         */
        @JvmStatic
        fun parsePairingUri(value: String): PhonePairingLink {
            val uri = URI(value.trim())
            require(
                uri.scheme == "https" && uri.host in listOf("bind.example", "bind-staging.example") &&
                    uri.userInfo == null && uri.port in listOf(-1, 443) && uri.query == null &&
                    Regex("/api/remote/[a-f0-9]{64}/view").matches(uri.path)
            ) { "这不是 AutoLink 车机配对二维码" }
            // rawFragment keeps percent escapes undecoded. The separate startsWith test is needed
            // because removePrefix leaves a fragment without "pair=" unchanged, and such a
            // fragment could still match the 43-character pattern.
            val candidate = uri.rawFragment?.removePrefix("pair=").orEmpty()
            require(uri.rawFragment?.startsWith("pair=") == true && candidate.matches(Regex("[A-Za-z0-9_-]{43}"))) {
                "二维码缺少配对凭证，请在车机刷新后重试"
            }
            return PhonePairingLink("https://${uri.host}${uri.path.removeSuffix("/view")}", candidate)
        }

        @JvmStatic
        fun queryInstallPath(shell: (String) -> String, userId: Int, packageId: String): String {
            // The script exits with status 1 before printing when pm fails or returns an empty
            // path for an installed package, so the marker line is missing. A package that is not
            // installed for the user prints an empty path before the marker.
            val raw = shell(
                """
                packages=${'$'}(pm list packages --user $userId $packageId) || exit 1
                if [ -z "${'$'}packages" ]; then paths=''; else
                paths=${'$'}(pm path --user $userId $packageId) || exit 1
                [ -n "${'$'}paths" ] || exit 1
                fi
                printf '%s\nAUTOLINK_RECOVERY_PATH_OK\n' "${'$'}paths"
                """.trimIndent()
            ).replace("\r", "").trimEnd('\r', '\n')
            // Carriage returns were stripped above so that the last line compares equal to the
            // marker. Truncated or failed output lacks the marker and is rejected.
            check(raw.lineSequence().lastOrNull() == "AUTOLINK_RECOVERY_PATH_OK") { "安装路径查询未完整返回" }
            val path = raw.substringBeforeLast("AUTOLINK_RECOVERY_PATH_OK").trim()
            // The whole result must be empty or a single "package:/" line made of the allowed
            // characters. Several path lines contain a newline and fail this check.
            check(path.isEmpty() || path.matches(Regex("package:/[a-zA-Z0-9_./+=@~-]+"))) { "无法确认 AutoLink 安装路径" }
            return path
        }

        /**
         * Reads the lineage from the attribute as little-endian data, appends each node's `signingCert` to
         * verifyResult.certificateLineage, and requires the last entry to equal signingCertificate. Catch order
         * matters: SecurityException maps to 35, IllegalArgumentException to 34, and anything else
         * to 33, including the NullPointerException from a null signingCertificate and an empty
         * lineage list.
         */
        @JvmStatic
        fun verifyLineageAttribute(attribute: ByteArray, signingCertificate: GuaranteedEncodedFormX509Certificate?, verifyResult: ApkSignerInfo) {
            try {
                val nodes = AdbHelper.readSigningLineage(ByteBuffer.wrap(attribute).order(ByteOrder.LITTLE_ENDIAN))
                for (index in 0 until nodes.size) {
                    verifyResult.certificateLineage.add((nodes[index] as SourceStampCertificateLineage.SigningCertificateNode).signingCert)
                }
                val lineage = verifyResult.certificateLineage
                // The newest lineage entry has to be the signing certificate itself.
                if (signingCertificate!! != lineage[lineage.size - 1]) {
                    verifyResult.addWarning(34)
                    return
                }
            } catch (e: SecurityException) { verifyResult.addWarning(35) }
            catch (e: IllegalArgumentException) { verifyResult.addWarning(34) }
            catch (e: Exception) { verifyResult.addWarning(33) }
        }

        /**
         * For each row y, the code builds the cell centres (column + 0.5, y + 0.5), maps them
         * through the transform, moves points lying just outside the image back onto its edge, and
         * calls bits.set(column, y) wherever image.get is true at the mapped point. A non-positive
         * dimension, or a point beyond the tolerated margin, throws NotFoundException.
         */
        @JvmStatic
        fun sampleGrid(image: BitMatrix, dimensionX: Int, dimensionY: Int, transform: PerspectiveTransform): BitMatrix {
            if (dimensionX <= 0 || dimensionY <= 0) throw NotFoundException.getNotFoundInstance()
            val bits = BitMatrix(dimensionX, dimensionY)
            // Two floats per column. With dimensionX 3 there are 6 floats, and the pairs are read
            // at indexes 0, 2 and 4.
            val pointCount = dimensionX * 2
            val points = FloatArray(pointCount)
            for (y in 0 until dimensionY) {
                val rowValue = y + 0.5f
                var x = 0
                while (x < pointCount) {
                    // The integer division x / 2 gives the column index, so x = 4 belongs to
                    // column 2 with centre 2.5.
                    points[x] = x / 2 + 0.5f
                    points[x + 1] = rowValue
                    x += 2
                }
                val last = pointCount - 1
                // Applies the perspective transform: x' = (a11·x + a21·y + a31) / (a13·x + a23·y + a33),
                // and y' likewise with a12, a22 and a32. With a11 = a22 = a33 = 1 and the other fields 0,
                // the point (2.5, 0.5) stays where it is.
                transform.transformPoints(points)
                val width = image.width
                val height = image.height
                // Pull points lying one pixel outside the image back onto its border, first from the start, then from the end.
                var nudged = true
                var offset = 0
                while (offset < last && nudged) {
                    val pointX = points[offset].toInt()
                    val pointY = points[offset + 1].toInt()
                    if (pointX < -1 || pointX > width || pointY < -1 || pointY > height) throw NotFoundException.getNotFoundInstance()
                    if (pointX == -1) {
                        points[offset] = 0.0f
                        nudged = true
                    } else if (pointX != width) {
                        nudged = false
                    } else {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (pointY == -1) {
                        points[offset + 1] = 0.0f
                        nudged = true
                    } else if (pointY == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset += 2
                }
                // The backward scan from the last point applies the same rules to the other end of
                // the row. Interior points are not range-checked by either scan.
                nudged = true
                offset = pointCount - 2
                while (offset >= 0 && nudged) {
                    val pointX = points[offset].toInt()
                    val pointY = points[offset + 1].toInt()
                    if (pointX < -1 || pointX > width || pointY < -1 || pointY > height) throw NotFoundException.getNotFoundInstance()
                    if (pointX == -1) {
                        points[offset] = 0.0f
                        nudged = true
                    } else if (pointX != width) {
                        nudged = false
                    } else {
                        points[offset] = (width - 1).toFloat()
                        nudged = true
                    }
                    if (pointY == -1) {
                        points[offset + 1] = 0.0f
                        nudged = true
                    } else if (pointY == height) {
                        points[offset + 1] = (height - 1).toFloat()
                        nudged = true
                    }
                    offset -= 2
                }
                var column = 0
                while (column < pointCount) {
                    try {
                        // An ArrayIndexOutOfBoundsException raised during this read is rethrown as
                        // NotFoundException. The index column / 2 turns the float-pair position back into
                        // the column number.
                        if (image.get(points[column].toInt(), points[column + 1].toInt())) {
                            bits.set(column / 2, y)
                        }
                    } catch (e: ArrayIndexOutOfBoundsException) {
                        throw NotFoundException.getNotFoundInstance()
                    }
                    column += 2
                }
            }
            return bits
        }

        /**
         * Keeps first and last, and negates the step when the source range runs downward (step ≤
         * 0). fromClosedRange then ends the progression on the last reachable element: 1..10 with
         * step 3 gives 1, 4, 7, 10, and 10 downTo 1 with step 4 gives 10, 6, 2.
         */
        @JvmStatic
        fun withStep(range: IntRange, step: Int): IntProgression {
            if (step <= 0) throw IllegalArgumentException("Step must be positive, was: $step.")
            return IntProgression.fromClosedRange(range.first, range.last, if (range.step <= 0) -step else step)
        }

        /**
         * Builds from..to-1. When to is Int.MIN_VALUE, to - 1 would overflow to Int.MAX_VALUE, so
         * an empty range is returned instead. For example, (0, 3) gives 0..2 and (5, 5) gives the
         * empty 5..4.
         */
        @JvmStatic
        fun untilExclusive(from: Int, to: Int): IntRange {
            if (to <= Int.MIN_VALUE) return IntRange.EMPTY
            return IntRange(from, to - 1)
        }

        @JvmStatic
        fun uploadDiagnostics(context: Context, vehicle: String, payload: String, feature: String, timestamp: Long): JSONObject? {
            // A feature missing from the policy map counts as Long.MAX_VALUE, so nothing is
            // uploaded for it. With a start time of 1000, a timestamp of 999 returns null and 1000
            // uploads.
            val since = getPolicyMap(context)[feature] as Long?
            if (timestamp < (since ?: Long.MAX_VALUE)) return null
            val binding = PhoneBinding.SEALED.loadSnapshot(context) ?: error("未绑定")
            val uri = URI(binding.getString("base"))
            // The stored base must be https on the primary host, with no query, fragment or user
            // info, and its path must be exactly this vehicle's remote path. Otherwise check
            // throws before any connection is opened.
            check(
                uri.scheme == "https" && uri.host == "bind.example" && uri.rawQuery == null &&
                    uri.rawFragment == null && uri.userInfo == null && uri.path == "/api/remote/$vehicle"
            )
            val connection = URI(uri.toString() + "/diagnostics").toURL().openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 10000
                // Redirects are disabled, so a redirect response is not followed. It then fails
                // the 200 check, and the bearer token is not resent elsewhere.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer " + binding.getString("token"))
                val body = JSONObject().put("payload", payload).toString().toByteArray()
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                check(connection.responseCode == 200) { "诊断上传未完成" }
                val text = connection.inputStream.use { input ->
                    val stream = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The size is checked before each write, so the response body is capped at
                        // 4096 bytes. For example, 4000 bytes already buffered plus a 200-byte
                        // read throws.
                        check(stream.size() + read <= 4096)
                        stream.write(buffer, 0, read)
                    }
                    stream.toString("UTF-8")
                }
                val response = JSONObject(text)
                try {
                    // Policy update errors are swallowed, so a bad policy in the response does not
                    // fail an upload that already succeeded, and the response is still returned.
                    UploadPolicyStore.update(context, response.optJSONObject("diagnosticPolicy"), false)
                } catch (e: Throwable) {
                }
                return response
            } finally {
                // Runs on every path, including the checks that throw.
                connection.disconnect()
            }
        }

        /**
         * Returns false when remote is null or not positive, and true when installed is unknown or
         * lower. For example, (7, 5) is true, (7, 7) is false, (7, null) is true and (0, null) is
         * false.
         */
        @JvmStatic
        fun isExpired(remote: Long?, installed: Long?): Boolean {
            return (remote ?: return false) > 0L && (installed == null || installed < remote)
        }

        /**
         * Returns InstallFlow.latestPackage only if it was recorded under the current scope. That
         * means InstallFlow is ready; its bound device equals the hash of the current sealed
         * snapshot, or "unbound" when that hash is null; its non-null network handle equals the
         * active network's handle; and the bound vehicle is either absent or equal to
         * InstallFlow.vin. The `!= false` lets a null bound vehicle pass.
         */
        @JvmStatic
        fun getActiveBinding(context: Context): UpdateOffer? {
            val pending = InstallFlow.latestPackage ?: return null
            val sameScope = InstallFlow.ready && InstallFlow.boundDevice == (PhoneBinding.hashBinding(
                PhoneBinding.SEALED.loadSnapshot(context)
            ) ?: "unbound") && InstallFlow.networkHandle != null &&
                InstallFlow.networkHandle == InstallUtils.findWifiRoute(context)?.network?.networkHandle?.toString() &&
                getBoundVehicle(context)?.let { it == InstallFlow.vin } != false
            return pending.takeIf { sameScope }
        }

        /**
         * Reads signature entries until the buffer is empty. Each entry yields an algorithm id and
         * signature bytes. Ids for which SignatureAlgorithm.findById returns null add info message (19, id) to
         * verifyResult and are skipped. A parse failure passes 20 and the 1-based entry index to
         * verifyResult.addWarning
         * and stops.
         */
        @JvmStatic
        fun verifySignatures(
            signedData: ByteArray,
            minSdk: Int,
            signingCertificate: GuaranteedEncodedFormX509Certificate?,
            signatures: ByteBuffer,
            verifyResult: ApkSignerInfo,
        ) {
            val signatureEntries = ArrayList<ApkSupportedSignature>(1)
            var signatureIndex = 0
            while (signatures.hasRemaining()) {
                signatureIndex++
                try {
                    val signature = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(signatures)
                    val algorithmId = signature.int
                    val signatureBytes = ApkSigningBlockUtilsLite.readLengthPrefixedByteArray(signature)
                    val algorithm = SignatureAlgorithm.findById(algorithmId)
                    if (algorithm == null) { verifyResult.addInfoMessage(19, algorithmId); continue }
                    signatureEntries.add(ApkSupportedSignature(algorithm, signatureBytes))
                } catch (e: ApkFormatException) { verifyResult.addWarning(20, signatureIndex); return }
                catch (e: BufferUnderflowException) { verifyResult.addWarning(20, signatureIndex); return }
            }
            // No usable entry at all yields 17. Otherwise getSignaturesToVerify picks the entries for minSdk up
            // to Int.MAX_VALUE, and when it throws NoApkSupportedSignaturesException, the algorithm list is joined with
            // commas, e.g. "X, Y", for code 26.
            if (signatureEntries.isEmpty()) { verifyResult.addWarning(17); return }
            val verifiedSignatures = try { ApkSigningBlockUtilsLite.getSignaturesToVerify(signatureEntries, minSdk, Int.MAX_VALUE, true) }
            catch (e: NoApkSupportedSignaturesException) {
                val ids = StringBuilder()
                for (signature in signatureEntries) { if (ids.isNotEmpty()) ids.append(", "); ids.append(signature.algorithm) }
                verifyResult.addWarning(26, ids.toString(), e); return
            }
            for (entry in verifiedSignatures) {
                val signature = entry as ApkSupportedSignature
                val algorithmId = signature.algorithm
                val algorithmParams = algorithmId.jcaSignatureAlgorithmAndParams
                val sigAlgName = algorithmParams.first as String
                val sigAlgParams = algorithmParams.second as AlgorithmParameterSpec?
                val publicKey = signingCertificate!!.publicKey
                // Every selected signature must verify over signedData with the certificate's
                // public key. The first mismatch yields 21, and the first key, parameter,
                // signature or missing-algorithm exception yields 22; both stop the loop.
                try {
                    val sig = Signature.getInstance(sigAlgName)
                    sig.initVerify(publicKey)
                    if (sigAlgParams != null) sig.setParameter(sigAlgParams)
                    sig.update(signedData)
                    val sigBytes = signature.signature
                    if (!sig.verify(sigBytes)) { verifyResult.addWarning(21, algorithmId); return }
                } catch (e: InvalidKeyException) { verifyResult.addWarning(22, algorithmId, e); return }
                catch (e: InvalidAlgorithmParameterException) { verifyResult.addWarning(22, algorithmId, e); return }
                catch (e: SignatureException) { verifyResult.addWarning(22, algorithmId, e); return }
                catch (e: NoSuchAlgorithmException) { verifyResult.addWarning(22, algorithmId, e); return }
            }
        }

        /**
         * The bytes read into signedData are what gets parsed as the X.509 certificate and hashed.
         * A parse failure yields 18. A certificate whose SHA-256 differs from
         * signingCertificateBytes yields 27 and leaves signingCertificate null. If
         * verifyResult.containsWarnings() or containsErrors() is true after this, nothing further is read.
         */
        @JvmStatic
        fun parseSignedBlock(
            signer: ByteBuffer,
            certFactory: CertificateFactory,
            verifyResult: ApkSignerInfo,
            verificationResults: HashMap<Int, ByteArray>,
            signingCertificateBytes: ByteArray,
            minSdk: Int,
        ) {
            val signedData = ApkSigningBlockUtilsLite.readLengthPrefixedByteArray(signer)
            var signingCertificate: GuaranteedEncodedFormX509Certificate? = null
            val x509Cert = try {
                certFactory.generateCertificate(ByteArrayInputStream(signedData)) as X509Certificate
            } catch (e: CertificateException) { verifyResult.addWarning(18, e); null }
            if (x509Cert != null) {
                val cert = GuaranteedEncodedFormX509Certificate(x509Cert, signedData)
                verifyResult.certs.add(cert)
                val certHash = MessageDigest.getInstance("SHA-256").digest(signedData)
                if (!signingCertificateBytes.contentEquals(certHash)) {
                    verifyResult.addWarning(27, ApkSigningBlockUtilsLite.toHex(certHash), ApkSigningBlockUtilsLite.toHex(signingCertificateBytes))
                } else {
                    signingCertificate = cert
                }
            }
            if (verifyResult.containsWarnings() || verifyResult.containsErrors()) return
            val signatures = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(signer)
            // Maps each algorithm id to its digest buffer. A duplicate id overwrites the earlier
            // entry.
            val map = HashMap<Int, ByteBuffer>()
            while (signatures.hasRemaining()) {
                val signature = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(signatures)
                val algorithmId = signature.int
                val digest = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(signature)
                map[algorithmId] = digest
            }
            // Each expected id must be present and verified, in HashMap iteration order. Id 31
            // only adds info message (39, 31) and is skipped, and a missing id yields 17.
            for (entry in verificationResults.entries) {
                val expectedAlgorithmId = entry.key
                if (expectedAlgorithmId == 31) {
                    verifyResult.addInfoMessage(39, 31)
                    continue
                }
                if (!map.containsKey(expectedAlgorithmId)) { verifyResult.addWarning(17); return }
                verifySignatures(entry.value, minSdk, signingCertificate, map[expectedAlgorithmId]!!, verifyResult)
                if (verifyResult.containsWarnings() || verifyResult.containsErrors()) return
            }
            // The trailing part is optional. Its block is copied out by get(), which leaves the
            // position at the limit. flip() then sets the limit to the old position and rewinds to
            // 0, so the next read from v3Block starts at the beginning again. The copied bytes are
            // what bundledSignatures must verify against.
            if (signer.hasRemaining()) {
                val v3Block = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(signer)
                val bundledSignatures = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(signer)
                val v3SignedData = ByteArray(v3Block.remaining())
                v3Block.get(v3SignedData)
                v3Block.flip()
                verifySignatures(v3SignedData, minSdk, signingCertificate, bundledSignatures, verifyResult)
                if (verifyResult.containsErrors() || verifyResult.containsWarnings()) return
                val digestInfo = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(v3Block)
                var index = 0
                // Each attribute is an id followed by data, and index counts them from 1. The
                // positive-long attribute needs at least 8 bytes; a shorter one throws
                // BufferUnderflowException and yields 31 with the index. Unknown ids add info message
                // (32, id) and the scan continues.
                while (digestInfo.hasRemaining()) {
                    index++
                    try {
                        val info = ApkSigningBlockUtilsLite.getLengthPrefixedSlice(digestInfo)
                        val infoId = info.int
                        val infoData = ByteArray(info.remaining())
                        info.get(infoData)
                        if (infoId == -1654455305) { // Certificate lineage attribute
                            verifyLineageAttribute(infoData, signingCertificate, verifyResult)
                        } else if (infoId == -465807034) { // Attribute holding a little-endian long that must be positive
                            val value = ByteBuffer.wrap(infoData).order(ByteOrder.LITTLE_ENDIAN).long
                            if (value <= 0L) verifyResult.addWarning(38, value)
                        } else {
                            verifyResult.addInfoMessage(32, infoId)
                        }
                    } catch (e: ApkFormatException) { verifyResult.addWarning(31, index); return }
                    catch (e: BufferUnderflowException) { verifyResult.addWarning(31, index); return }
                }
            }
        }
    }
    abstract fun onVerifiedChanged(verified: Boolean)
    abstract fun onBindingChanged(bound: Boolean)
    /**
     * Results and failures from SDP creation and setting are ignored unless a subclass overrides
     * these.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String) {}
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onCreateFailure(error: String) {}
}
