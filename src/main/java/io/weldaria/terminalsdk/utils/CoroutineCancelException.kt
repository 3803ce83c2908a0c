/*
 * Wraps a coroutine cancellation as a WeldariaException, using its message or the literal
 * "CancellationException" when that message is null.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.NiceErrors
import java.util.concurrent.CancellationException

data class CoroutineCancelException(val exception: CancellationException) : WeldariaException(
    message = exception.message ?: "CancellationException",
    messageError = NiceErrors.COROUTINE_CANCEL_ERROR.messageError
)
