/*
 * Runs one of two actions picked by which constructor built it: sending a file to a device on the
 * local Wi-Fi, or asking the user to confirm deleting a file. The upload checks a scanned http
 * URL, binds to the single Wi-Fi network, POSTs the file with the URL fragment as a bearer token
 * and checks the JSON reply. Failures are thrown as exceptions carrying user-facing messages.
 * While the request runs, the open connection is stored on the activity and cleared afterwards.
 */
package app.installer

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.zalmevik.installer.PhoneLightActivity
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Both constructors take the same three values, so only their parameter order decides the mode:
 * target first means upload (0), activity first means delete (1).
 */
class LightUploadTask : () -> Unit {
    val mode: Int
    val activity: PhoneLightActivity
    val target: String
    val file: File

    constructor(target: String, activity: PhoneLightActivity, file: File) {
        mode = 0
        this.activity = activity
        this.target = target
        this.file = file
    }

    constructor(activity: PhoneLightActivity, target: String, file: File) {
        mode = 1
        this.activity = activity
        this.target = target
        this.file = file
    }

    override fun invoke(): Unit = when (mode) {
        0 -> upload()
        else -> delete()
    }

    private fun upload() {
        val uri = Uri.parse(target)
        val host = uri.host.orEmpty()
        // Only literal private IPv4 hosts are accepted (10/8, 172.16/12, 192.168/16)
        val privateV4 = host.split('.').let { parts ->
            parts.size == 4 && parts.all { (it.toIntOrNull() ?: -1) in 0..255 }.let { sized ->
                if (!sized) return@let false
                val a = parts[0].toInt()
                val b = parts[1].toInt()
                a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
            }
        }
        val token = uri.fragment.orEmpty()
        // The authority must equal host:port exactly, so a URL without an explicit port (port -1)
        // or with user info is rejected. The token must be exactly 43 URL-safe base64 characters.
        if (uri.scheme != "http" || !privateV4 || uri.encodedAuthority != "$host:${uri.port}" ||
            uri.port !in 1024..65535 || uri.path != "/" || uri.query != null ||
            !Regex("[A-Za-z0-9_-]{43}").matches(token)
        ) throw IllegalArgumentException("请扫描 ZalmeVik 的接收灯语二维码")

        val origin = "http://$host:${uri.port}"
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        // Exactly one Wi-Fi network must exist so the request can be opened on that network rather
        // than on the default route.
        val networks = manager.getAllNetworks().filter { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        if (networks.size != 1) throw IllegalArgumentException("请先连接车机 Wi-Fi 或热点")
        val connection = (networks.single().openConnection(
            URL("$origin/upload?kind=light&name=ZalmeVik")
        ) as HttpURLConnection).apply {
            // The activity holds this connection until the finally block resets it to null.
            activity.connection = this
        }
        try {
            connection.apply {
                connectTimeout = 5_000
                readTimeout = 30_000
                instanceFollowRedirects = false
                requestMethod = "POST"
                doOutput = true
                // Fixed-length streaming sends the file's current length as Content-Length, so the
                // file must not change size while it is copied.
                setFixedLengthStreamingMode(file.length())
                setRequestProperty("Origin", origin)
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/octet-stream")
            }
            connection.outputStream.use { output -> file.inputStream().use { it.copyTo(output) } }
            val response = if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else connection.errorStream
            val json = response?.use {
                val buffer = ByteArray(4096)
                // Only Content-Length bytes are read, capped at the 4096-byte buffer: 120 reads
                // 120, 10000 is clamped to 4096, and an unknown length (-1) becomes 0.
                val length = connection.contentLength.coerceIn(0, buffer.size)
                DataInputStream(it).readFully(buffer, 0, length)
                JSONObject(String(buffer, 0, length))
            }
            // Success needs both HTTP 200 and a non-blank title in the reply; otherwise the
            // server's error text, or a default message, becomes the IllegalStateException
            // message.
            check(connection.responseCode == HttpURLConnection.HTTP_OK &&
                    json?.optString("title")?.isNotBlank() == true) {
                json?.optString("error")?.ifBlank { null } ?: "发送失败，请保持车机接收窗口打开后重试"
            }
        } finally {
            connection.disconnect()
            activity.connection = null
        }
    }

    private fun delete() {
        // Deletion happens only if the user confirms; the WorkAction built from the file and
        // activity is passed as the confirm handler.
        PhoneBinding.showDialog(
            activity,
            "删除作品",
            "删除手机里的「$target」？",
            "确认删除",
            true,
            "取消",
            null, null, null, 0, null, WorkAction(file, activity), 0
        )
    }
}
