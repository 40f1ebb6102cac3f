/*
 * Checks StreamingManager under Robolectric's paused main looper: event order, retry timing, zoom
 * mapping, upload rate and URL history. Listener callbacks are recorded as strings in events, and
 * each test steps the looper. awaitEvent runs posted reports without moving the clock, while
 * idleFor moves the clock so that due retries fire. Connections use real loopback sockets: server
 * accepts TCP and closedUrl refuses it. Start attempts are counted from the manager's prepareVideo
 * log lines, and ShadowTxBytes supplies the sent-byte total.
 */
package com.example.multicameraapi.stream

import android.net.TrafficStats
import android.os.Looper
import com.pedro.library.view.OpenGlView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.time.Duration

/** Gives the per-uid sent bytes that getUploadKbps reads. */
@Implements(TrafficStats::class)
class ShadowTxBytes {
    /**
     * Tests set txBytes to the uid's total sent bytes, and getUidTxBytes returns it whatever uid
     * is asked.
     */
    companion object {
        var txBytes = 0L

        @Implementation
        @JvmStatic
        fun getUidTxBytes(uid: Int): Long = txBytes
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTxBytes::class])
class StreamingManagerTest {

    private val settings = StreamingSettings(1280, 720, 30, 2500, "H.264", "rtmp", 0)
    private val looper = shadowOf(Looper.getMainLooper())
    private val events = mutableListOf<String>()
    private val listener = object : StreamStatusListener {
        override fun onAuthError() { events += "authError" }
        override fun onAuthSuccess() { events += "authSuccess" }
        override fun onConnectionStarted(url: String) { events += "started $url" }
        override fun onConnectionSuccess() { events += "success" }
        override fun onConnectionFailed(reason: String) { events += "failed $reason" }
        override fun onDisconnect() { events += "disconnect" }
        override fun onReconnecting(attempt: Int, reason: String) {
            events += "reconnecting $attempt $reason"
        }
    }
    private val context = RuntimeEnvironment.getApplication()
    private val manager = StreamingManager(context, OpenGlView(context))
    /**
     * Bound to a free port but never accepted on. The OS still completes handshakes into its
     * backlog, so connecting to serverUrl succeeds.
     */
    private val server = ServerSocket(0)
    private val serverUrl = "rtmp://127.0.0.1:${server.localPort}/live/test"
    /**
     * Binds a free port, builds the URL, then closes the socket at once, so connecting there is
     * refused as long as nothing rebinds the port.
     */
    private val closedUrl = ServerSocket(0).use { "rtmp://127.0.0.1:${it.localPort}/live/test" }

    @After
    fun tearDown() {
        // Ends any stream or pending retry a test left behind before server's port is released.
        manager.stop(notify = false)
        server.close()
    }

    /**
     * Runs the main looper, without moving its clock, until [count] events start with [prefix].
     */
    private fun awaitEvent(prefix: String, count: Int = 1) {
        // Uses a wall-clock deadline because the looper clock is paused, while the connection
        // thread works in real time and reaches this thread only through posts that idle() runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (events.count { it.startsWith(prefix) } < count) {
            assertTrue("no \"$prefix\" in $events", System.currentTimeMillis() < deadline)
            Thread.sleep(5)
            looper.idle()
        }
    }

    /**
     * Each start attempt, first or retry, is expected to log one prepareVideo line under this tag.
     */
    private fun startCount() =
        ShadowLog.getLogsForTag("StreamingManager").count { it.msg.startsWith("prepareVideo") }

    @Test
    fun startConnectsAndReportsSettings() {
        assertTrue(manager.startRtmp(settings, serverUrl, listener))
        awaitEvent("success")
        assertEquals(listOf("started $serverUrl", "success"), events)
        assertTrue(manager.isStreaming())
        assertEquals(2500, manager.getBitrateKbps())
        assertEquals(30, manager.getFps())
    }

    @Test
    fun startFailsWhenVideoCannotBePrepared() {
        assertFalse(manager.startRtmp(settings.copy(width = 0), serverUrl, listener))
        assertEquals(listOf("failed Video preparation failed"), events)
    }

    @Test
    fun failedConnectionRetriesSixTimesFiveSecondsApartThenFails() {
        // For each retry, nothing may start at 4999 ms and a new start must appear at 5000 ms.
        // After the sixth reconnecting report, the seventh start's failure is the final failed.
        manager.startRtmp(settings, closedUrl, listener)
        for (attempt in 1..6) {
            awaitEvent("reconnecting $attempt Connection failed")
            looper.idleFor(Duration.ofMillis(4999))
            assertEquals(attempt, startCount())
            looper.idleFor(Duration.ofMillis(1))
            assertEquals(attempt + 1, startCount())
        }
        awaitEvent("failed")
        assertEquals(6, events.count { it.startsWith("reconnecting") })
    }

    @Test
    fun successResetsRetriesAndDropIsRetried() {
        val port = server.localPort
        // Closing first makes the initial attempt fail, and reopening the same port below lets the
        // retry connect.
        server.close()
        val url = "rtmp://127.0.0.1:$port/live/test"
        manager.startRtmp(settings, url, listener)
        awaitEvent("reconnecting 1")
        ServerSocket(port).use { listening ->
            listening.soTimeout = 10_000
            looper.idleFor(Duration.ofSeconds(5))
            awaitEvent("success")
            // Accepting and closing at once gives the client end of stream, which is reported as a
            // drop. The count shows 1 again because the success reset it.
            listening.accept().close()
            awaitEvent("reconnecting 1 Disconnected unexpectedly")
            looper.idleFor(Duration.ofSeconds(5))
            awaitEvent("success", count = 2)
        }
    }

    @Test
    fun stopCancelsRetryAndNextStartRetriesAgain() {
        manager.startRtmp(settings, closedUrl, listener)
        awaitEvent("reconnecting 1")
        // With 30 s of clock every pending retry would have come due, and the sleep lets late
        // thread reports arrive before the last idle, so disconnect must still be last.
        manager.stop()
        looper.idleFor(Duration.ofSeconds(30))
        Thread.sleep(100)
        looper.idle()
        assertEquals("disconnect", events.last())
        events.clear()

        // A fresh start must begin again at attempt 1 without an immediate failed report.
        manager.startRtmp(settings, closedUrl, listener)
        awaitEvent("reconnecting 1")
        assertTrue(events.none { it.startsWith("failed") })
    }

    @Test
    fun zoomRatioIsMappedOntoCameraRange() {
        manager.startRtmp(settings, serverUrl, listener)
        listOf(0f, 0.5f, 1f).forEach { manager.setZoom(it) }
        val levels = ShadowLog.getLogsForTag("RtmpCamera2")
            .filter { it.msg.startsWith("setZoom") }
            .map { it.msg.removePrefix("setZoom ").toFloat() }
        // Levels are rounded to one decimal by Math.round(x * 10) / 10f, so 5.26 gives 52.6, then
        // 53, then 5.3. The endpoints 0 and 1 must land on 1.0 and 10.
        assertEquals(listOf(1.0f, 5.3f, 10f), levels.map { Math.round(it * 10) / 10f })
    }

    @Test
    fun uploadSpeedIsRateBetweenTwoCalls() {
        ShadowTxBytes.txBytes = 1_000_000
        manager.startRtmp(settings, serverUrl, listener)
        // With no earlier reading, the configured 2500 kbps is expected.
        assertEquals(2500, manager.getUploadKbps())
        awaitEvent("success")
        ShadowTxBytes.txBytes += 625_000
        looper.idleFor(Duration.ofMillis(1000))
        // 625,000 bytes over 1000 ms of looper clock is 625,000 × 8 bits per second, which is 5000
        // kbps.
        assertEquals(5000, manager.getUploadKbps())
    }

    @Test
    fun urlHistoryKeepsFiveNewestFirstWithoutRepeats() {
        (1..6).forEach { manager.addUrlToHistory("rtmp://host/$it") }
        // Re-adding host/4 moves it to the front without a duplicate. host/1 was dropped when the
        // sixth URL arrived, and the blank entry is ignored.
        manager.addUrlToHistory("rtmp://host/4")
        manager.addUrlToHistory("  ")
        assertEquals(
            listOf("rtmp://host/4", "rtmp://host/6", "rtmp://host/5", "rtmp://host/3", "rtmp://host/2"),
            manager.getUrlHistory()
        )
    }
}
