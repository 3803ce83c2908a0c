/*
 * Turns QR status polling events into terminal and reader UI state changes plus listener
 * callbacks. State updates happen directly inside the suspending onEvent, while listener
 * notifications are wrapped in action objects and handed to runOnMainThread. Any event other than
 * waiting, retrying or a status update is ignored.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.QrUiStateManager
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import io.weldaria.terminalsdk.utils.runOnMainThread

internal class QrCheckEventListener(
    private val terminal: Terminal,
    private val sessionId: String,
    private val qrPaymentUiListener: QrPaymentUiListener?,
) : PollQrStatusUseCase.Listener {
    override suspend fun onEvent(event: PollQrStatusUseCase.Event) {
        when (event) {
            is PollQrStatusUseCase.Event.WaitingForStatus -> {
                // The session is marked as waiting on the terminal before the listener is told.
                terminal.setQrWaitingForStatus(sessionId)
                runOnMainThread(QrWaitingStatusAction(qrPaymentUiListener))
            }

            is PollQrStatusUseCase.Event.Retrying -> {
                // Retrying only changes UI state; the listener gets no callback.
                QrUiStateManager.updateProcessingStatus(sessionId, QrUiStateManager.ProcessingStatus.RETRYING)
            }

            is PollQrStatusUseCase.Event.StatusUpdated -> {
                // Mirror the polled status in the reader UI before notifying the listener
                when (event.status.status) {
                    // Only ENQUIRING and PROCESSING touch UI state, and PROCESSING goes through
                    // setProcessing instead of updateProcessingStatus; the listener is notified
                    // for every status.
                    QrStatusResponse.Status.ENQUIRING -> QrUiStateManager.updateProcessingStatus(sessionId, QrUiStateManager.ProcessingStatus.ENQUIRING)
                    QrStatusResponse.Status.PROCESSING -> QrUiStateManager.setProcessing(sessionId, QrUiStateManager.ProcessingStatus.PROCESSING)
                    else -> Unit
                }
                runOnMainThread(QrStatusUpdatedAction(qrPaymentUiListener, event))
            }

            else -> Unit
        }
    }
}
