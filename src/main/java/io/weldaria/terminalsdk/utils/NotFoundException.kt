/*
 * Wraps a Retrofit HttpException with a caller-supplied MessageError; the message falls back to
 * "NotFoundException".
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError
import retrofit2.HttpException

data class NotFoundException(
    val exception: HttpException,
    override val messageError: MessageError,
) : WeldariaException(exception.message ?: "NotFoundException", messageError)
