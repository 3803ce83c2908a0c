/*
 * Runs one receipt-sharing session at a time over host card emulation. start checks the URL, HCE
 * support and NFC state, records a new session under the lock, enables and starts the service, and
 * can schedule an automatic stop. The service reads the session back through currentSession and
 * reports taps and errors through notifyShared and notifyServiceFailure. Every mutable field is
 * touched only while holding lock, and every listener callback is posted to the main thread. stop
 * and the timeout clear the session, cancel the timer and disable the service component.
 */
package io.weldaria.terminalsdk.nfc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Handler
import android.os.Looper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import timber.log.Timber

object ReceiptNfcShareManager {
    /**
     * Main-thread handler that runs all listener callbacks and the timeout runnable.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val lock = Any()

    /**
     * Incremented on each successful pre-check in start, so sessions get ids 1, 2, 3 and so on.
     */
    private var nextSessionId: Long = 0L
    private var activeSession: ReceiptNfcShareSession? = null
    private var listener: ReceiptNfcShareListener? = null
    /**
     * The pending auto-stop, kept so a later start or stop can remove it from the handler.
     */
    private var timeoutRunnable: Runnable? = null

    fun start(
        context: Context,
        receiptUrl: String,
        timeoutMillis: Long,
        listener: ReceiptNfcShareListener?
    ): Boolean {
        log("start requested timeoutMillis=$timeoutMillis receiptUrl=$receiptUrl")

        // Validation failures return early, before the lock, so an already active session and its
        // listener are left untouched.
        val url = ReceiptNfcPayload.validateUrl(receiptUrl).getOrElse { error ->
            log("start failed invalid url message=${error.message}")
            notifyFailure(
                listener,
                ReceiptNfcShareFailure.InvalidUrl(error.message ?: "Invalid receipt URL")
            )
            return false
        }

        // Only the HCE feature is checked here, so a device with NFC turned off gets NfcDisabled
        // below rather than UnsupportedDevice.
        if (!context.supportsReceiptNfcShare(requireEnabled = false)) {
            log("start failed unsupported HCE device")
            notifyFailure(listener, ReceiptNfcShareFailure.UnsupportedDevice)
            return false
        }

        val adapter = NfcAdapter.getDefaultAdapter(context)
        if (adapter == null || !adapter.isEnabled) {
            log("start failed NFC disabled")
            notifyFailure(listener, ReceiptNfcShareFailure.NfcDisabled)
            return false
        }

        // The old timeout is cancelled before the session is replaced, so an earlier timer cannot
        // stop the new session; the old listener is dropped without onStopped.
        synchronized(lock) {
            cancelTimeoutLocked()
            nextSessionId += 1
            activeSession = ReceiptNfcShareSession(id = nextSessionId, url = url)
            this.listener = listener
            log("session state updated sessionId=${activeSession?.id} activeUrl=$url")
        }

        // The component is enabled before startService because the system does not resolve a
        // disabled component.
        return try {
            setServiceEnabled(context, enabled = true)
            log("HCE service component enabled")
            context.startService(
                Intent(context, ReceiptNfcShareService::class.java)
                    .putExtra(ReceiptNfcShareService.EXTRA_RECEIPT_URL, url)
            )
            log("HCE service startService called")
            // A timeout of zero or less means the share runs until stop is called.
            if (timeoutMillis > 0L) {
                scheduleTimeout(context, timeoutMillis)
            }
            mainHandler.post { listener?.onStarted() }
            log("start completed")
            true
        } catch (throwable: Throwable) {
            log("start failed exception=${throwable.message}")
            clearSession()
            setServiceEnabled(context, enabled = false)
            notifyFailure(
                listener,
                ReceiptNfcShareFailure.GeneralFailure(
                    throwable.message ?: "Failed to start NFC sharing"
                )
            )
            false
        }
    }

    fun stop(context: Context) {
        log("stop requested")
        // The listener is taken under the lock and invoked later on the main thread, so the
        // callback never runs while the lock is held.
        val stoppedListener = synchronized(lock) {
            cancelTimeoutLocked()
            val current = listener
            activeSession = null
            listener = null
            log("session cleared")
            current
        }

        // Errors from stopService are swallowed, so the component is still disabled and onStopped
        // is still posted.
        runCatching {
            context.stopService(Intent(context, ReceiptNfcShareService::class.java))
            log("HCE service stopService called")
        }
        setServiceEnabled(context, enabled = false)
        log("HCE service component disabled")
        // After a second stop the listener is already null, so no duplicate onStopped is
        // delivered.
        mainHandler.post { stoppedListener?.onStopped() }
    }

    /**
     * Returns an immutable snapshot that callers on the binder or main thread can use without
     * further locking.
     */
    fun currentSession(): ReceiptNfcShareSession? = synchronized(lock) {
        activeSession
    }

    fun notifyShared() {
        log("shared notification received from APDU processor")
        val sharedListener = synchronized(lock) { listener }
        mainHandler.post { sharedListener?.onShared() }
    }

    fun notifyServiceFailure(message: String) {
        log("service failure message=$message")
        val currentListener = synchronized(lock) { listener }
        notifyFailure(currentListener, ReceiptNfcShareFailure.GeneralFailure(message))
    }

    /**
     * Resets the same state as stop but leaves the service alone and notifies no one; used only on
     * the start failure path.
     */
    private fun clearSession() {
        synchronized(lock) {
            cancelTimeoutLocked()
            activeSession = null
            listener = null
        }
    }

    private fun scheduleTimeout(context: Context, timeoutMillis: Long) {
        // The application context is captured so the delayed runnable does not hold the caller's
        // context.
        val appContext = context.applicationContext
        val runnable = Runnable {
            log("timeout reached; stopping receipt NFC share")
            stop(appContext)
        }
        synchronized(lock) {
            timeoutRunnable = runnable
        }
        mainHandler.postDelayed(runnable, timeoutMillis)
        log("timeout scheduled timeoutMillis=$timeoutMillis")
    }

    // Caller must hold the lock.
    private fun cancelTimeoutLocked() {
        timeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            log("timeout cancelled")
        }
        timeoutRunnable = null
    }

    /**
     * DONT_KILL_APP keeps the app process running when the component state changes.
     */
    private fun setServiceEnabled(context: Context, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, ReceiptNfcShareService::class.java),
            if (enabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            },
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Takes the listener explicitly so failures during start reach the caller's listener even
     * though none is stored yet.
     */
    private fun notifyFailure(
        listener: ReceiptNfcShareListener?,
        error: ReceiptNfcShareFailure
    ) {
        log("notifying failure=$error")
        mainHandler.post { listener?.onFailure(error) }
    }

    /**
     * Logging depends on LoggerEnabler.enableLogs; start's log line includes the full receipt URL.
     */
    private fun log(message: String) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("ReceiptNfcTrace").d("manager $message")
        }
    }
}
