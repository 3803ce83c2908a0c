/*
 * Success carries the QrStatusResponse of the queried transaction, failure a typed
 * QrStatusFailure; neither has a default.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.listeners.failures.QrStatusFailure

/** Outcome of one QR status query. */
interface QrStatusListener : WeldariaExceptionCallback {
    fun onQrStatusSuccess(statusResponse: QrStatusResponse)
    fun onQrStatusFailure(failure: QrStatusFailure)
}
