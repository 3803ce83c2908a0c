/*
 * Exception carrying a MessageError, with a fixed message, for a disconnected terminal state.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

internal data class TerminalDisconnectedException(
    override val messageError: MessageError
) : WeldariaException(message = "TerminalDisconnectedException", messageError = messageError)
