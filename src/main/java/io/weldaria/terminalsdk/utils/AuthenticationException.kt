/*
 * Wraps an optional Retrofit HTTP failure as an authentication error, taking its message or the
 * fallback text "AuthenticationException".
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError
import io.weldaria.terminalsdk.data.dto.NiceErrors
import retrofit2.HttpException

data class AuthenticationException(
    val exception: HttpException? = null,
    override val messageError: MessageError = NiceErrors.AUTHENTICATION_ERROR.messageError
) : WeldariaException(exception?.message ?: "AuthenticationException", messageError)
