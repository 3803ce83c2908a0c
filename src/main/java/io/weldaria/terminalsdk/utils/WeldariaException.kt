/*
 * Defines the sealed base of SDK errors: a RuntimeException that carries both a message and a
 * MessageError. Its factory functions turn arbitrary throwables and reader errors into this type.
 * niceError and displayMessage both read the same MessageError; displayMessage joins its English
 * error and solution with a comma.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.data.dto.MessageError
import io.weldaria.terminalsdk.data.dto.NiceErrors
import io.weldaria.terminalsdk.location.LocationPermissionDeniedException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/**
 * Base exception for Weldaria SDK. Use [niceError] for the API message error and
 * [displayMessage] for a user-friendly message to display.
 */
sealed class WeldariaException(
    override val message: String,
    open val messageError: MessageError,
) : RuntimeException(message) {

    /** API message error (error + solution). */
    val niceError get() = messageError

    /** English-only text for display: error message and solution. */
    val displayMessage get() = "${messageError.error.english}, ${messageError.solution.english}"

    companion object {
        /**
         * The message falls back in order to the given text, then the MessageError's English
         * error, then its Arabic error, then "Unexpected error". When only a message is given, the
         * MessageError is derived from it through SdkLocalMessageErrors.fromMessage.
         */
        fun local(
            message: String? = null,
            messageError: MessageError = SdkLocalMessageErrors.fromMessage(message)
        ): WeldariaException =
            LocalWeldariaException(message ?: messageError.error.english ?: messageError.error.arabic ?: "Unexpected error", messageError)

        /**
         * Existing WeldariaExceptions pass through unwrapped. Known library types map to their own
         * subclasses. Location and provisioning failures become local errors with specific
         * MessageErrors, and anything else becomes a local error built from its message.
         */
        fun fromThrowable(throwable: Throwable): WeldariaException = when (throwable) {
            is WeldariaException -> throwable
            is HttpException -> UnexpectedHttpException(throwable, SdkLocalMessageErrors.fromMessage(throwable.message))
            is SerializationException -> ParsingException(throwable)
            is IOException -> NetworkException(throwable)
            is CancellationException -> CoroutineCancelException(throwable)
            is LocationPermissionDeniedException -> local(
                throwable.message,
                SdkLocalMessageErrors.locationPermissionDenied()
            )
            is ProvisioningException -> local(
                throwable.message,
                SdkLocalMessageErrors.provisioningFailed(throwable.message)
            )
            else -> local(throwable.message)
        }

        /**
         * Only network and location-permission reader errors get a specific MessageError; all
         * others derive one from their message.
         */
        fun fromReaderError(
            error: WeldaRiaError
        ): WeldariaException = when (error) {
            is WeldaRiaError.NetworkError -> local(
                error.message,
                io.weldaria.terminalsdk.data.dto.NiceErrors.NETWORK_ERROR.messageError
            )
            is WeldaRiaError.LocationPermissionNotGrantedError -> local(
                error.message,
                SdkLocalMessageErrors.locationPermissionDenied()
            )
            else -> local(error.message)
        }
    }
}
