/*
 * Forwards a polled status to onQrPaymentStatusUpdated. The event must be Event.StatusUpdated;
 * QrCheckEventListener builds this action only in that branch.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener

internal class QrStatusUpdatedAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val event: PollQrStatusUseCase.Event,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentStatusUpdated((event as PollQrStatusUseCase.Event.StatusUpdated).status)
    }
}
