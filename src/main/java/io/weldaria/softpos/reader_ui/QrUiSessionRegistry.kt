/*
 * Maps each QR session id to its caller's callbacks. Registering an id again replaces the earlier
 * entry, and get returns null for an id that was cleared or never registered.
 */
package io.weldaria.softpos.reader_ui

internal object QrUiSessionRegistry {
    private val callbacks = mutableMapOf<String, QrUiCallbacks>()

    fun register(sessionId: String, callbacks: QrUiCallbacks) {
        this.callbacks[sessionId] = callbacks
    }

    fun get(sessionId: String): QrUiCallbacks? {
        return callbacks[sessionId]
    }

    fun clear(sessionId: String) {
        callbacks.remove(sessionId)
    }
}
