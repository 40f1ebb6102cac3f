// Stand-in for RootEncoder's ConnectChecker (not served by the registries here), with only the
// callbacks that StreamingManager overrides.
package com.pedro.common

interface ConnectChecker {
    fun onAuthError()
    fun onAuthSuccess()
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
}
