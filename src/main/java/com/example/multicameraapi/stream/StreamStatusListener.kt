package com.example.multicameraapi.stream

/**
 * Receives the stream's state from StreamingManager.
 */
interface StreamStatusListener {
    fun onAuthError()
    fun onAuthSuccess()
    fun onConnectionStarted(url: String)
    /**
     * Also called after a reconnect succeeds, and the retry count then starts again at 1.
     */
    fun onConnectionSuccess()

    /** Called once no retry is left, or when the stream cannot be started at all. */
    fun onConnectionFailed(reason: String)
    fun onDisconnect()

    /** [attempt] counts from 1 up to the retry limit. */
    fun onReconnecting(attempt: Int, reason: String)
}
