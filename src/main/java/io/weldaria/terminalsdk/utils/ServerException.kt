/*
 * Wraps a Retrofit HttpException with its MessageError and uses "ServerException" as the message
 * when the HTTP exception's message is null.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError
import retrofit2.HttpException

data class ServerException(
    val exception: HttpException,
    override val messageError: MessageError,
) : WeldariaException(exception.message ?: "ServerException", messageError)
