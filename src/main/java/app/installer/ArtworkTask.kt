/*
 * Either unpacks a saved artwork file into raw frame bytes or submits it as JSON to a remote
 * endpoint, depending on mode. Decoding reads a JSON wrapper whose base64 payload is
 * gzip-compressed, fixed-size frames. Submission adds a rights flag, posts the result and turns
 * the server's status into a message string. Both paths return Any, so callers must know which
 * mode they requested, and errors are thrown rather than returned.
 */
package app.installer

import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class ArtworkTask : () -> Any {
    val mode: Int
    val file: File

    constructor(file: File, mode: Int) {
        this.mode = mode
        this.file = file
    }

    /**
     * Mode 0 decodes; every other value submits.
     */
    override fun invoke(): Any = when (mode) {
        0 -> decode()
        else -> submit()
    }

    private fun decode(): Any {
        val wire = JSONObject(file.readText())
        val frames = wire.getInt("frames")
        require(frames in 1..500)
        // Each frame is 12160 bytes, so 3 frames need 36480 bytes; readFully throws if the
        // decompressed data is shorter.
        val raw = ByteArray(frames * 12160)
        val packed = Base64.decode(wire.getString("payload"), Base64.DEFAULT)
        DataInputStream(
            GZIPInputStream(ByteArrayInputStream(packed)),
        ).use { it.readFully(raw) }
        // True when any frame has a non-zero byte in its trailing section (offsets 10192 until 12160)
        val hasTailData = (0 until frames).any { frame ->
            val base = frame * 12160
            (10192 until 12160)
                .any { raw[base + it] != 0.toByte() }
        }
        // The result is (title, frame bytes, hasTailData), typed only as Any.
        return Triple(wire.getString("title"), raw, hasTailData)
    }

    private fun submit(): Any {
        // The file size is checked before reading, and the payload size again after
        // rightsConfirmed is added and the JSON is re-serialized.
        require(file.length() in 1..1_500_000) { "作品文件过大" }
        val payload = JSONObject(file.readText())
            .put("rightsConfirmed", true)
            .toString()
            .toByteArray()
        require(payload.size <= 1_500_000) { "压缩后的作品最大 1 MiB" }
        val connection = URL("https://submissions.example/api/lights/submit").openConnection()
            as HttpURLConnection
        return try {
            connection.apply {
                connectTimeout = 8_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                setFixedLengthStreamingMode(payload.size)
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            // The reply body is read up to 4096 bytes until EOF; an unreadable body or invalid
            // JSON becomes null rather than an exception.
            val json = runCatching {
                (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
                    val buffer = ByteArray(4096)
                    var read = 0
                    while (read < buffer.size) {
                        val count = input.read(buffer, read, buffer.size - read)
                        if (count < 0) break
                        read += count
                    }
                    JSONObject(String(buffer, 0, read))
                }
            }.getOrNull()
            // Non-2xx statuses throw the server's error text, or a default message.
            if (status !in 200..299) {
                error(json?.optString("error")?.ifBlank { null } ?: "投稿失败，请稍后重试")
            }
            // A 2xx reply must carry status pending or published; any other value, or a missing
            // body, throws.
            when (json?.optString("status")) {
                "pending" -> "已提交，等待审核"
                "published" -> "这份作品已在素材库上架"
                else -> error("投稿结果异常，请重试")
            }
        } finally {
            connection.disconnect()
        }
    }
}
