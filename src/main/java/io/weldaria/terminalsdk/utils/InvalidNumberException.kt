/*
 * Wraps a throwable as a WeldariaException with the invalid-mobile error.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.NiceErrors

data class InvalidNumberException(val throwable: Throwable) : WeldariaException(
    throwable.message ?: "Something went wrong",
    NiceErrors.INVALID_MOBILE.messageError,
)
