/*
 * Exception carrying a MessageError, raised when spin configuration is missing.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

internal data class SpinConfigMissingException(
    override val messageError: MessageError
) : WeldariaException(message = "SpinConfigMissingException", messageError = messageError)
