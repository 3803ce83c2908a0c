/*
 * Exception carrying a MessageError, with a fixed message, for when the terminal is reconciling.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

internal data class TerminalReconcilingException(
    override val messageError: MessageError
) : WeldariaException(message = "TerminalReconcilingException", messageError = messageError)
