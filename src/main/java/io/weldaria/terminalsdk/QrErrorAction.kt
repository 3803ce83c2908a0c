package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.usecases.PollQrStatusUseCase
import io.weldaria.terminalsdk.listeners.QrPaymentUiListener
import io.weldaria.terminalsdk.utils.WeldariaException

internal class QrErrorAction(
    private val qrPaymentUiListener: QrPaymentUiListener?,
    private val outcome: PollQrStatusUseCase.Outcome,
) : () -> Unit {
    override fun invoke() {
        qrPaymentUiListener?.onQrPaymentFailure((outcome as PollQrStatusUseCase.Outcome.Error).message)
        // When the Error outcome carries no exception, a local WeldariaException is built from its
        // message; outcome must be Error.
        qrPaymentUiListener?.onWeldariaException(
            (outcome as PollQrStatusUseCase.Outcome.Error).exception ?: WeldariaException.local((outcome as PollQrStatusUseCase.Outcome.Error).message)
        )
    }
}
