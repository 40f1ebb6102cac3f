/*
 * Drives StreamingManager under Robolectric the way a caller would, printing each step and each
 * listener callback. It starts an RTMP stream to the URL in the url system property. It then pumps
 * the main looper until the listener reports a final success or failure. Only after that does it
 * read the stream figures, set zoom, record the URL in history and stop the stream.
 */
package com.example.multicameraapi.stream

import android.os.Looper
import com.pedro.library.view.OpenGlView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Does a caller's part under Robolectric and prints each step. Not part of `mvn test`; run it
 * with `mvn -q test -Dtest=StreamingExample -Durl=rtmp://127.0.0.1:1935/live/demo`.
 */
@RunWith(RobolectricTestRunner::class)
class StreamingExample {

    @Test
    fun run() {
        // Falls back to a local default when no -Durl property is given, so the example also runs
        // without arguments.
        val url = System.getProperty("url") ?: "rtmp://127.0.0.1:1935/live/demo"
        val context = RuntimeEnvironment.getApplication()
        println("Building OpenGlView and StreamingManager")
        val manager = StreamingManager(context, OpenGlView(context))

        // Set only by onConnectionSuccess or onConnectionFailed, so onReconnecting reports keep
        // the wait loop below going through every retry.
        var finished = false
        val listener = object : StreamStatusListener {
            override fun onAuthError() = println("  onAuthError")
            override fun onAuthSuccess() = println("  onAuthSuccess")
            override fun onConnectionStarted(url: String) = println("  onConnectionStarted $url")
            override fun onConnectionSuccess() {
                println("  onConnectionSuccess")
                finished = true
            }

            override fun onConnectionFailed(reason: String) {
                println("  onConnectionFailed $reason")
                finished = true
            }

            override fun onDisconnect() = println("  onDisconnect")
            override fun onReconnecting(attempt: Int, reason: String) =
                println("  onReconnecting $attempt: $reason")
        }

        // Same settings as the tests: 1280x720, and 2500 is what getBitrateKbps is expected to
        // return afterwards.
        val settings = StreamingSettings(1280, 720, 30, 2500, "H.264", "rtmp", 0)
        println("startRtmp $url")
        println("  returned ${manager.startRtmp(settings, url, listener)}")

        // Reports come from the connection's thread. The clock moves 100 ms a round, so that
        // the 5 s retries come due without waiting for them.
        val looper = shadowOf(Looper.getMainLooper())
        // The sleep gives the connection thread real time to post its reports, and idleFor runs
        // them while also advancing the paused clock towards the next retry.
        while (!finished) {
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(100))
        }

        // Read only after a final report, so these figures reflect the settled connection state.
        println("isStreaming=${manager.isStreaming()} bitrateKbps=${manager.getBitrateKbps()}")
        println("uploadKbps=${manager.getUploadKbps()} fps=${manager.getFps()}")
        println("setZoom 0.5")
        manager.setZoom(0.5f)
        manager.addUrlToHistory(url)
        println("getUrlHistory=${manager.getUrlHistory()}")
        println("stop")
        manager.stop()
    }
}
