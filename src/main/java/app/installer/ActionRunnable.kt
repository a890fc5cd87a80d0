/*
 * Runs one of several deferred actions, choosing the branch by kind and casting target and
 * argument to the types that branch needs. Some kinds chain: kind 0 loads a manifest and posts
 * kind 1 through mainHandler to apply it, and kinds 3 and 4 do pairing work and then post a
 * CallbackRunner to the main looper. Several branches first compare identity, media id or session
 * state, so work queued for a replaced or closed object does nothing. Any kind not listed falls to
 * the last branch, which builds the scan result intent.
 */
package app.installer

import android.app.Activity
import android.app.NotificationManager
import app.installer.OfferCache.cachedOffer
import app.installer.OfferCache.fetching
import app.installer.OfferCache.lastError
import app.installer.OfferCache.mainHandler
import app.installer.OfferCache.startHook
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.rtc.DataChannelLink
import app.rtc.CallSession
import com.google.zxing.ResultMetadataType
import com.zalmevik.installer.InstallerService
import com.zalmevik.installer.PhoneLightActivity
import com.zalmevik.installer.RemotePhoneActivity
import scanner.ScanFrame
import scanner.ScanSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import org.webrtc.DataChannel

// Runs one of several deferred actions; what target and argument hold depends on kind.
class ActionRunnable(val target: Any?, val argument: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val context = target as Context; val prefs = argument as SharedPreferences
                // runCatching keeps any exception in the Result, so kind 1 can report it instead
                // of it escaping this runnable.
                val car = runCatching { UpdateInstaller.INSTANCE.loadCarFromManifest(context) }
                mainHandler.post(ActionRunnable(car, prefs, 1))
            }
            1 -> {
                val car = target as Result<*>
                // getOrThrow cannot throw after the isSuccess check; the offer is cached in memory
                // and also saved as JSON under "offer".
                if (car.isSuccess) { val offer = car.getOrThrow() as PublishedApk; cachedOffer = offer; (argument as SharedPreferences).edit().putString("offer", UpdateInstaller.toJson(offer)).apply() }
                // An exception with no message falls back to a fixed error text.
                car.exceptionOrNull()?.let { lastError = it.message ?: "无法读取发布信息，请重试" }
                // fetching is cleared before startHook runs, so the hook sees the fetch as
                // finished on both success and failure.
                fetching = false
                startHook?.invoke()
            }
            2 -> {
                val service = target as InstallerService; val state = argument as SharedPreferences
                val active = InstallFlow.busy; val now = SystemClock.elapsedRealtime()
                // While busy, the notification is refreshed at most once per 750 ms: with
                // lastUpdateTime 1000, now 1600 skips and 1750 updates. Once the flow is idle it
                // always updates, so the final status is shown.
                if (!active || now - service.lastUpdateTime >= 750) { service.lastUpdateTime = now; service.getSystemService(NotificationManager::class.java)!!.notify(4102, service.buildNotification(InstallFlow.statusText, active)) }
                if (!active) {
                    // The final status and details are saved before the service stops, so they
                    // remain after it is gone.
                    state.edit().putBoolean("running", false).putString("result", InstallFlow.statusText).putString("details", InstallFlow.details).apply()
                    // STOP_FOREGROUND_DETACH leaves the last notification showing after the
                    // service stops itself.
                    service.stopForeground(Service.STOP_FOREGROUND_DETACH); service.stopSelf()
                }
            }
            3 -> {
                val pairing = target as PairingState; val reply = argument as String
                val outcome = runCatching { PhoneBinding.pairVehicle(pairing.context, reply) }
                // On success message becomes empty; on failure bindErrorMessage turns the
                // exception into the text shown.
                pairing.stage = if (outcome.isFailure) "error" else "success"
                pairing.message = outcome.exceptionOrNull()?.let(PhoneBinding::bindErrorMessage) ?: ""
                Handler(Looper.getMainLooper()).post(CallbackRunner(pairing, 0))
            }
            4 -> {
                val pairing = target as PairingState; val binding = argument as JSONObject
                // POSTs to base/unbind with the bearer token, 10 s timeouts and no redirects. A
                // 2xx, 401 or 410 counts as unbound; any other code throws. The local binding is
                // cleared only if the stored snapshot still hashes the same as the one being
                // unbound, so a binding stored in the meantime is kept. disconnect runs in every
                // case.
                fun unbind() { val url = URI("${binding.getString("base")}/unbind").toURL(); (url.openConnection() as HttpURLConnection).run { try { requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 10_000; instanceFollowRedirects = false; setRequestProperty("Authorization", "Bearer ${binding.getString("token")}"); val code = responseCode; if (code !in 200..299 && responseCode !in listOf(401, 410)) error("解除绑定失败，请稍后重试"); if (PhoneBinding.hashBinding(PhoneBinding.loadSnapshot(pairing.context)) == PhoneBinding.hashBinding(binding)) { PhoneBinding.clearBinding(pairing.context); RemoteSession.release() } } finally { disconnect() } } }
                val outcome = runCatching(::unbind)
                // The stage comes from what is stored, not from the outcome: no snapshot gives
                // "intro", otherwise "success", even when the call failed.
                pairing.stage = if (PhoneBinding.loadSnapshot(pairing.context) == null) "intro" else "success"
                pairing.message = outcome.exceptionOrNull()?.let(PhoneBinding::bindErrorMessage) ?: ""
                Handler(Looper.getMainLooper()).post(CallbackRunner(pairing, 1))
            }
            5 -> {
                val view = target as TrimTimelineView; val uri = view.range.uri
                // Without a uri nothing is loaded. The current generation and duration are passed
                // to ThumbnailLoader, and the returned Future is kept in pendingTask.
                if (uri != null) { val generation = view.generation; val duration = view.range.duration; val preview = argument as PhoneLightActivity; view.pendingTask = view.worker.submit(ThumbnailLoader(view, preview, uri, duration, generation)) }
            }
            // The talk is stopped and marked failed only if the finished recorder is still the
            // activity's current one. Completions from a replaced recorder are ignored.
            6 -> { val activity = target as RemotePhoneActivity; val finished = argument as AudioRecorder; if (activity.audioSource === finished) { activity.stopTalk(); activity.callState = "failed"; activity.updateTalkButton() } }
            7 -> {
                val session = target as CallSession; val mediaId = argument as String
                // Acts only if the same media is still on trial, an end time is set (0 means none)
                // and that time has passed.
                if (session.trialMediaId == mediaId && session.trialEndMs > 0L && SystemClock.elapsedRealtime() >= session.trialEndMs) {
                    session.resetSession(); session.setIdle(); session.trialDenied = true
                    CallSession.sendState(session, "denied", "试用远程视频累计10分钟已用完，开通软件VIP后可继续使用", 4)
                    session.errorCallback?.onError(1000, "trial video exhausted")
                }
            }
            // The supplied callback runs only while the session is not closed.
            8 -> { if (!(target as CallSession).closed.get()) (argument as Function0<*>).invoke() }
            // A frame is sent only if the session is open, video is active, the link is "active"
            // and the frame is exactly 160 bytes. prepareMedia is reset in finally, even when a
            // check fails or send throws.
            9 -> { val session = target as CallSession; val frame = argument as ByteArray; try { if (!session.closed.get() && session.videoActive) { val link = session.iceRefresher; if (link.status == "active" && frame.size == 160) link.send(0, frame) } } finally { session.prepareMedia.set(false) } }
            // Events from a channel that is no longer the link's current one are ignored. CLOSED
            // sets the link idle, CLOSING closes it, and other states do nothing.
            10 -> { val link = target as DataChannelLink; val channel = argument as DataChannel; if (link.channel === channel) when (channel.state()) { DataChannel.State.CLOSED -> link.setState("idle"); DataChannel.State.CLOSING -> link.close(); else -> Unit } }
            else -> {
                // Here target is an InstallController whose own target is the ScanSession.
                val inner = (target as InstallController).target as ScanSession; val frame = argument as ScanFrame; val activity = inner.activity
                var imagePath: String? = null
                // imagePath stays null unless saveImage is set, so the image path extra is left
                // out.
                if (inner.saveImage) {
                    val preview = frame.preview; val yuv = preview.yuv
                    val rect = Rect(0, 0, yuv.width, yuv.height)
                    val image = YuvImage(yuv.data, preview.format, yuv.width, yuv.height, null)
                    // The whole preview frame is compressed to JPEG at quality 90 and then decoded
                    // back into a bitmap.
                    val stream = ByteArrayOutputStream(); image.compressToJpeg(rect, 90, stream)
                    val jpeg = stream.toByteArray()
                    // inSampleSize 2 halves each side: a 1280x720 frame decodes to 640x360.
                    val options = BitmapFactory.Options(); options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
                    val rotation = preview.rotation
                    // A rotation of 90 turns a 640x360 bitmap into 360x640.
                    if (rotation != 0) { val matrix = Matrix(); matrix.postRotate(rotation.toFloat()); bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false) }
                    // If the temp file cannot be written, only a warning is logged and imagePath
                    // stays null.
                    try { val file = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir); val output = FileOutputStream(file); bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output); output.close(); imagePath = file.absolutePath } catch (e: IOException) { Log.w("j", "Unable to create temporary file and store bitmap! $e") }
                }
                // RESULT_OK with the scanned text and format.
                activity.setResult(Activity.RESULT_OK, Intent("com.google.zxing.client.android.SCAN").addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT).putExtra("SCAN_RESULT", frame.result.text).putExtra("SCAN_RESULT_FORMAT", frame.result.barcodeFormat.toString()).apply {
                    // Raw bytes are added only when present and non-empty.
                    val bytes = frame.result.rawBytes; if (bytes != null && bytes.isNotEmpty()) putExtra("SCAN_RESULT_BYTES", bytes)
                    // Each metadata extra is added only when its key has a value. Byte segments
                    // are numbered from 0, for example SCAN_RESULT_BYTE_SEGMENTS_0.
                    frame.result.resultMetadata?.let { metadata ->
                        if (metadata.containsKey(ResultMetadataType.UPC_EAN_EXTENSION)) putExtra("SCAN_RESULT_UPC_EAN_EXTENSION", metadata[ResultMetadataType.UPC_EAN_EXTENSION].toString())
                        (metadata[ResultMetadataType.ORIENTATION] as Number?)?.let { putExtra("SCAN_RESULT_ORIENTATION", it.toInt()) }
                        (metadata[ResultMetadataType.ERROR_CORRECTION_LEVEL] as String?)?.let { putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", it) }
                        (metadata[ResultMetadataType.BYTE_SEGMENTS] as Iterable<*>?)?.forEachIndexed { index, value -> putExtra("SCAN_RESULT_BYTE_SEGMENTS_$index", value as ByteArray) }
                    }
                    imagePath?.let { putExtra("SCAN_RESULT_IMAGE_PATH", it) }
                })
                // complete runs only after setResult, so the result is already set.
                inner.complete()
            }
        }
    }
}
