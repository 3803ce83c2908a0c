/*
 * Wraps a SerializationException as a WeldariaException with the parsing-failed MessageError,
 * keeping its message text.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.NiceErrors
import kotlinx.serialization.SerializationException

data class ParsingException(val exception: SerializationException) :
    WeldariaException(exception.message ?: "SerializationException", NiceErrors.PARSING_RESPONSE_FAILED.messageError)
