// Stand-in for RootEncoder's RtmpCamera2 (not served by the registries here). Camera and encoders
// are a plain stand-in; the connection is a real TCP connection, but it does not speak RTMP, so
// any server that accepts TCP on the URL's host and port counts as connected.
package com.pedro.library.rtmp

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.library.view.OpenGlView
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

class RtmpCamera2(
    openGlView: OpenGlView,
    private val connectChecker: ConnectChecker
) {

    private val TAG = "RtmpCamera2"

    private val DEFAULT_PORT = 1935
    private val CONNECT_TIMEOUT_MS = 5000

    private val handler = Handler(Looper.getMainLooper())

    /** The open connection, or null when stopped. Only touched on the main thread. */
    private var socket: Socket? = null

    var isStreaming = false
        private set
    var isOnPreview = false
        private set

    /** Bits per second, as given to prepareVideo. */
    var bitrate = 0
        private set

    fun setVideoCodec(codec: VideoCodec) {
        Log.d(TAG, "setVideoCodec $codec")
    }

    /** Returns false for a size, fps or bitrate that an encoder refuses. */
    fun prepareVideo(
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
        iFrameInterval: Int,
        rotation: Int
    ): Boolean {
        // Only checks for positive values; no encoder is set up, unlike the library's.
        if (width <= 0 || height <= 0 || fps <= 0 || bitrate <= 0) return false
        this.bitrate = bitrate
        return true
    }

    fun prepareAudio(): Boolean = true

    fun startPreview() {
        isOnPreview = true
    }

    fun stopPreview() {
        isOnPreview = false
    }

    /**
     * Only logs the level, which the tests read back; RootEncoder's RtmpCamera2 applies it to the
     * camera.
     */
    fun setZoom(level: Float) {
        Log.d(TAG, "setZoom $level")
    }

    /**
     * Connects off the main thread and reports the outcome, and a later drop by the peer, on the
     * main looper.
     */
    fun startStream(url: String) {
        isStreaming = true
        val connection = Socket()
        socket = connection
        thread(isDaemon = true) {
            report(connection) { connectChecker.onConnectionStarted(url) }
            try {
                val uri = URI(url)
                val host = uri.host ?: throw IllegalArgumentException("Malformed URL: $url")
                val port = if (uri.port == -1) DEFAULT_PORT else uri.port
                connection.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            } catch (e: Exception) {
                report(connection) { connectChecker.onConnectionFailed(e.message ?: e.toString()) }
                return@thread
            }
            report(connection) { connectChecker.onConnectionSuccess() }
            try {
                // Reads until the peer closes the connection.
                while (connection.getInputStream().read() != -1) Unit
            } catch (e: Exception) {
                Log.d(TAG, "connection closed: ${e.message}")
            }
            report(connection) { connectChecker.onDisconnect() }
        }
    }

    /** Reports on the main looper, and drops the report once [connection] has been stopped. */
    private fun report(connection: Socket, callback: () -> Unit) {
        handler.post { if (socket === connection) callback() }
    }

    fun stopStream() {
        isStreaming = false
        socket?.close()
        socket = null
        connectChecker.onDisconnect()
    }
}
