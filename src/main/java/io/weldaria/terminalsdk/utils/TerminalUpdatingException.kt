/*
 * Exception carrying a MessageError, with a fixed message, for a terminal that is updating.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

internal data class TerminalUpdatingException(
    override val messageError: MessageError
) : WeldariaException(message = "TerminalUpdatingException", messageError = messageError)
