/*
 * Pairs a Retrofit HttpException with a MessageError, and uses a fixed message when the exception
 * has none.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError
import retrofit2.HttpException

data class UnexpectedHttpException(
    val exception: HttpException,
    override val messageError: MessageError) :
    WeldariaException(message = exception.message ?: "UnexpectedHttpException" , messageError)
