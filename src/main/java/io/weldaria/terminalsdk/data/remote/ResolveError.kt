package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.data.dto.LocalizationField
import io.weldaria.terminalsdk.data.dto.MessageError
import io.weldaria.terminalsdk.data.dto.NiceErrors
import io.weldaria.terminalsdk.data.dto.ServerErrorResponse
import io.weldaria.terminalsdk.utils.AuthenticationException
import io.weldaria.terminalsdk.utils.InvalidNumberException
import io.weldaria.terminalsdk.utils.NotFoundException
import io.weldaria.terminalsdk.utils.ServerException
import io.weldaria.terminalsdk.utils.SpinConfigMissingException
import io.weldaria.terminalsdk.utils.TerminalDisconnectedException
import io.weldaria.terminalsdk.utils.TerminalReconcilingException
import io.weldaria.terminalsdk.utils.TerminalUpdatingException
import io.weldaria.terminalsdk.utils.UnsupportedAppVersionException
import io.weldaria.terminalsdk.utils.WeldariaException
import retrofit2.HttpException

/** The backend's code_text values that have their own exception type. */
internal object ErrorCodeText {
    const val TERMINAL_DISCONNECTED = "terminal_disconnected"
    const val TERMINAL_RECONCILING = "terminal_reconciling"
    const val TERMINAL_UPDATING = "terminal_updating"
    const val SPIN_CONFIG_MISSING = "spin_config_missing"
    const val UNSUPPORTED_APP_VERSION = "unsupported_app_version"
}

/**
 * Maps a failed call to the SDK exception its listener gets. An HTTP error whose body is the
 * backend's MessageError becomes the subclass its code_text or HTTP code names (401
 * AuthenticationException, 404 NotFoundException, 426 UnsupportedAppVersionException, the terminal
 * states, else ServerException); a mobile-validation body becomes InvalidNumberException, a
 * validation body of other fields ServerException with their reasons as its error; a 401 without a
 * body AuthenticationException. Everything else goes through WeldariaException.fromThrowable.
 */
fun resolveError(throwable: Throwable): WeldariaException {
    if (throwable !is HttpException) return WeldariaException.fromThrowable(throwable)
    val body = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()
    val messageError = body?.let { runCatching { statusAwareJson.decodeFromString(MessageError.serializer(), it) }.getOrNull() }
    if (messageError != null) {
        return when {
            messageError.code_text == ErrorCodeText.TERMINAL_DISCONNECTED -> TerminalDisconnectedException(messageError)
            messageError.code_text == ErrorCodeText.TERMINAL_RECONCILING -> TerminalReconcilingException(messageError)
            messageError.code_text == ErrorCodeText.TERMINAL_UPDATING -> TerminalUpdatingException(messageError)
            messageError.code_text == ErrorCodeText.SPIN_CONFIG_MISSING -> SpinConfigMissingException(messageError)
            messageError.code_text == ErrorCodeText.UNSUPPORTED_APP_VERSION || throwable.code() == 426 ->
                UnsupportedAppVersionException(messageError)
            throwable.code() == 401 -> AuthenticationException(throwable, messageError)
            throwable.code() == 404 -> NotFoundException(throwable, messageError)
            else -> ServerException(throwable, messageError)
        }
    }
    val fieldErrors = body?.let { runCatching { statusAwareJson.decodeFromString(ServerErrorResponse.serializer(), it) }.getOrNull() }?.message
    if (!fieldErrors?.get("mobile").isNullOrEmpty()) {
        return InvalidNumberException(IllegalArgumentException(fieldErrors?.get("mobile")?.joinToString()))
    }
    val reasons = fieldErrors?.values?.flatten()?.joinToString()
    if (!reasons.isNullOrEmpty()) {
        return ServerException(throwable, NiceErrors.UNEXPECTED_ERROR.messageError.copy(error = LocalizationField(reasons, reasons)))
    }
    if (throwable.code() == 401) return AuthenticationException(throwable)
    return WeldariaException.fromThrowable(throwable)
}
