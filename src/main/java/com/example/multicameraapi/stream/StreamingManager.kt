/*
 * Streams the camera feed shown in an OpenGlView over RTMP through RtmpCamera2, retries dropped
 * connections and reports progress to a StreamStatusListener. startRtmp stores the settings, URL
 * and listener, builds the camera with a ConnectChecker if none exists, and calls startInternal,
 * which prepares the video and audio and starts the preview and the stream. The checker sends
 * failures and unexpected disconnects to scheduleReconnect, which posts delayed retries on the
 * main-thread handler. stop sets the intentional-stop flag and clears queued retries so that later
 * callbacks and retries stand down. Upload rate comes from this app's TrafficStats counters, and a
 * short URL history is kept in shared preferences.
 */
package com.example.multicameraapi.stream

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.view.OpenGlView

class StreamingManager(
    private val context: Context,
    private val openGlView: OpenGlView
) {

    private val TAG = "StreamingManager"

    private var rtmpCamera2: RtmpCamera2? = null
    private var connectChecker: ConnectChecker? = null
    private var statusListener: StreamStatusListener? = null

    /**
     * Main-looper handler that runs the retries; removeCallbacksAndMessages(null) cancels every
     * pending retry at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by stop and cleared by startRtmp; while true, failures and disconnects go to the
     * listener instead of being retried, and queued retries return early.
     */
    private var isIntentionalStop = false
    /**
     * Retries used since the last successful connection or startRtmp call; both reset it to 0.
     */
    private var retryCount = 0

    /**
     * With 6 retries, each waiting 3000 + 2000 = 5000 ms, retrying gives up after about 30 seconds
     * of waiting in total.
     */
    private val MAX_RETRIES = 6
    private val RETRY_DELAY_MS = 3000L
    private val EXTRA_DELAY_MS = 2000L

    private var currentSettings: StreamingSettings? = null
    private var currentUrl: String = ""
    /**
     * True from scheduling a retry until it succeeds or gives up, or until startRtmp begins anew.
     * Failures and disconnects seen meanwhile do not schedule another retry.
     */
    private var isReconnecting = false

    /**
     * Sampled at connection success; getUploadKbps advances the lastTx values on each call, so
     * each reading covers only the time since the previous call.
     */
    private var startTxBytes: Long = 0
    private var lastTxBytes: Long = 0
    private var lastTxTimeMs: Long = 0

    fun isStreaming(): Boolean = rtmpCamera2?.isStreaming == true

    fun startRtmp(
        settings: StreamingSettings,
        url: String,
        listener: StreamStatusListener
    ): Boolean {
        this.statusListener = listener
        this.currentSettings = settings
        this.currentUrl = url
        this.isIntentionalStop = false
        this.retryCount = 0
        this.isReconnecting = false

        Log.d(TAG, "startRtmp url=$url settings=$settings")

        // The camera and checker are built only when no camera exists; stop sets the camera to
        // null, so the next startRtmp rebuilds both.
        if (rtmpCamera2 == null) {
            connectChecker = object : ConnectChecker {
                override fun onAuthError() {
                    Log.e(TAG, "onAuthError")
                    statusListener?.onAuthError()
                }

                override fun onAuthSuccess() {
                    Log.d(TAG, "onAuthSuccess")
                    statusListener?.onAuthSuccess()
                }

                override fun onConnectionStarted(url: String) {
                    Log.d(TAG, "onConnectionStarted $url")
                    statusListener?.onConnectionStarted(url)
                }

                override fun onConnectionSuccess() {
                    Log.d(TAG, "onConnectionSuccess")
                    retryCount = 0
                    startTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid())
                    lastTxBytes = startTxBytes
                    lastTxTimeMs = SystemClock.elapsedRealtime()
                    isReconnecting = false
                    // Drops any retry still queued, because this connection has already succeeded.
                    handler.removeCallbacksAndMessages(null)
                    statusListener?.onConnectionSuccess()
                }

                override fun onConnectionFailed(reason: String) {
                    Log.e(TAG, "onConnectionFailed $reason")
                    // Retries only when no stop was requested, no retry is pending and fewer than
                    // MAX_RETRIES have been used; otherwise the failure is passed to the listener.
                    if (!isIntentionalStop && !isReconnecting && retryCount < MAX_RETRIES) {
                        scheduleReconnect("Connection failed: $reason")
                    } else {
                        statusListener?.onConnectionFailed(reason)
                    }
                }

                override fun onDisconnect() {
                    // Disconnects that arrive while a retry is pending are ignored here.
                    if (isReconnecting) {
                        // Handled by reconnect logic
                        return
                    }

                    if (!isIntentionalStop && retryCount < MAX_RETRIES) {
                        scheduleReconnect("Disconnected unexpectedly")
                    } else {
                        statusListener?.onDisconnect()
                    }
                }
            }
            rtmpCamera2 = RtmpCamera2(openGlView, checkNotNull(connectChecker))
        }
        return startInternal()
    }

    private fun startInternal(): Boolean {
        val settings = currentSettings ?: return false
        val camera = rtmpCamera2 ?: return false

        try {
            // If the camera is already streaming, nothing is prepared and the call still returns
            // true.
            if (!camera.isStreaming) {
                val videoCodec =
                    if (settings.codec == "H.265") VideoCodec.H265 else VideoCodec.H264
                camera.setVideoCodec(videoCodec)

                Log.d(
                    TAG,
                    "prepareVideo width=${settings.width} height=${settings.height} fps=${settings.fps} bitrate=${settings.bitrateKbps * 1000}"
                )

                // Bitrate is converted from kbps to bps, so 2500 kbps becomes 2,500,000.
                val videoPrepared = camera.prepareVideo(
                    settings.width,
                    settings.height,
                    settings.fps,
                    settings.bitrateKbps * 1000,
                    2, // iFrameInterval (seconds)
                    settings.rotation
                )

                if (!videoPrepared) {
                    Log.e(TAG, "prepareVideo failed")
                    statusListener?.onConnectionFailed("Video preparation failed")
                    return false
                }

                camera.prepareAudio()

                // The preview is started only when it is not already running, and always before
                // the stream is opened.
                if (!camera.isOnPreview) camera.startPreview()
                camera.startStream(currentUrl)
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "startInternal error", e)
            statusListener?.onConnectionFailed("Start error: ${e.message}")
            return false
        }
    }

    private fun scheduleReconnect(reason: String) {
        // Every attempt waits the same 5000 ms; the delay does not grow with the attempt count.
        val delay = RETRY_DELAY_MS + EXTRA_DELAY_MS

        retryCount++
        // Attempt number as of scheduling; decides between restart and full camera rebuild
        val attempt = retryCount
        // The listener receives the attempt number, from 1 to MAX_RETRIES.
        statusListener?.onReconnecting(retryCount, reason)
        isReconnecting = true

        handler.postDelayed({
            // A stop made after scheduling cancels the retry here as well as through
            // removeCallbacksAndMessages.
            if (isIntentionalStop) return@postDelayed

            val camera = rtmpCamera2 ?: return@postDelayed

            try {
                // Stopping first is needed because startInternal does nothing while the camera is
                // still streaming.
                if (camera.isStreaming) camera.stopStream()

                // Attempts 1 to 3 restart on the existing camera; attempt 4 and later stop the
                // preview and build a new RtmpCamera2 with the same checker.
                if (attempt <= 3) {
                    if (!startInternal()) {
                        throw RuntimeException("startInternal failed")
                    }
                } else {
                    camera.stopPreview()
                    rtmpCamera2 = RtmpCamera2(openGlView, checkNotNull(connectChecker))
                    if (!startInternal()) {
                        throw RuntimeException("restart failed")
                    }
                }
                // Cleared once the restart call returns; the outcome of the connection still
                // arrives later through the checker callbacks.
                isReconnecting = false
            } catch (e: Exception) {
                // An exception triggers another attempt while the count allows; once MAX_RETRIES
                // is reached, the failure is reported and retrying ends.
                if (retryCount < MAX_RETRIES) {
                    scheduleReconnect("Exception: ${e.message}")
                } else {
                    statusListener?.onConnectionFailed("Reconnect exception: ${e.message}")
                    isReconnecting = false
                }
            }
        }, delay)
    }

    fun setZoom(ratio: Float) {
        val camera = rtmpCamera2 ?: return
        // Maps a ratio from 0 to 1 linearly onto 0.6 to 10, so 0.5 gives 5.3; results below 1.0,
        // which come from ratios under about 0.043, are raised to 1.0.
        val userZoom = 0.6f + ratio * (10.0f - 0.6f)
        try {
            camera.setZoom(userZoom.coerceAtLeast(1.0f))
        } catch (e: Exception) {
            Log.e(TAG, "setZoom error", e)
        }
    }

    fun stop(notify: Boolean = true) {
        Log.d(TAG, "stop notify=$notify")
        // Set before the stream is stopped, so that callbacks triggered by stopping go to the
        // listener instead of scheduling a retry.
        isIntentionalStop = true
        handler.removeCallbacksAndMessages(null)

        rtmpCamera2?.let { camera ->
            if (camera.isStreaming) camera.stopStream()
            camera.stopPreview()
        }
        // With the camera set to null, the next startRtmp builds a new camera and checker.
        rtmpCamera2 = null

        if (notify) {
            statusListener?.onDisconnect()
        }
    }

    /**
     * Converts the camera's bitrate from bps to kbps; returns 0 when no camera exists.
     */
    fun getBitrateKbps(): Int = (rtmpCamera2?.bitrate ?: 0) / 1000

    fun getUploadKbps(): Int {
        // Counts all traffic sent by this app's UID, not only the stream.
        val uidTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid())
        val nowMs = SystemClock.elapsedRealtime()

        // Fall back to the encoder bitrate if traffic stats are unavailable or no connection was made yet
        if (uidTxBytes <= 0 || lastTxTimeMs == 0L) {
            return getBitrateKbps()
        }

        val deltaBytes = uidTxBytes - lastTxBytes
        val deltaMs = nowMs - lastTxTimeMs

        // Two calls within the same millisecond return 0 and keep the previous sample.
        if (deltaMs <= 0) return 0

        lastTxBytes = uidTxBytes
        lastTxTimeMs = nowMs

        // Converts bytes per millisecond to kilobits per second: 625,000 bytes over 2000 ms gives
        // 5,000,000,000 / 2000 / 1000 = 2500 kbps.
        val kbps = (deltaBytes * 8 * 1000) / deltaMs / 1000
        return kbps.toInt()
    }

    /**
     * Returns the configured frame rate, not a measured one.
     */
    fun getFps(): Int = currentSettings?.fps ?: 0

    /**
     * Keeps up to five distinct URLs, newest first, stored as one string joined by "###".
     */
    fun addUrlToHistory(url: String) {
        if (url.isBlank()) return

        val prefs = context.getSharedPreferences("stream_prefs", Context.MODE_PRIVATE)
        val savedString = prefs.getString("url_history_ordered", "") ?: ""
        val currentUrls = if (savedString.isNotBlank()) {
            savedString.split("###").map { it.trim() }.filter { it.isNotBlank() }
        } else {
            emptyList()
        }

        val newUrl = url.trim()
        val newList = mutableListOf<String>()
        newList.add(newUrl)
        // Skips any earlier copy of the new URL, so adding it again moves it to the front: adding
        // B to [A, B, C] gives [B, A, C].
        currentUrls.forEach { if (it != newUrl) newList.add(it) }

        val finalHistory = newList.take(5).joinToString("###")
        prefs.edit().putString("url_history_ordered", finalHistory).apply()
    }

    fun getUrlHistory(): List<String> {
        val prefs = context.getSharedPreferences("stream_prefs", Context.MODE_PRIVATE)
        val savedString = prefs.getString("url_history_ordered", "") ?: ""
        if (savedString.isBlank()) return emptyList()
        // Splits and filters the same way as addUrlToHistory, so blank entries are dropped.
        return savedString.split("###").map { it.trim() }.filter { it.isNotBlank() }
    }
}
