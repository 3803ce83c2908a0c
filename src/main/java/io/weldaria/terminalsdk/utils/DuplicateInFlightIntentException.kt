package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

/**
 * Thrown when an intent with the same id is still in flight.
 *
 * @property intentId the id of the duplicate intent, if known.
 * @property messageError the error describing the duplicate.
 */
data class DuplicateInFlightIntentException(
    val intentId: String? = null,
    override val messageError: MessageError =
        SdkLocalMessageErrors.duplicateInFlightIntent(),
) : WeldariaException("DuplicateInFlightIntentException", messageError)
