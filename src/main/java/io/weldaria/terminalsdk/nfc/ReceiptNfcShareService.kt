/*
 * Host card emulation service that answers reader commands by delegating to
 * ReceiptNfcApduProcessor. The processor gets lambdas that read the manager's current session and
 * report a completed share. The service takes the URL from that session rather than from the start
 * intent.
 */
package io.weldaria.terminalsdk.nfc

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import io.weldaria.terminalsdk.utils.LoggerEnabler
import timber.log.Timber

class ReceiptNfcShareService : HostApduService() {

    private val processor = ReceiptNfcApduProcessor(
        { ReceiptNfcShareManager.currentSession() },
        { ReceiptNfcShareManager.notifyShared() }
    )

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = ReceiptNfcShareManager.currentSession()
        log(
            "onStartCommand flags=$flags startId=$startId sessionId=${session?.id} urlPresent=${!session?.url.isNullOrBlank()}"
        )
        // START_STICKY asks the system to recreate the service if it is killed; session state
        // lives in the manager object.
        return START_STICKY
    }

    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        val session = ReceiptNfcShareManager.currentSession()
        log(
            "processCommandApdu size=${commandApdu?.size ?: 0} sessionId=${session?.id} urlPresent=${!session?.url.isNullOrBlank()}"
        )
        // With no session or a blank URL, the processor is skipped, the manager reports the
        // failure and the reader gets a function-not-supported status word.
        if (session?.url.isNullOrBlank()) {
            ReceiptNfcShareManager.notifyServiceFailure("No active receipt URL")
            return ReceiptNfcApduProcessor.SW_FUNCTION_NOT_SUPPORTED
        }
        return processor.process(commandApdu)
    }

    /**
     * Deactivation is only logged; the session stays active until stop or the timeout.
     */
    override fun onDeactivated(reason: Int) {
        log("onDeactivated reason=$reason")
    }

    private fun log(message: String) {
        if (LoggerEnabler.enableLogs) {
            Timber.tag("ReceiptNfcTrace").d("service $message")
        }
    }

    companion object {
        /**
         * The manager sets this extra on the start intent, but the service reads the URL from
         * currentSession.
         */
        const val EXTRA_RECEIPT_URL = "io.weldaria.terminalsdk.nfc.RECEIPT_URL"
    }
}
