/*
 * Wraps a transaction setup failure, keeping its message or a default text, with a fixed error.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.NiceErrors

internal data class TransactionInitializationException(
    val throwable: Throwable
) : WeldariaException(
    message = throwable.message ?: "Something went wrong",
    messageError = NiceErrors.TRANSACTION_INITIALIZATION_FAILED.messageError
)
