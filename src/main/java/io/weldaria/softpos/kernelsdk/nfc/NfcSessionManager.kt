/*
 * Grants the NFC reader to one owner at a time: tryAcquire claims it unless another object holds
 * it, and release frees it only for its current holder.
 */
package io.weldaria.softpos.kernelsdk.nfc

import java.util.concurrent.atomic.AtomicReference

/** Lets only one session own the NFC reader at a time. */
object NfcSessionManager {

    private val sessionLock = Any()
    private val activeSession = AtomicReference<Any?>(null)

    @JvmStatic
    fun tryAcquire(session: Any): Boolean = synchronized(sessionLock) {
        val current = activeSession.get()
        // Ownership is compared by identity, so the current holder can acquire again and still get
        // true, and one release then frees it.
        if (current != null && current !== session) {
            false
        } else {
            activeSession.set(session)
            true
        }
    }

    @JvmStatic
    fun release(session: Any) = synchronized(sessionLock) {
        if (activeSession.get() === session) {
            activeSession.set(null)
        }
    }
}
