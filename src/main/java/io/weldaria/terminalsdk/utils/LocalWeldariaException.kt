package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

/**
 * A WeldariaException raised inside the SDK, with the technical message beside its messageError.
 */
data class LocalWeldariaException(val technicalMessage: String, override val messageError: MessageError) : WeldariaException(technicalMessage,messageError)
