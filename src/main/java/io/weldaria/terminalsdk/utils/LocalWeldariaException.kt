package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

/**
 * Passes null as the third WeldariaException argument.
 */
data class LocalWeldariaException(val technicalMessage: String, override val messageError: MessageError) : WeldariaException(technicalMessage,messageError, null)
