/*
 * Wraps a throwable as a WeldariaException, keeping its message or a fallback text.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.NiceErrors

@Suppress("unused")
data class UnexpectedErrorException(val throwable: Throwable) : WeldariaException(
    throwable.message ?: "Something went wrong",
    NiceErrors.UNEXPECTED_ERROR.messageError,
)
