/*
 * Holds the capture and encoding values that startInternal reads when preparing video.
 */
package com.example.multicameraapi.stream

data class StreamingSettings(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val codec: String,
    val protocol: String,
    val rotation: Int,
)
